/*
 * Lists the logged-in user's published novels and published sections in two tabs that share one
 * RecyclerView, switching between two adapters. loadNovels and loadSections each request pages of
 * 10 through ApiClient and keep their own offset. Each either replaces or appends rows depending
 * on whether the refresh layout is loading more, and every callback outcome ends in
 * stopRefreshing, which also dismisses the loading dialog. Pull-to-refresh and push-to-load-more
 * call whichever loader matches currentTab. Novel rows open a viewer or editor for a result, and
 * onActivityResult writes the returned article back into the row recorded in selectedPosition.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.JoinArticleBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.MyPublishSectionRycAdapter;
import com.lorsalix.coopnovels.view.adapter.NovelNormalRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.List;

/**
 * stopRefreshing, loadMoreView and initLoadMoreView are not declared here and come from
 * BaseRefreshAct; getSwipeLayout hands that base class the layout built in initViews.
 */
public class MyPublishAct extends BaseRefreshAct {

    /**
     * Shared by both tabs; tab clicks and the load callbacks test which adapter is attached,
     * alongside currentTab.
     */
    private RecyclerView recyclerView;

    private SuperSwipeRefreshLayout refreshLayout;

    /**
     * Holds the novel tab's rows; it is put in edit status in initViews, and its icon callback
     * opens the editor.
     */
    private NovelNormalRycAdapter novelAdapter;

    private MyPublishSectionRycAdapter sectionAdapter;

    /**
     * A new dialog is created whenever an empty tab is opened, and the field is set to null once
     * stopRefreshing dismisses it.
     */
    private LoadingDialog loadingDialog;

    private TextView alertView;

    /**
     * Added only when switching to the section list and removed when switching back, so it is
     * never attached twice.
     */
    private DividerItemDecoration itemDivider;

    //tab0 小说 1 分段
    int currentTab = 0;

    /**
     * Start index for the next novel page. It grows by the number of rows received and restarts
     * from 0 only when a load that is not a load-more, such as pull-to-refresh, succeeds.
     */
    int novelOffset = 0;

    /**
     * Start index for the next section page, kept by the same rule as novelOffset.
     */
    int sectionOffset = 0;

    /**
     * Request codes for the viewer and the editor; onActivityResult handles both the same way.
     */
    private final int viewRequestCode = 341;

    private final int editRequestCode = 342;

    /**
     * Index in the novel adapter of the row opened for a result, or -1 when none is pending; it is
     * reset after every result.
     */
    private int selectedPosition = -1;

