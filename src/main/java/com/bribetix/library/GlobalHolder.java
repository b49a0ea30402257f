/*
 * Keeps per-uid device and mute maps in one eager singleton, whose public maps callers fill
 * directly while the getters read them with defaults. A uid with no entry reads as not muted and
 * as a null device. In the tests uid B has no device, and its received video reports a null RECVID
 * and a width of 0.
 */
package com.bribetix.library;

import android.util.LongSparseArray;

/**
 * Per-uid state of the conference, keyed by uid, as the SDK's signalling writes it.
 */
public class GlobalHolder {

    private static final GlobalHolder INSTANCE = new GlobalHolder();

    public LongSparseArray<UserDeviceConfig> mUserDefaultDevice = new LongSparseArray<>();
    public LongSparseArray<Boolean> mVideoMuted = new LongSparseArray<>();
    public LongSparseArray<Boolean> mAudioMuted = new LongSparseArray<>();

    public static GlobalHolder getInstance() {
        return INSTANCE;
    }

    /**
     * The uid's device, or null when none is held.
     */
    public UserDeviceConfig getUserDefaultDevice(long uid) {
        return mUserDefaultDevice.get(uid);
    }

    public boolean isVideoMuted(long uid) {
        return mVideoMuted.get(uid, false);
    }

    public boolean isAudioMuted(long uid) {
        return mAudioMuted.get(uid, false);
    }
}
