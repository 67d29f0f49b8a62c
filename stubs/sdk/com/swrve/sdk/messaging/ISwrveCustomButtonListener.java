// Stand-in for the Swrve SDK's custom button listener.
package com.swrve.sdk.messaging;

public interface ISwrveCustomButtonListener
{
	void onAction(String customAction);
}
