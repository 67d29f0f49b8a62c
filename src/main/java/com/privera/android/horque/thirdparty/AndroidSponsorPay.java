package com.privera.android.horque.thirdparty;

import android.content.Intent;
import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;

/**
 * No SDK is built in for this service; the activity's calls are taken and do nothing.
 */
public class AndroidSponsorPay
{
	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {}
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {}
	public void OnPause() {}
	public void OnDestroy() {}
}
