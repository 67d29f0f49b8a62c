// Stand-in for Google Play services' GoogleApiClient: connected from sign-in until sign-out.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private volatile boolean mConnected;

    public void connect() { mConnected = true; }

    public void disconnect() { mConnected = false; }

    public boolean isConnected() { return mConnected; }
}
