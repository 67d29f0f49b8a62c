/*
 * Turns a scheduled broadcast into a status-bar notification whose tap reopens HorqueActivity. The
 * extras' "id" is both the PendingIntent request code and the notification id, so a later alarm
 * with the same id replaces the earlier notification and its tap intent instead of adding another.
 */
package com.privera.android.horque;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the local notifications that HorqueActivity.PostNotification schedules. Tapping one opens
 * the game with its "DeepLink" extra.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		if(extras == null) return;
		// getInt gives 0 when "id" is missing, so all such alarms share one slot.
		int id = extras.getInt("id");

		Intent launch = new Intent(context, HorqueActivity.class);
		// A receiver's context is not an activity, so NEW_TASK is needed; CLEAR_TOP reuses a
		// running HorqueActivity and drops anything above it.
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(extras.getString("DeepLink") != null) {
			launch.putExtra("DeepLink", extras.getString("DeepLink"));
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(extras.getString("message"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}
}
