// Stand-in for Google Play services' QuestBuffer: the quests a load found.
package com.google.android.gms.games.quest;

import java.util.List;

public class QuestBuffer {
    private final List<Quest> mQuests;

    public QuestBuffer(List<Quest> quests) { mQuests = quests; }

    public int getCount() { return mQuests.size(); }

    public void close() { }
}
