package com.lorsalix.coopnovels;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.server.CoopServer;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.activity.MainAct;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the server replacement, which each test class
 * starts on a free loopback port and points the app's setting at; and the helpers the tests share:
 * the start to MainAct, taps and waits, dialogs and toasts, results handed between screens,
 * pictures handed to other apps, and data made on the server.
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
        public void onFailure(String message) {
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

    // ---- the start ----

    /** The manifest's launcher intent. */
    protected static Intent launcher() {
        return Screens.launcher(app());
    }

    /** Marks this version's guide as seen, as tapping through it on an earlier launch does. */
    protected static void guideSeen() {
        PrefsHelper.getInstance().putBoolean("guide_" + AppUtils.getVersionCode(app()), true);
    }

    /** Starts the app (its guide pages already seen, no ad engine) and gives the main screen it settles on. */
    protected static MainAct openMain() {
        guideSeen();
        // no ad engine: GuideAct goes on to MainAct
        server.setAdConfig(true, 0);
        Activity screen = launch();
        assertTrue("settled on " + screen, screen instanceof MainAct);
        return (MainAct) screen;
    }

    /** Taps a bottom tab of the main screen (0 home, 1 novels, 3 dynamics, 4 mine). */
    protected static void bottomTab(MainAct main, int index) {
        ViewGroup tabs = main.findViewById(R.id.main_layout_tab);
        tabs.getChildAt(index).performClick();
        idle();
    }

    // ---- the main looper ----

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, for the screens' delayed steps. */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits (at most 10 s each) for the threads of this name to end, without running the main looper. */
    protected static void joinThreads(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) {
                try {
                    t.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds (at most 15 s); fails if it never does. */
    protected static void waitFor(Screens.Condition condition) {
        assertTrue(Screens.until(condition));
    }

    protected static Screens.Condition finished(final Activity screen) {
        return new Screens.Condition() {
            @Override
            public boolean holds() {
                return screen.isFinishing();
            }
        };
    }

    /** The list has an adapter holding this many rows. */
    protected static Screens.Condition rowCount(final RecyclerView list, final int count) {
        return new Screens.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        };
    }

    protected static Screens.Condition showing(final Activity screen, final String text) {
        return new Screens.Condition() {
            @Override
            public boolean holds() {
                return shows(screen, text);
            }
        };
    }

    protected static boolean shows(Activity screen, String text) {
        return Screens.text(screen).contains(text);
    }

    protected static void waitForText(Activity screen, String text) {
        assertTrue("no \"" + text + "\" on " + screen.getClass().getSimpleName() + ":\n" + Screens.text(screen),
                Screens.until(showing(screen, text)));
    }

    /** Waits until the text view of this id reads exactly the text. */
    protected static void waitForText(final Activity screen, final int id, final String text) {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return text.equals(text(screen, id));
            }
        });
    }

    protected static Screens.Condition toastShows(final String text) {
        return new Screens.Condition() {
            @Override
            public boolean holds() {
                return text.equals(latestToast());
            }
        };
    }

    protected static void waitForToast(String text) {
        waitFor(toastShows(text));
    }

    // ---- views ----

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The visible text view under root whose text is exactly text, or null. */
    protected static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible view showing exactly this text on the screen. */
    protected static TextView textView(Activity screen, String text) {
        TextView view = findText(screen.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on " + screen.getClass().getSimpleName() + ":\n" + Screens.text(screen), view);
        return view;
    }

    /** Taps a view: the tap lands on the nearest view (itself or up) that listens for taps. */
    protected static void tap(View view) {
        View target = view;
        while (target != null && !target.hasOnClickListeners()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        assertNotNull("nothing takes a tap on " + view, target);
        assertTrue(target.performClick());
        idle();
    }

    protected static void tapText(Activity screen, String text) {
        tap(textView(screen, text));
    }

    protected static String str(int id, Object... args) {
        return app().getString(id, args);
    }

    // ---- dialogs and toasts ----

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Taps the button of this id in the dialog on top. */
    protected static void tapDialogButton(int id) {
        latestDialog().findViewById(id).performClick();
        idle();
    }

    /** Taps the yes button of the confirm dialog on top. */
    protected static void confirm() {
        tapDialogButton(R.id.dialog_normal_yes);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- screens started and their results ----

    /** The intent of the next activity the screen starts (waits up to 3 s), not yet started. */
    protected static Intent nextStarted(Activity from) {
        Intent next = Screens.nextStarted(from, 3000);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        return next;
    }

    /** The request the screen started for a result last (waits up to 3 s for it). */
    protected static ShadowActivity.IntentForResult requested(final Activity from) {
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        Screens.until(new Screens.Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(from).getNextStartedActivityForResult();
                return next[0] != null;
            }
        }, 3000);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next[0]);
        return next[0];
    }

    /** Answers a request as the screen or another app (camera, gallery, cropper, picker) would. */
    protected static void answer(Activity parent, ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(parent).receiveResult(request.intent, resultCode, data);
        idle();
    }

    /** Hands the finished screen's result back to the screen that asked for it. */
    protected static void returnTo(Activity parent, ShadowActivity.IntentForResult request, Activity child) {
        assertTrue(child.isFinishing());
        answer(parent, request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    // ---- pictures handed to other apps ----

    /** The FileProvider's map between its addresses and files. */
    private static Object providerPaths;

    /**
     * AppUtils2 fixes the app's folders when it is first loaded, in the first test of the run,
     * while Robolectric gives every test new folders: the FileProvider is told of the folder as it
     * was fixed, as it knows it on a device, where the two are the same.
     */
    protected static void sharePhotoDir() throws Exception {
        Method get = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
        get.setAccessible(true);
        providerPaths = get.invoke(null, app(), "com.lorsalix.coopnovels.provider");
        Method add = providerPaths.getClass().getDeclaredMethod("addRoot", String.class, File.class);
        add.setAccessible(true);
        add.invoke(providerPaths, "photo_dir", new File(AppUtils2.PHOTO_DIR));
    }

    /** The file behind an address the app hands to another app (its provider's or a file's). */
    protected static File file(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try {
            return (File) providerPaths.getClass().getMethod("getFileForUri", Uri.class).invoke(providerPaths, uri);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A square JPEG picture of one colour. */
    protected static byte[] picture(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /** Writes a picture where another app was asked to put one (camera, cropper). */
    protected static void writePicture(Uri uri, byte[] bytes) {
        try {
            // the file behind the address (the provider's own stream cannot be closed on this JVM)
            OutputStream out = new FileOutputStream(file(uri));
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // ---- the server ----

    /** The data of a successful answer. */
    protected static JSONObject ok(Recorder r) {
        assertNotNull("error " + r.error + " failure " + r.failure, r.success);
        return JSON.parseObject(r.success);
    }

    /** Publishes a novel as the signed-in user; its id. */
    protected static String novel(int writeType, String title, String foreword, String tags) {
        return ok(call("publisharticle", "{\"title\":\"" + title + "\",\"type\":1,\"write_type\":" + writeType
                + ",\"articletags\":\"" + tags + "\",\"foreword\":\"" + foreword
                + "\",\"sectionlimitcount\":10000,\"sectionlimittime\":21600000}")).getString("articleid");
    }

    /** Writes a section for a place of the novel as the signed-in user; its id. */
    protected static String publishSection(String articleId, int index, String content) {
        return ok(call("publishsection", "{\"articleid\":\"" + articleId + "\",\"index\":" + index
                + ",\"applyfinish\":0,\"content\":\"" + content + "\"}")).getString("sectionid");
    }

    /** The novel as the signed-in user gets it, as the screens that open it pass it. */
    protected static ArticleBean article(String articleId) {
        return JSON.parseObject(ok(call("getarticle", "{\"articleid\":\"" + articleId + "\",\"sectionbcount\":0}"))
                .toJSONString(), ArticleBean.class);
    }

    /** GETs an address of the server; null when it answers 404. */
    protected static byte[] fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            return c.getResponseCode() == 404 ? null : readAll(c.getInputStream());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** POSTs or PUTs a body to the server, as a browser or the storage client would; the answer. */
    protected static String send(String method, String url, String type, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
            return new String(readAll(c.getInputStream()), "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads the stream to its end and closes it. */
    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
