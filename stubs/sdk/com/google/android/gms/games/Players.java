// Stand-in for Google Play services' Games.Players: the current player while the client is connected.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? Games.player : null;
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        Player player = getCurrentPlayer(client);
        return player == null ? null : player.getPlayerId();
    }
}
