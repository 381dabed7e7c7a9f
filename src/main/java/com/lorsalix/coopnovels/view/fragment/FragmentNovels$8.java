package com.lorsalix.coopnovels.view.fragment;

import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;

class FragmentNovels$8 extends SuperSwipeRefreshLayout.OnPullRefreshListener {
    /**
     * OnPullRefreshListener is an inner class of SuperSwipeRefreshLayout, so the layout is passed
     * in as its enclosing instance.
     */
    final FragmentNovels fragment;

    FragmentNovels$8(FragmentNovels fragment, SuperSwipeRefreshLayout layout) {
        layout.super();
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Restarting at offset 0 while the layout is refreshing makes loadNovels replace the list,
        // not append.
        this.fragment.pageOffset = 0;
        this.fragment.loadNovels(false);
    }

    @Override
    public void onPullDistance(int distance) {
        super.onPullDistance(distance);
    }

    @Override
    public void onPullEnable(boolean refreshing) {
        super.onPullEnable(refreshing);
    }
}
