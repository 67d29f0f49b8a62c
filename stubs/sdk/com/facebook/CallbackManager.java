// Stand-in for the Facebook Android SDK's CallbackManager: hands a screen's result to the handler of its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager
{
	public interface ResultHandler
	{
		void onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

	public void register(int requestCode, ResultHandler handler)
	{
		mHandlers.put(requestCode, handler);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ResultHandler handler = mHandlers.get(requestCode);
		if (handler == null)
		{
			return false;
		}
		handler.onActivityResult(resultCode, data);
		return true;
	}

	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager();
		}
	}
}
