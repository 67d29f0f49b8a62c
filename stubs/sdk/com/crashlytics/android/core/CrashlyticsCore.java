// Stand-in for Crashlytics' core: keeps the log lines, keys and user id it is given and writes them to android.util.Log.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrashlyticsCore
{
	private static final String TAG = "CrashlyticsCore";

	/** Lines as "tag: msg", in order. */
	public final List<String> lines = new ArrayList<String>();
	public final Map<String, String> keys = new LinkedHashMap<String, String>();
	public String userIdentifier;

	public void log(int priority, String tag, String msg)
	{
		lines.add(tag + ": " + msg);
		Log.println(priority, tag, msg);
	}

	public void setString(String key, String value)
	{
		keys.put(key, value);
		Log.d(TAG, "key " + key + " = " + value);
	}

	public void setUserIdentifier(String identifier)
	{
		userIdentifier = identifier;
		Log.d(TAG, "user " + identifier);
	}
}
