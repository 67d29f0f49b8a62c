// Stand-in for the Crashlytics kit: log lines and keys go to its core once Fabric has started it.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
	public final CrashlyticsCore core = new CrashlyticsCore();

	public static Crashlytics getInstance()
	{
		Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
		if (crashlytics == null)
			throw new IllegalStateException("Crashlytics must be started with Fabric.with first");
		return crashlytics;
	}

	public static void log(int priority, String tag, String msg)
	{
		getInstance().core.log(priority, tag, msg);
	}

	public static void setString(String key, String value)
	{
		getInstance().core.setString(key, value);
	}
}
