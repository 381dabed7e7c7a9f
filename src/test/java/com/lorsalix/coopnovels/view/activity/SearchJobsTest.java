/*
 * Drives SearchAct against the test server with twelve novels whose titles hold the keyword and
 * one whose title does not. The first search shows a page of 10 rows, pushing the refresh layout
 * loads the other 2, and each keyword is recorded in PrefsHelper under a key that ends with the
 * user id, so each signed-in user sees only their own records. The second test checks that
 * searching the same keyword again starts over at the first page.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.HomeJobsBase;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;

import org.junit.Test;

import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SearchAct: searching novels, paging, and the searcher's own history. */
public class SearchJobsTest extends HomeJobsBase {

    @Test
    public void searchListsHitsPagesOnAndKeepsAHistoryOfItsOwnForEachUser() {
        // The user id is kept because the search record key ends with it.
        String me = signIn("qq-search", "搜书人").getUserid();
        starNovels();
        MainAct main = openMain();
        tap(page(main, 0).getView().findViewById(R.id.left_layout));
        SearchAct search = Screens.start(nextStarted(main));

        find(search, "星河");
        // The toast reports all 12 hits, although only the first 10 rows are listed.
        assertEquals(String.format(search.getString(R.string.search_result), "星河", "12"), latestToast());
        push((SuperSwipeRefreshLayout) search.findViewById(R.id.search_rflayout));
        // The push loads the second page, so all 12 hits are listed.
        waitForRows(search, 12, "星河12");
        assertTrue(PrefsHelper.getInstance().getStringSet("SEARCH_RECORD_KEY_PREFIX_" + me, new HashSet<String>())
                .contains("星河"));

        // the next visit lists the record; a tap searches it
        SearchAct again = Screens.start(new Intent(app(), SearchAct.class));
        assertEquals(View.VISIBLE, again.findViewById(R.id.search_scroll).getVisibility());
        // Tapping the recorded keyword runs the search again, back at a first page of 10.
        tap(findText(again.findViewById(R.id.search_container), "星河"));
        waitForRows(again, 10, "星河12");

        // another user has a history of their own
        signIn("qq-search-2", "另一位");
        SearchAct theirs = Screens.start(new Intent(app(), SearchAct.class));
        // The second user has no records, so the record area stays hidden.
        assertEquals(View.GONE, theirs.findViewById(R.id.search_scroll).getVisibility());

        signIn("qq-search", "搜书人");
        SearchAct mine = Screens.start(new Intent(app(), SearchAct.class));
        // 星河 was searched twice, once typed and once from its record, yet it is listed once.
        assertEquals(1, ((ViewGroup) mine.findViewById(R.id.search_container)).getChildCount());
        // Clearing empties the list, hides the area and removes the keyword from the stored set.
        tap(mine.findViewById(R.id.search_clear));
        assertEquals(0, ((ViewGroup) mine.findViewById(R.id.search_container)).getChildCount());
        assertEquals(View.GONE, mine.findViewById(R.id.search_scroll).getVisibility());
        assertFalse(PrefsHelper.getInstance().getStringSet("SEARCH_RECORD_KEY_PREFIX_" + me, new HashSet<String>())
                .contains("星河"));
    }

    @Test
    public void searchingAKeywordAgainStartsAtTheFirstPage() {
        signIn("qq-again", "重搜人");
        starNovels();
        SearchAct search = Screens.start(new Intent(app(), SearchAct.class));
        find(search, "星河");
        push((SuperSwipeRefreshLayout) search.findViewById(R.id.search_rflayout));
        waitForRows(search, 12, "星河12");

        // The same keyword is searched again after 12 rows were loaded.
        tap(search.findViewById(R.id.search_search));
        waitForRows(search, 10, "星河12");
    }

    /** Twelve novels with the keyword in the title, newest last, and one without it. */
    private static void starNovels() {
        String author = account("qq-stars", "天文作者");
        for (int i = 1; i <= 12; i++) {
            // Titles 星河1 to 星河12 are made in order, so 星河12 is the newest and heads the list.
            novel(author, "星河" + i, ",0,", "");
        }
        // This title lacks the keyword and must not be counted among the 12 hits.
        novel(author, "别的书", ",0,", "");
    }

    private static void find(SearchAct search, String keyword) {
        ((TextView) search.findViewById(R.id.search_et)).setText(keyword);
        tap(search.findViewById(R.id.search_search));
        // Expects a first page of 10 rows headed by keyword + "12", which holds only for the data
        // made by starNovels.
        waitForRows(search, 10, keyword + "12");
    }

    private static void waitForRows(SearchAct search, int rows, String first) {
        // Checks the result list's row count and its first title.
        waitForTitles((RecyclerView) search.findViewById(R.id.search_ryc), rows, first);
    }
}
