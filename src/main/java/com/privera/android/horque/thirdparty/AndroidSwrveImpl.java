/*
 * Drives the Swrve SDK for in-game messages shown as ads. INIT_SWRVE_SDK runs InitSDK only while
 * the ready flag is unset, picking sandbox or production credentials, and the lifecycle methods
 * forward to the SDK only while it is ready. Ad zones become event names: IsAdAvailable fetches
 * and caches the message for that event, and ShowAd takes it out of the cache, builds a view and
 * adds it to the activity's view group. Failures go to native code as SWRVE_AD_FAIL, and button
 * presses as SWRVE_AD_DISMISSED followed by SWRVE_CUSTOM_ACTION.
 */
package com.privera.android.horque.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;
import com.swrve.sdk.messaging.SwrveMessage;
import com.swrve.sdk.messaging.SwrveOrientation;
import com.swrve.sdk.messaging.view.SwrveMessageView;
import com.swrve.sdk.messaging.view.SwrveMessageViewBuildException;
import com.swrve.sdk.messaging.view.SwrveMessageViewFactory;

import java.util.HashMap;
import java.util.Map;

public class AndroidSwrveImpl implements MRBInterface
{
	private HorqueActivity mActivity = null;
	private boolean mSDKReady = false;
	/**
	 * Messages found by IsAdAvailable, keyed by event name. ShowAd removes each one, so a cached
	 * message is shown at most once.
	 */
	private Map<String, SwrveMessage> mSwrveMessageMap = new HashMap<String, SwrveMessage>();
	/**
	 * Passed to buildLayout before saveCurrentOrientation updates it, so each view is built with
	 * the rotation saved on the previous show, which is 0 the first time.
	 */
	protected int previousOrientation;


	private String buildEventName(String adZone)
	{
		// Lower-casing the whole name means the zones "Shop" and "shop" both give
		// "client.adzone.shop".
		return ("Client.AdZone." + adZone).toLowerCase();
	}


	public void InitSDK(String userId)
	{
		int appId = 0;
		String apiKey = "";

		SwrveConfig swrveConfig = new SwrveConfig();
		if (!mSDKReady)
		{
			swrveConfig.setNewSessionInterval(Long.MAX_VALUE);
			swrveConfig.setTalkEnabled(true);
			// Runs before createInstance, so the sender id is already in the config the SDK
			// receives.
			AndroidSwrveGcmIntentService.StaticSetupGCM(swrveConfig);

			// determine whether app is using staging or production server
			if (NativeBindings.IsDevServer())
			{
				// parseInt sits outside the try, so a non-numeric id throws NumberFormatException
				// out of InitSDK.
				appId = Integer.parseInt(HorqueGameSwitches.HORQUE_SWRVE_APPID_SANDBOX);
				apiKey = HorqueGameSwitches.HORQUE_SWRVE_API_KEY_SANDBOX;
			}
			else
			{
				appId = Integer.parseInt(HorqueGameSwitches.HORQUE_SWRVE_APPID_PROD);
				apiKey = HorqueGameSwitches.HORQUE_SWRVE_API_KEY_PROD;
			}

			swrveConfig.setUserId(userId);

			// A failed createInstance is logged and ends the init, so the SDK stays unready and a
			// later INIT can try again.
			try
			{
				SwrveSDK.createInstance(mActivity, appId, apiKey, swrveConfig);
			}
			catch (IllegalArgumentException e)
			{
				Log.e(">>>SWRVE INIT", "Could not initialize the Swrve SDK!", e);
				return;
			}

			// The ready flag is set last, so lifecycle forwarding starts only after creation and
			// push setup have both succeeded.
			SwrveSDK.onCreate(mActivity);
			AndroidSwrveGcmIntentService.OnSwrveInit(mActivity);

			mSDKReady = true;
		}
	}

	public boolean IsAdAvailable(String adZone)
	{
		boolean responded = false;

		String eventName = buildEventName(adZone);

		//do we have a cached message for this event ready to go
		if (mSwrveMessageMap.containsKey(eventName))
		{
			// A cached message answers without asking the SDK again.
			responded = true;
		}
		else
		{
			// get the message and cache it in the map
			SwrveMessage swrveMessage = SwrveSDK.getMessageForEvent(eventName);
			if (swrveMessage != null)
			{
				responded = true;
			}

			if (responded == true)
				mSwrveMessageMap.put(eventName, swrveMessage);
			else
			{
				// When there is no message, the event is recorded and the queue is sent at once.
				SwrveSDK.event(eventName, null);
				SwrveSDK.sendQueuedEvents();
			}
		}

		return responded;
	}

	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;

