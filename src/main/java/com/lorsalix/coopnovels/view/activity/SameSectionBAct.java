/*
 * Shows the competing paragraphs submitted for an article's current section index, loads them in
 * pages of 10 through the "getindexsections" request, and lets the user open, comment on, support,
 * or (as the author of a write_type 1 article) accept or unaccept them. onCreate reads the
 * "article" extra, then initCaption and initRecycler wire the views, and initRecycler ends with
 * the first loadSections call. newestOrder chooses the ordertype sent, and loadState holds the
 * paging offset that loadSections both reads and advances. Each list response ends in
 * stopRefreshing, which also closes the tracked loading dialog. selectedIndex remembers which row
 * a SectionBAct launch came from, so onActivityResult can write the returned paragraph back.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.SameSectionBRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.List;

/**
 * 同章节B
 */
public class SameSectionBAct extends BaseRefreshAct{
    /**
     * Dialog for list loads only. stopRefreshing dismisses it and sets it to null, and each order
     * switch creates a new one.
     */
    private LoadingDialog loadingDialog;
    /**
     * True sends ordertype 11 and false sends 21. It starts true, which matches the hot button
     * holding the selected colours at start.
     */
    private boolean newestOrder = true;
    private SuperSwipeRefreshLayout refreshLayout;
    SameSectionBRycAdapter adapter;
    private ArticleBean article;


