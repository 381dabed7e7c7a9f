/*
 * Checks the client's calls against the test server kept by AppTestBase. Data, a business error
 * and an unreachable server each reach their own callback, and each does so on the main thread. An
 * uploaded image comes back byte for byte and afterwards answers 404, and
 * AppUtils2.updateNovelTypes replaces the app's list only for a higher version number. The
 * server-address system property switches calls between servers, so a test that changes it
 * restores it in finally.
 */
package com.lorsalix.coopnovels.crypto;

import com.alibaba.fastjson.JSON;
import com.lorsalix.coopnovels.AppTestBase;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.server.CoopServer;
import com.lorsalix.coopnovels.util.OssClient;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.view.CoopApplication;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApiClientTest extends AppTestBase {
    @Test
    public void dataReachesOnSuccessOnTheMainThread() {
        Recorder login = call("umenglogin", "{\"uid\":\"qq-1\",\"nickname\":\"阿南\",\"header\":\"\",\"gender\":1,\"unionid\":\"u1\",\"type\":1}");
        assertTrue(login.onMainThread);
        assertEquals("阿南", JSON.parseObject(login.success).getString("nickname"));
    }

    @Test
    public void businessErrorReachesOnErrorWithItsCode() {
        Recorder missing = call("getarticle", "{\"articleid\":\"no-such\",\"sectionbcount\":0}");
        assertTrue(missing.onMainThread);
        // A nonzero code in the answer is what routes it to the error callback instead of success.
        assertTrue(JSON.parseObject(missing.error).getIntValue("code") != 0);
    }

    @Test
    public void stoppedServerReachesOnFailure2() {
        // Started and stopped at once, this server leaves a base URL with nothing listening, so
        // the call fails before any answer arrives.
        CoopServer gone = CoopServer.start(0);
        gone.stop();
        System.setProperty("coopnovels.server", gone.baseUrl());
        try {
            Recorder recorder = call("gethotarticles", "{\"start\":0,\"limit\":10}");
            assertTrue(recorder.onMainThread);
            assertTrue(recorder.failure != null);
        } finally {
            // Restored even when an assertion fails, so later tests do not keep calling the
            // stopped server.
            System.setProperty("coopnovels.server", server.baseUrl());
        }
    }

    @Test
    public void uploadedImageLoadsBackAndDownloadFileRemovesIt() throws Exception {
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4};
        File file = new File(app().getCacheDir(), "cover.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(image);
        out.close();

        // A one-element array lets the anonymous callback hand out its result: null while waiting,
        // and the empty string a failed upload sets then fails the http check.
        final String[] url = new String[1];
        ApiClient.uploadImage(ApiClient.ImageType.COVER, file.getPath(), "7_cover.jpg", new OssClient.OssCallback() {
            @Override public void onUploadFailed() { url[0] = ""; }
            @Override public void onUploaded(String str) { url[0] = str; }
            @Override public void onListed(List<OssClient.ObjectEntry> objectList) { }
            @Override public void onDeleteFailed() { }
            @Override public void onListFailed() { }
            @Override public void onCopied() { }
            @Override public void onCopyFailed() { }
            @Override public boolean onProgress(long downloadedSize, long totalSize) { return true; }
        });
        Screens.until(new Screens.Condition() {
            @Override
            public boolean holds() {
                return url[0] != null;
            }
        });
        assertTrue(url[0].startsWith("http"));
        assertArrayEquals(image, fetch(url[0]));

        // With a null callback only the effect is watched: the loop below waits until the uploaded
        // URL answers 404.
        ApiClient.downloadFile(url[0], null);
        Screens.until(new Screens.Condition() {
            @Override
            public boolean holds() {
                return status(url[0]) == 404;
            }
        });
        assertEquals(404, status(url[0]));
    }

    @Test
    public void updateNovelTypesStoresOnlyANewerList() {
        List<String> seeded = CoopApplication.getInstance().getNovelTypes();
        // Equal to the app's own version number, so not newer: the seeded list must stay.
        server.setNovelTypes(AppUtils2.VERSION_NUMBER, "旧");
        AppUtils2.updateNovelTypes();
        assertEquals(seeded, CoopApplication.getInstance().getNovelTypes());

        // One higher counts as newer, so this list replaces the seeded one.
        server.setNovelTypes(AppUtils2.VERSION_NUMBER + 1, "甲", "乙");
        AppUtils2.updateNovelTypes();
        assertEquals(Arrays.asList("甲", "乙"), CoopApplication.getInstance().getNovelTypes());
    }

    /**
     * The HTTP status a plain request to the URL gets, or -1 when opening or reading throws.
     */
    static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }
}
