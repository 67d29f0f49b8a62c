/*
 * Exercises the game's Google Play paths for games sign-in, achievements, scores, events, quests,
 * friends, share, tokens, push registration and the advertising id, by sending messages and
 * reading the native lines they produce. The Play classes used here expose static fields (player,
 * unlocked achievements, scores, event counts, quests, visible people, token, consent flag,
 * registration ids, advertising info) that tests fill to shape answers and read to see what was
 * submitted. clear() resets them, and the two game switches, both before and after every test.
 * Screens are told apart by request code and answered through answer(), which settles the main
 * looper before taking the lines; work done on other threads is awaited by polling with short
 * sleeps.
 */
package com.privera.android.horque;

import static com.privera.android.horque.Start.send;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest {
    /**
     * Granting both lets sign-in also deliver a token; the permission result replayed with code
     * 201 carries the same pair.
     */
    private static final String[] ACCOUNTS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Captured when the test object is built, so clear() can restore whatever the GCM test
     * changes.
     */
    private final int gcm = HorqueGameSwitches.HORQUE_GCM;
    private final String gcmId = HorqueGameSwitches.HORQUE_GCM_ID;
    private HorqueActivity activity;

    /**
     * Runs both before and after each test, so static state changed by one test cannot leak into
     * the next.
     */
    @Before
    @After
    public void clear() {
        HorqueGameSwitches.HORQUE_GCM = gcm;
        HorqueGameSwitches.HORQUE_GCM_ID = gcmId;
        Games.player = null;
        Games.Achievements.unlocked.clear();
        Games.Leaderboards.scores.clear();
        Games.Events.counts.clear();
        Games.Quests.quests.clear();
        Games.Quests.claimed.clear();
        Plus.PeopleApi.visible.clear();
        GoogleAuthUtil.token = null;
        GoogleAuthUtil.consentNeeded = false;
        GoogleCloudMessaging.registrationIds.clear();
        AdvertisingIdClient.info = null;
    }

    private void launch() {
        Start.prepareDevice();
        activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
        ShadowNativeBindings.take();
    }

    /**
     * The player and token are set before launch so sign-in succeeds; the token line follows only
     * when accounts were granted, and otherwise the lines after the first are not checked.
     */
    private void signIn(boolean accountsGranted) {
        if (accountsGranted) Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCOUNTS);
        Games.player = new Player("p1", "Ann", "ann@example.com");
        GoogleAuthUtil.token = "tok";
        launch();
        List<String> lines = send("GOOGLE_GAME_SERVICES_SIGN_IN");
        assertEquals("native GoogleGameServicesSignedIn \"p1\" \"Ann\"", lines.get(0));
        if (accountsGranted) assertEquals(asList("native GMS_AUTHTOKEN_RECIEVED \"tok\""), lines.subList(1, lines.size()));
    }


    private static List<String> settled() {
        Start.settle();
        return ShadowNativeBindings.take();
    }

    /**
     * A failed token fetch sends no native line, so the log is the only place the test can see it.
     */
    private static boolean tokenFailureLogged() {
        return ShadowLog.getLogsForTag("Horque").stream().anyMatch(l -> l.msg.startsWith("Unknown Exception getting Google Services token"));
    }

    /** The screen started last: its request code. */
    private int started() {
        // Consumes the entry from the shadow's queue; if no screen was started the value is null
        // and reading requestCode throws.
        return Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode;
    }

    private List<String> answer(int requestCode, int resultCode, Intent data) {
        Shadows.shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
        return settled();
    }

    @Test
    public void signInNeedsAPlayerAndSignOutIsReported() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCOUNTS);
        launch();
        // With no player set, sign-in sends nothing.
        assertEquals(emptyList(), send("GOOGLE_GAME_SERVICES_SIGN_IN"));
        assertEquals(asList("result false"), send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
        // Signed out, nothing is unlocked, claimed or loaded, and no screen starts.
        send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "a1", 1.0f);
        send("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
        assertEquals(emptyList(), send("GOOGLE_GAME_SERVICES_COMPLETE_QUEST", "q1", "m1"));
        assertEquals(emptyList(), send("GOOGLE_GAME_SERVICES_ACTIVE_QUESTS", "fn"));
        assertEquals(emptyList(), Games.Achievements.unlocked);
        assertEquals(emptyList(), Games.Quests.claimed);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivityForResult());
        // A token asked for without an account is a failure that the worker thread logs.
        assertEquals(emptyList(), send("GET_CROSS_CLIENT_TOKEN", 7L, "ud"));
        // Polls up to 100 times 50 ms apart, about 5 s, because the token is fetched off the main
        // thread.
        for (int i = 0; i < 100 && !tokenFailureLogged(); i++) Thread.sleep(50);
        assertTrue(tokenFailureLogged());

        signIn(true);
        assertEquals(asList("result true"), send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
        // Sign-out is reported once; a second sign-out while already signed out sends nothing.
        assertEquals(asList("native GoogleGameServicesSignedOut"), send("GOOGLE_GAME_SERVICES_SIGN_OUT"));
        assertEquals(asList("result false"), send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
        assertEquals(emptyList(), send("GOOGLE_GAME_SERVICES_SIGN_OUT"));
    }

    @Test
    public void achievementsScoresEventsScreensAndReconnectRequired() {
        signIn(true);
        // Only full progress unlocks: 0.99 leaves a1 locked and 1.0 unlocks a2.
        send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "a1", 0.99f);
        send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "a2", 1.0f);
        assertEquals(asList("a2"), Games.Achievements.unlocked);
        // b1 with 0.5 is not recorded at all, and 1234.9 is stored as 1234.
        send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "b1", 0.5f);
        send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "b2", 1234.9f);
        assertEquals(singletonMap("b2", 1234L), Games.Leaderboards.scores);
        send("GOOGLE_GAME_SERVICES_INCREMENT_EVENT", "e1", 3);
        send("GOOGLE_GAME_SERVICES_INCREMENT_EVENT", "e1", 2);
        // Event increments add up: 3 + 2 = 5.
        assertEquals(singletonMap("e1", 5), Games.Events.counts);

        send("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
        // Achievements and all leaderboards share request code 666, quests use 668, share 667 and
        // the consent screen 555.
        assertEquals(666, started());
        send("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS");
        assertEquals(666, started());
        send("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD", "lb1");
        ShadowActivity.IntentForResult board = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // The single-leaderboard screen carries its id as an extra.
        assertEquals("lb1", board.intent.getStringExtra("leaderboardId"));
        send("GOOGLE_GAME_SERVICES_SHOW_QUESTS");
        assertEquals(668, started());

        // Only the reconnect-required result of a Games screen signs the player out.
        assertEquals(emptyList(), answer(666, Activity.RESULT_CANCELED, new Intent()));
        // Only the second answer, with result 10001, produces the signed-out line.
        assertEquals(asList("native GoogleGameServicesSignedOut"), answer(666, 10001, new Intent()));
        assertEquals(asList("result false"), send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
    }

    @Test
    public void friendsAndPicturesFromTheCacheOrDownloaded() throws Exception {
        // The second person has no image URL; it appears as an empty string in the friends line,
        // after the echoed 5L, "u" and an empty field.
        Plus.PeopleApi.visible.addAll(asList(new Person("f1", "Bo", "http://i/1"), new Person("f2", "Cy", null)));
        signIn(true);
        assertEquals(asList("native GoogleGameServicesFriendsList 5L \"u\" \"\" [\"f1\", \"f2\"] [\"Bo\", \"Cy\"] [\"http://i/1\", \"\"]"),
                send("GOOGLE_GAME_SERVICES_GET_FRIENDS", 5L, "u"));

        String dir = activity.getCacheDir() + "/pics";
        new File(dir).mkdirs();
        File cached = new File(dir, "f1.jpg");
        assertTrue(cached.createNewFile());
        // A fresh cache file named after the id with .jpg is reported at once with its path, along
        // with the echoed 3L and "d".
        assertEquals(asList("native GoogleGameServicesPic 3L \"d\" \"f1\" \"" + dir + "/f1.jpg\""),
                send("GOOGLE_GAME_SERVICES_GET_PICTURE", "f1", "http://127.0.0.1:1/unused", dir, 3L, "d"));
        // A day-old picture without a URL is not fetched.
        cached.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        // Nothing is reported at all for this request.
        assertEquals(emptyList(), send("GOOGLE_GAME_SERVICES_GET_PICTURE", "f1", "", dir, 3L, "d"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f1.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f1.png";
            // await() polls for the line because the download ends on another thread.
            NativeBindings.SendJavaMessage("GOOGLE_GAME_SERVICES_GET_PICTURE", new Object[]{"f1", url, dir, 4L, "e"});
            // The PNG is saved under the .jpg name that the cache lookup uses.
            assertEquals("native GoogleGameServicesPic 4L \"e\" \"f1\" \"" + dir + "/f1.jpg\"", await());
        } finally {
            server.stop(0);
        }
        // The cache file was rewritten within the last minute.
        assertTrue(cached.length() > 0 && cached.lastModified() > System.currentTimeMillis() - 60000);
    }

    /** The next native line, from whatever thread it comes. */
    private static String await() throws InterruptedException {
        // Up to 200 tries 50 ms apart, about 10 s, then null, so the assertion fails instead of
        // hanging.
        for (int i = 0; i < 200; i++) {
            List<String> lines = settled();
            if (!lines.isEmpty()) return lines.get(0);
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void shareAndQuests() {
        // The two state-2 entries are the two active quests reported below; the state-4 one is
        // claimable, and its 99L and milestone bytes appear in the claim line.
        QuestEntity done = new QuestEntity("q1", 4, 99L, new Milestone("gold".getBytes()));
        Games.Quests.quests.addAll(asList(new QuestEntity("q2", 2, 1L, null), new QuestEntity("q3", 2, 1L, null), done));
        signIn(true);
        send("GOOGLE_GAME_SERVICES_SHARE", "hi", "http://example.com/x");
        assertEquals(667, started());
        // OK reports the share as true and a cancel as false.
        assertEquals(asList("native GOOGLE_GAME_SERVICES_SHARE_RESULT true"), answer(667, Activity.RESULT_OK, new Intent()));
        assertEquals(asList("native GOOGLE_GAME_SERVICES_SHARE_RESULT false"), answer(667, Activity.RESULT_CANCELED, new Intent()));

        // The active count, 2, comes back with the callback name echoed.
        assertEquals(asList("native GOOGLE_GAME_SERVICES_ACTIVE_QUESTS_RESULT 2 \"fn\""), send("GOOGLE_GAME_SERVICES_ACTIVE_QUESTS", "fn"));
        send("GOOGLE_GAME_SERVICES_COMPLETE_QUEST", "q1", "m1");
        // A claim is recorded as quest/milestone.
        assertEquals(asList("q1/m1"), Games.Quests.claimed);
        Games.Quests.complete(done);
        // Completing the quest reaches the game as a line with its id and the milestone bytes read
        // as text.
        assertEquals(asList("native GoogleGameServicesQuestComplete \"q1\" \"gold\""), settled());

        // The quest screen's result carries the quest as an extra; 99L is echoed in the claimed
        // line.
        assertEquals(asList("native GOOGLE_GAME_SERVICES_MILESTONE_CLAIMED \"q1\" \"gold\" 99L"),
                answer(668, Activity.RESULT_OK, new Intent().putExtra("quest", done)));
        // A quest not yet completed claims nothing.
        assertEquals(emptyList(), answer(668, Activity.RESULT_OK, new Intent().putExtra("quest", new QuestEntity("q2", 3, 1L, null))));
    }

    @Test
    public void crossClientTokenWaitsForTheAccountsPermissionAndConsent() {
        // Signed in without the accounts permission, so the token request first asks for
        // GET_ACCOUNTS.
        signIn(false);
        assertEquals(emptyList(), send("GET_CROSS_CLIENT_TOKEN", 7L, "ud"));
        assertEquals(Manifest.permission.GET_ACCOUNTS, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCOUNTS);
        // Replaying the grant with request code 201 resumes the pending request, which delivers
        // the token with 7L and "ud" echoed.
        activity.onRequestPermissionsResult(201, ACCOUNTS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(asList("native GMS_CROSS_CLIENT_TOKEN_RECIEVED 7L \"tok\" \"ud\""), settled());

        // With consent needed, the fetch starts the consent screen with code 555, and its
        // authtoken extra becomes the token.
        GoogleAuthUtil.consentNeeded = true;
        send("GET_CROSS_CLIENT_TOKEN", 8L, "u2");
        assertEquals(555, started());
        assertEquals(asList("native GMS_CROSS_CLIENT_TOKEN_RECIEVED 8L \"ctok\" \"u2\""),
                answer(555, Activity.RESULT_OK, new Intent().putExtra("authtoken", "ctok")));
        send("GET_CROSS_CLIENT_TOKEN", 9L, "u3");
        assertEquals(555, started());
        // Cancelling still answers, with an empty token.
        assertEquals(asList("native GMS_CROSS_CLIENT_TOKEN_RECIEVED 9L \"\" \"u3\""), answer(555, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void gcmRegistrationIdOrEmpty() throws Exception {
        HorqueGameSwitches.HORQUE_GCM = 1;
        HorqueGameSwitches.HORQUE_GCM_ID = "sender";
        GoogleCloudMessaging.registrationIds.put("sender", "reg-1");
        ReflectionHelpers.setStaticField(HorqueActivity.class, "sBootstrap", true);
        launch();
        // Registration completes off the main thread after launch, so this polls up to about 5 s.
        for (int i = 0; i < 100 && !"reg-1".equals(NativeBindings.GetGcmRegId()); i++) Thread.sleep(50);
        assertEquals("reg-1", NativeBindings.GetGcmRegId());

        GoogleCloudMessaging.registrationIds.clear();
        ReflectionHelpers.setStaticField(HorqueActivity.class, "sBootstrap", true);
        launch();
        // With no id registered there is nothing to poll for, so a fixed 200 ms wait precedes the
        // check for an empty id.
        Thread.sleep(200);
        assertEquals("", NativeBindings.GetGcmRegId());
    }

    @Test
    public void advertisingIdIsWhatTheDeviceGivesElseEmptyAndLimited() throws Exception {
        launch();
        // With no advertising info, the id is empty and tracking counts as limited.
        assertEquals(asList("result \"\""), send("GET_ADVERTISING_ID"));
        assertEquals(asList("result true"), send("IS_AD_TRACKING_LIMITED"));

        AdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-1", false);
        launch();
        // The id is read off the main thread after launch, so this polls until it stops being
        // empty.
        for (int i = 0; i < 100 && send("GET_ADVERTISING_ID").equals(asList("result \"\"")); i++) Thread.sleep(50);
        assertEquals(asList("result \"ad-1\""), send("GET_ADVERTISING_ID"));
        assertEquals(asList("result false"), send("IS_AD_TRACKING_LIMITED"));
    }
}
