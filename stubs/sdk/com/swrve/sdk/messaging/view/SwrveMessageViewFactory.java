// Stand-in for the Swrve SDK's SwrveMessageViewFactory: builds the view of a message that has a layout for the orientation asked.
package com.swrve.sdk.messaging.view;

import android.content.Context;

import com.swrve.sdk.messaging.ISwrveCustomButtonListener;
import com.swrve.sdk.messaging.ISwrveInstallButtonListener;
import com.swrve.sdk.messaging.SwrveMessage;
import com.swrve.sdk.messaging.SwrveOrientation;

public class SwrveMessageViewFactory
{
	private static final SwrveMessageViewFactory sInstance = new SwrveMessageViewFactory();

	public static SwrveMessageViewFactory getInstance()
	{
		return sInstance;
	}

	public SwrveMessageView buildLayout(Context context, SwrveMessage message, SwrveOrientation orientation, int deviceRotation,
			ISwrveInstallButtonListener installButtonListener, ISwrveCustomButtonListener customButtonListener, boolean firstTime, int minSampleSize)
			throws SwrveMessageViewBuildException
	{
		// This stub checks only the orientation and ignores the install listener, rotation,
		// first-time flag and sample size.
		if (message.orientation != SwrveOrientation.Both && message.orientation != orientation)
			throw new SwrveMessageViewBuildException("No layout for orientation " + orientation);
		return new SwrveMessageView(context, message, customButtonListener);
	}
}
