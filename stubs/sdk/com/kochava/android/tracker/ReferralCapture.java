// Stand-in for the Kochava SDK's ReferralCapture receiver: keeps the install referrer intent it received.
package com.kochava.android.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralCapture extends BroadcastReceiver
{
	public static Intent lastReferrer;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		lastReferrer = intent;
	}
}
