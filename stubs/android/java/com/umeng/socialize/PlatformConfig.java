/*
 * Stand-in for the Umeng share SDK: the app ids/keys registered with each platform. The sign-in
 * stand-in keys its local accounts by them, as a platform gives each app its own user ids.
 */
package com.umeng.socialize;

public class PlatformConfig {

    private static String weixinId;
    private static String qqZoneId;

    public static synchronized void setWeixin(String id, String secret) {
        weixinId = id;
    }

    public static synchronized void setQQZone(String id, String key) {
        qqZoneId = id;
    }

    static synchronized String weixinId() {
        return weixinId;
    }

    static synchronized String qqZoneId() {
        return qqZoneId;
    }
}
