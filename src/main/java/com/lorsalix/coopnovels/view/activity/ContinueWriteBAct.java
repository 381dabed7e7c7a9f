/*
 * Lets a user write the next section of an article, edit an existing section, or resume a saved
 * draft, and then publish or save the text through ApiClient. onCreate picks the mode from the
 * launch extras and sets the length limits. initViews then wires the editor, the live counter, the
 * optional one-hour countdown and the panel showing the previous section. The counter label is
 * shared state: the text watcher writes it, and publish and onImportResult read it back to judge
 * length. Text can also come from a picked document or from a PC editor reached by QR scan; both
 * paths end in applyImportedText. Unpublished new text is stored as a local draft on back press or
 * on stop.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.crypto.Base64Codec;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.DocumentTextReader;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.io.Serializable;
import java.util.List;

/**
 * 续写或编辑段落
 */
public class ContinueWriteBAct extends BaseAct {

    //请求码
    private final int requestImport = 104;
    /**
     * Both request codes are final fields initialized with literals, which makes them constant
     * variables; that is what lets onActivityResult use them as case labels, with requestImport
     * routing to document import and requestScan to the scanner result.
     */
    private final int requestScan = 105;

    private EditText contentEdit;
    private TextView numberText;
    private TextView timeText;
    private TextView typeText;
    /**
     * Becomes true only when the user confirms the ending type in showTypeDialog, and false again
     * when they pick the continue type; publish sends it as applyfinish 1 or 0.
     */
    private boolean applyFinish = false;
    /**
     * Kept in a field so every place that sets text programmatically can detach it first and
     * reattach it afterwards.
     */
    private TextWatcher textWatcher;
    /**
     * Created only in time-limited mode with more than a second left; onDestroy cancels it.
     */
    private CountDownTimer timer;

    /**
     * Bounds on the weighted length that publish checks; maxCount also seeds the counter and caps
     * typing and import. A write type of 3 raises them to 500 and 4000.
     */
    private int minCount = 15;
    private int maxCount = 3000;
    /**
     * The article being continued; in draft mode it is a fresh ArticleBean given only the draft's
     * article id, title and section index, and in edit mode it stays null.
     */
    private ArticleBean section;
    /**
     * Non-null means edit mode: the type switch, countdown and draft saving are skipped, and
     * publish goes to saveEditedSection instead of publishsection.
     */
    private SectionBean editingSection;
    /**
     * Set when launched from a draft, and replaced by a new bean every time saveDraft runs;
     * onBackPressed returns whichever bean is current.
     */
    private DraftBean draft;

    /**
     * Shared between the document import in onActivityResult and the trimming path in
     * applyImportedText, so each can dismiss or replace the other's dialog; other requests use
     * local dialogs.
     */
    private LoadingDialog loadingDialog;
    /**
     * Created on demand both when picking and when the result arrives, so the result path works
     * even if this instance never ran the pick path.
     */
    private DocumentTextReader importHelper;

    /**
     * Its tag doubles as a busy flag for the previous-section toggle: null means idle, anything
     * else means a request or slide animation is in progress.
     */
    private TextView lastContentText;
    /**
     * Arrow inside the toggle row; it is rotated 180 degrees while the previous-section panel is
     * open.
     */
    private ImageView lastImage;

    //排版前的文字
    private String formatSource = "";

    //返回时是否已处理草稿
    private boolean draftSaved = false;

