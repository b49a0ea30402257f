/*
 * Stores the video module's counters as public fields written from outside and read back unchanged
 * by getters. Its byte totals are long, unlike the audio module's int totals. HeartbeatExample
 * sets the RTT, the send total and the capturing flag here before a snapshot.
 */
package com.bribetix.api;

/**
 * Holds what the media engine writes of the video module.
 */
public class ExternalVideoModuleImpl extends ExternalVideoModule {

    /**
     * getRTT returns this; it is the one read that a caller holding only the abstract
     * ExternalVideoModule type can make.
     */
    public int mRTT;
    public int mBufferDuration;
    public long mTotalRecvBytes;
    public long mTotalSendBytes;
    public long mflowCtrlBytes;
    public long mEncodeDataSize;
    public int mRecvDataErrorTimes;
    public boolean mCapturing;

    @Override
    public int getRTT() {
        return mRTT;
    }

    public int getBufferDuration() {
        return mBufferDuration;
    }

    public long getTotalRecvBytes() {
        return mTotalRecvBytes;
    }

    public long getTotalSendBytes() {
        return mTotalSendBytes;
    }

    public long getflowCtrlBytes() {
        return mflowCtrlBytes;
    }

    public long getEncodeDataSize() {
        return mEncodeDataSize;
    }

    public int getRecvDataErrorTimes() {
        return mRecvDataErrorTimes;
    }

    public boolean isCapturing() {
        return mCapturing;
    }
}
