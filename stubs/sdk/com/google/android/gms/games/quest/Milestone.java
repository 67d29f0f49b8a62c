// Stand-in for Google Play services' quest Milestone: its reward data.
package com.google.android.gms.games.quest;

public class Milestone {
    private final byte[] mReward;

    public Milestone(byte[] completionRewardData) { mReward = completionRewardData; }

    public byte[] getCompletionRewardData() { return mReward; }
}
