/*
 * Runs an article search screen: a keyword typed in the field or picked from a saved history list
 * is sent as a "searcharticle" request, and the parsed results fill a recycler list. Every query
 * goes through doSearch, whether it comes from the search button, a history row, pull-to-refresh
 * or push-to-load-more. doSearch stores the keyword in the field keyword and the running result
 * count in loadState, and together these decide whether a response replaces the list or is
 * appended to it. History is a string set in preferences keyed by the logged-in user's id, read
 * once when the views are built and cleared on demand. Tapping a result opens a detail screen, and
 * the article it returns replaces the tapped row.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.NovelNormalRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SearchAct extends BaseRefreshAct implements View.OnClickListener {

    /**
     * The stored key is this prefix plus the login user id, or the bare prefix when the id is
     * null, so each user keeps a separate history.
     */
    private final static String RECORD_KEY_PREFIX = "SEARCH_RECORD_KEY_PREFIX_";

    private RecyclerView recyclerView;

    private NovelNormalRycAdapter adapter;

    private EditText searchEditText;

    private LinearLayout container;

    private ScrollView scrollView;

    SuperSwipeRefreshLayout refreshLayout;

    /**
     * Last keyword passed to doSearch; while it is empty no search has run yet, and refresh and
     * load-more only stop their spinners.
     */
    String keyword = "";

    private final int requestCode = 2003; //跟详情的页面onActivityResult的请求码(NovelsSimpleAct)

    /**
     * Adapter position of the result last opened, kept until onActivityResult writes the returned
     * article back there; -1 means nothing is pending.
     */
    private int clickedPosition = -1;

    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        return refreshLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search);

        initViews();
    }

    //初始化

    private void initViews() {
        ImageView back = (ImageView) findViewById(R.id.search_back);
        back.setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.gray_3_alpha), 0));
        back.setImageDrawable(DrawableUtil.createTintedIconSelector(this, R.mipmap.ic_back));

        searchEditText = (EditText) findViewById(R.id.search_et);

        recyclerView = (RecyclerView) findViewById(R.id.search_ryc);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ImageView search = (ImageView) findViewById(R.id.search_search);
        search.setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.gray_3_alpha), 0));
        search.setImageDrawable(DrawableUtil.createTintedIconSelector(this, R.mipmap.ic_search));

        scrollView = (ScrollView) findViewById(R.id.search_scroll);
        container = (LinearLayout) findViewById(R.id.search_container);
        // History rows are built only here, so keywords saved by later searches appear the next
        // time the activity is created; rows follow the order of the set read from preferences.
        Set<String> searchRecords = loadSearchRecords();
        for (final String record : searchRecords) {
            TextView item = new TextView(this);
            item.setTextSize(16);
            item.setText(record);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(this, 40));
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
            item.setTextColor(DrawableUtil.createTextColorList());
            item.setLayoutParams(params);
            item.setPadding(AppUtils.dpToPx(this, 20), 0, 0, 0);
            container.addView(item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tapped row runs the same search as typing it; because doSearch clears
                    // results when the keyword differs from the previous one, the old list is
                    // dropped before the new first page is requested.
                    AnalyticsHelper.onEvent(self(), makeCacheKey("historyItem"));
                    searchEditText.setText(record);
                    doSearch(record);
                    scrollView.setVisibility(View.GONE);
                    UIWidgetUtil.hideKeyboard(searchEditText, SearchAct.this);
                }
            });
        }
        // The history panel is shown only when at least one saved record produced a row.
        if (container.getChildCount() > 0)
            scrollView.setVisibility(View.VISIBLE);
        else
            scrollView.setVisibility(View.GONE);

        adapter = new NovelNormalRycAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Remembered so the detail screen's reply can be written back into this row.
                clickedPosition = position;
                AnalyticsHelper.onEvent(self(), makeCacheKey("resultItem"));
                ArticleBean articleBean = adapter.getDatas().get(position);
                final Intent intent = new Intent(SearchAct.this, NovelsSimpleAct.class);
                intent.putExtra("article", articleBean);
                startActivityForResult(intent, requestCode);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        // Tapping a result's avatar opens the author's profile with the name, header image and id
        // taken from that article.
        adapter.setOnItemIconListener(new NovelNormalRycAdapter.OnItemIconListener() {
            @Override
            public void onItemIconClick(ArticleBean articleBean) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("resultItem_avatar"));
                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", articleBean.getAuthorname());
                intent.putExtra("avatar", articleBean.getHeader());
                intent.putExtra("userId", articleBean.getAuthorid());
                startActivity(intent);
            }
        });

        back.setOnClickListener(this);
        search.setOnClickListener(this);

        TextView clear = (TextView) findViewById(R.id.search_clear);
        clear.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        clear.setTextColor(DrawableUtil.createTextColorList());
        clear.setOnClickListener(this);

        initRefresh();
    }

    private void initRefresh() {
        // Assigned here, so getSwipeLayout returns null until initViews has reached initRefresh.
        refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.search_rflayout);

        initLoadMoreView();
        refreshLayout.setFooterView(loadMoreView);
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more continues the current keyword from offset loadState; with no keyword
                // yet there is nothing to page, so only the spinner is stopped.
                if (!keyword.equals("")) {
                    loadMoreView.setText(getString(R.string.load_more_now));
                    doSearch(keyword);
                } else
                    stopRefreshing();
            }

            @Override
            public void onPushEnable(boolean canLoadMore) {
                // Once the footer is pulled far enough to load, the keyboard is hidden and the
                // footer text switches to the load_more_hint string; otherwise it shows load_more.
                if (canLoadMore)
                    UIWidgetUtil.hideKeyboard(searchEditText, SearchAct.this);
                if (canLoadMore)
                    loadMoreView.setText(getString(R.string.load_more_hint));
                else
                    loadMoreView.setText(getString(R.string.load_more));
            }

            @Override
            public void onPushDistance(int headerViewHeight) {

            }
        });
        //下拉刷新
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                if (!keyword.equals("")) {
                    // Searching the same keyword again fetches the first page. Because load-more
                    // is not active, the result replaces the list. The offset is kept until then.
                    doSearch(keyword);
                } else
                    refreshLayout.setRefreshing(false);
            }

            @Override
            public void onPullDistance(int progress) {
                super.onPullDistance(progress);
            }

            @Override
            public void onPullEnable(boolean canRefresh) {
                super.onPullEnable(canRefresh);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_back:
                finish();
                break;
            case R.id.search_search:
                AnalyticsHelper.onEvent(self(), makeCacheKey("search"));
                // This local shadows the field keyword; the field changes only inside doSearch,
                // after the empty check here passes.
                String keyword = searchEditText.getText().toString();
                if (TextUtils.isEmpty(keyword)) {
                    UIWidgetUtil.showToast(this, getString(R.string.search_alert));
                } else {
                    doSearch(keyword);
                    UIWidgetUtil.hideKeyboard(searchEditText, this);
                }
                break;
            case R.id.search_clear:
                AnalyticsHelper.onEvent(self(), makeCacheKey("historyClear"));
                // Clearing removes the rows, hides the panel and deletes the whole stored key for
                // this user.
                container.removeAllViews();
                scrollView.setVisibility(View.GONE);
                updateSearchRecords(true, null);
                break;
        }
    }

    //搜索

    public void doSearch(final String keyword) {
        // A new dialog is shown on each call and dismissed in each of the three callbacks.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // The keyword is saved to history before the request is sent, so it is recorded even if
        // the request fails.
        saveSearchRecord(keyword);

        // Every search but a load-more starts at the first page; only load-more continues from
        // where it stopped. The offset is kept until a first page arrives, except that a
        // different keyword clears the old results and the offset first.
        if (!this.keyword.equals("") && !this.keyword.equals(keyword)) {
            // Example: after 20 results for "cat", searching "dog" empties the list and resets
            // loadState to 0 before the request goes out; the first search ever skips this because
            // the old keyword is still empty.
            adapter.getDatas().clear();
            adapter.notifyDataSetChanged();
            loadState = 0;
        }
        this.keyword = keyword;

        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("keyword", keyword);
        // Only a load-more sends the current loadState as start; every other search asks from 0,
        // with 10 items per page.
        jsonObject.put("start", refreshLayout.isLoadingMore() ? loadState : 0);
        jsonObject.put("limit", 10);
        ApiClient.sendRequest("searcharticle", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // Any successful reply hides the history panel, even one without details.
                if (scrollView.getVisibility() == View.VISIBLE)
                    scrollView.setVisibility(View.GONE);
                JSONObject responseOuter = JSON.parseObject(result);
                JSONArray details = responseOuter.getJSONArray("details");
                // A missing details array leaves the list and loadState untouched; the user is
                // told there is nothing more only during load-more.
                if (details == null) {
                    if (refreshLayout.isLoadingMore())
                        //无更多搜索记录
                        UIWidgetUtil.showToast(SearchAct.this, getString(R.string.load_more_none));
                } else {
                    List<ArticleBean> list = JSON.parseArray(details.toString(), ArticleBean.class);
                    // The count restarts on a first page and grows on load-more: a first page of
                    // 10 gives 10, a following page of 10 gives 20 and start 20 on the next push,
                    // and a short page of 3 would then make it 23.
                    loadState = (refreshLayout.isLoadingMore() ? loadState : 0) + list.size();
                    // A first page replaces the list, which is how pull-to-refresh drops stale
                    // rows; load-more appends to it.
                    if (!refreshLayout.isLoadingMore())
                        adapter.setDatas(list);
                    else
                        adapter.addDatas(list);

                    // The total count is only shown in the toast; paging does not check it and
                    // stops only when details comes back missing.
                    int totalcount = responseOuter.getIntValue("totalcount");
                    UIWidgetUtil.showToast(SearchAct.this,
                            String.format(getString(R.string.search_result), keyword, String.valueOf(totalcount)));
                }

                // Stopped on success, failure and error alike, so neither the refresh indicator
                // nor the dialog stays up after any of the three replies.
                stopRefreshing();
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(String msg) {
                stopRefreshing();
                loadingDialog.dismiss();
            }

            @Override
            public void onError(String msg) {
                stopRefreshing();
                loadingDialog.dismiss();
            }
        });
    }

    //搜索记录

    private void saveSearchRecord(String keyword) {
        // The keyword is added only when it is not already stored, so repeated searches leave one
        // entry; the set is then written back under the per-user key.
        PrefsHelper helper = PrefsHelper.getInstance();
        String userId = getLoginUserId();
        Set<String> set = helper.getStringSet(RECORD_KEY_PREFIX + (userId == null ? "" : userId), new TreeSet<String>());
        if (!set.contains(keyword)) {
            set.add(keyword);
            helper.putStringSet(RECORD_KEY_PREFIX + (userId == null ? "" : userId), set);
        }
    }

    /**
     * Read by initViews to build the history rows; an empty set leaves the panel hidden.
     */
    private Set<String> loadSearchRecords() {
        PrefsHelper helper = PrefsHelper.getInstance();
        String userId = getLoginUserId();
        return helper.getStringSet(RECORD_KEY_PREFIX + (userId == null ? "" : userId), new TreeSet<String>());
    }

    /**
     * With clear set, the whole key is removed; otherwise the given records are removed from the
     * stored set and the rest is written back under the same key.
     */
    private void updateSearchRecords(boolean clear, Set<String> records) {
        PrefsHelper helper = PrefsHelper.getInstance();
        String userId = getLoginUserId();
        String key = RECORD_KEY_PREFIX + (userId == null ? "" : userId);
        if (clear)
            helper.remove(key);
        else {
            Set<String> set = helper.getStringSet(key, new TreeSet<String>());
            set.removeAll(records);
            helper.putStringSet(RECORD_KEY_PREFIX + (userId == null ? "" : userId), set);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to this screen's request is applied; clickedPosition is reset
        // afterwards whether or not an article came back.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            Serializable ser = data.getSerializableExtra("article");
            // The returned article replaces the tapped row in the adapter's data, and only that
            // item is redrawn.
            if (ser != null && clickedPosition != -1) {
                ArticleBean articleBean = (ArticleBean) ser;
                adapter.getDatas().set(clickedPosition, articleBean);
                adapter.notifyItemChangedWithWrapper(clickedPosition);
            }
            clickedPosition = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
