// Stand-in for the Fyber SDK's InstallReferrerReceiver: keeps the install referrer it is given.
package com.fyber.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static String sReferrer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        sReferrer = intent.getStringExtra("referrer");
    }

    public static String getReferrer() { return sReferrer; }
}
