/*
 * Subclasses the Swrve GCM intent service unchanged; its OnCreate accepts the activity and does
 * nothing.
 */
package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueActivity;
import com.swrve.sdk.gcm.SwrveGcmIntentService;

public class AndroidSwrveGcmIntentServiceImpl extends SwrveGcmIntentService
{
	public void OnCreate(HorqueActivity activity)
	{
	}
}
