/*
 * Static glue between Swrve SDK setup and push notifications. StaticSetupGCM keeps the config and
 * sets its sender id. OnSwrveInit does nothing until that config exists with push enabled; it then
 * installs a listener that copies any DeepLink value into NativeBindings.deepLinkString and passes
 * the activity's own intent to the SDK. StaticProcessIntent forwards later intents.
 */
package com.privera.android.horque.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.NativeBindings;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;

public class AndroidSwrveGcmIntentService extends AndroidSwrveGcmIntentServiceImpl
{
	static private SwrveConfig s_SwrveConfig = null;

	public static void OnSwrveInit(Activity activity)
	{
		if (s_SwrveConfig != null && s_SwrveConfig.isPushEnabled() && activity != null)
		{
			SwrveSDK.setPushNotificationListener(new ISwrvePushNotificationListener()
			{
				@Override
				public void onPushNotification(Bundle message)
				{
					// Handle deep link if any
					String deepLink = message.getString("DeepLink");
					if (deepLink != null)
					{
						// Clearing before appending replaces any earlier deep link rather than
						// joining the two.
						NativeBindings.deepLinkString.delete(0, NativeBindings.deepLinkString.length());
						NativeBindings.deepLinkString.append(deepLink);
					}
				}
			});

			SwrveSDK.processIntent(activity.getIntent());
		}
	}

	public static void StaticProcessIntent(Intent intent)
	{
		SwrveSDK.processIntent(intent);
	}

	public static void StaticSetupGCM(SwrveConfig config)
	{
				s_SwrveConfig = config;
				s_SwrveConfig.setSenderId(HorqueGameSwitches.HORQUE_GCM_ID);		
	}

	@Override
	public void OnCreate(HorqueActivity activity)
	{
		super.OnCreate(activity);
	}
}
