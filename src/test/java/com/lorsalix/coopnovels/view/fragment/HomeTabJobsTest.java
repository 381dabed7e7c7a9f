/*
 * Drives MainAct's home tab against the test server: banners, the hot list, the history and
 * collection strip, news paging, the search icon and the unread badge. Each test seeds the server
 * through account, novel, comment and `as` calls, opens MainAct, and polls view state with
 * Screens.Condition until the data arrives. Then it checks the intents that taps start. Two
 * helpers touch the local cache directly: readEarlier writes a history row through CacheDatabase,
 * and savedCover reads it back on a separate read-only SQLite connection to combine.db.
 */
package com.lorsalix.coopnovels.view.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.view.HomeJobsBase;
import com.lorsalix.coopnovels.view.activity.MainAct;
import com.lorsalix.coopnovels.view.activity.MsgAct;
import com.lorsalix.coopnovels.view.activity.NovelsDetailAAct;
import com.lorsalix.coopnovels.view.activity.NovelsSimpleAct;
import com.lorsalix.coopnovels.view.activity.SearchAct;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import cn.bingoogolapple.bgabanner.BGABanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab (FragmentMain) and the unread badge every main tab shows (FragmentMainBase). */
public class HomeTabJobsTest extends HomeJobsBase {

    @Test
    public void bannersOpenTheirNovelOrTheirWebPage() {
        String author = account("qq-banner", "横幅作者");
        // The novel has a cover URL; the test expects it as banner page 0 and the web banner as
        // page 1.
        String id = novel(author, "云端之城", ",0,", server.baseUrl() + "oss/cover/yun.jpg");
        String page = server.baseUrl() + "sharenotesinfo/" + id;
        server.addWebBanner("", "夏日征文", page);
        MainAct main = openMain();
        final BGABanner banner = main.findViewById(R.id.banner_content);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // The banner's first child is taken to be its ViewPager; the wait ends once its
                // adapter holds the two pages.
                ViewPager pages = (ViewPager) banner.getChildAt(0);
                return pages.getAdapter() != null && pages.getAdapter().getCount() == 2;
            }
        });

        tapBanner(banner, 0);
        Intent reader = nextStarted(main);
        assertEquals(NovelsSimpleAct.class.getName(), reader.getComponent().getClassName());
        assertEquals(id, ((ArticleBean) reader.getSerializableExtra("article")).getArticleid());

        tapBanner(banner, 1);
        Intent web = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // A web banner opens its page through an ACTION_VIEW intent whose data is the banner's
        // link.
        assertEquals(page, web.getDataString());
    }

    @Test
    public void hotNovelsAreListedHottestFirstAndOpenTheReader() {
        String author = account("qq-hot", "热榜作者");
        String reader = account("qq-hot-r", "点赞者");
        novel(author, "冷门之作", ",0,", "");
        String hot = novel(author, "热门之作", ",0,", "");
        novel(author, "最新之作", ",0,", "");
        // A single like makes the middle-created novel the hottest, so finding it at position 0
        // shows ordering by likes, not by creation time.
        as(reader, "likearticle", "{\"articleid\":\"" + hot + "\"}");
        MainAct main = openMain();
        RecyclerView grid = main.findViewById(R.id.home_ryc_hot);
        waitFor(rowCount(grid, 3));
        assertEquals("热门之作", text(grid, 0));

        tap(findText(grid, "热门之作"));
        Intent opened = nextStarted(main);
        assertEquals(NovelsSimpleAct.class.getName(), opened.getComponent().getClassName());
        assertEquals(hot, ((ArticleBean) opened.getSerializableExtra("article")).getArticleid());
    }

    @Test
    public void historyStripFetchesMissingCoversAndSavesThemAndCollectionsOpenTheDetail() {
        final String me = signIn("qq-strip", "读者").getUserid();
        String author = account("qq-strip-a", "书架作者");
        final String cover = server.baseUrl() + "oss/cover/old.jpg";
        // Only this novel has a cover, so the strip has a URL to fetch and write into the history
        // row.
        final String old = novel(author, "旧书一卷", ",0,", cover);
        String kept = novel(author, "收藏之书", ",0,", "");
        as(me, "addcollection", "{\"articleid\":\"" + kept + "\"}");
        // read before covers were kept with the history: its cover is still to be fetched
        readEarlier(me, old, "旧书一卷", 3);

        MainAct main = openMain();
        final RecyclerView strip = main.findViewById(R.id.home_ryc_his_collect);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return findText(strip, "旧书一卷") != null;
            }
        });
        // The title showing is not enough: this second wait passes only once the app has written
        // the fetched cover URL into the history row in place of "-1".
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return cover.equals(savedCover(me, old));
            }
        });
        tap(findText(strip, "旧书一卷"));
        Intent detail = nextStarted(main);
        assertEquals(NovelsDetailAAct.class.getName(), detail.getComponent().getClassName());
        assertEquals(old, ((ArticleBean) detail.getSerializableExtra("article")).getArticleid());
        // The default passed is true, so this passes only if the extra is set and false.
        assertFalse(detail.getBooleanExtra("fromSimpleAct", true));
        // The index 3 is the sectionIndex given to readEarlier; the default 0 would fail the
        // check.
        assertEquals(3, detail.getIntExtra("historyIndex", 0));

        // The collect button switches the strip from history to collections, so the read novel
        // leaves and the collected one appears.
        tap(main.findViewById(R.id.home_collect));
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return findText(strip, "收藏之书") != null;
            }
        });
        assertTrue(findText(strip, "旧书一卷") == null);
        tap(findText(strip, "收藏之书"));
        assertEquals(kept, ((ArticleBean) nextStarted(main).getSerializableExtra("article")).getArticleid());
    }

    @Test
    public void newsListLoadsMoreOnPushAndStartsAgainOnPull() {
        String author = account("qq-news", "新闻作者");
        // Twelve novels against a first page of ten: the first load shows 10 rows, and a push
        // loads the remaining 2. Rows start at position 1 because rows() skips the header, newest
        // first, so 快讯12 is at 1 and 快讯1 at 12.
        for (int i = 1; i <= 12; i++) {
            novel(author, "快讯" + i, ",0,", "");
        }
        MainAct main = openMain();
        final RecyclerView news = main.findViewById(R.id.home_ryc_news);
        SuperSwipeRefreshLayout layout = main.findViewById(R.id.home_rflayout);
        waitForRows(news, 10);
        assertEquals("快讯12", title(news, 1));

        push(layout);
        waitForRows(news, 12);
        assertEquals("快讯12", title(news, 1));
        assertEquals("快讯1", title(news, 12));

        // A novel added after the first load appears only after a pull. The pull starts paging
        // again: 10 rows, with 快讯13 on top.
        novel(author, "快讯13", ",0,", "");
        pull(layout);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return rows(news) == 10 && "快讯13".equals(title(news, 1));
            }
        });
        // After the reload the pull-to-refresh indicator must be cleared.
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void searchIconOfHomeOpensTheSearch() {
        MainAct main = openMain();
        View home = page(main, 0).getView();
        tap(home.findViewById(R.id.left_layout));
        assertEquals(SearchAct.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void unreadBadgeShowsTheServersCountTheMessagesHandBackAndAPushBringsTheNext() {
        String me = signIn("qq-badge", "收信人").getUserid();
        String other = account("qq-badge-b", "评论者");
        String mine = novel(me, "我的第一本书", ",0,", "");
        comment(other, mine, 1, "写得真好");
        MainAct main = openMain();
        View home = page(main, 0).getView();
        final TextView badge = home.findViewById(R.id.right_text);
        // The badge shows the server's unread count, one for the single comment.
        waitForBadge(badge, "1");

        tap(home.findViewById(R.id.right_layout));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MsgAct.class.getName(), request.intent.getComponent().getClassName());
        assertTrue(request.intent.getBooleanExtra("formMainAct", false));
        // MsgAct is started straight from the captured request. Its result code and intent after a
        // back press are handed to main, which then hides the badge.
        MsgAct messages = Screens.start(request.intent);
        waitForText(messages, "写得真好");
        messages.onBackPressed();
        answer(main, request, shadowOf(messages).getResultCode(), shadowOf(messages).getResultIntent());
        assertEquals(View.GONE, badge.getVisibility());

        comment(other, mine, 1, "期待下一段");
        // The broadcast action is the package name plus ".umeng.MESSAGE". After a second comment
        // the badge returns as "1", since the first comment was already read.
        app().sendBroadcast(new Intent(app().getPackageName() + ".umeng.MESSAGE")
                .putExtra("title", "新评论").putExtra("text", "评论者评论了你的小说"));
        waitForBadge(badge, "1");
    }

    // ---- helpers ----

    private static void tapBanner(BGABanner banner, int index) {
        // The page is set without smooth scrolling, and after idle the shown page is the child
        // whose left edge equals the pager's scroll offset.
        ViewPager pages = (ViewPager) banner.getChildAt(0);
        pages.setCurrentItem(index, false);
        idle();
        for (int i = 0; i < pages.getChildCount(); i++) {
            View child = pages.getChildAt(i);
            if (child.getLeft() == pages.getScrollX()) {
                tap(child);
                return;
            }
        }
        throw new AssertionError("banner page " + index + " not shown");
    }

    private static void waitForBadge(final TextView badge, final String count) {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(count);
            }
        });
    }

    private static void waitForRows(final RecyclerView list, final int count) {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return rows(list) == count;
            }
        });
    }

    /** Rows below the list's header. */
    private static int rows(RecyclerView list) {
        // The header takes position 0, so an adapter of 11 items gives 10 rows.
        return list.getAdapter().getItemCount() - 1;
    }

    private static String text(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, row);
        // Reads the title view of the hot list's row, failing if that position is not bound yet.
        return ((TextView) row.itemView.findViewById(R.id.ryc_hot_tv)).getText().toString();
    }

    /** Leaves a history row as a reading on an earlier version did: without its cover. */
    private static void readEarlier(String userId, String articleId, String title, int sectionIndex) {
        HistoryItem item = new HistoryItem();
        item.setLastreadtime(String.valueOf(System.currentTimeMillis()));
        item.setUserid(userId);
        item.setArticleid(articleId);
        item.setAuthorid("");
        item.setAuthorname("");
        item.setAuthorheader("");
        item.setArticlecreatetime("");
        item.setTitle(title);
        item.setSectionIndex(sectionIndex);
        // The row keeps "-1" in place of a cover URL; the strip test expects the app to replace it
        // with the novel's real cover.
        item.setHisCover("-1");
        CacheDatabase cache = CacheDatabase.getInstance();
        cache.init();
        cache.createHistory(item);
        cache.release();
    }

    /** The cover the history keeps, read on a connection of its own. */
    private static String savedCover(String userId, String articleId) {
        // A separate read-only connection reads the file the app writes. It gives null when no row
        // matches, and finally closes the connection even if the query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppUtils2.DATA_DIR + "combine.db", null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor c = db.rawQuery("SELECT his_cover FROM history WHERE user_id = ? AND article_id = ?",
                    new String[]{userId, articleId});
            String cover = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            return cover;
        } finally {
            db.close();
        }
    }
}
