// Stand-in for the Facebook Android SDK's FacebookSdk: keeps the application id from the manifest's meta-data.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;

public class FacebookSdk
{
	private static String sApplicationId;

	public static void sdkInitialize(Context context)
	{
		try
		{
			android.os.Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			sApplicationId = (meta == null) ? null : meta.getString("com.facebook.sdk.ApplicationId");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			sApplicationId = null;
		}
	}

	public static String getApplicationId()
	{
		return sApplicationId;
	}
}
