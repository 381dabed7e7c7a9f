/*
 * Lays a single content child out between two fixed-height containers that the layout adds itself,
 * a header above the top edge and a footer below the bottom edge. onInterceptTouchEvent decides
 * whether a vertical move becomes a pull or a push, and onTouchEvent turns the finger travel into
 * pullOffset or pushOffset. Every offset change goes through setOffsets, whose requestLayout lets
 * onLayout move the header, the footer and, optionally, the content. On release past the container
 * height the matching state flag is set and the listener is called; otherwise animateTo slides the
 * offsets back to zero. No new drag can start while either flag is set.
 */
package com.lorsalix.coopnovels.view.customView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AppUtils;

/**
 * Wraps one scrolling child. Pulling down at its top shows a header and refreshes, pushing up at
 * its bottom shows a footer and loads more. Both states stay on until the caller clears them with
 * setRefreshing(false) / setLoadMore(false).
 */
public class SuperSwipeRefreshLayout extends ViewGroup {
    // Finger travel is halved into header/footer travel.
    private static final float DRAG_RATE = 0.5f;
    /**
     * Header height in dp, turned into pixels in the constructor; the same value is the pull
     * distance that must be reached before releasing refreshes.
     */
    private static final int HEADER_HEIGHT_DP = 50;
    private static final int FOOTER_HEIGHT_DP = 50;

    /**
     * The content view: the first child that is not one of the two containers, found lazily by
     * ensureTarget and kept from then on.
     */
    private View target;
    private FrameLayout headerContainer;
    private FrameLayout footerContainer;
    /**
     * Pixel heights the containers are measured with, also used as the release thresholds and as
     * the open positions.
     */
    private int headerHeight;
    private int footerHeight;
    /**
     * Minimum vertical finger travel in pixels before a move can start a drag.
     */
    private int touchSlop;

    /**
     * Pixels of header showing below the top edge and pixels the footer has risen above the bottom
     * edge; a drag writes one and sets the other to 0.
     */
    private int pullOffset;
    private int pushOffset;
    /**
     * While either is true, canPull and canPush refuse new drags, until setRefreshing(false) or
     * setLoadMore(false) clears it.
     */
    private boolean refreshing;
    private boolean loadingMore;
    private boolean targetScrollWithLayout = true;

    private OnPullRefreshListener pullRefreshListener;
    private OnPushLoadMoreListener pushLoadMoreListener;

    /**
     * Y of the down event, moved to the point where a drag starts so offsets count from there and
     * don't jump by the slop.
     */
    private float downY;
    private float downX;
    // 1 = pulling down, -1 = pushing up, 0 = not dragging
    private int dragMode;
    /**
     * Last threshold state reported to the listener, so onPullEnable / onPushEnable fire only when
     * it changes; both are reset on release.
     */
    private boolean pullEnable;
    private boolean pushEnable;
    /**
     * The running offset animation, cancelled before another starts so two animations never write
     * the offsets at once.
     */
    private ValueAnimator animator;

    // Views of the default header, updated by the base OnPullRefreshListener
    private TextView defaultHeaderText;
    /**
     * Set together with defaultHeaderText, so the null checks on the text also guard this field.
     */
    private ProgressBar defaultHeaderProgress;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    /**
     * The containers are created here but attached in onFinishInflate or ensureTarget, so a layout
     * built in code also gets them.
     */
    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = AppUtils.dpToPx(context, HEADER_HEIGHT_DP);
        footerHeight = AppUtils.dpToPx(context, FOOTER_HEIGHT_DP);
        headerContainer = new FrameLayout(context);
        footerContainer = new FrameLayout(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after the inflated content so they are drawn above it.
        addView(headerContainer);
        addView(footerContainer);
    }

