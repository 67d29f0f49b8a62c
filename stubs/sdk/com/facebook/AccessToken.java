// Stand-in for the Facebook Android SDK's AccessToken: the current token stays until logout; trackers hear each change.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken
{
	private static AccessToken sCurrent;
	private final String mToken;
	private final String mApplicationId;
	private final Set<String> mPermissions;

	public AccessToken(String token, String applicationId, Set<String> permissions)
	{
		mToken = token;
		mApplicationId = applicationId;
		mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static AccessToken getCurrentAccessToken()
	{
		return sCurrent;
	}

	public static void setCurrentAccessToken(final AccessToken token)
	{
		final AccessToken old = sCurrent;
		sCurrent = token;
		// Tokens are compared by reference here, so an equal but distinct token still notifies
		// trackers; the Facebook SDK compares them with equals.
		if (old != token)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					AccessTokenTracker.notifyAll(old, token);
				}
			});
		}
	}

	public String getToken()
	{
		return mToken;
	}

	public String getApplicationId()
	{
		return mApplicationId;
	}

	public Set<String> getPermissions()
	{
		return mPermissions;
	}
}
