/*
 * Shows a two-tab message screen: a list of comments and a list of notifications, each fetched
 * page by page from the server through ApiClient and shown in a RecyclerView inside a
 * pull-to-refresh layout. showType selects the tab, and the refresh, load-more and first-load
 * paths all dispatch on it to loadComments or loadNotifies. Those two keep commentOffset and
 * notifyOffset as the paging cursor and call stopRefreshing when any response arrives. Tapping a
 * comment opens a reply box whose text is limited by a half/full character budget and posted with
 * publishComment. Tapping a title or notification fetches the article or section and opens its
 * screen.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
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
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.CommentBean;
import com.lorsalix.coopnovels.bean.NotifyItem;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.CommentRycAdapter;
import com.lorsalix.coopnovels.view.adapter.MsgNotifyRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.util.List;

/**
 * Depends on BaseRefreshAct for stopRefreshing, the inherited loadMoreView footer,
 * initLoadMoreView, setupLeftBar, self() and makeCacheKey, which builds the analytics event keys
 * used throughout.
 */
public class MsgAct extends BaseRefreshAct {
    private RecyclerView recyclerView;
    private CommentRycAdapter commentAdapter;
    private MsgNotifyRycAdapter notifyAdapter;
    private SuperSwipeRefreshLayout refreshLayout;//刷新组件

    private LinearLayout replyLayout;
    private EditText replyInput;
    private TextView remainCount;
    private TextView commentTab;
    private TextView notifyTab;
    private LoadingDialog loadingDialog;
    private TextWatcher replyWatcher;

    /**
     * Each dispatch point treats 1 as comments and any other value as notifications.
     */
    int showType = 1;//1评论，2通知
    /**
     * Sent as the request's start index only during load-more. A pull refresh or first load always
     * asks from 0 and then resets this to the size of that page.
     */
    int commentOffset = 0;//已加载评论的数量
    int notifyOffset = 0;//已加载通知的数量
    /**
     * Stays -1 until a count above zero arrives, and is set back to -1 when the notify tab is
     * opened. It keeps the raw, uncapped count, which onBackPressed hands back to the caller.
     */
    private int unreadNotifyCount = -1;//未读通知的数量

