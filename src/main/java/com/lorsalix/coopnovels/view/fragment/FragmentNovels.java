/*
 * Shows a paged list of novels from the "getarticles" request. The list is narrowed by a row of
 * type tabs, a sort choice (newest or hot) and a status filter (all, ongoing or finished).
 * initViews finds the views and the host activity's bars. initData resets the query state, wires
 * the list, refresh and bar menus, rebuilds the tabs from the type list cached in PrefsHelper, and
 * then loads the first page; it uses views that initViews sets, so initViews must run first.
 * orderType, filterType, pageOffset and the selected tab form the query that loadNovels reads: a
 * new tab, sort or filter resets pageOffset to 0 and replaces the list, while load-more keeps the
 * offset and appends. Scrolling slides a caption header by moving its top margin between 0 and
 * -headerHeight, and edits to the type list return through onActivityResult and are saved.
 */
package com.lorsalix.coopnovels.view.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.activity.MainAct;
import com.lorsalix.coopnovels.view.activity.NovelTypeAct;
import com.lorsalix.coopnovels.view.activity.NovelsSimpleAct;
import com.lorsalix.coopnovels.view.activity.PersonCenterAct;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.NovelNormalRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentNovels extends FragmentMainBase implements View.OnClickListener {
    /**
     * Request code for opening one novel; an OK result carries an updated article that replaces
     * the row at clickedPosition.
     */
    private static final int REQUEST_ARTICLE = 200;
    private static final int REQUEST_EDIT_TYPES = 201;
    /**
     * Row index of the novel opened with REQUEST_ARTICLE; -1 means no open request, and an article
     * returned in that state is ignored.
     */
    private int clickedPosition = -1;

    private RecyclerView recyclerView;
    private NovelNormalRycAdapter adapter;
    private SuperSwipeRefreshLayout refreshLayout;
    private TextView loadMoreText;
    private TextView sortBar;
    private TextView filterBar;

    private TabLayout tabLayout;
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    /**
     * Full type list from the application. A type's index in this list is what loadNovels sends as
     * the article tag, so its order must stay stable.
     */
    private List<String> allTypes;
    /**
     * Tab titles in tab order: tab position i shows selectedTypes.get(i), and loadNovels relies on
     * that match. It is saved as a JSON array under "cacheNovelTypes".
     */
    private List<String> selectedTypes = new ArrayList<>();
    /**
     * Sort code sent as "ordertype": 21 for the newest choice, 11 for the other sort choice, as
     * set in onClick.
     */
    private int orderType = 21;
    private int filterType = 0; //0：所有，1：连载，2：完结
    /**
     * Count of rows already received, sent as "start". It grows by the size of each page and is
     * reset to 0 for any new query or pull refresh.
     */
    int pageOffset = 0;
    /**
     * Set back to true when an AutoLoadAction runs.
     */
    boolean canAutoLoad = true;

    /**
     * Down arrow marks a closed dropdown and up arrow an open one; both bars share these two
     * instances.
     */
    private Drawable arrowDownDrawable, arrowUpDrawable;
    private View captionView;
    private View bottomBarFirst, bottomBarSecond;
    /**
     * Caption height in pixels (54dp). The caption's top margin stays between -headerHeight
     * (hidden) and 0 (shown).
     */
    private int headerHeight;
    private int toolbarHeight;
    /**
     * Height of the bottom bar in pixels (46dp); the scroll-idle check treats a bottom margin of
     * this size on the second bar as its resting place.
     */
    private int bottomBarHeight;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_novels;
    }

    private void onPauseState(boolean pause) { }

    @Override
    protected SuperSwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    @Override
    protected void initData() {
        super.initData();
        // Brings back a caption that was scrolled away, so a re-init starts with the header in
        // view.
        showCaption();

        // Resets the query to page 0, newest and all, and forgets any pending opened row.
        pageOffset = 0;
        clickedPosition = -1;
        orderType = 21;
        filterType = 0;

        adapter = new NovelNormalRycAdapter();
        adapter.setViewShowType(1);
        recyclerView.setAdapter(adapter);
        // The clicked row's position is kept so the result from NovelsSimpleAct can replace that
        // exact row.
        adapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                AnalyticsHelper.onEvent(context, "FragmentNovels_item");

                clickedPosition = position;

                Intent intent = new Intent(context, NovelsSimpleAct.class);
                // The row's ArticleBean is passed whole through the intent, so it has to be
                // Serializable.
                intent.putExtra("article", (Serializable) adapter.getDatas().get(position));
                startActivityForResult(intent, REQUEST_ARTICLE);
            }
            @Override
            public void onItemLongClick(View v, int position) { }
        });

        adapter.setOnItemIconListener(new NovelNormalRycAdapter.OnItemIconListener() {
            @Override
            public void onItemIconClick(ArticleBean article) {
                AnalyticsHelper.onEvent(context, "FragmentNovels_item_avatar");

                Intent intent = new Intent(context, PersonCenterAct.class);
                intent.putExtra("nickName", article.getAuthorname());
                intent.putExtra("avatar", article.getHeader());
                intent.putExtra("userId", article.getAuthorid());
                startActivity(intent);
            }
        });
        // initData can run more than once, so old scroll listeners are removed first to keep them
        // from stacking up.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only when scrolling has settled after a finger lift. The touch listener
                // below sets the "up" tag on ACTION_UP or ACTION_CANCEL, and the tag is cleared
                // here so the snap runs once per gesture.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.getTag() != null
                        && recyclerView.getTag().toString().equals("up")) {
                    recyclerView.setTag(null);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    LinearLayout.LayoutParams captionParams = (LinearLayout.LayoutParams) captionView.getLayoutParams();
                    RelativeLayout.LayoutParams bottomBarFirstParams = (RelativeLayout.LayoutParams)bottomBarFirst.getLayoutParams();
                    RelativeLayout.LayoutParams bottomBarSecondParams = (RelativeLayout.LayoutParams)bottomBarSecond.getLayoutParams();
                    // Nothing to snap when the caption is fully shown and both bottom views sit at
                    // their resting margins.
                    if (!(captionParams.topMargin == 0 && bottomBarFirstParams.bottomMargin == 0
                            && bottomBarSecondParams.bottomMargin == bottomBarHeight)) {
                        // Near the top of the list, where row 0's top is no higher than
                        // -headerHeight, the caption is always shown. Otherwise it snaps to the
                        // closer end: with headerHeight 108px, a margin of -40 shows it (40 < 54),
                        // while -60 hides it.
                        if (firstVisibleItemPosition == 0) {
                            View view = layoutManager.findViewByPosition(0);
                            if (view.getTop() >= -headerHeight) {
                                showCaption();
                            } else if (-captionParams.topMargin < headerHeight / 2) {
                                showCaption();
                            } else {
                                hideCaption();
                            }
                        } else if (-captionParams.topMargin < headerHeight / 2) {
                            showCaption();
                        } else {
                            hideCaption();
                        }
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each scroll delta nudges the caption; see adjustHeaderOffset for the thresholds.
                adjustHeaderOffset(dy);
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only marks gesture state. Returning false lets RecyclerView still handle every
                // touch.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        recyclerView.setTag("up");
                        break;
                    default:
                        recyclerView.setTag(null);
                        break;
                }
                return false;
            }
        });
        // Pull refresh resets pageOffset and reloads without the loading dialog.
        refreshLayout.setOnPullRefreshListener(new PullRefreshListener(this, refreshLayout));
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more keeps pageOffset, so the next page is requested and appended. No
                // dialog is shown because the footer text serves as the indicator.
                loadMoreText.setText(context.getString(R.string.load_more_now));
                loadNovels(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                if (enable) {
                    loadMoreText.setText(context.getString(R.string.load_more_hint));
                } else {
                    loadMoreText.setText(context.getString(R.string.load_more));
                }
            }

            @Override
            public void onPushDistance(int pullDistance) { }
        });
        sortBar = rootView.findViewById(R.id.novels_bar1);
        ((View) sortBar.getParent()).setOnClickListener(this);
        filterBar = rootView.findViewById(R.id.novels_bar2);
        ((View) filterBar.getParent()).setOnClickListener(this);

        sortBar.setText(R.string.novels_newest);
        filterBar.setText(R.string.novels_all);

        TextView barText = rootView.findViewById(R.id.novels_bar_txt);
        // Combined label such as "newest/all"; the filter handler compares against this text to
        // detect a real change.
        barText.setText(sortBar.getText() + "/" + filterBar.getText());

        ((View) sortBar.getParent()).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        ((View) filterBar.getParent()).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        int defaultColor = getResources().getColor(R.color.gray_3);
        // Both triangle icons are tinted with the same gray.
        arrowDownDrawable = DrawableUtil.createTintedDrawable(context, R.mipmap.ic_triangle_2, defaultColor);
        arrowUpDrawable = DrawableUtil.createTintedDrawable(context, R.mipmap.ic_triangle_1, defaultColor);
        sortBar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                arrowDownDrawable, null);
        filterBar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                arrowDownDrawable, null);

        TextView bar1tv1 = rootView.findViewById(R.id.novels_bar1_tv1);
        TextView bar1tv2 = rootView.findViewById(R.id.novels_bar1_tv2);
        TextView bar2tv1 = rootView.findViewById(R.id.novels_bar2_tv1);
        TextView bar2tv2 = rootView.findViewById(R.id.novels_bar2_tv2);
        TextView bar2tv3 = rootView.findViewById(R.id.novels_bar2_tv3);

        // Each option gets its own color state list instead of sharing one.
        bar1tv1.setTextColor(DrawableUtil.createTextColorList());
        bar1tv2.setTextColor(DrawableUtil.createTextColorList());
        bar2tv1.setTextColor(DrawableUtil.createTextColorList());
        bar2tv2.setTextColor(DrawableUtil.createTextColorList());
        bar2tv3.setTextColor(DrawableUtil.createTextColorList());

        bar1tv1.setOnClickListener(this);
        bar1tv2.setOnClickListener(this);
        bar2tv1.setOnClickListener(this);
        bar2tv2.setOnClickListener(this);
        bar2tv3.setOnClickListener(this);

        // Loads the saved tab selection, or builds a default one on first run.
        allTypes = CoopApplication.getInstance().getNovelTypes();
        PrefsHelper settings = PrefsHelper.getInstance();
        String strSelectedTypes = settings.getString("cacheNovelTypes", "");
        selectedTypes.clear();
        // With no cache, the tabs are the "all" title followed by the first five types; this needs
        // at least five types, or subList throws. The default is saved at once, so later runs take
        // the else branch.
        if (TextUtils.isEmpty(strSelectedTypes)) {
            selectedTypes.add(getResources().getString(R.string.novels_all));
            selectedTypes.addAll(allTypes.subList(0, 5));
            settings.putString("cacheNovelTypes", JSONArray.toJSONString(selectedTypes));
        } else {
            selectedTypes.addAll(JSONArray.parseArray(strSelectedTypes, String.class));
        }
        if (selectedTypes.get(0).equals(getResources().getString(R.string.novels_follow))) {
            selectedTypes.remove(0);    //关注栏目不在小说类型处出现
        }

        // A re-init drops the old tabs and listener and rebuilds them from selectedTypes.
        if (tabLayout != null) {
            tabLayout.removeAllTabs();
            tabLayout.removeOnTabSelectedListener(getTabSelectedListener());
        } else {
            tabLayout = rootView.findViewById(R.id.novels_tab);
        }
        // Each title gets an inflated custom text view. The first tab is added already selected,
        // in 16sp bold, and the rest keep the layout's default style.
        for (String title : selectedTypes) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_star_head, null);
            TextView tabText = view.findViewById(R.id.layout_star_head_tab);
            tabText.setText(title);
            TabLayout.Tab tab = tabLayout.newTab().setCustomView(tabText);
            if (selectedTypes.indexOf(title) == 0) {
                tabText.setTextSize(16);
                tabText.getPaint().setFakeBoldText(true);
                tabLayout.addTab(tab, true);
            } else {
                tabLayout.addTab(tab);
            }
        }
        // The listener is attached only after the tabs exist, so adding the preselected first tab
        // does not start a reload; the first page is loaded explicitly below.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(getTabSelectedListener());

        loadNovels(true);
    }

    @NonNull
    private TabLayout.OnTabSelectedListener getTabSelectedListener() {
        // Created once and cached, so the same instance can be removed and re-added while tabs are
        // rebuilt.
        if (tabSelectedListener == null) {
            tabSelectedListener = new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The event is logged with the tab's title whether or not the reload happens.
                    AnalyticsHelper.onEventWithLabel(context, "FragmentNovels_tab", selectedTypes.get(tab.getPosition()));
                    // The tab is restyled and the list reloaded only when requireLogin() returns
                    // true.
                    if (requireLogin()) {
                        TextView tv = (TextView) tab.getCustomView();
                        tv.setTextSize(16);
                        tv.getPaint().setFakeBoldText(true);

                        // A new tab always starts from page 0 with the newest sort and the all
                        // filter, and both bar labels are reset to match.
                        orderType = 21;
                        filterType = 0;
                        pageOffset = 0;
                        sortBar.setText(R.string.novels_newest);
                        filterBar.setText(R.string.novels_all);
                        ((TextView) rootView.findViewById(R.id.novels_bar_txt)).setText(sortBar.getText() + "/" + filterBar.getText());
                        recyclerView.scrollTo(0, 0);
                        loadNovels(true);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    TextView tv = (TextView) tab.getCustomView();
                    tv.setTextSize(15);
                    tv.getPaint().setFakeBoldText(false);
                    // The position of the tab just left is kept in the TabLayout's tag.
                    tabLayout.setTag(tab.getPosition());
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            };
        }
        return tabSelectedListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled here; every result is still passed to super at the end.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ARTICLE:
                    // A returned article replaces the opened row and refreshes only that item.
                    // clickedPosition is cleared even when nothing comes back, so a stale index is
                    // never reused.
                    Serializable article = data.getSerializableExtra("article");
                    if (article != null && clickedPosition != -1) {
                        ArticleBean articleBean = (ArticleBean) article;
                        adapter.getDatas().set(clickedPosition, articleBean);
                        adapter.notifyItemChangedWithWrapper(clickedPosition);
                    }
                    clickedPosition = -1;
                    break;
                case REQUEST_EDIT_TYPES:
                    // An empty choice comes back without data: the tabs stay as they are.
                    if (data == null) break;
                    // New ordered list of titles from NovelTypeAct.
                    String[] arr = data.getStringArrayExtra("selectTypes");
                    // The current tab's title is read before the tabs are torn down, so the same
                    // type can be selected again afterwards.
                    TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
                    TextView tv = (TextView) tab.getCustomView();
                    String selectedType = tv.getText().toString();

                    // The listener stays detached until the end, so rebuilding and selecting tabs
                    // runs no onTabSelected reload or restyle.
                    selectedTypes.clear();
                    tabLayout.removeAllTabs();
                    tabLayout.removeOnTabSelectedListener(getTabSelectedListener());
                    Collections.addAll(selectedTypes, arr);
                    if (selectedTypes.get(0).equals(getResources().getString(R.string.novels_follow))) {
                        selectedTypes.remove(0);    //关注栏目不在小说类型处出现
                    }

                    // Rebuilt tabs all start in the plain style.
                    for (String title : selectedTypes) {
                        TextView tabText = LayoutInflater.from(context)
                                .inflate(R.layout.layout_star_head, null)
                                .findViewById(R.id.layout_star_head_tab);
                        tabText.setText(title);
                        tab = tabLayout.newTab().setCustomView(tabText);
                        tabLayout.addTab(tab);
                    }

                    // If the previous type was removed, tab 1 (tab 0 when it is the only one) is
                    // selected and the page reloaded by hand, since no listener is attached.
                    if (!selectedTypes.contains(selectedType)) {
                        tabLayout.getTabAt(Math.min(1, tabLayout.getTabCount() - 1)).select();

                        orderType = 21;
                        filterType = 0;
                        pageOffset = 0;
                        sortBar.setText(R.string.novels_newest);
                        filterBar.setText(R.string.novels_all);
                        ((TextView) rootView.findViewById(R.id.novels_bar_txt)).setText(sortBar.getText() + "/" + filterBar.getText());
                        recyclerView.scrollTo(0, 0);
                        loadNovels(true);
                    } else {
                        // The previous type still exists, so its tab is selected at its new index.
                        // The listener is detached, so the list keeps its current rows and query.
                        tabLayout.getTabAt(selectedTypes.indexOf(selectedType)).select();
                    }
                    tabLayout.addOnTabSelectedListener(getTabSelectedListener());
                    // Saves the edited selection, with the follow entry already removed, so the
                    // next initData rebuilds these tabs.
                    PrefsHelper.getInstance().putString("cacheNovelTypes", JSONArray.toJSONString(selectedTypes));
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // dp values become pixels once here, and all margin math uses these pixel values.
        headerHeight = AppUtils.dpToPx(context, 54);
        toolbarHeight = AppUtils.dpToPx(context, 60);
        bottomBarHeight = AppUtils.dpToPx(context, 46);

        captionView = rootView.findViewById(R.id.caption);
        // The host must be MainAct: its bottom bar and view pager are the views whose margins the
        // scroll logic inspects.
        bottomBarFirst = ((MainAct) context).getBottomBar();
        bottomBarSecond = ((MainAct) context).getViewPager();

        recyclerView = rootView.findViewById(R.id.novels_ryc);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        refreshLayout = rootView.findViewById(R.id.novels_rflayout);
        // The footer text shows the load-more state; its text is switched in the load-more
        // listener.
        loadMoreText = new TextView(context);
        loadMoreText.setText(context.getString(R.string.load_more));
        loadMoreText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadMoreText.setGravity(Gravity.CENTER);
        refreshLayout.setFooterView(loadMoreText);
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);

        // The add button opens NovelTypeAct with the current titles and the total type count; the
        // answer arrives as REQUEST_EDIT_TYPES.
        ImageView imageAdd = rootView.findViewById(R.id.novels_edit);
        imageAdd.setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.gray_3_alpha), 0));
        imageAdd.setImageDrawable(DrawableUtil.createTintedIconSelector(context, R.mipmap.ic_add));
        imageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(context, "FragmentNovels_edit");

                Intent intent = new Intent(context, NovelTypeAct.class);
                intent.putExtra("selectTypes", selectedTypes.toArray(new String[selectedTypes.size()]));
                intent.putExtra("selectNovelTypeCount", allTypes.size());
                startActivityForResult(intent, REQUEST_EDIT_TYPES);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles the sort dropdown. The filter dropdown is closed first, so at most one is
            // open, and each arrow shows its menu's state.
            case R.id.novels_bar1_flayout: {
                AnalyticsHelper.onEvent(context, "FragmentNovels_bar1");

                rootView.findViewById(R.id.novels_bar2_ll).setVisibility(View.GONE);
                filterBar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        arrowDownDrawable, null);

                View ll = rootView.findViewById(R.id.novels_bar1_ll);
                if (ll.getVisibility() == View.VISIBLE) {
                    ll.setVisibility(View.GONE);
                    sortBar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            arrowDownDrawable, null);
                } else {
                    ll.setVisibility(View.VISIBLE);
                    sortBar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            arrowUpDrawable, null);
                }
                break;
            }
            case R.id.novels_bar1_tv1:
            case R.id.novels_bar1_tv2: {
                // These locals look up the same views as the fields of the same name.
                TextView sortBar = rootView.findViewById(R.id.novels_bar1);
                TextView filterBar = rootView.findViewById(R.id.novels_bar2);
                TextView barText = rootView.findViewById(R.id.novels_bar_txt);
                // The option is identified by its text: the newest string selects orderType 21,
                // and any other sort option selects 11.
                String text = ((TextView) v).getText().toString();
                if (text.equals(getString(R.string.novels_newest))) {
                    AnalyticsHelper.onEventWithLabel(context, "FragmentNovels_bar1", "new");
                } else {
                    AnalyticsHelper.onEventWithLabel(context, "FragmentNovels_bar1", "hot");
                }

                rootView.findViewById(R.id.novels_bar1_ll).setVisibility(View.GONE);
                // The menu closes and the label updates even when the same option is picked again.
                barText.setText(text + "/" + filterBar.getText());
                sortBar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        arrowDownDrawable, null);

                // Reloads only when the choice differs from the shown sort. Picking newest while
                // newest is shown just closes the menu.
                if (!sortBar.getText().toString().equals(text)) {
                    sortBar.setText(text);
                    pageOffset = 0;
                    if (text.equals(getString(R.string.novels_newest))) {
                        orderType = 21;
                    } else {
                        orderType = 11;
                    }
                    recyclerView.scrollTo(0, 0);
                    loadNovels(true);
                }
                break;
            }
            // Mirror of the sort toggle for the filter dropdown.
            case R.id.novels_bar2_flayout: {
                AnalyticsHelper.onEvent(context, "FragmentNovels_bar2");

                View ll = rootView.findViewById(R.id.novels_bar2_ll);
                sortBar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        arrowDownDrawable, null);

                rootView.findViewById(R.id.novels_bar1_ll).setVisibility(View.GONE);
                if (ll.getVisibility() == View.VISIBLE) {
                    ll.setVisibility(View.GONE);
                    filterBar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            arrowDownDrawable, null);
                } else {
                    ll.setVisibility(View.VISIBLE);
                    filterBar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            arrowUpDrawable, null);
                }
                break;
            }
            case R.id.novels_bar2_tv1:
            case R.id.novels_bar2_tv2:
            case R.id.novels_bar2_tv3: {
                TextView sortBar = rootView.findViewById(R.id.novels_bar1);
                TextView barText = rootView.findViewById(R.id.novels_bar_txt);
                TextView filterBar = rootView.findViewById(R.id.novels_bar2);
                // Text maps to a code: the all string gives 0, the loading string gives 1, and
                // anything else gives 2.
                String text = ((TextView) v).getText().toString();
                if (text.equals(getString(R.string.novels_all))) {
                    AnalyticsHelper.onEventWithLabel(context, "FragmentNovels_bar2", "all");
                } else if (text.equals(getString(R.string.novels_loading))) {
                    AnalyticsHelper.onEventWithLabel(context, "FragmentNovels_bar2", "loading");
                } else {
                    AnalyticsHelper.onEventWithLabel(context, "FragmentNovels_bar2", "complete");
                }

                // filterBar is updated before the check, so the change is detected by comparing
                // the combined label, which still holds the old filter.
                filterBar.setText(text);
                rootView.findViewById(R.id.novels_bar2_ll).setVisibility(View.GONE);
                filterBar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        arrowDownDrawable, null);

                String barTextStr = sortBar.getText() + "/" + text;
                // A new query starts only if "sort/filter" actually changed, resetting to page 0.
                if (!barText.getText().toString().equals(barTextStr)) {
                    barText.setText(barTextStr);
                    pageOffset = 0;
                    if (text.equals(getString(R.string.novels_all))) {
                        filterType = 0;
                    } else if (text.equals(getString(R.string.novels_loading))) {
                        filterType = 1;
                    } else {
                        filterType = 2;
                    }
                    recyclerView.scrollTo(0, 0);
                    loadNovels(true);
                }
                break;
            }
        }
    }

    void loadNovels(final boolean show) {
        // A one-slot array lets the callbacks reach the dialog. The dialog exists only when show
        // is true, and each callback checks show before dismissing it.
        final LoadingDialog[] dialogs = new LoadingDialog[1];
        if (show) {
            dialogs[0] = new LoadingDialog(context);
            dialogs[0].show();
        }
        // The selected tab indexes selectedTypes, so a tab must be selected; a position of -1
        // would make get throw.
        int position = tabLayout.getSelectedTabPosition();
        JSONObject jo = new JSONObject();
        jo.put("ordertype", orderType);
        jo.put("filtertype", filterType);
        jo.put("start", pageOffset);
        // Pages hold 10 rows, starting at pageOffset.
        jo.put("limit", 10);
        // The tab title is looked up in allTypes. A title found at index 3 is sent as ",3,", and a
        // title not in the list, such as the all tab, sends an empty tag string.
        int typeIndex = allTypes.indexOf(selectedTypes.get(position));
        jo.put("articletags", typeIndex == -1 ? "" : String.valueOf("," + typeIndex + ","));
        ApiClient.sendRequest("getarticles", jo.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject ro = JSON.parseObject(response);
                JSONArray ja = ro.getJSONArray("details");
                // A reply with no "details" array means no rows. During load-more only a toast
                // appears; otherwise the empty view shows and any old rows are cleared.
                if (ja == null) {
                    if (refreshLayout.isLoadingMore()) {
                        //加载更多失败
                        UIWidgetUtil.showToast(context, context.getString(R.string.load_more_none));
                    } else {
                        rootView.findViewById(R.id.novels_not_data).setVisibility(View.VISIBLE);
                        if (adapter.getItemCount() != 0) {
                            adapter.getDatas().clear();
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    rootView.findViewById(R.id.novels_not_data).setVisibility(View.GONE);
                    List<ArticleBean> list = JSON.parseArray(ja.toString(), ArticleBean.class);
                    // The offset advances by the rows received, for example 0, then 10, then 20.
                    pageOffset += list.size();
                    // A pull refresh or a fresh query (show true) replaces the list, and load-more
                    // appends to it.
                    if (refreshLayout.isRefreshing() || show) {
                        adapter.setDatas(list);
                    } else {
                        adapter.addDatas(list);
                    }
                }
                // Refresh and load-more indicators stop on every outcome before the dialog closes.
                stopRefreshing(refreshLayout);
                if (show) {
                    dialogs[0].dismiss();
                }
            }

            @Override
            public void onError(String errorMsg) {
                stopRefreshing(refreshLayout);
                if (show) {
                    dialogs[0].dismiss();
                }
                if (adapter.getItemCount() == 0) {
                    rootView.findViewById(R.id.novels_not_data).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String message) {
                stopRefreshing(refreshLayout);
                if (show) {
                    dialogs[0].dismiss();
                }
                if (adapter.getItemCount() == 0) {
                    rootView.findViewById(R.id.novels_not_data).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseState(true);
    }

    private void showCaption() {
        // The running animator is kept in the caption's tag. It is cancelled and unhooked before a
        // new one starts, so show and hide never fight over the margin.
        final Object tag = captionView.getTag();
        ValueAnimator showCaptionAni;
        if (tag != null && tag instanceof ValueAnimator) {
            showCaptionAni = (ValueAnimator) tag;
            showCaptionAni.cancel();
            showCaptionAni.removeAllUpdateListeners();
            captionView.setTag(null);
        }

        // A 300 ms run from 0 to 1 sets the margin to (1 - value) * start. A start of -54 passes
        // -27 at the halfway point and ends at 0, and a start of 0 or more leaves the margin
        // untouched.
        showCaptionAni = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(300);
        final LinearLayout.LayoutParams captionParams = (LinearLayout.LayoutParams) captionView.getLayoutParams();
        final RelativeLayout.LayoutParams bottomBarFirstParams = (RelativeLayout.LayoutParams)bottomBarFirst.getLayoutParams();
        final RelativeLayout.LayoutParams bottomBarSecondParams = (RelativeLayout.LayoutParams)bottomBarSecond.getLayoutParams();
        final int startMargin = captionParams.topMargin;
        final int startMargin1 = bottomBarFirstParams.bottomMargin;
        final int startMargin2 = bottomBarSecondParams.bottomMargin;
        showCaptionAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                if (startMargin < 0) {
                    captionParams.topMargin =  (int)((1 - value) * startMargin) ;
                    captionView.setLayoutParams(captionParams);
                    // The tag is cleared once the caption is fully shown, so a later call finds no
                    // animator to cancel.
                    if (captionParams.topMargin == 0) {
                        captionView.setTag(null);
                    }
                }
            }
        });
        showCaptionAni.start();
        // Stored so the next show or hide call can cancel this run.
        captionView.setTag(showCaptionAni);
    }

    private void hideCaption() {
        final Object tag = captionView.getTag();
        ValueAnimator hideCaptionAni;
        if (tag != null && tag instanceof ValueAnimator) {
            hideCaptionAni = (ValueAnimator) tag;
            hideCaptionAni.cancel();
            hideCaptionAni.removeAllUpdateListeners();
            captionView.setTag(null);
        }

        // Moves the margin linearly from its start to -headerHeight over 300 ms, and does nothing
        // if it is already there or beyond.
        hideCaptionAni = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(300);
        final LinearLayout.LayoutParams captionParams = (LinearLayout.LayoutParams) captionView.getLayoutParams();
        final RelativeLayout.LayoutParams bottomBarFirstParams = (RelativeLayout.LayoutParams)bottomBarFirst.getLayoutParams();
        final RelativeLayout.LayoutParams bottomBarSecondParams = (RelativeLayout.LayoutParams)bottomBarSecond.getLayoutParams();
        final int startMargin = captionParams.topMargin;
        final int startMargin1 = bottomBarFirstParams.bottomMargin;
        final int startMargin2 = bottomBarSecondParams.bottomMargin;
        hideCaptionAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                if (startMargin > -headerHeight) {
                    // With headerHeight 108 and a start of -20, the halfway value is -20 + (-88 *
                    // 0.5) = -64, and the run ends at -108. The int cast truncates toward zero.
                    captionParams.topMargin =  (int)(startMargin + (-headerHeight - startMargin) * value) ;
                    captionView.setLayoutParams(captionParams);
                    // The tag is cleared once fully hidden, as in showCaption.
                    if (captionParams.topMargin == -headerHeight) {
                        captionView.setTag(null);
                    }
                }
            }
        });
        hideCaptionAni.start();
        captionView.setTag(hideCaptionAni);
    }

    private void adjustHeaderOffset(int offsetY) {
        LinearLayout.LayoutParams captionParams = (LinearLayout.LayoutParams) captionView.getLayoutParams();
        RelativeLayout.LayoutParams bottomBarFirstParams = (RelativeLayout.LayoutParams)bottomBarFirst.getLayoutParams();
        RelativeLayout.LayoutParams bottomBarSecondParams = (RelativeLayout.LayoutParams)bottomBarSecond.getLayoutParams();
        // dy is the scroll delta in pixels per event; a positive value hides the caption and a
        // negative one shows it. Jumps over 400 snap the caption fully hidden or shown, moves over
        // 5 shift it 5px clamped to [-headerHeight, 0], and moves of 5 or less change nothing;
        // from -3, a dy of -20 gives 2, clamped to 0.
        if (offsetY < -400) {
            // 向下拉
            if (captionParams.topMargin < 0) {
                captionParams.topMargin = 0;
                captionView.setLayoutParams(captionParams);
            }
        } else if (offsetY > 400) {
            // 向上滑
            if (captionParams.topMargin > -headerHeight) {
                captionParams.topMargin = -headerHeight;

                captionView.setLayoutParams(captionParams);
            }
        } else if (offsetY > 5) {
            // 向上滑中
            if (captionParams.topMargin > -headerHeight) {
                captionParams.topMargin -= 5;
                if (captionParams.topMargin < -headerHeight) {
                    captionParams.topMargin = -headerHeight;
                }
                captionView.setLayoutParams(captionParams);
            }
        } else if (offsetY < -5) {
            // 向下拉中
            if (captionParams.topMargin < 0) {
                captionParams.topMargin += 5;
                if (captionParams.topMargin > 0) {
                    captionParams.topMargin = 0;
                }
                captionView.setLayoutParams(captionParams);
            }
        }
    }

    /**
     * Runs later through the AppUtils.Action machinery and sets the fragment's canAutoLoad flag
     * back to true.
     */
    static class AutoLoadAction extends AppUtils.Action {
        final FragmentNovels fragment;

        AutoLoadAction(FragmentNovels fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            this.fragment.canAutoLoad = true;
        }
    }

    /**
     * Named refresh listener that holds its fragment in a field.
     */
    static class PullRefreshListener extends SuperSwipeRefreshLayout.OnPullRefreshListener {
        final FragmentNovels fragment;

        PullRefreshListener(FragmentNovels fragment, SuperSwipeRefreshLayout layout) {
            // OnPullRefreshListener is an inner class of SuperSwipeRefreshLayout, so its
            // constructor needs an enclosing layout instance, which this qualified super call
            // provides.
            layout.super();
            this.fragment = fragment;
        }

        @Override
        public void onRefresh() {
            // Starts again from page 0 without the dialog; the success handler replaces the rows
            // while refreshLayout reports refreshing.
            super.onRefresh();
            this.fragment.pageOffset = 0;
            this.fragment.loadNovels(false);
        }

        /**
         * Pass-through to the base behavior.
         */
        @Override
        public void onPullDistance(int distance) {
            super.onPullDistance(distance);
        }

        @Override
        public void onPullEnable(boolean refreshing) {
            super.onPullEnable(refreshing);
        }
    }
}
