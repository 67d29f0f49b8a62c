/*
 * Connects the game's native layer to the Tapjoy SDK through string-keyed Bundle messages.
 * OnCreate registers for those messages, picks the dev or prod SDK key and starts an asynchronous
 * connect. When the connection succeeds, one video placement is created for each configured type,
 * plus an offer wall placement. RespondToMessage then caches, queries or shows these placements.
 * mPlacementsBeingQueried holds the in-flight content requests, and the request success and
 * failure callbacks clear them. Caching needs a prior SET_TAPJOY_USERID message and a finished
 * connection.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import java.util.HashMap;
import java.util.Vector;

public class AndroidTapjoyImpl implements MRBInterface, TJConnectListener,
        TJPlacementListener, TJVideoListener {

    /**
     * Set in OnCreate. The lifecycle calls and placement construction use it, so OnCreate must run
     * before them.
     */
    private HorqueActivity mActivity = null;
    /**
     * Becomes true only on a SET_TAPJOY_USERID message and is never cleared; until then
     * CanCacheVideoAd refuses every type.
     */
    private boolean mUserIDSet = false;
    private String mSdkKey = "";
    /**
     * Each name here becomes a key of mVideoPlacements and a Tapjoy placement name once connected.
     */
    private final String[] videoPlacementNames = HorqueGameSwitches.HORQUE_TAPJOY_VIDEO_TYPES;
    /**
     * Stays empty until onConnectSuccess. Before that every lookup returns null, so availability
     * reports false and caching or showing returns early.
     */
    private final HashMap<String, TJPlacement> mVideoPlacements = new HashMap<String, TJPlacement>();
    /**
     * Names with a content request in flight, used to stop a second requestContent for the same
     * type. They are removed in onRequestSuccess or onRequestFailure.
     */
    private final Vector<String> mPlacementsBeingQueried = new Vector<String>();
    private TJPlacement mOfferWallPlacement = null;


    // /////////////////////////////////////////////////////////////////////

    public boolean CacheVideoAd(String type) {
        // Returns true only when a request was actually issued. Callers in RespondToMessage ignore
        // the result.
        if (CanCacheVideoAd(type)) {
            mVideoPlacements.get(type).requestContent();
            // Marked right after the request, so a repeat call for this type returns false until a
            // request callback clears it.
            mPlacementsBeingQueried.add(type);
            return true;
        }
        return false;
    }

    /**
     * The checks run in a fixed order: user ID, connection, in-flight request, known placement,
     * and finally content not yet ready. A video whose content is already ready is not requested
     * again.
     */
    public boolean CanCacheVideoAd(String type) {
        if (!mUserIDSet) {
            Log.e("Horque-Tapjoy", "AndroidTapjoy::CacheVideoAd -- attempting to cache ad before user id set");
            return false;
        }

        if (!Tapjoy.isConnected()) {
            Log.d("Horque-Tapjoy", "Tapjoy SDK must finish connecting before requesting content.");
            return false;
        }

        if (mPlacementsBeingQueried.contains(type)) {
            return false;
        }

        final TJPlacement placement = mVideoPlacements.get(type);
        if (placement == null) {
            Log.d("Horque-Tapjoy", "CanCacheVideoAd: null placement: " + type);
            return false;
        }

        return !placement.isContentReady();
    }

    // /////////////////////////////////////////////////////////////////////

    public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {
        mActivity = activity;
        mActivity.RegisterForMRBMessages(this);

        // NativeBindings.IsDevServer() returning true selects the dev key. Otherwise the prod key
        // is used.
        final boolean isProdKey = !NativeBindings.IsDevServer();
        if (isProdKey) {
            mSdkKey = HorqueGameSwitches.HORQUE_TAPJOY_SDK_KEY_PROD;
        } else {
            mSdkKey = HorqueGameSwitches.HORQUE_TAPJOY_SDK_KEY_DEV;
        }

        // The connect is asynchronous. Its result arrives in onConnectSuccess or onConnectFailure,
        // which receive this object as listener.
        Tapjoy.connect(mActivity, mSdkKey, TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS, this);
        // Routes video start, complete and error events to the TJVideoListener methods below.
        Tapjoy.setVideoListener(this);
    }

    public void OnDestroy() {
        mActivity.UnregisterForMRBMessages(this);
    }

    public void OnPause() {
    }

    public void OnResume() {
    }

    /**
     * Reports the activity start to Tapjoy. OnStop reports the matching stop.
     */
    public void OnStart() {
        Tapjoy.onActivityStart(mActivity);
    }

    public void OnStop() {
        Tapjoy.onActivityStop(mActivity);
    }

    // /////////////////////////////////////////////////////////////////////

    @Override
    public boolean RespondToMessage(Bundle msg) {
        // Stays false for a null or unrecognised "what", so the caller can tell the message was
        // not handled here.
        boolean result = false;

        final String what = msg.getString("what");
        if (null != what) {
            if (what.equals("SET_TAPJOY_USERID")) {
                // arg0 carries the user ID. The flag is set even if arg0 is null.
                Tapjoy.setUserID(msg.getString("arg0"));
                mUserIDSet = true;
                result = true;
            } else if (what.equals("SHOW_TAPJOY_OFFERWALL")) {
                ShowOfferWall();

                // Posts SHOW_TAPJOY_OFFERWALL_FINISHED back through the activity, with 500L as the
                // second argument. On return it reaches the FINISHED branch below, which forwards
                // it to native code.
                HorqueActivity.SendMessage("SHOW_TAPJOY_OFFERWALL_FINISHED", 500L);
                result = true;
            } else if (HorqueGameSwitches.HORQUE_TAPJOY_ACTION == 1 && what.equals("SHOW_TAPJOY_ACTION_COMPLETE")) {
                Tapjoy.actionComplete(msg.getString("arg0"));
                result = true;
            } else if (what.equals("SHOW_TAPJOY_OFFERWALL_FINISHED")) {
                NativeBindings.SendNativeMessage("SHOW_TAPJOY_OFFERWALL_FINISHED");
                result = true;
            }

            // VIDEO //////////////////////////////////////////////
            else if (what.equals("TAPJOY_CACHE_VIDEO")) {
                CacheVideoAd(msg.getString("arg0"));
                // Reported as handled even when CanCacheVideoAd refused the request.
                result = true;
            } else if (what.equals("TAPJOY_CACHE_ALL_VIDEOS")) {
                // Each configured type is tried. Types already in flight, already ready, or
                // without a placement are skipped by CanCacheVideoAd.
                for (int i = 0; i < videoPlacementNames.length; ++i) {
                    CacheVideoAd(videoPlacementNames[i]);
                }
                result = true;
            } else if (what.equals("IS_TAPJOY_VIDEO_AD_AVAILABLE")) {
                final String type = msg.getString("arg0");
                final TJPlacement placement = mVideoPlacements.get(type);
                // An unknown type, or any type before the connection succeeds, has no placement
                // and reports false.
                final boolean available = placement != null ? placement.isContentReady() : false;
                NativeBindings.PostNativeResult(available);
                result = true;
            } else if (what.equals("SHOW_TAPJOY_VIDEO_AD")) {
                ShowVideoAd(msg.getString("arg0"));

                // Sent whether or not a video was shown, so native code always gets the FINISHED
                // message.
                HorqueActivity.SendMessage("SHOW_TAPJOY_VIDEO_AD_FINISHED", 500L);
                result = true;
            } else if (what.equals("SHOW_TAPJOY_VIDEO_AD_FINISHED")) {
                NativeBindings.SendNativeMessage("SHOW_TAPJOY_VIDEO_AD_FINISHED");
                result = true;
            }
        }
        return result;
    }

    // /////////////////////////////////////////////////////////////////////

    public void ShowOfferWall() {
        // Does not show anything directly. It requests content, and onContentReady shows the offer
        // wall once the content arrives. Before onConnectSuccess the placement is null and the
        // call does nothing.
        if (mOfferWallPlacement != null) {
            mOfferWallPlacement.requestContent();
        }
    }

    // /////////////////////////////////////////////////////////////////////

    public void ShowVideoAd(String type) {
        final TJPlacement placement = mVideoPlacements.get(type);
        if (placement == null) {
            Log.d("Horque-Tapjoy", "AndroidTapjoy::ShowVideoAd -- placement is null: " + type);
            return;
        }

        // If the content is not ready, nothing is shown and the call only logs.
        if (placement.isContentReady()) {
            placement.showContent();
        } else {
            Log.d("Horque-Tapjoy", "AndroidTapjoy::ShowVideoAd -- video ad not available");
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // /// TJConnectListener Callbacks /////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////

    @Override
    public void onConnectFailure() {

    }

    /**
     * The size and null guards keep placements from a first successful connect, so a repeated
     * onConnectSuccess creates no new objects.
     */
    @Override
    public void onConnectSuccess() {
        // init placements
        if (mVideoPlacements.size() == 0) {
            for (int i = 0; i < videoPlacementNames.length; ++i) {
                final TJPlacement placement = new TJPlacement(mActivity, videoPlacementNames[i], this);
                mVideoPlacements.put(videoPlacementNames[i], placement);
            }
        }

        if (mOfferWallPlacement == null) {
            mOfferWallPlacement = new TJPlacement(mActivity, "OfferWall", this);
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // /// TJPlacementListener Callbacks ////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////

    @Override
    public void onContentDismiss(TJPlacement placement) {
        /*
         * Called when the user dismisses the content of a TJPlacement.
         */
        if (placement != null) {
            // Only video placements are re-cached. Dismissing the offer wall does nothing here.
            if (mVideoPlacements.containsKey(placement.getName())) {
                // video dismissed: re-cache video
                CacheVideoAd(placement.getName());
            }
        }
    }

    /**
     * Only the offer wall is shown automatically when ready. Ready videos wait until a
     * SHOW_TAPJOY_VIDEO_AD message checks isContentReady.
     */
    @Override
    public void onContentReady(TJPlacement placement) {
        /*
         * Called when the TJPlacement content is successfully retrieved. The
         * TJPlacement is then ready to be displayed.
         */
        // Offer wall
        if (placement == mOfferWallPlacement) {
            placement.showContent();

            HorqueActivity.SendMessage("SHOW_TAPJOY_OFFERWALL_FINISHED", 500L);
        }
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        /*
         * Called when the TJPlacement content is successfully displayed.
         */
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        /*
         * Called when an offer wall has requested a purchase of an in-app item.
         */
    }

    /**
     * Clearing the in-flight mark lets a later CacheVideoAd request this type again.
     */
    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        /*
         * Called when a request to Tapjoy's servers to get content for
         * a TJPlacement fails, described by the error parameter.
         */
        if (mPlacementsBeingQueried.contains(placement.getName())) {
            mPlacementsBeingQueried.remove(placement.getName());
        }
    }

    /**
     * Clears the in-flight mark. A type whose content then becomes ready is still kept from
     * re-requesting by the isContentReady check in CanCacheVideoAd.
     */
    @Override
    public void onRequestSuccess(TJPlacement placement) {
        /*
         * Called when a request to Tapjoy's servers to get content for
         * a TJPlacement succeeds.
         */
        if (mPlacementsBeingQueried.contains(placement.getName())) {
            mPlacementsBeingQueried.remove(placement.getName());
        }
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        /*
         * Called when an offer wall has requested a reward for the user.
         */
    }

    // /////////////////////////////////////////////////////////////////////
    // /// TJVideoListener Callbacks ////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////

    @Override
    public void onVideoComplete() {
        // Only the video end is forwarded to native code. Start and error events are ignored.
        NativeBindings.SendNativeMessage("TAPJOY_VIDEO_END");
    }

    @Override
    public void onVideoError(int statusCode) {
    }

    @Override
    public void onVideoStart() {
    }
}
