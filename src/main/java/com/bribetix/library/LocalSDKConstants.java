/*
 * Network type codes for GlobalConfig.mPhoneNetType, starting at 1.
 */
package com.bribetix.library;

public class LocalSDKConstants {

    public static final int PHONE_NETWORK_WIFI = 1;
    public static final int PHONE_NETWORK_3G = 2;
    public static final int PHONE_NETWORK_4G = 3;
}
