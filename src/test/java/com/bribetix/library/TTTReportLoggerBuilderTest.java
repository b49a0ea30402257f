/*
 * Checks the report builder by parsing the text that reportClientJsonLog returns, which is a fixed
 * prefix followed by a JSON array of snapshots, with the fixture state that HeartbeatExample
 * writes before every test. Each test makes its own builder, and tearDown clears it, which stops
 * its CPU reader thread and the top process under it. The tests cover the computed values, the
 * role and network code mappings, the bounded cache and its removal on report, null inputs,
 * per-uid baselines, and both sources of the app CPU figure.
 */
package com.bribetix.library;

import static com.bribetix.library.HeartbeatExample.INTERVAL;
import static com.bribetix.library.HeartbeatExample.LOCAL_UID;
import static com.bribetix.library.HeartbeatExample.UID_A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.LongSparseArray;

import com.bribetix.api.ExternalAudioModule;
import com.bribetix.api.ExternalVideoModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The builder's jobs as the SDK's heartbeat loop joins it, with the host state of HeartbeatExample.
 */
@RunWith(RobolectricTestRunner.class)
public class TTTReportLoggerBuilderTest {

    /**
     * Every report starts with this prefix, which report strips before parsing; an empty cache
     * reports the prefix followed by [].
     */
    private static final String PREFIX = "event=sdkHeartbeat ";

    /**
     * Used only as a fixture: its fields hold the statistics passed to the snapshots, and
     * fillHostState writes the shared singletons.
     */
    private final HeartbeatExample host = new HeartbeatExample();
    private TTTReportLoggerBuilder builder;

    @Before
    public void setUp() {
        // Runs before each test, so the singletons hold known values even after an earlier test
        // changed GlobalConfig.
        host.fillHostState();
    }

    @After
    public void tearDown() {
        // Skipped when a test failed before it created a builder.
        if (builder != null) {
            builder.clearResource();
        }
    }

