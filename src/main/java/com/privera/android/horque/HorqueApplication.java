/*
 * Starts the Helpshift and Kiip wrappers once per process, before any activity or receiver of the
 * app runs.
 */
package com.privera.android.horque;

import android.app.Application;

import com.privera.android.horque.thirdparty.AndroidHelpshiftImpl;
import com.privera.android.horque.thirdparty.AndroidKiipImpl;

public class HorqueApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		AndroidHelpshiftImpl.Init(this);
		AndroidKiipImpl.Init(this);
	}
}
