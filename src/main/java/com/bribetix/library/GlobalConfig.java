/*
 * Static fields shared by the whole process; any thread reads and may overwrite the same values.
 */
package com.bribetix.library;

/**
 * The local user's session, role and network type, as the SDK's signalling sets them.
 */
public class GlobalConfig {

    public static String mLocalSession;
    public static int mLocalRole;
    public static int mPhoneNetType;
}
