/*
 * Runs the app's ad placements end to end under Robolectric: launcher to splash to home, the
 * interstitial on a tenth launch, the extra page in the home banner and the ad row in the news
 * list, then the guards that keep the ad engine off. Each test either sets the server's ad config
 * and launches through the guide screen, or starts the engine directly with startEngine. It then
 * reads the outcome from started intents, view trees and analytics lines captured by ShadowLog.
 * GuideAct.velroNorReady is static and VelroNor keeps its own state, so both are reset before and
 * after every test. Ad loads and list pages arrive later, so checks wait with waitFor or idle
 * first.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsalix.coopnovels.AppTestBase;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.umeng.commonsdk.UMConfigure;
import com.velronor.core.VelroNor;
import com.velronor.widget.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad places (splash, interstitial, home banner, feed row) run through the ad engine's
 * stand-in, joined as the app joins them; then the guards they rest on.
 */
public class AdJobsTest extends AppTestBase {

    @Before
    public void freshEngine() {
        // the guide pages were seen on an earlier start
        guideSeen();
        // The engine and the static ready flag live for the whole test process; without this reset
        // a test that started the engine would leave later tests with ads already on.
        VelroNor.reset();
        GuideAct.velroNorReady = false;
        // Analytics logging is turned on so that logged events land in ShadowLog, where events()
        // counts them.
        UMConfigure.setLogEnabled(true);
    }

    @After
    public void engineOff() {
        // The same reset again after the test, so the next test class also starts with the engine
        // off.
        VelroNor.reset();
        GuideAct.velroNorReady = false;
        UMConfigure.setLogEnabled(false);
    }

    // ---- jobs ----

    @Test
    public void adConfigWithLoadStartsTheEngineAndOpensTheSplash() {
        // The first argument turns ad loading on; the second is the limit that the crash guard
        // test varies.
        server.setAdConfig(true, 3);
        // Screens.follow moves from the launcher through the guide screen to whatever screen it
        // starts next.
        Activity next = Screens.follow(Screens.start(launcher()));

        assertTrue(next instanceof OpenAdAct);
        assertTrue(GuideAct.velroNorReady);
        // Exactly one success event: the engine is initialized once per launch, not again by the
        // splash.
        assertEquals(1, events("VelroNor.SDK.Success"));
        assertEquals(0, events("VelroNor.SDK.Fail"));
    }

    @Test
    public void adConfigWithoutLoadKeepsTheEngineOff() {
        // With loading off, the launch must skip the splash and go straight to MainAct.
        server.setAdConfig(false, 3);
        Activity next = Screens.follow(Screens.start(launcher()));

        assertTrue(next instanceof MainAct);
        assertFalse(GuideAct.velroNorReady);
        assertEquals(0, events("VelroNor.SDK.Success"));
    }

    @Test
    public void splashShowsItsAdAndItsCloseGoesOnToMain() {
        server.setAdConfig(true, 3);
        Activity splash = Screens.follow(Screens.start(launcher()));
        AdView adView = splash.findViewById(R.id.v_adView);
        // The ad view's text must include the ad label, which shows that an ad was drawn into it.
        assertTrue(Screens.text(adView).contains("广告"));

        // click finds exactly one view under the ad whose text is the close label and taps it.
        click(adView, "关闭");
        assertTrue(Screens.follow(splash) instanceof MainAct);
        // The splash must finish itself, so back from MainAct does not return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashGoesOnToMainWhenItsLoadIsRefusedOrFails() {
        // the engine never started: loadAd refuses at once
        Activity splash = Screens.start(new Intent(app(), OpenAdAct.class));
        // Nothing here calls startEngine, so loadAd refuses and the splash must still hand over to
        // MainAct.
        assertTrue(Screens.follow(splash) instanceof MainAct);
        assertTrue(splash.isFinishing());

        // Second case: the engine is running but the next load is answered with an error.
        startEngine();
        VelroNor.serveError(204, "no ad");
        splash = Screens.start(new Intent(app(), OpenAdAct.class));
        assertTrue(Screens.follow(splash) instanceof MainAct);
    }

    @Test
    public void tenthLaunchOpensTheInterstitialWithItsIdAndContext() {
        // Stored count 9, so this launch is the tenth, the one that opens the interstitial.
        entryCount(9);
        server.setAdConfig(true, 3);
        Activity splash = Screens.follow(Screens.start(launcher()));
        // the splash ad closes itself after its display time
        Activity main = next(splash);
        // MainAct must start the interstitial on its own after it opens.
        Activity last = Screens.follow(main);

        assertTrue(main instanceof MainAct);
        assertTrue(last instanceof MainAdActivity);
        // The interstitial gets its ad id and an ad context as intent extras.
        assertEquals("YOUR_VELRONOR_AD_ID", last.getIntent().getStringExtra("adid"));
        assertNotNull(last.getIntent().getStringExtra("adctx"));
        assertTrue(Screens.text(last.findViewById(R.id.id_main_ad_dialog_adview)).contains("广告"));
    }

