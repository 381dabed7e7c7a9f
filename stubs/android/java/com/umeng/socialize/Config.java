/*
 * Stand-in for the Umeng share SDK: global share options.
 */
package com.umeng.socialize;

public class Config {
    /** Whether a share to a platform app that is not installed opens the app store. */
    public static boolean isJumptoAppStore = false;
}