    @Test
    public void snapshotsReportValuesWorkedOutFromTheInput() {
        builder = new TTTReportLoggerBuilder();
        host.snapshot(builder);
        host.growCounters();
        host.snapshot(builder);

        // 5 is more than the two snapshots taken, so both are returned, oldest first.
        JsonArray report = report(5);
        assertEquals(2, report.size());
        JsonObject first = report.get(0).getAsJsonObject();
        JsonObject second = report.get(1).getAsJsonObject();

        // Role 2 reports 1, and 3G reports 1.
        assertEquals("1", second.get("roleType").getAsString());
        assertEquals("1", second.getAsJsonObject("equipInfo").get("netType").getAsString());
        // Only the x.y.z form is checked, since the value comes from version.properties.
        assertTrue(second.getAsJsonObject("equipInfo").get("sdkVersion").getAsString().matches("\\d+\\.\\d+\\.\\d+"));
        // 17 is the mLastGwToUeID that fillHostState sets.
        assertEquals(17, second.get("SIGNALID_GW").getAsLong());

        // 1536000 / 1024 = 1500; 1000000 / 1024 = 976.6, rounded; 64 / 255 = 0.251.
        JsonObject videoSent = second.getAsJsonObject("videoInfo").getAsJsonArray("V_SENT").get(0).getAsJsonObject();
        assertEquals(1500, videoSent.get("V_VBR").getAsLong());
        assertEquals(977, videoSent.get("V_RBR").getAsLong());
        assertEquals(0.251, videoSent.get("V_SENDFRACTIONLOST").getAsDouble(), 0);
        assertEquals("cam-1000", videoSent.get("DEVID").getAsString());
        // Reconnect counts are copied from ReportLogger by key.
        assertEquals(1, videoSent.getAsJsonObject("V_RECONNECT").get("gateway").getAsInt());

        // 25600 bytes more over 2 s: 25600 * 8 / 1024 / 2 = 100 kbps; the first snapshot has none.
        assertEquals(0, audioSent(first).get("A_BR").getAsLong());
        JsonObject audioSent = audioSent(second);
        assertEquals(100, audioSent.get("A_BR").getAsLong());
        assertEquals(0.25, audioSent.get("A_LOSTRATE").getAsDouble(), 0); // 4096 / 16384
        assertEquals(2, audioSent.getAsJsonObject("A_RECONNECT").get("gateway").getAsInt());
        // A comma follows each uid, including the last.
        assertEquals("[1001,1002,]", audioSent.get("A_SPEAKS").getAsString());

        // Uid A grew by 12800 bytes (50 kbps) and B by 6400 (25 kbps); only B is muted.
        JsonArray audioRecv = audioRecv(second);
        // The first snapshot has no earlier recvLength for the uid, so its rate is 0.
        assertEquals(0, audioRecv(first).get(0).getAsJsonObject().get("A_RECVBR").getAsLong());
        assertEquals(50, audioRecv.get(0).getAsJsonObject().get("A_RECVBR").getAsLong());
        assertEquals(25, audioRecv.get(1).getAsJsonObject().get("A_RECVBR").getAsLong());
        assertEquals(0.1, audioRecv.get(0).getAsJsonObject().get("A_LOSTRATE").getAsDouble(), 0); // 1638 / 16384
        // A_MUTE follows GlobalHolder.mAudioMuted: A has no entry and reads 0, while B is set and
        // reads 1.
        assertEquals(0, audioRecv.get(0).getAsJsonObject().get("A_MUTE").getAsLong());
        assertEquals(1, audioRecv.get(1).getAsJsonObject().get("A_MUTE").getAsLong());

        // Only uid A has a device and muted video; 512000 / 1024 = 500.
        JsonObject videoA = videoRecv(second, 0);
        JsonObject videoB = videoRecv(second, 1);
        assertEquals("1001", videoA.get("RECVUID").getAsString());
        assertEquals("cam-1001", videoA.get("RECVID").getAsString());
        assertEquals(1280, videoA.get("V_WIDTH").getAsLong());
        assertEquals(1, videoA.get("V_MUTE").getAsLong());
        // RECVID is JSON null rather than absent, so the key stays in the object.
        assertTrue(videoB.get("RECVID").isJsonNull());
        assertEquals(0, videoB.get("V_WIDTH").getAsLong());
        assertEquals(0, videoB.get("V_MUTE").getAsLong());
        assertEquals(500, videoA.get("V_RECVBR").getAsLong());

        // Each uid's delays grow against its own previous sample, from 0 at its first.
        for (int uid = 0; uid < 2; uid++) {
            assertEquals(0, videoRecv(first, uid).get("V_LOSTDELAY").getAsLong());
            assertEquals(0, videoRecv(first, uid).get("V_CARTON").getAsLong());
        }
        // The order is lost delay growth, rDelay growth and their sum as V_CARTON: 300 + 40 = 340.
        assertEquals(Arrays.asList(300L, 40L, 340L), delays(videoA));
        assertEquals(Arrays.asList(50L, 20L, 70L), delays(videoB));

        JsonObject system = second.getAsJsonObject("systemEnvironments");
        // Only bounds are checked, because these values come from the machine running the test.
        assertTrue(system.get("sysRam").getAsLong() > system.get("appRam").getAsLong());
        assertTrue(system.get("appRam").getAsLong() > 0);
        double sysCpu = system.get("sysCpu").getAsDouble();
        assertTrue(sysCpu >= 0 && sysCpu <= 1);
    }

    @Test
    public void rolesAndNetworkTypesMapToReportedCodes() {
        builder = new TTTReportLoggerBuilder();
        // One snapshot per pair: roles 1, 2, 3 and 0 go with WIFI, 3G, 4G and 0.
        int[] roles = {1, 2, 3, 0};
        int[] netTypes = {LocalSDKConstants.PHONE_NETWORK_WIFI, LocalSDKConstants.PHONE_NETWORK_3G,
                LocalSDKConstants.PHONE_NETWORK_4G, 0};
        for (int i = 0; i < roles.length; i++) {
            GlobalConfig.mLocalRole = roles[i];
            GlobalConfig.mPhoneNetType = netTypes[i];
            host.snapshot(builder);
        }

        JsonArray report = report(roles.length);
        // In this pairing both mappings give the same codes: 0, 1 and 2, and 4 for the 0 entries.
        String[] expected = {"0", "1", "2", "4"};
        for (int i = 0; i < roles.length; i++) {
            JsonObject snapshot = report.get(i).getAsJsonObject();
            assertEquals(expected[i], snapshot.get("roleType").getAsString());
            assertEquals(expected[i], snapshot.getAsJsonObject("equipInfo").get("netType").getAsString());
        }
    }

