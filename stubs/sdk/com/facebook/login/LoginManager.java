// Stand-in for the Facebook Android SDK's LoginManager: the login is a screen started for a result (REQUEST_CODE).
// Result extras: "error" (gives onError), "permissions" (comma-separated grants, default: those held plus those asked), "token".
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager
{
	public static final int REQUEST_CODE = 0xFB1;
	public static final String ACTION = "com.facebook.LOGIN";
	private static final LoginManager sInstance = new LoginManager();
	private Collection<String> mAsked;

	public static LoginManager getInstance()
	{
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler()
		{
			public void onActivityResult(int resultCode, Intent data)
			{
				String error = (data == null) ? null : data.getStringExtra("error");
				if (error != null)
				{
					callback.onError(new FacebookException(error));
				}
				else if (resultCode == Activity.RESULT_OK)
				{
					String granted = (data == null) ? null : data.getStringExtra("permissions");
					Set<String> permissions = new HashSet<String>();
					if (granted != null)
					{
						permissions.addAll(Arrays.asList(TextUtils.split(granted, ",")));
					}
					else
					{
						AccessToken held = AccessToken.getCurrentAccessToken();
						if (held != null)
						{
							permissions.addAll(held.getPermissions());
						}
						permissions.addAll(mAsked);
					}
					String token = (data == null) ? null : data.getStringExtra("token");
					// Without a token extra, a fixed string becomes the token, unlike the SDK,
					// whose token comes from the server.
					AccessToken accessToken = new AccessToken(token == null ? "stand-in-token" : token, FacebookSdk.getApplicationId(), permissions);
					AccessToken.setCurrentAccessToken(accessToken);
					callback.onSuccess(new LoginResult(accessToken));
				}
				else
				{
					callback.onCancel();
				}
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		mAsked = permissions;
		activity.startActivityForResult(new Intent(ACTION).putExtra("permissions", TextUtils.join(",", permissions)), REQUEST_CODE);
	}

	/**
	 * Clears only the token, whereas the SDK's logOut also clears the current Profile.
	 */
	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}
}
