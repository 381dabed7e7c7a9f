/*
 * Robolectric tests for the novels page, reached as the main screen's second bottom tab. Each test
 * seeds accounts and novels through the base class, opens the page, then drives its type tabs,
 * order bar, list paging and type editor. It checks the list rows, the tab titles, the saved tab
 * list and the empty view. The novel helper's third argument lists type indexes between commas, so
 * ",0,3," puts a novel in both type 0 and type 3. editTypes stores the pending type-screen request
 * in typeRequest and returnTypes answers it, so each returnTypes must follow its own editTypes.
 */
package com.lorsalix.coopnovels.view.fragment;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.HomeJobsBase;
import com.lorsalix.coopnovels.view.activity.MainAct;
import com.lorsalix.coopnovels.view.activity.NovelTypeAct;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The novels tab (FragmentNovels): type tabs, order, paging, the empty view. */
public class NovelsTabJobsTest extends HomeJobsBase {

    @Test
    public void chosenTypeIsListedNewestOrHottestFirstAndPagesOn() {
        signIn("qq-types", "分类读者");
        String author = account("qq-types-a", "都市作者");
        String reader = account("qq-types-r", "点赞者");
        // Eleven type-1 novels and one type-0 novel make twelve; the all tab's first page holds
        // ten, led by 玄幻之书 because it was made last.
        String first = novel(author, "都市1", ",1,", "");
        for (int i = 2; i <= 11; i++) {
            novel(author, "都市" + i, ",1,", "");
        }
        novel(author, "玄幻之书", ",0,", "");
        // Only the oldest 都市 novel gets a like, so it is the one that leads once the list is
        // ordered by heat.
        as(reader, "likearticle", "{\"articleid\":\"" + first + "\"}");
        MainAct main = openMain();
        View tab = novelsTab(main);
        RecyclerView list = tab.findViewById(R.id.novels_ryc);
        waitForTitles(list, 10, "玄幻之书");

        selectType(tab, "都市");
        // Of the eleven type-1 novels the first page holds ten, newest first, so 都市11 leads and
        // 都市1 is left for a second page.
        waitForTitles(list, 10, "都市11");
        push((SuperSwipeRefreshLayout) tab.findViewById(R.id.novels_rflayout));
        // After the push the list holds eleven rows, and the oldest, 都市1, is last at index 10.
        waitForTitles(list, 11, "都市11");
        assertEquals("都市1", title(list, 10));

        // Choosing the bar's second option reloads the list with the liked 都市1 first, and the bar
        // text then joins the hot and all labels with a slash.
        tap(tab.findViewById(R.id.novels_bar1));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.novels_bar1_ll).getVisibility());
        tap(tab.findViewById(R.id.novels_bar1_tv2));
        waitForTitles(list, 10, "都市1");
        assertEquals(main.getString(R.string.novels_hot) + "/" + main.getString(R.string.novels_all),
                ((TextView) tab.findViewById(R.id.novels_bar_txt)).getText().toString());
    }

    @Test
    public void typesPickedInTheTypeScreenBecomeTheTabs() {
        signIn("qq-pick", "挑类型");
        MainAct main = openMain();
        View tab = novelsTab(main);
        waitFor(loaded(tab));

        NovelTypeAct types = editTypes(main, tab);
        assertEquals(8, types.getIntent().getIntExtra("selectNovelTypeCount", 0));
        // The starting tabs are 全部, 玄幻, 都市, 言情, 武侠, 科幻. Tapping 悬疑 adds it at the end and tapping
        // 玄幻 drops it, which gives the list checked below.
        tapText(types, "悬疑");
        tapText(types, "玄幻");
        returnTypes(main, types);

        assertEquals(Arrays.asList("全部", "都市", "言情", "武侠", "科幻", "悬疑"), tabTitles(tab));
        // After the change the selection goes back to the first tab. The new titles, 全部 included,
        // are stored as a JSON array under cacheNovelTypes.
        assertEquals(0, ((TabLayout) tab.findViewById(R.id.novels_tab)).getSelectedTabPosition());
        assertEquals(tabTitles(tab), JSON.parseArray(PrefsHelper.getInstance().getString("cacheNovelTypes", ""),
                String.class));
    }

    @Test
    public void anEmptyTypeChoiceKeepsTheTabs() {
        signIn("qq-empty", "清空者");
        // tabs kept by a version that still had the follow tab, without the all tab
        PrefsHelper.getInstance().putString("cacheNovelTypes", "[\"关注\",\"玄幻\",\"都市\"]");
        MainAct main = openMain();
        View tab = novelsTab(main);
        waitFor(loaded(tab));
        // The stored list is shown without 关注, and no 全部 tab is put in front of it.
        assertEquals(Arrays.asList("玄幻", "都市"), tabTitles(tab));

        NovelTypeAct types = editTypes(main, tab);
        // Tapping both shown types deselects them all; returning that empty choice leaves the tabs
        // as they were.
        tapText(types, "玄幻");
        tapText(types, "都市");
        returnTypes(main, types);

        assertEquals(Arrays.asList("玄幻", "都市"), tabTitles(tab));
    }

    @Test
    public void removingTheOpenTypeWithOnlyTheAllTabLeftOpensAll() {
        signIn("qq-only-all", "只留全部");
        String author = account("qq-only-all-a", "作者");
        novel(author, "都市之书", ",1,", "");
        MainAct main = openMain();
        View tab = novelsTab(main);
        RecyclerView list = tab.findViewById(R.id.novels_ryc);
        waitFor(loaded(tab));
        // The only novel is type 1, so the 玄幻 tab (type 0) has nothing to list.
        selectType(tab, "玄幻");
        waitFor(loaded(tab));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.novels_not_data).getVisibility());

        NovelTypeAct types = editTypes(main, tab);
        // Deselecting all five types while 玄幻 is open leaves just 全部, which opens and lists the
        // one novel.
        for (String type : new String[]{"玄幻", "都市", "言情", "武侠", "科幻"}) {
            tapText(types, type);
        }
        returnTypes(main, types);

        assertEquals(Arrays.asList("全部"), tabTitles(tab));
        waitForTitles(list, 1, "都市之书");
    }

    @Test
    public void aFailedLoadThatLeavesTheListEmptyShowsTheEmptyView() throws Exception {
        signIn("qq-offline", "断网者");
        MainAct main = openMain();
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so
        // requests to that address fail to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String reachable = System.getProperty("coopnovels.server");
        // The address is swapped before the page first opens, so its first load fails. The finally
        // block restores it for the tests that follow.
        System.setProperty("coopnovels.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        try {
            bottomTab(main, 1);
            final View empty = page(main, 1).getView().findViewById(R.id.novels_not_data);
            waitFor(new Screens.Condition() {
                @Override
                public boolean holds() {
                    return empty.getVisibility() == View.VISIBLE;
                }
            });
        } finally {
            System.setProperty("coopnovels.server", reachable);
        }
    }

    @Test
    public void theTypeFilterIsTheTypesIndexInTheTypeListNotTheTabsPlace() {
        signIn("qq-filter", "筛选者");
        String author = account("qq-filter-a", "作者");
        novel(author, "玄幻武侠", ",0,3,", "");
        novel(author, "只是武侠", ",3,", "");
        novel(author, "只是科幻", ",4,", "");
        MainAct main = openMain();
        View tab = novelsTab(main);
        RecyclerView list = tab.findViewById(R.id.novels_ryc);
        waitForTitles(list, 3, "只是科幻");

        // 武侠 is type 3 and sits at tab 4
        selectType(tab, "武侠");
        // Filtering by index 3 lists the pure 武侠 novel and the one marked ",0,3,", newest first.
        // Had tab place 4 been the filter, only 只是科幻 (",4,") would show.
        waitForTitles(list, 2, "只是武侠");
        assertEquals("玄幻武侠", title(list, 1));
        selectType(tab, "玄幻");
        waitForTitles(list, 1, "玄幻武侠");
        selectType(tab, "全部");
        waitForTitles(list, 3, "只是科幻");
    }

    // ---- helpers ----

    /** Opens the novels tab of the main screen; its view. */
    private static View novelsTab(MainAct main) {
        bottomTab(main, 1);
        return page(main, 1).getView();
    }

    private static Screens.Condition loaded(final View tab) {
        return new Screens.Condition() {
            @Override
            public boolean holds() {
                // the load's dialog is gone and the list or the empty view shows
                android.app.Dialog d = ShadowDialog.getLatestDialog();
                return (d == null || !d.isShowing())
                        && (((RecyclerView) tab.findViewById(R.id.novels_ryc)).getAdapter() != null);
            }
        };
    }

    /**
     * The tabs carry custom TextViews, so the title is read from the custom view. A title with no
     * tab fails the test with an AssertionError.
     */
    private static void selectType(View tab, String title) {
        TabLayout tabs = tab.findViewById(R.id.novels_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (((TextView) tabs.getTabAt(i).getCustomView()).getText().toString().equals(title)) {
                tabs.getTabAt(i).select();
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    private static List<String> tabTitles(View tab) {
        TabLayout tabs = tab.findViewById(R.id.novels_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        return titles;
    }

    /**
     * Request caught by editTypes and answered by returnTypes; each editTypes replaces it.
     */
    private ShadowActivity.IntentForResult typeRequest;

    /**
     * Checks that the edit button starts NovelTypeAct for a result, with the current tab titles in
     * order as selectTypes, then starts that screen from the same intent.
     */
    private NovelTypeAct editTypes(MainAct main, View tab) {
        List<String> before = tabTitles(tab);
        tap(tab.findViewById(R.id.novels_edit));
        typeRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NovelTypeAct.class.getName(), typeRequest.intent.getComponent().getClassName());
        assertArrayEquals(before.toArray(new String[0]), typeRequest.intent.getStringArrayExtra("selectTypes"));
        return Screens.start(typeRequest.intent);
    }

    private void returnTypes(MainAct main, NovelTypeAct types) {
        // The back press sets the type screen's result; its code and intent are then passed to
        // main as the answer to the stored request.
        types.onBackPressed();
        answer(main, typeRequest, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
    }
}
