// Stand-in for the Facebook Android SDK's WebDialog: a shown dialog keeping its action and parameters; closing it completes as canceled.
package com.facebook.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	/** What the dialog shows, for tests. */
	public final String action;
	public final Bundle parameters;

	/**
	 * Loads no web page, so the listener only ever hears a cancel, whereas the SDK's dialog also
	 * completes with the page's result values.
	 */
	private WebDialog(Context context, String action, Bundle parameters, final OnCompleteListener listener)
	{
		super(context);
		this.action = action;
		this.parameters = parameters;
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface d)
			{
				if (listener != null)
				{
					listener.onComplete(null, new FacebookOperationCanceledException());
				}
			}
		});
	}

	public static class Builder
	{
		private final Context mContext;
		private final String mAction;
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		public Builder(Context context, String applicationId, String action, Bundle parameters)
		{
			mContext = context;
			mAction = action;
			mParameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener)
		{
			mListener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(mContext, mAction, mParameters, mListener);
		}
	}
}
