// Stand-in for the Facebook Android SDK's GameRequestDialog: a screen started for a result (REQUEST_CODE).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog
{
	public static final int REQUEST_CODE = 0xFB2;
	public static final String ACTION = "com.facebook.GAME_REQUEST";

	/**
	 * Ignores the activity, unlike the SDK's dialog, which keeps it to show from.
	 */
	public GameRequestDialog(Activity activity)
	{
	}

	public void show(Activity activity, GameRequestContent content)
	{
		Intent intent = new Intent(ACTION).putExtra("title", content.getTitle()).putExtra("message", content.getMessage());
		if (content.getFilters() != null)
		{
			intent.putExtra("filters", content.getFilters().name());
		}
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
