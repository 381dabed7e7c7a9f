package com.lorsalix.coopnovels.view;

import android.app.Activity;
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
import com.lorsalix.coopnovels.view.activity.GuideAct;
import com.lorsalix.coopnovels.view.activity.MainAct;
import com.lorsalix.coopnovels.view.adapter.MainFragmentAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.fragment.FragmentMainBase;

import org.junit.Before;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/**
 * Helpers of the home, browsing, search, deep-link and message tests: a fresh server and app
 * state, waits with the clock running, the server's data made as other users, pulls and pushes
 * as a finger makes them. The screen is tall, so a page of a list is laid out at once.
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

    /**
     * Lets the main looper and its clock run until the condition holds (at most 15 s). Hides
     * AppTestBase's waitFor, which runs the looper without moving its clock.
     */
    protected static void waitFor(final Screens.Condition condition) {
        AppTestBase.waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                later(50);
                return condition.holds();
            }
        });
    }

    /** Waits, with the clock running, until the screen shows the text; hides AppTestBase's. */
    protected static void waitForText(Activity screen, String text) {
        waitFor(showing(screen, text));
    }

    /** The main screen's page (0 home, 1 novels, 2 dynamics, 3 mine). */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(MainAct main, int index) {
        ViewPager pager = main.findViewById(R.id.main_vp);
        return (T) ((MainFragmentAdapter) pager.getAdapter()).getItem(index);
    }

    /** The title of the novel row at an adapter position, after scrolling it into view; null while it has none. */
    protected static String title(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? null
                : ((TextView) row.itemView.findViewById(R.id.novel_normal_ryc_title)).getText().toString();
    }

    /** Waits until the list holds this many rows, the first titled first. */
    protected static void waitForTitles(final RecyclerView list, final int rows, final String first) {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                        && first.equals(title(list, 0));
            }
        });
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
            JSONObject env = JSON.parseObject(new String(readAll(c.getInputStream()), StandardCharsets.UTF_8));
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
