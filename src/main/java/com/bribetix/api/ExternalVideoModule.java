/*
 * Gives one shared video module, created lazily as ExternalVideoModuleImpl, whose only abstract
 * read is the round-trip time. It also defines the records for the sent local stream and for each
 * received remote stream; a heartbeat snapshot takes one LocalVideoStatistics and a uid-keyed map
 * of VideoStatistics, as HeartbeatExample builds them.
 */
package com.bribetix.api;

/**
 * The video module and the statistics that the media engine reports for it.
 */
public abstract class ExternalVideoModule {

    private static ExternalVideoModule mInstance;

    /**
     * Synchronized lazy creation; callers cast the result to ExternalVideoModuleImpl to set its
     * fields.
     */
    public static synchronized ExternalVideoModule getInstance() {
        if (mInstance == null) {
            mInstance = new ExternalVideoModuleImpl();
        }
        return mInstance;
    }

    public abstract int getRTT();

    /**
     * The local video stream as sent.
     */
    public static class LocalVideoStatistics {
        public int V_SSRC;
        public int V_VBR;
        public int V_RBR;
        public int V_FPS;
        public long V_SENDBYTES;
        public int V_SENDCOUNT;
        public int V_SENDFRACTIONLOST;
        public int V_RTT;
    }

    /**
     * One remote video stream as received.
     */
    public static class VideoStatistics {
        public int ssrc;
        public int recvBitrate;
        public long recvSize;
        public int recvFrames;
        public int lostRate;
        public int jitter;
        public int rDelay;
        public int lostDelay;
        public int recvFramerate;
        public int delayMS;
        public int bufferDuration;
        public int fractionLost;
    }
}
