package com.privera.android.horque.thirdparty;

import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;

/**
 * No SDK is built in for this service; the activity's calls are taken and do nothing. The back
 * press is never consumed here, so it reaches the game.
 */
public class AndroidChartboost
{
	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {}
	public void OnStart() {}
	public void OnResume() {}
	public void OnPause() {}
	public void OnStop() {}
	public void OnDestroy() {}
	public boolean OnBackPressed() { return false; }
}
