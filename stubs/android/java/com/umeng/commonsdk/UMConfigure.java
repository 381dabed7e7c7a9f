/*
 * Stand-in for the Umeng common SDK: the start-up configuration (app key, channel, device type,
 * push secret, log switch) that the Umeng analytics, push and share stand-ins read.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appKey;
    private static String channel;
    private static boolean logEnabled;

    public static synchronized void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** The channel given to init, or null before init. */
    public static synchronized String getChannel() {
        return channel;
    }

    /** The app key given to init, or null before init. */
    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized boolean isLogEnabled() {
        return logEnabled;
    }
}
