/*
 * Shows one section of a shared article, with its author, state, like and comment counts and a
 * paged comment list. From here the user can tip the author, share, open profiles or switch to a
 * sibling section. onCreate reads the SectionBean from the intent, then runs initCaptionBar and
 * bindViews, which wires every view and starts the first loadComments. loadComments uses the
 * inherited loadState offset together with the refresh layout's loading-more flag: a first load or
 * pull refresh starts at 0 and replaces the list, while a push load-more continues from loadState
 * and appends. When SameSectionAAct returns a different section, onActivityResult swaps
 * sectionBean, resets loadState and rebinds every view.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.CommentBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.view.adapter.CommentRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.BitmapUtil;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SectionAAct extends BaseRefreshAct {
    /**
     * Set true in onCreate and false in onDestroy, so other screens can check whether this screen
     * is alive, as onBackPressed here checks MainAct.isRunning.
     */
    public static boolean isRunning = false;

    /**
     * Tags the SameSectionAAct launch so onActivityResult reacts only to that result; the
     * parameter of the same name there shadows it, hence this.requestCode.
     */
    private final int requestCode = 100;

    /**
     * The section on screen. It is replaced in onActivityResult, and listeners read it at click
     * time, so they always act on the current section.
     */
    SectionBean sectionBean;
    private String articleTitle;
    /**
     * Set only when no articleTitle extra was passed; initArticleBar uses whether it is null to
     * pick how NovelsSimpleAct is opened.
     */
    private ArticleBean article;

    private CommentRycAdapter commentAdapter;
    private SuperSwipeRefreshLayout refreshLayout;

    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        return refreshLayout;
    }

    @Override
    protected void onDestroy() {
        isRunning = false;

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_section_a);
        isRunning = true;

        Intent intent = getIntent();
        Serializable extra = intent.getSerializableExtra("sectionBean");
        // Without a section there is nothing to show, so the screen toasts and closes without
        // binding any views.
        if (extra == null) {
            UIWidgetUtil.showToast(this, getString(R.string.novels_state_err));
            finish();
        } else {
            sectionBean = (SectionBean) extra;
            articleTitle = intent.getStringExtra("articleTitle");
            // With no title extra, the caller has to pass the article itself, and its title is
            // used instead.
            if (articleTitle == null) {
                article = (ArticleBean) intent.getSerializableExtra("article");
                articleTitle = article.getTitle();
            }

            initCaptionBar();

            bindViews();
        }
    }

    /**
     * Binds sectionBean into every view, creates a fresh comment adapter and fresh listeners, and
     * starts the first comment load. It runs again on each section switch, so everything it sets
     * is replaced rather than added to.
     */
    private void bindViews() {
        initArticleBar();

        final ImageView avatarView = (ImageView) findViewById(R.id.novel_section_avatar);
        final TextView userView = (TextView) findViewById(R.id.novel_section_user);
        final TextView createTimeView = (TextView) findViewById(R.id.novel_section_createtime);
        final TextView labelView = (TextView) findViewById(R.id.novel_section_label);
        final TextView contentView = (TextView) findViewById(R.id.novel_section_content);

        findViewById(R.id.novel_section_reward_line).setVisibility(View.VISIBLE);

        final TextView rewardView = (TextView) findViewById(R.id.novel_section_reward);
        ((View) rewardView.getParent()).setVisibility(View.VISIBLE);
        // Shows a loading dialog and asks for the author's payment QR code URLs; each callback
        // outcome dismisses the dialog so it never stays open.
        rewardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final LoadingDialog loadingDialog = new LoadingDialog(self());
                loadingDialog.show();

                requestUserReceipts(sectionBean.getAuthorid(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        loadingDialog.dismiss();
                        JSONObject jo = JSON.parseObject(msg);
                        String urlWechat = jo.getString("userreceiptwechaturl");
                        String urlAlipay = jo.getString("userreceiptalipayurl");

                        // The tip dialog opens when at least one of the two URLs is present; with
                        // neither, only a toast is shown.
                        if (TextUtils.isEmpty(urlWechat) && TextUtils.isEmpty(urlAlipay)) {
                            UIWidgetUtil.showToast(self(), getResources().getString(R.string.qrcode_not_alert));
                        } else {
                            showRewardQrCode(sectionBean.getHeader(),
                                    sectionBean.getAuthorname(), urlAlipay, urlWechat);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(String fail) {
                        loadingDialog.dismiss();
                    }
                });
            }
        });

        // Lifts any line limit or ellipsis from the layout so the whole section text is shown.
        contentView.setMaxLines(Integer.MAX_VALUE);
        contentView.setMinLines(0);
        contentView.setEllipsize(null);

        // The avatar skips the disk cache, gets a thin translucent border, and shows the launcher
        // icon until it loads.
        Glide.with(this).load(sectionBean.getHeader())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new BorderTransformation(this, 1, Color.parseColor("#10000000")))
                .placeholder(R.mipmap.ic_launcher_round)
                .into(avatarView);

        // open the author's personal center
        View.OnClickListener onClickPersonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("avatar"));
                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", sectionBean.getAuthorname());
                intent.putExtra("avatar", sectionBean.getHeader());
                intent.putExtra("userId", sectionBean.getAuthorid());
                startActivity(intent);
            }
        };
        avatarView.setOnClickListener(onClickPersonListener);
        userView.setOnClickListener(onClickPersonListener);

        userView.setText(sectionBean.getAuthorname());
        // Keeps only the text before the first space of createtime; a value with no space is shown
        // whole.
        createTimeView.setText(sectionBean.getCreatetime().split(" ")[0]);
        // index is zero-based, so index 0 is labelled as section 1.
        labelView.setText(String.format(getString(R.string.novel_section_index_fmt),
                String.valueOf(sectionBean.getIndex() + 1)));
        contentView.setText(sectionBean.getContent());

        final TextView stateView = (TextView) findViewById(R.id.novel_section_state);
        stateView.setText(sectionBean.getStateResId());
        stateView.setBackgroundColor(getResources().getColor(sectionBean.getStateBgColor()));
        stateView.setVisibility(View.VISIBLE);

        final RecyclerView commentRyc = (RecyclerView) findViewById(R.id.section_a_ryc);
        commentRyc.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is off, so the list does not take scroll events by itself; scrolling
        // and the pull and push gestures are left to the enclosing refresh layout.
        commentRyc.setNestedScrollingEnabled(false);

        commentAdapter = new CommentRycAdapter(1);
        commentRyc.setAdapter(commentAdapter);

        refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.section_a_rflayout);
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The footer shows the loading text while the push load runs; loadComments then
                // appends from loadState because the layout reports loading more.
                loadMoreView.setText(getString(R.string.load_more_now));

                loadComments();
            }

            @Override
            public void onPushDistance(int distance) {

            }

            @Override
            public void onPushEnable(boolean onPush) {
                // Switches the footer text between the release hint and the idle text as the push
                // passes the trigger point.
                if (onPush) {
                    loadMoreView.setText(getString(R.string.load_more_hint));
                } else {
                    loadMoreView.setText(getString(R.string.load_more));
                }
            }
        });
        // The listener is an inner class of the layout's own OnPullRefreshListener, so the super
        // calls keep the layout's default header behaviour.
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();

                // A refresh requests from offset 0. isLoadingMore is false here, so the response
                // replaces the list instead of appending to it. The offset is kept until then.
                loadComments();
            }

            @Override
            public void onPullDistance(int distance) {
                super.onPullDistance(distance);
            }

            @Override
            public void onPullEnable(boolean canLoadMore) {
                super.onPullEnable(canLoadMore);
            }
        });
        // The footer view has to exist before it is attached here, and before any push callback
        // above sets its text.
        initLoadMoreView();
        refreshLayout.setFooterView(loadMoreView);

        final TextView topBar = (TextView) findViewById(R.id.section_bar_top);
        final TextView commentBar = (TextView) findViewById(R.id.section_bar_comment);

        // supported == 0 selects the not-yet-liked label, any other value the liked one; the like
        // count is then formatted into it.
        topBar.setText(AppUtils.formatWanCount(getString(sectionBean.getSupported() == 0 ?
                        R.string.section_bar_top : R.string.section_bar_toped),
                sectionBean.getLikecount()));

        commentBar.setText(AppUtils.formatWanCount(getString(R.string.section_bar_comment),
                sectionBean.getCommentcount()));

        final TextView moreBar = (TextView) findViewById(R.id.section_bar_more);
        moreBar.setTextColor(DrawableUtil.createPressedColorList(
                getResources().getColor(R.color.gray_2),
                getResources().getColor(R.color.gray_3)));
        moreBar.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        // Opens the sibling-section list for a result; a section picked there comes back through
        // onActivityResult.
        moreBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("more"));
                Intent intent = new Intent(SectionAAct.this, SameSectionAAct.class);
                intent.putExtra("sectionBean", sectionBean);
                startActivityForResult(intent, requestCode);
            }
        });

        commentAdapter.setOnClickItemAvatarListener(new CommentRycAdapter.OnClickItemAvatarListener() {
            @Override
            public void onClickAvatar(int index) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("item_avatar"));
                // index is a position in the adapter's current data, which a refresh may have
                // replaced since the list was drawn.
                CommentBean commentBean = commentAdapter.getDatas().get(index);

                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", commentBean.getNickname());
                intent.putExtra("avatar", commentBean.getHeader());
                intent.putExtra("userId", commentBean.getUserid());

                startActivity(intent);
            }
        });

        // The first load runs while no load-more is active, so it starts at 0 and replaces the
        // list.
        loadComments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a successful result of the sibling-section request that carries data;
        // picking the section already shown changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == this.requestCode) {
                if (data != null) {
                    SectionBean newBean = (SectionBean) data.getSerializableExtra("sectionBean");
                    if (!newBean.getSectionid().equals(sectionBean.getSectionid())) {
                        sectionBean = newBean;

                        // Reset before bindViews, so a load-more after its loadComments fails does
                        // not continue from the previous section's offset.
                        loadState = 0;
                        initCaptionBar();
                        // Rebinding builds a new adapter and reloads comments for the new section
                        // from offset 0.
                        bindViews();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When MainAct is not running, for example because this screen was opened on its own, it
        // is started with a fade so leaving here does not exit the app. This screen is finished
        // either way.
        if (!MainAct.isRunning) {
            Intent intent = new Intent(this, MainAct.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        finish();
    }

    private void initCaptionBar() {
        // The caption's back button goes through onBackPressed so it gets the same MainAct
        // handling.
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.caption_title))
                .setText(getString(R.string.section_detail));

        setupLeftBar();
        setRightIcon(R.mipmap.ic_share);

        findViewById(R.id.right_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share title is the article title plus a bracketed section number of index +
                // 1, so index 2 shares as section 3.
                if (sectionBean != null) {
                    AnalyticsHelper.onEvent(self(), makeCacheKey("share"));
                    shareWeb(2, sectionBean.getSectionid(),
                            R.drawable.ic_share_def, articleTitle +
                                    "[第" + (sectionBean.getIndex() + 1) + "段]",
                            sectionBean.getContent());
                }
            }
        });
    }

    /**
     * Requests up to 10 comments of commenttype 2 for this section, starting at loadState, or at 0
     * when not loading more. The response is appended or replaces the list depending on whether
     * isLoadingMore() is true when it arrives.
     */
    final void loadComments() {
        JSONObject jo = new JSONObject();
        jo.put("objectid", sectionBean.getSectionid());
        jo.put("commenttype", 2);
        // A refresh always asks from 0. Only a push load-more resumes at the running count in
        // loadState.
        jo.put("start", refreshLayout.isLoadingMore() ? loadState : 0);
        jo.put("limit", 10);

        ApiClient.sendRequest("getcomments", jo.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String body) {
                JSONObject jo = JSON.parseObject(body);
                JSONArray details = jo.getJSONArray("details");

                // No details array means no more comments: a load-more toasts that, while a
                // refresh leaves the current list unchanged.
                if (details == null) {
                    if (refreshLayout.isLoadingMore()) {
                        UIWidgetUtil.showToast(SectionAAct.this, getString(R.string.load_more_none));
                    }
                } else {
                    List<CommentBean> contents = JSON.parseArray(details.toString(), CommentBean.class);

                    // Counts comments loaded so far. A refresh returning 10 sets it to 10; a
                    // following load-more returning 4 requests from 10 and sets it to 14.
                    loadState = (refreshLayout.isLoadingMore() ? loadState : 0) + contents.size();

                    if (refreshLayout.isLoadingMore()) {
                        commentAdapter.addDatas(contents);
                    } else {
                        commentAdapter.setDatas(contents);
                    }
                }
                // Every outcome ends the refresh or load-more indicator, including errors and
                // failures.
                stopRefreshing();
            }

            @Override
            public void onError(String body) {
                stopRefreshing();
            }

            @Override
            public void onFailure(String fail) {
                stopRefreshing();
            }
        });
    }

    /**
     * Fills the header row with the article title and makes it open the article screen.
     */
    private void initArticleBar() {
        final TextView titleView = (TextView) findViewById(R.id.section_a_article_title);
        final ImageView backIconView = (ImageView) findViewById(R.id.section_a_article_back_icon);
        final View clickView = (View) titleView.getParent();

        clickView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        backIconView.setImageDrawable(DrawableUtil.createTintedDrawable(this,
                R.mipmap.ic_back, getResources().getColor(R.color.theme_color)));

        titleView.setText(articleTitle);

        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("simpleAct"));
                Intent intent = new Intent(SectionAAct.this, NovelsSimpleAct.class);
                if (article != null) {
                    intent.putExtra("article", article);
                } else {
                    // With no article object to pass, these flags bring an existing
                    // NovelsSimpleAct instance in the back stack to the front, closing the screens
                    // above it, instead of starting a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Sends the author's user id to the receipt-URL endpoint; the caller's callback gets the raw
     * body and parses the WeChat and Alipay URL fields from it.
     */
    private void requestUserReceipts(String userId, ApiClient.ResponseCallback callback) {
        JSONObject jo = new JSONObject();
        jo.put("userid", userId);

        ApiClient.sendRequest("getuserallreceipturl", jo.toString(), callback);
    }

    /**
     * url is the author's avatar, shown in the tip dialog; the two payment URLs are kept for the
     * download and scan actions below.
     */
    private void showRewardQrCode(String url, final String authorName, final String urlAlipay,
                                  final String urlWechat) {
        UIWidgetUtil.showRewardDialog(self(), url, authorName, urlAlipay, urlWechat,
                new UIWidgetUtil.RewardListener() {
                    @Override
                    public void onDownloadClick(final int type) {
                        // type 0 downloads the WeChat code and any other type the Alipay one; the
                        // bitmap is saved to PHOTO_DIR as the formatted author name plus .jpg.
                        Glide.with(self()).load(type == 0 ? urlWechat : urlAlipay).asBitmap()
                                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        String name = String.format(self().getString(type == 0 ?
                                                R.string.reward_reward_wechat_fmt :
                                                R.string.reward_reward_alipay_fmt), authorName);

                                        if (BitmapUtil.saveBitmap(self(), bitmap,
                                                AppUtils2.PHOTO_DIR, name + ".jpg")) {
                                            UIWidgetUtil.showToast(self(),
                                                    self().getString(R.string.qrcode_download_suc));
                                        } else {
                                            UIWidgetUtil.showToast(self(),
                                                    self().getString(R.string.qrcode_download_err));
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onQrcodeCaptured(int type, String url) {
                        // Only an Alipay code is handled: the scanned content is URL-encoded into
                        // an alipays scheme link and opened in a new task. Other types are
                        // ignored.
                        if (type == 1) { //alipay
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                String alipayQr = "alipays://platformapi/startapp?saId=10000007&qrcode=" +
                                        URLEncoder.encode(url, "UTF-8");
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(Uri.parse(alipayQr));
                                startActivity(i);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
}
