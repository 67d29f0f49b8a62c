// Stand-in for the Fyber SDK's VirtualCurrencyCallback: the answer to a currency query.
package com.fyber.requesters;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public interface VirtualCurrencyCallback {
    void onError(VirtualCurrencyErrorResponse error);
    void onSuccess(VirtualCurrencyResponse response);
}
