/*
 * Number helpers that round report values and turn byte deltas into kbps.
 */
package com.bribetix.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MyMathUtils {

    /**
     * Rounds value half up to the given number of decimal places, so 64 / 255 gives 0.251 at three.
     */
    public static double formatNumberDecimal(int places, double value) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The kilobits per second that a byte count over interval seconds makes.
     */
    public static double formatedSpeedKbps(long bytes, int interval) {
        // The division is in double, so an interval of 0 gives infinity or NaN rather than an
        // exception; 25600 bytes over 2 s gives 100.
        return bytes * 8 / 1024.0 / interval;
    }
}
