// Stand-in for Google Play services' GcmReceiver: hands a received push on to the app's own service that filters the same action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent action = new Intent(intent.getAction()).setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(action, 0);
        if (service != null) context.startService(new Intent(intent).setClassName(context, service.serviceInfo.name));
    }
}
