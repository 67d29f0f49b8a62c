// Stand-in for Helpshift's Support: the FAQ screen is an Intent with the config as extras; sessions and the notification count come from a test.
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public class Support
{
	public interface Delegate
	{
		void sessionBegan();
		void sessionEnded();
		void newConversationStarted(String message);
		void userRepliedToConversation(String newMessage);
		void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);
		void displayAttachmentFile(File file);
		void didReceiveNotification(int newMessagesCount);
	}

	public enum EnableContactUs
	{
		ALWAYS, NEVER
	}

	public static final String ACTION_SHOW_FAQS = "com.helpshift.support.SHOW_FAQS";

	/** Unread messages, as a test put them in. */
	public static int notificationCount = 0;

	private static final Support sInstance = new Support();
	private static Delegate sDelegate;

	public static Support getInstance()
	{
		return sInstance;
	}

	public static void setDelegate(Delegate delegate)
	{
		sDelegate = delegate;
	}

	public static void showFAQs(Activity activity, Map<String, Object> config)
	{
		Intent intent = new Intent(ACTION_SHOW_FAQS);
		for (Map.Entry<String, Object> entry : config.entrySet())
			intent.putExtra(entry.getKey(), (Serializable) entry.getValue());
		activity.startActivity(intent);
	}

	public static Integer getNotificationCount()
	{
		return notificationCount;
	}

	/** A support session beginning or ending, as a test triggers it. */
	public static void triggerSession(final boolean began)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (sDelegate == null)
					return;
				if (began)
					sDelegate.sessionBegan();
				else
					sDelegate.sessionEnded();
			}
		});
	}
}
