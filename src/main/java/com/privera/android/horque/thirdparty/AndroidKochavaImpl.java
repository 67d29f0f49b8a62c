/*
 * Runs a Kochava tracker for the activity. OnCreate builds it with the app id and USD as the
 * currency, OnResume and OnPause start and end its sessions, and OnBroadcastReceive hands each
 * referral intent to a new ReferralCapture. OnCreate must come before OnResume or OnPause, which
 * use the tracker without a null check.
 */
package com.privera.android.horque.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.kochava.android.tracker.Feature;
import com.kochava.android.tracker.ReferralCapture;

public class AndroidKochavaImpl
{
	private HorqueActivity mActivity = null;
	private Feature mTracker = null;


	public void OnBroadcastReceive(Context context, Intent intent)
	{
		(new ReferralCapture()).onReceive(context, intent);
	}

	public void OnCreate(HorqueActivity activity, Bundle bundle)
	{
		mActivity = activity;
		mTracker = new Feature(mActivity, HorqueGameSwitches.HORQUE_KOCHAVA_APP_ID, "USD");
	}

	public void OnDestroy()
	{

	}

	public void OnPause()
	{
		mTracker.endSession();
	}

	public void OnResume()
	{
		mTracker.startSession();
	}

}
