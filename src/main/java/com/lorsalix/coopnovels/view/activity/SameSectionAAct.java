/*
 * Shows a paged list of sections from one article at the same index as a SectionBean handed in
 * through the intent, and returns the one the user taps. onCreate requires the "sectionBean"
 * extra; without it the activity toasts and finishes before building any view. loadSections
 * fetches 10 sections per request: a pull-to-refresh starts at offset 0 and replaces the list,
 * while a push load-more starts at loadState and appends. Tapping a row sends the chosen bean back
 * with RESULT_OK and finishes, and tapping an avatar opens PersonCenterAct for that author.
 */
package com.lorsalix.coopnovels.view.activity;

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
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.SectionNormalRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.List;

public class SameSectionAAct extends BaseRefreshAct {

    /**
     * Set from the launching intent in onCreate; loadSections and the title both read it.
     */
    SectionBean sectionBean;
    private SectionNormalRycAdapter sectionAdapter;
    private SuperSwipeRefreshLayout refreshLayout;

    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        return refreshLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_same_section_a);

        Serializable value = getIntent().getSerializableExtra("sectionBean");
        if (value == null) {
            UIWidgetUtil.showToast(this, getString(R.string.novels_state_err));
            finish();
        } else {
            sectionBean = (SectionBean)value;
            initTitleBar();
            initRecyclerView();
        }
    }

    private void initRecyclerView() {
        RecyclerView rycList = findViewById(R.id.same_section_a_ryc);
        rycList.setLayoutManager(new LinearLayoutManager(this));
        rycList.setNestedScrollingEnabled(false);
        sectionAdapter = new SectionNormalRycAdapter(1);
        rycList.setAdapter(sectionAdapter);

        sectionAdapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                AnalyticsHelper.onEvent(self(), SameSectionAAct.this.makeCacheKey("item"));
                // The tapped bean goes back to the caller under the same "sectionBean" key this
                // activity was started with.
                SectionBean bean = sectionAdapter.getDatas().get(pos);
                Intent intent = new Intent();
                intent.putExtra("sectionBean", bean);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onItemLongClick(View view, int pos) {
            }
        });

        // 点击了头像
        sectionAdapter.setOnClickItemIconListener(new SectionNormalRycAdapter.OnClickItemIconListener() {
            @Override
            public void onClickIcon(int position) {
                AnalyticsHelper.onEvent(self(), SameSectionAAct.this.makeCacheKey("item_avatar"));
                SectionBean sectionBean = sectionAdapter.getDatas().get(position);
                // Opens the author's page with the name, avatar and id taken from the tapped row.
                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", sectionBean.getAuthorname());
                intent.putExtra("avatar", sectionBean.getHeader());
                intent.putExtra("userId", sectionBean.getAuthorid());
                startActivity(intent);
            }
        });

        // Must run before loadSections, which reads refreshLayout.isLoadingMore() and would hit a
        // null layout otherwise.
        initRefreshLayout();
        this.loadSections();
    }



    final void loadSections() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("articleid", sectionBean.getArticleid());
        jsonObject.put("ordertype", 11);
        jsonObject.put("index", sectionBean.getIndex());
        // Offset for this page: for example, the first load returns 10 and sets loadState to 10, a
        // load-more then requests from 10 and raises it to 20, and a refresh requests from 0
        // again.
        jsonObject.put("start", refreshLayout.isLoadingMore() ? loadState : 0);
        jsonObject.put("limit", 10);  // 每次只取一部分, 用户要加载更多才载入下一部分 (10个)
        ApiClient.sendRequest("getindexsections", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                JSONArray data = jsonObject.getJSONArray("details");
                // 如果details字段为空, 视为无更多数据了
                if (data == null) {
                    if (refreshLayout.isLoadingMore()) {
                        UIWidgetUtil.showToast(SameSectionAAct.this, getString(R.string.load_more_none));
                    }
                } else {
                    List<SectionBean>sections = JSON.parseArray(data.toString(), SectionBean.class);
                    loadState = (refreshLayout.isLoadingMore() ? loadState : 0) + sections.size(); // 一次只加载10个, 这样保证了每次加载完加载指针都正确指向下一个待加载的数据
                    if (refreshLayout.isLoadingMore()) {
                        sectionAdapter.addDatas(sections);
                    } else {
                        // A refresh replaces the whole list rather than appending to it.
                        sectionAdapter.setDatas(sections);
                    }
                }
                // Every callback ends the pull or push animation, including on error and failure.
                stopRefreshing();
            }

            @Override
            public void onError(String error) {
                stopRefreshing();
            }

            @Override
            public void onFailure(String error) {
                stopRefreshing();
            }
        });
    }

    /**
     * 刷新控件初始化
     */
    private void initRefreshLayout() {
        refreshLayout = findViewById(R.id.same_section_a_rflayout);
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);
        // 上拉加载更多的事件回调
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadSections();
            }

            @Override
            public void onPushDistance(int i) {}


            @Override
            public void onPushEnable(boolean pushDistance) {
                if (pushDistance) {
                    // The footer text changes once the push has gone far enough to trigger a load.
                    loadMoreView.setText(getString(R.string.load_more_hint));
                } else {
                    loadMoreView.setText(getString(R.string.load_more));
                }
            }
        });
        // 下拉刷新的事件回调
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                loadSections();
            }

        });
        // The footer view must exist before it is passed to setFooterView.
        initLoadMoreView();
        refreshLayout.setFooterView(loadMoreView);
    }

    /** 初始化标题栏 **/
    private void initTitleBar() {
        this.findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });
        TextView captionView = (TextView) findViewById(R.id.caption_title);
        // The stored index is zero-based, so index 0 is shown as 1 in the title.
        captionView.setText(String.format(getString(R.string.section_same_a_title), String.valueOf(sectionBean.getIndex() + 1)));
        setupLeftBar();
    }

}
