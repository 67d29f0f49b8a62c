// Stand-in for the Swrve SDK's SwrveMessage: an in-app message laid out for one orientation (or Both) with one custom button.
package com.swrve.sdk.messaging;

public class SwrveMessage
{
	public final SwrveOrientation orientation;
	public final String customAction;

	public SwrveMessage(SwrveOrientation orientation, String customAction)
	{
		this.orientation = orientation;
		this.customAction = customAction;
	}
}
