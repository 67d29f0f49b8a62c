/*
 * Robolectric tests that drive the activity's ad handling only through named messages sent with
 * Start.send, and check the lines each message produces: "result ..." for a returned value and
 * "native ..." for callbacks to the native side. Before each test the setup method turns the ad
 * classes' fill and placement content off, and each test then launches HorqueActivity and turns on
 * what it needs. Callbacks that arrive later are flushed with Start.settle and collected with
 * ShadowNativeBindings.take. Teardown winds the activity down and restores the Tapjoy action
 * switch, which one test changes.
 */
package com.privera.android.horque;

import static com.privera.android.horque.Start.send;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.requesters.RewardedVideoRequester;
import com.mopub.mobileads.MoPubInterstitial;
import com.privera.android.horque.thirdparty.AndroidMoPubImpl;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Read when the test instance is built, before any test body runs, so closeAndRestore can put
     * the static switch back to this value.
     */
    private final int mTapjoyAction = HorqueGameSwitches.HORQUE_TAPJOY_ACTION;
    private ActivityController<HorqueActivity> mController;

    /**
     * Runs before each test, so every test starts with no MoPub or rewarded-video fill and no
     * Tapjoy placement content.
     */
    @Before
    public void clearStandIns() {
        Start.prepareDevice();
        MoPubInterstitial.setFill(false);
        Fyber.reset();
        RewardedVideoRequester.setFill(false);
        Tapjoy.reset();
        TJPlacement.clearContent();
    }

    @After
    public void closeAndRestore() {
        // mController is null when a test failed before launching; otherwise the activity goes
        // through pause, stop and destroy in that order.
        if (mController != null) mController.pause().stop().destroy();
        HorqueGameSwitches.HORQUE_TAPJOY_ACTION = mTapjoyAction;
    }

    private HorqueActivity launch() {
        mController = Start.launch(new Intent(Intent.ACTION_MAIN));
        // Drops the native calls made during start-up, so later results hold only what each
        // message caused.
        ShadowNativeBindings.take();
        return mController.get();
    }


    /**
     * True when any log entry under tag contains text as a substring; used where a behavior shows
     * only in the log and not in the message results.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void mopubCachesFromTheFillShowsAndReportsTheDismissal() {
        launch();
        // Showing before anything is cached produces nothing, and caching with no fill reports
        // MOPUB_AD_FAILED.
        assertEquals(Collections.emptyList(), send("SHOW_MOPUB_AD"));
        assertEquals(asList("native MOPUB_AD_FAILED"), send("CACHE_MOPUB_AD"));
        assertEquals(asList("result false"), send("IS_MOPUB_AD_AVAILABLE"));

        // With fill on, the ad caches and becomes available, and showing it uses it up, so it is
        // no longer available.
        MoPubInterstitial.setFill(true);
        assertEquals(asList("native MOPUB_AD_CACHED"), send("CACHE_MOPUB_AD"));
        assertEquals(asList("result true"), send("IS_MOPUB_AD_AVAILABLE"));
        assertEquals(Collections.emptyList(), send("SHOW_MOPUB_AD"));
        assertEquals(asList("result false"), send("IS_MOPUB_AD_AVAILABLE"));

        // The dismissal callback only arrives after settle, not when the ad is closed.
        MoPubInterstitial.closeShown();
        Start.settle();
        assertEquals(asList("native MOPUB_AD_DISMISSED"), ShadowNativeBindings.take());

        // The wrapper made again after OnDestroy loads with a new ad, not the destroyed one.
        AndroidMoPubImpl mopub = ReflectionHelpers.getField(mController.get(), "mMoPub");
        mopub.OnDestroy();
        mopub.OnCreate(mController.get(), null);
        assertEquals(asList("native MOPUB_AD_CACHED"), send("CACHE_MOPUB_AD"));
    }

    @Test
    public void fyberStartsWithAUserIdAndRequestsOneAdAtATime() {
        launch();
        // An empty user id produces no message output but logs the Fyber start banner, and a cache
        // request with an empty placement reports SPONSORPAY_ERROR.
        assertEquals(Collections.emptyList(), send("SET_SPONSORPAY_USERID", ""));
        assertTrue(logged("Horque", "<<< FYBER >>>"));
        assertEquals(asList("native SPONSORPAY_ERROR"), send("SPONSORPAY_CACHE_AD", ""));

        // With a user id but no fill, the request reports SPONSORPAY_FAILED_TO_CACHE and nothing
        // is available.
        send("SET_SPONSORPAY_USERID", "u1");
        assertEquals(asList("native SPONSORPAY_FAILED_TO_CACHE"), send("SPONSORPAY_CACHE_AD", "PVP"));
        assertEquals(asList("result false"), send("SPONSORPAY_IS_AD_AVAILABLE"));

        RewardedVideoRequester.setFill(true);
        // Both requests are sent without settling, so the first is still pending when IS_CACHING
        // answers true; the settle then gives a single SPONSORPAY_CACHED, and the second request
        // adds no second one.
        NativeBindings.SendJavaMessage("SPONSORPAY_CACHE_AD", new Object[]{""});
        NativeBindings.SendJavaMessage("SPONSORPAY_CACHE_AD", new Object[]{"PVP"});
        assertEquals(asList("result true", "native SPONSORPAY_CACHED"), send("SPONSORPAY_IS_CACHING_AD"));
        assertEquals(asList("result false"), send("SPONSORPAY_IS_CACHING_AD"));
        assertEquals(asList("result true"), send("SPONSORPAY_IS_AD_AVAILABLE"));
    }

    @Test
    public void fyberVideoResultsFallThroughToTheLaterMessages() {
        HorqueActivity activity = launch();
        send("SET_SPONSORPAY_USERID", "u1");
        RewardedVideoRequester.setFill(true);
        send("SPONSORPAY_CACHE_AD", "");
        assertEquals(Collections.emptyList(), send("SPONSORPAY_SHOW_AD"));
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // The request code of the video screen is fed back with every result below.
        int code = shadow.getNextStartedActivityForResult().requestCode;

        // A canceled result produces no output and leaves the ad available.
        shadow.callOnActivityResult(code, Activity.RESULT_CANCELED, null);
        assertEquals(asList("result true"), send("SPONSORPAY_IS_AD_AVAILABLE"));
        // Matched statuses fall through: ERROR gives one line, CLOSE_ABORTED gives ABORTED then
        // ERROR, CLOSE_FINISHED gives all three, and an unknown status gives nothing.
        assertEquals(Collections.emptyList(), video(shadow, code, "SOMETHING_ELSE"));
        assertEquals(asList("native SPONSORPAY_ERROR"), video(shadow, code, "ERROR"));
        assertEquals(asList("native SPONSORPAY_ABORTED", "native SPONSORPAY_ERROR"), video(shadow, code, "CLOSE_ABORTED"));
        assertEquals(asList("native SPONSORPAY_FINISHED", "native SPONSORPAY_ABORTED", "native SPONSORPAY_ERROR"),
                video(shadow, code, "CLOSE_FINISHED"));
        // After these results the ad is no longer available.
        assertEquals(asList("result false"), send("SPONSORPAY_IS_AD_AVAILABLE"));
    }

    private static List<String> video(ShadowActivity shadow, int code, String status) {
        // Delivers an OK result that carries ENGAGEMENT_STATUS, settles, and returns the native
        // calls it caused.
        shadow.callOnActivityResult(code, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", status));
        Start.settle();
        return ShadowNativeBindings.take();
    }

    @Test
    public void tapjoyCachesVideosOnlyWithAUserIdAndShowsThem() {
        TJPlacement.putContent("Video", true);
        launch();
        // Without a Tapjoy user id, the cache request leaves nothing available.
        send("TAPJOY_CACHE_VIDEO", "Video");
        assertEquals(asList("result false"), send("IS_TAPJOY_VIDEO_AD_AVAILABLE", "Video"));

        // The id is passed through to Tapjoy; caching all videos then fills "Video" but not
        // "VideoPVP", which was given no content.
        send("SET_TAPJOY_USERID", "t1");
        assertEquals("t1", Tapjoy.getUserID());
        send("TAPJOY_CACHE_ALL_VIDEOS");
        assertEquals(asList("result true"), send("IS_TAPJOY_VIDEO_AD_AVAILABLE", "Video"));
        assertEquals(asList("result false"), send("IS_TAPJOY_VIDEO_AD_AVAILABLE", "VideoPVP"));

        // Showing yields the video end and then the finished callback, in that order.
        assertEquals(asList("native TAPJOY_VIDEO_END", "native SHOW_TAPJOY_VIDEO_AD_FINISHED"),
                send("SHOW_TAPJOY_VIDEO_AD", "Video"));
        // The dismissed video is cached again.
        assertEquals(asList("result true"), send("IS_TAPJOY_VIDEO_AD_AVAILABLE", "Video"));
    }

    @Test
    public void tapjoyWithoutAConnectionHasNoPlacements() {
        // With the connection failing, nothing caches, yet both show requests still answer their
        // FINISHED message at once.
        Tapjoy.setConnectFails(true);
        TJPlacement.putContent("Video", true);
        TJPlacement.putContent("OfferWall", false);
        launch();
        send("SET_TAPJOY_USERID", "t1");
        send("TAPJOY_CACHE_VIDEO", "Video");
        assertEquals(asList("result false"), send("IS_TAPJOY_VIDEO_AD_AVAILABLE", "Video"));
        assertEquals(asList("native SHOW_TAPJOY_VIDEO_AD_FINISHED"), send("SHOW_TAPJOY_VIDEO_AD", "Video"));
        assertEquals(asList("native SHOW_TAPJOY_OFFERWALL_FINISHED"), send("SHOW_TAPJOY_OFFERWALL"));
    }

    @Test
    public void tapjoyShowsTheOfferWallAndCompletesActionsWhenSwitchedOn() {
        // Set to 1 so the action-complete message is handled.
        HorqueGameSwitches.HORQUE_TAPJOY_ACTION = 1;
        TJPlacement.putContent("OfferWall", false);
        launch();
        // One answer from the request, one from the wall shown when its content arrives.
        assertEquals(asList("native SHOW_TAPJOY_OFFERWALL_FINISHED", "native SHOW_TAPJOY_OFFERWALL_FINISHED"),
                send("SHOW_TAPJOY_OFFERWALL"));

        // a1 is completed while the switch is 1; with the switch at 0 the message goes unhandled
        // and is logged as not consumed, so only a1 reaches Tapjoy.
        send("SHOW_TAPJOY_ACTION_COMPLETE", "a1");
        HorqueGameSwitches.HORQUE_TAPJOY_ACTION = 0;
        send("SHOW_TAPJOY_ACTION_COMPLETE", "a2");
        assertEquals(asList("a1"), Tapjoy.getCompletedActions());
        assertTrue(logged("Horque-MessageHandler", "Not consumed! *** - SHOW_TAPJOY_ACTION_COMPLETE"));
    }
}
