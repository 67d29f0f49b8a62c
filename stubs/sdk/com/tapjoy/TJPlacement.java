// Stand-in for the Tapjoy SDK's TJPlacement: a request succeeds, and has content only when a test put some
// in for that placement's name; shown content plays through (video events for video content) and closes.
// Listener calls are posted on the main looper.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TJPlacement {
    private static final Map<String, Boolean> sContent = new HashMap<String, Boolean>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mName;
    private final TJPlacementListener mListener;
    private boolean mReady = false;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    /** The ad server has content for the placement of this name from now on; video or not. */
    public static void putContent(String name, boolean video) { sContent.put(name, video); }

    public static void clearContent() { sContent.clear(); }

    public String getName() { return mName; }

    public void requestContent() {
        if (!Tapjoy.isConnected()) {
            mHandler.post(() -> mListener.onRequestFailure(this, new TJError("not connected")));
            return;
        }
        final boolean content = sContent.containsKey(mName);
        mHandler.post(() -> {
            mListener.onRequestSuccess(this);
            if (content) {
                mReady = true;
                mListener.onContentReady(this);
            }
        });
    }

    public boolean isContentReady() { return mReady; }

    public void showContent() {
        if (!mReady) return;
        mReady = false;
        final boolean video = Boolean.TRUE.equals(sContent.get(mName));
        mHandler.post(() -> {
            mListener.onContentShow(this);
            TJVideoListener videoListener = Tapjoy.sVideoListener;
            if (video && videoListener != null) {
                videoListener.onVideoStart();
                videoListener.onVideoComplete();
            }
            mListener.onContentDismiss(this);
        });
    }
}
