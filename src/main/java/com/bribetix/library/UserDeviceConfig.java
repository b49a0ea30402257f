/*
 * Immutable record of a device id with its width and height, set once by the constructor and read
 * through getters; GlobalHolder keeps one per uid.
 */
package com.bribetix.library;

/**
 * One user's device.
 */
public class UserDeviceConfig {

    private final String mDeviceID;
    private final int mWidth;
    private final int mHeight;

    public UserDeviceConfig(String deviceID, int width, int height) {
        mDeviceID = deviceID;
        mWidth = width;
        mHeight = height;
    }

    public String getmDeviceID() {
        return mDeviceID;
    }

    public int getmWidth() {
        return mWidth;
    }

    public int getmHeight() {
        return mHeight;
    }
}
