/*
 * Gives one shared conference API object, created lazily as EnterConfApiImpl, through which the
 * local video mute flag is read.
 */
package com.bribetix.api;

/**
 * The conference API.
 */
public abstract class EnterConfApi {

    private static EnterConfApi mInstance;

    public static synchronized EnterConfApi getInstance() {
        if (mInstance == null) {
            mInstance = new EnterConfApiImpl();
        }
        return mInstance;
    }

    public abstract boolean localVideoMuted();
}
