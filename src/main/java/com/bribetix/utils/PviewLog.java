/*
 * Thin static wrappers over android.util.Log that fix the tag, so all SDK messages share the
 * PviewLog tag in logcat.
 */
package com.bribetix.utils;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log under one tag.
 */
public class PviewLog {

    private static final String TAG = "PviewLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
