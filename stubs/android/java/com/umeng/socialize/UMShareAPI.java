/*
 * Stand-in for the Umeng share SDK: the entry point for sign-in and share results.
 * getPlatformInfo signs in with a local stand-in account of the platform (kept in the app's
 * preferences, created on first use, one per platform and registered app id) and answers with its
 * profile map (uid, name, iconurl, gender, unionid, accessToken). onActivityResult ends a share
 * started by ShareAction when the share sheet returns.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    /** Request code under which the share sheet is started. */
    private static final int SHARE_REQUEST_CODE = 0x7E11;
    /** Action reported to UMAuthListener for a profile request. */
    private static final int ACTION_GET_PROFILE = 2;
    private static final String ACCOUNTS = "umeng_social_accounts";

    private static UMShareAPI instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UMShareConfig config = new UMShareConfig();
    private SHARE_MEDIA sharePlatform;
    private UMShareListener shareListener;

    private UMShareAPI(Context context) {
        this.context = context;
    }

    public static synchronized UMShareAPI get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // One per application: a new application object (as each test gets) gets a new one.
        if (instance == null || instance.context != app) {
            instance = new UMShareAPI(app);
        }
        return instance;
    }

    public void setShareConfig(UMShareConfig config) {
        this.config = config;
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        final Map<String, String> profile = signIn(platform);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_GET_PROFILE, profile);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SHARE_REQUEST_CODE || shareListener == null) {
            return;
        }
        // The share sheet does not tell whether the target app sent the page: coming back from it
        // ends the share.
        UMShareListener listener = shareListener;
        SHARE_MEDIA platform = sharePlatform;
        shareListener = null;
        sharePlatform = null;
        listener.onResult(platform);
    }

    /**
     * Called by ShareAction: starts the share sheet; its return reaches onActivityResult.
     */
    void startShare(Activity activity, SHARE_MEDIA platform, Intent chooser, UMShareListener listener) {
        sharePlatform = platform;
        shareListener = listener;
        try {
            activity.startActivityForResult(chooser, SHARE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            shareListener = null;
            sharePlatform = null;
            if (listener != null) {
                listener.onError(platform, e);
            }
        }
    }

    /**
     * The stand-in account of the platform's family (QQ and QZONE share the QQ account, WEIXIN and
     * WEIXIN_CIRCLE the WeChat one). The uid is per registered app id, the unionid per platform.
     */
    private synchronized Map<String, String> signIn(SHARE_MEDIA platform) {
        boolean qq = platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.QZONE;
        String family = qq ? "qq" : "wx";
        String appId = qq ? PlatformConfig.qqZoneId() : PlatformConfig.weixinId();
        SharedPreferences prefs = context.getSharedPreferences(ACCOUNTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String unionid = prefs.getString(family + ".unionid", null);
        if (unionid == null) {
            unionid = newId();
            editor.putString(family + ".unionid", unionid);
            editor.putString(family + ".name", (qq ? "QQ用户" : "微信用户") + unionid.substring(unionid.length() - 4));
            editor.putString(family + ".gender", "男");
            editor.putString(family + ".iconurl", "");
        }
        String uidKey = family + ".uid." + appId;
        String uid = prefs.getString(uidKey, null);
        if (uid == null) {
            uid = newId();
            editor.putString(uidKey, uid);
        }
        String tokenKey = family + ".token." + appId;
        String token = prefs.getString(tokenKey, null);
        if (token == null || config.needAuthOnGetUserInfo()) {
            token = newId();
            editor.putString(tokenKey, token);
        }
        editor.apply();

        // apply() has already put the new values in memory, so a new account reads back here.
        Map<String, String> profile = new HashMap<String, String>();
        profile.put("uid", uid);
        profile.put("unionid", unionid);
        profile.put("name", prefs.getString(family + ".name", null));
        profile.put("gender", prefs.getString(family + ".gender", null));
        profile.put("iconurl", prefs.getString(family + ".iconurl", null));
        profile.put("accessToken", token);
        return profile;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }
}
