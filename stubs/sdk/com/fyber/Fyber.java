// Stand-in for the Fyber SDK's entry point: start() refuses an empty user id; requests need a started SDK.
package com.fyber;

import android.app.Activity;

public class Fyber {
    private static boolean sStarted = false;
    private String mUserId;

    private Fyber(String appId, Activity activity) {
    }

    public static Fyber with(String appId, Activity activity) { return new Fyber(appId, activity); }

    public Fyber withUserId(String userId) { mUserId = userId; return this; }

    public Fyber withSecurityToken(String securityToken) { return this; }

    public void start() {
        if (mUserId == null || mUserId.isEmpty())
            throw new IllegalArgumentException("Fyber: the user id is empty");
        sStarted = true;
    }

    public static boolean isStarted() { return sStarted; }

    /** Back to a process that never started the SDK (for tests). */
    public static void reset() { sStarted = false; }
}