    /**
     * Three launch modes are told apart by extras, checked in the order article, editSection,
     * draftsBean; the first present wins, and with none the activity closes with an error toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_continue_write_b);

        // Write type: 2 enables the one-hour limit and 3 widens the length bounds; any other value
        // keeps the defaults.
        int novel_shape;

        Intent intent = getIntent();
        Serializable articleBean = intent.getSerializableExtra("article");
        Serializable draftBean = intent.getSerializableExtra("draftsBean");
        Serializable sectionBean = intent.getSerializableExtra("editSection");

        if (articleBean == null && draftBean == null && sectionBean == null) {
            UIWidgetUtil.showToast(this, getString(R.string.novels_state_err));
            finish();
            return;
        }

        if (articleBean != null) {
            section = (ArticleBean) articleBean;
            novel_shape = section.getWrite_type();
            if (novel_shape == 2) {  //限时
                // The begintime extra is turned into milliseconds by AppUtils.parseDateTime and
                // becomes the start of the countdown.
                beginTime = AppUtils.parseDateTime(intent.getStringExtra("begintime"));
            }
            // 加载草稿
            loadDraft();
        } else if (sectionBean != null) {   //编辑段落
            editingSection = (SectionBean) sectionBean;
            // Edit mode takes the type from the novel_shape extra, defaulting to 1; a type of 3
            // still widens the bounds here, while the countdown is skipped because editingSection
            // is set.
            novel_shape = intent.getIntExtra("novel_shape", 1);
        } else {  //草稿
            section = new ArticleBean();
            draft = (DraftBean) draftBean;
            // otherInfo is the format saveDraft writes: the type alone, or type and begin time
            // joined by a bar. Example: "3" gives type 3, "2|5000" gives type 2 with beginTime
            // 5000; empty text or an unparsable first part gives type 1.
            String otherInfo = draft.getOtherInfo();
            if(TextUtils.isEmpty(otherInfo)) {
                novel_shape = 1;
            } else {
                String[] splits = otherInfo.split("\\|");
                try {
                    novel_shape = Integer.parseInt(splits[0]);
                } catch (Exception e) {
                    novel_shape = 1;
                }

                if(novel_shape == 2)
                {
                    beginTime = Long.parseLong(splits[1]);
                }
            }

            // Only id, title and index are copied, so the foreword and section limit count are not
            // filled in; the end-section check therefore skips draft mode and the previous-section
            // panel fetches the foreword from the server.
            section.setArticleid(draft.getArticleId());
            section.setTitle(draft.getTitle());
            section.setSectioningindex(draft.getSectionIndex());
        }

        //类型3限制字数500~4000
        this.writeType = novel_shape;
        if (novel_shape == 3) {
            minCount = 500;
            maxCount = 4000;
        }

        initTitleBar();
        initViews();
    }

    /**
     * Wires every control; the order at the end matters, since the watcher is attached before
     * draft or section text is loaded, which makes the counter reflect the loaded text.
     */
    private void initViews() {
        //剩余字数
        numberText = (TextView) findViewById(R.id.continue_write_b_number);
        typeText = (TextView) findViewById(R.id.continue_write_b_type);
        //输入内容
        contentEdit = (EditText) findViewById(R.id.continue_write_b_content);
        timeText = (TextView) findViewById(R.id.continue_write_b_time);
        lastImage = (ImageView) findViewById(R.id.continue_write_b_last);
        //排版
        final TextView formatButton = (TextView) findViewById(R.id.continue_write_b_format);
        formatButton.setOnClickListener(new View.OnClickListener() {
            // The watcher is detached around the swap so the programmatic setText is not treated
            // as a user edit, which would reset the button and clear formatSource; the counter
            // stays right because formatting only adds newlines and full-width spaces, which the
            // count strips.
            @Override
            public void onClick(View v) {
                //去除内容编辑监听
                contentEdit.removeTextChangedListener(textWatcher);

                // An empty formatSource means the text on screen is unformatted, so the tap
                // formats; otherwise it restores the saved original.
                if (TextUtils.isEmpty(formatSource)) {
                    //进行排版
                    String origin = contentEdit.getText().toString();
                    // Whitespace-only text is left alone and the button keeps its format state.
                    if (stripWhitespace(origin).length() > 0) {
                        // indentParagraphs also stores the original text in formatSource, which is
                        // what enables the restore branch.
                        contentEdit.setText(indentParagraphs(origin));
                        contentEdit.setSelection(contentEdit.getText().length());
                        formatButton.setText(getResources().getString(R.string.publish_format_back));
                        formatButton.setBackgroundResource(R.drawable.radius_bg_orange);
                    }
                } else {
                    //恢复
                    contentEdit.setText(formatSource);
                    // Clearing it returns the button to format mode for the next tap.
                    formatSource = "";
                    formatButton.setText(getResources().getString(R.string.publish_format));
                    formatButton.setBackgroundResource(R.drawable.radius_bg_theme);
                }

                //加上内容编辑监听
                contentEdit.addTextChangedListener(textWatcher);
            }
        });

        lastContentText = (TextView) findViewById(R.id.continue_write_b_last_content);
        // Lets long previous-section text scroll inside the TextView itself.
        lastContentText.setMovementMethod(ScrollingMovementMethod.getInstance());

        //设置背景
        View parent = (View) lastImage.getParent();
        // The arrow's parent row is the tap target for showing and hiding the previous section.
        parent.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

        int imgNormalColor = getResources().getColor(R.color.gray_3);
        // The back icon tinted gray serves as the arrow that the show and hide animations rotate.
        Drawable tintedDrawable = DrawableUtil.createTintedDrawable(self(), R.mipmap.ic_back, imgNormalColor);
        lastImage.setImageDrawable(tintedDrawable);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set to 1 at once so repeated taps are ignored until an animation end
                // or a failed request clears it again.
                if (lastContentText.getTag() == null) {
                    String content = lastContentText.getText().toString();

                    lastContentText.setTag(1);

                    //查看上一段内容
                    if (!TextUtils.isEmpty(content)) {
                        // Text already loaded means no request is needed; the panel's visibility
                        // decides whether this tap shows or hides it.
                        View lastContentRoot = (View) lastContentText.getParent();
                        if(lastContentRoot.getVisibility() == View.VISIBLE) {
                            hideLastContent();
                        }else {
                            showLastContent();
                        }
                    } else {
                        // Below zero (sectioningindex 0 or 1) the article foreword is shown
                        // instead of a section. Example: sectioningindex 4 asks for one section
                        // starting at 2. In edit mode there is no article: the edited section's
                        // index takes the place of sectioningindex.
                        final int lastSectionIndex = (section != null ? section.getSectioningindex() : editingSection.getIndex()) - 2;
                        //显示上一段
                        if (lastSectionIndex < 0) {
                            // A foreword carried by the article is shown directly; in edit and
                            // draft mode it is requested instead.
                            if (section != null && !TextUtils.isEmpty(section.getForeword())) {
                                lastContentText.setText(section.getForeword());
                                showLastContent();
                            } else {
                                //请求序言
                                JSONObject jsonObject = new JSONObject();
                                // The getarticle request carries the article id from whichever
                                // bean is set; only the foreword field of the parsed reply is
                                // used.
                                if (editingSection != null)
                                    jsonObject.put("articleid", editingSection.getArticleid());
                                else
                                    jsonObject.put("articleid", section.getArticleid());
                                jsonObject.put("sectionbcount", 0);
                                ApiClient.sendRequest("getarticle", jsonObject.toString(), new ApiClient.ResponseCallback() {
                                    @Override
                                    public void onSuccess(String response) {
                                        ArticleBean articleBean = JSON.parseObject(response, ArticleBean.class);
                                        lastContentText.setText(articleBean.getForeword());
                                        showLastContent();
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // Clearing the busy tag on error or failure lets the user
                                        // tap again to retry.
                                        lastContentText.setTag(null);
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                        lastContentText.setTag(null);
                                    }
                                });
                            }
                        } else {
                            // Asks getarticlesections for exactly one section starting at
                            // lastSectionIndex and shows the content of the first entry in the
                            // details array.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("articleid", section != null ? section.getArticleid() : editingSection.getArticleid());
                            jsonObject.put("start", lastSectionIndex);
                            jsonObject.put("limit", 1);
                            ApiClient.sendRequest("getarticlesections", jsonObject.toString(), new ApiClient.ResponseCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    JSONObject jsonObject = JSON.parseObject(response);
                                    JSONArray details = jsonObject.getJSONArray("details");
                                    List<SectionBean> sectionBeans = JSON.parseArray(details.toString(), SectionBean.class);
                                    //设置上一段内容
                                    String content = sectionBeans.get(0).getContent();
                                    lastContentText.setText(content);
                                    //显示上一段
                                    showLastContent();
                                }

                                @Override
                                public void onError(String error) {
                                    lastContentText.setTag(null);
                                }

                                @Override
                                public void onFailure(String msg) {
                                    lastContentText.setTag(null);
                                }
                            });
                        }

                    }
                }
            }
        });

        //编辑pc
        findViewById(R.id.continue_write_b_edit_pc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the user ticks the ignore box in showPcEditDialog, this button skips the
                // dialog and opens the scanner directly.
                boolean ignore = PrefsHelper.getInstance().getBoolean("ignorePcEditAlert", false);
                if (ignore)
                    openScanPage();
                else
                    showPcEditDialog();
            }
        });

        //导入
        findViewById(R.id.continue_write_b_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same event key is logged for the tap and, with a confirm or cancel label,
                // for the dialog choice.
                AnalyticsHelper.onEvent(self(), makeCacheKey("import"));
                UIWidgetUtil.showNormalDialog(self(), getString(R.string.publish_import_alert), null, new UIWidgetUtil.ConfirmListener(){
                    @Override
                    public void onConfirm() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("import"), "confirm");
                        if (importHelper == null)
                            importHelper = new DocumentTextReader();
                        // The picker is started with requestImport, and the chosen document's text
                        // comes back through onActivityResult.
                        importHelper.pickDocument(self(), requestImport);
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("import"), "cancel");
                    }
                });
            }
        });

        //发表倒计时，限时一小时
        if (writeType == 2 && editingSection == null) {
            // Remaining time is one hour minus the time since beginTime. Example: a begin time 20
            // minutes ago gives 3,600,000 − 1,200,000 = 2,400,000 ms, a 40-minute countdown.
            long remaining = 3600000L - (System.currentTimeMillis() - beginTime);
            // One second or less is treated as already expired; the label then shows the timeout
            // text, which publish checks.
            if (remaining > 1000) {
                timeText.setText(String.format(getString(R.string.novel_section_count_down), AppUtils.formatMs(remaining)));
                // Ticks once per second, reformatting the remaining milliseconds into the
                // countdown label.
                timer = new CountDownTimer(remaining, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (timeText != null)
                            timeText.setText(String.format(getString(R.string.novel_section_count_down), AppUtils.formatMs(millisUntilFinished)));
                    }

                    @Override
                    public void onFinish() {
                        // The timeout text set here is what publish compares against to refuse
                        // late submissions.
                        if (timeText != null)
                            timeText.setText(R.string.timeout);
                    }
                };
                timer.start();
            } else
                timeText.setText(R.string.timeout);
        } else
            timeText.setVisibility(View.GONE);

        // A counter equal to maxCount means nothing countable has been written yet.
        numberText.setText(String.valueOf(maxCount));

        //为输入监听
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counting rule: whitespace is stripped, and each character matched by the class
                // counts half (integer halved). Remaining = maxCount + matched/2 − length.
                // Example: maxCount 3000 and 100 stripped characters of which 40 match gives 3000
                // + 20 − 100 = 2920.
                String srcText = contentEdit.getText().toString();
                String content = stripWhitespace(srcText);
                // Matches are counted as the length lost when every matching character is deleted.
                int letterCount = content.length() - content.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                numberText.setText(String.valueOf((int) Math.ceil(maxCount + letterCount / 2 - content.length())));
                // Over the limit, characters are cut from the end of the raw text until the
                // remaining count is no longer negative; trailing whitespace does not lower the
                // count, so the loop keeps cutting past it. Example: 3005 unmatched characters
                // with maxCount 3000 loses its last five and shows 0.
                if (maxCount + letterCount / 2 - content.length() < 0) {
                    do {
                        srcText = srcText.substring(0, srcText.length() - 1);
                        content = stripWhitespace(srcText);
                        letterCount = content.length() - content.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                    } while (maxCount + letterCount / 2 - content.length() < 0);
                    // This setText re-enters the watcher, but the text is now within the limit, so
                    // the nested call only recounts.
                    contentEdit.setText(srcText);
                    contentEdit.setSelection(srcText.length());
                    numberText.setText(String.valueOf((int) Math.ceil(maxCount + letterCount / 2 - content.length())));
                }

                // Any edit made while formatted text is shown drops the restore option, because
                // the stored original no longer matches what is on screen.
                if (formatButton.getText().toString().equals(getResources().getString(R.string.publish_format_back))) {
                    formatButton.setText(getResources().getString(R.string.publish_format));
                    formatButton.setBackgroundResource(R.drawable.radius_bg_theme);
                    formatSource = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // Attached before the draft or section text is loaded below, so the counter and trimming
        // apply to that text.
        contentEdit.addTextChangedListener(textWatcher);

        if (editingSection == null) {  //新写一段
            // When the next index equals the section limit, this is the final section: hint and
            // type show the ending and the type switch is not wired; draft mode skips this check.
            if (draft == null && section.getSectioningindex() + 1 == section.getSectionlimitcount()) {
                contentEdit.setHint(getString(R.string.section_continue_write_hint_end));
                typeText.setText(getString(R.string.section_end));
            } else {
                // Shows the 1-based section number, sectioningindex + 1.
                contentEdit.setHint(String.format(getString(R.string.section_continue_write_hint), String.valueOf((section).getSectioningindex() + 1)));
                //written_type切换
                typeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTypeDialog();
                    }
                });
            }

            // A draft passed in the intent is loaded directly; the article path fills the editor
            // through loadDraft instead.
            if (draft != null) {
                //草稿
                String content = draft.getContent();
                contentEdit.setText(content);
                contentEdit.setSelection(content.length());
            }
        } else {  //编辑原段落
            // Edit mode hides the type switch and loads the section's current text for changing.
            typeText.setVisibility(View.GONE);
            String content = editingSection.getContent();
            contentEdit.setText(content);
            contentEdit.setSelection(content.length());
        }

        //显示输入法
        UIWidgetUtil.showKeyboard(contentEdit, this);
    }

    /**
     * Set once in onCreate; 2 turns on the countdown and timeout check, and the value is stored in
     * a draft's otherInfo.
     */
    private int writeType;

    /**
     * Sets a title matching the mode, with 1-based section numbers, and wires the back and publish
     * buttons.
     */
    private void initTitleBar() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through onBackPressed keeps panel closing and draft saving the same for
                // the title arrow and the system back key.
                onBackPressed();
            }
        });

        TextView titleTextView = (TextView) findViewById(R.id.caption_title);
        if (editingSection == null) {  //新写一段
            // Same final-section condition as in initViews, so title and hint agree.
            if (draft == null && section.getSectioningindex() + 1 == section.getSectionlimitcount())
                titleTextView.setText(getString(R.string.section_continue_write_title_end));
            else
                titleTextView.setText(String.format(getString(R.string.section_continue_write_title), String.valueOf(section.getSectioningindex() + 1)));
        } else
            titleTextView.setText(String.format(getString(R.string.section_continue_write_title_edit), String.valueOf(editingSection.getIndex() + 1)));

        setupLeftBar();

        //设置默认的头部右边按钮的颜色
        int defaultRightTextColor = getResources().getColor(R.color.orange_2);
        int pressedRightTextColor = getResources().getColor(R.color.orange_1);

        setupRightBar(R.mipmap.ic_release, defaultRightTextColor, pressedRightTextColor);

        // Publishing is logged before validation, so the event is counted even when publish
        // refuses.
        findViewById(R.id.right_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("publish"));
                publish();
            }
        });
    }

    /**
     * Checks run in order: expired time limit, empty text, weighted length, then edit mode goes to
     * saveEditedSection and a new section gets a confirmation dialog.
     */
    private void publish() {
        String timeout = getString(R.string.timeout);
        //限时模式且已超时
        if (writeType == 2 && timeText.getText().toString().equals(timeout)) {
            UIWidgetUtil.showToast(self(), timeout);
            return;
        }

        final String content = contentEdit.getText().toString();
        // Text with only spaces, newlines or full-width spaces counts as empty.
        if (stripWhitespace(content).isEmpty()) {
            UIWidgetUtil.showToast(this, getString(R.string.comment_reply_alert));
            return;
        }

        String numberString = ((TextView) findViewById(R.id.continue_write_b_number)).getText().toString();
        // Weighted length is recovered from the counter: maxCount − remaining = length −
        // matched/2. Example: remaining 2920 with maxCount 3000 gives 80, accepted for type 1 (15
        // to 3000) but rejected for type 3 (500 to 4000).
        int current = maxCount - Integer.parseInt(numberString);
        //字数须在minCount与maxCount之间
        if (current < minCount || current > maxCount) {
            UIWidgetUtil.showToast(this, String.format(getString(R.string.publish_txt_limit_fmt), minCount, maxCount));
            return;
        }

        // Hidden before any dialog or request; the cancel branch below shows it again.
        UIWidgetUtil.hideKeyboard(contentEdit, this);

        if (editingSection != null) {
            saveEditedSection(content);
            return;
        }

        //发表
        UIWidgetUtil.showNormalDialog(this, getString(R.string.section_continue_write_publish_alert),
                new String[]{getString(R.string.section_publish), getString(R.string.cancel)}, new UIWidgetUtil.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("publish"), "confirm");
                        // The section is published at the article's current sectioningindex, with
                        // applyfinish carrying the type chosen in showTypeDialog.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("articleid", section.getArticleid());
                        jsonObject.put("index", section.getSectioningindex());
                        jsonObject.put("applyfinish", applyFinish ? 1 : 0);
                        jsonObject.put("content", content);

                        // A dialog local to this request, separate from the import dialog field.
                        final LoadingDialog loadingDialog = new LoadingDialog(self());
                        loadingDialog.show();
                        ApiClient.sendRequest("publishsection", jsonObject.toString(), new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess(final String response) {
                                loadingDialog.dismiss();
                                UIWidgetUtil.showToast(ContinueWriteBAct.this, getString(R.string.section_publish_suc));
                                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_PUBLISH_SECTION.getScore());
                                // Clearing the editor before finishing means onStop finds no text
                                // and stores no draft for a section already published.
                                contentEdit.setText("");
                                // Every outcome of the share offer, whether shared, failed,
                                // cancelled in the share sheet or declined here, sets RESULT_OK
                                // and finishes.
                                UIWidgetUtil.showShareDialog(self(),
                                        String.format(getString(R.string.share_section_fmt), section.getTitle(), section.getSectioningindex() + 1),
                                        new UIWidgetUtil.ConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                // The sectionid from the publish reply is passed to
                                                // shareWeb together with the article title and
                                                // section number.
                                                JSONObject jsonObject = JSON.parseObject(response);
                                                shareWeb(2, jsonObject.getString("sectionid"), R.drawable.ic_share_def,
                                                        section.getTitle(), String.format(getString(R.string.share_section_fmt), section.getTitle(), section.getSectioningindex() + 1), new UMShareListener() {
                                                            @Override
                                                            public void onStart(SHARE_MEDIA share_media) {
                                                            }

                                                            @Override
                                                            public void onResult(SHARE_MEDIA share_media) {
                                                                UIWidgetUtil.showToast(self(), getString(R.string.share_suc));
                                                                setResult(RESULT_OK);
                                                                finish();
                                                            }

                                                            @Override
                                                            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                                                                UIWidgetUtil.showToast(self(), getString(R.string.share_err));
                                                                if (throwable != null) {
                                                                    Logger.error("throw", "throw:" + throwable.getMessage());
                                                                }
                                                                setResult(RESULT_OK);
                                                                finish();
                                                            }

                                                            @Override
                                                            public void onCancel(SHARE_MEDIA share_media) {
                                                                UIWidgetUtil.showToast(self(), getString(R.string.share_cancel));
                                                                setResult(RESULT_OK);
                                                                finish();
                                                            }
                                                        }
                                                );
                                            }

                                            @Override
                                            public void onCancel() {
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        }
                                );
                            }

                            @Override
                            public void onError(String error) {
                                loadingDialog.dismiss();
                                // Error replies are parsed as JSON with a code and a message
                                // field; codes other than the two below only dismiss the dialog.
                                JSONObject errorObj = JSON.parseObject(error);
                                int code = errorObj.getIntValue("code");
                                // For this code the editor is cleared before finishing, so onStop
                                // saves no draft.
                                if (code == 4118) {
                                    contentEdit.setText("");
                                    finish();
                                } else if (code == 4109) {
                                    //标红返回的文字
                                    String message = errorObj.getString("message");
                                    // For this code the message is treated as a fragment of the
                                    // text and highlighted in red inside the editor.
                                    if (!TextUtils.isEmpty(message)) {
                                        highlightText(message, -1);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String msg) {
                                loadingDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("publish"), "cancel");
                        // The keyboard is shown again after 300 ms, since it was hidden before the
                        // dialog opened.
                        postTask(new AppUtils.Action() {
                            @Override
                            public void run() {
                                if (contentEdit != null)
                                    UIWidgetUtil.showKeyboard(contentEdit, ContinueWriteBAct.this);
                            }
                        }, 300L);
                    }
                });
    }

    /**
     * 显示类型切换dialog
     */
    private void showTypeDialog() {
        // The first row group holds the continue and ending items and the second holds cancel; the
        // listeners array is matched to the groups by position.
        int[][] ids = {
                {R.string.novels, R.string.section_end},
                {R.string.cancel}};
        // A one-element array lets the listeners, created first, reach the dialog that only exists
        // after showIosStyleDialog returns.
        final Dialog[] dialog = new Dialog[1];

        AdapterView.OnItemClickListener[] listeners = {
                new AdapterView.OnItemClickListener() {  //点击了第一组
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        TextView textView = (TextView) view;
                        //选中的是续写
                        if (textView.getText().toString().compareTo(getResources().getString(R.string.novels)) == 0) {
                            // Choosing the type that is already active does nothing but close the
                            // dialog.
                            if (applyFinish) {
                                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("continueType"), "continue");
                                applyFinish = false;
                                typeText.setText(R.string.novels);
                            }
                        } else if (textView.getText().toString().compareTo(getResources().getString(R.string.section_end)) == 0) { //选中的是完结
                            // Switching to the ending needs a second confirmation; applyFinish and
                            // the label change only on confirm.
                            if (!applyFinish) {
                                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("continueType"), "end");
                                UIWidgetUtil.showNormalDialog(ContinueWriteBAct.this, getString(R.string.section_end_alert), null,
                                        new UIWidgetUtil.ConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                applyFinish = true;
                                                typeText.setText(R.string.section_end);
                                                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("continueType_end"), "confirm");
                                            }

                                            @Override
                                            public void onCancel() {
                                                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("continueType_end"), "cancel");
                                            }
                                        });
                            }
                        }
                        // The type dialog closes right away, even while the ending confirmation is
                        // still open.
                        dialog[0].cancel();
                    }
                },
                new AdapterView.OnItemClickListener() {  //点击了取消
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("continueType"), "cancel");
                        dialog[0].cancel();
                    }
                }
        };

        dialog[0] = UIWidgetUtil.showIosStyleDialog(self(), ids, listeners);
    }

    /**
     * Sends the section id and new text to editsection; on success the updated bean is returned
     * under the sectionBean extra, and on error or failure only the dialog is dismissed and the
     * user stays.
     */
    private void saveEditedSection(final String content) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sectionid", editingSection.getSectionid());
        jsonObject.put("content", content);

        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        ApiClient.sendRequest("editsection", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The returned bean carries the new text, so the caller receives it directly in
                // the result.
                editingSection.setContent(content);
                Intent intent = new Intent();
                intent.putExtra("sectionBean", editingSection);
                setResult(RESULT_OK, intent);
                finish();
                loadingDialog.dismiss();
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(String msg) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The state label doubles as the panel-open marker: while it reads the back text, back
        // closes the panel and the activity stays open.
        TextView last_state = (TextView) findViewById(R.id.continue_write_b_last_state);
        if (last_state.getText().toString().equals(getString(R.string.section_continue_write_last_state_back))) {
            hideLastContent();
            return;
        }

        // Drafts exist only for new sections; edit mode leaves with no draft and no result.
        if (editingSection == null) {
            // 保存草稿
            draftSaved = true;
            String content = contentEdit.getText().toString();
            if (!stripWhitespace(content).isEmpty()) {
                saveDraft(content);
            }
            // No article extra here means the activity was opened from a draft; the current draft,
            // new if saveDraft just ran, is returned to the caller.
            if (getIntent().getSerializableExtra("article") == null) {//区分从哪儿跳转
                Intent intent = new Intent();
                intent.putExtra("draftsBean", draft);
                setResult(RESULT_OK, intent);
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // Stores a draft whenever the activity stops without a back press having already handled
        // it, provided there is non-blank text in new-section mode.
        super.onStop();

        // 保存草稿
        if (editingSection == null && !draftSaved)
        {
            String content = contentEdit.getText().toString();
            if (!stripWhitespace(content).isEmpty()) {
                saveDraft(content);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled so no tick reaches the label after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Start of the time-limited hour in milliseconds, from the begintime extra or from a draft; it
     * stays 0 otherwise.
     */
    private long beginTime = 0L;
    /**
     * Each call builds a new DraftBean stamped with the current milliseconds and replaces the
     * draft field before writing it on a separate thread with init, createDrafts and release.
     */
    private void saveDraft(String content)
    {
        draft = new DraftBean();
        draft.setTime(String.valueOf(System.currentTimeMillis()));
        draft.setArticleId(section.getArticleid());
        draft.setSectionIndex(section.getSectioningindex());
        draft.setUserId(getLoginUserId());
        draft.setContent(content);
        draft.setTitle(section.getTitle());
        // Example: type 2 with beginTime 5000 stores "2|5000", and type 3 stores "3"; onCreate
        // parses this back when the draft is reopened.
        draft.setOtherInfo(writeType + (writeType==2 ? "|"+beginTime : ""));

        UIWidgetUtil.showToast(CoopApplication.getInstance(), getString(R.string.drafts_save));

        // The database write runs on its own thread, one per save.
        new Thread() {
            @Override
            public void run() {
                CacheDatabase db = CacheDatabase.getInstance();
                db.init();
                db.createDrafts(draft);
                db.release();

                super.run();
            }
        }.start();
    }

    /**
     * 从数据库加载草稿
     */
    private void loadDraft() {
        // Looks up a stored draft for the login user, article id and section index on a worker
        // thread; if one is found, its text is handed to postTask to fill the editor.
        new Thread() {
            @Override
            public void run() {
                // 查询是否有草稿
                CacheDatabase db = CacheDatabase.getInstance();
                db.init();
                final DraftBean draftData = db.getDraft(getLoginUserId(), section.getArticleid(), section.getSectioningindex());
                db.release();

                if (draftData != null) {
                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            // Guards against the editor not being set when the posted action runs.
                            if (contentEdit != null) {
                                String content = draftData.getContent();
                                contentEdit.setText(content);
                                contentEdit.setSelection(content.length());
                            }
                        }
                    });
                }

                super.run();
            }
        }.start();
    }

    // Activity回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker or scan, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case requestImport:
                    if (importHelper == null)
                        importHelper = new DocumentTextReader();
                    // Kept in the field so the posted action can dismiss it and applyImportedText
                    // can replace it.
                    loadingDialog = new LoadingDialog(self());
                    loadingDialog.show();
                    new Thread() {
                        @Override
                        public void run() {
                            // Text extraction runs on a worker thread with twice maxCount passed
                            // to the reader; the UI update is then handed to postTask.
                            final String text = importHelper.getTextFromIntent(data, self(), maxCount * 2);
                            postTask(new AppUtils.Action() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                    // An empty result is handled in onImportResult with a toast.
                                    onImportResult(text);
                                }
                            });
                            super.run();
                        }
                    }.start();
                    break;
                case requestScan:
                    // The scanner returns its decoded text under result, which importFromPc sends
                    // as the login id.
                    Bundle extras = data.getExtras();
                    String content = extras.getString("result");
                    importFromPc(content);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 应用导入的内容
     *
     * @param text
     */
    private void applyImportedText(final String text) {
        // Uses the same weighted count as the text watcher.
        final String content = stripWhitespace(text);
        final int letterCount = content.length() - content.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
        // Over the limit, trimming runs on a worker thread behind a loading dialog, because each
        // step strips and regex-scans the whole text again.
        if (maxCount + letterCount / 2 - content.length() < 0) {
            // Any leftover import dialog is dismissed before the field gets a new one.
            if (loadingDialog != null) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                loadingDialog = null;
            }
            loadingDialog = new LoadingDialog(self());
            loadingDialog.show();
            new Thread() {
                @Override
                public void run() {
                    String trimText = text;
                    String trimContent = content;
                    int trimLetterCount = letterCount;
                    // Same cut-from-the-end loop as the watcher: one character per pass until the
                    // remaining count is non-negative.
                    while (maxCount + trimLetterCount / 2 - trimContent.length() < 0) {
                        trimText = trimText.substring(0, trimText.length() - 1);
                        trimContent = stripWhitespace(trimText);
                        trimLetterCount = trimContent.length() - trimContent.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                    }
                    final String remailText = trimText;
                    final int trimLetterCount2 = trimLetterCount;
                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            // The watcher is detached so the new text is not counted or trimmed a
                            // second time on the UI thread; the counter is set by hand instead.
                            contentEdit.removeTextChangedListener(textWatcher);
                            contentEdit.setText(remailText);
                            contentEdit.setSelection(remailText.length());
                            numberText.setText(String.valueOf((int) Math.ceil(maxCount + trimLetterCount2 / 2 - stripWhitespace(remailText).length())));
                            contentEdit.addTextChangedListener(textWatcher);
                        }
                    });
                    super.run();
                }
            }.start();
        } else {
            // Within the limit the text is applied directly with no thread or dialog.
            contentEdit.removeTextChangedListener(textWatcher);
            contentEdit.setText(text);
            contentEdit.setSelection(text.length());
            numberText.setText(String.valueOf((int) Math.ceil(maxCount + letterCount / 2 - content.length())));
            contentEdit.addTextChangedListener(textWatcher);
        }
    }

    /**
     * 处理导入的文字
     */
    private void onImportResult(final String text) {
        // Null or empty extracted text only gives a toast.
        if (TextUtils.isEmpty(text)) {
            UIWidgetUtil.showToast(self(), getString(R.string.publish_import_alert_toast));
        } else {
            // Remaining below maxCount means the editor already holds countable text, so
            // overwriting needs confirmation. Example: remaining 3000 with maxCount 3000 means
            // nothing countable is there and the import is applied without asking.
            int count = Integer.parseInt(((TextView) findViewById(R.id.continue_write_b_number)).getText().toString());
            if (count < maxCount) {
                UIWidgetUtil.showNormalDialog(self(), getString(R.string.publish_import_alert2), null, new UIWidgetUtil.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("import_cover"), "confirm");
                        applyImportedText(text);
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("import_cover"), "cancel");
                    }
                });
            } else {
                applyImportedText(text);
            }
        }
    }

    /**
     * 把指定字符变成颜色并且设置滚动到的位置
     *
     * @param word
     * @param color
     */
    private void highlightText(String word, int color) {
        // The keyboard is shown after 200 ms, whether or not the word is found.
        postTask(new AppUtils.Action() {
            @Override
            public void run() {
                UIWidgetUtil.showKeyboard(contentEdit, self());
            }
        }, 200L);

        // A color of -1 selects the red_1 resource.
        color = color == -1 ? getResources().getColor(R.color.red_1) : color;
        String string = contentEdit.getText().toString();

        // Only the first occurrence is marked; if the word is missing, the text is left untouched.
        int index = string.indexOf(word);
        if (index < 0)
            return;

        int end = index + word.length();

        // Exclusive-exclusive span bounds keep text typed right before or after the match from
        // inheriting the color.
        Spannable spannable = new SpannableStringBuilder(string);
        spannable.setSpan(new ForegroundColorSpan(color), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Detached because the characters are unchanged, so counting is not needed, and the reset
        // of the format state is avoided.
        contentEdit.removeTextChangedListener(textWatcher);
        contentEdit.setText(spannable);
        int dest = index + word.length();
        contentEdit.setSelection(dest);
        //文字不在首行时滚动
        if (index > contentEdit.getLayout().getLineEnd(0)) {
            final ScrollView sv = (ScrollView) contentEdit.getParent().getParent();
            postTask(new AppUtils.Action() {
                @Override
                public void run() {
                    sv.smoothScrollBy(0, 50);
                }
            }, 500L);
        }
        contentEdit.addTextChangedListener(textWatcher);
    }

    /**
     * 显示上一段内容
     */
    private void showLastContent() {
        // Hides the keyboard, slides the panel in from the left over 300 ms and turns the arrow
        // 180 degrees, with fillAfter keeping it turned. The state label is switched to the back
        // text that onBackPressed reads, and the busy tag is cleared when the slide ends.
        UIWidgetUtil.hideKeyboard(contentEdit, self());
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        translateAnimation.setDuration(300);
        translateAnimation.setRepeatCount(0);

        View lastContentRoot = (View) lastContentText.getParent();
        TextView textView = (TextView) findViewById(R.id.continue_write_b_last_state);
        textView.setText(getString(R.string.section_continue_write_last_state_back));
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lastContentText.setTag(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        RotateAnimation rotateAnimation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setRepeatCount(0);
        rotateAnimation.setFillAfter(true);
        lastImage.startAnimation(rotateAnimation);
        lastContentRoot.setVisibility(View.VISIBLE);
        lastContentRoot.startAnimation(translateAnimation);
    }

    /**
     * Reverse of showLastContent: the panel slides out to the left, the arrow turns back, the
     * label returns to the see text, and the keyboard returns once the slide ends.
     */
    private void hideLastContent() {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        translateAnimation.setDuration(300);
        translateAnimation.setRepeatCount(0);

        View lastContentRoot = (View) lastContentText.getParent();
        TextView textView = (TextView) findViewById(R.id.continue_write_b_last_state);
        textView.setText(getString(R.string.section_continue_write_last_state_see));
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lastContentText.setTag(null);
                UIWidgetUtil.showKeyboard(contentEdit, self());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        RotateAnimation rotateAnimation = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setRepeatCount(0);
        rotateAnimation.setFillAfter(true);
        lastImage.startAnimation(rotateAnimation);
        lastContentRoot.startAnimation(translateAnimation);
        lastContentRoot.setVisibility(View.GONE);
    }

    /**
     * 将字符串排版，便于编辑。
     *
     * @param str 排版前的文字
     * @return 排版后的文字
     */
    private String indentParagraphs(String str) {
        formatSource = str;
        StringBuilder tempStr = new StringBuilder();
        boolean isQuoted = false;

        for (int i = 0; i < str.length(); i++) {
            // index is the number of characters after position i; the look-ahead checks below use
            // it to stay within the string.
            int index = str.length() - i - 1;
            char ch = str.charAt(i);
            // Any straight or curly double quote flips the flag, so sentences inside dialogue are
            // not split.
            if (ch == '\"' || ch == '“' || ch == '”')
                isQuoted = !isQuoted;
            // The text gets a leading indent unless it already starts with a full-width space; the
            // first character itself is still copied at the bottom of the loop.
            if (i == 0 && ch != '　')
                tempStr.append("　　");
            else if (!isQuoted && ch == '\n') {
                // A newline with at least three characters after it gets an indent unless the next
                // two characters already form one; an indented newline, or one near the end, is
                // copied as is.
                if (index > 2 && !str.substring(1 + i, 3 + i).equals("　　")) {
                    tempStr.append("\n").append("　　");
                    continue;
                }
            } else if (!isQuoted && isChinesePunctuation(ch)) {
                // A sentence-end mark with at least four characters after it, not already followed
                // by newline and indent, is emitted and then followed by newline and indent. If
                // the next character is a newline, no break is added here, because that newline
                // gets its indent in the next pass.
                if (index > 3) {
                    if (!str.substring(1 + i, 4 + i).equals("\n　　")) {
                        tempStr.append(ch);
                        if (str.substring(1 + i, 2 + i).equals("\n"))
                            continue;
                        else {
                            tempStr.append("\n").append("　　");
                            continue;
                        }
                    }
                }
            }
            // Everything not consumed above, including marks within the last few characters, is
            // copied unchanged.
            tempStr.append(ch);
        }

        return tempStr.toString();
    }

    /**
     * 去除字符串空白部分（包括回车）。
     *
     * @param str 处理前的字符串
     * @return 处理后的字符串
     */
    private String stripWhitespace(String str) {
        // \s in Java regex does not match U+3000, so the full-width space is listed explicitly;
        // newlines are already covered by \s.
        return str.replaceAll("[\\s\n\\u3000]", "");
    }

    /**
     * 是否中文标点
     *
     * @param ch 要判断的字符
     * @return 是否中文标点
     */
    private boolean isChinesePunctuation(char ch) {
        // Only the full-width period, exclamation mark and question mark count as sentence ends.
        return ch == '。' || ch == '！' || ch == '？';
    }

    /**
     * pc端编辑。
     */
    private void openScanPage() {
        // The scanner gets webEditUrl as pcEditUrl, and its result returns under requestScan.
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("pcEditUrl", ApiClient.webEditUrl);
        startActivityForResult(intent, requestScan);
    }

    /**
     * The scanned id is sent as loginid; the reply's content field is Base64-decoded into a String
     * with the platform default charset. An empty editor takes the text at once; otherwise the
     * user confirms the overwrite first.
     */
    private void importFromPc(String id) {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("loginid", id);
        ApiClient.requestPcEditContent(jsonObject, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                JSONObject jsonObject = JSON.parseObject(response);
                String content = jsonObject.getString("content");
                final String text = new String(Base64Codec.decode(content));
                if (contentEdit.getText().toString().isEmpty())
                    applyImportedText(text);
                else {
                    UIWidgetUtil.showNormalDialog(self(), getString(R.string.publish_import_alert2), null, new UIWidgetUtil.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            applyImportedText(text);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(String msg) {
                loadingDialog.dismiss();
            }
        });
    }

    private void showPcEditDialog() {
        // The dialog body is inflated without a parent and later given wrap-content layout params.
        final Dialog dialog = new AppUtils.GuardedDialog(self(), R.style.NormalDialog);
        LayoutInflater layoutInflater = LayoutInflater.from(self());
        View layoutView = layoutInflater.inflate(R.layout.dialog_edit_pc, null);
        // Gives the dialog body a white background with normal rounded corners.
        layoutView.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(DrawableUtil.normalRoundRadius, Color.WHITE));
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        final TextView copyButton = (TextView) layoutView.findViewById(R.id.edit_pc_copy);
        final TextView scanButton = (TextView) layoutView.findViewById(R.id.edit_pc_scan);
        final ImageView ignoreImg = (ImageView) layoutView.findViewById(R.id.edit_pc_ignore_img);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves the copy, scan and ignore views, told apart by view id.
                switch (v.getId()) {
                    case R.id.edit_pc_copy: {
                        UIWidgetUtil.showToast(self(), getResources().getString(R.string.about_qq_copied));
                        ClipboardManager cm = (ClipboardManager) self().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the web editor URL to the clipboard so the user can open it on a
                        // PC.
                        ClipData clipData = ClipData.newPlainText("address", ApiClient.webEditUrl);
                        cm.setPrimaryClip(clipData);
                        break;
                    }
                    case R.id.edit_pc_scan: {
                        openScanPage();
                        dialog.cancel();
                        break;
                    }
                    case R.id.edit_pc_ignore: {
                        PrefsHelper prefs = PrefsHelper.getInstance();
                        // Flips the ignorePcEditAlert preference and its tick mark; once it is
                        // set, the edit-PC button goes straight to the scanner.
                        boolean ignore = prefs.getBoolean("ignorePcEditAlert", false);
                        if (!ignore) {
                            ignoreImg.setImageDrawable(DrawableUtil.createTintedDrawable(self(), R.mipmap.ic_tick, self().getResources().getColor(R.color.theme_color)));
                        } else {
                            ignoreImg.setImageDrawable(null);
                        }
                        prefs.putBoolean("ignorePcEditAlert", !ignore);
                        break;
                    }
                }
            }
        };

        // The scan button, at the bottom of the dialog, gets a pressed-state background with only
        // its bottom corners rounded.
        float cornerRadii[] = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM);
        int normalColor = getResources().getColor(R.color.white_line);
        int pressedColor = getResources().getColor(R.color.white_line2);
        scanButton.setBackgroundDrawable(DrawableUtil.createCornerColorSelector(normalColor, pressedColor, cornerRadii));
        copyButton.setOnClickListener(onClickListener);
        scanButton.setOnClickListener(onClickListener);
        layoutView.findViewById(R.id.edit_pc_ignore).setOnClickListener(onClickListener);

        dialog.setContentView(layoutView, layoutParams);
        dialog.show();
    }
}
