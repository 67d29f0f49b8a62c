// Stand-in for the Facebook Android SDK's ShareDialog: a screen started for a result (REQUEST_CODE); links can always be shown.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog
{
	public static final int REQUEST_CODE = 0xFB3;
	public static final String ACTION = "com.facebook.SHARE";
	private final Activity mActivity;

	public ShareDialog(Activity activity)
	{
		mActivity = activity;
	}

	public static boolean canShow(Class<?> contentType)
	{
		return contentType == ShareLinkContent.class;
	}

	public void show(ShareLinkContent content)
	{
		mActivity.startActivityForResult(new Intent(ACTION).putExtra("title", content.getContentTitle())
				.putExtra("description", content.getContentDescription()).putExtra("url", content.getContentUrl()), REQUEST_CODE);
	}
}
