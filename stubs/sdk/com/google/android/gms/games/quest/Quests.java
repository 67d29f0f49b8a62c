// Stand-in for Google Play services' Games.Quests: the quests a test put in, claims, the quests screen as an Intent;
// claims and loads need a connected client.
package com.google.android.gms.games.quest;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class Quests {
    public interface LoadQuestsResult extends Result {
        QuestBuffer getQuests();
    }

    /** The player's quests (set by a test), and the "questId/milestoneId" claims of a connected client. */
    public final List<QuestEntity> quests = new ArrayList<>();
    public final List<String> claimed = new ArrayList<>();
    private volatile QuestUpdateListener mListener;

    public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
        mListener = listener;
    }

    public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
        return new Intent("com.google.android.gms.games.SHOW_QUESTS").putExtra("questSelectors", questSelectors);
    }

    public void claim(GoogleApiClient client, String questId, String milestoneId) {
        requireConnected(client);
        claimed.add(questId + "/" + milestoneId);
    }

    /** The quests whose state is one of the selectors. */
    public PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] questSelectors, int sortOrder, boolean forceReload) {
        requireConnected(client);
        final Status status = Status.of(client);
        final List<Quest> found = new ArrayList<>();
        for (QuestEntity quest : quests)
            for (int state : questSelectors)
                if (quest.getState() == state) found.add(quest);
        return new PendingResult<LoadQuestsResult>(new LoadQuestsResult() {
            public Status getStatus() { return status; }

            public QuestBuffer getQuests() { return new QuestBuffer(found); }
        });
    }

    /** Like the service's, a call on a disconnected client throws. */
    private static void requireConnected(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    /** The service reports a completed quest (called by a test): the registered listener hears it on the main looper. */
    public void complete(final Quest quest) {
        final QuestUpdateListener listener = mListener;
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onQuestCompleted(quest));
    }
}