    /**
     * Tags SectionBAct launches so that onActivityResult handles only their results.
     */
    private final int requestCode = 2001;
    /**
     * Row opened in SectionBAct, or -1 when none is pending. It is reset after each RESULT_OK
     * result for requestCode.
     */
    private int selectedIndex = -1;
    /**
     * get refresh view
     *
     * @return refresh view
     */
    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        // Null until initRecycler has found the layout.
        return this.refreshLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_same_section_b);
        Serializable serializable = getIntent().getSerializableExtra("article");
        // Without the "article" extra, the activity shows an error toast and finishes without
        // building any views.
        if (serializable == null) {
            UIWidgetUtil.showToast(this, getString(R.string.novels_state_err));
            finish();
        }else {
            this.article = (ArticleBean) serializable;
            // Shown before the first load and closed by stopRefreshing when that load's callback
            // runs.
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            initCaption();
            initRecycler();
        }
    }

    private void initRecycler() {
        RecyclerView recycler = findViewById(R.id.same_section_b_ryc);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setNestedScrollingEnabled(false);
        ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new SameSectionBRycAdapter();
        // The adapter gets the write type and the article's author id before any data arrives.
        adapter.setNovelShape(article.getWrite_type(), article.getAuthorid());
        recycler.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Recorded so that onActivityResult can put the edited bean back into this same
                // slot.
                selectedIndex = position;
                AnalyticsHelper.onEvent(self(), makeCacheKey("item"));
                Intent intent = new Intent(SameSectionBAct.this, SectionBAct.class);
                intent.putExtra("sectionBean", (Serializable) adapter.getDatas().get(position));
                intent.putExtra("articleTitle", article.getTitle());
                startActivityForResult(intent, requestCode);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        adapter.setOnClickItemChildListener(new SameSectionBRycAdapter.OnClickItemChildListener() {
            @Override
            public void onClickComment(int position) {
                // Commenting needs a login. If checkLogin passes, it is the same launch as an item
                // click with isComment set to true.
                if (checkLogin()) {
                    selectedIndex = position;
                    AnalyticsHelper.onEvent(self(), makeCacheKey("item"));
                    Intent intent = new Intent(SameSectionBAct.this, SectionBAct.class);
                    intent.putExtra("sectionBean", (Serializable) adapter.getDatas().get(position));
                    intent.putExtra("articleTitle", article.getTitle());
                    intent.putExtra("isComment", true);
                    startActivityForResult(intent, requestCode);
                }
            }

            @Override
            public void onClickSupport(int position) {
                if (checkLogin()) {
                    //已经支持过的
                    if (adapter.getDatas().get(position).getSupported() == 1) return;
                    // The support request is sent only when the row's supported flag is not 1.
                    supportSection(position);
                }
            }

            @Override
            public void onClickAvatar(int position) {
                // Opening the author's profile has no login check.
                AnalyticsHelper.onEvent(self(), makeCacheKey("item_avatar"));
                SectionBean sectionBean = adapter.getDatas().get(position);
                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", sectionBean.getAuthorname());
                intent.putExtra("avatar", sectionBean.getHeader());
                intent.putExtra("userId", sectionBean.getAuthorid());
                startActivity(intent);
            }
        });

        // The accept and unaccept listener is attached only when the logged-in user id equals the
        // article's author id and write_type is 1. The null check comes first because equals is
        // called on that id.
        if (getLoginUserId() != null && article.getWrite_type() == 1 && getLoginUserId().equals(article.getAuthorid())){
            adapter.setClickAuthorListener(new SameSectionBRycAdapter.OnClickAuthorListener() {
                @Override
                public void onAccept(String sectionid, int position) {
                    confirmSelect(sectionid, position, true);
                }

                @Override
                public void onUnAccept(String sectionid, int position) {
                    confirmSelect(sectionid, position, false);
                }
            });
        }
        refreshLayout = findViewById(R.id.same_section_b_rflayout);
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // While the layout reports isLoadingMore, loadSections sends loadState as start
                // and appends the returned rows.
                loadMoreView.setText(getString(R.string.load_more_now));
                loadSections(adapter);
            }

            @Override
            public void onPushEnable(boolean isPullDown) {
                // The footer text depends on the isPullDown flag the layout passes in.
                if (isPullDown) {
                    loadMoreView.setText(getString(R.string.load_more_hint));
                } else {
                    loadMoreView.setText(getString(R.string.load_more));
                }
            }

            @Override
            public void onPushDistance(int y) {

            }
        });
        // OnPullRefreshListener is an inner class of SuperSwipeRefreshLayout, so it is created
        // from the refreshLayout instance, and each override calls super to keep the layout's own
        // handling.
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener(){
            @Override
            public void onRefresh() {
                super.onRefresh();
                // A pull refresh requests the first page and replaces the list. The offset is kept
                // until that response arrives.
                loadSections(adapter);
            }

            @Override
            public void onPullDistance(int scrolly) {
                super.onPullDistance(scrolly);
            }

            @Override
            public void onPullEnable(boolean refresh) {
                super.onPullEnable(refresh);
            }
        });
        initLoadMoreView();
        refreshLayout.setFooterView(loadMoreView);
        TextView newButton = findViewById(R.id.same_section_b_new);
        TextView hotButton = findViewById(R.id.same_section_b_hot);
        // colorStateList rests at gray_3 and turns gray_2 when pressed, and colorStateList2 is the
        // reverse. The button holding colorStateList marks the active order: hot at start, swapped
        // on each switch.
        int colorDefault = CoopApplication.getInstance().getResources().getColor(R.color.gray_3);
        int colorPressed = CoopApplication.getInstance().getResources().getColor(R.color.gray_2);
        final ColorStateList colorStateList = DrawableUtil.createPressedColorList(colorPressed, colorDefault);
        final ColorStateList colorStateList2 = DrawableUtil.createPressedColorList(colorDefault, colorPressed);
        hotButton.setTextColor(colorStateList);
        newButton.setTextColor(colorStateList2);
        hotButton.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        newButton.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while newestOrder is true. It switches to ordertype 21, resets the
                // offset to 0, shows a new dialog and reloads, so a second tap does nothing.
                if (newestOrder){
                    AnalyticsHelper.onEvent(self(), makeCacheKey("new"));
                    hotButton.setTextColor(colorStateList2);
                    newButton.setTextColor(colorStateList);
                    newestOrder = false;
                    loadState = 0;
                    loadingDialog = new LoadingDialog(self());
                    loadingDialog.show();
                    loadSections(adapter);
                }
            }
        });
        hotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the other button: it acts only while newestOrder is false and returns
                // to ordertype 11 from offset 0.
                if (!newestOrder){
                    AnalyticsHelper.onEvent(self(), makeCacheKey("hot"));
                    hotButton.setTextColor(colorStateList);
                    newButton.setTextColor(colorStateList2);
                    newestOrder = true;
                    loadState = 0;
                    loadingDialog = new LoadingDialog(self());
                    loadingDialog.show();
                    loadSections(adapter);
                }
            }
        });
        // First page for the default order, sent with start 0.
        loadSections(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result for requestCode 2001 is handled. A returned bean replaces the
        // row at selectedIndex, and notifyItemChangedWithWrapper redraws it.
        if (resultCode == RESULT_OK && requestCode == this.requestCode){
            Serializable serializable = data.getSerializableExtra("sectionBean");
            if (serializable != null && selectedIndex != -1) {
                SectionBean sectionBean = (SectionBean) serializable;
                adapter.getDatas().set(selectedIndex, sectionBean);
                adapter.notifyItemChangedWithWrapper(selectedIndex);
            }
            // Cleared even when no bean came back. A cancelled result leaves selectedIndex set
            // until the next click overwrites it.
            selectedIndex = -1;
        }
        // The superclass still receives every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initCaption() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleTv = findViewById(R.id.caption_title);
        // When sectioningindex + 1 equals sectionlimitcount, this is the last section and the end
        // title is used. For example, a limit of 5 with index 4 gives the end title, while index 2
        // formats "3" into the numbered title.
        if (article.getSectionlimitcount() == article.getSectioningindex() + 1)
            titleTv.setText(getString(R.string.section_same_b_title_end));
        else
            titleTv.setText(String.format(getString(R.string.section_same_b_title), String.valueOf(article.getSectioningindex() + 1)));
        // Called after the caption text is set.
        setupLeftBar();
    }

    private void loadSections(final SameSectionBRycAdapter adapter) {
        JSONObject jsonObject = new JSONObject();
        // The body names the article, its current section index, the order, the offset and the
        // page size.
        jsonObject.put("articleid", article.getArticleid());
        jsonObject.put("index", article.getSectioningindex());
        jsonObject.put("ordertype", newestOrder ? 11 : 21);
        // The offset is sent only during a load-more. The initial load, order switches and pull
        // refreshes send 0.
        jsonObject.put("start", refreshLayout.isLoadingMore() ? loadState : 0);
        final int limit = 10;
        jsonObject.put("limit", limit);
        ApiClient.sendRequest("getindexsections", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                JSONArray sectionsArray = JSON.parseObject(result).getJSONArray("details");
                // With no "details" array, the list is left as it was, and a toast appears only
                // during a load-more.
                if (sectionsArray == null){
                    if (refreshLayout.isLoadingMore())
                        UIWidgetUtil.showToast(SameSectionBAct.this, getString(R.string.load_more_none));
                }else {
                    final List<SectionBean> sectionsList = JSON.parseArray(sectionsArray.toString(), SectionBean.class);
                    // loadState is the paging offset sent as "start". It advances by the rows
                    // actually returned, so two full pages of 10 and then a page of 4 leave it at
                    // 24. An order switch resets it to 0, and any load that is not a load-more
                    // restarts it from 0 when its response arrives.
                    loadState = (refreshLayout.isLoadingMore() ? loadState : 0) + sectionsList.size();
                    // A load-more appends the page. Any other load replaces the list, so an order
                    // switch shows only the new order's first page.
                    if (refreshLayout.isLoadingMore()){
                        adapter.addDatas(sectionsList);
                    }else
                        adapter.setDatas(sectionsList);
                }
                // stopRefreshing is reached on the success, error and failure paths, closing the
                // spinner and the tracked dialog.
                stopRefreshing();
            }

            @Override
            public void onError(String message) {
                stopRefreshing();
            }

            @Override
            public void onFailure(String result) {
                stopRefreshing();
            }
        });
    }

    @Override
    protected void stopRefreshing() {
        super.stopRefreshing();
        // The null check is needed because the dialog is set to null once dismissed. A second
        // response, or a load started without a dialog, then skips the dismiss.
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 支持段落
     * @param position 段落所在position
     */
    private void supportSection(final int position) {
        JSONObject jsonObject = new JSONObject();
        // The bean is captured before the request, and onSuccess changes that same object.
        final SectionBean sectionBean = adapter.getDatas().get(position);
        jsonObject.put("sectionid", sectionBean.getSectionid());
        ApiClient.sendRequest("supportsection", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // Adds one to the like count and marks the row supported, so the check in
                // onClickSupport ignores later taps on it.
                sectionBean.setLikecount(sectionBean.getLikecount() + 1);
                sectionBean.setSupported(1);
                adapter.getDatas().set(position, sectionBean);
                adapter.notifyItemChanged(position);
                // Shows the score for the SCORE_SUPPORT action.
                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_SUPPORT.getScore());

            }

            // Errors and failures are ignored, and the count and flag stay unchanged.
            @Override
            public void onError(String message) {

            }

            @Override
            public void onFailure(String result) {

            }
        });
    }


    /**
     * 确认采纳或取消采纳段落
     *
     * @param sectionid 完稿段落id
     * @param position 段落所在position
     * @param accept 接受还是取消
     */
    private void confirmSelect(final String sectionid, final int position, final boolean accept){
        // The alert format takes the accept or unaccept word chosen by the accept flag.
        String titleMsg = String.format(getResources().getString(R.string.section_b_exec_alert), getResources().getString(accept
                ? R.string.section_b_accept : R.string.section_b_unaccept));
        UIWidgetUtil.showNormalDialog(this, titleMsg, null, new UIWidgetUtil.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Dismiss any dialog still tracked first. The request below has its own dialog,
                // which stopRefreshing of a list load still in flight does not close.
                if (loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // A local dialog, not the field, so stopRefreshing never closes it. Each of the
                // three callbacks dismisses it.
                final LoadingDialog dialog = new LoadingDialog(self());
                dialog.show();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sectionid", sectionid);
                // The endpoint is chosen by the accept flag. Both take only the sectionid.
                ApiClient.sendRequest(accept ? "acceptsection" : "unacceptsection", jsonObject.toString(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String result) {
                        dialog.dismiss();
                        // On accept, a score dialog appears when the accepted paragraph's author
                        // is not the current user. The activity then returns RESULT_OK to its
                        // caller and finishes.
                        if (accept){
                            String targetId = adapter.getDatas().get(position).getAuthorid();
                            String myId = SameSectionBAct.this.getLoginUserId();
                            if (!targetId.equals(myId))
                                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_PUBLISH_SELECT_OTHER.getScore());
                            setResult(RESULT_OK);
                            finish();
                        }else {
                            // On unaccept, the activity stays open. The row's state is set to 4
                            // locally and the row is redrawn without reloading.
                            adapter.getDatas().get(position).setState(4);
                            adapter.notifyItemChanged(position);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(String result) {
                        dialog.dismiss();
                    }
                });
            }

            // Cancelling closes the prompt with no request sent.
            @Override
            public void onCancel() {

            }
        });

    }
}
