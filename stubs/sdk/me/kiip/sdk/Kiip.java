// Stand-in for the Kiip SDK's Kiip: moment rewards, sessions and currency content, answered from what a test put in.
package me.kiip.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class Kiip
{
	public interface Callback
	{
		void onFailed(Kiip kiip, Exception e);
		void onFinished(Kiip kiip, Poptart poptart);
	}

	public interface OnContentListener
	{
		void onContent(Kiip kiip, String currency, int quantity, String transaction, String signature);
	}

	/** The reward the next saveMoment hands out (a test puts it in); none when null. */
	public static Poptart nextPoptart;

	private static Kiip sInstance;

	public final Application application;
	public final String appKey;
	public final String appSecret;
	public boolean inSession;
	private OnContentListener mContentListener;

	private Kiip(Application application, String appKey, String appSecret)
	{
		this.application = application;
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public static Kiip init(Application application, String appKey, String appSecret)
	{
		return new Kiip(application, appKey, appSecret);
	}

	public static void setInstance(Kiip kiip)
	{
		sInstance = kiip;
	}

	public static Kiip getInstance()
	{
		return sInstance;
	}

	public void startSession(Callback callback)
	{
		inSession = true;
		answer(callback, null);
	}

	public void endSession(Callback callback)
	{
		inSession = false;
		answer(callback, null);
	}

	public void saveMoment(String momentId, Callback callback)
	{
		Poptart poptart = nextPoptart;
		nextPoptart = null;
		answer(callback, poptart);
	}

	public void setOnContentListener(OnContentListener listener)
	{
		mContentListener = listener;
	}

	/** A currency reward arriving, as a test triggers it. */
	public void giveContent(final String currency, final int quantity, final String transaction, final String signature)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (mContentListener != null)
					mContentListener.onContent(Kiip.this, currency, quantity, transaction, signature);
			}
		});
	}

	private void answer(final Callback callback, final Poptart poptart)
	{
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.onFinished(Kiip.this, poptart);
			}
		});
	}
}
