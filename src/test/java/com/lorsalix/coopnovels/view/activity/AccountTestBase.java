package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.coopnovels.AppTestBase;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.server.CoopServer;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.PrefsHelper;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the account tests: the mine tab of the main screen, the requests a screen makes for
 * a result and their answers, dialogs, toasts, and what the server replacement keeps of a user.
 */
abstract class AccountTestBase extends AppTestBase {

    /**
     * AppUtils2 fixes the app's folders when it is first loaded, in the first test of the run,
     * while Robolectric gives every test new folders: the FileProvider is told of the folder as it
     * was fixed, as it knows it on a device, where the two are the same.
     */
    private static Object providerPaths;

    @Before
    public void sharePhotoFolder() throws Exception {
        Method get = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
        get.setAccessible(true);
        providerPaths = get.invoke(null, app(), "com.lorsalix.coopnovels.provider");
        Method add = providerPaths.getClass().getDeclaredMethod("addRoot", String.class, File.class);
        add.setAccessible(true);
        add.invoke(providerPaths, "photo_dir", new File(AppUtils2.PHOTO_DIR));
    }

    /** The file behind an address the app hands to another app (its provider's or a file's). */
    static File file(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try {
            return (File) providerPaths.getClass().getMethod("getFileForUri", Uri.class).invoke(providerPaths, uri);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Screens.Condition condition) {
        assertTrue(Screens.until(condition));
    }

    /** Starts the app (its guide pages already seen) and opens its mine tab (the last bottom tab). */
    static MainAct openMineTab() {
        PrefsHelper.getInstance().putBoolean("guide_" + AppUtils.getVersionCode(app()), true);
        server.setAdConfig(true, 0);
        Activity screen = launch();
        assertTrue(screen instanceof MainAct);
        ViewGroup tabs = screen.findViewById(R.id.main_layout_tab);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        idle();
        return (MainAct) screen;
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

    /** The screen the activity started last, as an intent (waits up to 3 s for it). */
    static Intent started(final Activity from) {
        final Intent[] next = new Intent[1];
        Screens.until(new Screens.Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        }, 3000);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next[0]);
        return next[0];
    }

    /** Waits for the screen to close, and hands its result to the screen that asked for it. */
    static void returnTo(Activity parent, ShadowActivity.IntentForResult request, final Activity child) {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return child.isFinishing();
            }
        });
        answer(parent, request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Answers a request as the screen or other app (camera, gallery, cropper) would. */
    static void answer(Activity parent, ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(parent).receiveResult(request.intent, resultCode, data);
        idle();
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

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    static String cachedUserId() {
        return PrefsHelper.getInstance().getString("cacheUserId", "-1");
    }

    /** A field of what the server replacement keeps of a user (e.g. "deviceId", "nickname"). */
    static Object serverUser(String userId, String field) {
        try {
            Object u = ((Map<?, ?>) field(field(server, CoopServer.class, "store"), "users")).get(userId);
            return field(u, field);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the server replacement's store (e.g. "feedback"). */
    static Object serverStore(String name) {
        try {
            return field(field(server, CoopServer.class, "store"), name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        return field(owner, owner.getClass(), name);
    }

    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
