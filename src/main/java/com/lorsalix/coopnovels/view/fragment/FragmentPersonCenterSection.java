/*
 * Shows a paged list of the sections published by the user in profileUserId, and opens a section's
 * screen after fetching the article it belongs to. initData wires a scroll listener and an item
 * click listener, then requests the first page. loadData and its callbacks share loadOffset,
 * loadingMore and loadingDialog: the offset advances by each page received, and a second page
 * request is blocked while one is pending. A tap runs a second request, getarticle, and its reply
 * decides which screen opens. Sections in state 3 open SectionBAct for a result that
 * onActivityResult writes back into the tapped row, other sections open SectionAAct with no
 * result, and sections in state 2 open nothing.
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
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.view.activity.SectionAAct;
import com.lorsalix.coopnovels.view.activity.SectionBAct;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.SectionNormalRycAdapter;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Lists the sections published by the user profileUserId names, ten per page. Tapping a
 * section first fetches its article, then opens a screen chosen by the section state.
 */
public class FragmentPersonCenterSection extends FragmentBase {
    private RecyclerView recyclerView;
    private SectionNormalRycAdapter sectionAdapter;
    private LinearLayoutManager layoutManager;
    private LoadingDialog loadingDialog;
    /**
     * Count of sections received so far; used as the start index of the next page request.
     */
    private int loadOffset = 0;
    /**
     * Set when scrolling starts a next-page load and cleared by every reply, so only one page
     * request is pending at a time.
     */
    private boolean loadingMore = false;
    private final int requestCode3 = 320;
    /**
     * Row awaiting a result from SectionBAct, or -1. It is set only for state 3 sections, so
     * results for other states never touch the list.
     */
    private int clickedPosition = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_person_section;
    }

    @Override
    protected void initViews() {
        super.initViews();
        loadingDialog = new LoadingDialog(context);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_person_section_ryc);
        sectionAdapter = new SectionNormalRycAdapter(1);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(sectionAdapter);
    }

    @Override
    protected void initData() {
        super.initData();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int mPastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                // Same end-of-list test as the publish list, but rows are counted through the
                // layout manager. With 10 rows and row 9 fully visible, 9 + 1 == 10 and at least
                // ten rows are present, so the next page is requested.
                int lastItemPosition = layoutManager.getItemCount();
                if (!loadingMore && (mPastVisibleItem + 1) == lastItemPosition && lastItemPosition >= 10) {
                    UIWidgetUtil.showToast(context, context.getString(R.string.load_more_now));
                    loadingMore = true;
                    loadData();
                }
            }
        });
        sectionAdapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, final int position) {
                AnalyticsHelper.onEvent(context, "FragmentPersonCenterSection_item");
                final SectionBean sectionBean = (SectionBean) sectionAdapter.getDatas().get(position);
                // A state 2 section shows the deleted message and opens nothing, so no request is
                // sent.
                if (sectionBean.getState() == 2) {
                    UIWidgetUtil.showToast(context, getString(R.string.deleted));
                    return;
                }
                // A fresh local dialog is used here, separate from the field, which loadData drops
                // after its first successful reply.
                final LoadingDialog loadingDialog = new LoadingDialog(context);
                loadingDialog.show();
                final JSONObject jsonObject = new JSONObject();
                // sectionbcount is sent as 0 along with the article id. The whole reply is parsed
                // as the ArticleBean passed to the next screen.
                jsonObject.put("articleid", sectionBean.getArticleid());
                jsonObject.put("sectionbcount", 0);
                ApiClient.sendRequest("getarticle", jsonObject.toString(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String request) {
                        ArticleBean articleBean = JSON.parseObject(request, ArticleBean.class);
                        Intent intent;
                        if (sectionBean.getState() == 3) {
                            // Only state 3 rows record their position, because only SectionBAct is
                            // started for a result.
                            clickedPosition = position;
                            intent = new Intent(context, SectionBAct.class);
                        } else {
                            intent = new Intent(context, SectionAAct.class);
                        }
                        // Dismissed before the next screen opens. On error or failure the dialog
                        // is dismissed and no screen opens.
                        loadingDialog.dismiss();
                        intent.putExtra("article", articleBean);
                        intent.putExtra("sectionBean", sectionBean);
                        if (sectionBean.getState() == 3) {
                            startActivityForResult(intent, requestCode3);
                        } else {
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(String request) {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(String request) {
                        loadingDialog.dismiss();
                    }
                });

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        loadData();
    }


    /**
     * Requests the ten sections that follow loadOffset. The list dialog shows only until the first
     * successful reply drops it; later pages report through toasts.
     */
    private void loadData() {
        if (loadingDialog!=null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("userid", profileUserId);
        jsonObject.put("ordertype", 21);
        jsonObject.put("start", loadOffset);
        jsonObject.put("limit", 10);
        ApiClient.sendRequest("getpublishsections", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String request) {
                if (loadingDialog!=null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                JSONObject response = JSON.parseObject(request);
                JSONArray array = response.getJSONArray("details");
                // A missing details array means no rows. During load-more it ends paging with a
                // toast; otherwise it shows the empty-list alert.
                if (array == null) {
                    if (loadingMore) {
                        UIWidgetUtil.showToast(context, getString(R.string.load_more_none));
                        loadingMore = false;
                    } else {
                        rootView.findViewById(R.id.fragment_person_section_alert).setVisibility(View.VISIBLE);
                    }
                } else {
                    rootView.findViewById(R.id.fragment_person_section_alert).setVisibility(View.GONE);
                    if (loadingMore) {
                        UIWidgetUtil.showToast(context, context.getString(R.string.load_more_ok));
                        loadingMore = false;
                    }
                    List<SectionBean> sectionBeans = JSON.parseArray(array.toString(), SectionBean.class);
                    // The offset grows by the rows returned. For example, pages of 10 and then 3
                    // give 13 as the next start.
                    loadOffset = loadOffset + sectionBeans.size();
                    // An empty adapter means this is the first page, which replaces the contents;
                    // later pages are appended.
                    if (sectionAdapter.getItemCount() == 0) {
                        sectionAdapter.setDatas(sectionBeans);
                    } else {
                        sectionAdapter.addDatas(sectionBeans);
                    }
                }

            }


            @Override
            public void onError(String request) {
                // Clearing the flag allows the same page to be retried on the next scroll to the
                // end, since loadOffset is unchanged.
                loadingMore = false;
                if (loadingDialog!=null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(String request) {
                loadingMore = false;
                if (loadingDialog!=null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only an OK result for requestCode3 replaces the row with the returned sectionBean extra.
        // clickedPosition is then cleared, so a later result cannot reach that row.
        if (resultCode == Activity.RESULT_OK && requestCode == requestCode3) {
            Serializable serializable = data.getSerializableExtra("sectionBean");
            if (serializable != null && clickedPosition != -1) {
                SectionBean sectionBean = (SectionBean) serializable;
                sectionAdapter.getDatas().set(clickedPosition, sectionBean);
                sectionAdapter.notifyItemChangedWithWrapper(clickedPosition);
            }
            clickedPosition = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Fetches again when the tab becomes visible with an empty list, once the base class
        // reports the view created and the data loaded.
        if (isVisibleToUser && isCreated() && isDataLoaded() && sectionAdapter.getItemCount() == 0) {
            loadData();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

}
