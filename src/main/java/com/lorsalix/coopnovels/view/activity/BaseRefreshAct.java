/*
 * Base for activities with a SuperSwipeRefreshLayout, which subclasses supply through
 * getSwipeLayout. stopRefreshing ends whichever of pull-refresh or load-more is running, and
 * onStop calls it so no spinner remains when the screen leaves view.
 */
package com.lorsalix.coopnovels.view.activity;

import android.view.Gravity;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;

/**
 * 支持SwipeRefreshLayout刷新的Activity的父类
 */
public abstract class BaseRefreshAct extends BaseAct {
    protected TextView loadMoreView = null;
    protected int loadState = 0;

    protected void initLoadMoreView() {
        // 初始化底部文本
        loadMoreView = new TextView(self());
        loadMoreView.setText(getString(R.string.load_more));
        loadMoreView.setGravity(Gravity.CENTER);
    }

    /**
     * 停止刷新动作
     */
    protected void stopRefreshing() {
        SuperSwipeRefreshLayout swipeRefreshLayout = getSwipeLayout();
        // Refresh is checked first; if both were active, load-more keeps running.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        } else if (swipeRefreshLayout.isLoadingMore()) {
            swipeRefreshLayout.setLoadMore(false);
        }
    }

    public abstract SuperSwipeRefreshLayout getSwipeLayout();

    @Override
    protected void onStop() {
        // stopRefreshing does not check for null itself, so callers outside this guard need a
        // built layout.
        if (getSwipeLayout() != null)
            stopRefreshing();
        super.onStop();
    }
}
