// Stand-in for the Swrve SDK's SwrveMessageView: the message's custom button dismisses the view and calls the custom button listener.
package com.swrve.sdk.messaging.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.swrve.sdk.messaging.ISwrveCustomButtonListener;
import com.swrve.sdk.messaging.SwrveMessage;

public class SwrveMessageView extends FrameLayout
{
	private int mShowAnimation;
	private int mDismissAnimation;

	public SwrveMessageView(Context context, final SwrveMessage message, final ISwrveCustomButtonListener customButtonListener)
	{
		super(context);
		// Unlike the real view, this one shows a single plain button labelled with the custom
		// action and no message images.
		Button button = new Button(context);
		button.setText(message.customAction);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
				if (customButtonListener != null)
					customButtonListener.onAction(message.customAction);
			}
		});
		addView(button);
	}

	public void setShowAnimation(int animation)
	{
		mShowAnimation = animation;
	}

	public void setDismissAnimation(int animation)
	{
		mDismissAnimation = animation;
	}

	public void startAnimation()
	{
		if (mShowAnimation != 0)
			startAnimation(AnimationUtils.loadAnimation(getContext(), mShowAnimation));
	}

	private void dismiss()
	{
		if (mDismissAnimation != 0)
			startAnimation(AnimationUtils.loadAnimation(getContext(), mDismissAnimation));
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
	}
}
