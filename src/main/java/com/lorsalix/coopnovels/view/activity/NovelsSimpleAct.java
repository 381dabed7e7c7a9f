/*
 * Shows one cooperative novel's summary screen: cover, title, author foreword, tag chips, the
 * state of the section currently being written or voted on, the newest comments, and a bottom bar
 * for like, collect and comment. The ArticleBean passed in the intent is drawn at once. After
 * that, it is replaced by the server copy each time reloadArticle succeeds, and that call,
 * loadComments and the results of child screens drive every later redraw. While an article is
 * still loading a section, reloadArticle branches by write type. Type 2 goes to
 * showWritingSection, which shows who holds the section with a one-hour countdown. Type 1 goes to
 * showSections, which pages candidate sections in an auto-scrolling ViewPager. Heights are fixed
 * up by adjustLayout on first window focus and again when the loading block is hidden, and the
 * timers and scroll handler sit in fields so onDestroy can stop them.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.adapter.CommentRycAdapter;
import com.lorsalix.coopnovels.view.adapter.NovelsSimplePagerAdapter;
import com.lorsalix.coopnovels.view.customView.FlowLayout;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.EllipsizeHelper;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;
import com.umeng.socialize.UMShareAPI;
import com.zyao89.view.zloading.Z_TYPE;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NovelsSimpleAct extends BaseRefreshAct {

    /**
     * Request codes for child screens. onActivityResult uses them to choose between reloading the
     * article (100 and 101) and reloading the comments (102). They are final with constant
     * initializers, which is what lets them serve as case labels in that switch.
     */
    private final int continueWriteRequest = 100;
    private final int sectionRequest = 101;
    private final int commentRequest = 102;

    /**
     * Novel type names from the application object. The comma-separated numbers in the article's
     * tag field are indices into this list.
     */
    private List<String> tags;
    /**
     * The article on display. It starts as the intent extra and is swapped for a freshly parsed
     * object on each successful reloadArticle. It is also changed in place when a like, collect,
     * comment or view request succeeds, and it is what onBackPressed hands back as the result.
     */
    private ArticleBean article;
    private CommentRycAdapter commentAdapter;
    private SuperSwipeRefreshLayout refreshLayout;
    private EditText replyEdit;
    private LinearLayout replyLayout;
    /**
     * recentReadTxt also serves as state. Its first run of digits is read back by the detail and
     * recent-read click handlers as the one-based section to resume at.
     */
    private TextView recentReadTxt, recentUpdateTxt;

    /**
     * Gives BaseRefreshAct the pull-to-refresh layout. It stays null until initViews assigns it
     * further down that method.
     */
    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        return refreshLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_novels_simple);

        // Without the article extra nothing can be drawn, so the screen shows an error toast and
        // closes. All setup below relies on article being non-null.
        Object value = getIntent().getSerializableExtra("article");
        if (null == value) {
            UIWidgetUtil.showToast(this, getString(R.string.novels_state_err));
            finish();
        } else {
            tags = CoopApplication.getInstance().getNovelTypes();
            article = (ArticleBean) value;

            // Order matters here. initTitleBar reads the write type from article, initViews builds
            // the reply box and recent-read views that later callbacks write into, and the view
            // report needs the article id.
            initTitleBar();
            initViews();
            recordArticleView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the reply box and its keyboard whenever the screen leaves the foreground, so they
        // are not found open on return.
        hideReplyBox();
    }

    @Override
    protected void onDestroy() {
        // Stops the writer countdown and drops any queued auto-scroll messages so neither fires
        // against a destroyed screen. The fields are nulled so later null checks treat them as
        // gone.
        if (writingTimer != null) writingTimer.cancel();
        writingTimer = null;
        if (autoScrollHandler != null) autoScrollHandler.removeCallbacksAndMessages(null);
        autoScrollHandler = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When one of these screens is running, the possibly updated article is set as the result
        // for the caller. Otherwise MainAct is started with a fade before this screen finishes, so
        // the back press ends on the main screen.
        if (MainAct.isRunning || SectionAAct.isRunning || SectionBAct.isAlive) {
            Intent intent = new Intent();
            intent.putExtra("article", article);
            setResult(RESULT_OK, intent);
        } else {
            Intent intent = new Intent(this, MainAct.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        super.onBackPressed();
    }

    private void initTitleBar() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView captionTitle = (TextView) findViewById(R.id.caption_title);
        findViewById(R.id.right_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != article) {
                    // Shares with type 1, the article id, the default share icon, the title and
                    // the foreword.
                    AnalyticsHelper.onEvent(self(), makeCacheKey("share"));
                    shareWeb(1, article.getArticleid(), R.drawable.ic_share_def, article.getTitle(), article.getForeword());
                }
            }
        });

        // The caption shows the label for the write type; the novel's own title appears in the
        // body instead.
        captionTitle.setText(getString(article.getWriteTypeResId()));
        setupLeftBar();
        setRightIcon(R.mipmap.ic_share);
    }

    /**
     * Dialog shown while the article reloads after a child screen returns OK. onActivityResult,
     * reloadArticle and stopRefreshing each dismiss it and null it out.
     */
    LoadingDialog loadingDialog;

    private void initViews() {

        // The loading block appears only while the article is in the loading state and is not
        // write type 3. adjustLayout later subtracts its height.
        if (article.getStateTxtResId() == R.string.novels_loading && article.getWrite_type() != 3)
            showLoadingState();

        TextView simpleTitle = (TextView) findViewById(R.id.novel_simple_title);
        ImageView simpleCover = (ImageView) findViewById(R.id.novel_simple_cover);

        ImageView sectionAvatar = (ImageView) findViewById(R.id.novel_section_avatar);
        TextView sectionUser = (TextView) findViewById(R.id.novel_section_user);
        ((View) sectionAvatar.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("avatar"));
                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", article.getAuthorname());
                intent.putExtra("avatar", article.getHeader());
                intent.putExtra("userId", article.getAuthorid());
                startActivity(intent);
            }
        });
        TextView sectionTime = (TextView) findViewById(R.id.novel_section_createtime);
        TextView sectionContent = (TextView) findViewById(R.id.novel_section_content);

        TextView stateView = (TextView) findViewById(R.id.novel_simple_state);
        stateView.setText(article.getStateTxtResId());
        stateView.setBackgroundColor(getResources().getColor(article.getStateBgResId()));

        // An empty cover URL hides the image. Otherwise it is sized to screen width by half that
        // width, a 2:1 box: 1080 px wide gives 540 px high, the same figure adjustLayout subtracts
        // as coverHeight.
        if (TextUtils.isEmpty(article.getCover())) {
            simpleCover.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams layoutParams = simpleCover.getLayoutParams();
            layoutParams.width = AppUtils.getScreenWidth(this);
            layoutParams.height = layoutParams.width / 2;
            simpleCover.setLayoutParams(layoutParams);
            simpleCover.setScaleType(ImageView.ScaleType.CENTER_CROP);

            com.bumptech.glide.Glide.with(this)
                    .load(article.getCover())
                    .placeholder(R.mipmap.ic_launcher)
                    .into(simpleCover);
        }

        simpleTitle.setText(article.getTitle());

        com.bumptech.glide.Glide.with(this)
                .load(article.getHeader())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new BorderTransformation(this, 1, Color.parseColor("#10000000")))
                .placeholder(R.mipmap.ic_launcher_round)
                .error(R.mipmap.ic_launcher_round)
                .into(sectionAvatar);
        sectionUser.setText(article.getAuthorname());
        // Shows only the text before the first space of the creation time; a value with no space
        // is shown whole.
        sectionTime.setText(article.getCreatetime().split(" ")[0]);
        sectionContent.setText(article.getForeword());
        // Starts at three lines. adjustLayout may raise the limit to eleven once the real heights
        // are known.
        EllipsizeHelper.limitLines(sectionContent, 3);
        sectionContent.setTextSize(14);

        initReplyBox();

        TextView detailView = (TextView) findViewById(R.id.novel_simple_detail);
        // Shared by the detail button and the section block. It reads the first run of digits in
        // the recent-read text, which saveReadProgress writes as the one-based section number, and
        // passes that number minus one as a zero-based historyIndex. For example, text showing 5
        // gives historyIndex 4, and text with no digits leaves index at 0 and sends -1.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsHelper.onEvent(self(), makeCacheKey("detail"));
                String s = recentReadTxt.getText().toString();

                Pattern p = Pattern.compile("\\d+");
                Matcher m = p.matcher(s);
                int index = 0;
                if (m.find()) {
                    index = Integer.parseInt(m.group());
                }

                Intent intent = new Intent(NovelsSimpleAct.this, NovelsDetailAAct.class);
                intent.putExtra("article", article);
                intent.putExtra("fromSimpleAct", true);
                intent.putExtra("historyIndex", index - 1);
                startActivity(intent);
            }
        };
        detailView.setOnClickListener(onClickListener);
        findViewById(R.id.novel_simple_section).setOnClickListener(onClickListener);
        detailView.setTextColor(DrawableUtil.createTextColorList());
        detailView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

        refreshBottomBar();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.novel_simple_ryc_comment);
        // Nested scrolling is turned off so the comment list moves with the enclosing layout
        // rather than scrolling by itself. The argument 1 is passed to the adapter as given.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        commentAdapter = new CommentRycAdapter(1);
        recyclerView.setAdapter(commentAdapter);
        commentAdapter.setOnClickItemChildListener(new CommentRycAdapter.OnClickItemChildListener() {
            @Override
            public void onClickReply(int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("reply"));
                // Replying needs a login. The tapped comment's id becomes the reply target that
                // showReplyBox stores on the edit field.
                if (checkLogin()) {
                    CommentBean commentBean = commentAdapter.getDatas().get(position);
                    showReplyBox(position, commentBean.getCommentid());
                }

            }

            @Override
            public void onClickTitle(int position) {

            }
        });
        commentAdapter.setOnClickItemAvatarListener(new CommentRycAdapter.OnClickItemAvatarListener() {
            // Opens the commenter's profile with the name, avatar and id taken from the tapped
            // comment.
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

        View recentReadLayout = findViewById(R.id.novel_recent_read);
        ImageView recentReadIcon = (ImageView) findViewById(R.id.novel_recent_read_icon);
        View recentUpdateLayout = findViewById(R.id.novel_recent_update);
        ImageView recentUpdateIcon = (ImageView) findViewById(R.id.novel_recent_update_icon);
        recentReadIcon.setImageDrawable(DrawableUtil.createTintedDrawable(self(), R.mipmap.ic_back, getResources().getColor(R.color.blue_1)));
        recentUpdateIcon.setImageDrawable(DrawableUtil.createTintedDrawable(self(), R.mipmap.ic_back, getResources().getColor(R.color.blue_1)));

        recentReadTxt = (TextView) findViewById(R.id.novel_recent_read_txt);
        recentUpdateTxt = (TextView) findViewById(R.id.novel_recent_update_txt);

        // The latest-update number is the accepted section count plus one, so 4 accepted sections
        // shows 5. The read number starts at 1 until saveReadProgress fills in the stored history.
        recentUpdateTxt.setText(String.format(getString(R.string.novel_recent_update_fmt), String.valueOf(article.getAcceptedsectioncount() + 1)));
        recentReadTxt.setText(String.format(getString(R.string.novel_recent_read_fmt), String.valueOf(1)));

        // highlightText colours from the fifth character onward, so both strings must be formatted
        // before it is called.
        highlightText(recentUpdateTxt);
        highlightText(recentReadTxt);

        recentReadLayout.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        recentUpdateLayout.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        // Uses the same digit parsing as the detail listener above, without the analytics event.
        recentReadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = recentReadTxt.getText().toString();
                Pattern p = Pattern.compile("\\d+");
                Matcher m = p.matcher(s);
                int index = 0;
                if (m.find()) {
                    index = Integer.parseInt(m.group());
                }

                Intent intent = new Intent(NovelsSimpleAct.this, NovelsDetailAAct.class);
                intent.putExtra("article", article);
                intent.putExtra("fromSimpleAct", true);
                intent.putExtra("historyIndex", index - 1);
                startActivity(intent);
            }
        });
        recentUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no accepted sections there is nothing to jump to, so the detail screen
                // opens. Otherwise one section is fetched at zero-based offset count - 1, the last
                // accepted one: 5 accepted asks for start 4, limit 1. The first entry of the
                // returned details array then opens in SectionAAct.
                if (article.getAcceptedsectioncount() == 0) {
                    Intent intent = new Intent(NovelsSimpleAct.this, NovelsDetailAAct.class);
                    intent.putExtra("article", article);
                    intent.putExtra("fromSimpleAct", true);
                    startActivity(intent);
                } else {
                    final LoadingDialog dialog = new LoadingDialog(self());
                    dialog.show();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("articleid", article.getArticleid());
                    jsonObject.put("start", article.getAcceptedsectioncount() - 1);
                    jsonObject.put("limit", 1);
                    ApiClient.sendRequest("getarticlesections", jsonObject.toString(), new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // Each callback dismisses the dialog. Errors and failures only close
                            // it, with no message shown.
                            dialog.dismiss();
                            JSONObject responseObj = JSON.parseObject(result);
                            List<SectionBean> sections = JSON.parseArray(responseObj.getJSONArray("details").toString(), SectionBean.class);
                            Intent intent1 = new Intent(NovelsSimpleAct.this, SectionAAct.class);
                            intent1.putExtra("sectionBean", sections.get(0));
                            intent1.putExtra("articleTitle", article.getTitle());
                            startActivity(intent1);
                        }

                        @Override
                        public void onError(String msg) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onFailure(String error) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.novel_simple_rflayout);
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);
        // A pull reloads both the comments and the article, and reloadArticle's callbacks call
        // stopRefreshing to end the spinner. Once a refresh starts, the reply box is hidden.
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                loadComments();
                reloadArticle();
            }

            @Override
            public void onPullDistance(int distance) {
                super.onPullDistance(distance);
            }

            @Override
            public void onPullEnable(boolean isRefreshing) {
                super.onPullEnable(isRefreshing);
                if (isRefreshing) hideReplyBox();
            }
        });

        TextView sofaView = (TextView) findViewById(R.id.novel_simple_sofa);
        Drawable sofaIcon = DrawableUtil.createTintedDrawable(this, R.mipmap.ic_sofa, getResources().getColor(R.color.gray_1));
        // Icon shown when there are no comments, sized to 88 dp square. setCompoundDrawables draws
        // with the drawable's own bounds, so these bounds must be set first.
        sofaIcon.setBounds(0, 0, AppUtils.dpToPx(this, 88), AppUtils.dpToPx(this, 88));
        sofaView.setCompoundDrawables(null, sofaIcon, null, null);

        FlowLayout flowLayout = (FlowLayout) findViewById(R.id.novel_simple_container);
        // Tags are comma-separated indices into tags, and empty pieces such as one from a leading
        // comma are skipped. Every other piece must parse as an integer inside the list's range.
        // One analytics event is logged per chip as it is built, not on tap, and each chip opens
        // NovelTypeSearchAct with its index.
        String tag = article.getArticletags();
        for (String index : tag.split(",")) {
            if (index.isEmpty()) continue;
            AnalyticsHelper.onEvent(self(), makeCacheKey("articleTag"));
            final int tagIndex = Integer.parseInt(index);
            String novelTag = tags.get(tagIndex);

            TextView text = new TextView(this);
            // 5 dp goes to the margins and vertical padding, 10 dp to the horizontal padding of
            // each chip.
            int dp1 = AppUtils.dpToPx(this, 5);
            int dp2 = AppUtils.dpToPx(this, 10);
            FlowLayout.FlowLayoutParams layoutParams = new FlowLayout.FlowLayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, dp1, dp1, dp1);
            text.setLayoutParams(layoutParams);

            text.setPadding(dp2, dp1, dp2, dp1);
            text.setBackgroundDrawable(DrawableUtil.createAsymmetricStrokeSelector(dp1, 0, getResources().getColor(R.color.gray_1), 0, getResources().getColor(R.color.gray_1), 1));
            text.setTextColor(getResources().getColor(R.color.gray_2));
            text.setText(novelTag);
            text.setTextSize(12);

            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(self(), NovelTypeSearchAct.class);
                    intent.putExtra("searchNovelTypeIndex", Integer.parseInt(index));
                    startActivity(intent);
                }
            });
            flowLayout.addView(text);
        }
        // Article and comments are requested only after every view exists, because their callbacks
        // write straight into those views.
        reloadArticle();
        loadComments();

        // Callers can open this screen with the reply box already up for a top-level comment.
        if (getIntent().getBooleanExtra("isComment", false)) showReplyBox(-1, null);
    }

    /**
     * Colours from index 4 to the end in blue_1, so the text must be at least four characters long
     * or setSpan throws. The span is built on the plain string, so any span from an earlier call
     * is dropped.
     */
    private void highlightText(TextView textView) {
        String s = textView.getText().toString();
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        int color = getResources().getColor(R.color.blue_1);
        builder.setSpan(new ForegroundColorSpan(color), 4, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    /**
     * True until the first focus gain, so adjustLayout runs only once from here. reloadArticle
     * calls it again when the loading block is hidden.
     */
    private boolean firstFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && firstFocus) {
            firstFocus = false;
            adjustLayout();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    // Sizes the detail area to fill the screen space left by the other blocks
    private void adjustLayout() {
        // The loading block's height counts only while the article is in the loading state.
        int loadingHeight = 0;
        if (article.getStateTxtResId() == R.string.novels_loading)
            loadingHeight = findViewById(R.id.novel_simple_loading_llayout).getHeight();

        int hotHeight = findViewById(R.id.novel_simple_hot_comment).getHeight();
        int coverHeight = 0;

        if (!TextUtils.isEmpty(article.getCover())) {
            coverHeight = AppUtils.getScreenWidth(this) / 2;
        }

        int screenHeight = AppUtils.getScreenHeight(this);
        int statusHeight = AppUtils.getStatusBarHeight();

        // A fixed 42 + 50 + 2 = 94 dp is taken as the chrome above and below the content.
        int titleHeight = AppUtils.dpToPx(this, 42 + 50 + 2);
        int sectionHeight = ((View) findViewById(R.id.novel_simple_title).getParent()).getHeight();

        // Worked example: a 1920 px screen, a 72 px status bar and density 3 (chrome 282 px) leave
        // total 1566. With a 1080-wide cover (540), hot comments at 300 and the section block at
        // 400, h = 1566 - 1240 = 326 px. Without a cover, type 1 leaves loadingHeight out and
        // other types subtract it.
        int totalHeight = screenHeight - statusHeight - titleHeight;
        int h = 0;
        if (coverHeight > 0) h = totalHeight - (hotHeight + sectionHeight + coverHeight);
        else {
            if (article.getWrite_type() == 1)
                h = totalHeight - (hotHeight + sectionHeight);
            else
                h = totalHeight - (loadingHeight + hotHeight + sectionHeight);
        }
        ((View) findViewById(R.id.novel_simple_detail).getParent()).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));

        // Height 0 with weight 1 makes the section block take whatever space remains in its
        // LinearLayout parent.
        View sectionLayout = findViewById(R.id.novel_simple_section);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sectionLayout.getLayoutParams();
        layoutParams.height = 0;
        layoutParams.weight = 1;
        sectionLayout.setLayoutParams(layoutParams);

        // Clears any earlier line limits before applying a new one. Three lines are used when a
        // cover is shown or a type 2 article is loading, eleven otherwise, and type 3 looks only
        // at the cover. && binds before ||, so a type 2 loading article with no cover gets 3 and a
        // type 1 article with no cover gets 11.
        TextView txtSection = (TextView) sectionLayout.findViewById(R.id.novel_section_content);
        txtSection.setMaxLines(Integer.MAX_VALUE);
        txtSection.setMinLines(0);
        txtSection.setText(article.getForeword());
        if (article.getWrite_type() != 3) {
            if (article.getWrite_type() == 2 && article.getStateTxtResId() == R.string.novels_loading || coverHeight > 0)
                EllipsizeHelper.limitLines(txtSection, 3);
            else {
                EllipsizeHelper.limitLines(txtSection, 11);
            }
        } else {
            if (coverHeight > 0) EllipsizeHelper.limitLines(txtSection, 3);
            else EllipsizeHelper.limitLines(txtSection, 11);
        }
    }

    /**
     * Redraws the like, collect and comment counts and icons from article and rebinds their
     * listeners. It runs from initViews and after every reload, so it must give the same result
     * each time. liked and collected are 0 when not yet done; any other value shows the orange
     * selected style.
     */
    private void refreshBottomBar() {
        TextView likeText = (TextView) findViewById(R.id.novel_bottom_bar_like);
        TextView collectText = (TextView) findViewById(R.id.novel_bottom_bar_collect);
        TextView commentText = (TextView) findViewById(R.id.novel_bottom_bar_comment);

        likeText.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        collectText.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        commentText.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

        int themeColor = this.getResources().getColor(R.color.theme_color);
        int selectedColor = this.getResources().getColor(R.color.orange_2);
        int normalColor = this.getResources().getColor(R.color.gray_3);
        likeText.setCompoundDrawablesWithIntrinsicBounds(
                DrawableUtil.createTintedDrawable(this, article.getLiked() == 0 ? R.mipmap.ic_praise : R.mipmap.ic_praise1, article.getLiked() == 0 ? themeColor : selectedColor)
                , null, null, null);
        likeText.setTextColor(article.getLiked() == 0 ? normalColor : selectedColor);
        likeText.setText(AppUtils.formatWanValue(article.getLikecount()));

        collectText.setTextColor(article.getCollected() == 0 ? normalColor : selectedColor);
        collectText.setText(AppUtils.formatWanValue(article.getCollectcount()));
        collectText.setCompoundDrawablesWithIntrinsicBounds(
                DrawableUtil.createTintedDrawable(this, article.getCollected() == 0 ? R.mipmap.ic_collection_1 : R.mipmap.ic_collection_2, article.getCollected() == 0 ? themeColor : selectedColor)
                , null, null, null);

        commentText.setCompoundDrawablesWithIntrinsicBounds(
                DrawableUtil.createTintedDrawable(this, R.mipmap.ic_comment, themeColor)
                , null, null, null);
        commentText.setText(AppUtils.formatWanValue(article.getCommentcount()));

        commentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("comment"));
                Intent intent = new Intent(NovelsSimpleAct.this, CommentListAct.class);
                intent.putExtra("articleId", article.getArticleid());
                intent.putExtra("isComment", true);
                startActivityForResult(intent, commentRequest);
            }
        });
        likeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event fires only when the article is not yet liked. The request is
                // skipped if it is already liked or the login check fails, so this screen offers
                // no unlike.
                if (article.getLiked() == 0) AnalyticsHelper.onEvent(self(), makeCacheKey("like"));
                if (article.getLiked() != 0 || !checkLogin()) return;
                likeArticle();
            }
        });
        collectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (article.getCollected() == 0)
                    AnalyticsHelper.onEvent(self(), makeCacheKey("collect"));
                // Same rule as like: one collect per user, and no way to remove it from here.
                if (article.getCollected() != 0 || !checkLogin()) return;
                collectArticle();
            }
        });

        String userId = getLoginUserId();
        ImageView continuationBtn = (ImageView) findViewById(R.id.novel_simple_continuation);
        // The add button shows only for type 3 articles and only to the logged-in author; every
        // other case hides it.
        if (article.getWrite_type() == 3 && userId != null && userId.equals(article.getAuthorid())) {
            continuationBtn.setVisibility(View.VISIBLE);
            continuationBtn.setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.white_1), getResources().getColor(R.color.theme_color)));
            continuationBtn.setImageDrawable(DrawableUtil.createTintedDrawable(self(), R.mipmap.ic_add, Color.WHITE));
            continuationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.onEvent(self(), makeCacheKey("continueWrite"));
                    Intent intent = new Intent(self(), ContinueWriteBAct.class);
                    intent.putExtra("article", article);
                    startActivityForResult(intent, continueWriteRequest);
                }
            });
        } else {
            continuationBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Prompt example: with a limit of 10 sections, sectioningindex 9 gives the end message and
     * sectioningindex 3 shows section 4. Type 1 shows the continue-writing view. Other types hide
     * the empty placeholder and show novel_simple_me_loot instead.
     */
    private void showLoadingState() {
        LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.novel_simple_loading_llayout);
        loadingLayout.setVisibility(View.VISIBLE);

        TextView textView = (TextView) findViewById(R.id.novel_simple_loading_index);
        String prompt;
        if (article.getSectionlimitcount() == (article.getSectioningindex() + 1))
            prompt = getString(R.string.novels_simple_loading_end);
        else
            prompt = String.format(getString(R.string.novels_simple_loading_index), String.valueOf(article.getSectioningindex() + 1));
        textView.setText(prompt);

        TextView meView = (TextView) findViewById(R.id.novel_simple_me);
        TextView meLootView = (TextView) findViewById(R.id.novel_simple_me_loot);
        if (1 == article.getWrite_type()) {
            meView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.novels_simple_null).setVisibility(View.GONE);
            meLootView.setVisibility(View.VISIBLE);
        }

        meView.setCompoundDrawablesWithIntrinsicBounds(
                DrawableUtil.createTintedDrawable(this, R.mipmap.ic_continued, getResources().getColor(R.color.theme_color))
                , null, null, null);
        meView.setTextColor(DrawableUtil.createPressedColorList(getResources().getColor(R.color.gray_2), getResources().getColor(R.color.gray_3)));
        meView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

        meView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent before the login check, so it counts taps that end
                // at the login prompt as well.
                AnalyticsHelper.onEvent(self(), makeCacheKey("continueWrite"));
                if (checkLogin()) {
                    Intent intent = new Intent(NovelsSimpleAct.this, ContinueWriteBAct.class);
                    intent.putExtra("article", article);
                    startActivityForResult(intent, continueWriteRequest);
                }
            }
        });

        int bgColor = getResources().getColor(R.color.theme_color);
        int selectedColor = getResources().getColor(R.color.theme_color1);

        meLootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful login check, the request to write the section is made by
                // requestWriteSection.
                if (checkLogin()) requestWriteSection();
            }
        });
    }

    /**
     * Shows a spinner the user cannot cancel and sends want2write for the article. On success it
     * builds an object shaped like the server's sectioninfo, with iswriting 1, the logged-in user
     * and the returned begintime, so that showWritingSection draws this user as the current writer
     * at once. After 3000 ms it closes the spinner and opens ContinueWriteBAct with that
     * begintime. Errors and failures only close the spinner.
     */
    private void requestWriteSection() {

        final com.zyao89.view.zloading.ZLoadingDialog loadingBuilder = new com.zyao89.view.zloading.ZLoadingDialog(self());
        loadingBuilder.setCancelable(false);
        loadingBuilder.setCanceledOnTouchOutside(false);
        loadingBuilder.setLoadingBuilder(Z_TYPE.SNAKE_CIRCLE)
                .setLoadingColor(getResources().getColor(R.color.theme_color))
                .setHintTextColor(Color.WHITE)
                .setHintText(getString(R.string.novel_section_loot_alert))
                .setHintTextSize(16.0F)
                .setDialogBackgroundColor(getResources().getColor(R.color.gray_3))
                .setDurationTime(0.8f)
                .show();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("articleid", article.getArticleid());
        ApiClient.sendRequest("want2write", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // begintime is the start of this user's hold. It drives the badge countdown and is
                // also handed to the editor.
                String beginTime = JSON.parseObject(result).getString("begintime");
                JSONObject obj = new JSONObject();
                UserInfo userInfo = loadUserInfo();
                obj.put("iswriting", 1);
                obj.put("authorid", userInfo.getUserid());
                obj.put("begintime", beginTime);
                obj.put("header", userInfo.getHeader());
                obj.put("authorname", userInfo.getNickname());
                showWritingSection(obj);

                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        loadingBuilder.dismiss();
                        Intent intent = new Intent(NovelsSimpleAct.this, ContinueWriteBAct.class);
                        intent.putExtra("article", article);
                        intent.putExtra("begintime", beginTime);
                        startActivityForResult(intent, continueWriteRequest);
                    }
                }, 3000L);

            }

            @Override
            public void onError(String msg) {
                loadingBuilder.dismiss();
            }

            @Override
            public void onFailure(String error) {
                loadingBuilder.dismiss();
            }
        });
    }

    /**
     * Redraws the writing area from a sectioninfo-shaped object. It first resets what an earlier
     * call set: the prompt, the badge view, the timer and the position of novel_simple_me_loot. A
     * null object, or iswriting other than 1, stops there and leaves that view centred and
     * visible.
     */
    private void showWritingSection(JSONObject object) {
        String prompt;
        TextView textView = (TextView) findViewById(R.id.novel_simple_loading_index);

        if (article.getSectionlimitcount() == (article.getSectioningindex() + 1))
            prompt = getString(R.string.novels_simple_loading_end);
        else
            prompt = String.format(getString(R.string.novels_simple_loading_index), String.valueOf(article.getSectioningindex() + 1));
        textView.setText(prompt);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.novels_simple_vp).getParent();
        // This method appends one badge view per call to the pager's parent frame. When the frame
        // holds five children, the one at index 4 is removed so badges do not stack.
        if (frameLayout.getChildCount() == 5) frameLayout.removeViewAt(4);
        if (writingTimer != null) writingTimer.cancel();
        writingTimer = null;
        View loot = findViewById(R.id.novel_simple_me_loot);
        loot.setVisibility(View.VISIBLE);

        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) loot.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.rightMargin = 0;
        loot.setLayoutParams(layoutParams);

        if (object == null) return;
        if (object.getInteger("iswriting") != 1) return;
        final String sectionAuth = object.getString("authorid");
        final String sectionBegin = object.getString("begintime");
        final String authorName = object.getString("authorname");
        final String authorHeader = object.getString("header");

        // When the logged-in user holds the section, the button moves to the right edge with a 16
        // dp margin and reopens the editor with the same begintime. For anyone else it is hidden.
        if (getLoginUserId() != null && getLoginUserId().equals(sectionAuth)) {
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams.rightMargin = AppUtils.dpToPx(self(), 16);
            loot.setLayoutParams(layoutParams);
            loot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NovelsSimpleAct.this, ContinueWriteBAct.class);
                    intent.putExtra("article", article);
                    intent.putExtra("begintime", sectionBegin);
                    startActivityForResult(intent, continueWriteRequest);
                }
            });
        } else {
            loot.setVisibility(View.GONE);
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        // Badge with the writer's avatar, name and remaining time, centred in the frame. Tapping
        // it opens the writer's profile.
        final View itemView = inflater.inflate(R.layout.layout_novel_shape1, null);
        final FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER;
        itemView.setLayoutParams(layoutParams2);
        frameLayout.addView(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(self(), PersonCenterAct.class);
                intent.putExtra("nickName", authorName);
                intent.putExtra("avatar", authorHeader);
                intent.putExtra("userId", sectionAuth);
                startActivity(intent);
            }
        });

        ImageView imageView = (ImageView) itemView.findViewById(R.id.novel_shape1_icon);
        TextView txt = (TextView) itemView.findViewById(R.id.novel_shape1_txt);
        final TextView time = (TextView) itemView.findViewById(R.id.novel_shape1_time);
        com.bumptech.glide.Glide.with(this)
                .load(authorHeader)
                .transform(new BorderTransformation(this, 1, Color.parseColor("#10000000")))
                .placeholder(R.mipmap.ic_launcher_round)
                .into(imageView);
        txt.setText(authorName);

        long beginStamp = AppUtils.parseDateTime(sectionBegin);

        // A writer holds the section for one hour
        long limitMs = 3600000L - (System.currentTimeMillis() - beginStamp);
        // Time left is measured on the device clock against begintime. For example, a begintime 20
        // minutes ago gives 3600000 - 1200000 = 2400000 ms, which is 40 minutes.
        time.setText(String.format(getString(R.string.novel_section_cut_off), AppUtils.formatMs(limitMs)));
        // Ticks every second. On finish it removes the badge and reloads the article and comments
        // so the next state appears. The timer is kept in writingTimer so the next call or
        // onDestroy can cancel it, and it starts only when time remains; at zero or below, the
        // badge keeps its first text.
        final CountDownTimer countdownTimer = new CountDownTimer(limitMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (null == time) return;
                time.setTag(this);
                time.setText(String.format(getString(R.string.novel_section_cut_off), AppUtils.formatMs(millisUntilFinished)));
            }

            @Override
            public void onFinish() {
                if (null == time) return;
                frameLayout.removeView(itemView);
                reloadArticle();
                loadComments();
            }
        };
        writingTimer = countdownTimer;
        if (limitMs > 0) countdownTimer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the read-progress text every time the screen returns to the foreground,
        // including after any child screen closes.
        saveReadProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also passed to the share SDK, since the title bar starts shares from
        // this screen.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        // Only OK results act. The writing and section screens replace any old loading dialog with
        // a new one and reload the article, and reloadArticle or stopRefreshing later dismisses
        // that dialog. The comment screen only reloads the comments.
        if (resultCode == RESULT_OK) switch (requestCode) {
            case continueWriteRequest:
            case sectionRequest:
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    loadingDialog = null;
                }
                loadingDialog = new LoadingDialog(this);
                loadingDialog.show();
                reloadArticle();
                break;
            case commentRequest:
                loadComments();
                break;
        }
    }

    private Handler autoScrollHandler = null;
    private CountDownTimer writingTimer = null;

    /**
     * Creates the handler only; showSections sends the first message. Each message moves the pager
     * one page on and wraps from the last page to 0, so 3 pages go 0, 1, 2, 0. The page change
     * fires onPageSelected, which queues the next message 3000 ms later, so the loop runs while
     * pages keep changing. The pager is held through a SoftReference, and a cleared reference, a
     * missing adapter or a single page empties the queue and ends the loop.
     */
    public void startAutoScroll(final ViewPager viewPager) {
        final SoftReference<ViewPager> viewPagerRef = new SoftReference<>(viewPager);
        autoScrollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ViewPager vp = viewPagerRef.get();
                if (null == vp || null == vp.getAdapter()) {
                    removeCallbacksAndMessages(null);
                    return;
                }

                int size = vp.getAdapter().getCount();
                if (size > 1) {
                    int curr = vp.getCurrentItem();
                    if (curr == size - 1) {
                        vp.setCurrentItem(0);
                    } else {
                        vp.setCurrentItem(curr + 1);
                    }
                } else {
                    removeCallbacksAndMessages(null);
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Posts a type 1 comment on the article. commentId, when present, goes as linkcomment so the
     * post becomes a reply. On success the field is cleared, the local comment count rises by one,
     * the list reloads and the score dialog shows. The field is cleared only on success, so a
     * failed post keeps its text for restoreReplyBox.
     */
    private void publishComment(String comment, String commentId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectid", article.getArticleid());
        jsonObject.put("commenttype", 1);
        if (null != commentId) jsonObject.put("linkcomment", commentId);
        jsonObject.put("content", comment);
        ApiClient.sendRequest("publishcomment", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                UIWidgetUtil.showToast(NovelsSimpleAct.this, getString(R.string.comment_reply_suc));
                replyEdit.setText("");
                article.setCommentcount(article.getCommentcount() + 1);
                TextView textView = (TextView) findViewById(R.id.novel_bottom_bar_comment);
                textView.setText(AppUtils.formatWanCount(getString(R.string.novel_bottom_bar_comment), article.getCommentcount()));
                loadComments();
                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_PUBLISH_COMMENT.getScore());
            }

            @Override
            public void onError(String msg) {
                restoreReplyBox();
            }

            @Override
            public void onFailure(String error) {
                restoreReplyBox();
            }
        });
    }

    // Reopens the box with its unposted text, hint and target left as they were.
    private void restoreReplyBox() {
        replyLayout.setVisibility(View.VISIBLE);
        replyEdit.requestFocus();
        UIWidgetUtil.showKeyboard(replyEdit, this);
    }

    /**
     * Fetches up to 5 comments from offset 0. They are appended if the refresh layout is in
     * load-more mode and replace the list otherwise. A response without details leaves the list
     * and the sofa icon as they were, and errors and failures are silent.
     */
    final void loadComments() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectid", article.getArticleid());
        jsonObject.put("commenttype", 1);
        jsonObject.put("start", 0);
        jsonObject.put("limit", 5);
        ApiClient.sendRequest("getcomments", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject = JSON.parseObject(result);
                JSONArray dataArray = jsonObject.getJSONArray("details");

                if (null != dataArray) {
                    List<CommentBean> comments = JSON.parseArray(dataArray.toString(), CommentBean.class);

                    if (refreshLayout.isLoadingMore())
                        commentAdapter.addDatas(comments);
                    else
                        commentAdapter.setDatas(comments);

                    // The sofa placeholder shows only while the adapter holds no comments.
                    findViewById(R.id.novel_simple_sofa).setVisibility(commentAdapter.getDatas().isEmpty() ? View.VISIBLE : View.GONE);
                }

                // The all-comments link appears only when the article's count exceeds the 5 shown.
                // Nothing in this method hides it again.
                if (article.getCommentcount() > 5) {
                    TextView allView = (TextView) findViewById(R.id.novel_simple_comment_all);
                    allView.setVisibility(View.VISIBLE);
                    allView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
                    allView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsHelper.onEvent(self(), makeCacheKey("comment"));
                            Intent intent = new Intent(NovelsSimpleAct.this, CommentListAct.class);
                            intent.putExtra("articleId", article.getArticleid());
                            startActivityForResult(intent, commentRequest);
                        }
                    });
                }
            }

            @Override
            public void onError(String msg) {
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Wires the shared reply box. The edit field's tag carries the target comment id set by
     * showReplyBox, null for a top-level comment, and the counter starts at 150.
     */
    private void initReplyBox() {
        replyLayout = (LinearLayout) findViewById(R.id.normal_reply);
        replyEdit = (EditText) findViewById(R.id.normal_reply_content);
        final TextView replyNumber = (TextView) findViewById(R.id.normal_reply_number);
        TextView replyPublishBtn = (TextView) findViewById(R.id.normal_reply_publish);

        final float limitCount = 150f;
        replyNumber.setText(String.valueOf((int) limitCount));
        replyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Half-width characters count as half a character toward the limit
                String str = replyEdit.getText().toString();
                // The character class holds the range from '!' to '_', which covers digits,
                // upper-case letters and most ASCII punctuation, plus a-z and the listed marks.
                // Each match counts as half a character. For example, "abc" plus two CJK
                // characters is 5 long with 3 matches: enable = 150 + 1.5 = 151.5, and the counter
                // shows ceil(151.5 - 5) = 147.
                int enCount = str.length() - str.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                float enable = enCount / 2f + limitCount;
                replyNumber.setText(String.valueOf((int) Math.ceil(enable - str.length())));

                // Over the limit, characters are cut from the end one at a time, with half-width
                // ones recounted each pass, until the text fits. setText calls this watcher again
                // with the shortened text, which is then within range, and the cursor moves to the
                // end.
                if ((enable - str.length()) < 0) {
                    while ((limitCount + enCount / 2f - str.length()) < 0) {
                        str = str.substring(0, str.length() - 1);
                        enCount = str.length() - str.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                    }
                    replyEdit.setText(str);
                    replyEdit.setSelection(str.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The text is trimmed before the check, and a blank entry shows a hint toast. The box is
        // hidden in both cases; if the post then fails, restoreReplyBox reopens it.
        replyPublishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("reply_commit"));
                String txt = replyEdit.getText().toString().trim();
                if (txt.isEmpty()) {
                    UIWidgetUtil.showToast(NovelsSimpleAct.this, getString(R.string.comment_reply_alert));
                } else {
                    Object object = replyEdit.getTag();
                    publishComment(txt, object != null ? (String) object : null);
                }
                hideReplyBox();
            }
        });
    }

    /**
     * Does nothing before initReplyBox has run. Position -1 means a top-level comment with the
     * generic hint. Any other position puts that comment author's nickname in the hint and must be
     * a valid adapter index. The comment id is stored as the field's tag for the publish button to
     * read.
     */
    private void showReplyBox(int position, String commentId) {
        if (null == replyLayout) return;
        replyLayout.setVisibility(View.VISIBLE);
        replyEdit.setFocusable(true);
        replyEdit.setFocusableInTouchMode(true);
        replyEdit.requestFocus();

        if (position == -1) {
            replyEdit.setHint(getString(R.string.comment_reply_hint0));
        } else {
            CommentBean commentBean = commentAdapter.getDatas().get(position);
            replyEdit.setHint(String.format(getString(R.string.comment_reply_hint1), commentBean.getNickname()));
        }
        replyEdit.setTag(commentId);

        UIWidgetUtil.showKeyboard(replyEdit, this);
    }

    /**
     * Acts only while the box is visible, so repeated calls from onPause and pull-to-refresh have
     * no further effect.
     */
    final void hideReplyBox() {
        if (null != replyLayout && replyLayout.getVisibility() == View.VISIBLE) {
            replyEdit.clearFocus();
            replyLayout.setVisibility(View.GONE);
            UIWidgetUtil.hideKeyboard(replyEdit, this);
        }
    }

    /**
     * Draws the candidate sections of a type 1 article in the pager. nowMs is the server time from
     * the getarticle response, so the cutoff countdown does not depend on the device clock. A null
     * list resets the area to the empty placeholder and removes the adapter and the auto-scroll.
     */
    private void showSections(List<SectionBean> sections, long nowMs) {
        final LinearLayout vpIndicator = (LinearLayout) findViewById(R.id.novels_simple_vp_indicator);
        if (null == sections) {
            String prompt;
            TextView textView = (TextView) findViewById(R.id.novel_simple_loading_index);
            if (article.getSectionlimitcount() == (article.getSectioningindex() + 1))
                prompt = getString(R.string.novels_simple_loading_end);
            else
                prompt = String.format(getString(R.string.novels_simple_loading_index), String.valueOf(article.getSectioningindex() + 1));
            textView.setText(prompt);

            findViewById(R.id.novel_simple_cutoff).setVisibility(View.GONE);
            findViewById(R.id.novels_simple_null).setVisibility(View.VISIBLE);
            vpIndicator.removeAllViews();

            final ViewPager viewpager = (ViewPager) findViewById(R.id.novels_simple_vp);
            PagerAdapter adapter = viewpager.getAdapter();
            viewpager.clearOnPageChangeListeners();
            viewpager.removeAllViews();

            if (null != adapter) {
                viewpager.setAdapter(null);
                if (autoScrollHandler != null) autoScrollHandler.removeCallbacksAndMessages(null);
                autoScrollHandler = null;
            }
            return;
        }

        final TextView cutoffView = (TextView) findViewById(R.id.novel_simple_cutoff);
        cutoffView.setVisibility(View.VISIBLE);

        // The deadline is sectionstarttime plus sectionlimittime in ms. For example, a limit of
        // 7200000 with now at start + 1800000 leaves 5400000 ms, which is 90 minutes. At or past
        // the deadline, the calculating message shows instead.
        int settingMs = article.getSectionlimittime();
        long beginMs = AppUtils.parseDateTime(article.getSectionstarttime());
        long expectMs = beginMs + settingMs;
        if (nowMs - expectMs >= 0)
            cutoffView.setText(getString(R.string.novel_section_calc));
        else if (cutoffView.getTag() == null) {
            long remainMs = expectMs - nowMs;
            cutoffView.setText(String.format(getString(R.string.novel_section_cut_off), AppUtils.formatHms(remainMs)));
            CountDownTimer timer = new CountDownTimer(remainMs, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (null == cutoffView) return;
                    cutoffView.setTag(this);
                    cutoffView.setText(String.format(getString(R.string.novel_section_cut_off), AppUtils.formatHms(millisUntilFinished)));
                }

                @Override
                public void onFinish() {
                    if (null == cutoffView) return;
                    cutoffView.setText(getString(R.string.novel_section_calc));
                    cutoffView.setTag(null);
                }
            };
            timer.start();
        }

        findViewById(R.id.novels_simple_null).setVisibility(View.GONE);
        final ViewPager viewpager = (ViewPager) findViewById(R.id.novels_simple_vp);
        vpIndicator.removeAllViews();
        viewpager.removeAllViews();

        // Builds one page per section, each opening SameSectionBAct, and one 10 dp dot per page,
        // with the first dot filled.
        final List<View> views = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < sections.size(); i++) {
            final SectionBean sectionBean = sections.get(i);

            final View itemView = inflater.inflate(R.layout.layout_novel_section, null);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.onEvent(self(), makeCacheKey("sectionB"));
                    Intent intent = new Intent(NovelsSimpleAct.this, SameSectionBAct.class);
                    intent.putExtra("article", article);
                    startActivityForResult(intent, sectionRequest);
                }
            });
            ImageView sectionAvatar = (ImageView) itemView.findViewById(R.id.novel_section_avatar);
            TextView sectionContent = (TextView) itemView.findViewById(R.id.novel_section_content);
            TextView sectionTime = (TextView) itemView.findViewById(R.id.novel_section_createtime);
            TextView sectionUser = (TextView) itemView.findViewById(R.id.novel_section_user);
            TextView sectionLabel = (TextView) itemView.findViewById(R.id.novel_section_label);

            String labelStr = AppUtils.formatCountPair(this, sectionBean.getLikecount(), sectionBean.getCommentcount());
            sectionLabel.setText(labelStr);

            com.bumptech.glide.Glide.with(this)
                    .load(sectionBean.getHeader())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new BorderTransformation(this))
                    .placeholder(R.mipmap.ic_launcher_round)
                    .into(sectionAvatar);
            sectionUser.setText(sectionBean.getAuthorname());
            sectionTime.setText(AppUtils.formatRelativeTimeString(this, sectionBean.getCreatetime()));
            sectionContent.setText(sectionBean.getContent());
            sectionContent.setTextSize(14);

            views.add(itemView);

            View indicator = new View(this);
            int length = AppUtils.dpToPx(this, 10);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(length, length);
            layoutParams.rightMargin = AppUtils.dpToPx(this, 10);
            indicator.setLayoutParams(layoutParams);
            vpIndicator.addView(indicator);
            if (i == 0) indicator.setBackgroundResource(R.drawable.indicator_1);
            else indicator.setBackgroundResource(R.drawable.indicator);
        }
        // The more link is added after the dots, so the dots keep indices 0 to size - 1, the
        // indices onPageSelected uses.
        TextView moreBtn = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        moreBtn.setText(R.string.novel_section_top);
        moreBtn.setTextSize(14);
        moreBtn.setGravity(Gravity.END);
        moreBtn.setTextColor(DrawableUtil.createTextColorList());
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NovelsSimpleAct.this, SameSectionBAct.class);
                intent.putExtra("article", article);
                startActivityForResult(intent, sectionRequest);
            }
        });
        moreBtn.setLayoutParams(layoutParams);
        vpIndicator.addView(moreBtn);

        // An existing adapter is reused and given the new pages instead of being replaced.
        if (viewpager.getAdapter() == null)
            viewpager.setAdapter(new NovelsSimplePagerAdapter(views));
        else
            ((NovelsSimplePagerAdapter) viewpager.getAdapter()).setViews(views);

        // The single-element array lets the anonymous listener update the selected index. The
        // listener swaps the dot backgrounds and, while auto-scroll exists, restarts the 3000 ms
        // delay, so a manual swipe also waits a full interval.
        final int[] currIndex = {0};
        viewpager.clearOnPageChangeListeners();
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (currIndex[0] != position) {
                    vpIndicator.getChildAt(position).setBackgroundResource(R.drawable.indicator_1);
                    vpIndicator.getChildAt(currIndex[0]).setBackgroundResource(R.drawable.indicator);
                    currIndex[0] = position;
                }
                if (autoScrollHandler != null) {
                    autoScrollHandler.removeCallbacksAndMessages(null);
                    autoScrollHandler.sendEmptyMessageDelayed(0, 3000);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Auto-scroll runs only with two or more sections. Any old handler is cleared before a new
        // one starts with its first 3000 ms message.
        if (sections.size() > 1) {
            if (autoScrollHandler != null) {
                autoScrollHandler.removeCallbacksAndMessages(null);
                autoScrollHandler = null;
            }
            startAutoScroll(viewpager);
            autoScrollHandler.sendEmptyMessageDelayed(0, 3000);
        }
    }

    /**
     * Sends likearticle. On success the count rises by one, liked becomes 1, and the icon and text
     * turn orange in place without a reload; then the score dialog shows. Errors and failures only
     * close the dialog.
     */
    private void likeArticle() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("articleid", article.getArticleid());
        ApiClient.sendRequest("likearticle", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                article.setLikecount(article.getLikecount() + 1);
                article.setLiked(1);
                ((TextView) findViewById(R.id.novel_bottom_bar_like)).setText(AppUtils.formatWanValue(article.getLikecount()));

                int selectedColor = getResources().getColor(R.color.orange_2);
                ((TextView) findViewById(R.id.novel_bottom_bar_like)).setCompoundDrawablesWithIntrinsicBounds(
                        DrawableUtil.createTintedDrawable(NovelsSimpleAct.this, R.mipmap.ic_praise1, selectedColor)
                        , null, null, null);
                ((TextView) findViewById(R.id.novel_bottom_bar_like)).setTextColor(selectedColor);

                dialog.dismiss();
                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_LIKE.getScore());
            }

            @Override
            public void onError(String msg) {
                dialog.dismiss();
            }

            @Override
            public void onFailure(String error) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Works like likeArticle for collections: on success it adds one to the local collect count,
     * sets collected to 1 and restyles the button, and on any failure it only closes the dialog.
     */
    private void collectArticle() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("articleid", article.getArticleid());
        ApiClient.sendRequest("addcollection", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                article.setCollectcount(article.getCollectcount() + 1);
                article.setCollected(1);
                TextView textView = ((TextView) findViewById(R.id.novel_bottom_bar_collect));
                textView.setText(AppUtils.formatWanValue(article.getCollectcount()));

                int selectedColor = getResources().getColor(R.color.orange_2);
                textView.setTextColor(selectedColor);
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        DrawableUtil.createTintedDrawable(NovelsSimpleAct.this, R.mipmap.ic_collection_2, selectedColor)
                        , null, null, null);

                dialog.dismiss();
                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_COLLECT.getScore());
            }

            @Override
            public void onError(String msg) {
                dialog.dismiss();
            }

            @Override
            public void onFailure(String error) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reports the view once when the screen is created. Success only increments the local view
     * count; failures are ignored.
     */
    private void recordArticleView() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("articleid", article.getArticleid());
        ApiClient.sendRequest("viewarticle", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                article.setViews(article.getViews() + 1);
            }

            @Override
            public void onError(String msg) {
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * sectionbcount is chosen from the article as it stood before this request: 3 when loading and
     * type 1, 0 otherwise. On success article is replaced by the parsed response, so every later
     * read sees the new state.
     */
    final void reloadArticle() {
        int getSections = article.getStateTxtResId() == R.string.novels_loading && article.getWrite_type() == 1 ? 3 : 0;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("articleid", article.getArticleid());
        jsonObject.put("sectionbcount", getSections);
        ApiClient.sendRequest("getarticle", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                article = JSON.parseObject(result, ArticleBean.class);
                if (article.getStateTxtResId() == R.string.novels_loading) {
                    JSONObject object = JSON.parseObject(result);
                    if (article.getWrite_type() == 2) {
                        String s = object.getString("sectioninfo");
                        if (TextUtils.isEmpty(s)) showWritingSection(null);
                        else showWritingSection(JSONObject.parseObject(s));
                    } else if (article.getWrite_type() == 1) {
                        // The sections array is read under the key "sectoins" as given. If it is
                        // absent, null is passed on, which empties the pager.
                        JSONArray jsonArray = object.getJSONArray("sectoins");
                        if (null != jsonArray) {
                            List<SectionBean> sections = jsonArray.toJavaList(SectionBean.class);
                            showSections(sections, AppUtils.parseDateTime(object.getString("time")));
                        } else {
                            showSections(null, AppUtils.parseDateTime(object.getString("time")));
                        }
                    }
                } else {
                    // Once the loading state ends, auto-scroll stops, the state label is redrawn
                    // and any return dialog is closed.
                    if (autoScrollHandler != null) autoScrollHandler.removeCallbacksAndMessages(null);
                    autoScrollHandler = null;
                    TextView stateTxt = (TextView) findViewById(R.id.novel_simple_state);
                    stateTxt.setText(article.getStateTxtResId());
                    stateTxt.setBackgroundColor(getResources().getColor(article.getStateBgResId()));

                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // The layout listener is added before the block is hidden, so adjustLayout
                    // runs on the layout pass that follows, with the block's height gone. The
                    // listener removes itself so it runs once, using the older removal method
                    // before API 16.
                    final View loadingLayout = findViewById(R.id.novel_simple_loading_llayout);
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT >= 16)
                                    loadingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                else
                                    loadingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                adjustLayout();
                            }
                        });
                        loadingLayout.setVisibility(View.GONE);
                    }
                }

                // These steps run after every successful reload, whether the article is loading or
                // not.
                refreshBottomBar();
                recentUpdateTxt.setText(String.format(getString(R.string.novel_recent_update_fmt), String.valueOf(article.getAcceptedsectioncount() + 1)));
                highlightText(recentUpdateTxt);
                stopRefreshing();
            }

            @Override
            public void onError(String msg) {
                stopRefreshing();
            }

            @Override
            public void onFailure(String error) {
                stopRefreshing();
            }
        });
    }

    @Override
    protected void stopRefreshing() {
        super.stopRefreshing();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Runs off the main thread after a 500 ms pause, and logged-out users are stored under id
     * "-1". A missing history row is created with section index 0. The text shows the stored index
     * plus one when that index is above 0, else 1, so a stored 4 shows 5. The row found before the
     * insert decides this, so a first visit shows 1. Exceptions are printed, and the text stays as
     * it was.
     */
    private void saveReadProgress() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(500);
                    CacheDatabase cacheDatabase = CacheDatabase.getInstance();
                    cacheDatabase.init();
                    String userId = getLoginUserId();
                    if (null == userId) userId = "-1";
                    final HistoryItem history = cacheDatabase.getHistoryByArticle(userId, article.getArticleid());

                    if (null == history) {
                        HistoryItem newHistory = new HistoryItem();
                        newHistory.setSectionIndex(0);
                        newHistory.setState(article.getState());
                        newHistory.setType(article.getType());
                        newHistory.setTitle(article.getTitle());
                        newHistory.setArticlecreatetime(article.getCreatetime());
                        newHistory.setArticleid(article.getArticleid());
                        newHistory.setAuthorheader(article.getHeader());
                        newHistory.setAuthorname(article.getAuthorname());
                        newHistory.setAuthorid(article.getAuthorid());
                        newHistory.setHisCover(TextUtils.isEmpty(article.getCover()) ? "" : article.getCover());
                        newHistory.setLastreadtime(String.valueOf(System.currentTimeMillis()));
                        newHistory.setUserid(userId);
                        cacheDatabase.createHistory(newHistory);
                    }

                    // The cache database is released before the UI update is posted, so it is not
                    // held while the main thread runs.
                    cacheDatabase.release();

                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            // The text update goes through postTask because this code runs on the
                            // background thread.
                            recentReadTxt.setText(String.format(getString(R.string.novel_recent_read_fmt), String.valueOf((history != null && history.getSectionIndex() > 0) ? history.getSectionIndex() + 1 : 1)));
                            highlightText(recentReadTxt);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