    /**
     * Null until initViews runs.
     */
    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        return refreshLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mypublish);
        loadingDialog = new LoadingDialog(this);
        // Shown before the first load in initViews and dismissed by stopRefreshing when that
        // request ends, whether it succeeds or fails.
        loadingDialog.show();
        initCaption();
        initViews();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.mypublish_ryc);
        alertView = (TextView) findViewById(R.id.mypublish_alert);
        hideAlert();
        novelAdapter = new NovelNormalRycAdapter();
        novelAdapter.setEditStatus(true);
        sectionAdapter = new MyPublishSectionRycAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(novelAdapter);
        novelAdapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Remembered so the article returned by NovelsSimpleAct can replace this row.
                selectedPosition = position;
                AnalyticsHelper.onEvent(self(), makeCacheKey("novel_item"));
                Intent intent = new Intent(MyPublishAct.this, NovelsSimpleAct.class);
                ArticleBean articleBean = novelAdapter.getDatas().get(position);
                intent.putExtra("article", articleBean);
                startActivityForResult(intent, viewRequestCode);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        novelAdapter.setOnItemIconListener(new NovelNormalRycAdapter.OnItemIconListener() {
            @Override
            public void onItemIconClick(ArticleBean article) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("novel_item_icon"));
                // Found by equality in the current list; if the article is not found this is -1,
                // and the returned article is then ignored.
                selectedPosition = novelAdapter.getDatas().indexOf(article);
                Intent editArticle = new Intent(self(), PublishNovelAct.class);
                editArticle.putExtra("editArticle", article);
                startActivityForResult(editArticle, editRequestCode);
            }
        });
        sectionAdapter.setOnClickItemTitleListener(new MyPublishSectionRycAdapter.OnClickItemTitleListener() {
            @Override
            public void onClickTitle(int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("novel_item_title"));
                JoinArticleBean joinArticleBean = sectionAdapter.getDatas().get(position);
                Intent intent = new Intent(self(), NovelsSimpleAct.class);
                // Turns the section's JoinArticleBean into an ArticleBean through a JSON round
                // trip, so only properties with matching names carry over.
                intent.putExtra("article", JSON.parseObject(JSONObject.toJSONString(joinArticleBean), ArticleBean.class));
                startActivity(intent);
            }
        });
        sectionAdapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("section_item"));
                JoinArticleBean joinArticleBean = sectionAdapter.getDatas().get(position);
                Intent intent = new Intent(self(), PubSectionHisAct.class);
                // Same conversion as the title click, but opens the section history screen instead
                // of the novel viewer.
                intent.putExtra("article", JSON.parseObject(JSONObject.toJSONString(joinArticleBean), ArticleBean.class));
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        itemDivider = new DividerItemDecoration(self(), DividerItemDecoration.VERTICAL);
        final TextView novelTab = (TextView) findViewById(R.id.mypublish_novel);
        novelTab.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        final TextView sectionTab = (TextView) findViewById(R.id.mypublish_section);
        sectionTab.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        novelTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the section list is attached, so tapping the already active novel
                // tab does nothing.
                if (recyclerView.getAdapter() instanceof MyPublishSectionRycAdapter) {
                    recyclerView.removeItemDecoration(itemDivider);
                    AnalyticsHelper.onEvent(self(), makeCacheKey("novel"));
                    currentTab = 0;
                    novelTab.setTextColor(getResources().getColor(R.color.orange_2));
                    sectionTab.setTextColor(getResources().getColor(R.color.gray_3));
                    recyclerView.setAdapter(novelAdapter);
                    // An empty novel list is fetched with a fresh loading dialog, and the empty
                    // alert stays until the response decides. A filled list is shown as it is, and
                    // any alert left from the section tab is hidden.
                    if (novelAdapter.getItemCount() == 0) {
                        loadingDialog = new LoadingDialog(MyPublishAct.this);
                        loadingDialog.show();
                        loadNovels();
                    } else {
                        hideAlert();
                    }
                }
            }
        });
        sectionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the novel tab: acts only while the novel list is attached, and adds
                // the divider that the novel tab removes.
                if (recyclerView.getAdapter() instanceof NovelNormalRycAdapter) {
                    recyclerView.addItemDecoration(itemDivider);
                    AnalyticsHelper.onEvent(self(), makeCacheKey("section"));
                    currentTab = 1;
                    sectionTab.setTextColor(getResources().getColor(R.color.orange_2));
                    novelTab.setTextColor(getResources().getColor(R.color.gray_3));
                    recyclerView.setAdapter(sectionAdapter);
                    if (sectionAdapter.getItemCount() == 0) {
                        loadingDialog = new LoadingDialog(MyPublishAct.this);
                        loadingDialog.show();
                        loadSections();
                    } else {
                        hideAlert();
                    }
                }
            }
        });

        refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.mypublic_rflayout);
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                if (currentTab == 0) {
                    // Starting from 0 while not loading more makes the response replace the list
                    // through setDatas. The offset is kept until that response arrives.
                    loadNovels();
                } else {
                    loadSections();
                }
            }

            @Override
            public void onPullDistance(int distance) {
                super.onPullDistance(distance);
            }

            @Override
            public void onPullEnable(boolean enabled) {
                super.onPullEnable(enabled);
            }
        });
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Shows the loading text in the footer. The loaders append only while
                // refreshLayout reports isLoadingMore.
                loadMoreView.setText(getString(R.string.load_more_now));
                if (currentTab == 0) {
                    loadNovels();
                } else {
                    loadSections();
                }
            }

            @Override
            public void onPushDistance(int distance) {

            }

            @Override
            public void onPushEnable(boolean canLoadMore) {
                // canLoadMore picks which of the two footer texts is shown while the user pushes.
                if (canLoadMore) {
                    loadMoreView.setText(getString(R.string.load_more_hint));
                } else {
                    loadMoreView.setText(getString(R.string.load_more));
                }
            }
        });
        initLoadMoreView();
        refreshLayout.setFooterView(loadMoreView);
        // First page of the novel tab, which is the tab selected by default.
        loadNovels();
    }

    /**
     * The message names the tab taken from currentTab, so currentTab must already be set when this
     * runs.
     */
    private void showEmptyAlert() {
        alertView.setVisibility(View.VISIBLE);
        alertView.setText(String.format(getString(R.string.mypublish_alert), getString(currentTab == 0 ?
                R.string.mypublish_novel : R.string.mypublish_section)));
    }

    private void hideAlert() {
        alertView.setVisibility(View.GONE);
    }

    private void initCaption() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPublishAct.this.finish();
            }
        });

        TextView captionTitle = (TextView) findViewById(R.id.caption_title);
        captionTitle.setText(getResources().getString(R.string.mine_publish));
        setupLeftBar();
    }

    /**
     * Requests up to 10 of the user's published novels. start is novelOffset when loading more and
     * 0 otherwise: with 10 rows shown, a load-more asks for start 10 while a refresh asks for
     * start 0.
     */
    final void loadNovels() {
        JSONObject jo = new JSONObject();
        jo.put("userid", getLoginUserId());
        jo.put("ordertype", 21);
        jo.put("start", refreshLayout.isLoadingMore() ? novelOffset : 0);
        jo.put("limit", 10);
        jo.put("articletags", "");
        ApiClient.sendRequest("getpublisharticles", jo.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject result = JSON.parseObject(response);
                JSONArray arr = result.getJSONArray("details");
                // A missing details array means no rows came back. An empty list gets the empty
                // alert and a filled one gets a no-more toast, while the offset and the rows stay
                // unchanged.
                if (arr == null) {
                    if (novelAdapter.getItemCount() == 0) {
                        showEmptyAlert();
                    } else {
                        UIWidgetUtil.showToast(MyPublishAct.this, getString(R.string.load_more_none));
                    }
                } else {
                    hideAlert();
                    List<ArticleBean> articleBeans = JSON.parseArray(arr.toString(), ArticleBean.class);
                    // Example: with an offset of 10, a load-more returning 4 rows gives 14, while
                    // a refresh returning 10 rows gives 10.
                    novelOffset = (refreshLayout.isLoadingMore() ? novelOffset : 0) + articleBeans.size();
                    if (refreshLayout.isLoadingMore()) {
                        novelAdapter.addDatas(articleBeans);
                    } else {
                        novelAdapter.setDatas(articleBeans);
                    }
                    // The novel adapter is put back only while the novel tab is current, so a
                    // section tab chosen meanwhile keeps its list. currentTab and the tab colours
                    // are not changed here.
                    if (currentTab == 0 && recyclerView.getAdapter() instanceof MyPublishSectionRycAdapter) {
                        recyclerView.setAdapter(novelAdapter);
                    }
                }
                // Runs after success whatever the result, and onError and onFailure call it too,
                // so each request ends the refresh state and dismisses the dialog.
                stopRefreshing();
            }

            @Override
            public void onError(String response) {
                stopRefreshing();
            }

            @Override
            public void onFailure(String failInfo) {
                stopRefreshing();
            }
        });
    }

    @Override
    protected void stopRefreshing() {
        super.stopRefreshing();
        // loadingDialog is null after its first dismissal and may be replaced later, so both
        // checks are needed before dismissing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK that carries an article extra updates the list; cancelled results
        // change nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case viewRequestCode:
                case editRequestCode:
                    Serializable article = data.getSerializableExtra("article");
                    if (article != null && selectedPosition != -1) {
                        ArticleBean articleBean = (ArticleBean) article;
                        // Stores the returned article at the remembered index and redraws only
                        // that row.
                        novelAdapter.getDatas().set(selectedPosition, articleBean);
                        novelAdapter.notifyItemChangedWithWrapper(selectedPosition);
                    }
                    break;
            }
        }
        // Cleared on every result, including cancels, so a later result cannot write into a stale
        // row.
        selectedPosition = -1;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same paging rules as loadNovels, applied to sectionOffset and the section adapter; the
     * request carries only start and limit.
     */
    final void loadSections() {
        JSONObject jo = new JSONObject();
        jo.put("start", refreshLayout.isLoadingMore() ? sectionOffset : 0);
        jo.put("limit", 10);
        ApiClient.sendRequest("getpublishsectionarticles", jo.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject result = JSON.parseObject(response);
                JSONArray arr = result.getJSONArray("details");
                if (arr == null) {
                    if (sectionAdapter.getItemCount() == 0) {
                        showEmptyAlert();
                    } else {
                        UIWidgetUtil.showToast(MyPublishAct.this, getString(R.string.load_more_none));
                    }
                } else {
                    hideAlert();
                    // Section rows are parsed as JoinArticleBean, unlike the ArticleBean rows of
                    // the novel tab.
                    List<JoinArticleBean> articleBeans = JSON.parseArray(arr.toString(), JoinArticleBean.class);
                    sectionOffset = (refreshLayout.isLoadingMore() ? sectionOffset : 0) + articleBeans.size();
                    if (refreshLayout.isLoadingMore()) {
                        sectionAdapter.addDatas(articleBeans);
                    } else {
                        sectionAdapter.setDatas(articleBeans);
                    }
                    if (recyclerView.getAdapter() instanceof NovelNormalRycAdapter) {
                        recyclerView.setAdapter(sectionAdapter);
                    }
                }
                stopRefreshing();
            }

            @Override
            public void onError(String response) {
                stopRefreshing();
            }

            @Override
            public void onFailure(String failInfo) {
                stopRefreshing();
            }
        });
    }
}
