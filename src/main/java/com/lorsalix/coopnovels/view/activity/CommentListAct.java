/*
 * Shows the comments posted on one article, identified by the "articleId" extra, in a paged list,
 * and lets a logged-in user post a top-level comment or a reply to a listed comment. loadComments
 * requests one page and either replaces or extends the adapter data. The choice depends on whether
 * refreshLayout reports a load-more in progress, and the inherited loadState field holds the
 * running offset. The bottom reply box is shared by both kinds of post: showReplyBox stores the
 * target comment id in the input's tag and publishComment reads it back. A successful post resets
 * the offset and reloads the list. Pulling to the top or pushing to load more closes the box.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.CommentBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.view.adapter.CommentRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.util.List;

public class CommentListAct extends BaseRefreshAct {

    /**
     * Input of the reply box. Its tag carries the id of the comment being answered, or null for a
     * top-level comment, and the publish button reads it back.
     */
    private EditText                    replyEditText;
    private LinearLayout                replyLayout;
    private SuperSwipeRefreshLayout     refreshLayout;

    /**
     * Positions passed to the item click callbacks index this adapter's data list, which
     * loadComments fills.
     */
    private CommentRycAdapter           commentAdapter ;

    /**
     * Read once from the launching intent and sent as "objectid" in both the list and publish
     * requests.
     */
    private String                      articleId ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_comment_list);

        articleId = getIntent().getStringExtra("articleId");

        initCommentViews();
        initTitleBar();
    }

    private void initTitleBar(){
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView captionTxt = (TextView) findViewById(R.id.caption_title);
        captionTxt.setText(getResources().getString(R.string.comment));
        setupLeftBar();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, which ends the activity, so the caller
        // receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    private void initCommentViews(){
        //沙发图标
        TextView sofa = (TextView) findViewById(R.id.comment_list_sofa);
        Drawable drawable = DrawableUtil.createTintedDrawable(this, R.mipmap.ic_sofa, getResources().getColor(R.color.gray_1));
        // setCompoundDrawables draws with the bounds already set on the drawable, so the icon is
        // sized here to 88dp square.
        drawable.setBounds(0, 0, AppUtils.dpToPx(this,88.0F), AppUtils.dpToPx(this,88.0F));
        sofa.setCompoundDrawables(null,drawable,null,null);

        //初始化评论框
        initReplyBox();

        //点击评论
        TextView comment = (TextView) findViewById(R.id.comment_list_comment);
        comment.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        comment.setTextColor(DrawableUtil.createTextColorList());
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is recorded before the login check, so it counts taps even
                // when checkLogin returns false.
                AnalyticsHelper.onEvent(self(), makeCacheKey("comment"));
                if (checkLogin()) {
                    // Position -1 with a null target means a top-level comment: the generic hint
                    // is shown and no "linkcomment" is sent.
                    showReplyBox(-1, null);
                }
            }
        });

        //评论数据
        RecyclerView commentList = (RecyclerView) findViewById(R.id.comment_list_ryc_comment) ;
        commentList.setLayoutManager(new LinearLayoutManager(this)) ;
        commentAdapter = new CommentRycAdapter(1);
        commentList.setAdapter(commentAdapter);

        commentAdapter.setOnClickItemChildListener(new CommentRycAdapter.OnClickItemChildListener() {
            @Override
            public void onClickReply(int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("reply"));
                if (checkLogin()) {
                    // The tapped comment's id becomes the reply target stored in the input's tag.
                    CommentBean bean1 = (CommentBean) commentAdapter.getDatas().get(position);
                    showReplyBox(position, bean1.getCommentid());
                }
            }

            @Override
            public void onClickTitle(int position) {

            }
        });

        commentAdapter.setOnClickItemAvatarListener(new CommentRycAdapter.OnClickItemAvatarListener() {
            @Override
            public void onClickAvatar(int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("avatar"));

                CommentBean bean = (CommentBean) commentAdapter.getDatas().get(position);

                // The profile screen gets the commenter's nickname, avatar and user id as extras
                // taken from the tapped bean.
                Intent intent = new Intent(self(),PersonCenterAct.class) ;
                intent.putExtra("nickName",bean.getNickname());
                intent.putExtra("avatar",bean.getHeader());
                intent.putExtra("userId",bean.getUserid()) ;

                startActivity(intent) ;
            }
        });

        TextView news = (TextView) findViewById(R.id.comment_list_news);
        TextView hot = (TextView) findViewById(R.id.comment_list_hot);
        news.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        hot.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        hot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.comment_list_rflayout);
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // loadComments takes the stored loadState as its start offset while refreshLayout
                // reports a load-more.
                loadMoreView.setText(getString(R.string.load_more_now));
                loadComments();
            }

            @Override
            public void onPushDistance(int i) {

            }

            @Override
            public void onPushEnable(boolean isLoading) {
                // When the push reaches the loading state, the reply box is closed and the footer
                // shows the hint text. Otherwise the footer shows the plain load-more text.
                if(isLoading){
                    hideReplyBox() ;
                }

                if(isLoading){
                    loadMoreView.setText(getString(R.string.load_more_hint));
                }else {
                    loadMoreView.setText(getString(R.string.load_more));
                }
            }
        });
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                // The refresh requests from 0; since this is not a load-more, the result replaces
                // the list. The offset is kept until that result arrives.
                loadComments();
            }

            @Override
            public void onPullDistance(int i) {
                super.onPullDistance(i);
            }

            @Override
            public void onPullEnable(boolean isScrollToTop) {
                super.onPullEnable(isScrollToTop);

                // The reply box is also closed once the pull is enabled from the top of the list.
                if(isScrollToTop){
                    hideReplyBox() ;
                }
            }
        });

        //初始化加载更多样式
        initLoadMoreView();
        // The footer must be built by initLoadMoreView before it is attached here.
        refreshLayout.setFooterView(loadMoreView);

        //加载评论
        loadComments();

        //是否为点击评论按钮过来的
        if (getIntent().getBooleanExtra("isComment", false)) {
            // Opened as a top-level comment when the caller set "isComment", after the first page
            // has been requested.
            showReplyBox(-1, null);
        }
    }

    //加载评论
    final void loadComments() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectid", articleId);
        jsonObject.put("commenttype", 1);
        // A load-more continues from loadState, for example 20 after two full pages. Any other
        // load starts at 0.
        jsonObject.put("start", refreshLayout.isLoadingMore() ? loadState : 0);
        // Each page holds at most 10 comments.
        jsonObject.put("limit", 10);

        ApiClient.sendRequest("getcomments", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onError(String retCode) {
                // Both error paths only end the refresh indicators and leave the list and
                // loadState unchanged.
                stopRefreshing();
            }
            @Override
            public void onFailure(String retCode) {
                stopRefreshing();
            }
            @Override
            public void onSuccess(String data) {
                JSONObject json = JSON.parseObject(data);
                JSONArray array = json.getJSONArray("details");

                // A response without "details" leaves the list as it is. The user is told there is
                // nothing more only during a load-more.
                if (array == null) {
                    if (refreshLayout.isLoadingMore()) {
                        UIWidgetUtil.showToast(CommentListAct.this, getString(R.string.load_more_none));
                    }
                } else {
                    List<CommentBean> articleList = JSON.parseArray(array.toString(), CommentBean.class);
                    // The new offset is the count already held plus this page. For example, 20
                    // plus a load-more page of 7 gives 27, and a refresh returning 10 gives 10.
                    loadState = (refreshLayout.isLoadingMore() ? loadState : 0) + articleList.size();
                    if (refreshLayout.isLoadingMore()) {
                        commentAdapter.addDatas(articleList);
                    } else {
                        commentAdapter.setDatas(articleList);
                    }
                    // The empty-list sofa is shown only while the adapter holds no comments.
                    findViewById(R.id.comment_list_sofa).setVisibility(commentAdapter.getDatas().isEmpty() ? View.VISIBLE : View.GONE);
                }

                // Reached on every success path, including the empty one.
                stopRefreshing();
            }
        });
    }

    // 评论
    private void publishComment(String content, String targetCommentId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectid", articleId);
        jsonObject.put("commenttype", 1);
        // A reply names its parent through "linkcomment". A top-level comment omits the key.
        if(targetCommentId!=null)
            jsonObject.put("linkcomment",targetCommentId);
        jsonObject.put("content", content);

        ApiClient.sendRequest("publishcomment", jsonObject.toString(), new ApiClient.ResponseCallback() {

            @Override
            public void onError(String retCode) {
                // The input is cleared only on success, so on error or failure the unposted text
                // is shown again.
                restoreReplyBox();
            }
            @Override
            public void onFailure(String retCode) {
                restoreReplyBox();
            }

            @Override
            public void onSuccess(String data) {
                UIWidgetUtil.showToast(CommentListAct.this, getString(R.string.comment_reply_suc));

                // 清空输入框并重新加载评论列表
                replyEditText.setText("");

                // With the offset at 0, the reload fetches the first page and, outside a
                // load-more, replaces the list so the new comment appears.
                loadState = 0;
                loadComments();

                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_PUBLISH_COMMENT.getScore());
            }
        });
    }

    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        return refreshLayout;
    }

    // Reopens the box with its unposted text, hint and target left as they were.
    private void restoreReplyBox() {
        replyLayout.setVisibility(View.VISIBLE);
        replyEditText.requestFocus();
        UIWidgetUtil.showKeyboard(replyEditText, this);
    }

    private void showReplyBox(int position, String targetCommentId) {
        // Guards against calls made before initReplyBox has looked up the views.
        if (replyLayout == null) {
            return;
        }

        replyLayout.setVisibility(View.VISIBLE);
        replyEditText.setFocusable(true);
        replyEditText.setFocusableInTouchMode(true);
        replyEditText.requestFocus();
        if (position == -1) {
            replyEditText.setHint(getString(R.string.comment_reply_hint0));
        } else {
            // The hint names the author of the comment at that adapter position.
            replyEditText.setHint(String.format(getString(R.string.comment_reply_hint1), ((CommentBean) commentAdapter.getDatas().get(position)).getNickname()));
        }

        // Stored on the view so the publish click knows the target without extra fields. A stale
        // target is replaced on each call.
        replyEditText.setTag(targetCommentId);
        UIWidgetUtil.showKeyboard(replyEditText, this);
    }

    final void hideReplyBox(){
        if (replyLayout == null) {
            return;
        }
        // Only a visible box is closed, so repeated calls from the scroll listeners do nothing
        // more.
        if(replyLayout.getVisibility()== View.VISIBLE){
            replyEditText.clearFocus();
            replyLayout.setVisibility(View.GONE);
            UIWidgetUtil.hideKeyboard(replyEditText, this);
        }
    }

    private void initReplyBox(){
        replyLayout = (LinearLayout) findViewById(R.id.normal_reply);
        replyEditText = (EditText) findViewById(R.id.normal_reply_content);
        TextView numberTxt = (TextView) findViewById(R.id.normal_reply_number);
        TextView publishTxt = (TextView) findViewById(R.id.normal_reply_publish);

        // The counter starts at the full budget of 150 units.
        numberTxt.setText(String.valueOf(150));

        final TextView number = numberTxt;
        replyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = replyEditText.getText().toString();
                // 半角字符按半个字计算
                int cc = str.length() - str.replaceAll("[0-9a-zA-Z,.!-_]", "").length();

                // Each character matched by the class costs half a unit and any other character
                // costs one. For example, 10 characters with 3 matched leave ceil(150 + 1.5 - 10)
                // = 142.
                number.setText(String.valueOf((int) Math.ceil(150 + ((float) cc) / 2 - str.length())));
                // Over budget, characters are dropped from the end one at a time, and the matched
                // count is recomputed each time, until the cost fits. For example, 160 unmatched
                // characters are cut to 150.
                if (150 + ((float) cc) / 2 - str.length() < 0) {
                    int count2 = cc;
                    while (150 + ((float) count2) / 2 - str.length() < 0) {
                        str = str.substring(0, str.length() - 1);
                        count2 = str.length() - str.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                    }
                    // setText fires this watcher again with the trimmed text, which then refreshes
                    // the counter, so a negative value shown just above is replaced.
                    replyEditText.setText(str);
                    replyEditText.setSelection(str.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //发布评论
        publishTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用户提交发布
                AnalyticsHelper.onEvent(self(), makeCacheKey("commit"));
                String comment = replyEditText.getText().toString().trim();
                // Text is trimmed first, so whitespace-only input gets the alert. The box is
                // closed after either branch.
                if (comment.isEmpty()) {
                    UIWidgetUtil.showToast(CommentListAct.this, getString(R.string.comment_reply_alert));
                } else {
                    Object targetCommentId = replyEditText.getTag();

                    // The tag is null for a top-level comment, so no "linkcomment" is sent then.
                    publishComment(comment, targetCommentId != null ? (String) targetCommentId : null);
                }


                //关闭评论框和键盘
                hideReplyBox() ;
            }
        });
    }

}
