// Stand-in for the Tapjoy SDK's Tapjoy: connect answers success (or failure when a test says so) on the
// main looper; keeps the user id and the completed actions.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tapjoy {
    private static boolean sConnectFails = false;
    private static boolean sConnected = false;
    private static String sUserID = null;
    private static final List<String> sCompletedActions = new ArrayList<String>();
    static TJVideoListener sVideoListener = null;

    /** Whether the next connects fail. */
    public static void setConnectFails(boolean fails) { sConnectFails = fails; }

    /** Back to a process that never connected (for tests). */
    public static void reset() {
        sConnectFails = sConnected = false;
        sUserID = null;
        sCompletedActions.clear();
        sVideoListener = null;
    }

    public static void connect(Context context, String sdkKey, Map<String, ?> flags, final TJConnectListener listener) {
        final boolean fails = sConnectFails;
        new Handler(Looper.getMainLooper()).post(() -> {
            sConnected = !fails;
            if (fails) listener.onConnectFailure(); else listener.onConnectSuccess();
        });
    }

    public static boolean isConnected() { return sConnected; }

    public static void setVideoListener(TJVideoListener listener) { sVideoListener = listener; }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void setUserID(String userID) { sUserID = userID; }

    public static String getUserID() { return sUserID; }

    public static void actionComplete(String actionID) { sCompletedActions.add(actionID); }

    public static List<String> getCompletedActions() { return sCompletedActions; }
}
