// Stand-in for the Swrve SDK's SwrveMessageViewBuildException.
package com.swrve.sdk.messaging.view;

public class SwrveMessageViewBuildException extends Exception
{
	public SwrveMessageViewBuildException(String message)
	{
		super(message);
	}
}
