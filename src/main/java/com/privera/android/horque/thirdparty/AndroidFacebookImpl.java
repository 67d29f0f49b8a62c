/*
 * Connects the game's native side to the Facebook SDK. Native code sends Bundles whose "what" key
 * names a command, and RespondToMessage passes each one to a login, Graph API query, dialog or
 * share call. Queries answer at once through PostNativeResult, while async Graph requests and
 * login callbacks report later as SendNativeMessage events. OnCreate must run first: it stores the
 * activity, registers for messages, initializes the SDK and builds the callback manager, share
 * dialog and token tracker that later calls use. Login state is read from the SDK's current access
 * token each time; friend-request arguments pass through static fields that the dispatcher writes
 * and SendFriendRequests reads.
 */
package com.privera.android.horque.thirdparty;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.ImageDownloader;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidFacebookImpl implements MRBInterface
{
	/**
	 * Set in OnCreate and null before it, so dialogs, intents and OnDestroy all need OnCreate to
	 * have run.
	 */
	private HorqueActivity mActivity = null;
	/**
	 * Latest successful /me response, read by the FACEBOOK_GET_USER_* queries, which answer ""
	 * until it arrives.
	 */
	private GraphResponse mAboutMe = null;
	private ImageDownloader mImageDownloader = new ImageDownloader();
	private CallbackManager mCallbackManager = null;
	private AccessTokenTracker mAccessTokenTracker = null;
	/**
	 * Maps a page id to "Unknown", "Liked" or "Unliked". It is cleared on login success and before
	 * a page is opened for liking, so the next check queries again.
	 */
	private Map<String, String> mFacebookLikes = new HashMap<String, String>();
	
	private WebDialog dialog = null;
	private ShareDialog shareDialog = null;
	/**
	 * Message text, suggestion ids and optional data for the request dialog, written by the
	 * friend-request cases just before SendFriendRequests reads them; the suggestion list is null
	 * until the first such message.
	 */
	private static String sDialogMessageText = null;
	private static List<String> sFriendListSuggestion = null;
	private static String sData = null;
	/**
	 * Intent data string captured in OnCreate, handed out once by FACEBOOK_GET_NOTIFICATION_DATA
	 * and then cleared.
	 */
	private static String sNotificationData = null;
	private String appKey="";
    private static final String[] sPermissionsRead = { "public_profile","user_friends" };
    /**
     * Id that native code passed with a permission request; it is echoed back on the next access
     * token change.
     */
    private static String sPermissionsCallback = null;
    
	/**
	 * Request code for the page activity, so OnActivityResult can tell its return from other
	 * results.
	 */
	private static final int LIKE_PAGE_ACTIVITY = 1;
	
	/**
	 * Joins granted permissions with single spaces, e.g. {public_profile, user_friends} gives
	 * "public_profile user_friends" in the set's iteration order; the separator is added only when
	 * another element follows, so there is no trailing space. Returns "" when logged out.
	 */
	private String GetPermissions()
	{
		String result = "";
		
		if (!IsLoggedIn())
		{
			return result;
		}
		
		Set<String> perms = AccessToken.getCurrentAccessToken().getPermissions();
		
		for (Iterator<String> iter = perms.iterator(); iter.hasNext();)
		{
			result += iter.next();
			
			if (iter.hasNext())
			{
				result += " ";
			}
		}
		
		return result;
	}
	
	/**
	 * Exact, case-sensitive set membership; false when there is no current token.
	 */
	private boolean HasPermission(String permission)
	{
		boolean result = false;
    	AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	
    	if (accessToken != null)
    	{
    		Set<String> grantedPermissions = accessToken.getPermissions();
    		result = grantedPermissions.contains(permission);
    	}
    	
    	return result;
	}
	
	/**
	 * Async GET /me. On success it replaces mAboutMe and notifies native code; on error it sends
	 * FACEBOOK_SERVER_ERROR and keeps the previous response.
	 */
	private void LearnAboutMe()
	{
		if (IsLoggedIn())
		{
			GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", null, HttpMethod.GET, 
					new GraphRequest.Callback()
					{
						public void onCompleted(GraphResponse response)
						{
							if (response.getError() != null)
							{
								NativeBindings.SendNativeMessage("FACEBOOK_SERVER_ERROR");
							}
							else
							{
								mAboutMe = response;
				                NativeBindings.SendNativeMessage("FACEBOOK_ABOUT_ME_UPDATED");
							}
						}
					});
			graphRequest.executeAsync();
		}
	}

	/**
	 * Builds one flat string of NUL-terminated id, name and can_challenge fields per friend, e.g.
	 * id "11", name "Ann" with an Android device gives "11\0Ann\01\0". A response error or a
	 * missing "data" array sends nothing, while a friend entry that fails to parse is skipped.
	 */
	private void LoadSocialFriends()
	{
		if (IsLoggedIn())
		{
			GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback()
			{
				@Override
				public void onCompleted(JSONArray array, GraphResponse response)
				{
					if (response.getError() == null)
					{
						String result = "";
						JSONObject jsonobject = response.getJSONObject();
	
						try
						{
							JSONArray jsonarray = jsonobject.getJSONArray("data");
	
							for (int i = 0; i < jsonarray.length(); i++)
							{
								try
								{
									JSONObject friend = jsonarray.getJSONObject(i);
									String fullname = friend.getString("name");
									String id = friend.getString("id");
									
									// optJSONArray returns null when the field is absent, so
									// friends without a device list get "0".
									JSONArray devices = friend.optJSONArray("devices");
									
									// Determine if the Facebook friend can be challenged
									// to play the game. We determine if they have at least
									// one device that the game runs on (iOS or Android).
									
									String can_challenge = "0";
									
									if (devices != null)
									{
										for (int d = 0; d < devices.length(); ++d)
										{
											// getString throws when a device has no "os", which
											// drops that whole friend through the inner catch.
											String deviceType = devices.getJSONObject(d).getString("os");
											
											if (deviceType.equals("iOS") || deviceType.equals("Android"))
											{
												can_challenge = "1";
												break;
											}
										}
									}
									
									result += id + "\0" + fullname + "\0" + can_challenge + "\0";
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
							
							// getBytes uses the platform default charset.
							NativeBindings.SendNativeMessage("FACEBOOK_LOAD_SOCIAL_FRIENDS_COMPLETE" , result.getBytes());
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			});
	
			Bundle parameters = new Bundle();
			// Asks only for name and devices; id is returned with each friend by default.
			parameters.putString("fields", "name,devices");
			request.setParameters(parameters);
			request.executeAsync();
		}
	}
	
	/**
	 * Removes duplicate ids and keeps first-seen order, e.g. ["5","7","5"] becomes "5,7". The ids
	 * go under "to" when true and "suggestions" otherwise; an empty list sets neither key. Both
	 * callers set sFriendListSuggestion before calling.
	 */
	private void SendFriendRequests(boolean ofPlayersInGame)
	{
		Bundle params = new Bundle();
		params.putString("message", sDialogMessageText);
		
		List<String> cleanList = new ArrayList<String>();
		for(String id : sFriendListSuggestion)
	    {
	        if (!cleanList.contains(id))
	        	cleanList.add(id);
	    }
		
		if(sData != null)
		{
			params.putString("data", sData);
		}
		
		if (!cleanList.isEmpty())
		{
			String propertyName = (ofPlayersInGame == true) ? "to" : "suggestions";
			params.putString(propertyName, TextUtils.join(",", cleanList.toArray()));
		}
	    
	    showDialogWithoutNotificationBar("apprequests", params);		
	}
	
	/**
	 * Caches the picture as dir/profilePic<id>.png. A file modified within the last day that
	 * decodes as a bitmap is reported at once; otherwise the file is deleted and downloaded again.
	 * If dir is neither creatable nor a directory, nothing happens and no message is sent.
	 */
	private void SendProfilePictureRequest(String id, String dir, String objectId)
	{
		String profilePicLink = "http://graph.facebook.com/" + id + "/picture?type=square";
		String filename = "profilePic" + id + ".png";
		boolean useCached = false;
		
		File cacheDir = new File(dir);
		
		// mkdirs returns false when the directory already exists, so isDirectory covers that case.
		if (cacheDir.mkdirs() || cacheDir.isDirectory())
		{
			File mediaFile = new File(cacheDir, filename);
			boolean exists = mediaFile.exists();

			if (exists)
			{
				Calendar yesterdayCal = Calendar.getInstance();
				// Cutoff is now minus one day; a file modified three hours ago is newer than it
				// and goes on to decoding.
				yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
				
				try
				{
					// Use the cached file only if it is newer than a day and decodes as an image
					if (yesterdayCal.getTimeInMillis() < mediaFile.lastModified())
					{
						FileInputStream cached = new FileInputStream(mediaFile);
						// decodeStream returns null for data that is not an image, which forces a
						// fresh download.
						useCached = BitmapFactory.decodeStream(cached) != null;
						cached.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if (useCached)
			{
				NativeBindings.SendNativeMessage("DOWNLOAD_IMAGE_FINISHED", true, mediaFile.getPath(), objectId);
			}
			else
			{
				// A failed delete is ignored and the download still targets the same path.
				if (exists && !mediaFile.delete())
				{
					// Failed to delete file, what to do?
				}
				
				mImageDownloader.download(profilePicLink, mediaFile, objectId);
			}
		}
	}
	
	// verify if a fb page was liked
	private String VerifyPageLike(String fbID, boolean relogin)
	{
		String result = "Unknown";
		
		//Make a request to get back all the likes
			if (!relogin && mFacebookLikes.containsKey(fbID))
			{
				result = mFacebookLikes.get(fbID); // if already in array then return cached
			}
			else
			{
				// Marking the id "Unknown" first means a repeat call before the reply returns
				// "Unknown" without a second request; when logged out that value stays cached
				// until relogin or a cache clear.
				mFacebookLikes.put(fbID, "Unknown");
				
				if (IsLoggedIn())
				{
					GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/likes/", null, HttpMethod.GET, 
							new GraphRequest.Callback()
							{
								public void onCompleted(GraphResponse response)
								{
				    				if (response.getError() != null)
									{
										NativeBindings.SendNativeMessage("FACEBOOK_SERVER_ERROR");
									}
									else
									{
										JSONObject json = response.getJSONObject();
										
										// Default also stored when parsing the data array throws.
										String result = "Unliked";
				
										try
										{
											JSONArray jarray = json.getJSONArray("data");
				
											for (int i = 0, size = jarray.length(); i < size; i++)
											{
												JSONObject objectInArray = jarray.getJSONObject(i);
												if (objectInArray.has("id"))
												{
													if (objectInArray.getString("id").equals(fbID))
													{
														result = "Liked";
														break;
													}
												}
											}
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}
										
										mFacebookLikes.put(fbID, result);
										
										// notify native code that the facebook likes array has been updated
										NativeBindings.SendNativeMessage("FACEBOOK_LIKES_UPDATED", fbID, result);
									}
								}
							});
					graphRequest.executeAsync();
				}
			}
			
			return result;
	}
	
	private void showDialogWithoutNotificationBar(String action, Bundle params)
	{
	    // Needs a current access token, because the application id is read from it. Logged out,
	    // no dialog shows.
	    if (!IsLoggedIn())
	    {
	        return;
	    }
	    // Both the cancel and error branches are empty, so the dialog's outcome is never reported
	    // to native code; only the field is cleared.
	    dialog = new WebDialog.Builder(mActivity, AccessToken.getCurrentAccessToken().getApplicationId(), action, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

	        @Override
	        public void onComplete(Bundle values, FacebookException error) 
	        {
	            if (error != null) 
		        {
	                if (error instanceof FacebookOperationCanceledException) 
	                {
	                } 
	                else 
	                {
	                }
	            }
	            dialog = null;
	        }
	    })
	    .build();
	    Window dialog_window = dialog.getWindow();
	    // Fullscreen is set on the dialog's window before show so the status bar stays hidden.
	    dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    dialog.show();
	}
	
	/**
	 * Game request dialog limited to friends who do not use the app; no callback is registered, so
	 * its result is not observed.
	 */
	private void showRequestsDialog(String title, String message)
	{
		GameRequestContent.Builder builder = new GameRequestContent.Builder();
		builder.setMessage(message);
		builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
		builder.setTitle(title);
		GameRequestContent content = builder.build();
		
		GameRequestDialog requestDialog = new GameRequestDialog(mActivity);
		requestDialog.show(mActivity,content);
	}
	
	/**
	 * Reports login as FACEBOOK_LOGGED_IN with (success, cancelled): cancel sends (false, true),
	 * error (false, false), success (true, false).
	 */
	private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>()
	{
			@Override
			public void onCancel()
			{
				NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", false, true);
			}

			@Override
			public void onError(FacebookException exception)
			{
				Log.d("Horque","<<< FACEBOOK >>> ERROR: " + exception.toString());
				NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", false, false);
			}

			@Override
			public void onSuccess(LoginResult result)
			{
				// LearnAboutMe is async, so FACEBOOK_ABOUT_ME_UPDATED arrives after
				// FACEBOOK_LOGGED_IN.
				LearnAboutMe();
				mFacebookLikes.clear();
				
				NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", true, false);
			}
	};
	
	/**
	 * Any current token counts as logged in; expiry is not checked here.
	 */
	public Boolean IsLoggedIn()
	{
		return AccessToken.getCurrentAccessToken() != null;
	}
	
	// Asks for permissions if they are not yet granted
	public void LoginOrRenewPermissions(List<String> permissionsNeeded)
	{
    	boolean needsPermission = !IsLoggedIn();
    	if (!needsPermission)
    	{
	    	Set<String> grantedPermissions = AccessToken.getCurrentAccessToken().getPermissions();
			for(String permission : permissionsNeeded)
			{
				boolean found = false;
				for(String granted : grantedPermissions)
				{
					if (permission.compareTo(granted) == 0)
					{
						found = true;
						break;
					}
				}
				
				if (!found)
				{
					needsPermission = true;
					break;
				}
			}
    	}
		
    	if (needsPermission)
    	{
			LoginManager.getInstance().logInWithReadPermissions(mActivity, permissionsNeeded);
    	}
	}
	
	public void OnCreate(final HorqueActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;
		mActivity.RegisterForMRBMessages(this);
		sNotificationData = activity.getIntent().getDataString();

		appKey = HorqueGameSwitches.HORQUE_FACEBOOK_APP_ID;
		// Runs before ShareDialog and CallbackManager are created, which depend on the initialized
		// SDK.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		
		shareDialog = new ShareDialog(activity);
		
		mCallbackManager = CallbackManager.Factory.create();
		
		// Handles callbacks from Facebook Login/logout notifications
		LoginManager.getInstance().registerCallback(mCallbackManager, callback);
		
		// The tracker starts listening when constructed and fires on any token change until
		// OnDestroy stops it. A pending permission callback id is sent once and then cleared. A
		// newer request overwrites an older pending id.
		mAccessTokenTracker = new AccessTokenTracker()
	    {
	        @Override
	        protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken)
	        {
		    	if (sPermissionsCallback != null)
		    	{
			    	NativeBindings.SendNativeMessage("FACEBOOK_PERMISSION_CALLBACK", sPermissionsCallback);
		    		sPermissionsCallback = null;
				}
	    	}
	    };
	}

	public void OnDestroy()
	{
		mActivity.UnregisterForMRBMessages(this);
		mAccessTokenTracker.stopTracking();
	}

	public void OnRestart()
	{}

	public void OnStop()
	{}

	public void OnResume()
	{}

	public void OnPause()
	{}

	// When the activity receives a different activity's result.
	public void OnActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case LIKE_PAGE_ACTIVITY:
				NativeBindings.SendNativeMessage("IN_APP_WEB_CLOSED", "FacebookWebViewClosed", true);
				break;
		}
		
		mCallbackManager.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean RespondToMessage(Bundle message)
	{
		boolean retValue = false;
		String messageID = message.getString("what");
		
		if (messageID == null)
		{
			return retValue;
		}
				
		switch (messageID)
		{
			case "FACEBOOK_LOGIN":
			{
				LoginOrRenewPermissions(Arrays.asList(sPermissionsRead));
				retValue = true;
				break;
			}
			case "FACEBOOK_LOAD_SOCIAL_FRIENDS":
			{
				LoadSocialFriends();
				retValue = true;
				break;
			}
			case "FACEBOOK_IS_LOGGED_IN":
			{
				NativeBindings.PostNativeResult(IsLoggedIn());
				retValue = true;
				break;
			}
			// A field absent from the /me response throws JSONException, which is swallowed, so
			// native code gets "".
			case "FACEBOOK_GET_USER_NAME":
			{
				String name = "";
				
				if (mAboutMe != null)
				{
					try
					{
						name = mAboutMe.getJSONObject().getString("name");
					}
					catch (JSONException e)
					{
						// do nothing
					}
				}
				
				NativeBindings.PostNativeResult(name);
				retValue = true;
				break;
			}
			case "FACEBOOK_GET_USER_ID":
			{
				String id = "";
				
				if (mAboutMe != null)
				{
					try
					{
						id = mAboutMe.getJSONObject().getString("id");
					}
					catch (JSONException e)
					{
						// do nothing
					}
				}
				
				NativeBindings.PostNativeResult(id);
				retValue = true;
				break;
			}
			case "FACEBOOK_GET_USER_GENDER":
			{
				String gender = "";
				
				if (mAboutMe != null)
				{
					try
					{
						gender = mAboutMe.getJSONObject().getString("gender");
					}
					catch (JSONException e)
					{
						// do nothing
					}
				}
				
				NativeBindings.PostNativeResult(gender);
				retValue = true;
				break;
			}
			case "FACEBOOK_GET_USER_BDAY":
			{
				String birthday = "";
				
				if (mAboutMe != null)
				{
					try
					{
						birthday = mAboutMe.getJSONObject().getString("birthday");
					}
					catch (JSONException e)
					{
						// do nothing
					}
				}
				
				NativeBindings.PostNativeResult(birthday);
				retValue = true;
				break;
			}
			case "FACEBOOK_IS_ID_LIKED":
			{
				// arg0 is the page id; arg1 true forces a fresh query.
				NativeBindings.PostNativeResult(VerifyPageLike(message.getString("arg0"), message.getBoolean("arg1")));
				retValue = true;
				break;
			}
			case "FACEBOOK_SHARE":
			{
				// Arguments map in order to link, caption, picture, description and name.
				Share(message.getString("arg0"),message.getString("arg1"),message.getString("arg2"),message.getString("arg3"),message.getString("arg4"));
				retValue = true;
				break;
			}
			case "FACEBOOK_POST_IMAGE":
			{
				// not implemented
				retValue = true;
				break;
			}
			case "FACEBOOK_GET_OAUTH":
			{
				// Raw token string, or "" when logged out.
				NativeBindings.PostNativeResult((IsLoggedIn()) ? AccessToken.getCurrentAccessToken().getToken() : "");
				retValue = true;
				break;
			}
			case "FACEBOOK_REVOKE_OAUTH":
			{
				Logout();
				retValue = true;
				break;
			}
			case "FACEBOOK_LIKE_PAGE":
			case "www.androeed.ru":
			{
				// Cleared so the like status is queried again after the user returns.
				mFacebookLikes.clear();
				
				try {
					//try to open in app
					mActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + message.getString("arg0")));
					mActivity.startActivityForResult(intent, LIKE_PAGE_ACTIVITY);
				} catch (Exception e) {
					HorqueActivity.SendMessage("LAUNCH_WEB_IN_APP", 2L, "https://www.facebook.com/" + message.getString("arg0"), "FacebookWebViewClosed");
				}
				
				retValue = true;
				break;
			}
			case "FACEBOOK_SEND_FRIEND_REQUEST":
			{
				// Layout: arg0 message, arg1 optional data (empty becomes null so no data key is
				// sent), arg2 count, then ids from arg3. A count of 2 reads arg3 and arg4, and
				// absent ids are skipped.
				sDialogMessageText = message.getString("arg0");
				sData = message.getString("arg1");
	    		if(sData == null || sData.equals(""))
	    			sData = null;
	    		
	    		int friendCount = message.getInt("arg2");
	    		int offsetStart = 3;
	    		
	    		sFriendListSuggestion = new ArrayList<String>(friendCount);

	    		for(int i = offsetStart; i < (offsetStart + friendCount); ++i)
	    		{
	    			String suggestion = message.getString("arg"+i);
	    			if(suggestion != null)
	    				sFriendListSuggestion.add(suggestion);
	    		}
	    		
	    		SendFriendRequests(true);
	    		
	    		retValue = true;
	    		break;
			}
			case "FACEBOOK_POPULATE_FRIEND_REQUEST":
			{
				// Same as the case above, with the count in arg1, ids from arg2 and no data.
				sDialogMessageText = message.getString("arg0");
				sData = null;
	    		int friendCount = message.getInt("arg1");
	    		int offsetStart = 2;
	    		
	    		sFriendListSuggestion = new ArrayList<String>(friendCount);

	    		for(int i = offsetStart; i < offsetStart + friendCount; ++i)
	    		{
	    			String id = message.getString("arg"+i);
	    			if(id != null)
	    				sFriendListSuggestion.add(id);
	    		}
	    		
	    		SendFriendRequests(true);
	    		
	    		retValue = true;
	    		break;
			}
			case "FACEBOOK_INVITE_FRIENDS":
			{
				showRequestsDialog(message.getString("arg0"), message.getString("arg1"));
				retValue = true;
				break;
			}
			case "FACEBOOK_HAS_PERMISSION":
			{
				NativeBindings.PostNativeResult(HasPermission(message.getString("arg0")));
				retValue = true;
				break;
			}
			case "FACEBOOK_REQUEST_READ_PERMISSIONS":
			{
				// Space-separated list, e.g. "email user_friends" gives two permissions. The
				// callback id is stored first, and when everything is already granted no login
				// starts, so it waits for the next token change.
				String permissionList = message.getString("arg0");
				sPermissionsCallback = message.getString("arg1");
			    
				if (permissionList != null)
			    {
					LoginOrRenewPermissions(Arrays.asList(permissionList.split(" ")));
			    }
				
				retValue = true;
				break;
			}
			case "FACEBOOK_GET_PROFILE_PICTURE":
			{
				// arg0 user id, arg1 cache directory, arg2 object id echoed back with the result.
				SendProfilePictureRequest(message.getString("arg0"), message.getString("arg1"), message.getString("arg2"));			
				retValue = true;
				break;
			}
			case "FACEBOOK_GET_NOTIFICATION_DATA":
			{
				NativeBindings.PostNativeResult((sNotificationData == null) ? "" : sNotificationData);
				sNotificationData = null;
				retValue = true;
				break;
			}
			case "FACEBOOK_GET_ATTRIBUTION_ID":
			{
				// Always answers "".
				NativeBindings.PostNativeResult("");
				retValue = true;
				break;
			}
		}
		
		return retValue;
	}
	
	public void Logout()
	{
		// Logging out clears the current token, which also fires the token tracker.
		LoginManager.getInstance().logOut();
	}
	
	/**
	 * Shows a link share with name as title, description and link as URL; when the dialog cannot
	 * show, nothing happens and no message is sent.
	 */
	public void Share(final String link, final String caption, final String picture , final String description, final String name)
	{
		if (ShareDialog.canShow(ShareLinkContent.class))
		{
		    ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle(name).setContentDescription(description).setContentUrl(Uri.parse(link)).build();
		    shareDialog.show(linkContent);
		}
	}
}
