// Stand-in for the Kochava SDK's tracker Feature: keeps the app id, currency and session state; sends nothing.
package com.kochava.android.tracker;

import android.content.Context;

public class Feature
{
	/** The tracker made last, for tests to read. */
	public static Feature current;

	public final Context context;
	public final String appId;
	public final String currency;
	public boolean sessionActive;

	public Feature(Context context, String appId, String currency)
	{
		this.context = context;
		this.appId = appId;
		this.currency = currency;
		current = this;
	}

	public void startSession()
	{
		sessionActive = true;
	}

	public void endSession()
	{
		sessionActive = false;
	}
}
