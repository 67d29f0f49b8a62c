// Stand-in for Google Play services' Games.Events: keeps each event's count.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Events {
    /** Each event's total from a connected client's increments. */
    public final Map<String, Integer> counts = new HashMap<>();

    public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
        if (client.isConnected()) counts.merge(eventId, incrementAmount, Integer::sum);
    }
}
