// Stand-in for the AdColony SDK's AdColony: nothing in the project configures it, so it stays unconfigured.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {
    public static boolean isConfigured() { return false; }

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }
}
