// Stand-in for Google Play services' Plus.AccountApi: the signed-in player's account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public class Account {
    public String getAccountName(GoogleApiClient client) {
        // The name comes from the Games player here, not from Plus.
        Player player = Games.Players.getCurrentPlayer(client);
        if (player == null) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return player.getAccountName();
    }
}
