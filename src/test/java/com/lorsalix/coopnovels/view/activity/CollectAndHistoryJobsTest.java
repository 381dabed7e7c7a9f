/*
 * Runs the collections and reading history screen in both of its modes against the test server.
 * Rows are prepared through server calls or by opening novel overviews. The screen is opened with
 * its mode extra, and once the list is laid out, rows are tapped, ticked and deleted. Results are
 * checked on the list, its adapter notices, the bottom bar and the server's own records.
 * collectedNovel switches the signed-in user, so each test ends with the reader signed in.
 */
package com.lorsalix.coopnovels.view.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** CollectAndHistoryAct, the collections and the reading history, as the mine page opens them. */
public class CollectAndHistoryJobsTest extends ReadingTestBase {

    /**
     * The author publishes the novel and then the reader collects it, so the reader is the
     * signed-in user on return. Returns the novel's id.
     */
    static String collectedNovel(String title) {
        signIn("qq-author", "作者甲");
        String id = novel(3, title, "序章：" + title + "开始了。", ",0,");
        signIn("qq-reader", "读者丙");
        ok(call("addcollection", "{\"articleid\":\"" + id + "\"}"));
        return id;
    }

    static int collectionSize() {
        JSONObject page = ok(call("getcollectinfo", "{\"ordertype\":21,\"start\":0,\"limit\":10}"));
        // A missing details array counts as zero collections rather than throwing; only the first
        // 10 are counted.
        return page.getJSONArray("details") == null ? 0 : page.getJSONArray("details").size();
    }

    static Screens.Condition rows(final RecyclerView list, final int count) {
        return new Screens.Condition() {
            @Override
            public boolean holds() {
                // Both counts must match: the adapter's items and the rows laid out as children,
                // so rows can be looked up by title afterwards.
                return list.getAdapter().getItemCount() == count && list.getChildCount() == count;
            }
        };
    }

    static void tick(RecyclerView list, String title) {
        // Tapping a row's frame toggles its check box; this takes effect in edit mode, which
        // right_layout turns on.
        tap(row(list, title).findViewById(R.id.ryc_coll_his_item_flayout));
    }

    static boolean ticked(RecyclerView list, String title) {
        return ((CheckBox) row(list, title).findViewById(R.id.ryc_coll_his_item_cbox)).isChecked();
    }

    @Test
    public void collectionsOpenTheirNovelAndTheCheckedOnesAreDeleted() {
        String first = collectedNovel("甲书");
        collectedNovel("乙书");
        collectedNovel("丙书");
        // The true mode extra opens the collections list; false, in the next test, opens the
        // reading history.
        CollectAndHistoryAct screen = open(CollectAndHistoryAct.class, "collectMode", true);
        final RecyclerView list = screen.findViewById(R.id.coll_his_ryc);
        waitFor(rows(list, 3));

        // Tapping a row's inner layout opens that novel's overview with the row's article passed
        // as an extra.
        tap(row(list, "甲书").findViewById(R.id.ryc_coll_his_item_llayout));
        ShadowActivity.IntentForResult opened = requested(screen);
        assertEquals(NovelsSimpleAct.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(first, ((ArticleBean) opened.intent.getSerializableExtra("article")).getArticleid());

        // Switches the screen to edit mode before any row can be ticked.
        tap(screen, R.id.right_layout);
        tick(list, "甲书");
        tick(list, "丙书");
        final List<String> notices = new ArrayList<>();
        // The observer records which kind of change the adapter reports when the delete finishes.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notices.add("changed");
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notices.add("inserted " + positionStart + "+" + itemCount);
            }
        });
        tap(screen, R.id.coll_his_delete);
        confirm();
        waitFor(rows(list, 1));
        // the rows left are a new list for the view, not rows put in front of the old ones
        assertEquals("changed", notices.get(0));
        assertTrue(row(list, "乙书") != null);
        // The server must agree with the list: one collection left.
        assertEquals(1, collectionSize());
        // The bottom bar of edit mode is hidden once the delete is done.
        assertEquals(View.GONE, screen.findViewById(R.id.coll_his_rlayout_bottom).getVisibility());
    }

    @Test
    public void theSelectAllBoxChecksTheRowsAndFollowsThem() {
        signIn("qq-author", "作者甲");
        String[] ids = {novel(3, "甲书", "序章：甲。", ",0,"), novel(3, "乙书", "序章：乙。", ",0,"),
                novel(3, "丙书", "序章：丙。", ",0,")};
        signIn("qq-reader", "读者丙");
        for (String id : ids) {
            NovelsSimpleAct overview = open(NovelsSimpleAct.class, "article", article(id));
            // Opening each overview records a history entry; the wait makes sure all three exist
            // before the list loads.
            waitForHistory(overview.getLoginUserId(), id);
        }
        CollectAndHistoryAct screen = open(CollectAndHistoryAct.class, "collectMode", false);
        final RecyclerView list = screen.findViewById(R.id.coll_his_ryc);
        waitFor(rows(list, 3));

        tap(screen, R.id.right_layout);
        CheckBox all = screen.findViewById(R.id.coll_his_all);
        // A click on the box, as a user would make it, rather than setChecked, so the screen's own
        // handler runs.
        all.performClick();
        idle();
        assertTrue(ticked(list, "甲书") && ticked(list, "乙书") && ticked(list, "丙书"));
        tick(list, "乙书");
        // Unticking one row must also clear the select-all box, which follows the rows' state.
        assertFalse(all.isChecked());
        tap(screen, R.id.coll_his_delete);
        confirm();
        waitFor(rows(list, 1));
        assertTrue(row(list, "乙书") != null);
        // The history kept for the user must match the list: the unticked novel stays and the
        // ticked ones are gone.
        assertTrue(history(screen.getLoginUserId(), ids[1]) != null);
        assertTrue(history(screen.getLoginUserId(), ids[0]) == null);
    }
}
