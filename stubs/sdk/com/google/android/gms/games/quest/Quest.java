// Stand-in for Google Play services' Quest: id and current milestone.
package com.google.android.gms.games.quest;

public interface Quest {
    String getQuestId();

    Milestone getCurrentMilestone();
}
