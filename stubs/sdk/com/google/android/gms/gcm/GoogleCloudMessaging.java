// Stand-in for Google Play services' GoogleCloudMessaging: register answers the id a test put in for the sender, else an error.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {
    /** Registration ids by sender id (set by a test). */
    public static final Map<String, String> registrationIds = new ConcurrentHashMap<>();

    public static GoogleCloudMessaging getInstance(Context context) { return new GoogleCloudMessaging(); }

    public String register(String... senderIds) throws IOException {
        String id = registrationIds.get(String.join(",", senderIds));
        if (id == null) throw new IOException("SERVICE_NOT_AVAILABLE");
        return id;
    }
}
