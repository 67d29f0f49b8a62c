// Stand-in for the Tapjoy SDK's TapjoyConnectFlag: options given to Tapjoy.connect.
package com.tapjoy;

import java.util.Collections;
import java.util.Map;

public class TapjoyConnectFlag {
    public static final Map<String, Object> CONNECT_FLAG_DEFAULTS = Collections.emptyMap();
}
