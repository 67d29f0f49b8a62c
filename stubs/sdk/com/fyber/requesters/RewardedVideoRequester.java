// Stand-in for the Fyber SDK's RewardedVideoRequester: answers from the fill a test set (none by default),
// posted on the main looper; an available ad is an Intent for the video screen.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;

public class RewardedVideoRequester extends Requester {
    public static final String ACTION_VIDEO = "com.fyber.ads.SHOW_REWARDED_VIDEO";
    private static boolean sFill = false;
    private final RequestCallback mCallback;

    private RewardedVideoRequester(RequestCallback callback) { mCallback = callback; }

    public static RewardedVideoRequester create(RequestCallback callback) { return new RewardedVideoRequester(callback); }

    /** Whether the ad server has a rewarded video for the next requests. */
    public static void setFill(boolean fill) { sFill = fill; }

    public void request(Context context) {
        final boolean started = Fyber.isStarted(), fill = sFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!started)
                mCallback.onRequestError(RequestError.SDK_NOT_STARTED);
            else if (fill)
                mCallback.onAdAvailable(new Intent(ACTION_VIDEO).putExtra(AdFormat.EXTRA, AdFormat.REWARDED_VIDEO.name()));
            else
                mCallback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
        });
    }
}
