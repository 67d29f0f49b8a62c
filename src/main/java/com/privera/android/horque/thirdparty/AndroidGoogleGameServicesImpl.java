/*
 * Routes Google Play Games and Google+ requests, sent from native code as string messages, to the
 * Games and Plus APIs through the activity's API client. OnCreate must run first to store the
 * activity and register for messages; OnDestroy unregisters. Most actions run only when the player
 * is signed in or connected and otherwise do nothing and send nothing. Results return either at
 * once through PostNativeResult or later through NativeBindings calls from a result callback, a
 * download thread or onActivityResult, which tells apart the screens launched here by their
 * request codes.
 */
package com.privera.android.horque.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultTransform;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.HorqueSKUActivity;
import com.privera.android.horque.ImageDownloader;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;

public class AndroidGoogleGameServicesImpl implements MRBInterface
{
	/**
	 * Set in OnCreate; every handler below dereferences it, so OnCreate must run before any
	 * message arrives.
	 */
	private HorqueSKUActivity mActivity = null;
		
	/**
	 * RC_GOOGLESERVICE is used for the achievement and leaderboard screens, RC_GOOGLESHARE for the
	 * share dialog and RC_QUESTS for the quest list; onActivityResult branches on these.
	 */
	static final int RC_GOOGLESERVICE = 666;
	static final int RC_GOOGLESHARE   = 667;
	static final int RC_QUESTS        = 668;
	
	public AndroidGoogleGameServicesImpl()
	{
	}

	public void OnCreate(HorqueSKUActivity activity) 
	{
		mActivity = activity;
		mActivity.RegisterForMRBMessages(this);
	}
    
    public void OnDestroy()
    {
        mActivity.UnregisterForMRBMessages(this);
    }
    
    
    