    /**
     * Read from the "formMainAct" extra. It decides whether back returns a result to the caller or
     * launches MainAct, and while it is true the showType extra is ignored.
     */
    private boolean fromMainAct;

    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        return refreshLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_msg);

        // The extra key is used exactly as written. Callers must set the same key for the flag to
        // take effect.
        fromMainAct = getIntent().getBooleanExtra("formMainAct", false);

        if(!fromMainAct){
            showType = getIntent().getIntExtra("showType", 1);
        }

        // Kept in the field so that stopRefreshing dismisses it once the first list request
        // finishes, whether it succeeds or fails.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        initHeader();
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Unlike onCreate, this reads showType from the new intent even when fromMainAct is true.
        showType = intent.getIntExtra("showType", 1);
        // The rebuilt lists start from the first page.
        commentOffset = 0;
        notifyOffset = 0;

        initHeader();
        // The count requests append a suffix to these labels. Resetting them to the plain strings
        // before initView stops an old suffix from staying on screen next to a new one.
        notifyTab.setText(getString(R.string.msg_notify));
        commentTab.setText(getString(R.string.msg_comment));

        // Builds fresh adapters and listeners and fires the list and count requests again, so
        // anything loaded before is dropped.
        initView();

        super.onNewIntent(intent);
    }

    @Override
    protected void stopRefreshing() {
        // The field is nulled after dismissal, so later calls skip it. Each tab switch that needs
        // a load creates a new dialog in this field.
        super.stopRefreshing();

        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void initView(){
        // Runs first so replyLayout exists before any list or refresh callback calls hideReplyBox.
        initReplyBox();

        recyclerView = findViewById(R.id.msg_ryc);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentAdapter = new CommentRycAdapter();
        notifyAdapter = new MsgNotifyRycAdapter();

        commentAdapter.setOnClickItemChildListener(new CommentRycAdapter.OnClickItemChildListener() {
            @Override
            public void onClickReply(int position) {
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("comment_item"), "reply");
                // The position indexes the adapter's current data list, and the chosen comment
                // becomes the reply target.
                showReplyBox(commentAdapter.getDatas().get(position));
            }

            @Override
            public void onClickTitle(int position) {
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("comment_item"), "title");

                //先收回箱
                if (replyLayout.getVisibility() == View.VISIBLE) {
                    replyLayout.setVisibility(View.GONE);
                    UIWidgetUtil.hideKeyboard(replyInput, MsgAct.this);
                }

                CommentBean commentBean = commentAdapter.getDatas().get(position);
                // Object type 1 means the comment is on an article. Any other type is treated as a
                // section, and canreply 0 picks SectionAAct while any other value picks
                // SectionBAct.
                if (commentBean.getObjecttype() == 1) {
                    openArticle(commentBean.getObjectid());
                } else {
                    openSection(commentBean.getCanreply() == 0 ? SectionAAct.class : SectionBAct.class,
                            commentBean.getObjectid());
                }
            }
        });

        notifyAdapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("notify_item"));
                // A notification's object id is always opened as an article.
                String articleId = notifyAdapter.getDatas().get(position).getObjectid();
                openArticle(articleId);
            }

            @Override
            public void onItemLongClick(View v, int position) {
            }
        });

        commentTab = findViewById(R.id.msg_comment);
        notifyTab = findViewById(R.id.msg_notify);
        commentTab.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        notifyTab.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

        commentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the notify list is attached, so tapping the tab that is already
                // shown does nothing.
                if(recyclerView.getAdapter() instanceof MsgNotifyRycAdapter) {
                    AnalyticsHelper.onEvent(self(), makeCacheKey("comment"));
                    showType = 1;

                    // Removes any "（n）" unread suffix that loadCommentCount added.
                    if (!commentTab.getText().toString().equals(getString(R.string.msg_comment))) {
                        commentTab.setText(getString(R.string.msg_comment));
                    }

                    commentTab.setTextColor(getResources().getColor(R.color.orange_2));
                    notifyTab.setTextColor(getResources().getColor(R.color.gray_3));
                    recyclerView.setAdapter(commentAdapter);
                    // Loads only when the list is empty. Comments loaded earlier and their offset
                    // are kept across tab switches.
                    if (commentAdapter.getItemCount() == 0) {
                        loadingDialog = new LoadingDialog(MsgAct.this);
                        loadingDialog.show();
                        loadComments();
                    }
                }
            }
        });
        notifyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(recyclerView.getAdapter() instanceof CommentRycAdapter) {
                    AnalyticsHelper.onEvent(self(), makeCacheKey("notify"));
                    // Opening the notify tab counts as reading them, so back reports -1 instead of
                    // the fetched count.
                    unreadNotifyCount = -1;
                    hideReplyBox();

                    if (!notifyTab.getText().toString().equals(getString(R.string.msg_notify))) {
                        notifyTab.setText(getString(R.string.msg_notify));
                    }

                    showType = 2;
                    notifyTab.setTextColor(getResources().getColor(R.color.orange_2));
                    commentTab.setTextColor(getResources().getColor(R.color.gray_3));
                    recyclerView.setAdapter(notifyAdapter);
                    if (notifyAdapter.getItemCount() == 0) {
                        loadingDialog = new LoadingDialog(MsgAct.this);
                        loadingDialog.show();
                        loadNotifies();
                    }
                }
            }
        });

        //拉刷新
        refreshLayout = findViewById(R.id.msg_rflayout);
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more always continues the active tab's list. loadX reads isLoadingMore, so
                // it takes the start from the stored offset and appends the results.
                loadMoreView.setText(getString(R.string.load_more_now));

                if (showType == 1) {
                    loadComments();
                } else {
                    loadNotifies();
                }
            }

            @Override
            public void onPushEnable(boolean enable) {
                // Any push or pull gesture that becomes enabled closes an open reply box first.
                if(enable){
                    hideReplyBox();
                }

                if (enable) {
                    loadMoreView.setText(getString(R.string.load_more_hint));
                } else {
                    loadMoreView.setText(getString(R.string.load_more));
                }
            }

            @Override
            public void onPushDistance(int distance) {
            }
        });

        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();

                // A pull refresh reaches loadX with isLoadingMore false, so it requests from 0 and
                // replaces the adapter's data.
                if (showType == 1) {
                    loadComments();
                } else {
                    loadNotifies();
                }
            }

            @Override
            public void onPullDistance(int distance) {
                super.onPullDistance(distance);
            }

            @Override
            public void onPullEnable(boolean enable) {
                super.onPullEnable(enable);
                if(enable){
                    hideReplyBox();
                }
            }
        });

        initLoadMoreView();
        refreshLayout.setFooterView(loadMoreView);

        //显示当前栏的列表，并拉取另一栏的未读数
        if (showType == 1) {
            recyclerView.setAdapter(commentAdapter);
            commentTab.setTextColor(getResources().getColor(R.color.orange_2));
            notifyTab.setTextColor(getResources().getColor(R.color.gray_3));
            loadComments();
            loadNotifyCount();
        } else {
            recyclerView.setAdapter(notifyAdapter);
            notifyTab.setTextColor(getResources().getColor(R.color.orange_2));
            commentTab.setTextColor(getResources().getColor(R.color.gray_3));
            loadNotifies();
            loadCommentCount();
        }
    }

    /**
     * Fetches the article with sectionbcount 0, parses it into ArticleBean and passes it as the
     * "article" extra to NovelsSimpleAct. The dialog is closed on all three outcomes, and errors
     * only close it.
     */
    private void openArticle(String articleId){
        // This local dialog is separate from the field, so stopRefreshing never touches it. Only
        // this request's callbacks dismiss it.
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        final LoadingDialog finalProgressDialog = loadingDialog;
        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("articleid", articleId);
        jsonObject2.put("sectionbcount", 0);

        ApiClient.sendRequest("getarticle", jsonObject2.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                finalProgressDialog.dismiss();
                ArticleBean articleBean = JSON.parseObject(data, ArticleBean.class);

                Intent intent = new Intent(MsgAct.this, NovelsSimpleAct.class);
                intent.putExtra("article", articleBean);
                startActivity(intent);
            }

            @Override
            public void onError(String error) {
                finalProgressDialog.dismiss();
            }

            @Override
            public void onFailure(String error) {
                finalProgressDialog.dismiss();
            }
        });
    }

    /**
     * Runs two requests in order: getsection, then getarticle for that section's article id. The
     * dialog stays up until the second request finishes or either one fails.
     */
    private void openSection(final Class intentClass, String sectionId){
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        final LoadingDialog finalProgressDialog = loadingDialog;

        //先拉章节详情
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sectionid", sectionId);

        ApiClient.sendRequest("getsection", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                final SectionBean sectionBean = JSON.parseObject(data, SectionBean.class);

                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("articleid", sectionBean.getArticleid());
                jsonObject2.put("sectionbcount", 0);
                ApiClient.sendRequest("getarticle", jsonObject2.toString(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String data) {
                        finalProgressDialog.dismiss();
                        ArticleBean articleBean = JSON.parseObject(data, ArticleBean.class);

                        // The target screen gets both the article and the section bean it was
                        // reached from.
                        Intent intent = new Intent(MsgAct.this, intentClass);
                        intent.putExtra("article", articleBean);
                        intent.putExtra("sectionBean", sectionBean);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(String error) {
                        finalProgressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(String error) {
                        finalProgressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onError(String error) {
                finalProgressDialog.dismiss();
            }

            @Override
            public void onFailure(String error) {
                finalProgressDialog.dismiss();
            }
        });
    }

    /**
     * 初始化回复框
     */
    private void initReplyBox() {
        TextView commit = findViewById(R.id.msg_commit);
        replyInput = findViewById(R.id.msg_reply);
        remainCount = findViewById(R.id.msg_number);
        replyLayout = findViewById(R.id.msg_llayout_reply);
        // The budget is 150 units. Characters matched by the class below cost half a unit, and all
        // others cost one.
        remainCount.setText(String.valueOf(150));//初始为150

        //监听剩余字数
        if (replyWatcher != null) {
            replyInput.removeTextChangedListener(replyWatcher);
        }
        replyWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = replyInput.getText().toString();
                // Counts the characters matched by the class as the length lost when they are all
                // removed.
                int halfCount = text.length() - text.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                //字母、数字和部分符号按半个字计算，其余字符按一个字计算
                remainCount.setText(String.valueOf((int) Math.ceil((float) 150 + (float) halfCount / 2 - text.length())));
                // Over budget, the last character is dropped and halfCount recounted until the
                // total is not negative. For example, 151 Chinese characters give -1, and one
                // removal reaches 0. setText fires this watcher again, but the text then fits and
                // nothing more is cut.
                if (150 + halfCount / 2f - text.length() < 0) {
                    while (150 + halfCount / 2f - text.length() < 0) {
                        text = text.substring(0, text.length() - 1);
                        halfCount = text.length() - text.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                    }
                    replyInput.setText(text);
                    // setText moves the cursor to the start, so it is put back at the end.
                    replyInput.setSelection(text.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        replyInput.addTextChangedListener(replyWatcher);

        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("reply_commit"));

                // The reply target is the CommentBean stored in the tag by showReplyBox.
                String inputStr = replyInput.getText().toString().trim();
                if (inputStr.isEmpty()) {
                    //为空时提示，不回复
                    UIWidgetUtil.showToast(MsgAct.this, getString(R.string.comment_reply_alert));
                } else {
                    publishComment(inputStr, (CommentBean)replyInput.getTag());
                }
                // The box closes in both cases, but the typed text stays in the field.
                hideReplyBox();
            }
        });
    }

    /**
     * 显示回复框
     */
    private void showReplyBox(CommentBean comment) {
        // Guards calls made before initReplyBox has found the views.
        if (replyLayout == null) return;

        replyLayout.setVisibility(View.VISIBLE);
        replyInput.setFocusable(true);
        replyInput.setFocusableInTouchMode(true);
        replyInput.requestFocus();
        replyInput.setHint(String.format(getString(R.string.comment_reply_hint1), comment.getNickname()));
        // The tag carries the comment being answered until the commit button reads it.
        replyInput.setTag(comment);
        UIWidgetUtil.showKeyboard(replyInput, this);
    }

    //隐藏回复框
    final void hideReplyBox() {
        // Calling it while the box is already hidden or not yet built does nothing.
        if (replyLayout != null && replyLayout.getVisibility() == View.VISIBLE) {
            replyInput.clearFocus();
            replyLayout.setVisibility(View.GONE);
            UIWidgetUtil.hideKeyboard(replyInput, this);
        }
    }

    private void publishComment(String content, CommentBean commentBean){
        JSONObject jsonObject = new JSONObject();
        // The reply goes to the same object as the comment, with that comment's type, and links to
        // its id.
        jsonObject.put("objectid", commentBean.getObjectid());
        jsonObject.put("commenttype", commentBean.getObjecttype());
        jsonObject.put("linkcomment", commentBean.getCommentid());
        jsonObject.put("content", content);

        ApiClient.sendRequest("publishcomment", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                //提示成功
                UIWidgetUtil.showToast(MsgAct.this,
                        getString(R.string.comment_reply_suc));
                // The input is cleared only on success. On error or failure the box is reopened
                // for the same comment with the text still there, so the user can send again.
                replyInput.setText("");

                //提示得分
                UIWidgetUtil.showScoreDialog(self(),
                        AppUtils2.ScoreAction.SCORE_PUBLISH_COMMENT.getScore());
            }

            @Override
            public void onError(String error) {
                showReplyBox(commentBean);
            }

            @Override
            public void onFailure(String error) {
                showReplyBox(commentBean);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the box and keyboard whenever the screen leaves the foreground.
        hideReplyBox();
    }

    private void initHeader() {
        //左上角返回
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //标题
        TextView captionTitle = (TextView) findViewById(R.id.caption_title);
        captionTitle.setText(getResources().getString(R.string.msg_title));

        setupLeftBar();
    }

    @Override
    public void onBackPressed() {
        // Opened from MainAct, it returns unreadNotifyCount as "notifyCount", which can be -1.
        // Otherwise it starts MainAct with flags that clear activities above an existing MainAct
        // instead of stacking a new one.
        if(fromMainAct){
            Intent intent = new Intent();
            intent.putExtra("notifyCount", unreadNotifyCount);
            setResult(RESULT_OK, intent);
        }
        else{
            Intent intent = new Intent(this, MainAct.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Called on both paths, so this activity always finishes after the result is set or
        // MainAct is started.
        super.onBackPressed();
    }

    /**
     * 拉评论列表
     */
    final void loadComments() {
        JSONObject requestObject = new JSONObject();
        requestObject.put("type", 1);
        // Pages are 10 items. For example, after 20 loaded comments a load-more asks for start 20.
        requestObject.put("start", refreshLayout.isLoadingMore() ? commentOffset : 0);
        requestObject.put("limit", 10);

        ApiClient.sendRequest(
                "getnewmsglist",
                requestObject.toString(),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String data) {
                        JSONObject jsonObject = JSON.parseObject(data);
                        JSONArray jsonArray = jsonObject.getJSONArray("details");

                        // A missing "details" array leaves the list and offset unchanged. It shows
                        // the "nothing more" toast only during load-more.
                        if(jsonArray == null){
                            if(refreshLayout.isLoadingMore()){
                                UIWidgetUtil.showToast(MsgAct.this, getString(R.string.load_more_none));
                            }
                        }
                        else {
                            List<CommentBean> commentBeans = JSON.parseArray(jsonArray.toString(),
                                    CommentBean.class);
                            // Example: with offset 20, a load-more returning 7 gives 27, and a
                            // refresh returning 10 resets it to 10.
                            commentOffset = (refreshLayout.isLoadingMore() ? commentOffset : 0) + commentBeans.size();

                            if (refreshLayout.isLoadingMore()) {
                                commentAdapter.addDatas(commentBeans);
                            } else {
                                commentAdapter.setDatas(commentBeans);
                            }

                            // If the notify adapter is attached when this response arrives, the
                            // comment adapter replaces it.
                            if(recyclerView.getAdapter() instanceof MsgNotifyRycAdapter) {
                                recyclerView.setAdapter(commentAdapter);
                            }
                        }

                        // Called on every outcome so the refresh or load-more state ends and the
                        // field dialog closes.
                        stopRefreshing();
                    }

                    @Override
                    public void onError(String error) {
                        stopRefreshing();
                    }

                    @Override
                    public void onFailure(String error) {
                        stopRefreshing();
                    }
                });
    }

    /**
     * 拉通知列表
     */
    final void loadNotifies() {
        // Same flow as loadComments, but with type 2, notifyOffset and the notify adapter.
        JSONObject requestObject = new JSONObject();
        requestObject.put("type", 2);
        requestObject.put("start", refreshLayout.isLoadingMore() ? notifyOffset : 0);
        requestObject.put("limit", 10);

        ApiClient.sendRequest(
                "getnewmsglist",
                requestObject.toString(),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String data) {
                        JSONObject jsonObject = JSON.parseObject(data);
                        JSONArray jsonArray = jsonObject.getJSONArray("details");
                        if(jsonArray == null){
                            if(refreshLayout.isLoadingMore()){
                                UIWidgetUtil.showToast(MsgAct.this, getString(R.string.load_more_none));
                            }
                        }
                        else {
                            List<NotifyItem> notifyItems = JSON.parseArray(jsonArray.toString(),
                                    NotifyItem.class);
                            notifyOffset = (refreshLayout.isLoadingMore() ? notifyOffset : 0) + notifyItems.size();

                            if (refreshLayout.isLoadingMore()) {
                                notifyAdapter.addDatas(notifyItems);
                            } else {
                                notifyAdapter.setDatas(notifyItems);
                            }

                            // If the comment adapter is attached when this response arrives, the
                            // notify adapter replaces it.
                            if(recyclerView.getAdapter() instanceof CommentRycAdapter) {
                                recyclerView.setAdapter(notifyAdapter);
                            }
                        }

                        stopRefreshing();
                    }

                    @Override
                    public void onError(String error) {
                        stopRefreshing();
                    }

                    @Override
                    public void onFailure(String error) {
                        stopRefreshing();
                    }
                });
    }

    /**
     * Asks for the unread comment count. A count above zero is capped at 99 and appended in
     * full-width parentheses, so 150 shows as "（99）". Failures are ignored and leave the label
     * plain.
     */
    private void loadCommentCount(){
        JSONObject requestObject = new JSONObject();
        requestObject.put("type", 1);

        ApiClient.sendRequest("getnewmsgcount", requestObject.toString(),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String data) {
                        JSONObject jsonObject = JSON.parseObject(data);
                        Integer count = jsonObject.getInteger("count");
                        if(count != null && count > 0){
                            if(count > 99){
                                count = 99;
                            }
                            Integer finalCount = count;
                            commentTab.setText(String.valueOf(commentTab.getText() + "（" + finalCount + "）"));
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });
    }

    private void loadNotifyCount(){
        JSONObject requestObject = new JSONObject();
        requestObject.put("type", 2);

        ApiClient.sendRequest("getnewmsgcount", requestObject.toString(),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String data) {
                        JSONObject jsonObject = JSON.parseObject(data);
                        Integer count = jsonObject.getInteger("count");
                        if(count != null && count > 0){
                            // Stored before capping, so 150 unread shows "（99）" on the tab while
                            // back still reports 150.
                            unreadNotifyCount = count;
                            if(count > 99){
                                count = 99;
                            }
                            Integer finalCount = count;
                            // Appends to whatever the label shows at the time, so a label must be
                            // reset before a new count is added.
                            notifyTab.setText(String.valueOf(notifyTab.getText() + "（" + finalCount + "）"));
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });
    }
}
