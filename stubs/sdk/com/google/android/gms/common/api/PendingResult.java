// Stand-in for Google Play services' PendingResult: delivers its answer on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) { mResult = result; }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
    }

    /** The transform runs only on a successful answer. */
    public void then(final ResultTransform<? super R, ?> transform) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mResult.getStatus().isSuccess()) transform.onSuccess(mResult);
        });
    }
}
