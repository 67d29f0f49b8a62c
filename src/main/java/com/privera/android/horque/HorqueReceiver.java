package com.privera.android.horque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install-referrer broadcast and hands it to the activity that StaticInit gave it.
 */
public class HorqueReceiver extends BroadcastReceiver
{
	private static HorqueActivity sActivity = null;

	public static void StaticInit(HorqueActivity activity)
	{
		sActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(sActivity != null)
		{
			sActivity.onBroadcastReceive(context, intent);
		}
	}
}
