/*
 * Stores the audio module's counters and flags as public fields written from outside, with getters
 * that return them unchanged. The scalars start at zero or false, which is also what they read
 * before any write, except the mic scale. The three per-uid maps are read through
 * LongSparseArray.get with a default, so no user needs an entry until a value differs from that
 * default. Nothing here is synchronized, so a reader sees whatever was written last.
 */
package com.bribetix.api;

import android.util.LongSparseArray;

import java.util.ArrayList;

/**
 * Holds what the media engine writes of the audio module. Per-uid values are keyed by uid; a uid
 * that isn't held reads as volume scale 1, not muted and level sum 0.
 */
public class ExternalAudioModuleImpl extends ExternalAudioModule {

    public int mTotalSendBytes;
    public int mTotalRecvBytes;
    public int mRTT;
    public int mCaptureDataSize;
    public int mEncodeDataSize;
    public int mAudioFractionLost;
    public boolean mLocalMuted;
    public int mUserErrorTimes;
    public long mMaxErrorUserid;
    public int mDataErrorTimes;
    public int mSizeOfMuteAudioPlayed;
    public boolean mAllRemoteAudioMuted;
    /**
     * getSpeakers returns this same list, so a caller that changes it changes the module's;
     * HeartbeatExample clears and refills it in place.
     */
    public ArrayList<Long> mSpeakers = new ArrayList<>();
    public boolean mCapturing;
    /**
     * Starts at 1, the same neutral scale that GetRemoteVolumeScale gives a uid with no entry.
     */
    public float mMicVolumeScale = 1f;
    public boolean mRecordMixing;
    public boolean mPlayMixing;
    public boolean mFilePlaying;
    /**
     * Created with the module, so the getter returns this one object, whose three sums start at 0.
     */
    public LocalAudioLevelSum mlSpeechInputLevelSum = new LocalAudioLevelSum();
    public int mLocalSsrc;
    public LongSparseArray<Float> mRemoteVolumeScale = new LongSparseArray<>();
    public LongSparseArray<Boolean> mRemoteAudioMutedByMyself = new LongSparseArray<>();
    public LongSparseArray<Long> mRemoteLevelRangeSum = new LongSparseArray<>();

    public int getTotalSendBytes() {
        return mTotalSendBytes;
    }

    public int getTotalRecvBytes() {
        return mTotalRecvBytes;
    }

    public int getRTT() {
        return mRTT;
    }

    public int getCaptureDataSzie() {
        return mCaptureDataSize;
    }

    public int getEncodeDataSize() {
        return mEncodeDataSize;
    }

    public int getAudioFractionLost() {
        return mAudioFractionLost;
    }

    public boolean IsLocalMuted() {
        return mLocalMuted;
    }

    public int getUserErrorTimes() {
        return mUserErrorTimes;
    }

    public long getMaxErrorUserid() {
        return mMaxErrorUserid;
    }

    public int getDataErrorTimes() {
        return mDataErrorTimes;
    }

    public int getSizeOfMuteAudioPlayed() {
        return mSizeOfMuteAudioPlayed;
    }

    public boolean IsAllRemoteAudioMuted() {
        return mAllRemoteAudioMuted;
    }

    public ArrayList<Long> getSpeakers() {
        return mSpeakers;
    }

    public boolean isCapturing() {
        return mCapturing;
    }

    public float GetMicVolumeScale() {
        return mMicVolumeScale;
    }

    public boolean RecordMixing() {
        return mRecordMixing;
    }

    public boolean PlayMixing() {
        return mPlayMixing;
    }

    public boolean FilePlaying() {
        return mFilePlaying;
    }

    public LocalAudioLevelSum getlSpeechInputLevelSum() {
        return mlSpeechInputLevelSum;
    }

    public int getLocalSsrc() {
        return mLocalSsrc;
    }

    public float GetRemoteVolumeScale(long uid) {
        // A uid with no entry gets 1f, so an unknown user is treated as unscaled.
        return mRemoteVolumeScale.get(uid, 1f);
    }

    public boolean RemoteAudioMutedByMyself(long uid) {
        // A uid with no entry reads false, so a user counts as muted by myself only after an
        // explicit true is put.
        return mRemoteAudioMutedByMyself.get(uid, false);
    }

    public long GetRemoteLevelRangeSum(long uid) {
        return mRemoteLevelRangeSum.get(uid, 0L);
    }

    /**
     * The local speech input levels summed over the interval: before and after processing, and
     * in all.
     */
    public static class LocalAudioLevelSum {
        public long preLevelSum;
        public long afterLevelSum;
        public long levelSum;
    }
}
