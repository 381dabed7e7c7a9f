package com.lorsalix.coopnovels;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.server.CoopServer;
import com.lorsalix.coopnovels.util2.PrefsHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the server replacement, which each test class
 * starts on a free loopback port and points the app's setting at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static CoopServer server;

    @BeforeClass
    public static void startServer() {
        server = CoopServer.start(0);
        System.setProperty("coopnovels.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.CAMERA);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Records what reached a callback, and whether it came on the main thread. */
    public static class Recorder implements ApiClient.ResponseCallback {
        public volatile String success, error, failure;
        public volatile boolean onMainThread;

        @Override
        public void onSuccess(String payload) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            success = payload;
        }

        @Override
        public void onError(String errorJson) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            error = errorJson;
        }

        @Override
        public void onFailure2(String message) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            failure = message;
        }

        boolean answered() {
            return success != null || error != null || failure != null;
        }
    }

    /** Sends one request as the signed-in user (or none) and waits for its answer. */
    public static Recorder call(String name, String json) {
        final Recorder recorder = new Recorder();
        ApiClient.sendRequest(name, json, recorder);
        Screens.until(new Screens.Condition() {
            @Override
            public boolean holds() {
                return recorder.answered();
            }
        });
        return recorder;
    }

    /** Signs in through the server as the login screen does, and keeps the user as it does. */
    protected static UserInfo signIn(String uid, String nickname) {
        PrefsHelper.getInstance().putString("cacheUserId", "-1");
        Recorder login = call("umenglogin", "{\"uid\":\"" + uid + "\",\"nickname\":\"" + nickname
                + "\",\"header\":\"\",\"gender\":1,\"unionid\":\"" + uid + "\",\"type\":1}");
        assertNotNull(login.success);
        UserInfo user = JSON.parseObject(login.success, UserInfo.class);
        PrefsHelper.getInstance().putString("cacheUserInfo", JSON.toJSONString(user));
        PrefsHelper.getInstance().putString("cacheUserId", user.getUserid());
        return user;
    }

    /** Starts the app from the manifest's launcher intent and follows it to the screen it settles on. */
    protected static Activity launch() {
        return Screens.launch(app());
    }
}
