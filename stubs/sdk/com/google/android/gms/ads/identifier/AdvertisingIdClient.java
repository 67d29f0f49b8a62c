// Stand-in for Google Play services' AdvertisingIdClient: answers the id and flag a test put in, else an error.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static final class Info {
        private final String mId;
        private final boolean mLimited;

        public Info(String id, boolean limitAdTrackingEnabled) { mId = id; mLimited = limitAdTrackingEnabled; }

        public String getId() { return mId; }

        public boolean isLimitAdTrackingEnabled() { return mLimited; }
    }

    /** The device's advertising info (set by a test); null answers an error. */
    public static volatile Info info;

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info answer = info;
        if (answer == null) throw new IOException("Google Play services not available");
        return answer;
    }
}
