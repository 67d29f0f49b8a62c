/*
 * Drives HorqueActivity under Robolectric and checks what the game's native side would receive.
 * Each test sends Java messages or Android events and compares the recorded "native ..." and
 * "result ..." lines that ShadowNativeBindings collects, in order. launch() fakes device data,
 * starts the activity through Start and discards what start-up recorded; restore() puts back the
 * default time zone and the cached device ids that tests change. send and took settle pending
 * main-thread work before reading the record, so each assertion sees a complete list.
 */
package com.privera.android.horque;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * Captured when the test instance is built, so restore() can undo the zone change made in
     * deviceQueriesAnswer.
     */
    private final TimeZone zone = TimeZone.getDefault();
    ActivityController<HorqueActivity> c;
    HorqueActivity a;

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        // Reset to empty so an IMEI or device id filled by one test cannot reach another test's
        // empty GetDeviceId check.
        NativeBindings.imei = NativeBindings.deviceId = "";
    }

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        // deviceQueriesAnswer reads these back: the Android id as set, and the user name as the
        // account's part before the @.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid1");
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        // Set on the class before Start.launch so start-up already sees it.
        ReflectionHelpers.setStaticField(HorqueActivity.class, "sBootstrap", true);
        Start.prepareDevice();
        c = Start.launch(new Intent(Intent.ACTION_MAIN));
        a = c.get();
        // Drops everything start-up recorded, so each test's first took() holds only its own
        // calls.
        ShadowNativeBindings.take();
    }

    /**
     * Goes through the same entry the game uses for Java messages, then returns what that
     * produced.
     */
    static List<String> send(String name, Object... args) {
        NativeBindings.SendJavaMessage(name, args);
        return took();
    }

    static List<String> took() {
        // Settling first lets queued and delayed handlers run before the record is read and
        // emptied.
        Start.settle();
        return ShadowNativeBindings.take();
    }

    /**
     * Builds a MotionEvent from x,y pairs, one pointer per pair with ids from 0; e.g. 10,20,30,40
     * gives pointer 0 at 10,20 and pointer 1 at 30,40.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, p, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void key(View v, int code) {
        // Down then up, as a real key press arrives.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    // A device's WebView passes Back on to onKeyUp; Robolectric's WebView drops key events.
    static void back(WebView web) {
        web.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Counts the denial log lines for one permission, so a test can tell whether a denial was
     * logged again.
     */
    static long denials(String permission) {
        return ShadowLog.getLogsForTag("Horque").stream().filter(l -> l.msg.equals("User Denied permission: " + permission)).count();
    }

    @Test
    public void lifecycleSurfaceAndLowMemoryReachTheGame() {
        c.pause().stop();
        assertEquals(asList("native OnPause", "native OnStop"), took());
        c.restart().resume();
        assertEquals(asList("native OnRestart", "native OnStart", "native OnResume"), took());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.mViewGroup.getChildAt(0)).getFakeSurfaceHolder();
        // The resize is forwarded with its 640x480 size; destroying the surface arrives as a
        // change to 0 0.
        holder.emitSurfaceChanged(1, 640, 480);
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
        a.onLowMemory();
        // Level 10 is TRIM_MEMORY_RUNNING_LOW; both it and onLowMemory reach the game as
        // LOW_MEMORY.
        a.onTrimMemory(10);
        assertEquals(asList("native OnSurfaceChanged null 640 480", "native OnSurfaceChanged null 0 0",
                "native LOW_MEMORY", "native LOW_MEMORY"), took());
        c.pause().stop().destroy();
        assertEquals(asList("native OnPause", "native OnStop", "native OnDestroy"), took());
    }

    @Test
    public void touchesAndBackReachTheGame() {
        View view = a.mViewGroup.getChildAt(0);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // The second finger's index 1 goes into the action's pointer-index bits; only that
        // pointer, id 1, is reported as touching.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 30, 40));
        // One move event with two pointers becomes one TOUCH_MOVE per pointer.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
        key(a.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        // TOUCH_TOUCH ends with true for a finger going down and false for one lifting.
        assertEquals(asList("native TOUCH_TOUCH 10 20 0 true", "native TOUCH_TOUCH 30 40 1 true",
                "native TOUCH_MOVE 11 21 0", "native TOUCH_MOVE 31 41 1", "native TOUCH_TOUCH 31 41 1 false",
                "native TOUCH_TOUCH 11 21 0 false", "native TOUCH_BACK"), took());
    }

    @Test
    public void deviceQueriesAnswer() {
        assertEquals("aid1", NativeBindings.GetAndroidID());
        assertEquals("ann", NativeBindings.GetUserName());
        assertEquals(Build.VERSION.RELEASE, NativeBindings.GetOS());
        assertEquals("", NativeBindings.GetDeviceId());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", NativeBindings.GetMD5("abc"));
        assertEquals("0219e2f70fd952718097b6a19a33046c", NativeBindings.GetMD5("k7"));
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", NativeBindings.GetMD5("\u00e9"));
        // Each call makes a new id, so two calls differ.
        assertNotEquals(NativeBindings.GetUUID(), NativeBindings.GetUUID());
        assertFalse(NativeBindings.IsTablet());
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals("JST", NativeBindings.GetTimeZoneAbbreviation());

        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.totalMem = 3000;
        mem.availMem = 1000;
        mem.threshold = 1000;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        // Available is availMem and allocated is totalMem minus availMem: 3000 - 1000 = 2000;
        // availMem equal to threshold is asserted to count as low.
        assertEquals(1000L, (long) NativeBindings.GetAvailableMemory());
        assertEquals(2000L, (long) NativeBindings.GetAllocatedMemory());
        assertTrue(NativeBindings.IsAvailableMemoryLow());

        // READ_PHONE_STATE asked at start-up (code 200) and granted fills the IMEI and the device id.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35600");
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        a.RequestPermissions(phone, 200);
        assertArrayEquals(phone, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(phone);
        // The grant arrives under the start-up request code 200; only then are the IMEI and device
        // id filled.
        a.onRequestPermissionsResult(200, phone, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(a.HasPermission(phone[0]));
        assertEquals("35600", NativeBindings.GetIMEI());
        // The device id is the MD5 of the IMEI followed by the MAC string.
        assertEquals(NativeBindings.GetMD5("35600" + NativeBindings.GetDeviceMAC()), NativeBindings.GetDeviceId());
    }

    @Test
    public void messageQueueRunsKnownMessagesAndLogsUnknownOnes() {
        // Queued with a 300 ms delay; settling runs it, so its answer arrives alongside the
        // unknown message, which yields only a log line.
        HorqueActivity.SendMessage("CAN_LAUNCH_SMS", 300);
        assertEquals(asList("native CAN_DEVICE_LAUNCH_SMS false"), send("NO_SUCH_MESSAGE", 1, "x"));
        assertTrue(ShadowLog.getLogsForTag("Horque-MessageHandler").stream()
                .anyMatch(l -> l.msg.endsWith("*** Not consumed! *** - NO_SUCH_MESSAGE")));
    }

    @Test
    public void webBrowserAndInAppWebView() {
        assertEquals(emptyList(), send("LAUNCH_WEBBROWSER", "http://127.0.0.1/page"));
        // The external browser gets a plain VIEW intent and the game hears nothing.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/page", view.getDataString());

        assertEquals(emptyList(), send("LAUNCH_WEB_IN_APP", "http://127.0.0.1/news", "cb1"));
        // The in-app WebView is added as the last child, above the game surface.
        WebView web = (WebView) a.mViewGroup.getChildAt(a.mViewGroup.getChildCount() - 1);
        assertEquals("http://127.0.0.1/news", shadowOf(web).getLastLoadedUrl());
        back(web);
        // Closing with Back reports the quoted callback id and true for a load without errors, and
        // removes the view so only the surface is left.
        assertEquals(asList("native IN_APP_WEB_CLOSED \"cb1\" true"), took());
        assertEquals(1, a.mViewGroup.getChildCount());
    }

    @Test
    public void emailSmsAndWhatsApp() {
        send("LAUNCH_EMAILCLIENT", "ann@example.com", "Hi", "<b>Body</b>");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body was sent as HTML and arrives as text with its tags stripped.
        assertEquals("Body", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        c.pause().resume();
        // EMAIL_CLIENT_FINISHED is sent once, on the first resume after the client opened, before
        // OnResume.
        assertEquals(asList("native OnPause", "native EMAIL_CLIENT_FINISHED true", "native OnResume"), took());
        c.pause().resume();
        assertEquals(asList("native OnPause", "native OnResume"), took());

        assertEquals(asList("native CAN_DEVICE_LAUNCH_SMS false"), send("CAN_LAUNCH_SMS"));
        // CAN_LAUNCH_SMS answers from the telephony feature, so switching it on flips the answer.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertEquals(asList("native CAN_DEVICE_LAUNCH_SMS true"), send("CAN_LAUNCH_SMS"));
        send("LAUNCH_SMS", "Join me");
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals("Join me", sms.getStringExtra("sms_body"));

        // WhatsApp checks answer with a result line rather than a native call, and depend on
        // whether com.whatsapp is installed.
        assertEquals(asList("result false"), send("WHATSAPP_CAN_SEND_MESSAGE"));
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(a.getPackageManager()).installPackage(whatsApp);
        assertEquals(asList("result true"), send("WHATSAPP_CAN_SEND_MESSAGE"));
        send("WHATSAPP_SEND_MESSAGE", "Hello");
        Intent wa = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("Hello", wa.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void messageBoxPostsZeroForBreakAndOneForSkip() {
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < 2; i++) {
            send("SHOW_MESSAGEBOX", "Assert", "x != y");
            AlertDialog box = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("x != y", shadowOf(box).getMessage().toString());
            // The positive button posts result 0 and the negative posts 1, matching i; either
            // click also dismisses the box.
            box.getButton(buttons[i]).performClick();
            assertEquals(asList("result " + i), took());
            assertFalse(box.isShowing());
        }
    }

    @Test
    public void keyboardCompletesWithOkOrDone() {
        // Arguments are the starting text, the hint, the maximum length and a digits-only flag.
        send("SHOW_KEYBOARD", "Ann", "Your name", 10, false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("Your name", edit.getHint().toString());
        edit.getText().append("ie");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed text comes back in quotes, joined to the starting text.
        assertEquals(asList("native KEYBOARD_COMPLETED \"Annie\""), took());
        send("SHOW_KEYBOARD", "Bo", "", 10, false);
        edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The IME done action completes just like the OK button.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(asList("native KEYBOARD_COMPLETED \"Bo\""), took());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void idleTimerComplainFinishAndClipboard() {
        View view = a.mViewGroup.getChildAt(0);
        send("DISABLE_IDLE_TIMER", true);
        assertTrue(view.getKeepScreenOn());
        send("DISABLE_IDLE_TIMER", false);
        assertFalse(view.getKeepScreenOn());
        send("COMPLAIN", "Net", "No connection");
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        send("COPY_TO_CLIPBOARD", "code-123");
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", clip.getPrimaryClip().getItemAt(0).getText().toString());
        send("FINISH");
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    // The rules the jobs rest on.

    @Test
    public void keyboardFiltersLengthDigitsAndRefusedCharacters() {
        send("SHOW_KEYBOARD", "abcdef", "", 4, false);
        EditText edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Starting text longer than the limit of 4 is cut to its first 4 characters.
        assertEquals("abcd", edit.getText().toString());
        edit.setText("");
        // Each append carries one refused character and is dropped whole, x included, so only "ok"
        // remains.
        for (String bad : new String[]{"\\", "\"", "\u2022", "\u00a5", "\u00a3", "\u20ac", "\n", "\r"}) edit.getText().append("x" + bad);
        edit.getText().append("ok");
        assertEquals("ok", edit.getText().toString());
        send("SHOW_KEYBOARD", "", "", 5, true);
        edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // With the digits-only flag a letter key is ignored and a digit is kept.
        key(edit, KeyEvent.KEYCODE_A);
        key(edit, KeyEvent.KEYCODE_7);
        assertEquals("7", edit.getText().toString());
        assertEquals(EditorInfo.TYPE_CLASS_NUMBER, edit.getInputType() & EditorInfo.TYPE_MASK_CLASS);
    }

    @Test
    public void keyboardCancelsByButtonBackAndPause() {
        send("SHOW_KEYBOARD", "a", "", 5, false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(asList("native KEYBOARD_CANCELED"), took());
        send("SHOW_KEYBOARD", "a", "", 5, false);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).getView().requestFocus();
        // Back before the IME gets it cancels the keyboard and dismisses the dialog.
        dialog.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(asList("native KEYBOARD_CANCELED"), took());
        assertFalse(dialog.isShowing());
        send("SHOW_KEYBOARD", "a", "", 5, false);
        c.pause().resume().pause();
        // Pausing with the keyboard open cancels it before OnPause reaches the game; the later
        // resume and pause cancel nothing more.
        assertEquals(asList("native KEYBOARD_CANCELED", "native OnPause", "native OnResume", "native OnPause"), took());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void queueWaitsForDelaysFlushesDueOrAllAndRunsEachOnce() {
        HorqueActivity.SendMessage("CAN_LAUNCH_SMS", 500);
        shadowOf(Looper.getMainLooper()).idle();
        // FlushMessageHandler runs only messages whose delay has passed: nothing at 0 ms, the
        // message once after 500 ms, and the later settle finds nothing to repeat.
        NativeBindings.FlushMessageHandler();
        assertEquals(emptyList(), ShadowNativeBindings.take());
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        NativeBindings.FlushMessageHandler();
        assertEquals(asList("native CAN_DEVICE_LAUNCH_SMS false"), ShadowNativeBindings.take());
        assertEquals(emptyList(), took());
        HorqueActivity.SendMessage("CAN_LAUNCH_SMS", 60000);
        c.pause().stop().destroy();
        // Destroying the activity runs everything still queued, even a message due in 60 s, after
        // OnDestroy.
        assertEquals(asList("native OnPause", "native OnStop", "native OnDestroy", "native CAN_DEVICE_LAUNCH_SMS false"), took());
    }

    @Test
    public void argumentsKeepTheirIndexPastAnUnsupportedOne() {
        Bundle[] got = new Bundle[1];
        a.RegisterForMRBMessages(b -> { got[0] = b; return true; });
        // The plain Object at index 7 has no Bundle type and is skipped, but later arguments keep
        // their own index, so "last" is arg8.
        send("ARGS", "s", 7, 8L, 1.5f, 2.5d, true, new byte[]{9}, new Object(), "last");
        Bundle b = got[0];
        assertEquals("s", b.getString("arg0"));
        assertEquals(7, b.getInt("arg1"));
        assertEquals(8L, b.getLong("arg2"));
        assertEquals(1.5f, b.getFloat("arg3"), 0);
        assertEquals(2.5d, b.getDouble("arg4"), 0);
        assertTrue(b.getBoolean("arg5"));
        assertArrayEquals(new byte[]{9}, b.getByteArray("arg6"));
        assertFalse(b.containsKey("arg7"));
        assertEquals("last", b.getString("arg8"));
    }

    @Test
    public void inAppWebReportsALoadErrorOnlyForItsOwnView() {
        // Nothing loads under Robolectric, so this main-frame request and connect error are handed
        // straight to the view's client.
        WebResourceRequest main = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://127.0.0.1:1/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError refused = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
        for (boolean fail : new boolean[]{true, false}) {
            send("LAUNCH_WEB_IN_APP", "http://127.0.0.1:1/", "cb");
            WebView web = (WebView) a.mViewGroup.getChildAt(1);
            if (fail) shadowOf(web).getWebViewClient().onReceivedError(web, main, refused);
            back(web);
            // A main-frame load error turns the closing flag to false; without one it stays true.
            assertEquals(asList("native IN_APP_WEB_CLOSED \"cb\" " + !fail), took());
        }
    }

    @Test
    public void onResumeOnlyWhenResumedAndFocusedAndOnPauseOnce() {
        // OnResume needs both the resumed state and window focus, sent when the later of the two
        // arrives; OnPause follows only an OnResume, and focus changes while paused send nothing.
        c.pause();
        c.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(asList("native OnPause"), took());
        c.windowFocusChanged(false).resume();
        assertEquals(emptyList(), took());
        c.windowFocusChanged(true);
        assertEquals(asList("native OnResume"), took());
        c.pause().windowFocusChanged(false).resume().pause();
        assertEquals(asList("native OnPause"), took());
    }

    @Test
    public void permissionsAreUnknownThenGrantedOrDeniedAndAskedOnce() {
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        String[] accounts = {Manifest.permission.GET_ACCOUNTS};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(accounts);
        // HasPermission stays false until the permission is asked for, even when the system
        // already grants it.
        assertFalse(a.HasPermission(accounts[0]));
        // Asking for an already granted permission marks it granted without showing any request.
        a.RequestPermissions(accounts, 7);
        assertTrue(a.HasPermission(accounts[0]));
        assertEquals(null, shadowOf(a).getLastRequestedPermission());
        a.RequestPermissions(phone, 200);
        Object asked = shadowOf(a).getLastRequestedPermission();
        assertFalse(a.HasPermission(phone[0]));
        a.onRequestPermissionsResult(200, phone, new int[]{PackageManager.PERMISSION_DENIED});
        long denied = denials(phone[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(phone);
        // After a denial the same request shows nothing new, HasPermission stays false though the
        // system now grants it, the IMEI stays empty, and the denial is logged again, doubling the
        // count.
        a.RequestPermissions(phone, 200);
        assertEquals(asked, shadowOf(a).getLastRequestedPermission());
        assertFalse(a.HasPermission(phone[0]));
        assertEquals("", NativeBindings.GetIMEI());
        assertEquals(2 * denied, denials(phone[0]));
    }
}
