/*
 * Bridges the native game to the Fyber rewarded-video SDK through string messages. OnCreate must
 * run first: it stores the activity and registers this object for messages, which then arrive in
 * RespondToMessage. Setting a user ID starts the SDK with production or dev credentials. A cache
 * request goes through PerformRequest, and its callbacks clear mRequestState and set or clear the
 * stored ad intent mIntent. ShowAd launches that intent, OnActivityResult turns the returned
 * engagement status into native messages, and OnResume restarts the SDK with the remembered user
 * ID and forwards pause and resume to AdColony.
 */
package com.privera.android.horque.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.receivers.InstallReferrerReceiver;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.utils.FyberLogger;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.jirbo.adcolony.AdColony;

/**
 * One instance serves as both the request callback and the currency callback, so passing this to
 * the requester routes every result back here.
 */
public class AndroidFyberImpl implements RequestCallback, VirtualCurrencyCallback, MRBInterface {

	/**
	 * Set only by OnCreate and null until then, so Init, PerformRequest and ShowAd all depend on
	 * OnCreate having run first.
	 */
	private HorqueActivity mActivity = null;
	
	/**
	 * Dev and production credential pairs; Init picks one whole pair, so an app ID is never mixed
	 * with the other pair's token.
	 */
	private String mAppIdDev         = HorqueGameSwitches.HORQUE_SPONSORPAY_APPID_DEV;
	private String mSecurityTokenDev = HorqueGameSwitches.HORQUE_SPONSORPAY_SECURITY_TOKEN_DEV;
	
	private String mAppIdProd         = HorqueGameSwitches.HORQUE_SPONSORPAY_APPID_PROD;
	private String mSecurityTokenProd = HorqueGameSwitches.HORQUE_SPONSORPAY_SECURITY_TOKEN_PROD;

    /**
     * Empty means no user ID has been set yet; OnResume restarts the SDK only when this is
     * non-empty.
     */
    private String mUserID            = "";

	/**
	 * Request codes for startActivityForResult; of these, only REWARDED_VIDEO_REQUEST_CODE is
	 * launched by ShowAd and matched in OnActivityResult.
	 */
	protected static final int INTERSTITIAL_REQUEST_CODE = 8792;
	protected static final int OFFERWALL_REQUEST_CODE = 8795;
	protected static final int REWARDED_VIDEO_REQUEST_CODE = 8796;
	    
    /**
     * Intent of the last ad reported available; non-null means an ad is ready, which is what
     * SPONSORPAY_IS_AD_AVAILABLE reports and what ShowAd requires.
     */
    private Intent mIntent = null;
    private boolean mRequestState = false; // True is we are in the process of requesting an ad.
    
    public AndroidFyberImpl() {
    }
    
    /**
     * Stores the user ID before starting so OnResume can repeat this call later. An
     * IllegalArgumentException from the builder is only logged, so a failed start changes nothing
     * but mUserID.
     */
    public void Init(String userID) {
        mUserID = userID;
        
        String appId         = mAppIdProd;
        String securityToken = mSecurityTokenProd;
        
        // If we are running a dev server/build, override the PROD credentials with DEV ones
        if(NativeBindings.IsDevServer() == true) {
            appId         = mAppIdDev;
            securityToken = mSecurityTokenDev;
        }
        
        try {
            // Start the Fyber SDK with the app ID, user ID and security token.
            Fyber.with(appId, mActivity)
                            .withUserId(userID)
                            .withSecurityToken(securityToken)
                            .start();
        }
        catch (IllegalArgumentException e)
        {
            Log.d("Horque", "<<< FYBER >>> " + e.getLocalizedMessage());
        }
    }

