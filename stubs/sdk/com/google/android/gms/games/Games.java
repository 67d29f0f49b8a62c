// Stand-in for Google Play services' Games: its APIs, and the player a sign-in gets (put in by a test).
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;

public final class Games {
    /** The player who signs in (set by a test); with none, sign-in fails. */
    public static volatile Player player;

    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Events Events = new Events();
    public static final Quests Quests = new Quests();
}
