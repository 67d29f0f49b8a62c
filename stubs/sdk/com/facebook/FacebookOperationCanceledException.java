// Stand-in for the Facebook Android SDK's FacebookOperationCanceledException: the user closed a screen.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException
{
	public FacebookOperationCanceledException()
	{
		super("canceled");
	}
}
