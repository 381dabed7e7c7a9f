/*
 * Lists the users that someone follows, or that user's fans, ten records per request, with
 * pull-to-refresh, push-to-load-more and a follow toggle on each row. The showType extra picks the
 * list and title: -1 and 0 load the follow list, and any other code loads fans; negative codes get
 * the second title format, as PersonCenterAct sends for the signed-in user's own lists.
 * loadFollowPage and loadFansPage request records from offset 0 on refresh, or from the inherited
 * loadState while loading more. handleListResponse then replaces or appends the rows and advances
 * that offset. Tapping a row opens PersonCenterAct for that user, and tapping the follow button
 * sends the star request and patches the row in place.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.FansFollowBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.FansFollowRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.util.List;

/**
 * refreshLayout and adapter are set only when a userId was passed. loadState and loadMoreView come
 * from a superclass.
 */
public class PersonFansFollowAct extends BaseRefreshAct {
    private SuperSwipeRefreshLayout refreshLayout;
    private FansFollowRycAdapter adapter;
    private String userId="";
    /**
     * The list code from the extras, 0 when missing.
     */
    int showType;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_person_fans_follow);
        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        showType = intent.getIntExtra("showType", 0);
        initTitleBar();
        // Without a userId, no list, dialog or request is set up; only the title bar works.
        if (!TextUtils.isEmpty(userId)) {
            loadingDialog = new LoadingDialog(this);
            initRecyclerView();
        }
    }

    private void initTitleBar() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String title;
        // Negative codes use fmt2 and the others use fmt1. Codes -1 and 0 fill the format with the
        // follow label, and any other code with the fans label.
        if(showType<0){
            title = String.format(getString(R.string.fans_follow_fmt2),getString(showType==-1? R.string.fans_follow_follow: R.string.fans_follow_fans));
        } else{
            title = String.format(getString(R.string.fans_follow_fmt1),getString(showType==0? R.string.fans_follow_follow: R.string.fans_follow_fans));
        }

        ((TextView) findViewById(R.id.caption_title)).setText(title);
        setupLeftBar();
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.fans_follow_ryc);
        recyclerView.setLayoutManager(new LinearLayoutManager(self()));
        adapter = new FansFollowRycAdapter(showType);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        refreshLayout = findViewById(R.id.fans_follow_rflayout);
        // Pull header and load-more footer; loadMoreView is built by initLoadMoreView, and the
        // push listener below changes its text.
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);
        initLoadMoreView();
        refreshLayout.setFooterView(loadMoreView);
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                // Refresh requests from the first record. The offset is kept until that response
                // arrives.
                // -1 and 0 load the follow list, and every other code loads fans. The same split
                // appears in load more and the first load.
                if(showType==-1 || showType==0){
                    loadFollowPage();
                } else{
                    loadFansPage();
                }
            }

            @Override
            public void onPullDistance(int distance) {
                super.onPullDistance(distance);
            }

            @Override
            public void onPullEnable(boolean isRefresh) {
                super.onPullEnable(isRefresh);
            }
        });
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreView.setText(getString(R.string.load_more_now));
                // Uses the same list split as refresh. The start offset comes from loadState while
                // the layout reports loading more.
                if(showType==-1 || showType==0){
                    loadFollowPage();
                } else{
                    loadFansPage();
                }
            }
            @Override
            public void onPushEnable(boolean isLoadMore) {
                if (isLoadMore) {
                    loadMoreView.setText(getString(R.string.load_more_hint));
                } else {
                    loadMoreView.setText(getString(R.string.load_more));
                }
            }
            @Override
            public void onPushDistance(int progress) {

            }
        });

        adapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("item"));
                // Opens the tapped user's profile with the three extras that PersonCenterAct reads
                // in onCreate.
                FansFollowBean fansFollowBean = adapter.getDatas().get(position);
                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", fansFollowBean.getNickname());
                intent.putExtra("avatar", fansFollowBean.getHeader());
                intent.putExtra("userId", fansFollowBean.getUserid());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        adapter.setOnClickFollowBtnListenr(new FansFollowRycAdapter.OnClickFollowBtnListener() {
            @Override
            public void onClick(final int position, final FansFollowBean bean) {
                // Ignored unless checkLogin passes, and ignored on the signed-in user's own row.
                if (checkLogin() && !getLoginUserId().equals(bean.getUserid())) {
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("objectid", bean.getUserid());
                    String method;
                    // A follow flag of 0 means the user is not followed yet, so the tap follows;
                    // any other value unfollows.
                    if (bean.getFollow() == 0) {
                        method = "starsomeone";
                    } else {
                        method = "unstarsomeone";
                    }
                    AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("star"), String.valueOf(bean.getFollow()));
                    // method is assigned in two branches, so the anonymous callback needs this
                    // final copy.
                    final String methodCopy = method;
                    ApiClient.sendRequest(method, jsonObject.toString(), new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(String data) {
                            // On the own follow list (-1), any success removes the row at the
                            // position captured at tap time, whichever method was sent.
                            if(showType==-1){
                                adapter.getDatas().remove(position);
                                adapter.notifyItemRemoved(position);
                            } else {
                                // Elsewhere the row is patched locally. A follow adds one to the
                                // fan count, sets the flag to 1 and shows the score dialog; an
                                // unfollow subtracts one, sets the flag to 0 and shows no dialog.
                                if (methodCopy.equals("starsomeone")) {
                                    bean.setFanscount(bean.getFanscount() + 1);
                                    bean.setFollow(1);
                                    UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_STAR.getScore());
                                } else {
                                    bean.setFanscount(bean.getFanscount() - 1);
                                    bean.setFollow(0);
                                }
                                // The same bean goes back into the list, and notifyItemChanged
                                // rebinds that row.
                                adapter.getDatas().set(position, bean);
                                adapter.notifyItemChanged(position);
                            }
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onFailure(String error) {
                            loadingDialog.hide();
                        }

                        @Override
                        public void onError(String error) {
                            loadingDialog.dismiss();
                        }
                    });
                }
            }
        });

        if(showType==-1 || showType==0){
            loadFollowPage();
        } else{
            loadFansPage();
        }
    }
    /**
     * Requests getuserfans for userId, 10 records at a time, starting at loadState while loading
     * more and at 0 otherwise. Both failure paths only stop refreshing, so the rows and the offset
     * are kept.
     */
    final void loadFansPage(){
        JSONObject params = new JSONObject();
        params.put("userid", userId);
        params.put("start",refreshLayout.isLoadingMore() ? loadState : 0);
        params.put("limit",10);
        ApiClient.sendRequest("getuserfans", params.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                handleListResponse(data);
            }

            @Override
            public void onFailure(String error) {
                stopRefreshing();
            }

            @Override
            public void onError(String error) {
                stopRefreshing();
            }
        });
    }

    /**
     * The same request as loadFansPage, but it calls getuserstars for the follow list.
     */
    final void loadFollowPage(){
        JSONObject params = new JSONObject();
        params.put("userid", userId);
        params.put("start",refreshLayout.isLoadingMore() ? loadState : 0);
        params.put("limit",10);
        ApiClient.sendRequest("getuserstars", params.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                handleListResponse(data);
            }

            @Override
            public void onFailure(String error) {
                stopRefreshing();
            }

            @Override
            public void onError(String error) {
                stopRefreshing();
            }
        });
    }

    /**
     * Parses the details array of a page. When it is absent, nothing changes except a toast during
     * load more, so a refresh keeps the old rows. Otherwise a refresh replaces the rows and load
     * more appends them.
     */
    private void handleListResponse(String data){
        JSONObject obj = JSON.parseObject(data);
        JSONArray jsonArray = obj.getJSONArray("details");
        if (jsonArray == null) {
            // 没有记录了
            if (refreshLayout.isLoadingMore()) {
                UIWidgetUtil.showToast(this, getString(R.string.load_more_none));
            }
        } else {
            String jsonString = jsonArray.toString();
            List<FansFollowBean> datas = JSON.parseArray(jsonString, FansFollowBean.class);
            // The offset advances by the records received. After two full pages loadState is 20,
            // and an empty array during load more leaves it unchanged.
            loadState = (refreshLayout.isLoadingMore() ? loadState : 0) + datas.size();
            if (refreshLayout.isLoadingMore()) {
                adapter.addDatas(datas);
            } else {
                adapter.setDatas(datas);
            }
        }
        // Runs after both branches, so the pull and push indicators stop after every parsed
        // response.
        stopRefreshing();
    }

    @Override
    protected void stopRefreshing() {
        super.stopRefreshing();
        // The null check covers screens opened without a userId. The dialog is dismissed only if
        // it is showing, and is kept for the follow callback and later taps.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        return refreshLayout;
    }
}
