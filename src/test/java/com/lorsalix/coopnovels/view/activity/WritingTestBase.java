package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsalix.coopnovels.AppTestBase;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the writing tests: the app's folders as MainAct makes them, the dialogs the screens
 * show, and results handed from a screen back to the one that started it.
 */
abstract class WritingTestBase extends AppTestBase {

    @Before
    public void makeAppFolders() {
        // MainAct does this once the permissions are granted; the editors keep covers there
        CoopApplication.getInstance().initDataDirs();
    }

    /**
     * Every test class has its own server, so user ids come again, while the local database lasts
     * the whole run: each test starts without drafts, as on a fresh install.
     */
    @Before
    public void startWithoutDrafts() {
        CacheDatabase db = CacheDatabase.getInstance();
        db.init();
        db.deleteAllDrafts();
    }

    /** The FileProvider's map between its addresses and files. */
    private static Object strategy;

    /**
     * AppUtils2 fixes the app's folders when it is loaded, in the first test of the run, while
     * Robolectric gives every test new folders: the FileProvider is told of the folder as it was
     * fixed, as it would know it on a device, where the two are the same.
     */
    @Before
    public void shareFixedPhotoFolder() throws Exception {
        Method get = FileProvider.class
                .getDeclaredMethod("getPathStrategy", Context.class, String.class);
        get.setAccessible(true);
        strategy = get.invoke(null, app(), "com.lorsalix.coopnovels.provider");
        Method add = strategy.getClass().getDeclaredMethod("addRoot", String.class, File.class);
        add.setAccessible(true);
        add.invoke(strategy, "photo_dir", new File(AppUtils2.PHOTO_DIR));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Screens.Condition condition) {
        assertTrue(Screens.until(condition));
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Taps the yes button of the confirm dialog on top. */
    static void confirm() {
        latestDialog().findViewById(R.id.dialog_normal_yes).performClick();
        idle();
    }

    /** Taps the row with this text in the bottom sheet on top. */
    static void pickSheetRow(String text) {
        for (ListView list : lists(latestDialog().getWindow().getDecorView())) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (((TextView) row).getText().toString().equals(text)) {
                    list.performItemClick(row, i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<ListView> lists(View view) {
        List<ListView> out = new ArrayList<>();
        if (view instanceof ListView) {
            out.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(lists(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The request the screen started for a result last (waits up to 3 s for it). */
    static ShadowActivity.IntentForResult requested(final Activity from) {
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

    private static final Map<Activity, ActivityController<?>> controllers =
            new HashMap<>();

    /** Starts the screen an intent names, through create, start, resume and its first layout. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller =
                    Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screens a test started go with it. */
    @After
    public void forgetScreens() {
        controllers.clear();
    }

    /** Starts the screen of a request, as the system does. */
    static <T extends Activity> T open(ShadowActivity.IntentForResult request) {
        return start(request.intent);
    }

    /** Takes a screen off, as the system does once it finished or the user left it: pause, stop, destroy. */
    static void leave(Activity screen) {
        controllers.remove(screen).pause().stop().destroy();
        idle();
    }

    /** Hands the finished screen's result back to the screen that asked for it. */
    static void returnTo(Activity parent, ShadowActivity.IntentForResult request, Activity child) {
        assertTrue(child.isFinishing());
        answer(parent, request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Answers a request as another app (camera, gallery, picker, scanner) would. */
    static void answer(Activity parent, ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(parent).receiveResult(request.intent, resultCode, data);
        idle();
    }

    /** GETs an address of the server; null when it answers 404. */
    static byte[] fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            return c.getResponseCode() == 404 ? null : readAll(c.getInputStream());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** POSTs or PUTs a body to the server, as a browser or the storage client would. */
    static String send(String method, String url, String type, byte[] body) {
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Writes a picture where another app was asked to put one (camera, cropper). */
    static byte[] writePicture(Uri uri, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(size % 255, 80, 160));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        try {
            // the file behind the address, as the FileProvider resolves it (its stream cannot be
            // closed on this JVM)
            File file = "file".equals(uri.getScheme()) ? new File(uri.getPath())
                    : (File) strategy.getClass().getMethod("getFileForUri", Uri.class).invoke(strategy, uri);
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    /** The row a list shows at this position, once the list has it. */
    static View row(final RecyclerView list, final int position) {
        final View[] found = new View[1];
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                if (list.getAdapter() == null || list.getAdapter().getItemCount() <= position) {
                    return false;
                }
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 4000);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
                found[0] = holder == null ? null : holder.itemView;
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * The user's drafts as the local database holds them. The database is left open: closing it
     * here could cut off a screen's worker in the middle of its write.
     */
    static List<DraftBean> drafts(String userId) {
        CacheDatabase db = CacheDatabase.getInstance();
        db.init();
        return db.getDrafts(userId);
    }

    /** Waits until the editors' worker threads have written the user's drafts. */
    static List<DraftBean> draftsWhen(final String userId, final int count) {
        final List<DraftBean> found = new ArrayList<>();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                found.clear();
                found.addAll(drafts(userId));
                return found.size() == count;
            }
        });
        return found;
    }

    /** A document the picker hands back: a text file with these contents. */
    static Intent document(String text) {
        try {
            File file = File.createTempFile("doc", ".txt");
            file.deleteOnExit();
            OutputStream out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
            out.close();
            return new Intent().setData(Uri.fromFile(file));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Types a text on the server's web-edit page, as on a PC, and gives the code the page shows. */
    static String typeOnPc(String text) {
        String page = new String(fetch(server.baseUrl() + "webapp/edit"), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("id=\"logincode\">([^<]+)<").matcher(page);
        assertTrue(m.find());
        String code = m.group(1);
        try {
            send("POST", server.baseUrl() + "webapp/edit", "application/x-www-form-urlencoded",
                    ("code=" + code + "&content=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return code;
    }

    /** Plays the scanner stand-in: the code shown on the PC page is entered and confirmed. */
    static void scan(Activity editor, ShadowActivity.IntentForResult request, String code) {
        Activity scanner = open(request);
        assertEquals(CaptureActivity.class, scanner.getClass());
        ViewGroup layout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) {
                ((TextView) layout.getChildAt(i)).setText(code);
            } else if (layout.getChildAt(i) instanceof Button) {
                layout.getChildAt(i).performClick();
            }
        }
        returnTo(editor, request, scanner);
    }

    static void type(Activity screen, int editId, String text) {
        ((TextView) screen.findViewById(editId)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Publishes a novel on the server as the signed-in user and gives it back as the app reads it. */
    static ArticleBean publishNovel(String title, int writeType, String foreword) {
        Recorder r = call("publisharticle", "{\"title\":\"" + title + "\",\"type\":1,\"write_type\":" + writeType
                + ",\"articletags\":\",0,\",\"foreword\":\"" + foreword + "\",\"sectionlimitcount\":10000,"
                + "\"sectionlimittime\":21600000}");
        assertNotNull(r.error, r.success);
        return article(JSON.parseObject(r.success).getString("articleid"));
    }

    static ArticleBean article(String id) {
        Recorder r = call("getarticle", "{\"articleid\":\"" + id + "\",\"sectionbcount\":0}");
        assertNotNull(r.error, r.success);
        return JSON.parseObject(r.success, ArticleBean.class);
    }
}