    /**
     * When the layout is built in code, onFinishInflate never runs, so the containers are attached
     * here on the first measure, layout or touch. A child added after target is set is never
     * picked up.
     */
    private void ensureTarget() {
        if (target != null) return;
        if (headerContainer.getParent() == null) {
            addView(headerContainer);
            addView(footerContainer);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerContainer && child != footerContainer) {
                target = child;
                return;
            }
        }
    }

    /**
     * The default header: a spinner and a state text.
     */
    public View createDefaultHeaderView() {
        // The spinner and text are kept in fields so that setRefreshing and the base
        // OnPullRefreshListener can update them; the caller still has to pass the returned view to
        // setHeaderView.
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        defaultHeaderProgress = new ProgressBar(context);
        int size = AppUtils.dpToPx(context, 20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = AppUtils.dpToPx(context, 8);
        layout.addView(defaultHeaderProgress, params);
        // The spinner stays hidden until refreshing starts.
        defaultHeaderProgress.setVisibility(View.GONE);
        defaultHeaderText = new TextView(context);
        defaultHeaderText.setText(R.string.pull_refresh_hint);
        defaultHeaderText.setTextColor(getResources().getColor(R.color.gray_3));
        layout.addView(defaultHeaderText);
        return layout;
    }

    public void setHeaderView(View child) {
        if (child == null) return;
        // Any earlier header is dropped; the new one fills a container whose height stays
        // headerHeight.
        headerContainer.removeAllViews();
        headerContainer.addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public void setFooterView(View child) {
        // A null child is ignored and the old footer stays.
        if (child == null) return;
        footerContainer.removeAllViews();
        // The container has a fixed height, whatever params the caller gave.
        footerContainer.addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * true: the content moves with the header and footer; false: they slide over it.
     */
    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        this.targetScrollWithLayout = targetScrollWithLayout;
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.pullRefreshListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        this.pushLoadMoreListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // Does not call onRefresh. true slides the header fully open and the footer closed,
        // showing a refresh without a drag; false closes the header but leaves pushOffset where it
        // is.
        this.refreshing = refreshing;
        if (refreshing) {
            if (defaultHeaderText != null) {
                defaultHeaderText.setText(R.string.pull_refreshing);
                defaultHeaderProgress.setVisibility(View.VISIBLE);
            }
            animateTo(headerHeight, 0);
        } else {
            if (defaultHeaderText != null) {
                defaultHeaderText.setText(R.string.pull_refresh_hint);
                defaultHeaderProgress.setVisibility(View.GONE);
            }
            animateTo(0, pushOffset);
        }
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadMore(boolean loadMore) {
        // Keeps the current pull offset and opens the footer to footerHeight or closes it; the
        // default header text is not touched here.
        this.loadingMore = loadMore;
        animateTo(pullOffset, loadMore ? footerHeight : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The container takes its own size from the specs. The content then gets exactly that size
        // minus padding, while the containers span the full width, ignoring padding, at their
        // fixed heights.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ensureTarget();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(),
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - getPaddingTop() -
                    getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        headerContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        footerContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureTarget();
        // With headerHeight 150 and pullOffset 60 the header spans -90 to 60, so its bottom 60 px
        // are in view; at 0 it sits wholly above the top edge.
        int width = r - l;
        int height = b - t;
        if (target != null) {
            // With pullOffset 60 the content moves down 60 px, and with pushOffset 40 it moves up
            // 40; when targetScrollWithLayout is false it stays put and the containers slide over
            // it.
            int shift = targetScrollWithLayout ? pullOffset - pushOffset : 0;
            int left = getPaddingLeft();
            int top = getPaddingTop() + shift;
            target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
        }
        headerContainer.layout(0, pullOffset - headerHeight, width, pullOffset);
        // The footer's top is height - pushOffset, so at 0 it sits just below the bottom edge.
        footerContainer.layout(0, height - pushOffset, width, height - pushOffset + footerHeight);
    }

    /**
     * A pull needs a listener, no refresh or load in progress, and content that can no longer
     * scroll up. target must be non-null; the callers check.
     */
    private boolean canPull() {
        return pullRefreshListener != null && !refreshing && !loadingMore
                && !target.canScrollVertically(-1);
    }

    private boolean canPush() {
        // The same rule at the other end: the content must be unable to scroll further down.
        return pushLoadMoreListener != null && !refreshing && !loadingMore
                && !target.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();
        if (!isEnabled() || target == null) return false;
        // Once dragMode is non-zero this returns true, so the rest of the gesture goes to
        // onTouchEvent instead of the child.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Only a mainly vertical move past the slop starts a drag.
                if (dragMode == 0 && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - downX)) {
                    if (dy > 0 && canPull()) {
                        dragMode = 1;
                        // Restarting the measurement here makes the header start from 0 rather
                        // than from the slop distance already travelled.
                        downY = ev.getY();
                    } else if (dy < 0 && canPush()) {
                        dragMode = -1;
                        downY = ev.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = 0;
                break;
        }
        return dragMode != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragMode == 0) {
            // A touch that no child took: start dragging from here.
            return ev.getActionMasked() == MotionEvent.ACTION_DOWN || onInterceptTouchEvent(ev);
        }
        // Reached only while a drag is active, both from interception and from the direct path
        // above.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Finger travel is halved: 240 px down gives a distance of 120. For a push the
                // distance is negative, hence the negation below.
                int distance = (int) ((ev.getY() - downY) * DRAG_RATE);
                if (dragMode == 1) {
                    // The clamp means moving back above the start point stops the header at 0
                    // instead of turning the pull into a push.
                    setOffsets(Math.max(0, distance), 0);
                    pullRefreshListener.onPullDistance(pullOffset);
                    // The threshold is reached when the whole header is in view; the listener
                    // hears only the crossings.
                    boolean enable = pullOffset >= headerHeight;
                    if (enable != pullEnable) {
                        pullEnable = enable;
                        pullRefreshListener.onPullEnable(enable);
                    }
                } else {
                    setOffsets(0, Math.max(0, -distance));
                    pushLoadMoreListener.onPushDistance(pushOffset);
                    boolean enable = pushOffset >= footerHeight;
                    if (enable != pushEnable) {
                        pushEnable = enable;
                        pushLoadMoreListener.onPushEnable(enable);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // dragMode is cleared first so the next gesture starts through interception,
                // whatever the listener does.
                int mode = dragMode;
                dragMode = 0;
                if (mode == 1) {
                    pullEnable = false;
                    if (pullOffset >= headerHeight) {
                        // The state is set before the listener runs, so onRefresh sees it.
                        refreshing = true;
                        // The header is held fully open while refreshing, even if it was pulled
                        // further.
                        animateTo(headerHeight, 0);
                        pullRefreshListener.onRefresh();
                    } else {
                        // Short of the threshold, the header slides back out of view.
                        animateTo(0, 0);
                    }
                } else {
                    pushEnable = false;
                    if (pushOffset >= footerHeight) {
                        loadingMore = true;
                        // The footer is held fully open while loading more.
                        animateTo(0, footerHeight);
                        pushLoadMoreListener.onLoadMore();
                    } else {
                        animateTo(0, 0);
                    }
                }
                break;
        }
        // Every event of an active drag is consumed.
        return true;
    }

    /**
     * The only place the offsets are written; nothing moves until requestLayout makes onLayout run
     * again.
     */
    private void setOffsets(int pull, int push) {
        pullOffset = pull;
        pushOffset = push;
        requestLayout();
    }

    /**
     * Runs for 200 ms from the offsets current at the call. With pull going from 120 to 75, at f =
     * 0.5 the update sets 120 + (int) (-22.5) = 98.
     */
    private void animateTo(int pull, int push) {
        if (animator != null) animator.cancel();
        final int fromPull = pullOffset;
        final int fromPush = pushOffset;
        final int toPull = pull;
        final int toPush = push;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                setOffsets(fromPull + (int) ((toPull - fromPull) * f), fromPush + (int) ((toPush - fromPush) * f));
            }
        });
        animator.start();
    }

    /**
     * Pull-down callbacks. The base methods keep the default header's text up to date, so
     * overrides call super.
     */
    public class OnPullRefreshListener {
        /**
         * The class is an inner class, so instances are made through a layout instance and these
         * methods can reach its default header fields. onRefresh runs after refreshing is set and
         * the open animation has started.
         */
        public void onRefresh() {
            if (defaultHeaderText != null) {
                defaultHeaderText.setText(R.string.pull_refreshing);
                defaultHeaderProgress.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Called on every move of a pull with the current pullOffset in pixels; the base does
         * nothing.
         */
        public void onPullDistance(int distance) {
        }

        /**
         * enable: the pull has passed the point where releasing refreshes.
         */
        public void onPullEnable(boolean enable) {
            // Switches between the release text and the hint; the spinner is not changed here.
            if (defaultHeaderText != null) {
                defaultHeaderText.setText(enable ? R.string.pull_refresh_release : R.string.pull_refresh_hint);
            }
        }
    }

    /**
     * Push-up callbacks; onPushEnable tells whether releasing now loads more.
     */
    public interface OnPushLoadMoreListener {
        /**
         * Called on release past the footer height, after loadingMore is set; setLoadMore(false)
         * ends it.
         */
        void onLoadMore();

        /**
         * Called on every move of a push with the current pushOffset in pixels.
         */
        void onPushDistance(int distance);

        /**
         * Called only when the threshold state changes.
         */
        void onPushEnable(boolean enable);
    }
}
