/*
 * Drives the report builder the way a heartbeat would, and doubles as the fixture that the builder
 * test reuses. fillHostState writes the singletons and the statistics objects, snapshot hands them
 * to genClientJsonLog, and growCounters adds one interval's worth to every counter that the report
 * turns into a rate or a delta. The order matters: state first, then a snapshot that sets the
 * baselines, then growth, then a second snapshot; the rates in the first snapshot read 0.
 */
package com.bribetix.library;

import android.util.LongSparseArray;

import com.bribetix.api.EnterConfApi;
import com.bribetix.api.EnterConfApiImpl;
import com.bribetix.api.ExternalAudioModule;
import com.bribetix.api.ExternalAudioModuleImpl;
import com.bribetix.api.ExternalVideoModule;
import com.bribetix.api.ExternalVideoModuleImpl;
import com.bribetix.utils.ReportLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the heartbeat component as the SDK's heartbeat loop does, under Robolectric as the
 * Android host: it fills the state that the SDK's engine and signalling would write, takes a
 * snapshot, waits the interval, grows the byte counts, takes another and prints the report.
 * Run it with: mvn -B -q test -Dtest=HeartbeatExample
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatExample {

    static final int INTERVAL = 2; // seconds
    /**
     * LOCAL_UID has a device but no entry in the received-statistics maps; UID_A has a device and
     * muted video, and UID_B has muted audio.
     */
    static final long LOCAL_UID = 1000;
    static final long UID_A = 1001;
    static final long UID_B = 1002;

    final ReportLogger reportLogger = new ReportLogger();
    final ExternalVideoModule.LocalVideoStatistics localVideo = new ExternalVideoModule.LocalVideoStatistics();
    final LongSparseArray<ExternalAudioModule.AudioStatistics> audioStats = new LongSparseArray<>();
    final LongSparseArray<ExternalVideoModule.VideoStatistics> videoStats = new LongSparseArray<>();

    /**
     * The host's part: this process's id, and what the engine and signalling would have written.
     */
    void fillHostState() {
        // Makes android.os.Process.myPid() under Robolectric return the real JVM pid, so anything
        // that picks this process by that pid finds it.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        GlobalConfig.mLocalSession = "session-1";
        GlobalConfig.mLocalRole = 2;
        GlobalConfig.mPhoneNetType = LocalSDKConstants.PHONE_NETWORK_3G;

        GlobalHolder holder = GlobalHolder.getInstance();
        holder.mUserDefaultDevice.put(LOCAL_UID, new UserDeviceConfig("cam-1000", 640, 480));
        holder.mUserDefaultDevice.put(UID_A, new UserDeviceConfig("cam-1001", 1280, 720));
        holder.mVideoMuted.put(UID_A, true);
        holder.mAudioMuted.put(UID_B, true);

        // The casts hold because getInstance creates the Impl classes, which expose the fields
        // that the abstract types don't.
        EnterConfApiImpl conf = (EnterConfApiImpl) EnterConfApi.getInstance();
        conf.mLastGwToUeID = 17;
        conf.mLastUeToGwID = 18;

        ExternalVideoModuleImpl video = (ExternalVideoModuleImpl) ExternalVideoModule.getInstance();
        video.mRTT = 40;
        video.mTotalSendBytes = 300000;
        video.mCapturing = true;

        ExternalAudioModuleImpl audio = (ExternalAudioModuleImpl) ExternalAudioModule.getInstance();
        audio.mTotalSendBytes = 100000;
        audio.mAudioFractionLost = 4096;
        // Cleared first because the audio singleton outlives each test, so repeated fills would
        // add the uids again; the report lists them as [1001,1002,].
        audio.mSpeakers.clear();
        audio.mSpeakers.add(UID_A);
        audio.mSpeakers.add(UID_B);

        reportLogger.videoReconnect.put("gateway", 1);
        reportLogger.audioReconnect.put("gateway", 2);

        localVideo.V_VBR = 1536000;
        localVideo.V_RBR = 1000000;
        localVideo.V_SENDFRACTIONLOST = 64;
        localVideo.V_SENDBYTES = 300000;

        audioStats.put(UID_A, audioStatistics(50000));
        audioStats.put(UID_B, audioStatistics(20000));
        // Each uid's delays start at its own values (A at 1000 and 200, B at 10 and 5); only their
        // growth is reported.
        videoStats.put(UID_A, videoStatistics(1000, 200));
        videoStats.put(UID_B, videoStatistics(10, 5));
    }

    /**
     * What the engine's counters grow by over one interval.
     */
    void growCounters() {
        ((ExternalAudioModuleImpl) ExternalAudioModule.getInstance()).mTotalSendBytes += 25600;
        ((ExternalVideoModuleImpl) ExternalVideoModule.getInstance()).mTotalSendBytes += 384000;
        // Kept equal to the video module's send total; 384000 bytes over 2 s is 384000 * 8 / 1024
        // / 2 = 1500 kbps.
        localVideo.V_SENDBYTES += 384000;
        audioStats.get(UID_A).recvLength += 12800;
        audioStats.get(UID_B).recvLength += 6400;
        // Adds 128000 bytes and the delay growth that the second snapshot reports: A 300 and 40
        // (340 in all), B 50 and 20 (70).
        grow(videoStats.get(UID_A), 300, 40);
        grow(videoStats.get(UID_B), 50, 20);
    }

    void snapshot(TTTReportLoggerBuilder builder) {
        builder.genClientJsonLog(INTERVAL, "app-1", "room-1", LOCAL_UID, "conn-1", reportLogger,
                audioStats, localVideo, videoStats);
    }

    @Test
    public void run() throws InterruptedException {
        fillHostState();
        TTTReportLoggerBuilder builder = new TTTReportLoggerBuilder();
        // This snapshot only sets the baselines, so its rates are 0.
        snapshot(builder);
        Thread.sleep(INTERVAL * 1000L);
        growCounters();
        snapshot(builder);
        System.out.println(builder.reportClientJsonLog(5));
        // Ends the builder's background CPU reader, and the top process that it keeps running.
        builder.clearResource();
    }

    private static ExternalAudioModule.AudioStatistics audioStatistics(int recvLength) {
        ExternalAudioModule.AudioStatistics statistics = new ExternalAudioModule.AudioStatistics();
        statistics.recvLength = recvLength;
        statistics.lossRate = 1638;
        return statistics;
    }

    private static ExternalVideoModule.VideoStatistics videoStatistics(int lostDelay, int rDelay) {
        ExternalVideoModule.VideoStatistics statistics = new ExternalVideoModule.VideoStatistics();
        statistics.recvBitrate = 512000;
        statistics.recvSize = 100000;
        statistics.lostDelay = lostDelay;
        statistics.rDelay = rDelay;
        return statistics;
    }

    private static void grow(ExternalVideoModule.VideoStatistics statistics, int lostDelay, int rDelay) {
        statistics.recvSize += 128000;
        statistics.lostDelay += lostDelay;
        statistics.rDelay += rDelay;
    }
}
