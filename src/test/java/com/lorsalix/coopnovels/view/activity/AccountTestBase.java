package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.view.View;

import com.lorsalix.coopnovels.AppTestBase;
import com.lorsalix.coopnovels.server.CoopServer;
import com.lorsalix.coopnovels.util2.PrefsHelper;

import org.junit.Before;

import java.lang.reflect.Field;
import java.util.Map;


/**
 * Helpers of the account tests: the photo folder the camera writes to, the mine tab of the main
 * screen, and what the server replacement keeps of a user.
 */
abstract class AccountTestBase extends AppTestBase {

    @Before
    public void sharePhotoFolder() throws Exception {
        sharePhotoDir();
    }

    /** Starts the app (its guide pages already seen) and opens its mine tab (the last bottom tab). */
    static MainAct openMineTab() {
        MainAct main = openMain();
        bottomTab(main, 4);
        return main;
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