    @Override
    public boolean RespondToMessage(Bundle data)
    {
    	// Starts true and becomes false only in the final else, so any recognised name returns
    	// true even when its action was skipped because the player is not signed in.
    	boolean handled = true;
    	
    	String message = data.getString("what");
		
		if(message.equals("GOOGLE_GAME_SERVICES_SIGN_IN"))
		{
			debugLog("SIGN IN");
			
			mActivity.gmsSignIn();
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_SIGN_OUT"))
		{
			debugLog("SIGN OUT");
			
			mActivity.gmsSignOut();
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"))
		{
			debugLog("IS SIGNED IN");
			
			// Connection state is answered synchronously through PostNativeResult.
			boolean isConnected = mActivity.gmsGetApiClient().isConnected();
			
			if(isConnected)
			{
				debugLog("SIGNED IN");
			}
			
			NativeBindings.PostNativeResult(isConnected);
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT"))
		{
			debugLog("UPDATE ACHIEVEMENT");
			
			if(mActivity.gmsGetApiClient().isConnected())
			{
				debugLog("CONNECTED");
				
				// arg1 is the progress; only a value of at least 1.0 unlocks, and lower progress
				// is dropped. For example 0.5 does nothing, while 1.0 unlocks the achievement
				// named in arg0.
				float progress = data.getFloat("arg1");
				
				if(progress >= 1.0f)
				{
					String achievementId = data.getString("arg0");
			        
					Games.Achievements.unlock(mActivity.gmsGetApiClient(), achievementId);
					
					debugLog(achievementId + " UNLOCKED");
				}
			}
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_SUBMIT_SCORE"))
		{
			debugLog("UPDATE SCORE");
			
			if(mActivity.gmsGetApiClient().isConnected())
			{
				debugLog("CONNECTED");
				
				// The score is truncated to int, and values below 1.0 are not submitted: 42.9
				// submits 42, and 0.7 submits nothing.
				float value = data.getFloat("arg1");

				if(value >= 1.0f)
				{
			        String scoreId = data.getString("arg0");
			        
			        Games.Leaderboards.submitScore(mActivity.gmsGetApiClient(), scoreId, (int)(value));
				
			        debugLog(scoreId + ": " + value + " SUBMITTED");			
				}
			}
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS"))
		{
			debugLog("SHOW ACHIEVEMENTS");
			
			if(mActivity.gmsIsSignedIn())
			{
	    		debugLog("CONNECTED");
	    		
				Intent intent = Games.Achievements.getAchievementsIntent(mActivity.gmsGetApiClient());
				
				mActivity.startActivityForResult(intent, RC_GOOGLESERVICE);
			}
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS"))
		{
			debugLog("SHOW LEADERBOARDS");
			
			if(mActivity.gmsIsSignedIn())
			{
	    		debugLog("CONNECTED");
	    		
				Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mActivity.gmsGetApiClient());
				
				mActivity.startActivityForResult(intent, RC_GOOGLESERVICE);
			}
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD"))
		{
			debugLog("SHOW LEADERBOARD");
			
			if(mActivity.gmsIsSignedIn())
			{
	    		debugLog("CONNECTED");
	    		
	    		String leaderboardId = data.getString("arg0");
	    		
				Intent intent = Games.Leaderboards.getLeaderboardIntent(mActivity.gmsGetApiClient(), leaderboardId);
				
				mActivity.startActivityForResult(intent, RC_GOOGLESERVICE);
			}
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_GET_FRIENDS"))
		{
			debugLog("GET FRIENDS");
			
			// arg0 is a callback handle that is passed back unchanged, together with the arg1 user
			// data, to GoogleGameServicesFriendsList. When the player is not signed in, that
			// callback is never invoked.
			long callback = data.getLong("arg0");
			
			String userData = data.getString("arg1");
			
			debugLog("**** Callback: " + callback);
			debugLog("**** userdata: " + userData);
			
			if(mActivity.gmsIsSignedIn())
			{
				debugLog("CONNECTED");
				
				try
				{
			          // The load is asynchronous and GetFriendsResults delivers the list. An
			          // exception thrown here instead reports an "ERROR: " string with three empty
			          // arrays to the same callback.
			          Plus.PeopleApi.loadVisible(mActivity.gmsGetApiClient(), null)
			                  .setResultCallback(new GetFriendsResults(callback, userData));
				}
				catch(Exception e)
				{
					NativeBindings.GoogleGameServicesFriendsList(callback, userData, "ERROR: " + e.toString(), new String[0], new String[0], new String[0]);
				}
			}
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_GET_PICTURE"))
		{
			// Arguments are arg0 player ID (used as the file name), arg1 image URL, arg2 cache
			// directory, arg3 callback handle and arg4 user data. No sign-in check applies to this
			// message.
			final String playerId = data.getString("arg0");
			
			final String imageUrl = data.getString("arg1");

			final String pictureDir = data.getString("arg2");
			
			final long callback = data.getLong("arg3");

			final String userData = data.getString("arg4");
			
			debugLog("GET PICTURE");

			debugLog("--" + playerId);
			debugLog("--" + imageUrl);
			debugLog("--" + pictureDir);
			debugLog("--" + userData);
			
			File dir = new File(pictureDir);
			dir.mkdirs();
			
			// The cache file is <dir>/<playerId>.jpg, so each player has one cached picture that a
			// new download overwrites.
			final String picturePath = pictureDir + "/" + playerId + ".jpg";
			
			File picture = new File(picturePath);
			
			boolean pictureFound = false;
			if(picture.exists())
			{
				// The cutoff is now minus one day; a file last modified at or after it is reused
				// without downloading. For example, a file written 20 hours ago is reused, while
				// one written 30 hours ago is fetched again.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, -1);
				
				if(cal.getTimeInMillis() <= picture.lastModified())
				{
					// CACHED IMAGE IS LESS THAN 1 DAY OLD SO USE IT
					
					pictureFound = true;
					
					NativeBindings.GoogleGameServicesPic(callback, userData, playerId, picturePath);
				}
				
			}

			// Downloads only when no fresh cached file exists and the URL is not empty; a stale or
			// missing file with an empty URL gets no callback.
			if((pictureFound == false) && !"".equals(imageUrl))
			{
				// The download runs off the calling thread, so the picture callback below is
				// invoked from this background thread.
				Thread imageThread = new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						// The download runs only when this build switch equals 1; otherwise the
						// thread ends without any callback.
						if(HorqueGameSwitches.HORQUE_API_LEVEL_23 == 1)
						{
							try
							{
								InputStream in  = ImageDownloader.HttpDownload(imageUrl);
								
								Bitmap bitmap = BitmapFactory.decodeStream(in);
								in.close();
								
								OutputStream output = new FileOutputStream(picturePath);
						        
								try
								{
									// Whatever format was downloaded is re-encoded as JPEG at
									// quality 85 to match the .jpg path.
									bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
								}
								finally
								{
									output.close();
								}
						        
								NativeBindings.GoogleGameServicesPic(callback, userData, playerId, picturePath);
							}    
							catch(Exception e) 
							{
								Log.e("Horque", "***ERROR: " + e.toString());
								e.printStackTrace();
							}
						}
					}
				});
				
				imageThread.start();
			}
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_SHARE"))
		{
			try
			{
				String textToShare = data.getString("arg0");
				String callToAction   = data.getString("arg1");

				debugLog("SHARE: " + textToShare);
				debugLog("SHARE: " + callToAction);
				
				if(mActivity.gmsIsSignedIn())
				{
					// Builds a plain-text share with arg1 parsed as the content URL and an empty
					// recipient list; the outcome arrives in onActivityResult under
					// RC_GOOGLESHARE.
					Intent shareIntent = new PlusShare.Builder(mActivity)
							.setType("text/plain")
							.setText(textToShare)
							.setContentUrl(Uri.parse(callToAction))
							.setRecipients(Plus.PeopleApi.getCurrentPerson(mActivity.gmsGetApiClient()), new ArrayList<>())
							.getIntent();
					
					mActivity.startActivityForResult(shareIntent, RC_GOOGLESHARE);	
				}
			}
			catch(Exception e)
			{
				// Any exception while building or launching the share is logged, and no share
				// result is sent.
				Log.e("Horque", "****ERROR: " + e.toString());
			}
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_SHOW_QUESTS"))
		{
			if(mActivity.gmsIsSignedIn())
			{
				int[] questStates = {2, 3, 101};
				
				Intent questIntent = Games.Quests.getQuestsIntent(mActivity.gmsGetApiClient(),questStates);
				mActivity.startActivityForResult(questIntent, RC_QUESTS);
			}
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_INCREMENT_EVENT"))
		{
			if(mActivity.gmsIsSignedIn())
			{
				String eventId = data.getString("arg0");
				int    quantity = data.getInt("arg1");
				
				Games.Events.increment(mActivity.gmsGetApiClient(), eventId, quantity);
			}
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_COMPLETE_QUEST"))
		{
			String questId      = data.getString("arg0");
			String milestoneId  = data.getString("arg1");
			
			if(mActivity.gmsIsSignedIn()) Games.Quests.claim(mActivity.gmsGetApiClient(),questId,milestoneId);
		}
		else if(message.equals("GOOGLE_GAME_SERVICES_ACTIVE_QUESTS"))
		{
			// arg0 names the script function that is sent back along with the quest count.
			String scriptFunction = data.getString("arg0");
			
			int[] questSelector = {2};
			// Loads quests for selector 2 with sort order 0 and without forcing a reload. The
			// transform passed to then() only counts the quests and messages native code; nothing
			// happens when the player is not signed in.
			if(mActivity.gmsIsSignedIn()) Games.Quests.load(mActivity.gmsGetApiClient(),questSelector,0,false).then(
				new ResultTransform<Quests.LoadQuestsResult,Result>() {

					@Override
					public PendingResult<Result> onSuccess(Quests.LoadQuestsResult result) {
						QuestBuffer quests = result.getQuests();
						int questCount = quests.getCount();
						// The buffer is closed right after counting, before the count is sent, so
						// no quest data is kept.
						quests.close();
											
						NativeBindings.SendNativeMessage("GOOGLE_GAME_SERVICES_ACTIVE_QUESTS_RESULT",questCount,scriptFunction);
						
						return null;
					}
			});
					
		}
		else
		{
    		handled = false;
		}		
		
		return handled;
    }
    
    
    
    void debugLog(String message)
    {
    }
	
	
    /**
     * Collects IDs, names and image URLs into three parallel lists of equal length, where index i
     * describes the same person, and passes them as arrays. A non-success status is only logged,
     * so native code gets no callback.
     */
    class GetFriendsResults implements ResultCallback<People.LoadPeopleResult>
    {
    	private long mCb;
    	private String mUserdata;
    	
        public GetFriendsResults(long callback, String userData)
        {
        	mCb       = callback;
        	mUserdata = userData;
        }
        
        @Override
        public void onResult(People.LoadPeopleResult peopleData) 
        {
           if(peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS)
           {
             PersonBuffer personBuffer = peopleData.getPersonBuffer();
             
             try
             {
               ArrayList<String> ids = new ArrayList<>();
               ArrayList<String> names = new ArrayList<>();
               ArrayList<String> urls = new ArrayList<>();
               
               int count = personBuffer.getCount();
               for (int i = 0; i < count; i++)
               {
            	 Person person = personBuffer.get(i);
            	 
                 ids.add(person.getId());
                 names.add(person.getDisplayName());

                 // A missing URL becomes "" so the URL list stays aligned with the ID and name
                 // lists.
                 String url = person.getImage().getUrl();
                 
                 if(url != null)
                 {
                	 urls.add(url);
                 }
                 else
                 {
                	 urls.add("");
                 }
                 
                 Log.d("Horque", "ID: " + person.getId());
                 Log.d("Horque", "Display name: " + person.getDisplayName());
                 Log.d("Horque", "Image: " + url);
               } 

               debugLog("Calling GoogleGameServicesFriendsList: " + names.size());
               
               NativeBindings.GoogleGameServicesFriendsList(mCb, mUserdata, "", ids.toArray(new String[ids.size()]), names.toArray(new String[names.size()]), urls.toArray(new String[urls.size()]));
             }
             finally
             {
               // Closed in finally so the buffer is released even if reading a person throws.
               personBuffer.close();
             }             

           }
           else 
           {
             Log.e("Horque", "Error requesting visible circles: " + peopleData.getStatus());           
           }
         }
     }

	/**
	 * A RECONNECT_REQUIRED result from the achievement or leaderboard screens signs the player out
	 * through the game helper. Share results report true only for RESULT_OK, so a cancelled share
	 * reports false. Quest results report a claimed milestone.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		debugLog("********ONACTIVITYRESULT: " + requestCode + ", " + resultCode);
		
		if(requestCode == RC_GOOGLESERVICE && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
		{
			debugLog("********DISCONNECTING");
			
			mActivity.getGameHelper().HOTHEADUserSignedOut();
		}
		else if(requestCode == RC_GOOGLESHARE)
		{
			
	    	debugLog("ResultCode: " + resultCode);

	        NativeBindings.SendNativeMessage("GOOGLE_GAME_SERVICES_SHARE_RESULT", resultCode == Activity.RESULT_OK);
		}
		else if(requestCode == RC_QUESTS)
		{
	    	debugLog("[Quests] ResultCode: " + resultCode);
			if(resultCode == Activity.RESULT_OK)
			{
				// Read only for RESULT_OK, the quest the player picked on the quest screen.
				QuestEntity quest = data.getParcelableExtra("quest");
				
				// State 4: completed quest
				if(quest.getState() == 4)
				{
					// The milestone's reward bytes are decoded as UTF-8 text and sent along with
					// the quest ID and start timestamp.
					String milestoneData = new String(quest.getCurrentMilestone().getCompletionRewardData(),Charset.forName("UTF-8"));
					Log.d("Horque","JAVA onActivityResult(RC_QUESTS):" + quest.getStartTimestamp());
					NativeBindings.SendNativeMessage("GOOGLE_GAME_SERVICES_MILESTONE_CLAIMED",quest.getQuestId(),milestoneData,quest.getStartTimestamp());
				}
			}
		}
	}
}