    public void OnActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        
        // Results other than RESULT_OK, such as a cancelled activity, are ignored and leave
        // mIntent set.
        if(resultCode == Activity.RESULT_OK)
		{
            switch (requestCode) {
                case REWARDED_VIDEO_REQUEST_CODE:
                    {
                        String status = data.getStringExtra("ENGAGEMENT_STATUS");
                        
                        // Stays -1 for any status string not matched below, so the inner switch
                        // sends no message and keeps mIntent.
                        int statusEnum = -1;
                        
                        if(status.equals("ERROR"))
                        {
                            statusEnum = 2;
                        }
                        else if(status.equals("CLOSE_FINISHED"))
                        {
                            statusEnum = 0;
                        }
                        else if(status.equals("CLOSE_ABORTED"))
                        {
                            statusEnum = 1;
                        }
                        
                        switch(statusEnum)
                        {
                            case 0: // FINISHED
                                    NativeBindings.SendNativeMessage("SPONSORPAY_FINISHED");
                                    mIntent = null;
                                // Continue to aborted code....
                            case 1:
                                    NativeBindings.SendNativeMessage("SPONSORPAY_ABORTED");
                                    mIntent = null;
                                // Continue to error code....
                            case 2: // ERROR
                                    NativeBindings.SendNativeMessage("SPONSORPAY_ERROR");
                                    mIntent = null;
                        }
                    }
                    break;
            }
		}
    }

    /**
     * Each broadcast is handed to a newly created Fyber InstallReferrerReceiver.
     */
    public void OnBroadcastReceive(Context context, Intent intent) 
    {
        InstallReferrerReceiver receiver = new InstallReferrerReceiver();
        receiver.onReceive(context, intent);
    }

    public void OnCreate(HorqueActivity activity,
            Bundle savedInstanceState) {
        mActivity = activity;
        mActivity.RegisterForMRBMessages(this);
        
        FyberLogger.enableLogging(false);
    }

    public void OnDestroy() 
    {
    }
    

    public void OnPause() 
    {
        if (AdColony.isConfigured()) {
            // Let AdColony know that the activity is pausing.
            AdColony.pause();
        }
    }
    
    /**
     * Re-running Init restarts the SDK with the stored user; it is skipped while mUserID is still
     * empty, for example before SET_SPONSORPAY_USERID has arrived.
     */
    public void OnResume() 
    {
        if (!mUserID.equals("")) {
            Init(mUserID);
        }
        
        if (AdColony.isConfigured()) { 
            // Let AdColony know that the activity is resuming.
            AdColony.resume( mActivity );
        }
    }

    /**
     * While a request is in flight the call is ignored. Only rewarded video is requested; any
     * other format reaches default and leaves mRequestState false. A non-empty videoType is sent
     * as the "pub0" parameter, while null or empty sends the request with no parameter.
     */
    protected void PerformRequest(AdFormat adType, String videoType) {
        if (mRequestState == false) {
            switch (adType) {
                case REWARDED_VIDEO: {
                    Log.w("Fyber", "*** videoType is " + videoType);
                    if (videoType == null || videoType.isEmpty()) {
                        RewardedVideoRequester
                            .create(this)
                            .request(mActivity);
                        Log.w("Fyber", "*** request ad for video type is empty.");
                    }
                    else {
                        ((RewardedVideoRequester) RewardedVideoRequester
                            .create(this)
                            .addParameter("pub0", videoType))
                            .request(mActivity);
                        Log.w("Fyber", "*** request ad for video type " + videoType);
                    }
                    // Set after either branch; only onAdAvailable, onAdNotAvailable and
                    // onRequestError clear it again.
                    mRequestState = true;
                    break;
                }
                default:
                    break;
            }
        }
	}

    @Override
    public boolean RespondToMessage(Bundle data) {
        boolean handled = false;
        
        String message = data.getString("what");
        
        if(message != null)
        {
            if(message.equals("SET_SPONSORPAY_USERID"))
            {            
                Init(data.getString("arg0"));
                
                handled = true;
            }
            else if(message.equals("SPONSORPAY_CACHE_AD")) 
            {
                String videoType = data.getString("arg0");
                
                PerformRequest(AdFormat.REWARDED_VIDEO, videoType);
                
                handled = true;
            }
            else if(message.equals("SPONSORPAY_SHOW_AD"))
            {
                ShowAd(AdFormat.REWARDED_VIDEO);
                
                handled = true;
            }
            else if(message.equals("SPONSORPAY_IS_CACHING_AD"))
            {
                // Answered synchronously through PostNativeResult: true while a cache request is
                // still waiting for its callback.
                NativeBindings.PostNativeResult(mRequestState);
                
                handled = true;
            }
            else if(message.equals("SPONSORPAY_IS_AD_AVAILABLE"))
            {
                NativeBindings.PostNativeResult(mIntent != null);
                
                handled = true;
            }
        }
        
        return handled;
    }

	/**
	 * If there is no stored intent or its format differs from adType, nothing happens and no
	 * message is sent. mIntent stays set after launching until OnActivityResult or a later
	 * callback clears it.
	 */
	protected void ShowAd(AdFormat adType) {
		// By checking the intent we got in onAdAvailable we can make sure the ad shown is the one we received in this callback
        if (mIntent != null && AdFormat.fromIntent(mIntent) == adType) {
            switch (adType) {
                case REWARDED_VIDEO: {
                    mActivity.startActivityForResult(mIntent, REWARDED_VIDEO_REQUEST_CODE);
                    Log.w("Fyber", "Show Rewarded Video");
                    break;
                }
                default:
                    break;
            }
        }
	}
	
	@Override
    public void onAdAvailable(Intent intent) {
		AdFormat type = AdFormat.fromIntent(intent);
        Log.w("Fyber", "Ad not cached.");
        switch (type) {
            case REWARDED_VIDEO: {
                NativeBindings.SendNativeMessage("SPONSORPAY_CACHED");
                Log.w("Fyber", "Rewarded Video cached");
                break;
            }
            default:
                break;
        }
        // Clearing the flag lets the next SPONSORPAY_CACHE_AD request go out; this happens for
        // every format, not only rewarded video.
        mRequestState = false;
        // Keep the intent so the ad can be shown later in ShowAd()
        mIntent = intent;
	}

	@Override
    public void onAdNotAvailable(AdFormat type) {
        Log.w("Fyber", "Ad not cached.");
        switch (type) {
            case REWARDED_VIDEO: {
                NativeBindings.SendNativeMessage("SPONSORPAY_FAILED_TO_CACHE");
                Log.w("Fyber", "Rewarded Video not cached");
                break;
            }
            default:
                break;
        }
        mRequestState = false;
        // Dropping the intent makes SPONSORPAY_IS_AD_AVAILABLE report false and ShowAd do nothing
        // until a new ad arrives.
        mIntent = null;
    }

    @Override
    public void onError(VirtualCurrencyErrorResponse error) {
        Log.w("Fyber", "*** request ad for video type error");
        NativeBindings.SendNativeMessage("SPONSORPAY_ERROR");
    }

    @Override
    public void onRequestError(RequestError error) {
        NativeBindings.SendNativeMessage("SPONSORPAY_ERROR");
        Log.w("Fyber", "Request Error");
        mRequestState = false;
        mIntent = null;
    }

    @Override
    public void onSuccess(VirtualCurrencyResponse response) {
        Log.w("Fyber", "*** request ad for video type successful");
    }

}
