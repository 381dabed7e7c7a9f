/*
 * Stand-in for the Umeng share SDK: share/sign-in options given to UMShareAPI.setShareConfig.
 */
package com.umeng.socialize;

public class UMShareConfig {

    private boolean needAuthOnGetUserInfo;

    /**
     * true: every profile request authorizes again (a fresh access token) instead of reusing the
     * last authorization.
     */
    public void isNeedAuthOnGetUserInfo(boolean need) {
        this.needAuthOnGetUserInfo = need;
    }

    boolean needAuthOnGetUserInfo() {
        return needAuthOnGetUserInfo;
    }
}
