// Stand-in for the Tapjoy SDK's TJVideoListener: events of a video being played.
package com.tapjoy;

public interface TJVideoListener {
    void onVideoStart();
    void onVideoComplete();
    void onVideoError(int statusCode);
}
