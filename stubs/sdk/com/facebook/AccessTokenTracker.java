// Stand-in for the Facebook Android SDK's AccessTokenTracker: tracks from construction until stopTracking, told of each token change.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker
{
	private static final List<AccessTokenTracker> sTrackers = new ArrayList<AccessTokenTracker>();

	public AccessTokenTracker()
	{
		sTrackers.add(this);
	}

	public void stopTracking()
	{
		sTrackers.remove(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	static void notifyAll(AccessToken oldToken, AccessToken newToken)
	{
		for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(sTrackers))
		{
			tracker.onCurrentAccessTokenChanged(oldToken, newToken);
		}
	}
}
