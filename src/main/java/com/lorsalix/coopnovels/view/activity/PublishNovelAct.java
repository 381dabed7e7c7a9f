/*
 * Lets a user write a novel's opening, with a title, a cover image and genre tags, then publish it
 * as a new article or save it as a new version of an existing one. onCreate picks one of three
 * sources for its settings: a saved draft, an article being edited, or preference extras for a new
 * novel. It then fills the views from that source. A text watcher keeps a live count of remaining
 * words, and publishing checks that count. The cover goes from the camera or gallery through a
 * cropper into a prepared local file, is uploaded when publishing, and its cloud name goes into
 * the request. Leaving with unsaved text stores a draft in the local cache database on a
 * background thread.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.util.OssClient;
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

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The activity is the click listener for the release button, import, format, cover delete and
 * preference views. Its fields carry state between dialogs, activity results and network callbacks
 * on the UI thread.
 */
public class PublishNovelAct extends BaseAct implements View.OnClickListener {

    /**
     * Preference key holding the path of the cover file most recently prepared by saveCoverFile,
     * so that the next preparation can delete the stale file.
     */
    public static final String COVER_PATH_CACHE_KEY = "COVER_PATH_CACHE_KEY";

    /**
     * The request codes below tell onActivityResult which launched activity is returning a result.
     */
    private final int REQUEST_PREFERENCES = 100;
    private final int REQUEST_TAKE_PHOTO = 101;
    private final int REQUEST_PICK_IMAGE = 102;
    private final int REQUEST_CROP = 103;
    private final int REQUEST_IMPORT = 104;
    private final int REQUEST_SCAN = 105;

    private EditText titleEdit;
    private EditText contentEdit;

    private ImageView coverView;

    /**
     * Holds either a local cover file path or, in edit mode, a cloud file name. An empty string
     * means no cover.
     */
    private String coverPath = "";

    /**
     * Set only when editing a published article. Its presence switches publishing, drafts and
     * cover handling into edit mode.
     */
    private ArticleBean articleBean;
    /**
     * Set when the activity was opened from a draft, or after saveDraft creates one.
     */
    private DraftBean draftBean;
    /**
     * Tag names as listed by the application. A tag's position in this list is the number stored
     * in drafts and sent to the server.
     */
    private List<String> tagNames;
    /**
     * Display names of the chosen genre tags. initViews and publishing need at least one entry.
     */
    private List<String> selectedTypes = new ArrayList<>();

    private DocumentTextReader imagePicker;
    private LoadingDialog loadingDialog;

    /**
     * Shape of the work. 1 shows the section time limit in the norm text, and 3 raises the word
     * limits to 500–4000.
     */
    private int writeType;
    /**
     * Time limit per section in hours. The server receives it in milliseconds.
     */
    private int sectionLimitHours;
    /**
     * Word limits for the opening text, checked in publishArticle and publishEditArticle and used
     * by the live counter.
     */
    private int minWordCount = 15;
    private int maxWordCount = 3000;

