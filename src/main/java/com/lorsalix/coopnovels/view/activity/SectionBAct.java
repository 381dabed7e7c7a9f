/*
 * Shows one section of a collaborative novel, passed in the launching Intent, with its author,
 * text, state, a reward button, a like and comment bar, and a paged comment list with a reply box.
 * onCreate reads the extras and then builds the title bar, the bottom bar and the body in that
 * order, and the body issues the first comment request. Comment paging uses the offset field
 * loadState from the superclass: pull-to-refresh, load-more and a successful post all go through
 * loadComments. Liking and commenting change the shared sectionBean in place, and onBackPressed
 * returns it to the caller as the activity result.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.CommentBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.adapter.CommentRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.BitmapUtil;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;
import com.umeng.message.PushAgent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SectionBAct extends BaseRefreshAct {
    /**
     * Reply box container and input, found in initReplyPanel; showReply and hideReplyPanel return
     * early while they are still null.
     */
    private LinearLayout replyLayout;
    private EditText replyEditText;
    private SectionBean sectionBean;
    private SuperSwipeRefreshLayout refreshLayout;
    private CommentRycAdapter commentAdapter;
    /**
     * When true, the reply box opens for a top-level comment as soon as the views are bound.
     */
    private boolean isComment;
    private String articleTitle;
    /**
     * Set only when the caller passed no articleTitle; initArticleBar uses it to choose how to
     * open the article screen.
     */
    private ArticleBean article;
    /**
     * Static flag for other classes: set in onCreate before the extras are checked, so it is also
     * set briefly when the activity finishes at once, and cleared in onDestroy.
     */
    public static boolean isAlive = false;

    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        // Null until bindSectionViews assigns it, so the superclass sees no layout before that
        // point.
        return refreshLayout;
    }

    @Override
    protected void onDestroy() {
        this.isAlive = false;
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_section_b);
        this.isAlive = true;

        // A missing sectionBean extra ends the activity with a toast before any view is bound, so
        // every later method can assume sectionBean is non-null.
        Intent intent = getIntent();
        Serializable serializable = intent.getSerializableExtra("sectionBean");
        if (serializable == null) {
            UIWidgetUtil.showToast(this, getString(R.string.novels_state_err));
            finish();
            return;
        }

        sectionBean = (SectionBean)serializable;
        articleTitle = intent.getStringExtra("articleTitle");
        isComment = intent.getBooleanExtra("isComment", false);

        // When no title is passed, the article extra is required, since its title fills
        // articleTitle for the article bar and the share text.
        if (this.articleTitle == null) {
            article = (ArticleBean)intent.getSerializableExtra("article");
            this.articleTitle = article.getTitle();
        }

        // The order matters: bindSectionViews assigns refreshLayout before its own loadComments
        // call, which reads refreshLayout.isLoadingMore().
        initTitleBar();
        updateBottomBar();
        bindSectionViews();
    }

    @Override
    public void onBackPressed() {
        // When the main screen is not running (for example after a cold start into this screen),
        // it is started first, so finishing here does not leave the user outside the app.
        if (!MainAct.isRunning) {
            startActivity(new Intent(this, MainAct.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        // Returns the possibly updated sectionBean, with new like and comment counts, so the
        // caller can refresh its copy.
        Intent intent = new Intent();
        intent.putExtra("sectionBean", sectionBean);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Binds every body view, wires the comment list and refresh layout, and starts the first
     * comment load; initReplyPanel must run before the isComment check at the end, or showReply
     * would find replyLayout null.
     */
    private void bindSectionViews(){
        initReplyPanel();
        initArticleBar();

        ImageView imageView = (ImageView) findViewById(R.id.novel_section_avatar);
        TextView authorname = (TextView) findViewById(R.id.novel_section_user);
        TextView textDate = (TextView) findViewById(R.id.novel_section_createtime);
        TextView index = (TextView) findViewById(R.id.novel_section_label);
        TextView content = (TextView) findViewById(R.id.novel_section_content);
        // Removes any line limit and ellipsis so the full section text is shown.
        content.setMaxLines(Integer.MAX_VALUE);
        content.setMinLines(0);
        content.setEllipsize(null);
        // The section index is zero-based; index 0 is shown as 1.
        index.setText(String.format(getString(R.string.novel_section_index_fmt), String.valueOf(sectionBean.getIndex() + 1)));

        // 设置章节状态
        TextView state = (TextView) findViewById(R.id.novel_section_state);
        state.setText(sectionBean.getStateResId());
        state.setBackgroundColor(getResources().getColor(sectionBean.getStateBgColor()));
        state.setVisibility(View.VISIBLE);

        // 显示打赏按钮
        findViewById(R.id.novel_section_reward_line).setVisibility(View.VISIBLE);
        TextView reward = (TextView) findViewById(R.id.novel_section_reward);
        ((View)reward.getParent()).setVisibility(View.VISIBLE);
        reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is dismissed on success, error and failure alike, so it
                // cannot stay on screen.
                final LoadingDialog loadingDialog = new LoadingDialog(self());
                loadingDialog.show();

                fetchReceiptUrl(sectionBean.getAuthorid(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        JSONObject resultObject = JSON.parseObject(response);
                        String wechatUrl = resultObject.getString("userreceiptwechaturl");
                        String alipayUrl = resultObject.getString("userreceiptalipayurl");
                        // When the author has set up neither receipt URL there is nothing to show,
                        // so only a toast appears; one URL is enough to open the dialog.
                        if(TextUtils.isEmpty(wechatUrl) && TextUtils.isEmpty(alipayUrl)){
                            UIWidgetUtil.showToast(self(), getResources().getString(R.string.qrcode_not_alert));
                            return;
                        }
                        showRewardDialog(sectionBean.getHeader(), sectionBean.getAuthorname(), alipayUrl, wechatUrl);
                    }

                    @Override
                    public void onError(String response) {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(String response) {
                        loadingDialog.dismiss();
                    }
                });
            }
        });

        View.OnClickListener userListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("avatar"));
                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", sectionBean.getAuthorname());
                intent.putExtra("avatar", sectionBean.getHeader());
                intent.putExtra("userId", sectionBean.getAuthorid());
                startActivity(intent);
            }
        };

        imageView.setOnClickListener(userListener);
        authorname.setOnClickListener(userListener);
        // Disk caching is turned off, so the author avatar is fetched again on each visit rather
        // than read from the disk cache.
        com.bumptech.glide.Glide.with(this)
                .load(sectionBean.getHeader())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] { new BorderTransformation(this, 1, Color.parseColor("#10000000")) })
                .placeholder(R.mipmap.ic_launcher_round)
                .into(imageView);
        authorname.setText(sectionBean.getAuthorname());
        // Keeps only the text before the first space of the create time, dropping any time-of-day
        // part; a value with no space is shown whole.
        textDate.setText(sectionBean.getCreatetime().split(" ")[0]);
        content.setText(sectionBean.getContent());

        // 评论列表
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.section_b_ryc);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is off because the list sits inside the swipe layout and scrolls with
        // the page content.
        recyclerView.setNestedScrollingEnabled(false);
        commentAdapter = new CommentRycAdapter(1);
        recyclerView.setAdapter(commentAdapter);

        commentAdapter.setOnClickItemChildListener(new CommentRycAdapter.OnClickItemChildListener() {
            @Override
            public void onClickTitle(int position) {
            }

            @Override
            public void onClickReply(int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("reply"));
                // Replying requires login. When the user is not logged in, the login screen
                // opens and nothing further happens.
                if(!checkLogin()){ return; }
                // The clicked comment's id becomes the reply target; showReply stores it in the
                // input's tag, which the publish button reads.
                CommentBean commentBean = commentAdapter.getDatas().get(position);
                showReply(position,commentBean.getCommentid());
            }
        });

        commentAdapter.setOnClickItemAvatarListener(new CommentRycAdapter.OnClickItemAvatarListener() {
            @Override
            public void onClickAvatar(int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("item_avatar"));
                CommentBean commentBean = commentAdapter.getDatas().get(position);
                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", commentBean.getNickname());
                intent.putExtra("avatar", commentBean.getHeader());
                intent.putExtra("userId", commentBean.getUserid());
                startActivity(intent);
            }
        });

        refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.section_b_rflayout);
        // 下拉刷新
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        // 判定内滚与下拉
        refreshLayout.setTargetScrollWithLayout(true);
        // 数据加载回调
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more relies on refreshLayout.isLoadingMore() being true during the request,
                // so loadComments sends the current offset and appends the result.
                loadMoreView.setText(getString(R.string.load_more_now));
                loadComments();
            }

            @Override
            public void onPushDistance(int distance) {
            }

            @Override
            public void onPushEnable(boolean merge) {
                // Once the push passes the load threshold, the reply box closes so the keyboard
                // does not cover the footer.
                if (merge) {
                    hideReplyPanel();
                }

                if(merge) {
                    loadMoreView.setText(getString(R.string.load_more_hint));
                }else {
                    loadMoreView.setText(getString(R.string.load_more));
                }
            }
        });

        // 下拉刷新
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                // A pull refresh requests from offset 0. The result then replaces the list,
                // because no load-more is in progress. The offset is kept until it arrives.
                loadComments();
            }

            @Override
            public void onPullDistance(int distance) {
                super.onPullDistance(distance);
            }

            @Override
            public void onPullEnable(boolean pullToRefresh) {
                super.onPullEnable(pullToRefresh);
                if (pullToRefresh) {
                    hideReplyPanel();
                }
            }
        });

        // 初始化加载更多布局
        initLoadMoreView();
        // loadMoreView is created by initLoadMoreView and must exist before it is set as the
        // footer and before the push callbacks change its text.
        refreshLayout.setFooterView(loadMoreView);

        // 请求文章评论数据
        loadComments();

        TextView sofa = (TextView)findViewById(R.id.section_b_sofa);
        // setCompoundDrawables uses the drawable's own bounds, so an explicit 88dp square is set
        // first; the empty-list placeholder shows this icon above its text.
        Drawable drawable = DrawableUtil.createTintedDrawable(this, R.mipmap.ic_sofa, getResources().getColor(R.color.gray_1));
        drawable.setBounds(0,0, AppUtils.dpToPx(this, 88.0F),AppUtils.dpToPx(this, 88.0F));
        sofa.setCompoundDrawables(null,drawable,null,null);

        if (isComment) {
            // Position -1 with a null id means a top-level comment on the section rather than a
            // reply.
            showReply(-1, null);
        }
    }

    private void initTitleBar(){
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.caption_title)).setText(getString(R.string.section_detail));
        // Applies the superclass left-bar setup after the back handler and caption are set.
        setupLeftBar();

        setRightIcon(R.mipmap.ic_share);
        findViewById(R.id.right_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != sectionBean){
                    AnalyticsHelper.onEvent(self(), makeCacheKey("share"));
                    // The share title is the article title followed by the 1-based section number,
                    // and the share body is the section text.
                    shareWeb(2, sectionBean.getSectionid(), R.drawable.ic_share_def,
                            articleTitle + "[第" + (sectionBean.getIndex() + 1) + "段]",sectionBean.getContent());
                }
            }
        });
    }

    private void initReplyPanel() {
        replyLayout = (LinearLayout) findViewById(R.id.normal_reply);
        replyEditText = (EditText) findViewById(R.id.normal_reply_content);

        final TextView numberView = (TextView) findViewById(R.id.normal_reply_number);
        TextView publish = (TextView) findViewById(R.id.normal_reply_publish);
        // The counter starts at the full allowance of 150 units before anything is typed.
        numberView.setText(String.valueOf(150));

        // 设置字数监听
        replyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Characters matching the pattern (ASCII letters and digits among them) cost half
                // a unit, all others a full unit. With ten letters, ref is 10 and 150 + 5 - 10
                // leaves 145; with ten Chinese characters ref is 0, leaving 140; three letters
                // give 148.5, shown as 149 by the ceiling.
                String content = replyEditText.getText().toString();
                float ref = (float) content.length()- content.replaceAll("[0-9a-zA-Z,.!-_]","").length();
                numberView.setText(String.valueOf((int)Math.ceil(150.0F + ref/2 - content.length())));
                // Over the allowance, characters are dropped from the end one at a time,
                // recomputing ref each time, until the remainder is no longer negative.
                if(150.0F + ref/2 - content.length() < 0){
                    while ((150.0F + ref/2 - content.length()) < 0){
                        content = content.substring(0,content.length()-1);
                        ref = (float) content.length()- content.replaceAll("[0-9a-zA-Z,.!-_]","").length();
                    }
                    // setText calls this listener again, but with the trimmed text the remainder
                    // is non-negative, so the second pass only updates the counter.
                    replyEditText.setText(content);
                    replyEditText.setSelection(content.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("commit"));
                // Text is trimmed before the empty check, so input made only of spaces shows the
                // alert and is not sent.
                String content = replyEditText.getText().toString().trim();
                if (content.isEmpty()) {
                    UIWidgetUtil.showToast(SectionBAct.this, getString(R.string.comment_reply_alert));
                } else {
                    Object tag = replyEditText.getTag();
                    // A null tag posts a top-level comment; a non-null tag is the id of the
                    // comment being replied to.
                    String commentId = tag == null ? null : (String)tag;
                    publishComment(content, commentId);
                }

                // The box closes whether or not anything was sent; if the post fails,
                // restoreReplyBox reopens it with the text intact.
                hideReplyPanel();
            }
        });
    }

    /**
     * Opens the reply box for a top-level comment (position -1) or for a reply to the comment at
     * the given adapter position, and shows the keyboard.
     */
    private void showReply(int position, String commentId) {
        if (replyLayout == null) {
            return;
        }

        replyLayout.setVisibility(View.VISIBLE);
        // Focusable flags are set before requestFocus so the input can take focus and the keyboard
        // has a target.
        replyEditText.setFocusable(true);
        replyEditText.setFocusableInTouchMode(true);
        replyEditText.requestFocus();

        if (position == -1) {
            replyEditText.setHint(getString(R.string.comment_reply_hint0));
        } else {
            CommentBean commentBean = commentAdapter.getDatas().get(position);
            replyEditText.setHint(String.format(getString(R.string.comment_reply_hint1), commentBean.getNickname()));
        }

        // Setting the tag every time also clears an earlier reply target when a top-level comment
        // is started with a null id.
        replyEditText.setTag(commentId);
        UIWidgetUtil.showKeyboard(replyEditText,SectionBAct.this);
    }

    /**
     * Does nothing unless the box is showing, so the pull, push and onPause hooks can call it
     * freely.
     */
    final void hideReplyPanel() {
        if (replyLayout == null || replyLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        // Focus is cleared before the keyboard is hidden so the input does not keep the soft
        // keyboard attached.
        replyEditText.clearFocus();
        replyLayout.setVisibility(View.GONE);
        UIWidgetUtil.hideKeyboard(replyEditText,SectionBAct.this);
    }

    private void publishComment(String content, String commentId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectid", sectionBean.getSectionid());
        // The comment type must match the one sent by loadComments, or a posted comment would not
        // appear in this list.
        jsonObject.put("commenttype", 2);
        // linkcomment is sent only for replies; a top-level comment leaves it out.
        if (commentId != null) {
            jsonObject.put("linkcomment", commentId);
        }
        jsonObject.put("content", content);

        // 数据请求
        ApiClient.sendRequest("publishcomment", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Resetting the offset and reloading from 0 puts the new comment into a fresh
                // first page instead of appending it.
                loadState = 0;
                loadComments(); // 重新请求评论数据
                UIWidgetUtil.showToast(SectionBAct.this, getString(R.string.comment_reply_suc));
                // The input is cleared only after success, so a failed post keeps the unsent text
                // for restoreReplyBox.
                replyEditText.setText("");
                // 更新评论数
                sectionBean.setCommentcount(sectionBean.getCommentcount() + 1);
                ((TextView)findViewById(R.id.section_bar_comment)).setText(AppUtils.formatWanCount(getString(R.string.section_bar_comment), sectionBean.getCommentcount()));
                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_PUBLISH_COMMENT.getScore());
            }

            @Override
            public void onError(String response) {
                restoreReplyBox();
            }

            @Override
            public void onFailure(String response) {
                restoreReplyBox();
            }
        });
    }

    // Reopens the box with its unposted text, hint and target left as they were.
    private void restoreReplyBox() {
        replyLayout.setVisibility(View.VISIBLE);
        replyEditText.requestFocus();
        UIWidgetUtil.showKeyboard(replyEditText, this);
    }



    // 请求章节评论数据
    final void loadComments() {
        // Requests a page of up to 10 comments for this section; a load-more continues from
        // loadState, and any other call starts from 0 and replaces the list.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectid", sectionBean.getSectionid());
        jsonObject.put("commenttype", 2);
        // loadState is the paging offset. A fresh load sends 0, and the offset is advanced by the
        // size of each page received.
        jsonObject.put("start", refreshLayout.isLoadingMore() ? loadState : 0);
        jsonObject.put("limit", 10);

        ApiClient.sendRequest("getcomments", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject resultObject = JSON.parseObject(response);
                JSONArray jsonArray = resultObject.getJSONArray("details");


                // A response without details leaves the list and the offset unchanged; only a
                // load-more shows the no-more toast.
                if (jsonArray == null) {
                    if (refreshLayout.isLoadingMore()) {
                        UIWidgetUtil.showToast(SectionBAct.this, getString(R.string.load_more_none));
                    }
                } else {
                    List<CommentBean> list = JSON.parseArray(jsonArray.toString(), CommentBean.class);

                    // Example: a first page of 10 sets the offset to 10, and a load-more returning
                    // 7 raises it to 17; a refresh starts counting from 0 again.
                    loadState = (refreshLayout.isLoadingMore() ? loadState : 0) + list.size();

                    if (refreshLayout.isLoadingMore()) {
                        commentAdapter.addDatas(list);
                    } else {
                        commentAdapter.setDatas(list);
                    }


                    // 隐藏沙发
                    findViewById(R.id.section_b_sofa).setVisibility(commentAdapter.getDatas().isEmpty() ? View.VISIBLE : View.GONE);
                }
                // The spinner or footer stops on every outcome, including a missing details array,
                // error and failure.
                stopRefreshing();
            }

            @Override
            public void onError(String response) {
                stopRefreshing();
            }

            @Override
            public void onFailure(String response) {
                stopRefreshing();
            }
        });
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen closes the reply box and its keyboard.
        hideReplyPanel();
    }

    private void supportSection() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sectionid", sectionBean.getSectionid());
        // The push registration id is sent as the device id along with the section id.
        String deviceid = PushAgent.getInstance(CoopApplication.getInstance()).getRegistrationId();
        jsonObject.put("deviceid", deviceid);
        Logger.error("TAG","topSection deviceid = " + deviceid);
        ApiClient.sendRequest("supportsection", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The success path sets the same styling updateBottomBar uses for an already liked
                // section, so the bar matches a fresh open.
                AnalyticsHelper.onEvent(self(), makeCacheKey("top"));
                int color = getResources().getColor(R.color.orange_2);
                sectionBean.setLikecount(sectionBean.getLikecount() + 1);
                // Marking the section supported makes the bar's click handler ignore later taps.
                sectionBean.setSupported(1);

                TextView top = (TextView)findViewById(R.id.section_bar_top);
                top.setText(AppUtils.formatWanCount(getString(R.string.section_bar_toped), sectionBean.getLikecount()));
                top.setTextColor(color);
                top.setCompoundDrawablesWithIntrinsicBounds(DrawableUtil.createTintedDrawable(SectionBAct.this, R.mipmap.ic_fire, color), null, null, null);
                top.setBackgroundDrawable(DrawableUtil.createColorSelector(-1, -1));

                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_SUPPORT.getScore());
            }

            // Errors change nothing, so supported stays 0 and the user can tap again.
            @Override
            public void onError(String response) {
            }

            @Override
            public void onFailure(String response) {
            }
        });
    }

    private void updateBottomBar() {
        TextView top = (TextView)findViewById(R.id.section_bar_top);
        TextView comment = (TextView)findViewById(R.id.section_bar_comment);

        // A supported value of 0 means not yet liked; any other value gets the liked label, colour
        // and background.
        int topYId = sectionBean.getSupported() == 0 ? R.string.section_bar_top : R.string.section_bar_toped;
        top.setText(AppUtils.formatWanCount(getString(topYId), sectionBean.getLikecount()));
        comment.setText(AppUtils.formatWanCount(getString(R.string.section_bar_comment), sectionBean.getCommentcount()));

        top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkLogin runs first, so a logged-out user is sent to log in before the liked
                // state is checked; a section already marked 1 does nothing.
                if (checkLogin() && sectionBean.getSupported() != 1) {
                    // When applyfinish is 1 the like is sent only after the user confirms the
                    // alert; otherwise it is sent at once.
                    if (sectionBean.getApplyfinish() == 1) {
                        UIWidgetUtil.showNormalDialog(self(), getString(R.string.section_b_top_alert), null, new UIWidgetUtil.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                supportSection();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    } else {
                        supportSection();
                    }
                }
            }
        });

        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("comment"));
                // Commenting needs a login; a logged-out user gets the login screen and no reply
                // box.
                if(!checkLogin()){ return; }
                showReply(-1, null);
            }
        });

        if (sectionBean.getSupported() == 0) {
            top.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        } else {
            top.setBackgroundDrawable(DrawableUtil.createColorSelector(-1, -1));
        }
        comment.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

        int themeColor = getResources().getColor(R.color.theme_color);
        int toppedColor = getResources().getColor(R.color.orange_2);

        // The fire icon and text use the orange colour once liked; unliked, the icon takes the
        // theme colour and the text is gray.
        top.setCompoundDrawablesWithIntrinsicBounds(DrawableUtil.createTintedDrawable(this, R.mipmap.ic_fire, sectionBean.getSupported() == 0 ? themeColor : toppedColor), null, null, null);
        top.setTextColor(sectionBean.getSupported() == 0 ? getResources().getColor(R.color.gray_3) : toppedColor);

        comment.setCompoundDrawablesWithIntrinsicBounds(DrawableUtil.createTintedDrawable(this, R.mipmap.ic_comment, themeColor), null, null, null);
        comment.setText(AppUtils.formatWanCount(getString(R.string.novel_bottom_bar_comment), sectionBean.getCommentcount()));
    }

    /**
     * Fills the tappable bar that links back to the article and sets its title to articleTitle.
     */
    private void initArticleBar() {
        TextView articleTitleView = (TextView) findViewById(R.id.section_b_article_title);
        ImageView backIconView = (ImageView) findViewById(R.id.section_b_article_back_icon);
        View parentLayoutView = (View) articleTitleView.getParent();
        parentLayoutView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        backIconView.setImageDrawable(DrawableUtil.createTintedDrawable(this, R.mipmap.ic_back, getResources().getColor(R.color.theme_color)));

        articleTitleView.setText(articleTitle);
        parentLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SectionBAct.this, NovelsSimpleAct.class);
                // With an article object the article screen is opened for it; without one,
                // CLEAR_TOP with SINGLE_TOP returns to an existing article screen in this task and
                // removes the screens above it.
                if (article != null) {
                    intent.putExtra("article", article);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Asks the server for the author's receipt URLs; the caller reads userreceiptwechaturl and
     * userreceiptalipayurl from the response.
     */
    private void fetchReceiptUrl(String authorid, ApiClient.ResponseCallback uCallback) {
        JSONObject jObject = new JSONObject();
        jObject.put("userid", authorid);
        ApiClient.sendRequest("getuserallreceipturl",jObject.toString(),uCallback);
    }

    private void showRewardDialog(String headerUrl, final String authorName, final String alipayUrl, final String wechatUrl) {
        UIWidgetUtil.RewardListener callback = new UIWidgetUtil.RewardListener() {
            @Override
            public void onDownloadClick(final int type) {
                // Type 0 selects the WeChat URL and file name, any other type the Alipay ones.
                com.bumptech.glide.Glide.with(self())
                        .load(type == 0 ? wechatUrl : alipayUrl)
                        .asBitmap()
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                String fileName = String.format(self().getString(type == 0 ? R.string.reward_reward_wechat_fmt : R.string.reward_reward_alipay_fmt), authorName);
                                // The image is saved as the formatted name plus .jpg in the app
                                // photo directory, and a toast reports whether the save worked.
                                if (BitmapUtil.saveBitmap(self(), resource, AppUtils2.PHOTO_DIR, String.valueOf(fileName + ".jpg"))) {
                                    UIWidgetUtil.showToast(self(), self().getString(R.string.qrcode_download_suc));
                                } else {
                                    UIWidgetUtil.showToast(self(), self().getString(R.string.qrcode_download_err));
                                }
                            }
                        });
            }

            @Override
            public void onQrcodeCaptured(int isAlipay, String url) {
                // Only an Alipay code (isAlipay 1) is handled; any other value is ignored.
                if (isAlipay == 1) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        // The captured URL is URL-encoded so it can be carried as the qrcode query
                        // parameter of the alipays URI.
                        String uStr = "alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(url, "UTF-8");
                        Uri content_url = Uri.parse(uStr);
                        // NEW_TASK is added so the external app opens in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        UIWidgetUtil.showRewardDialog(self(), headerUrl, authorName, alipayUrl, wechatUrl, callback);
    }
}
