/*
 * Robolectric tests for NovelTypeSearchAct, the list of novels of one type. Each test publishes
 * numbered novels with a type's tag and opens the list, either through a type tag or through its
 * intent. It then drives the list's SuperSwipeRefreshLayout, where push loads the next page and
 * pull refreshes. waitForRows polls until the list holds the given number of rows with the given
 * title first. The checks show ten rows per page, newest first.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.view.HomeJobsBase;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/**
 * NovelTypeSearchAct: the novels of one type, paged; and the paging rules the lists share
 * (append on load-more, replace on refresh, "no more" on an empty page).
 */
public class NovelTypeSearchJobsTest extends HomeJobsBase {

    @Test
    public void aNovelsTypeTagListsTheNovelsOfThatTypePageByPage() {
        String author = account("qq-wuxia", "武侠作者");
        // Twelve novels of type 3 and one of type 1 give a full page, two more rows, and one novel
        // that must stay out of the list.
        String first = novels(author, "江湖", 12, ",3,");
        novel(author, "都市之书", ",1,", "");
        ArticleBean article = JSON.parseObject(as(null, "getarticle", "{\"articleid\":\"" + first
                + "\",\"sectionbcount\":0}"), ArticleBean.class);
        NovelsSimpleAct reader = Screens.start(new Intent(app(), NovelsSimpleAct.class).putExtra("article", article));
        // Tapping the type's name on the overview starts the search with the novel's tag index, 3.
        tap(findText(reader.findViewById(R.id.novel_simple_container), "武侠"));
        Intent typeSearch = nextStarted(reader);
        assertEquals(3, typeSearch.getIntExtra("searchNovelTypeIndex", -1));

        NovelTypeSearchAct search = Screens.start(typeSearch);
        assertEquals("武侠", ((TextView) search.findViewById(R.id.caption_title)).getText().toString());
        // Twelve novels give a first page of 10 with "江湖12" on top. Load-more appends the last 2,
        // so row 11 is the oldest, "江湖1".
        waitForRows(search, 10, "江湖12");
        push(layout(search));
        waitForRows(search, 12, "江湖12");
        assertEquals("江湖1", title(list(search), 11));
    }

    @Test
    public void loadMoreAppendsTheNextPageAndRefreshReplacesWithTheFirst() {
        String author = account("qq-paging", "翻页作者");
        novels(author, "科幻", 11, ",4,");
        NovelTypeSearchAct search = openType(4);
        waitForRows(search, 10, "科幻11");
        push(layout(search));
        waitForRows(search, 11, "科幻11");

        // A twelfth novel appears only after a refresh. The first page is then replaced by ten
        // rows, 科幻12 down to 科幻3, rather than added to the 11 already shown.
        novel(author, "科幻12", ",4,", "");
        pull(layout(search));
        waitForRows(search, 10, "科幻12");
        assertEquals("科幻3", title(list(search), 9));
    }

    @Test
    public void anEmptyPageMeansNoMoreOnLoadMoreAndNothingOnAFirstLoad() {
        String author = account("qq-nomore", "完结作者");
        novels(author, "悬疑", 3, ",5,");
        // Type 6 has no novels, so the first load must end with an empty list and no toast.
        NovelTypeSearchAct empty = openType(6);
        waitFor(firstLoadDone(empty));
        assertEquals(0, list(empty).getAdapter().getItemCount());
        assertEquals(null, latestToast());

        final NovelTypeSearchAct search = openType(5);
        waitForRows(search, 3, "悬疑3");
        // Type 5 holds 3 novels, so load-more gets an empty page; the list keeps its 3 rows and
        // says there are no more.
        push(layout(search));
        waitFor(toastShows(search.getString(R.string.load_more_none)));
        waitForRows(search, 3, "悬疑3");
    }

    // ---- helpers ----

    /** Publishes count novels "<prefix>1".."<prefix><count>" of the tags; gives the first one's id. */
    private static String novels(String author, String prefix, int count, String tags) {
        // With count 0 the loop never runs and null is returned; otherwise the returned id belongs
        // to "<prefix>1", the first novel published.
        String first = null;
        for (int i = 1; i <= count; i++) {
            String id = novel(author, prefix + i, tags, "");
            if (first == null) {
                first = id;
            }
        }
        return first;
    }

    /** Opens the type's list as a novel's type tag does. */
    private static NovelTypeSearchAct openType(int typeIndex) {
        return Screens.start(new Intent(app(), NovelTypeSearchAct.class).putExtra("searchNovelTypeIndex", typeIndex));
    }

    private static SuperSwipeRefreshLayout layout(NovelTypeSearchAct search) {
        return search.findViewById(R.id.novel_type_search_rflayout);
    }

    private static RecyclerView list(NovelTypeSearchAct search) {
        return search.findViewById(R.id.novel_type_search_ryc);
    }

    /** The first load's dialog has come and gone. */
    private static Screens.Condition firstLoadDone(final NovelTypeSearchAct search) {
        // Holds once some dialog has been shown and is no longer showing; before any dialog exists
        // it stays false.
        return new Screens.Condition() {
            @Override
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && !d.isShowing();
            }
        };
    }

    private static void waitForRows(NovelTypeSearchAct search, int rows, String first) {
        waitForTitles(list(search), rows, first);
    }
}