    private TextView wordCountView;
    /**
     * Toggle between formatting the content and undoing it. Its label text is also read to tell
     * which state it is in.
     */
    private TextView formatButton;
    /**
     * Content as it was before formatIndent ran. When this is non-empty the format button acts as
     * undo.
     */
    private String formatBackup = "";
    private Uri coverUri;
    /**
     * Kept in a field so that programmatic setText calls can detach and reattach it without
     * resetting the format state or recounting.
     */
    private TextWatcher contentWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_publish_novel);

        tagNames = CoopApplication.getInstance().getNovelTypes();

        Intent intent = getIntent();
        // Exactly one of the three branches below sets the tags, section limit and write type. A
        // draft takes priority over an edited article, and both take priority over plain intent
        // extras.
        Serializable serialGlobal = intent.getSerializableExtra("draftsBean");
        Serializable serialEdit = intent.getSerializableExtra("editArticle");
        if (serialGlobal != null) {
            draftBean = (DraftBean)serialGlobal;
            // Draft settings are stored by saveDraft as "10000|hours|,i,j|writeType". For example,
            // "10000|24|,0,3|1" gives 24 hours, tags 0 and 3, and write type 1.
            String[] props = draftBean.getOtherInfo().split("\\|");
            sectionLimitHours = Integer.parseInt(props[1]);
            if(props.length >= 3){
                // The tag part starts with a comma, so split yields a leading empty string, which
                // the loop skips.
                String[] types = props[2].split(",");
                for (String type : types) {
                    if (TextUtils.isEmpty(type)){
                        continue;
                    }
                    selectedTypes.add(tagNames.get(Integer.parseInt(type)));
                }
            }
            // Older drafts may lack the fourth field, and they default to write type 1.
            if (props.length == 4){
                writeType = Integer.parseInt(props[3]);
            }else{
                writeType = 1;
            }
            // A draft with no tags falls back to the first tag so that the norm text and
            // publishing always have one.
            if (selectedTypes.size() == 0) {
                selectedTypes.add(tagNames.get(0));
            }
        } else if (serialEdit != null) {
            articleBean = (ArticleBean)serialEdit;
            writeType = articleBean.getWrite_type();
            // The article stores its limit in milliseconds. For example, 86400000 / 3600000 gives
            // 24 hours.
            sectionLimitHours = articleBean.getSectionlimittime() / (60 * 60 * 1000);
            // Stored tags look like ",0,3,". Java's split drops the trailing empty string, and the
            // loop skips the leading one.
            for(String type : articleBean.getArticletags().split(",")){
                if (type.isEmpty()) {
                    continue;
                }
                selectedTypes.add(tagNames.get(Integer.parseInt(type)));
            }
        } else {
            // New novel: the settings come from the preferences screen that launched this one.
            sectionLimitHours = intent.getIntExtra("sectionNormValue", -1);
            writeType = intent.getIntExtra("novel_shape", 1);
            Collections.addAll(selectedTypes, intent.getStringArrayExtra("selectTypes"));
        }
        // Write type 3 gets a longer range, and this must happen before initViews shows
        // maxWordCount as the starting counter.
        if (writeType == 3) {
            minWordCount = 500;
            maxWordCount = 4000;
        }

        initTitleBar();
        initViews();
    }

    private void initTitleBar() {
        View left = findViewById(R.id.left_layout);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = ((TextView) findViewById(R.id.caption_title));
        title.setText(getResources().getString(R.string.publish_novel_title));

        findViewById(R.id.right_layout).setOnClickListener(this);
        setupLeftBar();
        // The right bar is the publish button, and it goes to this class's onClick under
        // R.id.right_layout.
        setupRightBar(R.mipmap.ic_release, getResources().getColor(R.color.orange_2),getResources().getColor(R.color.orange_1));
    }

    private void initViews() {
        titleEdit = (EditText) findViewById(R.id.publish_novel_title);
        contentEdit = (EditText) findViewById(R.id.publish_novel_content);
        coverView = (ImageView) findViewById(R.id.publish_novel_cover);
        findViewById(R.id.publish_novel_import).setOnClickListener(this);
        wordCountView = (TextView)findViewById(R.id.publish_novel_number);
        // With no content, the counter shows the full allowance. Publishing later recovers the
        // word count as maxWordCount minus this shown number.
        wordCountView.setText(String.valueOf(maxWordCount));

        formatButton = (TextView)findViewById(R.id.publish_novel_format);
        formatButton.setOnClickListener(this);

        TextView publishNovelNorm = ((TextView) findViewById(R.id.publish_novel_norm));

        // Builds the tag list as "a|b|c". deleteCharAt removes the trailing separator, which
        // requires selectedTypes to be non-empty.
        StringBuilder sb = new StringBuilder();

        for(String type: selectedTypes){
            sb.append(type).append("|");
        }
        sb.deleteCharAt(sb.length()-1);

        // Only write type 1 shows the section hour limit along with the tags.
        if(writeType == 1) {
            publishNovelNorm.setText(String.format(getString(R.string.publish_novel_norm), sectionLimitHours, sb.toString()));
        }else{
            publishNovelNorm.setText(sb.toString());
        }

        ImageView coverAdd = (ImageView) findViewById(R.id.publish_novel_cover_add);
        ImageView coverDel = (ImageView) findViewById(R.id.publish_novel_cover_del);

        coverAdd.setImageDrawable(DrawableUtil.createTintedDrawable(this, R.mipmap.ic_image, getResources().getColor(R.color.theme_color)));

        contentWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recounts on every change. Whitespace does not count, and characters matched by
                // the class below count as half a word. For example, with a 3000 limit, "abc你好"
                // has 5 counted characters, 3 of them half, giving 3000 + 1.5 - 5 = 2996.5, which
                // is shown as 2997.
                String content = contentEdit.getText().toString();
                String strFilter = stripWhitespace(content);
                float halfCharNum = strFilter.length() -strFilter.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                //半角字符按半个字计
                wordCountView.setText(String.valueOf((int)Math.ceil(maxWordCount + halfCharNum/2 - strFilter.length())));

                // Over the limit, characters are removed from the end of the raw text one at a
                // time until the remaining count is no longer negative. The trimmed text is then
                // written back with the caret at its end.
                if(maxWordCount + halfCharNum/2 - strFilter.length() < 0) {
                    while(maxWordCount + halfCharNum/2 - strFilter.length() < 0) {
                        content = content.substring(0, content.length() - 1);
                        strFilter = stripWhitespace(content);
                        halfCharNum = strFilter.length() - strFilter.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                    }
                    contentEdit.setText(content);
                    contentEdit.setSelection(content.length());
                    wordCountView.setText(String.valueOf((int)Math.ceil(maxWordCount + halfCharNum/2 - strFilter.length())));
                }

                // Any edit made while the button offers undo drops the backup, because restoring
                // it would discard the edit. The button returns to "format".
                if(formatButton.getText().toString().equals(getResources().getString(R.string.publish_format_back))){
                    formatButton.setText(getResources().getString(R.string.publish_format));
                    formatButton.setBackgroundResource(R.drawable.radius_bg_theme);
                    formatBackup = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        contentEdit.addTextChangedListener(contentWatcher);

        // Restores a draft's content, title and cover. Setting the content fires the watcher, so
        // the counter reflects the draft.
        if (draftBean != null) {
            if (!draftBean.getContent().isEmpty()) {
                contentEdit.setText(draftBean.getContent());
                contentEdit.setSelection(draftBean.getContent().length());
            }
            if (!draftBean.getTitle().isEmpty()) {
                titleEdit.setText(draftBean.getTitle());
                titleEdit.setSelection(draftBean.getTitle().length());
            }
            if(!TextUtils.isEmpty(draftBean.getCover())) {
                coverPath = draftBean.getCover();
                // Prepares a shareable URI for the draft's cover file so the camera or cropper can
                // reuse it. toContentUri also creates the file if it is missing.
                coverUri = toContentUri(new File(coverPath));
                // The cover image sits in a container that starts hidden when there is no cover.
                if (((View) coverView.getParent()).getVisibility() == View.GONE) {
                    ((View) coverView.getParent()).setVisibility(View.VISIBLE);
                }
                coverView.setImageBitmap(BitmapFactory.decodeFile(coverPath));
            }
        } else if(articleBean != null){
            titleEdit.setText(articleBean.getTitle());
            // In edit mode the foreword is the editable text. Its cover is loaded from the
            // network, and coverPath keeps its cloud name, which lets publishing detect whether it
            // changed.
            String content = articleBean.getForeword();
            contentEdit.setText(content);
            titleEdit.setSelection(articleBean.getTitle().length());
            if (!TextUtils.isEmpty(articleBean.getCover())){
                if(((View)coverView.getParent()).getVisibility() == View.GONE){
                    ((View)coverView.getParent()).setVisibility(View.VISIBLE);
                }
                Glide.with(self()).load(articleBean.getCover()).placeholder(R.drawable.gradient_item).into(coverView);
                coverPath = articleBean.getCover();
            }
        }

        ((View)coverAdd.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("cover"));
                showCoverDialog();
            }
        });

        // Editing on a computer: the scanner opens directly if the user has switched off the
        // explanation dialog, and otherwise the dialog is shown first.
        findViewById(R.id.publish_novel_edit_pc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefsHelper prefs = PrefsHelper.getInstance();
                if (prefs.getBoolean("ignorePcEditAlert", false)) {
                    openScanner();
                } else {
                    showPcEditDialog();
                }
            }
        });

        coverDel.setOnClickListener(this);

        // An article already published keeps its tags and limits, so the preferences screen is
        // only reachable for new novels.
        if(articleBean == null){
            publishNovelNorm.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_layout:
                // Edit mode saves at once without a confirmation dialog. New novels first ask for
                // confirmation.
                if(articleBean != null) {
                    final LoadingDialog loadingDialog = new LoadingDialog(this);
                    loadingDialog.show();
                    // Upload only when the cover differs from the one already on the article. A
                    // zero-length file means the camera or cropper never wrote into the file that
                    // toContentUri created in advance. In that case the empty file is removed and
                    // the article keeps its old cover. No file at all means coverPath is the cloud
                    // name of a cover uploaded by an earlier tap, which is sent as it is.
                    if (!TextUtils.isEmpty(coverPath) && !coverPath.equals(articleBean.getCover())){
                        File file = new File(coverPath);
                        if(file.exists() && file.length() >0){
                            uploadCover(loadingDialog);
                        }else{
                            if (file.exists()) {
                                file.delete();
                                coverPath = articleBean.getCover();
                                coverUri = null;
                            }
                            publishEditArticle(loadingDialog);
                        }
                    } else {
                        publishEditArticle(loadingDialog);
                    }
                } else {
                    AnalyticsHelper.onEvent(self(), makeCacheKey("publish"));
                    UIWidgetUtil.showNormalDialog(this, getResources().getString(R.string.publish_novel_alert), new String[]{getResources().getString(R.string.publish_novel), getResources().getString(R.string.cancel)}, new UIWidgetUtil.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("publish"), "confirm");
                            final LoadingDialog loadingDialog = new LoadingDialog(PublishNovelAct.this);
                            loadingDialog.show();
                            // A zero-length file means the prepared cover was never written by the
                            // camera or cropper. It is deleted, and the article is published
                            // without a cover.
                            if (!TextUtils.isEmpty(coverPath)) {
                                File file = new File(coverPath);
                                if (file.exists() && file.length() > 0) {
                                    uploadCover(loadingDialog);
                                } else {
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    coverPath = "";
                                    coverUri = null;
                                    publishArticle(null, loadingDialog);
                                }
                            } else {
                                publishArticle(null, loadingDialog);
                            }
                        }

                        @Override
                        public void onCancel() {
                            AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("publish"), "cancel");
                        }
                    });
                }
                break;
            case R.id.publish_novel_cover_del:
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("cover"), "del");
                ((View)v.getParent()).setVisibility(View.GONE);
                coverView.setImageDrawable(null);
                coverView.refreshDrawableState();
                coverPath = "";
                break;
            case R.id.publish_novel_norm:
                AnalyticsHelper.onEvent(self(), makeCacheKey("preference"));
                // Current settings are passed in so the preferences screen opens with them. The
                // result arrives under REQUEST_PREFERENCES.
                Intent intent = new Intent(this, PublishNovelPreferencesAct.class);
                intent.putExtra("formPublishNovelAct", true);
                intent.putExtra("sectionNormValue", sectionLimitHours);
                intent.putExtra("novel_shape", writeType);
                intent.putExtra("selectTypes", selectedTypes.toArray(new String[1]));
                startActivityForResult(intent, REQUEST_PREFERENCES);
                break;
            case R.id.publish_novel_import:
                AnalyticsHelper.onEvent(self(), makeCacheKey("import"));
                UIWidgetUtil.showNormalDialog(self(), getString(R.string.publish_import_alert), null, new UIWidgetUtil.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("import"), "confirm");
                        // 选择要导入的文档
                        if (imagePicker == null) {
                            imagePicker = new DocumentTextReader();
                        }
                        imagePicker.pickDocument(self(), REQUEST_IMPORT);
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("import"), "cancel");
                    }
                });
                break;
            case R.id.publish_novel_format:
                // The watcher is detached so that setting the formatted text does not immediately
                // reset the button and drop the backup.
                contentEdit.removeTextChangedListener(contentWatcher);
                // No backup means the text is unformatted, so it is formatted. formatIndent stores
                // the backup. Content that is blank once whitespace is stripped is left alone.
                if(TextUtils.isEmpty(formatBackup)){
                    String content = contentEdit.getText().toString();
                    if(stripWhitespace(content).length() > 0){
                        contentEdit.setText(formatIndent(content));
                        contentEdit.setSelection(contentEdit.getText().length());
                        formatButton.setText(getResources().getString(R.string.publish_format_back));
                        formatButton.setBackgroundResource(R.drawable.radius_bg_orange);
                    }
                }else{
                    // Undo restores the text from before formatting and returns the button to its
                    // format state.
                    contentEdit.setText(formatBackup);
                    formatBackup = "";
                    formatButton.setText(getResources().getString(R.string.publish_format));
                    formatButton.setBackgroundResource(R.drawable.radius_bg_theme);
                }
                contentEdit.addTextChangedListener(contentWatcher);
                break;
        }
    }

    /**
     * Publishes a new article. coverString is the cloud name of an uploaded cover or null. The
     * loading dialog is dismissed on every path, including failed validation.
     */
    private void publishArticle(final String coverString, final LoadingDialog loadingDialog) {
        final String loadTitle = titleEdit.getText().toString();
        final String loadContent = contentEdit.getText().toString();

        if (stripWhitespace(loadTitle).isEmpty()) {
            UIWidgetUtil.showToast(this, getString(R.string.publish_novel_alert_title));
            loadingDialog.dismiss();
            return;
        }

        if (stripWhitespace(loadContent).isEmpty()) {
            UIWidgetUtil.showToast(this, getString(R.string.publish_novel_alert_content));
            loadingDialog.dismiss();
            return;
        }

        // The word count is recovered from the counter text. For example, a 3000 limit showing
        // 2997 gives 3 words, which is below the default minimum of 15, so the toast appears.
        String currentNum = ((TextView)findViewById(R.id.publish_novel_number)).getText().toString();

        int wordCount = maxWordCount - Integer.parseInt(currentNum);

        if (wordCount < minWordCount || wordCount > maxWordCount) {
            UIWidgetUtil.showToast(this, String.format(getString(R.string.publish_txt_limit_fmt), minWordCount, maxWordCount));
            loadingDialog.dismiss();
            return;
        }

        // Tags are sent as their positions in tagNames, wrapped in commas. For example, tags 0 and
        // 3 become ",0,3,", the form onCreate parses back for edited articles.
        StringBuilder typeSB = new StringBuilder();

        for(String type:selectedTypes){
            typeSB.append(",").append(tagNames.indexOf(type));
        }

        typeSB.append(",");

        JSONObject jsonBody = new JSONObject();

        jsonBody.put("title", loadTitle);
        jsonBody.put("type", 1);
        jsonBody.put("write_type",writeType);
        jsonBody.put("articletags", typeSB.toString());
        jsonBody.put("foreword", loadContent);
        jsonBody.put("sectionlimitcount", 10000);
        // Hours become milliseconds. For example, 24 becomes 86400000.
        jsonBody.put("sectionlimittime", sectionLimitHours * 60 * 60 * 1000);

        if (!TextUtils.isEmpty(coverString)) {
            jsonBody.put("cover", coverString);
        }

        ApiClient.sendRequest("publisharticle", jsonBody.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(final String result) {
                // On success the cached cover key is cleared so saveCoverFile will not delete the
                // file of the cover just published.
                loadingDialog.dismiss();
                UIWidgetUtil.showToast(PublishNovelAct.this, getString(R.string.publish_novel_suc));
                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_PUBLISH_ARTICLE.getScore());

                if (!TextUtils.isEmpty(coverPath)) {
                    PrefsHelper.getInstance().remove(COVER_PATH_CACHE_KEY);
                    coverPath = "";
                    coverUri = null;
                }

                // RESULT_OK tells the draft list that launched this screen that the draft was
                // published.
                if (draftBean != null) {
                    setResult(RESULT_OK);
                }

                // Clearing both fields makes onDestroy find nothing to save, so no draft is
                // created for text that was published.
                titleEdit.setText("");
                contentEdit.setText("");

                UIWidgetUtil.showShareDialog(self(), String.format(getString(R.string.share_article_fmt), loadTitle), new UIWidgetUtil.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The article id for the share link is read from the server's JSON result.
                        // Every share outcome, and declining to share, closes the screen.
                        shareWeb(
                                1,
                                JSON.parseObject(result).getString("articleid"),
                                R.drawable.ic_share_def,
                                loadTitle,
                                String.format(getString(R.string.share_article_fmt), loadTitle),
                                new UMShareListener(){
                                    @Override
                                    public void onStart(SHARE_MEDIA share_media) {
                                    }

                                    @Override
                                    public void onResult(SHARE_MEDIA share_media) {
                                        UIWidgetUtil.showToast(self(), getString(R.string.share_suc));
                                        finish();
                                    }

                                    @Override
                                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                                        UIWidgetUtil.showToast(self(), getString(R.string.share_err));
                                        if (throwable != null) {
                                            Logger.error("throw", "throw:" + throwable.getMessage());
                                        }
                                        finish();
                                    }

                                    @Override
                                    public void onCancel(SHARE_MEDIA share_media) {
                                        UIWidgetUtil.showToast(self(), getString(R.string.share_cancel));
                                        finish();
                                    }
                                }
                        );
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                UIWidgetUtil.showToast(PublishNovelAct.this, getString(R.string.publish_novel_err));
                // On failure the uploaded cover's cloud name is passed to ApiClient.downloadFile
                // with no callback.
                ApiClient.downloadFile(coverString, (OssClient.OssCallback) null);
                loadingDialog.dismiss();

                try {
                    JSONObject error = JSON.parseObject(errorMsg);
                    // Error code 4109 carries, in its message, the piece of content to point out.
                    // That text is highlighted in the editor.
                    if (error.getIntValue("code") == 4109) {
                        String errMsg = error.getString("message");
                        if (!TextUtils.isEmpty(errMsg)) {
                            highlightError(errMsg, -1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String requestUrl) {
                UIWidgetUtil.showToast(PublishNovelAct.this, getString(R.string.publish_novel_err));
                ApiClient.downloadFile(coverString, (OssClient.OssCallback) null);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Colours the first occurrence of errMsg in the content, moves the caret after it and shows
     * the keyboard. A color of -1 selects the default red.
     */
    private void highlightError(String errMsg, int color) {
        postTask(new AppUtils.Action() {
            @Override
            public void run() {
                UIWidgetUtil.showKeyboard(contentEdit, self());
            }
        }, 200L);

        color = color == -1 ? getResources().getColor(R.color.red_1) : color;

        String content = contentEdit.getText().toString();
        int idx = content.indexOf(errMsg);
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        style.setSpan(new ForegroundColorSpan(color), idx, idx + errMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The watcher is detached so replacing the text with the styled copy does not reset the
        // format state or recount.
        contentEdit.removeTextChangedListener(contentWatcher);
        contentEdit.setText(style);
        contentEdit.setSelection(idx + errMsg.length());

        // When the match begins after the end of the first laid-out line, the surrounding
        // ScrollView, two parents up, is scrolled a little after a delay. This relies on that
        // layout nesting.
        int lineEnd = contentEdit.getLayout().getLineEnd(0);
        if (idx > lineEnd) {
            final ScrollView scrollParent = (ScrollView)contentEdit.getParent().getParent();
            postTask(new AppUtils.Action() {
                @Override
                public void run() {
                    scrollParent.smoothScrollBy(0, 50);
                }
            }, 500L);
        }

        contentEdit.addTextChangedListener(contentWatcher);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are processed here, and cancellations clean up cover files in
        // the branch below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PREFERENCES:
                    if(data != null) {
                        // The preferences screen returns the section limit and tags, and the norm
                        // text is rebuilt exactly as in initViews.
                        sectionLimitHours = data.getIntExtra("sectionNormValue", -1);
                        selectedTypes.clear();
                        Collections.addAll(selectedTypes, data.getStringArrayExtra("selectTypes"));
                        StringBuilder sb = new StringBuilder();

                        for (String type : selectedTypes) {
                            sb.append(type).append("|");
                        }
                        sb.deleteCharAt(sb.length() - 1);

                        TextView publishNovelNorm = ((TextView) findViewById(R.id.publish_novel_norm));
                        if(writeType == 1) {
                            publishNovelNorm.setText(String.format(getString(R.string.publish_novel_norm), sectionLimitHours, sb.toString()));
                        }else{
                            publishNovelNorm.setText(sb.toString());
                        }
                    }
                    break;
                case REQUEST_TAKE_PHOTO:
                    // The camera wrote into coverUri. That same URI is passed directly as the
                    // source and, with imgSave false, also as the crop output, so the crop
                    // overwrites the photo.
                    cropImage(true, coverUri, 600, 600, false);
                    break;
                case REQUEST_PICK_IMAGE:
                    // A gallery image is passed with the first argument false so cropImage
                    // resolves it to a file path. imgSave true sends the crop output to the
                    // coverPath file.
                    cropImage(false, data.getData(), 600, 600, true);
                    break;
                case REQUEST_CROP:
                    if(((View)coverView.getParent()).getVisibility() == View.GONE) {
                        ((View)coverView.getParent()).setVisibility(View.VISIBLE);
                    }
                    // A pending network load of the article's old cover is cleared so that it
                    // cannot replace the newly cropped bitmap.
                    if (articleBean != null && !TextUtils.isEmpty(articleBean.getCover())) {
                        Glide.clear(coverView);
                    }
                    coverView.setImageDrawable(null);
                    coverView.refreshDrawableState();
                    coverView.setImageBitmap(BitmapFactory.decodeFile(coverPath));
                    break;
                case REQUEST_IMPORT:
                    if (imagePicker == null) {
                        imagePicker = new DocumentTextReader();
                    }

                    // The loading dialog is kept in the field so the background read can close it
                    // from the posted task.
                    loadingDialog = new LoadingDialog(self());
                    loadingDialog.show();

                    final Intent retData = data;
                    Thread getText = new Thread() {
                        @Override
                        public void run() {
                            // The document is read off the UI thread, passing twice maxWordCount
                            // to the reader. The view updates are posted back to the UI thread
                            // through postTask.
                            final String text = imagePicker.getTextFromIntent(retData, self(), maxWordCount * 2);
                            postTask(new AppUtils.Action() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                    confirmImport(text);
                                }
                            });
                            super.run();
                        }
                    };
                    getText.start();
                    break;
                case REQUEST_SCAN:
                    // The scanner returns the code it read under "result", which is used as the
                    // login id for fetching computer-edited content.
                    fetchPcEditContent(data.getExtras().getString("result"));
                    break;
             }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                case REQUEST_PICK_IMAGE:
                case REQUEST_CROP:
                    if (!coverPath.isEmpty()) {
                        File file = new File(coverPath);
                        // Only a file that really existed is deleted. In edit mode, coverPath may
                        // be a remote name with no local file; then nothing changes and the
                        // current cover stays. The camera and gallery write nothing when
                        // cancelled, so a file holding a picture there is the cover a new article
                        // already had and reused, and it stays too.
                        if (file.exists() && (requestCode == REQUEST_CROP || file.length() == 0) && file.delete()) {
                            coverUri = null;
                            ((View)coverView.getParent()).setVisibility(View.GONE);
                            coverView.setImageDrawable(null);
                            coverView.refreshDrawableState();
                            coverPath = "";
                            // Edit mode with a published cover: after the failed local replacement
                            // is removed, the article's original cover is shown again and its
                            // cloud name restored.
                            if (articleBean == null || TextUtils.isEmpty(articleBean.getCover())) {
                                break;
                            }
                            ((View)coverView.getParent()).setVisibility(View.VISIBLE);
                            Glide.with(self()).load(articleBean.getCover()).placeholder(R.drawable.gradient_item).into(coverView);
                            coverPath = articleBean.getCover();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Uploads the local cover under a unique name of user id plus random id. Both callbacks post
     * back to the UI thread before touching views or fields.
     */
    private void uploadCover(final LoadingDialog loadingDialog) {
        String fileName = getLoginUserId() + "_" + AppUtils.generateUuid() + ".jpg";
        ApiClient.uploadImage(ApiClient.ImageType.COVER, coverPath, fileName, new OssClient.OssCallback() {
            @Override
            public void onUploaded(final String strCloudFileName) {
                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        String tag = "TAG";
                        Logger.error(tag, "上传图片成功 strCloudFileName = " + strCloudFileName);
                        if (articleBean == null) {
                            publishArticle(strCloudFileName, loadingDialog);
                        } else {
                            // In edit mode the cloud name replaces the local path.
                            // publishEditArticle then sends it, and a retry after a failed save
                            // finds no local file and sends the name without uploading again.
                            coverPath = strCloudFileName;
                            publishEditArticle(loadingDialog);
                        }
                    }
                });
            }

            @Override
            public void onUploadFailed() {
                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        if (articleBean == null) {
                            UIWidgetUtil.showToast(PublishNovelAct.this, getString(R.string.publish_novel_err));
                        } else {
                            UIWidgetUtil.showToast(PublishNovelAct.this, getString(R.string.novel_edit_err));
                        }
                        // A failed upload ends the operation here, and neither publish request is
                        // sent.
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onListed(List<OssClient.ObjectEntry> files) {
            }

            @Override
            public void onDeleted(boolean success) {
            }

            @Override
            public void onHeadObject(boolean success, OssClient.ObjectEntry fileInfo) {
            }

            @Override
            public boolean onProgress(long current, long total) {
                return false;
            }

            @Override
            public void onDownloaded() {
            }

            @Override
            public void onDownloadFailed() {
            }

            @Override
            public void onListFailed() {
            }

            @Override
            public void onDeleteFailed() {
            }

            @Override
            public void onCopied() {
            }

            @Override
            public void onCopyFailed() {
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    /**
     * Set once onBackPressed has handled draft saving, so that onDestroy does not save or delete a
     * second time.
     */
    boolean draftSaveSkipped = false;
    @Override
    public void onBackPressed() {
        // Only new novels get drafts. Leaving edit mode discards unsaved changes.
        if (articleBean == null) {
            draftSaveSkipped = true;
            String loadContent = contentEdit.getText().toString();
            String loadTitle = titleEdit.getText().toString();

            // Any non-blank title or content is saved as a draft and handed back to the caller.
            // Otherwise an orphan cover file with nothing to attach to is deleted.
            if (!stripWhitespace(loadContent).isEmpty() || !stripWhitespace(loadTitle).isEmpty()) {
                saveDraft();
                Intent intent = new Intent();
                intent.putExtra("draftsBean", draftBean);
                setResult(RESULT_OK, intent);
            } else if (!coverPath.isEmpty()) {
                PrefsHelper.getInstance().remove(COVER_PATH_CACHE_KEY);
                File file = new File(coverPath);
                if (file.exists() && file.delete()) {
                    coverUri = null;
                }
                coverPath = "";
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Covers exits that bypass onBackPressed. Here a draft is saved only if none was loaded or
        // created earlier.
        if (!draftSaveSkipped && articleBean == null) {
            String loadContent = contentEdit.getText().toString();
            String loadTitle = titleEdit.getText().toString();

            if (!stripWhitespace(loadContent).isEmpty() || !stripWhitespace(loadTitle).isEmpty()) {
                if (draftBean == null) {
                    saveDraft();
                }
            } else if (!coverPath.isEmpty()) {
                PrefsHelper.getInstance().remove(COVER_PATH_CACHE_KEY);
                File file = new File(coverPath);
                if (file.exists() && file.delete()) {
                    coverUri = null;
                }
                coverPath = "";
            }
        }
        super.onDestroy();
    }

    private void showCoverDialog() {
        // One group with the take and choose buttons, then one with cancel, matching the listener
        // array below.
        int[][] btnText = new int[][]{{R.string.photo_take, R.string.photo_choose}, {R.string.cancel}};
        // A one-element array lets the listeners reach the dialog, which exists only after
        // showIosStyleDialog returns.
        final Dialog[] dialogs = new Dialog[1];
        dialogs[0] = UIWidgetUtil.showIosStyleDialog(this, btnText, new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A new novel reuses its prepared cover file if it has one. Edit mode always
                // prepares a fresh file, because coverPath may be the article's cloud name.
                if (articleBean == null) {
                    if(TextUtils.isEmpty(coverPath)){
                        saveCoverFile(AppUtils2.PHOTO_DIR, UUID.randomUUID().getLeastSignificantBits() + ".jpg");
                    }
                } else {
                    saveCoverFile(AppUtils2.PHOTO_DIR, UUID.randomUUID().getLeastSignificantBits() + ".jpg");
                }
                TextView btn = (TextView) view;
                // The action is chosen by comparing the clicked view's text with the button
                // labels.
                if (btn.getText().toString().compareTo(getResources().getString(R.string.photo_take)) == 0) {
                    AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("cover"), "take");
                    takePhoto();
                } else if (btn.getText().toString().compareTo(getResources().getString(R.string.photo_choose)) == 0) {
                    AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("cover"), "gallery");
                    pickImage();
                }
                dialogs[0].cancel();
            }
        }, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("cover"), "cancel");
                dialogs[0].cancel();
            }
        }});
    }

    protected void takePhoto() {
        Intent intent = new Intent();
        intent.setAction("android.media.action.IMAGE_CAPTURE");
        // The camera writes the full photo into the prepared file, reached through a URI other
        // apps can be granted access to.
        coverUri = toContentUri(new File(coverPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, coverUri);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    protected void pickImage() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.PICK");
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Starts the system crop action for a square image of outputX by outputY. isgallery true
     * passes data as it is, and false resolves it through a file path first. imgSave chooses
     * whether output goes to the coverPath file or back into data.
     */
    protected void cropImage(boolean isgallery, Uri data, int outputX, int outputY, boolean imgSave) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!isgallery) {
            // The picked URI is turned into a file path and then into a URI this app can grant
            // access to; one with no file path behind it goes to the cropper as it is.
            String picked = getPathFromUri(data);
            intent.setDataAndType(picked == null ? data : toContentUri(new File(picked)), "image/*");
        } else {
            intent.setDataAndType(data, "image/*");
        }
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // we need a file uri
        coverUri = Uri.fromFile(new File(coverPath));
        if (imgSave) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, coverUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, data);
        }
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection

        // A chooser lets the user pick among the installed apps that handle the crop action.
        Intent wrapperIntent = Intent.createChooser(intent, getResources().getString(R.string.photo_choose_crop_tool));
        startActivityForResult(wrapperIntent, REQUEST_CROP);
    }

    /**
     * Makes fileName under path the current cover and creates it empty via toContentUri. coverPath
     * is a plain concatenation, so path must end with a separator for it to name the same file.
     * The file previously recorded under the cache key is deleted, and "-1" marks that none is
     * recorded.
     */
    public void saveCoverFile(String path, String fileName) {
        File file = new File(path, fileName);
        coverPath = path + fileName;
        coverUri = toContentUri(file);
        PrefsHelper prefs = PrefsHelper.getInstance();
        String oldCoverPath = prefs.getString(COVER_PATH_CACHE_KEY, "-1");
        if (!oldCoverPath.equals("-1")) {
            File oldCoverFile = new File(oldCoverPath);
            if (oldCoverFile.exists()) {
                oldCoverFile.delete();
            }
        }
        prefs.putString(COVER_PATH_CACHE_KEY, coverPath);
    }

    /**
     * Creates the file empty if it is missing, so the camera or cropper has a target. Returns a
     * file URI before Android N and a FileProvider content URI after. Returns null when
     * createNewFile reports false.
     */
    private Uri toContentUri(File file) {
        boolean bRet = true;
        if (!file.exists()) {
            try {
                bRet = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(bRet) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                return Uri.fromFile(file);

            return FileProvider.getUriForFile(this, "com.lorsalix.coopnovels.provider", file);
        }
        return null;
    }

    /**
     * Resolves a URI to a file path on disk. File URIs and URIs with no scheme give their path,
     * and content URIs give the media DATA column. Any other scheme, or a row without that column,
     * gives null.
     */
    public String getPathFromUri(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (uri == null) {
                return null;
            }
            String scheme = uri.getScheme();
            String data = null;
            if (scheme == null)
                data = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                data = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            data = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
            return data;

        } else {
            // Before KitKat the DATA column is read directly through a managed query.
            Cursor cursor = managedQuery(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column);
        }
    }

    /**
     * Copies the current title, content, settings and cover into the draft bean, creating it and
     * its timestamp on the first save. The bean is then written to the cache database.
     */
    private void saveDraft() {
        String loadContent = contentEdit.getText().toString();
        String loadTitle = titleEdit.getText().toString();

        if (draftBean == null) {
            draftBean = new DraftBean();
            draftBean.setTime(String.valueOf(System.currentTimeMillis()));
        }

        // A draft always restarts at section 0 and belongs to the logged-in user.
        draftBean.setSectionIndex(0);
        draftBean.setUserId(getLoginUserId());
        draftBean.setContent(loadContent);
        draftBean.setTitle(loadTitle);

        StringBuilder typeSB = new StringBuilder();

        for(String type:selectedTypes){
            typeSB.append(",").append(tagNames.indexOf(type));
        }

        // Same layout onCreate parses. For example, 24 hours, tags 0 and 3, and type 1 give
        // "10000|24|,0,3|1".
        draftBean.setOtherInfo(String.valueOf(10000) + "|" + String.valueOf(sectionLimitHours) + "|" + typeSB.toString() + "|" + writeType);
        UIWidgetUtil.showToast(CoopApplication.getInstance(), getString(R.string.drafts_save));

        // An empty path saves a cover the user removed as removed.
        draftBean.setCover(coverPath);
        if(!coverPath.isEmpty()){
            // The draft now holds the file, so saveCoverFile must not delete it as a stale cover.
            PrefsHelper.getInstance().remove(COVER_PATH_CACHE_KEY);
        }

        // The database write runs on its own thread in init, create, release order. The toast
        // above is shown before this write happens.
        new Thread() {
            @Override
            public void run() {
                CacheDatabase db = CacheDatabase.getInstance();
                db.init();
                db.createDrafts(draftBean);
                db.release();
                super.run();
            }
        }.start();
    }

    /**
     * Saves the edited title, foreword and cover of an existing article, with the same blank and
     * word-count checks as publishArticle. Tags and limits are not sent.
     */
    private void publishEditArticle(final LoadingDialog loadingDialog) {
        final String loadTitle = titleEdit.getText().toString();
        final String loadContent = contentEdit.getText().toString();

        if (stripWhitespace(loadTitle).isEmpty()) {
            UIWidgetUtil.showToast(this, getString(R.string.publish_novel_alert_title));
            loadingDialog.dismiss();
            return;
        }

        if (stripWhitespace(loadContent).isEmpty()) {
            UIWidgetUtil.showToast(this, getString(R.string.publish_novel_alert_content));
            loadingDialog.dismiss();
            return;
        }

        String currentNum = ((TextView)findViewById(R.id.publish_novel_number)).getText().toString();

        int wordCount = maxWordCount - Integer.parseInt(currentNum);
        if (wordCount < minWordCount || wordCount > maxWordCount) {
            UIWidgetUtil.showToast(this, String.format(getString(R.string.publish_txt_limit_fmt), minWordCount, maxWordCount));
            loadingDialog.dismiss();
            return;
        }

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("articleid", articleBean.getArticleid());
        jsonBody.put("title", loadTitle);
        jsonBody.put("foreword", loadContent);

        // Cover field rules: "null" clears a cover the article had, a differing name replaces it,
        // and the field is left out when unchanged.
        if (TextUtils.isEmpty(coverPath) && !TextUtils.isEmpty(articleBean.getCover())) {
            jsonBody.put("cover", "null");
        } else if (!coverPath.equals(articleBean.getCover())) {
            jsonBody.put("cover", coverPath);
        }

        ApiClient.sendRequest("editarticle", jsonBody.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                articleBean.setTitle(loadTitle);
                articleBean.setForeword(loadContent);
                // When the cover was replaced or removed, the old cover's cloud name goes to
                // ApiClient.downloadFile with no callback. The updated bean is then returned to
                // the caller.
                if (!TextUtils.isEmpty(articleBean.getCover())) {
                    if (!coverPath.equals(articleBean.getCover())) {
                        ApiClient.downloadFile(articleBean.getCover(), (OssClient.OssCallback) null);
                    }
                }
                articleBean.setCover(coverPath);
                Intent intent = new Intent();
                intent.putExtra("article", articleBean);
                setResult(RESULT_OK, intent);
                finish();
            }
            @Override
            public void onError(String errorMsg) {
                loadingDialog.dismiss();
            }
            @Override
            public void onFailure(String requestUrl) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Puts imported text into the editor, trimming it to the word limit first. Half-width
     * characters are counted here with integer division, so an odd count loses its half. Long
     * trims run off the UI thread behind a loading dialog.
     */
    private void trimToWordLimit(final String originalContent) {
        final String content = originalContent;
        String strFilter = stripWhitespace(content);
        final float halfCharNum = strFilter.length() -strFilter.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
        if(maxWordCount + (int)halfCharNum/2 - strFilter.length() < 0) {
            // Any loading dialog still in the field is closed before a new one replaces it.
            if(loadingDialog != null){
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
            }
            loadingDialog = new LoadingDialog(self());
            loadingDialog.show();
            Thread getText = new Thread() {
                @Override
                public void run() {
                    String trimmed = content;
                    String strFilter = stripWhitespace(trimmed);
                    float halfCharNumInner = strFilter.length() -strFilter.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                    while(maxWordCount + (int)halfCharNumInner/2 - strFilter.length() < 0) {
                        // Each pass removes one more character from the end. trimmed is always a
                        // prefix of content, so slicing content by trimmed's length minus one
                        // shortens it by one.
                        trimmed = content.substring(0, trimmed.length() - 1);
                        strFilter = stripWhitespace(trimmed);
                        halfCharNumInner = strFilter.length() -strFilter.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                    }

                    final String trimmed2 = trimmed;
                    final float halfCharNum2 = halfCharNumInner;
                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            // The watcher is detached for the replacement, so the counter is set
                            // here by hand instead.
                            contentEdit.removeTextChangedListener(contentWatcher);
                            contentEdit.setText(trimmed2);
                            contentEdit.setSelection(trimmed2.length());
                            wordCountView.setText(String.valueOf((int)Math.ceil(maxWordCount + (int)halfCharNum2/2 - stripWhitespace(trimmed2).length())));
                            contentEdit.addTextChangedListener(contentWatcher);
                        }
                    });
                    super.run();
                }
            };
            getText.start();
        }else{
            contentEdit.removeTextChangedListener(contentWatcher);
            contentEdit.setText(content);
            contentEdit.setSelection(content.length());
            wordCountView.setText(String.valueOf((int)Math.ceil(maxWordCount + (int)halfCharNum/2 - strFilter.length())));
            contentEdit.addTextChangedListener(contentWatcher);
        }
    }

    private String stripWhitespace(String content) {
        // Removes the characters in this class, which include whitespace, line breaks and the
        // ideographic space, before counting words.
        return content.replaceAll("[\\s+\n\\u3000]", "");
    }

    /**
     * Full-width full stop, exclamation mark and question mark end a sentence for formatIndent.
     */
    private boolean isSentenceEnd(char c) {
        return c == '。' || c == '！' || c == '？';
    }

    private String formatIndent(String content) {
        formatBackup = content;
        StringBuilder sb = new StringBuilder();
        boolean bInDialog = false;

        for (int i = 0; i < content.length(); ++i) {
            // Number of characters after position i. The look-ahead substrings below run only when
            // enough characters remain, which keeps them in bounds.
            int div = content.length() - i - 1;
            char c = content.charAt(i);
            // Each straight or curly double quote toggles the dialogue state, so opening and
            // closing marks must pair up.
            if (c == '"' || c == '“' || c == '”') {
                bInDialog = !bInDialog;
            }

            // The text gets a leading indent unless it already starts with an ideographic space.
            if (i == 0 && c != '　') {
                sb.append("　　");
            } else if (!bInDialog && c == '\n') {
                // A line break outside dialogue that is not already followed by an indent gets
                // one. Breaks near the end are copied unchanged.
                if (div > 2 && !content.substring(i+1, i+3).equals("　　")) {
                    sb.append("\n　　");
                    continue;
                }
            } else if (!bInDialog && isSentenceEnd(c) && div > 3 && !content.substring(i+1, i+4).equals("\n　　")) {
                sb.append(c);
                // If a break already follows the sentence end, only the indent is added here. The
                // break itself is handled on the next character.
                if (content.substring(i+1, i+2).equals("\n")) {
                    sb.append("　　");
                } else {
                    sb.append("\n　　");
                }
                continue;
            }

            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Called on the UI thread with text read from an imported document. Empty text shows a toast.
     * Existing content triggers a confirmation before it is replaced.
     */
    private void confirmImport(final String loadContent) {
        if (TextUtils.isEmpty(loadContent)) {
            UIWidgetUtil.showToast(self(), getString(R.string.publish_import_alert_toast));
            return;
        }
        String currentNum = ((TextView)findViewById(R.id.publish_novel_number)).getText().toString();
        int newStatusWord = Integer.parseInt(currentNum);
        // A counter below the allowance means some content is already present. For example, an
        // empty editor shows exactly maxWordCount, so no dialog appears.
        if(newStatusWord < maxWordCount) {
            UIWidgetUtil.showNormalDialog(self(), getString(R.string.publish_import_alert2), null, new UIWidgetUtil.ConfirmListener() {
                @Override
                public void onConfirm() {
                    AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("import_cover"), "confirm");
                    trimToWordLimit(loadContent);
                }

                @Override
                public void onCancel() {
                    AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("import_cover"), "cancel");
                }
            });
        }else {
            trimToWordLimit(loadContent);
        }
    }

    /**
     * The scanner gets the web editing address, and its result comes back under REQUEST_SCAN.
     */
    private void openScanner() {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("pcEditUrl", ApiClient.webEditUrl);
        startActivityForResult(intent, REQUEST_SCAN);
    }

    /**
     * Asks the server for text written in the web editor, identified by the scanned login id. The
     * returned content is Base64-decoded and goes through the same replace-and-trim path as an
     * import.
     */
    private void fetchPcEditContent(String loginId) {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();

        JSONObject json = new JSONObject();
        json.put("loginid", loginId);

        ApiClient.requestPcEditContent(json, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                dialog.dismiss();
                JSONObject json = JSON.parseObject(result);
                String encrypted = json.getString("content");
                final String decrypted = new String(Base64Codec.decode(encrypted));
                // An empty editor is filled directly, and otherwise the user must confirm
                // replacing it.
                if (contentEdit.getText().toString().isEmpty()) {
                    trimToWordLimit(decrypted);
                } else {
                    UIWidgetUtil.showNormalDialog(self(), getString(R.string.publish_import_alert2), null, new UIWidgetUtil.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            trimToWordLimit(decrypted);
                        }
                        @Override
                        public void onCancel() {
                        }
                    });
                }
            }
            @Override
            public void onError(String errorMsg) {
                dialog.dismiss();
            }
            @Override
            public void onFailure(String requestUrl) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Explains editing on a computer. The dialog can copy the web editor address, start the
     * scanner, or toggle the preference that skips this dialog next time.
     */
    private void showPcEditDialog() {
        final Dialog dlg = new AppUtils.GuardedDialog(self(), R.style.NormalDialog);
        final View view = LayoutInflater.from(self()).inflate(R.layout.dialog_edit_pc, null);
        view.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(DrawableUtil.normalRoundRadius, Color.WHITE));

        AbsListView.LayoutParams likeLayParams = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.WRAP_CONTENT,
            AbsListView.LayoutParams.WRAP_CONTENT
        );

        final TextView copyBtn = (TextView)view.findViewById(R.id.edit_pc_copy);
        final TextView scanBtn = (TextView)view.findViewById(R.id.edit_pc_scan);
        final ImageView ignoreImg = (ImageView)view.findViewById(R.id.edit_pc_ignore_img);

        View.OnClickListener eventListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.edit_pc_copy: {
                        UIWidgetUtil.showToast(self(), getResources().getString(R.string.about_qq_copied));
                        ClipboardManager cm = (ClipboardManager)self().getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("address", ApiClient.webEditUrl));
                        break;
                    }
                    case R.id.edit_pc_scan: {
                        PublishNovelAct.this.openScanner();
                        dlg.cancel();
                        break;
                    }
                    // Flips the skip preference, showing a tick when it becomes enabled and
                    // clearing it when disabled.
                    case R.id.edit_pc_ignore: {
                        PrefsHelper prefs = PrefsHelper.getInstance();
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

        float btnRadius[] = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM);
        int scanBGClr = getResources().getColor(R.color.white_line2);
        // The scan button gets a two-colour background with rounded bottom corners.
        scanBtn.setBackgroundDrawable(DrawableUtil.createCornerColorSelector(getResources().getColor(R.color.white_line), scanBGClr, btnRadius));

        copyBtn.setOnClickListener(eventListener);
        scanBtn.setOnClickListener(eventListener);

        view.findViewById(R.id.edit_pc_ignore).setOnClickListener(eventListener);

        dlg.setContentView(view, likeLayParams);
        dlg.show();
    }
}
