/*
 * Connects the game's message channel to the Helpshift support SDK. Init installs the SDK once for
 * the application, OnCreate registers this object for messages and as the Support delegate, and
 * RespondToMessage maps each "what" string to an action. The FAQ options in mConfig are built from
 * a sequence of messages: HELPSHIFT_INIT_CUSTOM_DATA resets them, then any number of
 * SET_CUSTOM_DATA, SET_CUSTOM_TAG and SET_CUSTOM_CONTACTUS messages fill them, and
 * HELPSHIFT_END_CUSTOM_DATA folds tags and metadata into mConfig before HELPSHIFT_SHOW_FAQ passes
 * it to showFAQs. Of the delegate callbacks, only sessionEnded reports back to the native side.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import com.helpshift.Core;
import com.helpshift.support.Support;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueApplication;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AndroidHelpshiftImpl implements Support.Delegate, MRBInterface
{
	private HorqueActivity mActivity = null;
	/**
	 * Options map handed to showFAQs. Until the first INIT message it is empty, so a FAQ shown
	 * before then gets no requireEmail entry.
	 */
	private HashMap<String, Object> mConfig = new HashMap<String, Object>();
	private HashMap<String, Object> mCustomMetadata = new HashMap<String, Object>();
	private ArrayList<String> mCustomTags = new ArrayList<String>();

	// when custom data operations are complete, do some final clean-up
	// e.g. convert the tag list to an array
	private void EndCustomData()
	{
		// The tags are copied into a fresh array, so tags added after this call are missing from
		// mConfig until END is sent again. The metadata map, by contrast, is stored by reference,
		// so later SET_CUSTOM_DATA values do appear.
		String[] tempCustomTags = new String[mCustomTags.size()];
		mCustomTags.toArray(tempCustomTags);
		mCustomMetadata.put("hs-tags", tempCustomTags);
		mConfig.put("hs-custom-metadata", mCustomMetadata);
	}


	public static void Init(HorqueApplication application)
	{
		final HashMap<String, Object> config = new HashMap<String, Object>();
		config.put("notificationIcon", R.drawable.notification);

		// The Support instance is registered with Core before install receives the keys and the
		// notification icon option.
		Core.init(Support.getInstance());
		Core.install(application, HorqueGameSwitches.HORQUE_HELPSHIFT_API_KEY, HorqueGameSwitches.HORQUE_HELPSHIFT_DOMAIN, HorqueGameSwitches.HORQUE_HELPSHIFT_APP_ID, config);
	}

	// prepare map for custom meta data
	private void InitCustomData()
	{
		// Fresh objects are made rather than calling clear(), so nothing from the previous round
		// survives, including the old metadata nested in the old mConfig.
		mConfig = new HashMap<String, Object>();
		mCustomMetadata = new HashMap<String, Object>();
		mCustomTags = new ArrayList<String>();
		mConfig.put("requireEmail", true);
	}

	// confingure the show/hide custom contact us button
	private void SetCustomContactUs(String value)
	{
		// Only "hide" and "show" change the setting; any other text leaves the previous value in
		// place, and a null argument throws NullPointerException on equals.
		if (value.equals("hide"))
			mConfig.put("enableContactUs", Support.EnableContactUs.NEVER);
		else if (value.equals("show"))
			mConfig.put("enableContactUs", Support.EnableContactUs.ALWAYS);
	}

	// store a value in the custom meta data hash
	private void SetCustomData(String key, String value)
	{
		// A repeated key overwrites the earlier value.
		mCustomMetadata.put(key, value);
	}

	// add a tag to the custom meta data tag array
	private void SetCustomTag(String tag)
	{
		// Duplicates are kept, and insertion order carries into the hs-tags array.
		mCustomTags.add(tag);
	}


	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;
		mActivity.RegisterForMRBMessages(this);
		Support.setDelegate(this);
	}

	public void OnDestroy()
	{
		// Assumes OnCreate ran first, since mActivity is set there; the Support delegate set in
		// OnCreate is left in place.
		mActivity.UnregisterForMRBMessages(this);
	}

	@Override
	public boolean RespondToMessage(Bundle dataBundle)
	{
		boolean responded = false;
		int action = 0;

		String what = dataBundle.getString("what");
		if (what != null)
		{
			// The first switch turns the string into an action code. Unknown strings get -1 and
			// fall to the default branch below, leaving responded false.
			switch(what)
			{
				case "HELPSHIFT_SHOW_FAQ": action = 0; break;
				case "HELPSHIFT_INIT_CUSTOM_DATA": action = 1; break;
				case "HELPSHIFT_SET_CUSTOM_DATA": action = 2; break;
				case "HELPSHIFT_SET_CUSTOM_TAG": action = 3; break;
				case "HELPSHIFT_SET_CUSTOM_CONTACTUS": action = 4; break;
				case "HELPSHIFT_END_CUSTOM_DATA": action = 5; break;
				case "HELPSHIFT_GET_NOTIFICATION_COUNT": action = 6; break;
				default: action = -1; break;
			}

			switch (action)
			{
				case 0:
					Support.showFAQs(mActivity, mConfig);
					responded = true;
					break;

				case 1:
					InitCustomData();
					responded = true;
					break;

				case 2:
					SetCustomData(dataBundle.getString("arg0"), dataBundle.getString("arg1"));
					responded = true;
					break;

				case 3:
					SetCustomTag(dataBundle.getString("arg0"));
					responded = true;
					break;

				case 4:
				SetCustomContactUs(dataBundle.getString("arg0"));
				responded = true;
				break;

				case 5:
					EndCustomData();
					responded = true;
					break;

				case 6:
					// The current notification count goes back through PostNativeResult rather
					// than as a message.
					NativeBindings.PostNativeResult(Support.getNotificationCount());
					responded = true;
					break;

				default:
					break;
			}
		}

		return responded;
	}







	/**
	 * Left empty; this and the other empty callbacks send nothing to the native side.
	 */
	@Override
    public void didReceiveNotification(int newMessagesCount)
    {
    }

	@Override
    public void displayAttachmentFile(File file)
    {
    }

	@Override
    public void newConversationStarted(String message)
    {
    }

	@Override
    public void sessionBegan()
    {
    }

	@Override
    public void sessionEnded()
    {
		Log.e("Horque", "helpshiftSessionEnded");
		// Tells native code that the Helpshift session has closed.
		NativeBindings.SendNativeMessage("HELPSHIFT_SESSION_ENDED");
    }

	@Override
    public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback)
    {
    }

	@Override
    public void userRepliedToConversation(String newMessage)
    {
    }

}
