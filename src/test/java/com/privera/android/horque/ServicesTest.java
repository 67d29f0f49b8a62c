/*
 * Robolectric tests that drive HorqueActivity and the application through their Kiip, Kochava,
 * Swrve, GCM, Crashlytics and Helpshift bridges, checking what each SDK class was given through
 * its public static fields. Most tests call launch() first, then issue game commands through
 * send(). They compare the lines it returns, or the lines settled() collects after pending work
 * runs, against the expected native callbacks and results. Tests overwrite static game switches
 * and SDK state, so restore() puts them back after each test from the snapshot held in switches.
 */
package com.privera.android.horque;

import static com.privera.android.horque.Start.send;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.helpshift.Core;
import com.helpshift.support.Support;
import com.kochava.android.tracker.Feature;
import com.privera.android.horque.thirdparty.AndroidSwrveGcmIntentService;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.conversations.ui.ValidationDialog;
import com.swrve.sdk.messaging.SwrveMessage;
import com.swrve.sdk.messaging.SwrveOrientation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Captured when each test instance is created, before any test body rewrites the switches; the
     * order here must match the indices restore() reads back.
     */
    private final String[] switches = {HorqueGameSwitches.HORQUE_SWRVE_APPID_PROD, HorqueGameSwitches.HORQUE_SWRVE_API_KEY_PROD,
            HorqueGameSwitches.HORQUE_GCM_ID, HorqueGameSwitches.HORQUE_HELPSHIFT_API_KEY, HorqueGameSwitches.HORQUE_HELPSHIFT_DOMAIN,
            HorqueGameSwitches.HORQUE_HELPSHIFT_APP_ID, HorqueGameSwitches.HORQUE_KIIP_KEY};
    private ActivityController<HorqueActivity> controller;
    private HorqueActivity activity;

    /**
     * Static switches and SDK fields outlive a test in the shared JVM, so without this reset a
     * later test would see keys, queued messages, sent events or counts left by an earlier one.
     */
    @After
    public void restore() {
        HorqueGameSwitches.HORQUE_SWRVE_APPID_PROD = switches[0];
        HorqueGameSwitches.HORQUE_SWRVE_API_KEY_PROD = switches[1];
        HorqueGameSwitches.HORQUE_GCM_ID = switches[2];
        HorqueGameSwitches.HORQUE_HELPSHIFT_API_KEY = switches[3];
        HorqueGameSwitches.HORQUE_HELPSHIFT_DOMAIN = switches[4];
        HorqueGameSwitches.HORQUE_HELPSHIFT_APP_ID = switches[5];
        HorqueGameSwitches.HORQUE_KIIP_KEY = switches[6];
        Kiip.nextPoptart = null;
        SwrveSDK.messages.clear();
        SwrveSDK.sentEvents.clear();
        Support.notificationCount = 0;
    }

    /**
     * Launches with a MAIN intent, drains the native lines produced during startup with take() and
     * reads the deep link once, so assertions start from what the test itself triggers.
     */
    private void launch() {
        Start.prepareDevice();
        controller = Start.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        ShadowNativeBindings.take();
        NativeBindings.GetDeepLinkString();
    }


    /**
     * Runs queued work first, because callbacks such as a dialog's dismissal are only recorded
     * after it, then takes the native lines gathered since the last take.
     */
    private static List<String> settled() {
        Start.settle();
        return ShadowNativeBindings.take();
    }

    @Test
    public void kiipRewardShowsWhatIsFilledAndTheSessionFollowsStartAndStop() {
        launch();
        Kiip kiip = Kiip.getInstance();
        assertTrue(kiip.inSession);

        // With no Poptart queued the reward reports false and shows no dialog; setting
        // Kiip.nextPoptart below makes the next reward show one.
        assertEquals(asList("native KIIP_MOMENT_ONFINISHED false"), send("INVOKE_KIIP_REWARD"));
        assertNull(ShadowDialog.getLatestDialog());

        Kiip.nextPoptart = new Poptart("50 gold");
        assertEquals(asList("native KIIP_MOMENT_ONFINISHED true"), send("INVOKE_KIIP_REWARD"));
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward.isShowing());
        reward.dismiss();
        assertEquals(asList("native KIIP_MOMENT_DISMISSED"), settled());

        kiip.giveContent("gold", 5, "tx1", "sig");
        assertEquals(asList("native KIIP_CURRENCY_REWARD_RECEIVED \"gold\" 5 \"tx1\" \"sig\""), settled());

        // pause().stop() ends the Kiip session, and start() alone opens it again.
        controller.pause().stop();
        assertFalse(kiip.inSession);
        controller.start();
        assertTrue(kiip.inSession);
    }

    @Test
    public void kochavaSessionFollowsResumeAndPause() {
        launch();
        Feature tracker = Feature.current;
        assertTrue(tracker.sessionActive);
        // The tracker session follows pause and resume, not stop and start as Kiip's does.
        controller.pause();
        assertFalse(tracker.sessionActive);
        controller.resume();
        assertTrue(tracker.sessionActive);
    }

    @Test
    public void swrveShowsFilledMessagesAsAdsAndTakesPushDeepLinks() {
        HorqueGameSwitches.HORQUE_SWRVE_APPID_PROD = "1234";
        HorqueGameSwitches.HORQUE_SWRVE_API_KEY_PROD = "prod-key";
        HorqueGameSwitches.HORQUE_GCM_ID = "5678";
        launch();
        // A deep link that arrives before INIT_SWRVE_SDK is not passed on, so the read gives an
        // empty string.
        controller.newIntent(new Intent().putExtra("DeepLink", "early"));
        assertEquals("", NativeBindings.GetDeepLinkString());

        assertEquals(emptyList(), send("INIT_SWRVE_SDK", "player1"));
        SwrveSDK sdk = SwrveSDK.getInstance();
        // The app id switch "1234" reaches the SDK as the int 1234.
        assertEquals(1234, sdk.appId);
        assertEquals("prod-key", sdk.apiKey);
        assertEquals("player1", sdk.config.userId);

        // The zone name is lowercased and prefixed: "Shop" is looked up as the event
        // client.adzone.shop, and with no message stored it is unavailable and showing it fails.
        assertEquals(asList("result false"), send("IS_SWRVE_AD_AVAILABLE", "Shop"));
        assertEquals(asList("client.adzone.shop"), SwrveSDK.sentEvents);
        assertEquals(asList("native SWRVE_AD_FAIL"), send("SHOW_SWRVE_AD", "Shop"));

        SwrveSDK.messages.put("client.adzone.shop", new SwrveMessage(SwrveOrientation.Landscape, "open_store"));
        assertEquals(asList("result true"), send("IS_SWRVE_AD_AVAILABLE", "Shop"));
        // The child count before showing is the index the ad view will take, and the count the
        // group must return to once the ad closes.
        int children = activity.mViewGroup.getChildCount();
        assertEquals(emptyList(), send("SHOW_SWRVE_AD", "Shop"));
        ViewGroup ad = (ViewGroup) activity.mViewGroup.getChildAt(children);
        // Clicking the ad's first child both dismisses it and reports its custom action, in that
        // order.
        ad.getChildAt(0).performClick();
        assertEquals(asList("native SWRVE_AD_DISMISSED", "native SWRVE_CUSTOM_ACTION \"open_store\""), settled());
        assertEquals(children, activity.mViewGroup.getChildCount());
        // A shown message is used up; a message with no landscape layout is not shown.
        assertEquals(asList("native SWRVE_AD_FAIL"), send("SHOW_SWRVE_AD", "Shop"));
        // A portrait-only message counts as available yet cannot be shown, and adds no view.
        SwrveSDK.messages.put("client.adzone.bonus", new SwrveMessage(SwrveOrientation.Portrait, "x"));
        assertEquals(asList("result true"), send("IS_SWRVE_AD_AVAILABLE", "Bonus"));
        assertEquals(asList("native SWRVE_AD_FAIL"), send("SHOW_SWRVE_AD", "Bonus"));
        assertEquals(children, activity.mViewGroup.getChildCount());

        controller.newIntent(new Intent().putExtra("DeepLink", "ks2://mission/7"));
        assertEquals("ks2://mission/7", NativeBindings.GetDeepLinkString());
    }

    @Test
    public void gcmPushStartsTheSwrveServiceWhoseNotificationTapGivesTheDeepLink() {
        launch();
        // Cleared so getNextStartedService returns the service started by the push broadcast, not
        // one started during launch.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName())
                        .putExtra("DeepLink", "ks2://push/3"));
        Start.settle();
        Intent push = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AndroidSwrveGcmIntentService.class.getName(), push.getComponent().getClassName());
        Robolectric.buildIntentService(AndroidSwrveGcmIntentService.class, push).create().handleIntent();
        NotificationManager notes = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification with id 1; the intent saved in its PendingIntent is
        // what a tap would send.
        Intent tap = Shadows.shadowOf(Shadows.shadowOf(notes).getNotification(1).contentIntent).getSavedIntent();
        // The activity is destroyed before relaunching with the tap intent, so the deep link has
        // to travel through that intent rather than the running activity.
        controller.pause().stop().destroy();
        Start.launch(tap);
        assertEquals("ks2://push/3", NativeBindings.GetDeepLinkString());
    }

    @Test
    public void validationDialogShowsItsOkButtonAndClosesOnIt() {
        launch();
        ValidationDialog dialog = ValidationDialog.create();
        dialog.show(activity.getSupportFragmentManager(), "validation");
        Start.settle();
        assertTrue(dialog.getDialog().isShowing());
        // The dialog closes through its OK button; after settle the fragment is no longer added.
        dialog.getDialog().findViewById(R.id.cio__btnDialogOk).performClick();
        Start.settle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void crashlyticsGetsLinesKeysAndUserAndWhatCameBeforeItStarted() {
        Start.prepareDevice();
        // Built without setup() so LogError and LogKeyValue run before Crashlytics has started,
        // when Crashlytics.getInstance would throw; the activity has to hold these calls until
        // setup and then pass them on in order.
        controller = Robolectric.buildActivity(HorqueActivity.class, new Intent(Intent.ACTION_MAIN));
        controller.get().LogError(6, "Early", "first");
        controller.get().LogKeyValue("early_key", "v");
        controller.get().LogError(6, "Early", "second");
        controller.setup();
        Start.settle();
        CrashlyticsCore core = Crashlytics.getInstance().core;
        assertEquals(asList("Early: first", "Early: second"), core.lines.subList(0, 2));
        // keys keeps insertion order, so its first key shows the early key was set before any
        // other.
        assertEquals("early_key", core.keys.keySet().iterator().next());

        send("CRASHLYTICS_LOG", "boom");
        // Game log lines are recorded under the tag Horque.
        assertEquals("Horque: boom", core.lines.get(core.lines.size() - 1));
        send("CRASHLYTICS_SETKEY", "level", "12");
        assertEquals("12", core.keys.get("level"));
        send("SET_CRASHLYTICS_USERID", "user-9");
        assertEquals("user-9", core.userIdentifier);
    }

    @Test
    public void helpshiftFaqGetsTheCustomDataAndSessionEndReachesTheGame() {
        launch();
        assertEquals(emptyList(), send("HELPSHIFT_SHOW_FAQ"));
        // Without custom data, the FAQ intent carries no requireEmail extra.
        assertFalse(Shadows.shadowOf(activity).getNextStartedActivity().hasExtra("requireEmail"));

        // Custom data is gathered between INIT and END and attached to the next FAQ screen; the
        // contact-us value "hide" becomes EnableContactUs.NEVER.
        send("HELPSHIFT_INIT_CUSTOM_DATA");
        send("HELPSHIFT_SET_CUSTOM_DATA", "level", "12");
        send("HELPSHIFT_SET_CUSTOM_TAG", "vip");
        send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "hide");
        send("HELPSHIFT_END_CUSTOM_DATA");
        send("HELPSHIFT_SHOW_FAQ");
        Intent faq = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue(faq.getBooleanExtra("requireEmail", false));
        Map<?, ?> metadata = (Map<?, ?>) faq.getSerializableExtra("hs-custom-metadata");
        assertEquals("12", metadata.get("level"));
        assertArrayEquals(new String[] {"vip"}, (String[]) metadata.get("hs-tags"));
        assertEquals(Support.EnableContactUs.NEVER, faq.getSerializableExtra("enableContactUs"));

        assertEquals(asList("result 0"), send("HELPSHIFT_GET_NOTIFICATION_COUNT"));
        Support.notificationCount = 3;
        assertEquals(asList("result 3"), send("HELPSHIFT_GET_NOTIFICATION_COUNT"));

        // Only the end of a Helpshift session reaches the game; its start sends nothing.
        Support.triggerSession(true);
        assertEquals(emptyList(), settled());
        Support.triggerSession(false);
        assertEquals(asList("native HELPSHIFT_SESSION_ENDED"), settled());
    }

    @Test
    public void applicationStartsHelpshiftAndKiipWithTheGameKeys() {
        HorqueGameSwitches.HORQUE_HELPSHIFT_API_KEY = "hs-key";
        HorqueGameSwitches.HORQUE_HELPSHIFT_DOMAIN = "support.example.com";
        HorqueGameSwitches.HORQUE_HELPSHIFT_APP_ID = "app_1";
        HorqueGameSwitches.HORQUE_KIIP_KEY = "kiip-key";
        // Calling onCreate again makes the application read the switches set just above.
        RuntimeEnvironment.getApplication().onCreate();
        assertSame(Support.getInstance(), Core.provider);
        assertEquals(asList("hs-key", "support.example.com", "app_1"), asList(Core.apiKey, Core.domain, Core.appId));
        // The notification icon is passed in Helpshift's config map under notificationIcon.
        assertEquals(R.drawable.notification, Core.config.get("notificationIcon"));
        assertEquals("kiip-key", Kiip.getInstance().appKey);
    }
}
