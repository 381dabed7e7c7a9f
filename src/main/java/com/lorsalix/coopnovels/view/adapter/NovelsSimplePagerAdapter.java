/*
 * Pages a ViewPager through a list of prebuilt views. Each page is the view itself: it is added to
 * the container when instantiated and removed when destroyed.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class NovelsSimplePagerAdapter extends PagerAdapter {

    private List<View> views;

    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        // Copies into the list held since construction, unless that same list is passed, so
        // callers holding that list see the change.
        if (this.views != views) {
            this.views.clear();
            this.views.addAll(views);
        }
        notifyDataSetChanged();
    }

    public NovelsSimplePagerAdapter(List<View> list) {
        views = list;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // each setViews call rebuilds the pages.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
