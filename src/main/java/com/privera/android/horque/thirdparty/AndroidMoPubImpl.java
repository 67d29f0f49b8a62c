/*
 * Serves MoPub interstitial ads to the native game through message passing. OnCreate measures the
 * screen diagonal to choose a phone or tablet ad unit, checks for the dev or prod server to pick
 * one of four ids, then creates the interstitial with this object as its listener. Messages query
 * readiness, show a ready ad or start a load, and the listener callbacks answer with
 * MOPUB_AD_CACHED, MOPUB_AD_FAILED or MOPUB_AD_DISMISSED. OnDestroy destroys the interstitial so
 * that a later OnCreate builds a new one.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class AndroidMoPubImpl implements MRBInterface, MoPubInterstitial.InterstitialAdListener
{
	private HorqueActivity mActivity = null;
	private MoPubInterstitial mMoPubInterstitial = null;

	private String mAppId = "";


	// retrieve the device/screen size in inches
	public double GetDeviceSizeInInch()
	{
		// The diagonal comes from Pythagoras on the width and height in inches. For example, 1080
		// by 1920 pixels at 480 dpi gives 2.25 and 4 inches, and sqrt(5.0625 + 16) is about 4.59.
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		return Math.sqrt(x + y);
	}


	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;

		// The ad unit is chosen once until OnDestroy, so a later OnCreate keeps the first id and
		// one after OnDestroy makes a new ad.
		if (mMoPubInterstitial == null)
		{
			// A diagonal of exactly 6 inches counts as a phone.
			boolean isTablet = GetDeviceSizeInInch() > 6;
			Log.w("MoPub", "******** IsTablet: " + isTablet);
			boolean isProdServer = !NativeBindings.IsDevServer();

			if(isProdServer)
			{
				if (isTablet)
					mAppId = HorqueGameSwitches.HORQUE_MOPUB_APP_ID_TABLET_PROD;
				else
					mAppId = HorqueGameSwitches.HORQUE_MOPUB_APP_ID_PROD;
			}
			else
			{
				if (isTablet)
					mAppId = HorqueGameSwitches.HORQUE_MOPUB_APP_ID_TABLET_DEV;
				else
					mAppId = HorqueGameSwitches.HORQUE_MOPUB_APP_ID_DEV;
			}

			Log.w("MoPub", "******** id: " + mAppId);

			mMoPubInterstitial = new MoPubInterstitial(mActivity, mAppId);
			mMoPubInterstitial.setInterstitialAdListener(this);
		}

		mActivity.RegisterForMRBMessages(this);
	}

	public void OnDestroy()
	{
		mActivity.UnregisterForMRBMessages(this);
		// Must follow OnCreate. Clearing the field lets the next OnCreate create a fresh
		// interstitial.
		mMoPubInterstitial.destroy();
		mMoPubInterstitial = null;
	}

	public void OnStart()
	{

	}

	public void OnStop()
	{

	}

	public void OnResume()
	{

	}

	public void OnPause()
	{

	}

	@Override
	public boolean RespondToMessage(Bundle dataBundle)
	{
		boolean responded = false;
		int action = 0;

		String what = dataBundle.getString("what");
		if (what == null)
			return false;

		switch(what)
		{
			case "CACHE_MOPUB_AD": action = 2; break;
			case "SHOW_MOPUB_AD": action = 1; break;
			case "IS_MOPUB_AD_AVAILABLE": action = 0; break;
			default: action = -1; break;
		}

		switch (action)
		{
			case 0:
				// Posts the readiness result directly; the log line below is written whether it is
				// true or false.
				NativeBindings.PostNativeResult(mMoPubInterstitial.isReady() );
				Log.w("MoPub", "Ad is available");
				responded = true;
				break;

			case 1:
				// When no ad is ready, nothing is shown and no native message follows, but the
				// message still counts as handled.
				if (mMoPubInterstitial.isReady() == true)
				{
					Log.w("MoPub", "show ad");
					mMoPubInterstitial.show();
				}
				responded = true;
				break;

			case 2:
				Log.w("MoPub", "load ad");
				// The load result arrives later through onInterstitialLoaded or
				// onInterstitialFailed.
				mMoPubInterstitial.load();
				responded = true;
				break;

			default:
				break;
		}

		return responded;
	}



	// ads

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial)
	{
		// Clicks and shows are only logged; no native message is sent for them.
		Log.w("MoPub", "Ad clicked");
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial)
	{
		Log.w("MoPub", "Ad dismissed");

		NativeBindings.SendNativeMessage("MOPUB_AD_DISMISSED");
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
	{
		Log.w("MoPub", "Ad Faild to load.");

		NativeBindings.SendNativeMessage("MOPUB_AD_FAILED");
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial)
	{
		Log.w("MoPub", "Ad loaded.");

		NativeBindings.SendNativeMessage("MOPUB_AD_CACHED");
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial)
	{
		Log.w("MoPub", "Ad showed.");
	}
}
