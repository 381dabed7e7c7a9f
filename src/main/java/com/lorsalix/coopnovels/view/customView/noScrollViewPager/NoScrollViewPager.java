/*
 * A ViewPager whose finger swiping stays off until setScroll(true) is called, because the flag
 * starts false. While swiping is off, it never intercepts touches, so child views still receive
 * them. It also consumes any touch that reaches it without turning the page, while code-driven
 * page changes still work.
 */
package com.lorsalix.coopnovels.view.customView.noScrollViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {
    private boolean scrollEnabled;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollViewPager(Context context) {
        super(context);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled ? super.onTouchEvent(ev) : true;
    }


    public void setScroll(boolean enable) {
        this.scrollEnabled = enable;
    }
}
