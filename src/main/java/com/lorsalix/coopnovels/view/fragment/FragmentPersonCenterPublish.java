/*
 * Shows a paged list of the articles published by the user in profileUserId, and lets the user
 * open one and bring back an edited copy. initData attaches a scroll listener and an item click
 * listener, then calls loadData for the first page. The scroll listener calls loadData again
 * whenever the last row comes fully into view. loadData and its callbacks share loadOffset,
 * loadingMore and loadingDialog: the offset advances by each page received, and loadingMore stops
 * a second page request from starting before the first answers. A tapped row's position is kept in
 * clickedPosition until onActivityResult writes the returned article back into that row.
 */
package com.lorsalix.coopnovels.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.view.activity.NovelsSimpleAct;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.NovelNormalRycAdapter;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Lists the articles published by the user profileUserId names, ten per page, and appends
 * the next page when the list is scrolled to its end.
 */
public class FragmentPersonCenterPublish extends FragmentBase {
    private RecyclerView recyclerView;
    private NovelNormalRycAdapter novelAdapter;
    private LinearLayoutManager layoutManager;
    private LoadingDialog loadingDialog;
    /**
     * Number of articles received so far, sent as the start index of the next page request; it
     * grows only in loadData's success path.
     */
    private int loadOffset = 0;
    /**
     * Adapter position of the row whose detail screen is open, or -1 when none; onActivityResult
     * writes only to this position.
     */
    private int clickedPosition = -1;
    private final int requestCode2 = 300;

    /**
     * True from the moment scrolling starts a next-page load until its reply arrives, so repeated
     * scroll events cannot start duplicate requests and the reply knows whether to toast a
     * load-more result.
     */
    private boolean loadingMore = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_person_publish;
    }

    @Override
    protected void initViews() {
        super.initViews();
        loadingDialog = new LoadingDialog(context);
        clickedPosition = -1;
        loadOffset = 0;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_person_publish_ryc);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        novelAdapter = new NovelNormalRycAdapter();
        recyclerView.setAdapter(novelAdapter);
    }

    @Override
    protected void initData() {
        super.initData();
        clickedPosition = -1;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only when the last fully visible row is the final row and the list
                // holds at least one full page of ten. Example: with 10 rows and row 9 fully
                // visible, 9 + 1 == 10, so a request starts; with 7 rows nothing happens, because
                // the first page was already short.
                int mPastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                int lastItemPosition = novelAdapter.getItemCount();
                if (!loadingMore && (mPastVisibleItem + 1) == lastItemPosition && lastItemPosition >= 10) {
                    UIWidgetUtil.showToast(context, context.getString(R.string.load_more_now));
                    loadingMore = true;
                    loadData();
                }
            }
        });
        novelAdapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                AnalyticsHelper.onEvent(context, "FragmentPersonCenterPublish_item");
                // Remembered so that the result from the detail screen can replace this same row.
                clickedPosition = position;
                Intent intent = new Intent(context, NovelsSimpleAct.class);
                ArticleBean articleBean = (ArticleBean) novelAdapter.getDatas().get(position);
                intent.putExtra("article", articleBean);
                startActivityForResult(intent, requestCode2);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Acts only on an OK result for the request code used above; any other result leaves the
        // row and clickedPosition as they were.
        if (resultCode == Activity.RESULT_OK && requestCode == requestCode2) {
            Serializable serializable = data.getSerializableExtra("article");
            if (serializable != null && clickedPosition != -1) {
                ArticleBean articleBean = (ArticleBean) serializable;
                novelAdapter.getDatas().set(clickedPosition, articleBean);
                novelAdapter.notifyItemChangedWithWrapper(clickedPosition);
            }
            // Reset so that a later result cannot overwrite a row that was not opened.
            clickedPosition = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadData() {
        // The first successful reply dismisses the dialog and drops the field, so later page loads
        // show only toasts.
        if (loadingDialog!=null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("userid", profileUserId);
        jsonObject.put("ordertype", 21);
        // The start equals the count already received, so each request asks for the rows after
        // those already shown.
        jsonObject.put("start", loadOffset);
        jsonObject.put("limit", 10);
        jsonObject.put("articletags", "");
        ApiClient.sendRequest("getpublisharticles", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String request) {
                if (loadingDialog!=null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                JSONObject response = JSON.parseObject(request);
                JSONArray array = response.getJSONArray("details");
                // A reply without a details array means no rows. During load-more it ends paging
                // with a toast; otherwise it shows the empty-list alert.
                if (array == null) {
                    if (loadingMore) {
                        UIWidgetUtil.showToast(context, context.getString(R.string.load_more_none));
                        loadingMore = false;
                    } else {
                        rootView.findViewById(R.id.fragment_person_publish_alert).setVisibility(View.VISIBLE);
                    }
                } else {
                    rootView.findViewById(R.id.fragment_person_publish_alert).setVisibility(View.GONE);
                    if (loadingMore) {
                        UIWidgetUtil.showToast(context, context.getString(R.string.load_more_ok));
                        loadingMore = false;
                    }
                    List<ArticleBean> articleBeanList = JSON.parseArray(array.toString(), ArticleBean.class);
                    // The offset grows by the rows actually returned. For example, pages of 10 and
                    // then 4 give 14, so the next request starts after the fourteenth article.
                    loadOffset = loadOffset + articleBeanList.size();
                    // The first page replaces the adapter contents, and later pages are appended.
                    if (novelAdapter.getDatas().size() == 0) {
                        novelAdapter.setDatas(articleBeanList);
                    } else {
                        novelAdapter.addDatas(articleBeanList);
                    }
                }

            }

            @Override
            public void onError(String request) {
                // Clearing the flag lets the next scroll to the end retry the same page, since
                // loadOffset was not advanced. The dialog is dismissed but kept, so a retry shows
                // it again.
                loadingMore = false;
                if (loadingDialog!=null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(String request) {
                // Same cleanup as onError: the flag is cleared for a retry and the dialog is kept.
                loadingMore = false;
                if (loadingDialog!=null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Fetches the first page again when the tab becomes visible with an empty list, once the
        // base class reports the view created and the data loaded.
        if (isVisibleToUser && isCreated() && isDataLoaded() && novelAdapter.getItemCount() == 0) {
            loadData();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
}
