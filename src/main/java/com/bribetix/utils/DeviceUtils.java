/*
 * Reads CPU and memory figures from the proc and sys filesystems by finding text lines by prefix
 * through readLine. The memory readings are stateless statics. The two CPU rates are synchronized
 * instance methods that keep the jiffies seen at their own last call, so each result covers the
 * time since that call, and calling one leaves the other's baseline untouched. A file that can't
 * be read is logged and counts as 0.
 */
package com.bribetix.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Readings of the running Linux kernel: CPU cores, memory and CPU use.
 */
public class DeviceUtils {

    private static final DeviceUtils INSTANCE = new DeviceUtils();

    /**
     * Jiffies at the previous call of each rate method; 0 before the first, so that the first call
     * covers the time since boot.
     */
    private long mLastTotalCpuTime;
    private long mLastIdleCpuTime;
    private long mLastAppTotalCpuTime;
    private long mLastAppProcessCpuTime;

    public static DeviceUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The cpuN entries of /sys/devices/system/cpu, or 0 when they can't be read.
     */
    public static int getNumberOfCPUCores() {
        // The pattern keeps cpu0, cpu1 and so on and drops entries such as cpufreq or cpuidle;
        // listFiles gives null when the directory can't be listed.
        File[] cpus = new File("/sys/devices/system/cpu").listFiles(
                (dir, name) -> name.matches("cpu[0-9]+"));
        return cpus == null ? 0 : cpus.length;
    }

    /**
     * MemTotal of /proc/meminfo, in kB.
     */
    public static long getTotalMemory() {
        return readKb("/proc/meminfo", "MemTotal:");
    }

    /**
     * This process's resident memory, VmRSS of /proc/self/status, in kB.
     */
    public static long getAppUsedTotalMemory() {
        return readKb("/proc/self/status", "VmRSS:");
    }

    /**
     * The busy share (0 to 1) of all CPUs since this method's previous call.
     */
    public synchronized float getTotalCpuRate() {
        long[] times = readCpuTimes();
        // For example, total going from 1000 to 1400 and idle from 600 to 900 gives (400 - 300) /
        // 400 = 0.25 busy.
        long total = times[0] - mLastTotalCpuTime;
        long idle = times[1] - mLastIdleCpuTime;
        // The new readings become the baseline before the return, so the next call measures only
        // the time after this one.
        mLastTotalCpuTime = times[0];
        mLastIdleCpuTime = times[1];
        // A zero or negative total, as when /proc/stat can't be read and reads as 0, gives 0
        // instead of a division.
        return total > 0 ? (float) (total - idle) / total : 0f;
    }

    /**
     * This process's share (0 to 1) of all CPUs since this method's previous call.
     */
    public synchronized float getAppProcessCpuRate() {
        long appTime = readAppProcessCpuTime();
        // Both counts are read together so that they cover about the same span; for example, 50
        // app jiffies over 400 total gives 0.125, a share of all cores together.
        long totalTime = readCpuTimes()[0];
        long app = appTime - mLastAppProcessCpuTime;
        long total = totalTime - mLastAppTotalCpuTime;
        mLastAppProcessCpuTime = appTime;
        mLastAppTotalCpuTime = totalTime;
        return total > 0 ? (float) app / total : 0f;
    }

    /**
     * Total and idle jiffies of all CPUs since boot, from the first line of /proc/stat.
     */
    private static long[] readCpuTimes() {
        long[] times = new long[2];
        // The trailing space picks the aggregate line and skips the per-core lines cpu0, cpu1 and
        // so on.
        String line = readLine("/proc/stat", "cpu ");
        if (line != null) {
            // user nice system idle iowait irq softirq steal; guest time is counted in user.
            String[] fields = line.trim().split("\\s+");
            for (int i = 1; i <= 8; i++) {
                times[0] += Long.parseLong(fields[i]);
            }
            // Idle is idle plus iowait, fields 4 and 5, so time spent waiting on I/O doesn't count
            // as busy.
            times[1] = Long.parseLong(fields[4]) + Long.parseLong(fields[5]);
        }
        return times;
    }

    /**
     * This process's user and system jiffies, fields 14 and 15 of /proc/self/stat.
     */
    private static long readAppProcessCpuTime() {
        String line = readLine("/proc/self/stat", "");
        if (line == null) {
            return 0;
        }
        // The command name in brackets may hold spaces; the fields after it start at field 3.
        String[] fields = line.substring(line.lastIndexOf(')') + 1).trim().split("\\s+");
        // Index 0 of the remainder is field 3, so indexes 11 and 12 are fields 14 and 15.
        return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
    }

    private static long readKb(String path, String key) {
        String line = readLine(path, key);
        // Takes the first number after the key, so "MemTotal:  3891200 kB" gives 3891200; a
        // missing line gives 0.
        return line == null ? 0 : Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]);
    }

    /**
     * The first line of the file that starts with prefix, or null when there is none or the file
     * can't be read.
     */
    private static String readLine(String path, String prefix) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
        } catch (IOException e) {
            PviewLog.e("DeviceUtils read " + path + " failed : " + e.getLocalizedMessage());
        }
        return null;
    }
}
