// Stand-in for the Facebook Android SDK's GraphRequest: answered on the main looper from ANSWERS (path -> JSON), else with an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
	/** Graph answers a test puts in, keyed by path without leading or trailing '/', e.g. "me/likes". */
	public static final Map<String, String> ANSWERS = new HashMap<String, String>();

	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONArrayCallback
	{
		void onCompleted(org.json.JSONArray objects, GraphResponse response);
	}

	private final String mGraphPath;
	private final Callback mCallback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		mGraphPath = graphPath;
		mCallback = callback;
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback)
	{
		return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, new Callback()
		{
			public void onCompleted(GraphResponse response)
			{
				JSONObject json = response.getJSONObject();
				callback.onCompleted(json == null ? null : json.optJSONArray("data"), response);
			}
		});
	}

	/**
	 * Parameters are ignored in this stub, unlike the SDK, which sends them with the request.
	 */
	public void setParameters(Bundle parameters)
	{
	}

	/**
	 * Answers from ANSWERS without calling the Graph API and returns nothing, unlike the SDK,
	 * which returns a GraphRequestAsyncTask.
	 */
	public void executeAsync()
	{
		String answer = ANSWERS.get(mGraphPath.replaceAll("^/+|/+$", ""));
		GraphResponse response;
		try
		{
			if (answer == null)
			{
				throw new JSONException("no answer for " + mGraphPath);
			}
			response = new GraphResponse(new JSONObject(answer), null);
		}
		catch (JSONException e)
		{
			response = new GraphResponse(null, new FacebookException(e.getMessage()));
		}
		final GraphResponse result = response;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				mCallback.onCompleted(result);
			}
		});
	}
}