    @Test
    public void cacheReportsOldestFirstRemovesThemAndKeepsAtMost21() {
        builder = new TTTReportLoggerBuilder();
        assertEquals(PREFIX + "[]", builder.reportClientJsonLog(5));

        // Snapshots with userId 1 to 23 make each one identifiable by its userId.
        for (long userId = 1; userId <= 23; userId++) {
            builder.genClientJsonLog(INTERVAL, "app-1", "room-1", userId, "conn-1", host.reportLogger,
                    host.audioStats, host.localVideo, host.videoStats);
        }

        // 1 and 2 were dropped to keep 21.
        JsonArray oldest = report(2);
        assertEquals(2, oldest.size());
        assertEquals("3", oldest.get(0).getAsJsonObject().get("userId").getAsString());
        assertEquals("4", oldest.get(1).getAsJsonObject().get("userId").getAsString());

        // Asking for more than is left returns all 19 that remain (21 minus 2) and leaves the
        // cache empty.
        JsonArray rest = report(30);
        assertEquals(19, rest.size());
        assertEquals("5", rest.get(0).getAsJsonObject().get("userId").getAsString());
        assertEquals("23", rest.get(18).getAsJsonObject().get("userId").getAsString());
        assertEquals(PREFIX + "[]", builder.reportClientJsonLog(5));
    }

    @Test
    public void missingStatisticsAddNoEntries() {
        builder = new TTTReportLoggerBuilder();
        // With all three statistics null, V_SENT, V_RECV and A_RECV come out empty, but A_SENT
        // still has A_BR.
        builder.genClientJsonLog(INTERVAL, "app-1", "room-1", LOCAL_UID, "conn-1", host.reportLogger,
                null, null, null);
        // A uid that maps to null is skipped as well.
        LongSparseArray<ExternalAudioModule.AudioStatistics> audioWithNull = new LongSparseArray<>();
        audioWithNull.put(UID_A, null);
        LongSparseArray<ExternalVideoModule.VideoStatistics> videoWithNull = new LongSparseArray<>();
        videoWithNull.put(UID_A, null);
        builder.genClientJsonLog(INTERVAL, "app-1", "room-1", LOCAL_UID, "conn-1", host.reportLogger,
                audioWithNull, host.localVideo, videoWithNull);

        JsonArray report = report(2);
        JsonObject nullStatistics = report.get(0).getAsJsonObject();
        assertEquals(0, nullStatistics.getAsJsonObject("videoInfo").getAsJsonArray("V_SENT").size());
        for (int i = 0; i < 2; i++) {
            JsonObject snapshot = report.get(i).getAsJsonObject();
            assertEquals(0, snapshot.getAsJsonObject("videoInfo").getAsJsonArray("V_RECV").size());
            assertEquals(0, audioRecv(snapshot).size());
            assertTrue(audioSent(snapshot).has("A_BR"));
        }
        // A non-null local video gives one V_SENT entry even when the maps hold only nulls.
        assertEquals(1, report.get(1).getAsJsonObject().getAsJsonObject("videoInfo").getAsJsonArray("V_SENT").size());
    }

    @Test
    public void audioUidThatLeavesStartsOverWithoutBitrate() {
        builder = new TTTReportLoggerBuilder();
        // UID_A is in the first snapshot, absent from the second, and back with grown bytes in the
        // third.
        host.snapshot(builder);
        ExternalAudioModule.AudioStatistics statisticsA = host.audioStats.get(UID_A);
        host.audioStats.remove(UID_A);
        host.snapshot(builder);
        host.audioStats.put(UID_A, statisticsA);
        host.growCounters();
        host.snapshot(builder);

        // Its rate is 0 rather than a rate against the first snapshot, because leaving dropped its
        // baseline; index 0 is A, the lower key in the map.
        JsonObject back = audioRecv(report(3).get(2).getAsJsonObject()).get(0).getAsJsonObject();
        assertEquals("1001", back.get("RECVUID").getAsString());
        assertEquals(0, back.get("A_RECVBR").getAsLong());
    }

