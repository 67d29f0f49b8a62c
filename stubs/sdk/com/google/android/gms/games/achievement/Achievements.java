// Stand-in for Google Play services' Games.Achievements: keeps the unlocked ids; the screen is an Intent.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class Achievements {
    /** Ids unlocked by a connected client, in order. */
    public final List<String> unlocked = new ArrayList<>();

    public void unlock(GoogleApiClient client, String id) {
        if (client.isConnected()) unlocked.add(id);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }
}
