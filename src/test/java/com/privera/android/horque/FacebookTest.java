/*
 * Drives the game's Facebook message handlers under Robolectric: it sends named messages through
 * Start.send and checks the result and native-callback lines that come back. Each test starts from
 * a fresh launch where the login manager is logged out, GraphRequest.ANSWERS is empty and two
 * static fields of AndroidFacebookImpl are nulled, so no Graph answer or pending callback carries
 * over. Screens started for a result are fetched with screen() and answered through answer(),
 * which settles queued work and drains the native lines recorded since the last take. Graph
 * responses are canned JSON keyed by path, and a path with no entry reaches the game as a server
 * error.
 */
package com.privera.android.horque;

import static com.privera.android.horque.Start.send;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.GraphRequest;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.privera.android.horque.thirdparty.AndroidFacebookImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Activity from the launch in launch(); screen(), answer() and the reflective view lookup all
     * read it.
     */
    private HorqueActivity activity;

    @Before
    public void launch() {
        // Logging out first keeps a token left by an earlier test from making
        // FACEBOOK_IS_LOGGED_IN start out true.
        LoginManager.getInstance().logOut();
        GraphRequest.ANSWERS.clear();
        // These fields are static, so they outlive the activity and must be reset here rather than
        // by relaunching.
        ReflectionHelpers.setStaticField(AndroidFacebookImpl.class, "sPermissionsCallback", null);
        ReflectionHelpers.setStaticField(AndroidFacebookImpl.class, "sData", null);
        Start.prepareDevice();
        activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Drains the lines the launch itself produced, so each test's assertions see only the
        // calls that test caused.
        ShadowNativeBindings.take();
    }

    @After
    public void noProxy() {
        // Only the picture test sets these JVM-wide properties; clearing them keeps a stopped
        // local server from sitting in the path of later HTTP calls.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }


    /**
     * Consumes the next activity started for result from the shadow's queue, or returns null when
     * none was started, which the permissions test relies on.
     */
    private IntentForResult screen() {
        return Shadows.shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Replays onActivityResult with the request code the screen was started with, then settles
     * posted work so callbacks run before the recorded lines are taken.
     */
    private List<String> answer(IntentForResult screen, int resultCode, Intent data) {
        Shadows.shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data);
        Start.settle();
        return ShadowNativeBindings.take();
    }

    /**
     * Logs in with an empty OK result; with no "me" answer this also yields a server-error line,
     * which is drained here and discarded.
     */
    private void logIn() {
        send("FACEBOOK_LOGIN");
        answer(screen(), Activity.RESULT_OK, null);
    }

    private static List<String> of(String... lines) {
        return Arrays.asList(lines);
    }

    @Test
    public void loginScreenLogsInAndLearnsAboutMe() {
        // Canned /me reply whose id, name and gender feed the getters below; it has no birthday,
        // so the birthday getter returns an empty string.
        GraphRequest.ANSWERS.put("me", "{\"id\":\"7\",\"name\":\"Ann\",\"gender\":\"female\"}");
        assertEquals(of("result false"), send("FACEBOOK_IS_LOGGED_IN"));
        assertEquals(of("result \"\""), send("FACEBOOK_GET_OAUTH"));
        // Login answers nothing at once; it only starts the login screen.
        assertEquals(of(), send("FACEBOOK_LOGIN"));
        IntentForResult login = screen();
        // Login asks for public_profile and user_friends by default, joined by commas.
        assertEquals("public_profile,user_friends", login.intent.getStringExtra("permissions"));
        // An OK result with a token reports logged-in true with the second flag false, then the
        // /me request completes and announces the profile update.
        assertEquals(of("native FACEBOOK_LOGGED_IN true false", "native FACEBOOK_ABOUT_ME_UPDATED"),
                answer(login, Activity.RESULT_OK, new Intent().putExtra("token", "t1")));

        assertEquals(of("result true"), send("FACEBOOK_IS_LOGGED_IN"));
        assertEquals(of("result \"t1\""), send("FACEBOOK_GET_OAUTH"));
        assertEquals(of("result \"Ann\""), send("FACEBOOK_GET_USER_NAME"));
        assertEquals(of("result \"7\""), send("FACEBOOK_GET_USER_ID"));
        assertEquals(of("result \"female\""), send("FACEBOOK_GET_USER_GENDER"));
        assertEquals(of("result \"\""), send("FACEBOOK_GET_USER_BDAY"));
        // Granted permissions are the ones requested at login, so user_friends is granted and
        // email is not.
        assertEquals(of("result true"), send("FACEBOOK_HAS_PERMISSION", "user_friends"));
        assertEquals(of("result false"), send("FACEBOOK_HAS_PERMISSION", "email"));
        assertEquals(of("result \"\""), send("FACEBOOK_GET_NOTIFICATION_DATA"));
        assertEquals(of("result \"\""), send("FACEBOOK_GET_ATTRIBUTION_ID"));

        // Revoking drops the token, and every permission check then fails with it.
        send("FACEBOOK_REVOKE_OAUTH");
        assertEquals(of("result false"), send("FACEBOOK_IS_LOGGED_IN"));
        assertEquals(of("result \"\""), send("FACEBOOK_GET_OAUTH"));
        assertEquals(of("result false"), send("FACEBOOK_HAS_PERMISSION", "user_friends"));
    }

    @Test
    public void notificationDataIsTheLaunchDataReadOnce() {
        // A second launch with a VIEW intent carries the URL; the getter returns it verbatim the
        // first time and empty after that.
        Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/app?request_ids=555111")));
        // Drains the lifecycle lines of the relaunch.
        ShadowNativeBindings.take();
        assertEquals(of("result \"https://example.org/app?request_ids=555111\""), send("FACEBOOK_GET_NOTIFICATION_DATA"));
        assertEquals(of("result \"\""), send("FACEBOOK_GET_NOTIFICATION_DATA"));
    }

    @Test
    public void loginCancelErrorAndGraphError() {
        send("FACEBOOK_LOGIN");
        // Only a cancel sets the second flag true; an OK result that carries an error extra
        // reports false, false and leaves the user logged out.
        assertEquals(of("native FACEBOOK_LOGGED_IN false true"), answer(screen(), Activity.RESULT_CANCELED, null));
        send("FACEBOOK_LOGIN");
        assertEquals(of("native FACEBOOK_LOGGED_IN false false"),
                answer(screen(), Activity.RESULT_OK, new Intent().putExtra("error", "denied")));
        assertEquals(of("result false"), send("FACEBOOK_IS_LOGGED_IN"));
        // No answer for /me: the Graph error reaches the game.
        send("FACEBOOK_LOGIN");
        assertEquals(of("native FACEBOOK_LOGGED_IN true false", "native FACEBOOK_SERVER_ERROR"),
                answer(screen(), Activity.RESULT_OK, null));
        // The name stays empty because /me never succeeded.
        assertEquals(of("result \"\""), send("FACEBOOK_GET_USER_NAME"));
    }

    @Test
    public void socialFriendsAreSentNulTerminated() {
        logIn();
        // Before the friends answer is registered, the request yields no lines.
        assertEquals(of(), send("FACEBOOK_LOAD_SOCIAL_FRIENDS"));
        // Traced into the payload below: ids 1 and 2 list devices and get flag 1, id 3 lists none
        // and gets 0, and the entry with no id is left out.
        GraphRequest.ANSWERS.put("me/friends", "{\"data\":[{\"id\":\"1\",\"name\":\"Ann\",\"devices\":[{\"os\":\"Android\"}]},"
                + "{\"id\":\"2\",\"name\":\"Bob\",\"devices\":[{\"os\":\"Windows\"},{\"os\":\"iOS\"}]},"
                + "{\"name\":\"NoId\"},{\"id\":\"3\",\"name\":\"Cy\"}]}");
        // Bytes print as they are: each friend gives id, name and challenge flag, each ended by NUL.
        assertEquals(of("native FACEBOOK_LOAD_SOCIAL_FRIENDS_COMPLETE \"" + "1|Ann|1|2|Bob|1|3|Cy|0|".replace('|', '\0') + "\""),
                send("FACEBOOK_LOAD_SOCIAL_FRIENDS"));
    }

    @Test
    public void pageLikesAreAskedOnceAndCached() {
        logIn();
        GraphRequest.ANSWERS.put("me/likes", "{\"data\":[{\"name\":\"x\"},{\"id\":\"p1\"}]}");
        // The first query for a page replies Unknown at once, then reports the fetched state as a
        // native line; p1 is in the list, so it is Liked, and the entry without an id is ignored.
        assertEquals(of("result \"Unknown\"", "native FACEBOOK_LIKES_UPDATED \"p1\" \"Liked\""), send("FACEBOOK_IS_ID_LIKED", "p1", false));
        // The cached list answers directly, with no second update line.
        assertEquals(of("result \"Liked\""), send("FACEBOOK_IS_ID_LIKED", "p1", false));
        // A new id is fetched as well and comes back Unliked, since it is not in the list.
        assertEquals(of("result \"Unknown\"", "native FACEBOOK_LIKES_UPDATED \"p2\" \"Unliked\""), send("FACEBOOK_IS_ID_LIKED", "p2", false));
        GraphRequest.ANSWERS.clear();
        // With the answers cleared, the true flag forces a refetch even for the cached p1, which
        // now fails with a server error.
        assertEquals(of("result \"Unknown\"", "native FACEBOOK_SERVER_ERROR"), send("FACEBOOK_IS_ID_LIKED", "p1", true));

        // Liking a page with no Facebook app opens it in the in-app web view and forgets the likes.
        send("FACEBOOK_LIKE_PAGE", "123");
        // mViewGroup is read reflectively; the web view is the last child added to it.
        ViewGroup views = ReflectionHelpers.getField(activity, "mViewGroup");
        WebView web = (WebView) views.getChildAt(views.getChildCount() - 1);
        assertEquals("https://www.facebook.com/123", Shadows.shadowOf(web).getLastLoadedUrl());
        // p2 had been cached as Unliked, so Unknown here shows that the cache was dropped.
        assertEquals("result \"Unknown\"", send("FACEBOOK_IS_ID_LIKED", "p2", false).get(0));

        // With the Facebook app, the page opens there; its return closes the view for the game.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        // Installing a package with this name is what moves LIKE_PAGE onto the app route.
        Shadows.shadowOf(activity.getPackageManager()).installPackage(app);
        send("FACEBOOK_LIKE_PAGE", "123");
        IntentForResult page = screen();
        assertEquals("fb://page/123", page.intent.getDataString());
        assertEquals(of("native IN_APP_WEB_CLOSED \"FacebookWebViewClosed\" true"), answer(page, Activity.RESULT_OK, null));
    }

    @Test
    public void shareInviteAndFriendRequestDialogs() {
        // Arguments are link, caption, picture, description and name; the name becomes the title
        // extra, and the description and link keep their own keys.
        send("FACEBOOK_SHARE", "http://127.0.0.1/g", "cap", "pic", "desc", "Name");
        Intent share = screen().intent;
        assertEquals("Name", share.getStringExtra("title"));
        assertEquals("desc", share.getStringExtra("description"));
        assertEquals("http://127.0.0.1/g", share.getParcelableExtra("url").toString());
        send("FACEBOOK_INVITE_FRIENDS", "Title", "Come");
        Intent invite = screen().intent;
        assertEquals("Title", invite.getStringExtra("title"));
        assertEquals("Come", invite.getStringExtra("message"));
        // The invite dialog is filtered to APP_NON_USERS.
        assertEquals("APP_NON_USERS", invite.getStringExtra("filters"));

        // Logged out, a friend request shows no dialog.
        assertEquals(of(), send("FACEBOOK_SEND_FRIEND_REQUEST", "Play", "", 1, "a"));
        // No latest dialog means none was shown at all.
        assertNull(ShadowDialog.getLatestDialog());
        logIn();
        // The count 3 comes before the three ids; the duplicate "a" is dropped, so "to" becomes
        // "a,b".
        send("FACEBOOK_SEND_FRIEND_REQUEST", "Play", "gift", 3, "a", "b", "a");
        Bundle sent = dialogParams();
        assertEquals("Play", sent.getString("message"));
        assertEquals("gift", sent.getString("data"));
        assertEquals("a,b", sent.getString("to"));
        // Populate takes no data argument: message, count 2 and the ids c, c give to=c and no data
        // key.
        send("FACEBOOK_POPULATE_FRIEND_REQUEST", "Hi", 2, "c", "c");
        Bundle populated = dialogParams();
        assertEquals("c", populated.getString("to"));
        assertFalse(populated.containsKey("data"));
        // An empty data string adds no data key, and a count of zero with no ids still shows the
        // dialog.
        send("FACEBOOK_SEND_FRIEND_REQUEST", "Play", "", 0);
        assertFalse(dialogParams().containsKey("data"));
    }

    /**
     * Checks that the latest dialog is a shown apprequests WebDialog, then dismisses it so that
     * the next call's dialog becomes the latest, and returns its parameters.
     */
    private Bundle dialogParams() {
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("apprequests", dialog.action);
        dialog.dismiss();
        return dialog.parameters;
    }

    @Test
    public void readPermissionsAskOnlyWhenMissingAndCallBackOnce() {
        logIn();
        // Asking for a permission already granted starts no screen and sends nothing, so cb0 never
        // fires.
        assertEquals(of(), send("FACEBOOK_REQUEST_READ_PERMISSIONS", "user_friends", "cb0"));
        assertNull(screen());
        // A space-separated list that holds a missing permission starts login with the whole list
        // joined by commas.
        send("FACEBOOK_REQUEST_READ_PERMISSIONS", "user_friends email", "cb1");
        IntentForResult login = screen();
        assertEquals("user_friends,email", login.intent.getStringExtra("permissions"));
        // Answering logs in, fires the named callback, then /me fails because no answer is set.
        assertEquals(of("native FACEBOOK_LOGGED_IN true false", "native FACEBOOK_PERMISSION_CALLBACK \"cb1\"",
                "native FACEBOOK_SERVER_ERROR"), answer(login, Activity.RESULT_OK, null));
        assertEquals(of("result true"), send("FACEBOOK_HAS_PERMISSION", "email"));
        // public_profile still counts as granted even though the second request did not list it.
        assertEquals(of("result true"), send("FACEBOOK_HAS_PERMISSION", "public_profile"));
        // Revoking sends nothing back, so the callback did not fire a second time.
        assertEquals(of(), send("FACEBOOK_REVOKE_OAUTH"));
    }

    @Test
    public void profilePictureFromCacheOrDownloadedOnce() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any valid PNG works as the body; a 2x2 bitmap keeps it small.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The graph picture URL is fetched through a proxy on 127.0.0.1 that answers for id 42 only.
        List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // The latch holds every proxy request until it is released, so a second request for 42
        // arrives while the first is still in flight.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the OS pick a free port, which is read back from getAddress for the proxy
        // setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            // Only paths under /42/ get the PNG; others get 404, where -1 means no body.
            boolean found = ex.getRequestURI().getPath().startsWith("/42/");
            ex.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        // JVM-wide proxy settings; noProxy clears them after the test.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            // A fresh profilePic42.png in the given directory is used as it is: the reply comes at
            // once with its path and the single id o1, not a list.
            File dir = new File(activity.getCacheDir(), "pics");
            File cached = new File(dir, "profilePic42.png");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(cached)) {
                out.write(png.toByteArray());
            }
            String path = cached.getPath();
            assertEquals(of("native DOWNLOAD_IMAGE_FINISHED true \"" + path + "\" \"o1\""),
                    send("FACEBOOK_GET_PROFILE_PICTURE", "42", dir.getPath(), "o1"));

            // A day-old picture is fetched again; a second request for it joins the first.
            cached.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
            // The 25-hour-old file is stale: it is deleted and the download blocks on the latch,
            // so nothing returns yet.
            assertEquals(of(), send("FACEBOOK_GET_PROFILE_PICTURE", "42", dir.getPath(), "o1"));
            assertFalse(cached.exists());
            // o2 joins the pending download instead of starting another, as the one 42 URL in
            // asked later shows.
            assertEquals(of(), send("FACEBOOK_GET_PROFILE_PICTURE", "42", dir.getPath(), "o2"));
            // Releasing the latch lets the 42 download finish; the request for 9 then gets a 404.
            release.countDown();
            // The lines returned here include the ones from the finished download for 42.
            List<String> done = send("FACEBOOK_GET_PROFILE_PICTURE", "9", dir.getPath(), "o3");
            assertEquals(of("http://graph.facebook.com/42/picture?type=square", "http://graph.facebook.com/9/picture?type=square"), asked);
            assertEquals(2, done.size());
            // Joined requests finish in one line that lists both ids in either order; the failed
            // one reports false, an empty path and its id in a list.
            assertTrue(done.contains("native DOWNLOAD_IMAGE_FINISHED true \"" + path + "\" [\"o1\", \"o2\"]")
                    || done.contains("native DOWNLOAD_IMAGE_FINISHED true \"" + path + "\" [\"o2\", \"o1\"]"));
            assertTrue(done.contains("native DOWNLOAD_IMAGE_FINISHED false \"\" [\"o3\"]"));
            // The downloaded picture is written back to the same cache path.
            assertTrue(cached.exists());
        } finally {
            server.stop(0);
        }
    }
}
