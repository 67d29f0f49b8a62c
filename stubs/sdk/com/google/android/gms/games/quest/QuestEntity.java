// Stand-in for Google Play services' QuestEntity: a quest as the quests screen hands it back.
package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestEntity implements Quest, Parcelable {
    private final String mId;
    private final int mState;
    private final long mStart;
    private final Milestone mMilestone;

    public QuestEntity(String questId, int state, long startTimestamp, Milestone currentMilestone) {
        mId = questId;
        mState = state;
        mStart = startTimestamp;
        mMilestone = currentMilestone;
    }

    public String getQuestId() { return mId; }

    public int getState() { return mState; }

    public long getStartTimestamp() { return mStart; }

    public Milestone getCurrentMilestone() { return mMilestone; }

    public int describeContents() { return 0; }

    /**
     * Parcels only id, state, start time and reward data; the service's QuestEntity also carries
     * name, description, game and more.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeInt(mState);
        out.writeLong(mStart);
        out.writeByteArray(mMilestone.getCompletionRewardData());
    }

    public static final Creator<QuestEntity> CREATOR = new Creator<QuestEntity>() {
        public QuestEntity createFromParcel(Parcel in) {
            return new QuestEntity(in.readString(), in.readInt(), in.readLong(), new Milestone(in.createByteArray()));
        }

        public QuestEntity[] newArray(int size) { return new QuestEntity[size]; }
    };
}
