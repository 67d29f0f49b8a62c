// Stand-in for Google Play services' ResultTransform: runs on a successful answer.
package com.google.android.gms.common.api;

public abstract class ResultTransform<R extends Result, S extends Result> {
    public abstract PendingResult<S> onSuccess(R result);
}
