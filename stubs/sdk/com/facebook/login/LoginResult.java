// Stand-in for the Facebook Android SDK's LoginResult: the token a login gave.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult
{
	private final AccessToken mAccessToken;

	LoginResult(AccessToken accessToken)
	{
		mAccessToken = accessToken;
	}
}
