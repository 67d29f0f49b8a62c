// Stand-in for the native game: a Robolectric shadow of NativeBindings' native methods. It keeps
// every call it gets, in order, as the line the start prints; IsDevServer, IsConsumable and
// HTTPPostData answer what a test or the start set.
package com.privera.android.horque;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replaces NativeBindings' native methods under Robolectric by recording each intercepted call as
 * one text line in a shared static list, "native NAME args" or just "result args" for
 * PostNativeResult and for a SendNativeMessage named "result". calls() returns a copy of that
 * list, and take() returns a copy and then empties it. IsDevServer, IsConsumable and HTTPPostData
 * return the three static flags instead, and HTTPPostData also records its call. reset() empties
 * the list and sets the flags back to false, false and true.
 */
@Implements(NativeBindings.class)
public class ShadowNativeBindings {
    public static volatile boolean devServer = false;
    public static volatile boolean consumable = false;
    public static volatile boolean acceptPostData = true;
    private static final List<String> calls = new ArrayList<>();

    @Resetter
    public static synchronized void reset() {
        calls.clear();
        devServer = false;
        consumable = false;
        acceptPostData = true;
    }

    /** Every call so far, in order, one line each. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls since the last take, which are then forgotten. */
    public static synchronized List<String> take() {
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    static synchronized void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name.equals("result") ? "result" : "native " + name);
        for (Object arg : args) {
            line.append(' ').append(format(arg));
        }
        calls.add(line.toString());
    }

    /** Prints a value the way the start reads one: "text", 12, 12L, 1.5f, true, [a, b]. */
    static String format(Object arg) {
        if (arg == null) return "null";
        if (arg instanceof String) return '"' + ((String) arg).replace("\0", "\\0") + '"';
        if (arg instanceof Long) return arg + "L";
        if (arg instanceof Float) return arg + "f";
        if (arg instanceof byte[]) return '"' + new String((byte[]) arg) + '"';
        if (arg instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object item : (Object[]) arg) items.add(format(item));
            return items.toString();
        }
        if (arg instanceof Integer || arg instanceof Boolean || arg instanceof Double) return arg.toString();
        return arg.getClass().getSimpleName();
    }

    @Implementation protected static void SetAssetManager(AssetManager am) { record("SetAssetManager", am); }
    @Implementation protected static void PostNativeResult(Object results) { record("result", results); }
    @Implementation protected static void OnCreate(Activity activity) { record("OnCreate", activity); }
    @Implementation protected static void OnStart() { record("OnStart"); }
    @Implementation protected static void OnResume() { record("OnResume"); }
    @Implementation protected static void OnSurfaceChanged(Surface surface, int width, int height) { record("OnSurfaceChanged", surface, width, height); }
    @Implementation protected static void OnPause() { record("OnPause"); }
    @Implementation protected static void OnStop() { record("OnStop"); }
    @Implementation protected static void OnDestroy() { record("OnDestroy"); }
    @Implementation protected static void OnRestart() { record("OnRestart"); }

    @Implementation
    protected static void SendNativeMessage(String message, Object... args) {
        record(message, args);
    }

    @Implementation protected static boolean IsDevServer() { return devServer; }
    @Implementation protected static boolean IsConsumable(String sku) { return consumable; }

    @Implementation
    protected static boolean HTTPPostData(int curlObject, byte[] data, int size) {
        record("HTTPPostData", curlObject, Arrays.copyOf(data, size), size);
        return acceptPostData;
    }

    @Implementation
    protected static void HTTPPostComplete(int curlObject, boolean result, int responseCode) {
        record("HTTPPostComplete", curlObject, result, responseCode);
    }

    @Implementation
    protected static void GoogleGameServicesQuestComplete(String questId, String description) {
        record("GoogleGameServicesQuestComplete", questId, description);
    }

    @Implementation
    protected static void GoogleGameServicesSignedIn(String playerID, String playerName) {
        record("GoogleGameServicesSignedIn", playerID, playerName);
    }

    @Implementation protected static void GoogleGameServicesSignedOut() { record("GoogleGameServicesSignedOut"); }

    @Implementation
    protected static void GoogleGameServicesPic(long googleServicesCallback, String scriptObject, String friendId, String imagePath) {
        record("GoogleGameServicesPic", googleServicesCallback, scriptObject, friendId, imagePath);
    }

    @Implementation
    protected static void GoogleGameServicesFriendsList(long googleServicesCallback, String scriptObject, String error, String[] friendIds, String[] displayNames, String[] pictureUrls) {
        record("GoogleGameServicesFriendsList", googleServicesCallback, scriptObject, error, friendIds, displayNames, pictureUrls);
    }
}
