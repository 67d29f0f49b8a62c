// Stand-in for Google Play services' Status: a call's status code.
package com.google.android.gms.common.api;

public class Status {
    private final int mCode;

    public Status(int statusCode) { mCode = statusCode; }

    /** SUCCESS for a connected client, else SIGN_IN_REQUIRED. */
    public static Status of(GoogleApiClient client) {
        return new Status(client.isConnected() ? CommonStatusCodes.SUCCESS : CommonStatusCodes.SIGN_IN_REQUIRED);
    }

    public int getStatusCode() { return mCode; }

    public boolean isSuccess() { return mCode == CommonStatusCodes.SUCCESS; }

    @Override public String toString() { return "Status{statusCode=" + mCode + "}"; }
}
