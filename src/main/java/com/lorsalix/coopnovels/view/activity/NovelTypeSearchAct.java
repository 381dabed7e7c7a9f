/*
 * Shows a paged list of articles filtered by one category index passed in the launching intent,
 * titled with that category's name from the application's type list. onCreate checks the index
 * and, when it is present, builds the title bar and the list; initViews wires item taps, avatar
 * taps, pull-to-refresh and push-to-load-more, then starts the first load under a loading dialog.
 * loadNovels sends a getarticles request whose start offset comes from the inherited loadState
 * when loading more and 0 otherwise, then appends to or replaces the adapter data. Tapping an
 * article opens a detail screen for a result, and onActivityResult puts the returned article back
 * at the tapped row.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.NovelNormalRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.List;

public class NovelTypeSearchAct extends BaseRefreshAct
{
    private List<String> typeNames;
    /**
     * A value of -1 means the intent carried no index; onCreate shows an error toast and finishes
     * in that case.
     */
    private int typeIndex = -1;

    private NovelNormalRycAdapter novelAdapter;
    private SuperSwipeRefreshLayout refreshLayout;
    private LoadingDialog loadingDialog;
    /**
     * Lets onActivityResult tell the detail screen's result apart from other results.
     */
    private final int requestCode = 2002;
    
    /**
     * Row of the last tapped article, or -1 when no detail result is pending; it is reset after
     * every OK result with this request code.
     */
    private int clickedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_novel_type_search);
        typeIndex = getIntent().getIntExtra("searchNovelTypeIndex", -1);
        typeNames = CoopApplication.getInstance().getNovelTypes();
        if (typeIndex != -1) {
            initTitleBar();
            initViews();
        } else {
            UIWidgetUtil.showToast(this, getString(R.string.novels_state_err));
            // The activity finishes without building any views, so refreshLayout stays null and
            // loadNovels is never reached.
            finish();
        }
    }

    private void initTitleBar() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.caption_title)).setText(typeNames.get(typeIndex));
        setupLeftBar();
    }

    private void initViews() {
        novelAdapter = new NovelNormalRycAdapter();
        refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.novel_type_search_rflayout);
        RecyclerView novelRyc = (RecyclerView) findViewById(R.id.novel_type_search_ryc);
        novelRyc.setLayoutManager(new LinearLayoutManager(this));
        novelRyc.setAdapter(novelAdapter);
        // initLoadMoreView runs before loadMoreView is passed in as the footer; the push listener
        // below later changes that footer's text.
        initLoadMoreView();
        refreshLayout.setFooterView(loadMoreView);
        refreshLayout.setTargetScrollWithLayout(true);

        novelAdapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                // Remembered so the article returned from the detail screen replaces the same row.
                clickedPosition = index;
                AnalyticsHelper.onEvent(self(), makeCacheKey("novel_item"));
                Intent simpleIntent = new Intent(self(), NovelsSimpleAct.class);
                // Sent under the key "article", the same key onActivityResult reads back.
                simpleIntent.putExtra("article", (ArticleBean) novelAdapter.getDatas().get(index));
                startActivityForResult(simpleIntent, requestCode);
            }

            @Override
            public void onItemLongClick(View view, int index) {

            }
        });
        novelAdapter.setOnItemIconListener(new NovelNormalRycAdapter.OnItemIconListener() {
            @Override
            public void onItemIconClick(ArticleBean article) {
                // The avatar opens the author's profile using the name, header and id stored on
                // the article, and no result is expected back.
                AnalyticsHelper.onEvent(self(), "novel_item_avatar");
                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", article.getAuthorname());
                intent.putExtra("avatar", article.getHeader());
                intent.putExtra("userId", article.getAuthorid());
                startActivity(intent);
            }
        });
        // The pull listener is an inner class of the layout, so it needs the layout as its enclosing instance
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                // A refresh requests from 0, and the next successful response replaces the list
                // instead of appending to it. The offset is kept until that response arrives.
                loadNovels();
            }

            @Override
            public void onPullDistance(int distance) {
                super.onPullDistance(distance);
            }

            @Override
            public void onPullEnable(boolean enable) {
                super.onPullEnable(enable);
            }
        });
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore()  {
                // The footer shows the in-progress text before the request is sent; loadNovels
                // checks isLoadingMore to choose the offset.
                loadMoreView.setText(getResources().getString(R.string.load_more_now));
                loadNovels();
            }

            @Override
            public void onPushDistance(int distance) {
            }

            @Override
            public void onPushEnable(boolean enable) {
                Logger.error("TAG","onPushEnable b = " + enable);
                // True shows the hint text and false shows the plain load-more text.
                if (enable) {
                    loadMoreView.setText(getResources().getString(R.string.load_more_hint));
                } else {
                    loadMoreView.setText(getResources().getString(R.string.load_more));
                }
            }
        });

        // The dialog covers only the first load, because every callback dismisses it and sets it
        // to null, so later refreshes run without it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
        }
        loadNovels();
    }

    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        return refreshLayout;
    }

    /**
     * Requests one page starting at loadState, or at 0 when not loading more. Every callback path stops the refresh indicators
     * and closes the first-load dialog.
     */
    final void loadNovels()
    {
        JSONObject json = new JSONObject();
        json.put("ordertype", 21);
        json.put("filtertype", 0);
        // After two full pages of 10, loadState is 20, so a load-more requests start 20, while a
        // pull refresh always sends 0.
        json.put("start", refreshLayout.isLoadingMore() ? loadState : 0);
        json.put("limit", 10);
        // The index is wrapped in commas, so index 3 is sent as ",3,".
        json.put("articletags", "," + typeIndex + ",");

        ApiClient.sendRequest("getarticles", json.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject responseJson = JSON.parseObject(result);
                JSONArray detailArray = responseJson.getJSONArray("details");
                // When the details array is missing, the adapter is left unchanged; a toast
                // appears only while loading more.
                if (detailArray == null) {
                    if (refreshLayout.isLoadingMore()) {
                        UIWidgetUtil.showToast(self(), getString(R.string.load_more_none));
                    }
                } else {
                    List<ArticleBean> articles = JSON.parseArray(detailArray.toString(), ArticleBean.class);
                    // Loading more with loadState 20 and 7 new articles gives 27; a refresh that
                    // returns 10 articles resets it to 10.
                    loadState = (refreshLayout.isLoadingMore() ? loadState : 0) + articles.size();
                    if (refreshLayout.isLoadingMore()) {
                        // Load-more appends the new page, while a refresh replaces the whole list.
                        novelAdapter.addDatas(articles);
                    } else {
                        novelAdapter.setDatas(articles);
                    }
                }
                // Runs on both branches, so the refresh and load-more indicators stop even when no
                // data came back.
                stopRefreshing();
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            @Override
            public void onError(String description) {
                // Error and failure only stop the indicators and close the dialog, leaving the
                // list and loadState as they were.
                stopRefreshing();
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            @Override
            public void onFailure(String description) {
                stopRefreshing();
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with any other code or request code skip straight to super.
        if (resultCode == Activity.RESULT_OK  && requestCode == this.requestCode){
            Serializable serializable = data.getSerializableExtra("article");
            // Both checks are needed: the extra may be absent, and -1 means no row was tapped.
            if ( serializable != null && this.clickedPosition != -1 ) {
                ArticleBean article = (ArticleBean) serializable;
                // The returned article replaces the old one in place, so the list length and
                // loadState stay unchanged.
                this.novelAdapter.getDatas().set(this.clickedPosition, article);
                // 仅刷新 position index 的 item
                this.novelAdapter.notifyItemChangedWithWrapper(this.clickedPosition);
            }
            this.clickedPosition = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
