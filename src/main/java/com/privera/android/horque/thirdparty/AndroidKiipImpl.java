/*
 * Hooks the Kiip rewards SDK into the activity and the native message channel. Init sets the
 * shared Kiip instance for the application. OnCreate attaches a headless KiipFragmentCompat, or
 * finds the one restored with the activity, and registers for messages. OnStart begins a session,
 * shows the poptart it returns and forwards currency rewards; OnStop ends the session. An
 * INVOKE_KIIP_REWARD message saves a moment and reports the outcome asynchronously through native
 * messages.
 */
package com.privera.android.horque.thirdparty;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueApplication;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class AndroidKiipImpl implements MRBInterface
{
	/**
	 * Moment identifier passed to saveMoment for every reward request.
	 */
	private static final String sMomentID = "ks2/android";
	private static final String KIIP_TAG = "kiip_fragment_tag";

	private HorqueActivity mActivity = null;
	private KiipFragmentCompat mKiipFragment;


	public static void Init(HorqueApplication application)
	{
		Kiip.setInstance(Kiip.init(application, HorqueGameSwitches.HORQUE_KIIP_KEY, HorqueGameSwitches.HORQUE_KIIP_SECRET));
	}

	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;

		if (savedInstanceState != null)
		{
			// After recreation, the fragment manager already holds the fragment under KIIP_TAG, so
			// it is looked up here rather than added a second time.
			mKiipFragment = (KiipFragmentCompat) mActivity.getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
		}
		else
		{
			mKiipFragment = new KiipFragmentCompat();
			mActivity.getSupportFragmentManager().beginTransaction().add(mKiipFragment, KIIP_TAG).commit();
		}

		mActivity.RegisterForMRBMessages(this);
	}

	public void OnDestroy()
	{
		mActivity.UnregisterForMRBMessages(this);
		// Cleared so that the session callback and RespondToMessage can see the activity is gone.
		mActivity = null;
	}

	@Override
	public boolean RespondToMessage(Bundle dataBundle)
	{
		boolean responded = false;

		// Without an activity or a Kiip instance, every message goes unanswered.
		if (mActivity != null && Kiip.getInstance() != null)
		{
			String what = dataBundle.getString("what");

			if (what == null)
			{
				responded = false;
			}

			else if (what.equals("INVOKE_KIIP_REWARD"))
			{
				// Reported as handled at once; the result arrives later as KIIP_MOMENT_ONFINISHED.
				responded = true;
				Kiip.getInstance().saveMoment(sMomentID, new Kiip.Callback()
				{
					@Override
					public void onFailed(Kiip k, Exception e)
					{
						Log.d("Horque", "saveMoment callback: onFailed called");
						NativeBindings.SendNativeMessage("KIIP_MOMENT_ONFINISHED", false);
					}

					@Override
					public void onFinished(Kiip k, Poptart poptart)
					{
						// The dismiss listener is set on each finished callback, replacing the
						// previous one, even when no poptart comes back.
						mKiipFragment.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							public void onDismiss(DialogInterface dialog)
							{
								NativeBindings.SendNativeMessage("KIIP_MOMENT_DISMISSED");
							}
						});
						
						Log.d("Horque", "saveMoment callback: onFinished called");
						boolean success = poptart != null;
						if (success)
							mKiipFragment.showPoptart(poptart);

						// Sent whether or not a poptart was shown; success is false when the
						// poptart is null.
						NativeBindings.SendNativeMessage("KIIP_MOMENT_ONFINISHED", success);
					}
				});
			}
		}

		return responded;
	}

	public void OnStart()
	{
		if (mActivity != null && Kiip.getInstance() != null)
		{
			Kiip.getInstance().startSession(new Kiip.Callback()
			{
				@Override
				public void onFailed(Kiip k, Exception e)
				{

				}

				@Override
				public void onFinished(Kiip k, final Poptart poptart)
				{
					/* If activity not over */
					if (mActivity != null)
					{
						Log.d("Horque", "session callback: onFinished called");
						mKiipFragment.showPoptart(poptart);
					}
				}
			});

			Kiip.OnContentListener listener = new Kiip.OnContentListener()
			{
				@Override
				public void onContent(Kiip kiip, String currency, int quantity, String transaction, String signature)
				{
					NativeBindings.SendNativeMessage("KIIP_CURRENCY_REWARD_RECEIVED", currency, quantity, transaction, signature);
				}
			};
			// Each OnStart installs a new listener, replacing the one before.
			Kiip.getInstance().setOnContentListener(listener);
		}
	}


	public void OnStop()
	{
		Kiip.getInstance().endSession(null);
	}

}