    @Test
    public void failedInterstitialLeavesTheHomeScreenOpen() {
        // The engine is started by hand, so MainAct can be opened directly, without the guide
        // screen.
        startEngine();
        entryCount(9);
        // The interstitial load on the tenth launch fails; the home screen must stay open and no
        // interstitial screen may start.
        VelroNor.serveError(204, "no ad");
        Activity main = Screens.start(new Intent(app(), MainAct.class));
        idle();

        assertFalse(main.isFinishing());
        assertFalse(startedInterstitial());
    }

    /**
     * The interstitial is sized from the screen width and keeps its ad across a lifecycle round
     * trip. Both its own close button and the ad's close label must finish it.
     */
    @Test
    public void interstitialIsSizedThreeQuartersAt5to3AndClosedByButtonOrAd() {
        startEngine();
        entryCount(9);
        Screens.start(new Intent(app(), MainAct.class));
        idle();
        // MainAct's started intent is taken from the queue and then built into a real activity, so
        // its layout can be measured.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainAdActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<MainAdActivity> controller = Robolectric.buildActivity(MainAdActivity.class, opened).setup();
        MainAdActivity dialog = controller.get();
        AdView adView = dialog.findViewById(R.id.id_main_ad_dialog_adview);
        // Width is three quarters of the screen in whole pixels and height is 3/5 of that width;
        // for a 480-pixel screen that is 360 and 360 * 3 / 5 = 216.
        int width = dialog.getResources().getDisplayMetrics().widthPixels * 3 / 4;
        assertEquals(width, adView.getLayoutParams().width);
        assertEquals(width * 3 / 5, adView.getLayoutParams().height);

        // the ad is shown once: leaving and coming back keeps it
        View shown = adView.getChildAt(0);
        // A pause, stop, start and resume round trip; the same child view afterwards shows the ad
        // was not loaded again.
        controller.pause().stop().start().resume();
        idle();
        assertSame(shown, adView.getChildAt(0));

        dialog.findViewById(R.id.id_main_ad_dialog_close).performClick();
        assertTrue(dialog.isFinishing());

        // A second dialog from the same intent, this time closed by the close label inside the ad
        // rather than by the dialog's button.
        MainAdActivity again = Robolectric.buildActivity(MainAdActivity.class, opened).setup().get();
        idle();
        click(again.findViewById(R.id.id_main_ad_dialog_adview), "关闭");
        assertTrue(again.isFinishing());
    }

