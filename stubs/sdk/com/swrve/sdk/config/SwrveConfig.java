// Stand-in for the Swrve SDK's SwrveConfig: holds the settings it is given; push is on once a sender id is set.
package com.swrve.sdk.config;

public class SwrveConfig
{
	public long newSessionInterval;
	public boolean talkEnabled;
	public String senderId;
	public String userId;

	public void setNewSessionInterval(long interval)
	{
		newSessionInterval = interval;
	}

	public void setTalkEnabled(boolean enabled)
	{
		talkEnabled = enabled;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public boolean isPushEnabled()
	{
		return senderId != null && !senderId.isEmpty();
	}
}
