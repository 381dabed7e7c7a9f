/*
 * Shows a RecyclerView of collected articles fetched from getcollectinfo, with loadOffset as the
 * start index of each request. initData adds a scroll listener that requests another page when the
 * last row is fully visible. setUserVisibleHint retries the load when the tab becomes visible
 * while the list is empty. A tapped row's position is kept in clickedIndex until onActivityResult
 * consumes it.
 */
package com.lorsalix.coopnovels.view.fragment;

import android.app.Activity;
import android.content.Intent;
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
import com.lorsalix.coopnovels.view.adapter.CollHisRycAdapter;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Lists articles collected by the user profileUserId names, 10 per page. An article edited
 * in NovelsSimpleAct is written back into its row.
 */
public class FragmentPersonCenterCollect extends FragmentBase {

    private CollHisRycAdapter adapter;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LoadingDialog loadingDialog;
    /**
     * loadOffset advances by the number of rows each successful reply returns, and clickedIndex is
     * -1 while no row awaits a result.
     */
    private int loadOffset = 0, clickedIndex = -1;
    private final int collectRequestCode = 310;
    /**
     * Marks a scroll-triggered load, so its reply shows load-more toasts instead of the empty
     * alert, and blocks further scroll loads until a reply arrives.
     */
    private boolean loadingMore = false;

    @Override
    protected void initViews() {
        super.initViews();
        loadingDialog = new LoadingDialog(context);
        // Reset here so a recreated view starts from offset 0 with no pending row.
        clickedIndex = -1;
        loadOffset = 0;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_person_collect_ryc);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CollHisRycAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AnalyticsHelper.onEvent(context, "FragmentPersonCenterCollect_item");
                clickedIndex = position;
                Intent intent = new Intent(context, NovelsSimpleAct.class);
                // The tapped row's ArticleBean travels as a Serializable extra.
                intent.putExtra("article", (ArticleBean) adapter.getArticleDatas().get(position));
                startActivityForResult(intent, collectRequestCode);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A row is replaced only if the result carries an article extra and a row was tapped.
        // clickedIndex is cleared either way, so a later result cannot overwrite that row.
        if (resultCode == Activity.RESULT_OK && requestCode == collectRequestCode) {
            Serializable s = data.getSerializableExtra("article");
            if (s != null && clickedIndex != -1) {
                ArticleBean bean = (ArticleBean) s;
                adapter.getArticleDatas().set(clickedIndex, bean);
                adapter.notifyItemChangedWithWrapper(clickedIndex);
            }
            clickedIndex = -1;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reloads only when the fragment is created and loaded but the adapter is empty, for
        // example after a first reply with no details.
        if (isVisibleToUser && isCreated() && isDataLoaded()) {
            if (adapter.getItemCount() == 0) loadCollections();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    protected void initData() {
        super.initData();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With allCount >= 10, a first page of fewer than 10 rows never triggers more.
                // With 10 rows and last fully visible index 9, 9 + 1 == 10, so the next request
                // starts at offset 10.
                int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                int allCount = adapter.getItemCount();
                // load the next page once the last item is fully visible
                if (!loadingMore && lastPosition + 1 == allCount && allCount >= 10) {
                    UIWidgetUtil.showToast(context, context.getString(R.string.load_more_now));
                    loadingMore = true;
                    loadCollections();
                }
            }
        });
        loadCollections();
    }

    private void loadCollections() {
        if (loadingDialog != null) loadingDialog.show();
        JSONObject object = new JSONObject();
        // The collector's user id is taken from profileUserId.
        object.put("userid", this.profileUserId);
        object.put("ordertype", 21);
        object.put("start", loadOffset);
        object.put("limit", 10);
        ApiClient.sendRequest("getcollectinfo", object.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The dialog is set to null after the first successful reply, so later loads run
                // without a dialog.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                JSONObject obj = JSON.parseObject(response);
                JSONArray array = obj.getJSONArray("details");
                // A reply without details means no rows: a load-more shows load_more_none, and a
                // first load shows the empty alert.
                if (array == null) {
                    if (loadingMore) {
                        UIWidgetUtil.showToast(context, context.getString(R.string.load_more_none));
                        loadingMore = false;
                    } else
                        rootView.findViewById(R.id.fragment_person_collect_alert).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.fragment_person_collect_alert).setVisibility(View.GONE);
                    if (loadingMore) {
                        UIWidgetUtil.showToast(context, context.getString(R.string.load_more_ok));
                        loadingMore = false;
                    }
                    List<ArticleBean> list = JSON.parseArray(array.toString(), ArticleBean.class);
                    // The offset grows by the rows received, for example from 0 to 10 after a full
                    // first page.
                    loadOffset += list.size();
                    adapter.setArticleDatas(list);
                }
            }

            @Override
            public void onError(String message) {
                // Clearing loadingMore lets the next scroll retry, and loadOffset is left
                // unchanged so the same page is requested again.
                loadingMore = false;
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }

            @Override
            public void onFailure(String message) {
                loadingMore = false;
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_person_collect;
    }
}
