/*
 * Backs the conference API with public fields that are written from outside and read back
 * unchanged by plain getters.
 */
package com.bribetix.api;

/**
 * Holds what the SDK's signalling writes: the local video mute flag and the ids of the last signal
 * from the gateway and to it.
 */
public class EnterConfApiImpl extends EnterConfApi {

    public boolean mLocalVideoMuted;
    public long mLastGwToUeID;
    public long mLastUeToGwID;

    @Override
    public boolean localVideoMuted() {
        return mLocalVideoMuted;
    }

    public long lastGwToUeID() {
        return mLastGwToUeID;
    }

    public long lastUeToGwID() {
        return mLastUeToGwID;
    }
}
