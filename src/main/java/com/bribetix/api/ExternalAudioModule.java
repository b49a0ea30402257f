/*
 * Gives one shared audio module, created lazily as ExternalAudioModuleImpl, and defines the
 * per-stream record that the heartbeat snapshots take.
 */
package com.bribetix.api;

/**
 * The audio module and the statistics that the media engine reports for it.
 */
public abstract class ExternalAudioModule {

    private static ExternalAudioModule mInstance;

    /**
     * Synchronized so that two first callers can't create two instances; callers cast the result
     * to the Impl to write its fields.
     */
    public static synchronized ExternalAudioModule getInstance() {
        if (mInstance == null) {
            mInstance = new ExternalAudioModuleImpl();
        }
        return mInstance;
    }

    /**
     * One remote audio stream as received; recvLength is the cumulative byte count.
     */
    public static class AudioStatistics {
        public int recvLength;
        public int lossRate;
        public int delayMs;
        public int bufferDuration;
        public int decodedLength;
        public int cartons;
        public int ssrc;
    }
}
