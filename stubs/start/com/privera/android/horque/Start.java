// The start: launches HorqueApplication and HorqueActivity under Robolectric, with the native game's
// stand-in (ShadowNativeBindings), enough free storage and the billing stand-in bound. Each line on
// standard input is a request of the native game, "NAME arg..." (args: "text", 12, 12L, 1.5f,
// true, false), or "!result CODE [key=value...]", the answer of the activity last started for a
// result. After each line it prints what the native side got.
package com.privera.android.horque;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern TOKEN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");
    private static final Pattern PAIR = Pattern.compile("([^\\s=]+)=(" + TOKEN.pattern() + ")");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * A fresh native side and the device as the start gives it: enough free storage and the
     * billing service bound.
     */
    public static void prepareDevice() {
        ShadowNativeBindings.reset();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", StandInBillingService.class.getName()),
                Robolectric.setupService(StandInBillingService.class).onBind(null));
    }

    /** Creates, starts, resumes and focuses HorqueActivity, then runs the main looper. */
    public static ActivityController<HorqueActivity> launch(Intent intent) {
        ActivityController<HorqueActivity> controller =
                Robolectric.buildActivity(HorqueActivity.class, intent).setup().windowFocusChanged(true);
        settle();
        return controller;
    }

    /**
     * Runs the main looper until idle, due delayed messages included, and waits for the requests
     * that other threads are running to answer.
     */
    public static void settle() {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        int quiet = 0;
        while (quiet < 10) {
            int before = ShadowNativeBindings.calls().size();
            looper.runToEndOfTasks();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
            quiet = (looper.isIdle() && ShadowNativeBindings.calls().size() == before) ? quiet + 1 : 0;
        }
    }

    /** Sends a request of the native game, runs it, and gives what the native side got. */
    public static List<String> send(String name, Object... args) {
        NativeBindings.SendJavaMessage(name, args);
        settle();
        return ShadowNativeBindings.take();
    }

    /** Reads a value as the start's input gives it: "text", 12, 12L, 1.5f, true or false. */
    static Object parse(Matcher token) {
        if (token.group(1) != null) return token.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
        String word = token.group(2);
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        try {
            if (word.endsWith("L")) return Long.valueOf(word.substring(0, word.length() - 1));
            if (word.endsWith("f")) return Float.valueOf(word.substring(0, word.length() - 1));
            return Integer.valueOf(word);
        } catch (NumberFormatException e) {
            return word;
        }
    }

    /** Answers the activity last started for a result with a code and extras (key=value). */
    static void answer(Activity activity, String line) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("no activity is waiting for a result");
            return;
        }
        String[] words = line.trim().split("\\s+", 3);
        Intent data = new Intent();
        if (words.length > 2) {
            Matcher pair = PAIR.matcher(words[2]);
            while (pair.find()) {
                Matcher value = TOKEN.matcher(pair.group(2));
                value.find();
                Object parsed = parse(value);
                String key = pair.group(1);
                if (parsed instanceof Integer) data.putExtra(key, (Integer) parsed);
                else if (parsed instanceof Long) data.putExtra(key, (Long) parsed);
                else if (parsed instanceof Float) data.putExtra(key, (Float) parsed);
                else if (parsed instanceof Boolean) data.putExtra(key, (Boolean) parsed);
                else data.putExtra(key, (String) parsed);
            }
        }
        shadow.callOnActivityResult(started.requestCode, Integer.parseInt(words[1]), data);
    }

    @Test
    public void run() throws Exception {
        prepareDevice();
        ActivityController<HorqueActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            if (line.startsWith("!result")) {
                answer(controller.get(), line);
                settle();
            } else {
                Matcher token = TOKEN.matcher(line);
                token.find();
                String name = token.group();
                List<Object> args = new ArrayList<>();
                while (token.find()) args.add(parse(token));
                send(name, args.toArray()).forEach(System.out::println);
            }
            print();
        }
        controller.pause().stop().destroy();
        settle();
        print();
    }

    private static void print() {
        for (String call : ShadowNativeBindings.take()) {
            System.out.println(call);
        }
    }
}
