package com.privera.android.horque.thirdparty;

import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;

/**
 * No SDK is built in for this service; the activity's calls are taken and do nothing.
 */
public class AndroidFlurry
{
	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {}
	public void OnStart() {}
	public void OnStop() {}
	public void OnDestroy() {}
}