		//listen for messages
		mActivity.RegisterForMRBMessages(this);
	}

	public void OnDestroy()
	{
		// Clean up an unregister from message passing
		mActivity.UnregisterForMRBMessages(this);

		if (mSDKReady)
		{
			SwrveSDK.onDestroy(mActivity);
			// Resetting the flag lets a later INIT message create the SDK again; the message cache
			// is kept.
			mSDKReady = false;
		}
	}

	public void OnLowMemory()
	{
		if (mSDKReady)
		{
			SwrveSDK.onLowMemory();
		}
	}

	public void OnNewIntent(Intent intent)
	{
		if (mSDKReady)
		{
			AndroidSwrveGcmIntentService.StaticProcessIntent(intent);
		}
	}

	public void OnPause()
	{
		if (mSDKReady)
		{
			SwrveSDK.onPause();
		}
	}

	public void OnResume()
	{
		if (mSDKReady)
		{
			SwrveSDK.onResume(mActivity);
		}
	}


	@Override
	public boolean RespondToMessage(Bundle dataBundle)
	{
		boolean responded = false;
		int action = 0;

		String what = dataBundle.getString("what");
		if(what == null)
			return false;

		switch(what)
		{
			case "IS_SWRVE_AD_AVAILABLE":	action = 1; break;
			case "SHOW_SWRVE_AD":			action = 2; break;
			case "INIT_SWRVE_SDK":			action = 0; break;

			default: action = -1; break;
		}

		// There is no default branch, so an unknown string (action -1) leaves responded false.
		switch (action)
		{
			case 0:
				InitSDK(dataBundle.getString("arg0"));
				responded = true;
				break;

			case 1:
				NativeBindings.PostNativeResult(IsAdAvailable(dataBundle.getString("arg0")));
				responded = true;
				break;

			case 2:
				ShowAd(dataBundle.getString("arg0"));
				responded = true;
				break;
		}

		return responded;
	}


	// ads
	public void ShowAd(String adZone)
	{
		//make sure we have an ad available
		String eventName = buildEventName(adZone);
		SwrveMessage message = mSwrveMessageMap.remove(eventName);
		// A zone not confirmed by IsAdAvailable has no cached message and fails at once, as does a
		// view that cannot be built.
		if((message == null) || (showSwrveMessage(message, true) == false))
		{
			NativeBindings.SendNativeMessage("SWRVE_AD_FAIL");
		}
	}

	protected void saveCurrentOrientation(Context context)
	{
		try
		{
			if (context != null)
			{
				previousOrientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			}
		}
		catch(Exception e)
		{
			// On failure, the previous orientation value is kept.
			Log.e("Horque", "Could not obtain device orientation", e);
		}
	}

	public boolean showSwrveMessage(SwrveMessage message, boolean useAnimations)
	{
		boolean didShowMsg = false;

		SwrveMessageView newSwrveMessage = null;
		try
		{
			newSwrveMessage = SwrveMessageViewFactory.getInstance().buildLayout(mActivity.getApplicationContext(), message, SwrveOrientation.Landscape, previousOrientation, SwrveSDK.getInstallButtonListener(), new ISwrveCustomButtonListener()
				{
					@Override
					public void onAction(String customAction)
					{
						// The dismissal is sent before the custom action, so native code sees them
						// in that order.
						NativeBindings.SendNativeMessage("SWRVE_AD_DISMISSED");

						Log.d("Horque", "<<< SWRVE >>> AndroidSwrve.CustomAction " + customAction);
						NativeBindings.SendNativeMessage("SWRVE_CUSTOM_ACTION", customAction);
					}
				}, true, 1);

			saveCurrentOrientation(mActivity);
		}
		catch (SwrveMessageViewBuildException e)
		{
			Log.d("Horque", "<<< SWRVE >>> AndroidSwrve.Exception: " + e);
		}

		// Null when buildLayout threw, in which case the method returns false.
		if (newSwrveMessage != null)
		{
			// Apply animations to the ad view
			if (useAnimations)
			{
				newSwrveMessage.setShowAnimation(android.R.anim.fade_in);
				newSwrveMessage.setDismissAnimation(android.R.anim.fade_out);
				newSwrveMessage.startAnimation();
			}

			// Add ad view to the parent view
			mActivity.mViewGroup.addView(newSwrveMessage);
			didShowMsg = true;
		}

		return didShowMsg;
	}
}
