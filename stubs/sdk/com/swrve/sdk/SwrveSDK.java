// Stand-in for the Swrve SDK's SwrveSDK: an instance per createInstance, in-app messages a test put in, events kept locally, push intents to the listener.
package com.swrve.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;
import com.swrve.sdk.messaging.ISwrveInstallButtonListener;
import com.swrve.sdk.messaging.SwrveMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwrveSDK
{
	/** In-app messages by event name, as a test put them in. */
	public static final Map<String, SwrveMessage> messages = new HashMap<String, SwrveMessage>();
	/** Events sent by sendQueuedEvents, in order. */
	public static final List<String> sentEvents = new ArrayList<String>();

	private static SwrveSDK sInstance;

	public final Context context;
	public final int appId;
	public final String apiKey;
	public final SwrveConfig config;
	private final List<String> mQueuedEvents = new ArrayList<String>();
	private ISwrvePushNotificationListener mPushListener;

	private SwrveSDK(Context context, int appId, String apiKey, SwrveConfig config)
	{
		this.context = context;
		this.appId = appId;
		this.apiKey = apiKey;
		this.config = config;
	}

	public static SwrveSDK getInstance()
	{
		return sInstance;
	}

	public static void createInstance(Context context, int appId, String apiKey, SwrveConfig config)
	{
		if (appId <= 0 || apiKey == null || apiKey.isEmpty())
			throw new IllegalArgumentException("Swrve app id and api key are required");
		sInstance = new SwrveSDK(context, appId, apiKey, config);
	}

	public static void onCreate(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static void onPause()
	{
	}

	public static void onLowMemory()
	{
	}

	public static void onDestroy(Activity activity)
	{
		sInstance = null;
	}

	public static void setPushNotificationListener(ISwrvePushNotificationListener listener)
	{
		if (sInstance != null)
			sInstance.mPushListener = listener;
	}

	/** An intent carrying a push's payload (extras) goes to the push listener. */
	public static void processIntent(Intent intent)
	{
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		if (sInstance != null && sInstance.mPushListener != null && extras != null)
			sInstance.mPushListener.onPushNotification(extras);
	}

	public static SwrveMessage getMessageForEvent(String event)
	{
		return (sInstance != null) ? messages.get(event) : null;
	}

	public static void event(String name, Map<String, String> payload)
	{
		if (sInstance != null)
			sInstance.mQueuedEvents.add(name);
	}

	public static void sendQueuedEvents()
	{
		if (sInstance != null)
		{
			sentEvents.addAll(sInstance.mQueuedEvents);
			sInstance.mQueuedEvents.clear();
		}
	}

	/** No install button listener is ever set in this project. */
	public static ISwrveInstallButtonListener getInstallButtonListener()
	{
		return null;
	}
}
