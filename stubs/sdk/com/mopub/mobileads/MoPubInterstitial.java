// Stand-in for the MoPub SDK's MoPubInterstitial: loads from the fill a test set (none by default);
// a shown ad stays on screen until closeShown() closes it. Listener calls are posted on the main looper.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private static boolean sFill = false;
    private static MoPubInterstitial sShown = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener mListener;
    private boolean mReady = false;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    /** Whether the ad server has an ad for the next loads. */
    public static void setFill(boolean fill) { sFill = fill; }

    /** The user closes the ad on screen, if any. */
    public static void closeShown() {
        final MoPubInterstitial shown = sShown;
        sShown = null;
        if (shown != null && shown.mListener != null)
            shown.mHandler.post(() -> { if (shown.mListener != null) shown.mListener.onInterstitialDismissed(shown); });
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) { mListener = listener; }

    public void load() {
        final boolean fill = sFill;
        mHandler.post(() -> {
            if (mListener == null) return;
            if (fill) {
                mReady = true;
                mListener.onInterstitialLoaded(this);
            } else {
                mListener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public boolean isReady() { return mReady; }

    public void show() {
        if (!mReady) return;
        mReady = false;
        sShown = this;
        mHandler.post(() -> { if (mListener != null) mListener.onInterstitialShown(this); });
    }

    public void destroy() {
        mListener = null;
        mReady = false;
        if (sShown == this) sShown = null;
    }
}
