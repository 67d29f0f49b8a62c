/*
 * Covers deep links taken from the launch data, local notifications scheduled through
 * AlarmManager, install-referrer broadcasts, the back key and the JSON HTTP helper. Native output
 * is read from ShadowNativeBindings, where take() drains the recorded lines and calls() only peeks
 * at them. The HTTP test runs a local HttpServer whose handlers, installed by serve(), log each
 * request into the shared seen buffer and reply with a fixed status, body and optional encoding.
 * request() starts a call and waits until the completion line appears, or until any line appears
 * when the native side refuses data.
 */
package com.privera.android.horque;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fyber.receivers.InstallReferrerReceiver;
import com.kochava.android.tracker.ReferralCapture;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Calendar;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NetAndNotificationTest {
    @Test
    public void deepLinkComesFromTheLaunchDataAndIsReadOnce() {
        // Reading once first empties whatever an earlier launch left, since a read clears the
        // link.
        NativeBindings.GetDeepLinkString();
        Start.prepareDevice();
        Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("horque://open?x=1")));
        assertEquals("horque://open?x=1", NativeBindings.GetDeepLinkString());
        assertEquals("", NativeBindings.GetDeepLinkString());
    }

    @Test
    public void notificationsAreScheduledShownOpenTheGameAndClearedOnResume() {
        Start.prepareDevice();
        ActivityController<HorqueActivity> c = Start.launch(new Intent(Intent.ACTION_MAIN));
        HorqueActivity a = c.get();
        long before = System.currentTimeMillis();
        // Arguments are the message, a delay in seconds, notification id 7 and the link opened on
        // tap.
        NativeBindings.SendJavaMessage("APPEND_LOCAL_NOTIFICATION_SECONDS", new Object[]{"Come back", 3600, 7, "horque://gift"});
        // Time form: message, 1, hour 9, minute 30 and no link; the expected trigger is 09:30:00
        // the next day.
        NativeBindings.SendJavaMessage("APPEND_LOCAL_NOTIFICATION_TIME", new Object[]{"Daily", 1, 9, 30, ""});
        Start.settle();
        long after = System.currentTimeMillis();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        List<ScheduledAlarm> list = alarms.getScheduledAlarms();
        assertEquals(2, list.size());
        // The two alarms are told apart by their message extra.
        ScheduledAlarm seconds = null, time = null;
        for (ScheduledAlarm alarm : list) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            if ("Come back".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"))) seconds = alarm;
            else time = alarm;
        }
        // 3600 s is 3,600,000 ms after the send, bounded by the clock read before and after it.
        assertTrue(seconds.getTriggerAtMs() >= before + 3600000 && seconds.getTriggerAtMs() <= after + 3600000);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(before);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // Exact equality holds because the expected time has its seconds and milliseconds zeroed.
        assertEquals(tomorrow.getTimeInMillis(), time.getTriggerAtMs());
        assertEquals("Daily", shadowOf(time.operation).getSavedIntent().getStringExtra("message"));

        c.pause();
        // The alarm is fired while the activity is paused, and settle delivers its intent.
        alarms.fireAlarm(seconds);
        Start.settle();
        ShadowNotificationManager notes = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification n = notes.getNotification(7);
        assertEquals(1, notes.size());
        // Small icon, title and text are checked, then the tap intent must open this activity.
        assertEquals(R.drawable.notification, n.getSmallIcon().getResId());
        assertEquals("Horque", shadowOf(n).getContentTitle().toString());
        assertEquals("Come back", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(HorqueActivity.class.getName(), tap.getComponent().getClassName());

        // After resume, no notifications and no scheduled alarms remain.
        c.resume();
        assertEquals(0, notes.size());
        assertEquals(0, alarms.getScheduledAlarms().size());

        c.pause().stop().destroy();
        NativeBindings.GetDeepLinkString();
        // Relaunching with the tap intent makes its link the deep link, which can be read only
        // once.
        Start.launch(tap);
        assertEquals("horque://gift", NativeBindings.GetDeepLinkString());
        assertEquals("", NativeBindings.GetDeepLinkString());
    }

    @Test
    public void installReferrerReachesFyberAndKochavaAndBackReachesTheGame() {
        // Both referrer holders are static and cleared, so the values checked come only from this
        // broadcast.
        ReflectionHelpers.setStaticField(InstallReferrerReceiver.class, "sReferrer", null);
        ReferralCapture.lastReferrer = null;
        Start.prepareDevice();
        HorqueActivity a = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
        ShadowNativeBindings.take();
        // Broadcast carrying the referrer extra; settle delivers it to the registered receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        Start.settle();
        assertEquals("utm_source=test", InstallReferrerReceiver.getReferrer());
        assertEquals("utm_source=test", ReferralCapture.lastReferrer.getStringExtra("referrer"));

        // Back is forwarded to the game as a single TOUCH_BACK line.
        a.onBackPressed();
        assertEquals(asList("native TOUCH_BACK"), ShadowNativeBindings.take());
    }

    /**
     * Appended from server handler threads, hence the synchronized blocks; each request adds its
     * method, X-Game header, Content-Type and body, separated by spaces.
     */
    private static final StringBuilder seen = new StringBuilder();

    private static void serve(HttpServer server, String path, int status, byte[] body, String encoding) {
        server.createContext(path, ex -> {
            synchronized (seen) {
                seen.append(ex.getRequestMethod()).append(' ').append(ex.getRequestHeaders().getFirst("X-Game"))
                        .append(' ').append(ex.getRequestHeaders().getFirst("Content-Type"))
                        .append(' ').append(new String(ex.getRequestBody().readAllBytes()));
            }
            if (encoding != null) ex.getResponseHeaders().set("Content-Encoding", encoding);
            ex.sendResponseHeaders(status, body.length);
            // The response stream is closed here, which ends the exchange.
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
    }

    private static List<String> request(int tag, String server, String path, String method, String body) throws Exception {
        ShadowNativeBindings.take();
        // The server sees X-Game as "a:b", the part after the first colon.
        NativeBindings.HTTPSendJSONRequest(tag, server, path, method, body.getBytes(), new String[]{"X-Game:a:b", "NoColon"});
        // Polls for up to 10 s in 20 ms steps for a completion line, or for any line once
        // acceptPostData is false.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<String> calls = ShadowNativeBindings.calls();
            if (!calls.isEmpty() && (calls.get(calls.size() - 1).startsWith("native HTTPPostComplete")
                    || !ShadowNativeBindings.acceptPostData)) break;
        }
        // The extra 300 ms lets late lines land before take, so a stray line makes the equality
        // checks fail.
        Thread.sleep(300);
        return ShadowNativeBindings.take();
    }

    @Test
    public void httpRequestsStreamTheBodyAndReportTheStatus() throws Exception {
        Start.prepareDevice();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) { gz.write("zipped text".getBytes()); }
        byte[] big = new byte[20000];
        java.util.Arrays.fill(big, (byte) 'a');
        serve(server, "/echo", 200, "got it".getBytes(), null);
        serve(server, "/missing", 404, "no such".getBytes(), null);
        serve(server, "/zip", 200, zipped.toByteArray(), "gzip");
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) { out.write("deflated".getBytes()); }
        serve(server, "/deflate", 200, deflated.toByteArray(), "deflate");
        serve(server, "/big", 200, big, null);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // 6 is the byte length of "got it", false the error flag and 200 the status.
            assertEquals(asList("native HTTPPostData 1 \"got it\" 6", "native HTTPPostComplete 1 false 200"),
                    request(1, url, "echo", "POST", "{\"k\":1}"));
            // POST sends the JSON body with an application/json content type.
            assertEquals("POST a:b application/json {\"k\":1}", seen.toString());
            seen.setLength(0);
            request(2, url, "echo", "GET", "ignored");
            // GET sends no body and no Content-Type, so the log shows null and an empty body.
            assertEquals("GET a:b null ", seen.toString());
            assertEquals(asList("native HTTPPostData 3 \"no such\" 7", "native HTTPPostComplete 3 false 404"),
                    request(3, url, "missing", "POST", "{}"));
            // Gzip and deflate bodies arrive decoded; 11 and 8 are the decoded lengths.
            assertEquals(asList("native HTTPPostData 4 \"zipped text\" 11", "native HTTPPostComplete 4 false 200"),
                    request(4, url, "zip", "GET", ""));
            assertEquals(asList("native HTTPPostData 4 \"deflated\" 8", "native HTTPPostComplete 4 false 200"),
                    request(4, url, "deflate", "GET", ""));

            // 20000 bytes come as several data lines of at most 8192 each, for example 8192 + 8192
            // + 3616, followed by the completion line.
            List<String> chunks = request(5, url, "big", "GET", "");
            int total = 0;
            for (String line : chunks.subList(0, chunks.size() - 1)) {
                int size = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
                assertTrue(line.startsWith("native HTTPPostData 5 \"aaa") && size <= 8192);
                total += size;
            }
            assertTrue(chunks.size() >= 4);
            assertEquals(20000, total);
            assertEquals("native HTTPPostComplete 5 false 200", chunks.get(chunks.size() - 1));

            ShadowNativeBindings.acceptPostData = false;
            // When the native side refuses data, only the first chunk is delivered and no
            // completion follows.
            List<String> refused = request(6, url, "big", "GET", "");
            assertEquals(1, refused.size());
            assertTrue(refused.get(0).startsWith("native HTTPPostData 6 \"aaa"));
        } finally {
            server.stop(0);
        }
        // Restored outside the try, so the error cases below get normal delivery.
        ShadowNativeBindings.acceptPostData = true;
        // Nothing listens on the stopped server's port: the request ends as an error.
        assertEquals(asList("native HTTPPostComplete 7 true 0"), request(7, url, "echo", "POST", "{}"));

        // A malformed address is reported as an error, and a connection that times out as 703.
        assertEquals(asList("native HTTPPostComplete 9 true 0"), request(9, "no scheme", "echo", "GET", ""));
        // The factory can be set only once per JVM; it returns null for every other protocol, so
        // those keep their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("slow") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new HttpURLConnection(u) {
                    // connect always throws SocketTimeoutException, which the helper reports as
                    // 703.
                    @Override public void connect() throws IOException { throw new SocketTimeoutException("Read timed out"); }
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                };
            }
        });
        // The timeout ends with the error flag true and status 703.
        assertEquals(asList("native HTTPPostComplete 8 true 703"), request(8, "slow://127.0.0.1", "echo", "GET", ""));
    }
}