    @Test
    public void homeBannerAdFollowsTheServerBannersAndOpensItsPage() {
        // Novels are published with covers before the home screen loads its banners from the
        // server.
        publishNovels(1, true);
        // The banner count is read from the server first, so the expected page count follows
        // whatever the server returns.
        final int banners = serverBanners();
        startEngine();
        Activity main = Screens.start(new Intent(app(), MainAct.class));
        final ViewPager pages = bannerPages(main);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // One page more than the server banners means the ad page was added.
                return pages.getAdapter() != null && pages.getAdapter().getCount() == banners + 1;
            }
        });

        // Pages run from 0 to banners, so index banners is the added ad page.
        pages.setCurrentItem(banners, false);
        idle();
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        // Tapping the ad page must open a view intent with a target address.
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertNotNull(page.getData());
    }

    @Test
    public void badBannerAdReplyStillShowsTheServerBanners() {
        publishNovels(1, true);
        final int banners = serverBanners();
        startEngine();
        // The native reply carries only a click address; with a reply like that, no ad page may be
        // added and the server banners still show.
        VelroNor.serveNativeInfo("{\"clickUrl\":\"http://127.0.0.1/\"}");
        Activity main = Screens.start(new Intent(app(), MainAct.class));
        final ViewPager pages = bannerPages(main);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // Exactly the server's banner count: the bad reply added no page and removed none.
                return pages.getAdapter() != null && pages.getAdapter().getCount() == banners;
            }
        });
    }

    @Test
    public void newsListShowsTheFeedAdRowHiddenWhenClosed() {
        // Three novels are published without covers, enough for the list to reach the position of
        // the ad row.
        publishNovels(3, false);
        startEngine();
        Activity main = Screens.start(new Intent(app(), MainAct.class));
        final RecyclerView news = main.findViewById(R.id.home_ryc_news);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // adRow returns null until that row is bound and holds an ad view, so waiting on
                // it also waits for the feed ad to arrive.
                return adRow(news, 1 + 2) != null;
            }
        });

        AdView row = adRow(news, 1 + 2);
        assertTrue(Screens.text(row).contains("广告"));
        click(row, "关闭");
        // Closing the ad hides its view (GONE), not just its content.
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void loadMoreJoinsTheFeedAdAtRow25AndTellsTheList() {
        // 31 novels, so the list needs a first page and two loads to show them all.
        publishNovels(31, false);
        startEngine();
        Activity main = Screens.start(new Intent(app(), MainAct.class));
        final RecyclerView news = main.findViewById(R.id.home_ryc_news);
        final RecyclerView.Adapter list = news.getAdapter();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // First page loaded: 1 + 11 items.
                return list.getItemCount() == 1 + 11;
            }
        });
        // told starts at the current count and grows only through insert notices. It equals the
        // adapter's count at the end only if every row added by a load, the ad row included, was
        // reported as an insert.
        final int[] told = {list.getItemCount()};
        list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                told[0] += itemCount;
            }
        });

        // Each push loads one more page: first to 1 + 21 items, then to 1 + 32. Starting from 12,
        // that is 10 rows inserted and then 11, so told goes 12, 22, 33.
        pushToLoadMore(main, news, 1 + 21);
        pushToLoadMore(main, news, 1 + 32);

        assertEquals(list.getItemCount(), told[0]);
        // After the loads, the row at 1 + 25 is an ad row.
        assertNotNull(adRow(news, 1 + 25));
    }

    // ---- guards ----

    @Test
    public void crashAndFailCountsReachingFailMaxCountKeepTheEngineOff() {
        // One recorded crash and one recorded failure, written before the launch reads them.
        app().getSharedPreferences(GuideAct.ADX_SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putInt(GuideAct.ADX_CRASH_COUNT, 1).putInt(GuideAct.ADX_FAIL_COUNT, 1).commit();

        // Neither count alone reaches 2, so it is the two counts together that reach a limit of 2.
        // The engine stays off and one invalid event is logged.
        server.setAdConfig(true, 2);
        assertTrue(Screens.follow(Screens.start(launcher())) instanceof MainAct);
        assertFalse(GuideAct.velroNorReady);
        assertEquals(1, events("VelroNor.SDK.Invalid"));

        // With the limit raised to 3 the same counts no longer block, and the launch reaches the
        // splash.
        server.setAdConfig(true, 3);
        assertTrue(Screens.follow(Screens.start(launcher())) instanceof OpenAdAct);
        assertTrue(GuideAct.velroNorReady);
        // initialize returned: the provisional crash mark is undone
        assertEquals(1, app().getSharedPreferences(GuideAct.ADX_SHARED_PREFS, Context.MODE_PRIVATE)
                .getInt(GuideAct.ADX_CRASH_COUNT, -1));
        // The read defaults to true, so this passes only if the flag was written back as false,
        // not merely left missing.
        assertFalse(app().getSharedPreferences(GuideAct.ADX_SHARED_PREFS, Context.MODE_PRIVATE)
                .getBoolean(GuideAct.ADX_CRASH_FLAG, true));
    }

    @Test
    public void interstitialComesOnEveryTenthLaunchOnly() {
        startEngine();
        // Counts 8, then the three launches make 9, 10 and 11; only the middle launch, the tenth,
        // may start the interstitial.
        entryCount(8);
        boolean[] shown = new boolean[3];
        for (int i = 0; i < shown.length; i++) {
            Screens.start(new Intent(app(), MainAct.class));
            idle();
            // startedInterstitial empties the queue of started screens, so each pass sees only
            // what its own launch started.
            shown[i] = startedInterstitial();
        }
        assertFalse(shown[0]);
        assertTrue(shown[1]);
        assertFalse(shown[2]);
    }

    @Test
    public void interstitialIsSkippedWhenTheEngineNeverStarted() {
        // A tenth launch, but the server config turns ads off.
        entryCount(9);
        server.setAdConfig(false, 3);
        Activity main = Screens.follow(Screens.start(launcher()));
        idle();

        assertTrue(main instanceof MainAct);
        assertFalse(startedInterstitial());
        // No failed native load event either: MainAct did not even try to load the interstitial
        // ad.
        assertEquals(0, events("VelroNor.SDK.LoadAd.NotNative.Fail"));
    }

    // ---- helpers ----

    /** The screen the activity starts next, waited for a while longer than Screens.follow does. */
    private static Activity next(Activity from) {
        // Fails the test if nothing is started within the wait bound, instead of returning null.
        Intent started = Screens.nextStarted(from, 10000);
        assertNotNull(started);
        return Screens.start(started);
    }

    /** The engine started, as GuideAct starts it. */
    private static void startEngine() {
        // The ready flag takes initialize's own result, as the guide screen sets it, so MainAct
        // sees the engine as started.
        GuideAct.velroNorReady = VelroNor.initialize(app(), "YOUR_VELRONOR_APP_KEY");
    }

    /** MainAct's launch count so far. */
    private static void entryCount(int count) {
        // The launch counter is written directly into the app's preferences, so the next MainAct
        // start counts from it.
        app().getSharedPreferences("adxShared", Context.MODE_PRIVATE).edit().putInt("entryAppCount", count).commit();
    }

    /** Whether MainAdActivity was among the screens started since the last look. */
    private static boolean startedInterstitial() {
        boolean found = false;
        // Reads started intents until the queue is empty, which also clears them for the next
        // check.
        for (Intent it = shadowOf(app()).getNextStartedActivity(); it != null; it = shadowOf(app()).getNextStartedActivity()) {
            // An intent with no component, such as a view intent, is skipped rather than
            // dereferenced.
            found |= it.getComponent() != null && it.getComponent().getClassName().equals(MainAdActivity.class.getName());
        }
        return found;
    }

    /** How many times the analytics event was logged. */
    private static int events(String name) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            // The name must sit in its own tab-separated field, either followed by a tab or at the
            // very end, so a longer event name that begins with it is not counted.
            if (item.msg.contains("\tevent\t" + name + "\t") || item.msg.endsWith("\tevent\t" + name)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Signs in one author and publishes count novels through the server call, failing at once if
     * any publish returns no success body.
     */
    private static void publishNovels(int count, boolean withCover) {
        signIn("qq-ads", "广告读者");
        for (int i = 0; i < count; i++) {
            // Titles are numbered from 0; the cover field points at the test server and is added
            // only when withCover is true.
            assertNotNull(call("publisharticle", "{\"title\":\"第" + i + "部\",\"type\":1,\"write_type\":1,"
                    + "\"articletags\":\",0,\",\"foreword\":\"序章。\",\"sectionlimitcount\":10000,"
                    + "\"sectionlimittime\":21600000" + (withCover ? ",\"cover\":\"" + server.baseUrl() + "oss/cover/a.png\"" : "")
                    + "}").success);
        }
    }

    /** How many banners the server gives the home screen. */
    private static int serverBanners() {
        // Asks for up to 10 banners from the start, so more than 10 server banners would be
        // counted as 10.
        return JSON.parseObject(call("getbannerinfo", "{\"start\":0,\"limit\":10}").success).getJSONArray("details").size();
    }

    private static ViewPager bannerPages(Activity main) {
        ViewGroup banner = main.findViewById(R.id.banner_content);
        // Relies on the ViewPager being the first child of the banner container.
        return (ViewPager) banner.getChildAt(0);
    }

    /** The ad view of the list row at the given list position, when that row is an ad row. */
    private static AdView adRow(RecyclerView list, int position) {
        // Scrolling and idling first makes the list bind a view holder at that position; otherwise
        // no holder would exist for it.
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null either when no holder is bound there or when the bound row has no ad view, so a
        // plain novel row reads as null.
        return holder == null ? null : (AdView) holder.itemView.findViewById(R.id.novel_normal_ryc_adview);
    }

    /** Scrolls the list to its end and pushes it up, as a person loads the next page. */
    private static void pushToLoadMore(Activity main, RecyclerView news, final int expected) {
        final RecyclerView.Adapter list = news.getAdapter();
        // Scrolling to the last item first, so that the drag below reaches the list's end and
        // starts a load instead of just scrolling.
        news.scrollToPosition(list.getItemCount() - 1);
        idle();
        View layout = main.findViewById(R.id.home_rflayout);
        float x = layout.getWidth() / 2f;
        // The drag starts at the middle of the layout, three quarters of the way down, and moves
        // up 50 and then 600 pixels, 16 ms apart. For an 800-pixel-high layout that is y 600, 550,
        // 0, 0.
        float y = layout.getHeight() * 3 / 4f;
        long down = SystemClock.uptimeMillis();
        float[] ys = {y, y - 50, y - 600, y - 600};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + i * 16, actions[i], x, ys[i], 0);
            layout.dispatchTouchEvent(event);
            // Each obtained event is recycled once dispatched.
            event.recycle();
        }
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // Waits until the load has added its rows and the list has exactly the count
                // expected.
                return list.getItemCount() == expected;
            }
        });
    }

    /** Clicks the view under root that shows the text. */
    private static void click(View root, String text) {
        List<TextView> found = new ArrayList<TextView>();
        find(root, text, found);
        // Exactly one match is required, so a label that shows twice, or not at all, fails here
        // rather than tapping the wrong view.
        assertEquals(1, found.size());
        found.get(0).performClick();
        idle();
    }

    private static void find(View view, String text, List<TextView> found) {
        // Depth-first walk over the whole tree that matches the full text exactly, not part of it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
