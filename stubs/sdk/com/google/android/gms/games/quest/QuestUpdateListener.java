// Stand-in for Google Play services' QuestUpdateListener: hears a completed quest.
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {
    void onQuestCompleted(Quest quest);
}
