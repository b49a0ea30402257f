/*
 * Collects one snapshot per call of the local and remote audio and video statistics, device facts
 * and CPU and memory use, then turns queued snapshots into a JSON heartbeat string.
 * genClientJsonLog fills a fresh InfoBean through five builder methods in a fixed order and queues
 * it. reportClientJsonLog drains up to a given number of queued snapshots and converts each
 * through initJsonString and its add* helpers. The builders share per-uid and last-value caches
 * that turn cumulative counters into per-interval deltas, so each call depends on the one before
 * it. On Android N and later a background MyCpuCalc thread keeps mAppUseCpu current, and
 * clearResource stops it.
 */
package com.bribetix.library;

import android.os.Build;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.bribetix.api.EnterConfApi;
import com.bribetix.api.EnterConfApiImpl;
import com.bribetix.api.ExternalAudioModule;
import com.bribetix.api.ExternalAudioModuleImpl;
import com.bribetix.api.ExternalVideoModule;
import com.bribetix.api.ExternalVideoModuleImpl;
import com.bribetix.jni.NativeInitializer;
import com.bribetix.utils.DeviceUtils;
import com.bribetix.utils.MyMathUtils;
import com.bribetix.utils.PviewLog;
import com.bribetix.utils.ReportLogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TTTReportLoggerBuilder {

    /**
     * Passed as the first argument to every formatNumberDecimal call on the loss ratios and CPU
     * shares.
     */
    private static final int LEFT_DECIMAL_NUM = 3;

    /**
     * Snapshots waiting to be reported. genClientJsonLog adds to the tail and reportClientJsonLog
     * polls from the head, so the oldest snapshot goes out first. The queue is concurrent, so a
     * snapshot can be added on one thread and reported on another.
     */
    private ConcurrentLinkedQueue<InfoBean> mLogCaches = new ConcurrentLinkedQueue<>();
    /**
     * Last recvLength seen for each remote audio uid. syncLastCacheData drops uids that are
     * missing from the current statistics, so a uid that leaves and comes back starts again with
     * no delta.
     */
    private LongSparseArray<LastCacheData> mLastAudioCaches = new LongSparseArray<>();
    /**
     * Last lostDelay and rDelay per remote video uid, used to turn them into deltas.
     */
    private LongSparseArray<LastCacheData> mLastVideoCaches = new LongSparseArray<>();

    /**
     * Last raw value seen for the cumulative audio send bytes. A value of 0 means no earlier
     * sample and suppresses the delta.
     */
    private int mLastAudioSendDataSize;
    /**
     * Created only on Android N and later. On older versions it stays null and clearResource does
     * nothing.
     */
    private MyCpuCalc mMyCpuCalc;
    /**
     * Written by the MyCpuCalc thread and read by buildSystemEnviroment on the calling thread, so
     * volatile makes each read see the latest write. It stays 0.0 until top has printed a line for
     * this process.
     */
    private volatile double mAppUseCpu;

    /**
     * On Android N and later a dedicated thread starts reading top output as soon as the builder
     * exists. clearResource must be called to end it, or the thread and its top process live on.
     */
    public TTTReportLoggerBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMyCpuCalc = new MyCpuCalc();
            new Thread(mMyCpuCalc).start();
        }
    }

    /**
     * Only sets the stop flag. The thread notices it after its next line of top output, and its
     * finally block then destroys the process.
     */
    public void clearResource(){
        if (mMyCpuCalc != null){
            mMyCpuCalc.stop();
        }
    }

    /**
     * interval is handed to both audio builders as the time base for byte deltas. A null lVstats,
     * vStatsList or audioStasList leaves that section empty and only logs a warning. mReportLogger
     * is read on every call for audio reconnects, and also for video reconnects when lVstats is
     * non-null, so it must not be null.
     */
    public void genClientJsonLog(int interval, String appID, String mLivingID, long mUserID, String mConnID
            , ReportLogger mReportLogger, LongSparseArray<ExternalAudioModule.AudioStatistics> audioStasList
            , ExternalVideoModule.LocalVideoStatistics lVstats
            , LongSparseArray<ExternalVideoModule.VideoStatistics> vStatsList) {

        // The singletons must be the Impl classes, or the cast throws. A null passes the cast and
        // leads to the early return below, where nothing is queued.
        ExternalVideoModuleImpl externalVideoModule = (ExternalVideoModuleImpl) ExternalVideoModule.getInstance();
        ExternalAudioModuleImpl externalAudioModule = (ExternalAudioModuleImpl) ExternalAudioModule.getInstance();
        GlobalHolder holder = GlobalHolder.getInstance();

        if (externalVideoModule == null || externalAudioModule == null || holder == null) {
            return;
        }

        InfoBean infoBean = new InfoBean(); // 创建InfoBean

        // 构建RootObj
        infoBean.mAPPID = appID; // APP ID
        infoBean.mRoomID = mLivingID; // Room ID
        infoBean.mAnchorID = GlobalConfig.mLocalSession; // Session ID
        infoBean.mUserID = String.valueOf(mUserID); // UserId
        infoBean.mConnectID = mConnID;

        // 获取角色信息
        int mRole = 4;
        // Maps the local role to the reported code. Role 1 becomes 0, 2 becomes 1, 3 becomes 2,
        // and any other value becomes 4.
        if (1 == GlobalConfig.mLocalRole) {
            mRole = 0;
        } else if (2 == GlobalConfig.mLocalRole) {
            mRole = 1;
        } else if (3 == GlobalConfig.mLocalRole) {
            mRole = 2;
        }
        infoBean.mRoleType = String.valueOf(mRole);

        infoBean.mLogTime = String.valueOf(System.currentTimeMillis()); // LogTime

        // 获取设备信息
        infoBean.mEquipInfo.mSDKVersion = NativeInitializer.getIntance().getVersion();

        // 3G is reported as 1, 4G as 2 and Wi-Fi as 0. Any other network type keeps the default 4.
        int mNetType = 4;
        if (GlobalConfig.mPhoneNetType == LocalSDKConstants.PHONE_NETWORK_3G) {
            mNetType = 1;
        } else if (GlobalConfig.mPhoneNetType == LocalSDKConstants.PHONE_NETWORK_4G) {
            mNetType = 2;
        } else if (GlobalConfig.mPhoneNetType == LocalSDKConstants.PHONE_NETWORK_WIFI) {
            mNetType = 0;
        }
        infoBean.mEquipInfo.mNetType = String.valueOf(mNetType);
        infoBean.mEquipInfo.mEquipModel = Build.MODEL;

        // The last signal ids in each direction go straight into the root JSON as SIGNALID_GW and
        // SIGNALID_UE.
        infoBean.SIGNALID_GW = ((EnterConfApiImpl) EnterConfApi.getInstance()).lastGwToUeID();
        infoBean.SIGNALID_UE = ((EnterConfApiImpl) EnterConfApi.getInstance()).lastUeToGwID();

        // May be null. The local video DEVID is then left unset.
        UserDeviceConfig mCurrConf = holder.getUserDefaultDevice(mUserID);
        PviewLog.d("json watcher -> 开始获取数据 -------------------- " + infoBean.mUserID + " -----------------");

        // The order matters only for shared state. buildLocalAudioSendInfos updates
        // mLastAudioSendDataSize, and buildRemoteAudioInfos prunes and then updates
        // mLastAudioCaches. Each cache must be updated exactly once per interval, or the next
        // deltas span the wrong time.
        buildLocalSendInfos(infoBean, externalVideoModule, mCurrConf, mReportLogger, lVstats);
        buildRemoteVideoInfos(infoBean, externalVideoModule, holder, vStatsList);
        buildLocalAudioSendInfos(infoBean, interval, externalAudioModule, mReportLogger);
        buildRemoteAudioInfos(infoBean, interval, externalAudioModule, audioStasList);
        buildSystemEnviroment(infoBean);

        PviewLog.d("json watcher -> 结束 --------------------");

        // Drops the oldest snapshot when more than 20 are waiting, and adds the new one
        // afterwards. With 21 queued, one is polled and the new one is added, so the queue holds
        // at most 21.
        if (mLogCaches.size() > 20) {
            mLogCaches.poll();
        }
        mLogCaches.add(infoBean);
    }

    /**
     * Polls up to infoLength snapshots. With 5 queued and infoLength 3, the three oldest are sent
     * and two remain. An empty queue, or an infoLength of 0 or less, gives the prefix followed by
     * an empty array.
     */
    public String reportClientJsonLog(int infoLength) {
        PviewLog.d("json wathcer -> reportClientJsonLog mLogCaches size : " + mLogCaches.size());
        JsonArray jsonArrays = new JsonArray();
        for (int i = 0; i < infoLength; i++) {
            InfoBean dequeue = mLogCaches.poll();
            if (dequeue != null) {
                jsonArrays.add(initJsonString(dequeue));
            }
        }

        // The event prefix and the serialized array are joined by a single space.
        return "event=sdkHeartbeat " + jsonArrays.toString();
    }

    /**
     * Produces at most one send entry. When localVideoStatistics is null the list stays empty, and
     * V_SENT serializes as an empty array.
     */
    private void buildLocalSendInfos(InfoBean infoBean, ExternalVideoModuleImpl externalVideoInstance, UserDeviceConfig mCurrConf
            , ReportLogger mReportLogger, ExternalVideoModule.LocalVideoStatistics localVideoStatistics) {
        infoBean.mVideoInfo.mVideoSendList.clear();

        if (localVideoStatistics == null) {
            PviewLog.w("json watcher -> 视频上行 localVideoStatistics is null !");
        } else {
            /* ======= 填充视频上行信息 ======== */
            VideoInfo.VideoSendInfo mVideoSendInfoObj = infoBean.mVideoInfo.new VideoSendInfo();

            // 1.设置设备ID
            if (mCurrConf != null) {
                mVideoSendInfoObj.mDeviceID = mCurrConf.getmDeviceID();
            }

            PviewLog.d("json watcher -> 视频上行 localVideoStatistics : " + localVideoStatistics.toString());

            mVideoSendInfoObj.ssrc = localVideoStatistics.V_SSRC;
            // Bitrates are divided by 1024 and rounded. For example, 204800 becomes 200.
            mVideoSendInfoObj.mVBR = Math.round(localVideoStatistics.V_VBR / 1024.0f);
            mVideoSendInfoObj.mRBR = Math.round(localVideoStatistics.V_RBR / 1024.0f);
            mVideoSendInfoObj.mFPS = localVideoStatistics.V_FPS;
            mVideoSendInfoObj.mSendBytes = localVideoStatistics.V_SENDBYTES;
            mVideoSendInfoObj.mSendFrames = localVideoStatistics.V_SENDCOUNT;
            // The send fraction lost is scaled by 255 before formatting. A raw 51 gives 0.2.
            mVideoSendInfoObj.mSendLostFrames = MyMathUtils.formatNumberDecimal(LEFT_DECIMAL_NUM, // 小数位数
                    localVideoStatistics.V_SENDFRACTIONLOST / 255D);
            mVideoSendInfoObj.mRTT = localVideoStatistics.V_RTT;

            // These totals come from the video module itself, not from the statistics object
            // passed in.
            mVideoSendInfoObj.V_BUF = externalVideoInstance.getBufferDuration();
            mVideoSendInfoObj.V_RECV = externalVideoInstance.getTotalRecvBytes();
            mVideoSendInfoObj.V_SENT = externalVideoInstance.getTotalSendBytes();
            mVideoSendInfoObj.V_LOSS = externalVideoInstance.getflowCtrlBytes();
            mVideoSendInfoObj.V_ENC = externalVideoInstance.getEncodeDataSize();
            mVideoSendInfoObj.V_RECVERROR = externalVideoInstance.getRecvDataErrorTimes();

            // Each reconnect map entry is copied into a VReconnect. addVideoInfoObj later writes
            // these as properties of the V_RECONNECT object, keyed by the entry key.
            mVideoSendInfoObj.V_RECONNECT = new ArrayList<>();
            if (mReportLogger.videoReconnect.size() > 0) {
                for (Map.Entry<String, Integer> entry : mReportLogger.videoReconnect.entrySet()) {
                    VReconnect reconnect = new VReconnect();
                    reconnect.mKey = entry.getKey();
                    reconnect.mValue = entry.getValue();
                    mVideoSendInfoObj.V_RECONNECT.add(reconnect);
                }
            }
            mVideoSendInfoObj.V_MUTED = EnterConfApi.getInstance().localVideoMuted() ? 1 : 0;
            mVideoSendInfoObj.V_CAP_STAT = externalVideoInstance.isCapturing() ? 1 : 0;
            PviewLog.d("json watcher -> 视频上行 mVideoSendInfoObj : " + mVideoSendInfoObj.toString());
            infoBean.mVideoInfo.mVideoSendList.add(mVideoSendInfoObj);
        }
    }

    /**
     * Adds one receive entry for each uid whose statistics value is not null. A null value is
     * logged and skipped, and its delta cache is left unchanged.
     */
    private void buildRemoteVideoInfos(InfoBean infoBean, ExternalVideoModule externalVideoModule
            , GlobalHolder holder, LongSparseArray<ExternalVideoModule.VideoStatistics> vStatsList) {

        infoBean.mVideoInfo.mVideoRecvList.clear();

        if (vStatsList == null) {
            PviewLog.w("json watcher -> 视频下行 videoStatsList is null!");
        } else {
            PviewLog.d("json watcher -> 视频下行 videoStatsList size : " + vStatsList.size());
            /* ======= 填充视频下行信息 ======== */
            for (int i = 0; i < vStatsList.size(); i++) {
                ExternalVideoModule.VideoStatistics remoteVideoStatistics = vStatsList.valueAt(i);
                long uid = vStatsList.keyAt(i);

                PviewLog.d("json watcher -> 视频下行 VideoStatistics uid : " + uid + " | remoteVideoStatistics : " + (remoteVideoStatistics == null ? "null" : remoteVideoStatistics.toString()));

                if (remoteVideoStatistics != null) {
                    VideoInfo.VideoRecvInfo mVideoRecvInfoObj = infoBean.mVideoInfo.new VideoRecvInfo();
                    // 1.设置远端设备uid
                    mVideoRecvInfoObj.mUid = String.valueOf(uid);

                    mVideoRecvInfoObj.ssrc = remoteVideoStatistics.ssrc;
                    // 2.设置设备ID和分辨率
                    UserDeviceConfig remoteConf = holder.getUserDefaultDevice(uid);
                    // With no device config for the uid, DEVID stays null and the width and height
                    // stay 0.
                    if (remoteConf != null) {
                        mVideoRecvInfoObj.mDeviceID = String.valueOf(remoteConf.getmDeviceID());

                        mVideoRecvInfoObj.mWidth = remoteConf.getmWidth();
                        mVideoRecvInfoObj.mHeight = remoteConf.getmHeight();
                    }

                    // The previous lostDelay and rDelay are kept per uid. A stored 0 means no
                    // earlier sample of this uid and gives a delta of 0. For example, a previous
                    // lostDelay of 300 and a new one of 450 reports 150.
                    LastCacheData lastVideo = mLastVideoCaches.get(uid);
                    if (lastVideo == null) {
                        lastVideo = new LastCacheData();
                        mLastVideoCaches.put(uid, lastVideo);
                    }
                    int mLostDelay = 0;
                    if (lastVideo.mLastVideoDownLostDelaySize != 0){
                        mLostDelay = remoteVideoStatistics.lostDelay - lastVideo.mLastVideoDownLostDelaySize;
                    }

                    int mRdelay = 0;
                    if (lastVideo.mLastVideoDownRDelaySize != 0) {
                        mRdelay = remoteVideoStatistics.rDelay - lastVideo.mLastVideoDownRDelaySize;
                    }
                    lastVideo.mLastVideoDownLostDelaySize = remoteVideoStatistics.lostDelay;
                    lastVideo.mLastVideoDownRDelaySize = remoteVideoStatistics.rDelay;

                    // Same rounding as the send side: the receive bitrate is divided by 1024.
                    mVideoRecvInfoObj.mVBR = Math.round(remoteVideoStatistics.recvBitrate / 1024.0f);
                    mVideoRecvInfoObj.mRecvBytes = remoteVideoStatistics.recvSize;
                    mVideoRecvInfoObj.mRecvFrames = remoteVideoStatistics.recvFrames;
                    // Loss rate uses the same 255 scale as the send fraction lost. A raw 255 gives
                    // 1.0.
                    mVideoRecvInfoObj.mLostBytesRate = MyMathUtils.formatNumberDecimal(LEFT_DECIMAL_NUM // 小数位数
                            , remoteVideoStatistics.lostRate / 255d);
                    // The RTT comes from the module as a whole, so every remote uid in one
                    // snapshot gets the same value.
                    mVideoRecvInfoObj.mRTT = externalVideoModule.getRTT();
                    mVideoRecvInfoObj.mJitter = remoteVideoStatistics.jitter;
                    mVideoRecvInfoObj.mRdelay = mRdelay;
                    mVideoRecvInfoObj.mLostDelay = mLostDelay;
                    // Reported as the sum of the two deltas. A lostDelay delta of 150 and an
                    // rDelay delta of 40 give 190.
                    mVideoRecvInfoObj.mCarton = mLostDelay + mRdelay;
                    mVideoRecvInfoObj.mFPS = remoteVideoStatistics.recvFramerate;
                    mVideoRecvInfoObj.mDelayMS = remoteVideoStatistics.delayMS;
                    mVideoRecvInfoObj.mBuffer = remoteVideoStatistics.bufferDuration;
                    mVideoRecvInfoObj.mFractionLost = remoteVideoStatistics.fractionLost;
                    mVideoRecvInfoObj.mMute = GlobalHolder.getInstance().isVideoMuted(uid) ? 1 : 0;

                    PviewLog.d("json watcher -> 视频下行 mVideoRecvInfoObj : " + mVideoRecvInfoObj.toString());

                    infoBean.mVideoInfo.mVideoRecvList.add(mVideoRecvInfoObj);
                }
            }
        }
    }

    /**
     * Always adds exactly one send entry, even when nothing has been sent yet.
     */
    private void buildLocalAudioSendInfos(InfoBean infoBean, int recordInterval
            , ExternalAudioModuleImpl externalAudioInstance, ReportLogger mReportLogger) {
        infoBean.mAudioInfo.mAudioSendList.clear();

        /* ======= 填充音频上行信息 ======== */
        AudioInfo.AudioSendInfo mAudioSendInfoObj = infoBean.mAudioInfo.new AudioSendInfo();

        int audioTotalSendBytes = externalAudioInstance.getTotalSendBytes();
        // The bitrate uses the change in cumulative sent bytes since the last call, over
        // recordInterval. With 10000 before and 30000 now, 20000 is passed in. On the first call
        // the stored value is 0, so mABR keeps its default of 0.
        if (mLastAudioSendDataSize != 0) {
            mAudioSendInfoObj.mABR = (int) MyMathUtils.formatedSpeedKbps(
                    audioTotalSendBytes - mLastAudioSendDataSize, recordInterval);
        }

        int audioRTT = externalAudioInstance.getRTT();
        int captureDataSize = externalAudioInstance.getCaptureDataSzie();
        int encodeDataSize = externalAudioInstance.getEncodeDataSize();
        int audioFractionLost = externalAudioInstance.getAudioFractionLost();

        PviewLog.d("json watcher -> 音频上行 audioTotalSendBytes : "
                + audioTotalSendBytes
                + " | mLastAudioSendDataSize : " + mLastAudioSendDataSize
                + " | audioRTT : " + audioRTT
                + " | captureDataSize : " + captureDataSize
                + " | encodeDataSize : " + encodeDataSize
                + " | audioFractionLost : " + audioFractionLost);

        // Stored only after the delta is computed. Storing it first would make the next difference
        // 0.
        mLastAudioSendDataSize = audioTotalSendBytes;

        mAudioSendInfoObj.mRTT = externalAudioInstance.getRTT();
        mAudioSendInfoObj.mMuteState = externalAudioInstance.IsLocalMuted() ? "1" : "0";

        mAudioSendInfoObj.mCAP = String.valueOf(captureDataSize);

        mAudioSendInfoObj.mENC = String.valueOf(encodeDataSize);

        // Audio loss uses a 16384 scale. A raw 4096 gives 0.25.
        mAudioSendInfoObj.mLostBytesRate = MyMathUtils.formatNumberDecimal(LEFT_DECIMAL_NUM // 小数位数
                , audioFractionLost / 16384d);
        
        mAudioSendInfoObj.A_RECV = externalAudioInstance.getTotalRecvBytes();
        mAudioSendInfoObj.A_SENT = externalAudioInstance.getTotalSendBytes();

        mAudioSendInfoObj.mAReconnect = new ArrayList<>();
        if (mReportLogger.audioReconnect.size() > 0) {
            for (Map.Entry<String, Integer> entry : mReportLogger.audioReconnect.entrySet()) {
                AReconnect reconnect = new AReconnect();
                reconnect.mKey = entry.getKey();
                reconnect.mValue = entry.getValue();
                mAudioSendInfoObj.mAReconnect.add(reconnect);
            }
        }

        mAudioSendInfoObj.A_RECVERROR = externalAudioInstance.getUserErrorTimes();
        mAudioSendInfoObj.A_MAXERRORUID = externalAudioInstance.getMaxErrorUserid();
        mAudioSendInfoObj.A_RECVERRORTIME = externalAudioInstance.getDataErrorTimes();
        mAudioSendInfoObj.A_MUTEFRAME = externalAudioInstance.getSizeOfMuteAudioPlayed();
        // The same raw fraction-lost value is also sent unscaled here, next to the scaled
        // A_LOSTRATE.
        mAudioSendInfoObj.A_FRACTIONLOST = externalAudioInstance.getAudioFractionLost();
        mAudioSendInfoObj.A_MUTEALL = externalAudioInstance.IsAllRemoteAudioMuted() ? 1 : 0;
        StringBuilder sBuilder = new StringBuilder();
        // A null or empty speaker list leaves A_SPEAKS as an empty string. Otherwise each uid is
        // followed by a comma, inside brackets.
        ArrayList<Long> speakers = externalAudioInstance.getSpeakers();
        if (speakers != null){
            if (speakers.size() > 0){
                sBuilder.append("[");
            }
            for (Long speak : speakers) {
                sBuilder.append(speak).append(",");
            }
            if (speakers.size() > 0){
                sBuilder.append("]");
            }
        }
        mAudioSendInfoObj.A_SPEAKS = sBuilder.toString(); // default ""
        mAudioSendInfoObj.A_CAP_STAT = externalAudioInstance.isCapturing() ? 1 : 0;
        mAudioSendInfoObj.A_MIC_VOL = externalAudioInstance.GetMicVolumeScale();
        mAudioSendInfoObj.A_REC_MIXING = externalAudioInstance.RecordMixing() ? 1 : 0;
        mAudioSendInfoObj.A_PLAY_MIXING = externalAudioInstance.PlayMixing() ? 1 : 0;
        mAudioSendInfoObj.A_FILE_PLAYING = externalAudioInstance.FilePlaying() ? 1 : 0;

        // Local Levels
        ExternalAudioModuleImpl.LocalAudioLevelSum lLevels = externalAudioInstance.getlSpeechInputLevelSum();
        // The level sum returned by the module is read without a null check, so it must not be
        // null.
        mAudioSendInfoObj.LOCAL_LEVEL_PRESUM = lLevels.preLevelSum;
        mAudioSendInfoObj.LOCAL_LEVEL_AFTERSUM = lLevels.afterLevelSum;
        mAudioSendInfoObj.LOCAL_LEVEL_SUM = lLevels.levelSum;
        mAudioSendInfoObj.LOCAL_SSRC = externalAudioInstance.getLocalSsrc();

        PviewLog.d("json watcher -> 音频上行 mAudioSendInfoObj : " + mAudioSendInfoObj.toString());
        infoBean.mAudioInfo.mAudioSendList.add(mAudioSendInfoObj);
    }

    /**
     * Adds one receive entry for each uid with non-null statistics. The bitrate is computed from
     * recvLength deltas, which are kept per uid in mLastAudioCaches.
     */
    private void buildRemoteAudioInfos(InfoBean infoBean, int recordInterval
            , ExternalAudioModuleImpl externalAudioInstance
            , LongSparseArray<ExternalAudioModule.AudioStatistics> audioStatisticsList) {

        infoBean.mAudioInfo.mAudioRecvList.clear();

        if (audioStatisticsList == null) {
            PviewLog.w("json watcher -> 音频下行 audioStatisticsList list is null!");
        } else {
            PviewLog.d("json watcher -> 音频下行 audioStatisticsList size : " + audioStatisticsList.size());
            /* ======= 填充音频下行信息 ======== */
            syncLastCacheData(audioStatisticsList);

            for (int i = 0; i < audioStatisticsList.size(); i++) {
                ExternalAudioModule.AudioStatistics audioStatistics = audioStatisticsList.valueAt(i);
                long uid = audioStatisticsList.keyAt(i);
                PviewLog.d("json watcher -> 音频下行 AudioStatistics uid : " + uid + " | audioStatistics : " + (audioStatistics == null ? "null" : audioStatistics.toString()));

                if (audioStatistics != null) {
                    AudioInfo.AudioRecvInfo mAudioRecvInfoObj = infoBean.mAudioInfo.new AudioRecvInfo();
                    // uid
                    mAudioRecvInfoObj.mUid = String.valueOf(uid);
                    int recvBytes = audioStatistics.recvLength;

                    // Stays 0 for a uid seen for the first time, and also when the stored value is
                    // 0. Either way the bitrate is not computed.
                    long lastRecvBytes = 0L;

                    LastCacheData lastCacheData = mLastAudioCaches.get(uid);
                    if (lastCacheData == null){
                        lastCacheData = new LastCacheData();
                        mLastAudioCaches.put(uid, lastCacheData);
                    } else {
                        lastRecvBytes = lastCacheData.mLastAudioRecvDatas;
                    }

                    // For example, a stored 5000 and a new recvLength of 9000 pass a delta of 4000
                    // with recordInterval, and the result is truncated to long.
                    if (lastRecvBytes != 0) {
                        mAudioRecvInfoObj.mABR = (long) MyMathUtils.formatedSpeedKbps(recvBytes -
                                lastRecvBytes, recordInterval);
                    }

                    lastCacheData.mLastAudioRecvDatas = recvBytes;

                    mAudioRecvInfoObj.mRecvBytes = audioStatistics.recvLength;
                    mAudioRecvInfoObj.mLostBytesRate = MyMathUtils.formatNumberDecimal(LEFT_DECIMAL_NUM // 小数位数
                            , audioStatistics.lossRate / 16384d);
                    mAudioRecvInfoObj.mDelay = audioStatistics.delayMs;
                    mAudioRecvInfoObj.mBufferDuration = String.valueOf(audioStatistics.bufferDuration);
                    mAudioRecvInfoObj.A_DECODELENGTH = audioStatistics.decodedLength;

                    mAudioRecvInfoObj.A_MUTE = GlobalHolder.getInstance().isAudioMuted(uid) ? 1L : 0L;
                    mAudioRecvInfoObj.A_VOLUME = externalAudioInstance.GetRemoteVolumeScale(uid);
                    mAudioRecvInfoObj.A_MUTE_REMOTE = externalAudioInstance.RemoteAudioMutedByMyself(uid) ? 1L : 0L;
                    mAudioRecvInfoObj.A_LEVEL_SUM = externalAudioInstance.GetRemoteLevelRangeSum(uid);
                    mAudioRecvInfoObj.A_CARTON = audioStatistics.cartons;
                    mAudioRecvInfoObj.REMOTE_SSRC = audioStatistics.ssrc;

                    PviewLog.d("json watcher -> 音频下行 mAudioRecvInfoObj : " + mAudioRecvInfoObj.toString());
                    infoBean.mAudioInfo.mAudioRecvList.add(mAudioRecvInfoObj);
                }
            }
        }
    }

    /**
     * System memory and CPU always come from DeviceUtils. The app CPU share comes from the
     * MyCpuCalc thread on Android N and later, and is computed on this thread on older versions.
     */
    private void buildSystemEnviroment(InfoBean infoBean) {

        infoBean.mSystemEnvironment.mSysRam = DeviceUtils.getTotalMemory(); // 系统内存
        infoBean.mSystemEnvironment.mAppRam = DeviceUtils.getAppUsedTotalMemory(); // 应用的内存信息

        float totalCpuRate = DeviceUtils.getInstance().getTotalCpuRate(); // 获取系统总CPU使用率
        infoBean.mSystemEnvironment.mSysCpu = MyMathUtils.formatNumberDecimal(LEFT_DECIMAL_NUM, totalCpuRate);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This is whatever MyCpuCalc last parsed. It is 0.0 if top has not yet printed a line
            // for this process, or if the thread has ended.
            infoBean.mSystemEnvironment.mAppCpu = mAppUseCpu;
        } else {
            float appProcessCpuRate = DeviceUtils.getInstance().getAppProcessCpuRate(); // 获取当前进程的CPU使用率
            infoBean.mSystemEnvironment.mAppCpu = MyMathUtils.formatNumberDecimal(LEFT_DECIMAL_NUM, appProcessCpuRate);
        }

        PviewLog.d("json watcher -> 系统信息 mSystemEnvironment : " + infoBean.mSystemEnvironment.toString());
    }

    /**
     * Keeps in mLastAudioCaches only the uids present in the current statistics. Each cached key
     * is checked against every listed key, which costs one pass of the list per cached uid.
     */
    private void syncLastCacheData(LongSparseArray<ExternalAudioModule.AudioStatistics> audioStatisticsList){

        // Keys are collected first and removed afterwards. Removing inside the index loop would
        // shift later entries down and skip some of them.
        List<Long> removes = new ArrayList<>();

        for (int i = 0; i < mLastAudioCaches.size(); i++) {
            long key = mLastAudioCaches.keyAt(i);

            boolean iscontains = false;

            for (int j = 0; j < audioStatisticsList.size(); j++) {
                long listedKey = audioStatisticsList.keyAt(j);

                if (listedKey == key){
                    iscontains = true;
                    break;
                }
            }

            if (!iscontains){
                removes.add(key);
            }
        }

        for(int j = 0; j < removes.size();j++){
            mLastAudioCaches.remove(removes.get(j));
        }
    }

    /**
     * Builds one object per snapshot. It has the root fields plus the nested equipInfo, videoInfo,
     * audioInfo and systemEnvironments objects.
     */
    private JsonObject initJsonString(InfoBean mInfoBean) {
        JsonObject rootJsonObj = new JsonObject();

        addRootObj(mInfoBean, rootJsonObj);
        addEquipInfoObj(mInfoBean, rootJsonObj);
        addVideoInfoObj(mInfoBean, rootJsonObj);
        addAudioInfoObj(mInfoBean, rootJsonObj);
        addSysEnviroment(mInfoBean, rootJsonObj);

        return rootJsonObj;
    }

    private void addRootObj(InfoBean mInfoBean, JsonObject rJsonObj) {

        rJsonObj.addProperty("appId", mInfoBean.mAPPID);
        rJsonObj.addProperty("roomId", mInfoBean.mRoomID);
        // mAnchorID holds the local session and is written under the key sessionId.
        rJsonObj.addProperty("sessionId", mInfoBean.mAnchorID);
        rJsonObj.addProperty("userId", mInfoBean.mUserID);
        rJsonObj.addProperty("connectionId", mInfoBean.mConnectID);
        rJsonObj.addProperty("roleType", mInfoBean.mRoleType);
        rJsonObj.addProperty("logtime", mInfoBean.mLogTime);

        rJsonObj.addProperty("SIGNALID_GW", mInfoBean.SIGNALID_GW);
        rJsonObj.addProperty("SIGNALID_UE", mInfoBean.SIGNALID_UE);
    }

    /**
     * The child object is attached before it is filled. This is still correct because
     * JsonObject.add stores the reference.
     */
    private void addEquipInfoObj(InfoBean mInfoBean, JsonObject rJsonObj) {
        JsonObject jEquipInfoObj = new JsonObject();

        rJsonObj.add("equipInfo", jEquipInfoObj);
        jEquipInfoObj.addProperty("sdkVersion", mInfoBean.mEquipInfo.mSDKVersion);
        jEquipInfoObj.addProperty("netType", mInfoBean.mEquipInfo.mNetType);
        jEquipInfoObj.addProperty("equipModel", mInfoBean.mEquipInfo.mEquipModel);
    }

    /**
     * Writes V_SENT as an array of send entries and V_RECV as an array of receive entries. Inside
     * each send entry, V_SENT is a numeric property.
     */
    private void addVideoInfoObj(InfoBean mInfoBean, JsonObject rJsonObj) {

        JsonObject jSingleInfoObj = new JsonObject();
        rJsonObj.add("videoInfo", jSingleInfoObj);

        JsonArray vSendArray = new JsonArray();
        // 视频上行信息
        jSingleInfoObj.add("V_SENT", vSendArray);

        List<VideoInfo.VideoSendInfo> mVideoSendList = mInfoBean.mVideoInfo.mVideoSendList;
        for (int i = 0; i < mVideoSendList.size(); i++) {
            JsonObject vSendObj = new JsonObject();
            VideoInfo.VideoSendInfo infoObj = mVideoSendList.get(i);

            // A null device id from Gson addProperty becomes a JSON null, not a missing key.
            vSendObj.addProperty("DEVID", infoObj.mDeviceID);
            vSendObj.addProperty("V_SSRC", infoObj.ssrc);
            vSendObj.addProperty("V_VBR", infoObj.mVBR);
            vSendObj.addProperty("V_RBR", infoObj.mRBR);
            vSendObj.addProperty("V_FPS", infoObj.mFPS);
            vSendObj.addProperty("V_SENDBYTES", infoObj.mSendBytes);
            vSendObj.addProperty("V_SENDCOUNT", infoObj.mSendFrames);
            vSendObj.addProperty("V_SENDFRACTIONLOST", infoObj.mSendLostFrames);
            vSendObj.addProperty("V_RTT", infoObj.mRTT);
            vSendObj.addProperty("V_BUF", infoObj.V_BUF);
            vSendObj.addProperty("V_RECV", infoObj.V_RECV);
            vSendObj.addProperty("V_ENC", infoObj.V_ENC);
            vSendObj.addProperty("V_SENT", infoObj.V_SENT);
            vSendObj.addProperty("V_LOSS", infoObj.V_LOSS);
            vSendObj.addProperty("V_RECVERROR", infoObj.V_RECVERROR);
            vSendObj.addProperty("V_MUTED", infoObj.V_MUTED);

            JsonObject vReconnect = new JsonObject();
            vSendObj.add("V_RECONNECT", vReconnect);

            for (VReconnect reconnect : infoObj.V_RECONNECT) {
                vReconnect.addProperty(reconnect.mKey, reconnect.mValue);
            }

            vSendObj.addProperty("V_CAP_STAT", infoObj.V_CAP_STAT);

            vSendArray.add(vSendObj);
        }

        // 视频下行信息
        JsonArray vRecvArray = new JsonArray();
        jSingleInfoObj.add("V_RECV", vRecvArray);

        List<VideoInfo.VideoRecvInfo> mVideoRecvList = mInfoBean.mVideoInfo.mVideoRecvList;
        for (int i = 0; i < mVideoRecvList.size(); i++) {
            JsonObject vRecvObj = new JsonObject();
            VideoInfo.VideoRecvInfo infoObj = mVideoRecvList.get(i);

            vRecvObj.addProperty("RECVUID", infoObj.mUid); // 上行设备UID
            vRecvObj.addProperty("SSRC", infoObj.ssrc);
            vRecvObj.addProperty("RECVID", infoObj.mDeviceID); // 接收端设备id
            vRecvObj.addProperty("V_RECVBR", infoObj.mVBR); // 接收码率
            vRecvObj.addProperty("V_RECVBYTES", infoObj.mRecvBytes); // 上行设备视频接收字节数
            vRecvObj.addProperty("V_RECVCOUNT", infoObj.mRecvFrames); // 上行设备视频接收帧数
            vRecvObj.addProperty("V_LOSTRATE", infoObj.mLostBytesRate); // 视频的丢帧率
            vRecvObj.addProperty("V_RTT", infoObj.mRTT); // 上行设备延迟(Ping)
            vRecvObj.addProperty("V_JITTER", infoObj.mJitter); // jitter
            vRecvObj.addProperty("V_RDELAY", infoObj.mRdelay); // 视频的MS延迟
            vRecvObj.addProperty("V_LOSTDELAY", infoObj.mLostDelay); // 视频的ms丢帧延迟
            vRecvObj.addProperty("V_CARTON", infoObj.mCarton); // 视频的卡顿时长
            vRecvObj.addProperty("V_FPS", infoObj.mFPS); // 上行视频的帧率
            vRecvObj.addProperty("V_WIDTH", infoObj.mWidth); // 分辨率 宽
            vRecvObj.addProperty("V_HEIGHT", infoObj.mHeight); // 分辨率 高
            vRecvObj.addProperty("V_DELAY", infoObj.mDelayMS); // 视频的延迟时长
            vRecvObj.addProperty("V_BUF", infoObj.mBuffer); // 视频的缓存时长
            vRecvObj.addProperty("V_FRACTIONLOST", infoObj.mFractionLost);
            vRecvObj.addProperty("V_MUTE", infoObj.mMute); // 视频是否静音

            vRecvArray.add(vRecvObj);
        }
    }

    /**
     * A_SENT is a single object, filled from the first send entry only. It is an empty object when
     * the list is empty. A_RECV is an array with one object per remote uid.
     */
    private void addAudioInfoObj(InfoBean mInfoBean, JsonObject rJsonObj) {

        JsonObject aSingleObj = new JsonObject();
        rJsonObj.add("audioInfo", aSingleObj);

        JsonObject aSendJsonObject = new JsonObject();
        aSingleObj.add("A_SENT", aSendJsonObject);

        List<AudioInfo.AudioSendInfo> mAudioSendList = mInfoBean.mAudioInfo.mAudioSendList;
        if (mAudioSendList.size() > 0) {
            AudioInfo.AudioSendInfo infoObj = mAudioSendList.get(0);

            aSendJsonObject.addProperty("A_BR", infoObj.mABR);
            aSendJsonObject.addProperty("A_RBR", infoObj.mRBR);
            aSendJsonObject.addProperty("A_RTT", infoObj.mRTT);
            aSendJsonObject.addProperty("A_MUTED", infoObj.mMuteState);
            aSendJsonObject.addProperty("A_CAP", infoObj.mCAP);
            aSendJsonObject.addProperty("A_ENC", infoObj.mENC);
            aSendJsonObject.addProperty("A_LOSTRATE", infoObj.mLostBytesRate);

            aSendJsonObject.addProperty("A_RECV", infoObj.A_RECV);
            aSendJsonObject.addProperty("A_SENT", infoObj.A_SENT);

            JsonObject aReconnect = new JsonObject();
            aSendJsonObject.add("A_RECONNECT", aReconnect);

            for (AReconnect reconnect : infoObj.mAReconnect) {
                aReconnect.addProperty(reconnect.mKey, reconnect.mValue);
            }

            aSendJsonObject.addProperty("A_RECVERROR", infoObj.A_RECVERROR);
            aSendJsonObject.addProperty("A_MAXERRORUID", infoObj.A_MAXERRORUID);
            aSendJsonObject.addProperty("A_RECVERRORTIME", infoObj.A_RECVERRORTIME);
            aSendJsonObject.addProperty("A_MUTEFRAME", infoObj.A_MUTEFRAME);
            aSendJsonObject.addProperty("A_FRACTIONLOST", infoObj.A_FRACTIONLOST);
            aSendJsonObject.addProperty("A_MUTEALL", infoObj.A_MUTEALL);
            aSendJsonObject.addProperty("A_SPEAKS", infoObj.A_SPEAKS);
            aSendJsonObject.addProperty("A_CAP_STAT", infoObj.A_CAP_STAT);
            aSendJsonObject.addProperty("A_MIC_VOL", infoObj.A_MIC_VOL);
            aSendJsonObject.addProperty("A_REC_MIXING", infoObj.A_REC_MIXING);
            aSendJsonObject.addProperty("A_PLAY_MIXING", infoObj.A_PLAY_MIXING);
            aSendJsonObject.addProperty("A_FILE_PLAYING", infoObj.A_FILE_PLAYING);
            aSendJsonObject.addProperty("LOCAL_LEVEL_PRESUM", infoObj.LOCAL_LEVEL_PRESUM);
            aSendJsonObject.addProperty("LOCAL_LEVEL_AFTERSUM", infoObj.LOCAL_LEVEL_AFTERSUM);
            aSendJsonObject.addProperty("LOCAL_LEVEL_SUM", infoObj.LOCAL_LEVEL_SUM);
            aSendJsonObject.addProperty("LOCAL_SSRC", infoObj.LOCAL_SSRC);
        }

        JsonArray recvJsonArray = new JsonArray();
        aSingleObj.add("A_RECV", recvJsonArray);
        List<AudioInfo.AudioRecvInfo> mAudioRecvList = mInfoBean.mAudioInfo.mAudioRecvList;
        for (int i = 0; i < mAudioRecvList.size(); i++) {
            JsonObject recvJsonObject = new JsonObject();
            AudioInfo.AudioRecvInfo infoObj = mAudioRecvList.get(i);

            recvJsonObject.addProperty("RECVUID", infoObj.mUid);
            recvJsonObject.addProperty("A_RECVBR", infoObj.mABR);
            recvJsonObject.addProperty("A_RECVBYTES", infoObj.mRecvBytes);
            recvJsonObject.addProperty("A_LOSTRATE", infoObj.mLostBytesRate);
            recvJsonObject.addProperty("A_DELAY", infoObj.mDelay);
            recvJsonObject.addProperty("A_BUFFERDURATION", infoObj.mBufferDuration);
            recvJsonObject.addProperty("A_RCARTON", infoObj.mRecvCarton);

            recvJsonObject.addProperty("A_DECODELENGTH", infoObj.A_DECODELENGTH);
            recvJsonObject.addProperty("A_MUTE", infoObj.A_MUTE);
            recvJsonObject.addProperty("A_VOLUME", infoObj.A_VOLUME);
            recvJsonObject.addProperty("A_MUTE_REMOTE", infoObj.A_MUTE_REMOTE);
            recvJsonObject.addProperty("A_LEVEL_SUM", infoObj.A_LEVEL_SUM);
            recvJsonObject.addProperty("A_CARTON", infoObj.A_CARTON);

            recvJsonObject.addProperty("REMOTE_SSRC", infoObj.REMOTE_SSRC);
            recvJsonArray.add(recvJsonObject);
        }
    }

    /**
     * The CPU values are already formatted ratios, and the memory values are passed through
     * unchanged from DeviceUtils.
     */
    private void addSysEnviroment(InfoBean mInfoBean, JsonObject rJsonObj) {
        JsonObject sysEviromentObj = new JsonObject();

        rJsonObj.add("systemEnvironments", sysEviromentObj);
        sysEviromentObj.addProperty("sysCpu", mInfoBean.mSystemEnvironment.mSysCpu);
        sysEviromentObj.addProperty("appCpu", mInfoBean.mSystemEnvironment.mAppCpu);
        sysEviromentObj.addProperty("sysRam", mInfoBean.mSystemEnvironment.mSysRam);
        sysEviromentObj.addProperty("appRam", mInfoBean.mSystemEnvironment.mAppRam);
    }

    /**
     * One snapshot of a single interval. Its nested holders are created with the bean, so the
     * builders can write into them without null checks.
     */
    public class InfoBean {
        String mAPPID;
        String mRoomID;
        String mAnchorID;
        String mUserID;
        /**
         * Copied from the mConnID argument and written as connectionId.
         */
        String mConnectID; // 链接ID
        String mRoleType;
        String mLogTime; // 日志时间

        /**
         * The last signal ids read from EnterConfApiImpl, one for each direction.
         */
        long SIGNALID_GW;
        long SIGNALID_UE;

        // 设备信息
        EquipInfo mEquipInfo = new EquipInfo();

        // 视频信息 --> 分上行信息，下行信息
        VideoInfo mVideoInfo = new VideoInfo();

        // 音频信息 --> 分上行信息，下行信息
        AudioInfo mAudioInfo = new AudioInfo();

        // 系统环境
        SystemEnvironment mSystemEnvironment = new SystemEnvironment();
    }

    /**
     * Filled in genClientJsonLog with the SDK version, the mapped network code and Build.MODEL.
     */
    public class EquipInfo {
        String mSDKVersion;
        String mNetType;
        String mEquipModel;
    }

    /**
     * Its constructor creates both lists, so the builders can clear them and add to them straight
     * away.
     */
    public class VideoInfo {
        List<VideoRecvInfo> mVideoRecvList;
        List<VideoSendInfo> mVideoSendList;

        public VideoInfo() {
            mVideoSendList = new ArrayList<>();
            mVideoRecvList = new ArrayList<>();
        }

        /**
         * The local video send figures. Bitrates are in units of 1024, the loss is a 0–1 ratio and
         * the flags are 0 or 1.
         */
        public class VideoSendInfo {
            String mDeviceID;
            long mVBR;
            long mRBR;
            long mFPS;
            long mSendBytes;
            long mSendFrames;
            double mSendLostFrames;
            long mRTT;
            long V_BUF;
            long V_RECV;
            long V_ENCERROR;
            long V_LOSS;
            long V_ENC;
            long V_SENT;
            long V_RECVERROR;
            long ssrc;

            /**
             * Created fresh by buildLocalSendInfos on every snapshot, so it is never shared
             * between snapshots.
             */
            List<VReconnect> V_RECONNECT;
            long V_MUTED;
            long V_CAP_STAT;

            /**
             * Used only in the debug log lines of the builders.
             */
            @Override
            public String toString() {
                return "VideoSendInfo{" +
                        "mDeviceID='" + mDeviceID + '\'' +
                        ", mVBR=" + mVBR +
                        ", mRBR=" + mRBR +
                        ", mFPS=" + mFPS +
                        ", mSendBytes=" + mSendBytes +
                        ", mSendFrames=" + mSendFrames +
                        ", mSendLostFrames=" + mSendLostFrames +
                        ", mRTT=" + mRTT +
                        ", V_BUF=" + V_BUF +
                        ", V_RECV=" + V_RECV +
                        ", V_ENC=" + V_ENC +
                        ", V_SENT=" + V_SENT +
                        ", V_LOSS=" + V_LOSS +
                        ", V_RECVERROR=" + V_RECVERROR +
                        ", V_ENCERROR=" + V_ENCERROR +
                        ", V_RECONNECT=" + V_RECONNECT +
                        ", V_MUTED=" + V_MUTED +
                        ", V_CAP_STAT=" + V_CAP_STAT +
                        ", ssrc=" + ssrc +
                        '}';
            }
        }

        /**
         * One remote video stream. mRdelay, mLostDelay and mCarton hold per-interval deltas, not
         * running totals.
         */
        public class VideoRecvInfo {
            String mUid;
            String mDeviceID;
            long mVBR;
            long mRecvBytes;
            long mRecvFrames;
            double mLostBytesRate;
            long mRTT;
            long mJitter;
            long mRdelay;
            long mLostDelay;
            long mCarton;
            long mFPS;
            long mWidth;
            long mHeight;
            long mDelayMS;
            long mBuffer;
            long mFractionLost;
            /**
             * An int, unlike the long ssrc on the send side, because remoteVideoStatistics.ssrc is
             * assigned to it directly.
             */
            int ssrc;
            long mMute;

            @Override
            public String toString() {
                return "VideoRecvInfo{" +
                        "mUid='" + mUid + '\'' +
                        ", ssrc=" + ssrc +
                        ", mDeviceID='" + mDeviceID + '\'' +
                        ", mVBR=" + mVBR +
                        ", mRecvBytes=" + mRecvBytes +
                        ", mRecvFrames=" + mRecvFrames +
                        ", mLostBytesRate=" + mLostBytesRate +
                        ", mRTT=" + mRTT +
                        ", mJitter=" + mJitter +
                        ", mRdelay=" + mRdelay +
                        ", mLostDelay=" + mLostDelay +
                        ", mCarton=" + mCarton +
                        ", mFPS=" + mFPS +
                        ", mWidth=" + mWidth +
                        ", mHeight=" + mHeight +
                        ", mDelayMS=" + mDelayMS +
                        ", mBuffer=" + mBuffer +
                        ", mFractionLost=" + mFractionLost +
                        ", mMute=" + mMute +
                        '}';
            }
        }
    }

    /**
     * Like VideoInfo, it creates both lists up front. buildLocalAudioSendInfos always adds exactly
     * one entry to the send list.
     */
    public class AudioInfo {
        List<AudioSendInfo> mAudioSendList;
        List<AudioRecvInfo> mAudioRecvList;

        public AudioInfo() {
            mAudioSendList = new ArrayList<>();
            mAudioRecvList = new ArrayList<>();
        }

        /**
         * The local audio send figures. Mute state, capture size and encode size are kept as
         * strings and serialized as JSON strings.
         */
        class AudioSendInfo {
            long mABR;
            long mRBR;
            long mRTT;
            String mMuteState;
            String mCAP;
            String mENC;//encodelen
            /**
             * The ratio of the raw fraction lost over 16384, passed through formatNumberDecimal.
             */
            double mLostBytesRate;

            List<AReconnect> mAReconnect;

            long A_RECVERROR;
            long A_MAXERRORUID;
            long A_RECVERRORTIME;
            long A_MUTEFRAME;
            long A_FRACTIONLOST;
            long A_MUTEALL;
            String A_SPEAKS;
            long A_CAP_STAT;
            /**
             * Copied from GetMicVolumeScale and serialized as a JSON number.
             */
            double A_MIC_VOL;
            long A_REC_MIXING;
            long A_PLAY_MIXING;
            long A_FILE_PLAYING;
            long LOCAL_LEVEL_PRESUM;
            long LOCAL_LEVEL_AFTERSUM;
            long LOCAL_LEVEL_SUM;
            long LOCAL_SSRC;
            long A_RECV;
            long A_SENT;

            @Override
            public String toString() {
                return "AudioSendInfo{" +
                        "mABR=" + mABR +
                        ", mRBR=" + mRBR +
                        ", mRTT=" + mRTT +
                        ", mMuteState='" + mMuteState + '\'' +
                        ", mCAP='" + mCAP + '\'' +
                        ", mENC='" + mENC + '\'' +
                        ", mLostBytesRate=" + mLostBytesRate +
                        ", A_RECV=" + A_RECV +
                        ", A_SENT=" + A_SENT +
                        ", mAReconnect=" + mAReconnect +
                        ", A_RECVERROR=" + A_RECVERROR +
                        ", A_MAXERRORUID=" + A_MAXERRORUID +
                        ", A_RECVERRORTIME=" + A_RECVERRORTIME +
                        ", A_MUTEFRAME=" + A_MUTEFRAME +
                        ", A_FRACTIONLOST=" + A_FRACTIONLOST +
                        ", A_MUTEALL=" + A_MUTEALL +
                        ", A_SPEAKS='" + A_SPEAKS + '\'' +
                        ", A_CAP_STAT=" + A_CAP_STAT +
                        ", A_MIC_VOL=" + A_MIC_VOL +
                        ", A_REC_MIXING=" + A_REC_MIXING +
                        ", A_PLAY_MIXING=" + A_PLAY_MIXING +
                        ", A_FILE_PLAYING=" + A_FILE_PLAYING +
                        ", LOCAL_LEVEL_PRESUM=" + LOCAL_LEVEL_PRESUM +
                        ", LOCAL_LEVEL_AFTERSUM=" + LOCAL_LEVEL_AFTERSUM +
                        ", LOCAL_LEVEL_SUM=" + LOCAL_LEVEL_SUM +
                        ", LOCAL_SSRC=" + LOCAL_SSRC +
                        '}';
            }
        }

        /**
         * One remote audio stream. mABR is the per-interval bitrate, and it stays 0 on the first
         * sample of a uid.
         */
        class AudioRecvInfo {
            String mUid;
            long mABR;
            long mRecvBytes;
            double mLostBytesRate;
            long mDelay;
            /**
             * Stored as the string form of bufferDuration, so it is serialized as a JSON string.
             */
            String mBufferDuration;
            long mRecvCarton;

            long A_DECODELENGTH;
            long A_MUTE;
            /**
             * Volume scale for this uid, as returned by GetRemoteVolumeScale.
             */
            float A_VOLUME;
            long A_MUTE_REMOTE;
            long A_LEVEL_SUM;
            long A_CARTON;

            long REMOTE_SSRC;

            @Override
            public String toString() {
                return "AudioRecvInfo{" +
                        "mUid='" + mUid + '\'' +
                        ", mABR=" + mABR +
                        ", mRecvBytes=" + mRecvBytes +
                        ", mLostBytesRate=" + mLostBytesRate +
                        ", mDelay=" + mDelay +
                        ", mBufferDuration='" + mBufferDuration + '\'' +
                        ", mRecvCarton=" + mRecvCarton +
                        ", A_DECODELENGTH=" + A_DECODELENGTH +
                        ", A_MUTE=" + A_MUTE +
                        ", A_VOLUME=" + A_VOLUME +
                        ", A_MUTE_REMOTE=" + A_MUTE_REMOTE +
                        ", A_LEVEL_SUM=" + A_LEVEL_SUM +
                        ", A_CARTON=" + A_CARTON +
                        ", REMOTE_SSRC=" + REMOTE_SSRC +
                        '}';
            }
        }
    }

    /**
     * The CPU fields are ratios formatted with LEFT_DECIMAL_NUM. The RAM fields are copied
     * unchanged from DeviceUtils.
     */
    public class SystemEnvironment {
        double mSysCpu;
        double mAppCpu;
        long mSysRam;
        long mAppRam;

        @Override
        public String toString() {
            return "SystemEnvironment{" +
                    "mSysCpu=" + mSysCpu +
                    ", mAppCpu=" + mAppCpu +
                    ", mSysRam=" + mSysRam +
                    ", mAppRam=" + mAppRam +
                    '}';
        }
    }

    /**
     * A key and count pair from the video reconnect map. It becomes one property of the
     * V_RECONNECT object.
     */
    public class VReconnect{
        String mKey;
        long mValue;

        @Override
        public String toString() {
            return "VReconnect{" +
                    "mKey='" + mKey + '\'' +
                    ", mValue=" + mValue +
                    '}';
        }
    }

    /**
     * The audio counterpart of VReconnect. It becomes one property of A_RECONNECT.
     */
    class AReconnect{
        String mKey;
        long mValue;

        @Override
        public String toString() {
            return "AReconnect{" +
                    "mKey='" + mKey + '\'' +
                    ", mValue=" + mValue +
                    '}';
        }
    }

    /**
     * Holds, per remote uid, the recvLength, or the lostDelay and rDelay, from the previous
     * snapshot.
     */
    private class LastCacheData{
        /**
         * Filled from the int recvLength. It is widened to long only so it can be subtracted from
         * the next value.
         */
        long mLastAudioRecvDatas;
        /**
         * Both video fields hold raw values from the previous snapshot. A 0 in either one
         * suppresses that delta.
         */
        int mLastVideoDownLostDelaySize;
        int mLastVideoDownRDelaySize;
    }

    /**
     * Runs top as a child process and reads its output line by line. The line for this process is
     * parsed into the app's CPU share. It ends when the stream closes, the stop flag is seen,
     * parsing throws, or the core count is unavailable.
     */
    class MyCpuCalc implements Runnable {

        private BufferedReader mReader;
        private Process mCpuProc;
        private volatile boolean mIsStop ;

        @Override
        public void run() {
            // Lines of top's output whose first column is this process id are the ones parsed
            // below.
            int pid = android.os.Process.myPid();
            try {
                mCpuProc = Runtime.getRuntime().exec("top");
                // Reading line by line lets each refresh of top update mAppUseCpu as soon as it is
                // printed.
                mReader = new BufferedReader(new InputStreamReader(mCpuProc.getInputStream()), 1024);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine blocks until top prints another line, so a stop request takes effect
                // only when the next line arrives.
                while ((line = mReader.readLine()) != null && !mIsStop) {
                    // 只处理当前进程所在的行
                    if (line.trim().startsWith(pid + " ")){
                        // Splitting on single spaces leaves empty tokens for runs of spaces.
                        // Keeping only the non-empty ones and rejoining with commas makes columns
                        // hold just the columns of the line.
                        String[] tokens = line.split(" ");
                        for (String token : tokens) {
                            if (!TextUtils.isEmpty(token)){
                                sb.append(token).append(",");
                            }
                        }

                        // The columns are indexed after the empty tokens are dropped. So index 4
                        // is the fifth value on the line, however many spaces separate the values.
                        String[] columns = sb.toString().split(",");
                        int mTotalCpu = 0;

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                            // Before Android O, column 4 is cut at the first percent sign and
                            // divided by 100. A value of "12%" gives 0.12.
                            mAppUseCpu = Float.parseFloat(columns[4].split("%")[0]) / 100.0f;
                            mAppUseCpu = MyMathUtils.formatNumberDecimal(LEFT_DECIMAL_NUM, mAppUseCpu); // 小数位数
                        } else {
                            int coreNums = DeviceUtils.getNumberOfCPUCores();
                            // A core count of 0 would leave nothing to divide by. The thread
                            // returns instead, which keeps the last value and destroys top.
                            if (coreNums == 0) {
                                PviewLog.d("json watcher -> cpu infos, get core num failed!");
                                return;
                            }

                            // The share is taken against a total of 100 per core. With 8 cores, a
                            // value of 200 gives 200 / 800 = 0.25. Before Android O, mTotalCpu
                            // stays 0 and appears only in the log.
                            mTotalCpu = coreNums * 100;
                            mAppUseCpu = Double.parseDouble(columns[8]) / mTotalCpu;
                            mAppUseCpu = MyMathUtils.formatNumberDecimal(LEFT_DECIMAL_NUM, mAppUseCpu); // 小数位数
                        }

                        PviewLog.d("json watcher -> cpu infos mAppUseCpu : " + mAppUseCpu + " | mTotalCpu : " + mTotalCpu + " | os version : " + Build.VERSION.SDK_INT);
                        // Emptied after each parsed line, so the next matching line is not
                        // appended to the columns of this one.
                        sb.delete(0, sb.length());
                    }
                }
            } catch (Exception e) {
                // Any exception, including a short line with too few columns or a number that
                // fails to parse, ends the loop. mAppUseCpu then stays at its last value.
                PviewLog.e("json watcher -> MyCpuCalc Exception : " + e.getLocalizedMessage());
            } finally {
                // However the thread ends, top ends with it; destroy also closes the output that
                // mReader reads.
                if (mCpuProc != null) {
                    mCpuProc.destroy();
                }
            }
        }

        /**
         * Sets the volatile flag that the read loop checks. It neither interrupts a blocked read
         * nor destroys the process directly.
         */
        public void stop(){
            mIsStop = true;
        }
    }
}
