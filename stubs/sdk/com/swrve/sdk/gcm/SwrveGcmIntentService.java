// Stand-in for the Swrve SDK's GCM intent service: a received push becomes a notification that opens the app with the push's extras.
package com.swrve.sdk.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

public class SwrveGcmIntentService extends IntentService
{
	public SwrveGcmIntentService()
	{
		super("SwrveGcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (intent == null || intent.getExtras() == null || open == null)
			return;
		open.putExtras(intent.getExtras());
		PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this).setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager())).setContentIntent(pending).setAutoCancel(true).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
	}
}