    @Test
    public void appCpuComesFromTopForThisProcess() throws InterruptedException {
        builder = new TTTReportLoggerBuilder();
        // The spinner keeps this process busy so that its CPU reading rises above 0.
        AtomicBoolean busy = new AtomicBoolean(true);
        Thread spinner = new Thread(() -> {
            while (busy.get()) {
                Thread.onSpinWait();
            }
        });
        spinner.start();
        try {
            double[] appCpu = new double[1];
            // Snapshots repeat until one reports app CPU above 0, since the reading comes from top
            // frames that arrive some seconds apart.
            waitFor(() -> {
                host.snapshot(builder);
                appCpu[0] = appCpu(report(1).get(0).getAsJsonObject());
                return appCpu[0] > 0;
            });
            assertTrue(appCpu[0] > 0 && appCpu[0] <= 1);
        } finally {
            busy.set(false);
            spinner.join();
        }
    }

    @Test
    public void clearResourceEndsTheCpuReader() throws InterruptedException {
        builder = new TTTReportLoggerBuilder();
        // The reader thread starts with the builder; it is found by its class name in any live
        // thread's stack.
        assertTrue(waitFor(() -> cpuReaderRunning()));
        builder.clearResource();
        // It ends at the next line that top writes (a frame every 3 s), and ends top with it.
        assertTrue(waitFor(() -> !cpuReaderRunning()));
        // Waits until no child process of the JVM is alive, so top has exited too.
        assertTrue(waitFor(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive)));
    }

    @Test
    public void belowApi24AppCpuComesFromDeviceUtils() {
        // Saved so that finally can restore it; SDK_INT is a static field that later tests share.
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 23, where the builder makes no CPU reader and mMyCpuCalc stays
        // null.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            builder = new TTTReportLoggerBuilder();
            assertNull(ReflectionHelpers.getField(builder, "mMyCpuCalc"));
            host.snapshot(builder);
            // Spins for half a second so the process uses CPU between the two snapshots, which
            // DeviceUtils measures from its previous call.
            long end = System.nanoTime() + 500_000_000L;
            while (System.nanoTime() < end) {
                Thread.onSpinWait();
            }
            host.snapshot(builder);

            // The second snapshot covers the spin, so its app CPU is above 0.
            double appCpu = appCpu(report(2).get(1).getAsJsonObject());
            assertTrue(appCpu > 0 && appCpu <= 1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Fails the test when the prefix is missing; parseString then reads the rest as one JSON
     * array.
     */
    private JsonArray report(int infoLength) {
        String report = builder.reportClientJsonLog(infoLength);
        assertTrue(report.startsWith(PREFIX));
        return JsonParser.parseString(report.substring(PREFIX.length())).getAsJsonArray();
    }

    private static JsonObject audioSent(JsonObject snapshot) {
        return snapshot.getAsJsonObject("audioInfo").getAsJsonObject("A_SENT");
    }

    private static JsonArray audioRecv(JsonObject snapshot) {
        return snapshot.getAsJsonObject("audioInfo").getAsJsonArray("A_RECV");
    }

    private static JsonObject videoRecv(JsonObject snapshot, int index) {
        return snapshot.getAsJsonObject("videoInfo").getAsJsonArray("V_RECV").get(index).getAsJsonObject();
    }

    private static List<Long> delays(JsonObject videoRecv) {
        return Arrays.asList(videoRecv.get("V_LOSTDELAY").getAsLong(), videoRecv.get("V_RDELAY").getAsLong(),
                videoRecv.get("V_CARTON").getAsLong());
    }

    private static double appCpu(JsonObject snapshot) {
        return snapshot.getAsJsonObject("systemEnvironments").get("appCpu").getAsDouble();
    }

    private static boolean cpuReaderRunning() {
        // Searches every live thread's stack for a frame of the nested MyCpuCalc class.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().endsWith("TTTReportLoggerBuilder$MyCpuCalc"));
    }

    /**
     * Polls the condition for up to 10 s.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 10 s covers several 3 s top frames, and the 200 ms sleep between polls keeps polling
        // cheap.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }
}
