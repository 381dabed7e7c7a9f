package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.coopnovels.AppTestBase;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Helpers of the writing tests: the app's folders as MainAct makes them, the drafts, the dialogs
 * the editors show, the screens a test starts and takes off, and the pickers, scanner and PC page
 * the editors use.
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

    @Before
    public void shareFixedPhotoFolder() throws Exception {
        sharePhotoDir();
    }

    /** Waits for the share dialog a publish ends with, and closes it. */
    static void closeShareDialog() {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return latestDialog().findViewById(R.id.dialog_share_cancel) != null;
            }
        });
        tapDialogButton(R.id.dialog_share_cancel);
    }

    /** Waits until the field marks words in colour, as a refused publish does; the marks. */
    static ForegroundColorSpan[] waitForMarks(final EditText content) {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return content.getText().getSpans(0, content.length(), ForegroundColorSpan.class).length > 0;
            }
        });
        return content.getText().getSpans(0, content.length(), ForegroundColorSpan.class);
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

    private static final Map<Activity, ActivityController<?>> controllers =
            new HashMap<>();

    /** Starts the screen an intent names, through create, start, resume and its first layout. */
    static <T extends Activity> T start(Intent intent) {
        ActivityController<T> controller = Screens.build(intent);
        controllers.put(controller.get(), controller);
        return controller.get();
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

    /** DraftsAct as FragmentMine opens it. */
    static DraftsAct draftsScreen() {
        return start(new Intent(app(), DraftsAct.class));
    }

    /** Takes a screen off, as the system does once it finished or the user left it: pause, stop, destroy. */
    static void leave(Activity screen) {
        controllers.remove(screen).pause().stop().destroy();
        idle();
    }

    /** Writes a picture of this size where another app was asked to put one (camera, cropper); its bytes. */
    static byte[] writePicture(Uri uri, int size) {
        byte[] bytes = picture(size, Color.rgb(size % 255, 80, 160));
        writePicture(uri, bytes);
        return bytes;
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

    /** Imports a document from the editor's import button, as the picker hands it back; the picker's request. */
    static ShadowActivity.IntentForResult importDocument(Activity editor, int importButton, String text) {
        editor.findViewById(importButton).performClick();
        confirm();
        ShadowActivity.IntentForResult pick = requested(editor);
        answer(editor, pick, Activity.RESULT_OK, document(text));
        return pick;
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

    /**
     * Asks for a scan from the editor's PC button and plays the scanner stand-in: the code shown on
     * the PC page is entered and confirmed; the scanner's request.
     */
    static ShadowActivity.IntentForResult scan(Activity editor, int pcButton, String code) {
        editor.findViewById(pcButton).performClick();
        tapDialogButton(R.id.edit_pc_scan);
        ShadowActivity.IntentForResult request = requested(editor);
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
        return request;
    }

    static void type(Activity screen, int editId, String text) {
        ((TextView) screen.findViewById(editId)).setText(text);
    }

    /** Publishes a novel on the server as the signed-in user and gives it back as the app reads it. */
    static ArticleBean publishNovel(String title, int writeType, String foreword) {
        return article(novel(writeType, title, foreword, ",0,"));
    }
}
