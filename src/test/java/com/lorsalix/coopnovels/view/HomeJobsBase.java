package com.lorsalix.coopnovels.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.AppTestBase;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.server.CoopServer;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.activity.GuideAct;
import com.lorsalix.coopnovels.view.activity.MainAct;
import com.lorsalix.coopnovels.view.adapter.MainFragmentAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.fragment.FragmentMainBase;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the home, browsing, search, deep-link and message tests: the start to MainAct, the
 * server's data made as other users, taps, pulls and pushes as a finger makes them. The screen is
 * tall, so a page of a list is laid out at once.
 */
@Config(qualifiers = "w360dp-h1600dp")
public abstract class HomeJobsBase extends AppTestBase {

    @Before
    public void freshAppState() {
        // a server of its own for each test, so each test sees only the data it makes
        server.stop();
        server = CoopServer.start(0);
        System.setProperty("coopnovels.server", server.baseUrl());
        // state the app keeps in statics, left over from the screens of an earlier test
        MainAct.isRunning = false;
        FragmentMainBase.notifyCount = 0;
        GuideAct.velroNorReady = false;
        // no ad engine: GuideAct goes on to MainAct
        server.setAdConfig(true, 0);
    }

    /** Marks this version's guide as seen, as tapping through it on an earlier launch does. */
    protected static void guideSeen() {
        PrefsHelper.getInstance().putBoolean("guide_" + AppUtils.getVersionCode(app()), true);
    }

    /** Starts the app (guide already seen) and gives the main screen it settles on. */
    protected static MainAct openMain() {
        guideSeen();
        Activity screen = launch();
        assertTrue("settled on " + screen, screen instanceof MainAct);
        return (MainAct) screen;
    }

    /** Lets the main looper and its clock run until the condition holds (at most 15 s). */
    protected static void waitFor(final Screens.Condition condition) {
        assertTrue(Screens.until(new Screens.Condition() {
            @Override
            public boolean holds() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return condition.holds();
            }
        }));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on, for the delays the screens post. */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void waitForText(final Activity screen, final String text) {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return Screens.text(screen).contains(text);
            }
        });
    }

    protected static boolean shows(Activity screen, String text) {
        return Screens.text(screen).contains(text);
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

    /** Taps a view: the tap lands on the nearest view (itself or up) that listens for taps. */
    protected static void tap(View view) {
        View target = view;
        while (target != null && !target.hasOnClickListeners()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        assertNotNull("nothing takes a tap on " + view, target);
        target.performClick();
        idle();
    }

    protected static void tapText(Activity screen, String text) {
        TextView view = findText(screen.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on " + screen.getClass().getSimpleName(), view);
        tap(view);
    }

    /** The intent of the next activity the screen starts (waits up to 3 s), not yet started. */
    protected static Intent nextStarted(final Activity from) {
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

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a bottom tab of the main screen (0 home, 1 novels, 3 dynamics, 4 mine). */
    protected static void bottomTab(MainAct main, int index) {
        ViewGroup tabs = main.findViewById(R.id.main_layout_tab);
        tabs.getChildAt(index).performClick();
        idle();
    }

    /** The main screen's page (0 home, 1 novels, 2 dynamics, 3 mine). */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(MainAct main, int index) {
        ViewPager pager = main.findViewById(R.id.main_vp);
        return (T) ((MainFragmentAdapter) pager.getAdapter()).getItem(index);
    }

    // ---- a finger on a pull/push list ----

    /** Scrolls the list to its top, pulls it down past the header and lets go (pull-to-refresh). */
    protected static void pull(SuperSwipeRefreshLayout layout) {
        RecyclerView list = recycler(layout);
        if (list != null) {
            list.scrollToPosition(0);
            idle();
        }
        drag(layout, 1);
    }

    /** Scrolls the list to its end, pushes it up past the footer and lets go (load more). */
    protected static void push(SuperSwipeRefreshLayout layout) {
        RecyclerView list = recycler(layout);
        if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idle();
        }
        drag(layout, -1);
    }

    private static RecyclerView recycler(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) layout.getChildAt(i);
            }
        }
        return null;
    }

    private static void drag(View layout, int direction) {
        float x = layout.getWidth() / 2f;
        float y = layout.getHeight() / 2f;
        float slop = ViewConfiguration.get(layout.getContext()).getScaledTouchSlop() + 4;
        long t = SystemClock.uptimeMillis();
        touch(layout, t, MotionEvent.ACTION_DOWN, x, y);
        touch(layout, t + 10, MotionEvent.ACTION_MOVE, x, y + direction * slop);
        touch(layout, t + 20, MotionEvent.ACTION_MOVE, x, y + direction * (slop + 400));
        touch(layout, t + 30, MotionEvent.ACTION_MOVE, x, y + direction * (slop + 800));
        touch(layout, t + 40, MotionEvent.ACTION_UP, x, y + direction * (slop + 800));
        idle();
    }

    private static void touch(View view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // ---- the server, as other people use it ----

    /** Signs in on the server (as the login screen does) without touching this app; gives the user id. */
    protected static String account(String uid, String nickname) {
        JSONObject user = JSON.parseObject(as(null, "umenglogin", "{\"uid\":\"" + uid + "\",\"nickname\":\""
                + nickname + "\",\"header\":\"\",\"gender\":1,\"unionid\":\"" + uid + "\",\"type\":1}"));
        return user.getString("userid");
    }

    /** One call as the given user (null: nobody); gives the data, fails on an error answer. */
    protected static String as(String userId, String name, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + name).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("userid", userId == null ? "-1" : userId);
            OutputStream out = c.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.close();
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            JSONObject env = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            assertEquals(env.getString("message"), 0, env.getIntValue("code"));
            return env.containsKey("data") ? env.getString("data") : "{}";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Publishes a novel as the user (write type 1: the author picks); gives its id. */
    protected static String novel(String userId, String title, String tags, String cover) {
        return JSON.parseObject(as(userId, "publisharticle", "{\"title\":\"" + title + "\",\"type\":1,"
                + "\"write_type\":1,\"articletags\":\"" + tags + "\",\"foreword\":\"" + title + "的序章。\","
                + "\"cover\":\"" + cover + "\",\"sectionlimitcount\":10000,\"sectionlimittime\":21600000}"))
                .getString("articleid");
    }

    /** Writes a candidate for the novel's open place as the user; gives the section id. */
    protected static String section(String userId, String articleId, String content) {
        int index = JSON.parseObject(as(userId, "getarticle", "{\"articleid\":\"" + articleId
                + "\",\"sectionbcount\":0}")).getIntValue("sectioningindex");
        return JSON.parseObject(as(userId, "publishsection", "{\"articleid\":\"" + articleId + "\",\"index\":"
                + index + ",\"content\":\"" + content + "\"}")).getString("sectionid");
    }

    /** Comments as the user on a novel (type 1) or section (type 2); gives the comment id. */
    protected static String comment(String userId, String objectId, int type, String content) {
        return JSON.parseObject(as(userId, "publishcomment", "{\"objectid\":\"" + objectId + "\",\"commenttype\":"
                + type + ",\"content\":\"" + content + "\"}")).getString("commentid");
    }

    protected static int unread(String userId, int type) {
        return JSON.parseObject(as(userId, "getnewmsgcount", "{\"type\":" + type + "}")).getIntValue("count");
    }
}
