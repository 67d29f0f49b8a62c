// Stand-in for Google Play services' Player: the signed-in player a test put in Games.player.
package com.google.android.gms.games;

public class Player {
    private final String mId;
    private final String mName;
    private final String mAccountName;

    public Player(String playerId, String displayName, String accountName) {
        mId = playerId;
        mName = displayName;
        mAccountName = accountName;
    }

    public String getPlayerId() { return mId; }

    public String getDisplayName() { return mName; }

    /** The player's Google account (what Plus.AccountApi answers). */
    public String getAccountName() { return mAccountName; }
}
