/*
 * Shows the signed-in user's profile (avatar, nickname, gender, birthday, city, motto) and lets
 * each field be edited in its own dialog. On start the screen fills from the locally saved copy
 * and then asks the server for a fresh one; taps do nothing until one of them has set the user
 * field. Each confirmed edit changes that field in place and sends all six fields to the
 * "updateuserinfo" request; on success the copy is saved and redrawn, otherwise it is reloaded
 * from the saved copy. A new avatar goes camera or gallery, then the system cropper, then an image
 * upload, whose URL is stored before the same profile update.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.AddrCityInfo;
import com.lorsalix.coopnovels.bean.AddrProvinceInfo;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.RegionXmlHandler;
import com.lorsalix.coopnovels.util.OssClient;
import com.lorsalix.coopnovels.view.adapter.DialogAddrRycAdapter;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.BitmapUtil;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * The activity is the click listener for all six profile rows, and every edit dialog reports back
 * through a DialogCallback.
 */
public class UserAct extends BaseAct implements View.OnClickListener {

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView genderView;
    private TextView birthdayView;
    private TextView cityView;
    private TextView mottoView;

    /**
     * The profile being edited, or null until the saved copy or the server reply is loaded. Edits
     * change it in place before they are sent, and a failed send swaps it for the saved copy.
     */
    private UserInfo user;

    /**
     * Path of the file used for camera shots and crop output. It stays empty until the first
     * avatar pick, and after that the same file is reused for every later pick in this activity.
     */
    String photoPath = "";

    /**
     * URI handed to the camera or cropper for the photo file. It is rebuilt by setPhotoPath,
     * openCamera and cropImage, and cleared when a cancelled step deletes the file.
     */
    Uri photoUri;

    /**
     * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
     */
    private final int requestCamera = 101;
    private final int requestGallery = 102;
    private final int requestCrop = 103;

    /**
     * A dialog calls onConfirm with the chosen or typed text, and onCancel only when its own
     * cancel button is pressed. Tapping outside closes a dialog without either call.
     */
    interface DialogCallback {
        void onConfirm(String content);
        void onCancel();
    }

    /**
     * Sets up the toolbar before the views, because bindViews may already fill views and start the
     * server fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user);

        initToolbar();

        bindViews();
    }

    /**
     * Binds the views and fills them from the saved profile, if one exists. It then wires the row
     * clicks and starts the server fetch, whose reply overwrites both the views and the user
     * field.
     */
    private void bindViews() {
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        nicknameView = (TextView) findViewById(R.id.user_nickname);
        genderView = (TextView) findViewById(R.id.user_sex);
        birthdayView = (TextView) findViewById(R.id.user_bron);
        cityView = (TextView) findViewById(R.id.user_city);
        mottoView = (TextView) findViewById(R.id.user_tag);

        // The saved copy shows at once, so the rows are usable before the network reply arrives.
        UserInfo userInfo = loadUserInfo();
        if(userInfo != null) {
            fillUserInfo(userInfo);
            user = userInfo;
        }

        findViewById(R.id.user_ll_avatar).setOnClickListener(this);
        findViewById(R.id.user_ll_nickname).setOnClickListener(this);
        findViewById(R.id.user_ll_sex).setOnClickListener(this);
        findViewById(R.id.user_ll_bron).setOnClickListener(this);
        findViewById(R.id.user_ll_city).setOnClickListener(this);
        findViewById(R.id.user_ll_tag).setOnClickListener(this);

        // Each row gets its own background drawable, because one drawable instance cannot be
        // shared between views with separate pressed states.
        findViewById(R.id.user_ll_avatar).setBackgroundDrawable(
                DrawableUtil.createDefaultBackground());
        findViewById(R.id.user_ll_nickname).setBackgroundDrawable(
                DrawableUtil.createDefaultBackground());
        findViewById(R.id.user_ll_sex).setBackgroundDrawable(
                DrawableUtil.createDefaultBackground());
        findViewById(R.id.user_ll_bron).setBackgroundDrawable(
                DrawableUtil.createDefaultBackground());
        findViewById(R.id.user_ll_city).setBackgroundDrawable(
                DrawableUtil.createDefaultBackground());
        findViewById(R.id.user_ll_tag).setBackgroundDrawable(
                DrawableUtil.createDefaultBackground());

        fetchUserInfo();
    }

    /**
     * Writes every field of the given profile into the views; the callers use it for both the
     * saved copy and the server copy.
     */
    private void fillUserInfo(UserInfo userInfo) {
        nicknameView.setText(userInfo.getNickname());
        // Gender 1 shows the first label; any other value, 0 included, shows the second.
        genderView.setText(userInfo.getGender() == 1
                ? R.string.user_sex1
                : R.string.user_sex2);
        birthdayView.setText(userInfo.getBirthday());
        cityView.setText(userInfo.getAddress());
        mottoView.setText(userInfo.getMotto());
        // A motto that wraps to more than one line is aligned to the start; a single line stays
        // right-aligned like the other rows.
        if(mottoView.getLineCount() > 1) {
            mottoView.setGravity(Gravity.START);
        } else {
            mottoView.setGravity(Gravity.END);
        }

        String header = userInfo.getHeader();
        if(!TextUtils.isEmpty(header)) {
            // Caching is turned off, so each load fetches the image again. uploadHeader stores
            // every new avatar under the same object name for a user, so a cached copy could show
            // the old picture.
            Glide.with(this)
                    .load(header)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.mipmap.ic_launcher_round)
                    .placeholder(R.mipmap.ic_launcher_round)
                    .transform(new BorderTransformation(this
                            , 1
                            , Color.parseColor("#10000000")))
                    .into(avatarView);
        } else {
            avatarView.setImageResource(R.mipmap.ic_launcher_round);
        }
    }

    /**
     * The left toolbar area goes through onBackPressed, so it sets the same result as the back
     * key.
     */
    private void initToolbar() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView caption_title = (TextView) findViewById(R.id.caption_title);
        caption_title.setText(getResources().getString(R.string.user_info));
        setupLeftBar();
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK, whether or not anything was edited.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored until the user info has loaded, from the cache or the server.
        if (user == null) {
            return;
        }
        // Every branch logs an analytics event for the row first, and then opens that row's dialog
        // with a callback that updates user and calls commitUserInfo.
        switch(view.getId()) {
            case R.id.user_ll_avatar:
                AnalyticsHelper.onEvent(self(), makeCacheKey("avatar"));
                showAvatarDialog(user.getHeader());
                break;
            case R.id.user_ll_nickname:
                AnalyticsHelper.onEvent(self(), makeCacheKey("nickname"));

                // The nickname dialog already rejects lengths outside 2 to 6, so onConfirm only
                // sees accepted text.
                showNicknameDialog(getString(R.string.user_nickname),
                        getString(R.string.user_nickname_dialog_hint),
                        new DialogCallback() {
                            @Override
                            public void onConfirm(String content) {
                                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("nickname"), "confirm");
                                if (!content.isEmpty()) {
                                    user.setNickname(content);
                                    commitUserInfo();
                                }
                            }

                            @Override
                            public void onCancel() {
                                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("nickname"), "cancel");
                            }
                        });
                break;
            case R.id.user_ll_sex:
                AnalyticsHelper.onEvent(self(), makeCacheKey("gender"));
                // The gender dialog returns the label text of the tapped option, not a number.
                showGenderDialog(new DialogCallback() {
                    @Override
                    public void onConfirm(String content) {
                        // A label that differs from the current gender's label flips the stored
                        // value: 1 becomes 2, and any other value becomes 1. Tapping the current
                        // label sends nothing.
                        int gender = user.getGender();
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("gender"), content);

                        if(!content.equals(getString(gender == 1
                                ? R.string.user_sex1 : R.string.user_sex2))) {
                            user.setGender(gender == 1 ? 2 : 1);
                            commitUserInfo();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case R.id.user_ll_bron:
                AnalyticsHelper.onEvent(self(), makeCacheKey("bron"));
                // The current birthday seeds the picker. On confirm the picker's "year-month-day"
                // text replaces it and is sent at once.
                showBirthdayDialog(user.getBirthday(), new DialogCallback() {
                    @Override
                    public void onConfirm(String content) {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("bron"), "confirm");
                        user.setBirthday(content);
                        commitUserInfo();
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("bron"), "cancel");
                    }
                });
                break;
            case R.id.user_ll_city:
                AnalyticsHelper.onEvent(self(), makeCacheKey("city"));
                // The address comes back as "province-city" and is stored as one string.
                showAddressDialog(new DialogCallback() {
                    @Override
                    public void onConfirm(String content) {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("city"), "confirm");
                        user.setAddress(content);
                        commitUserInfo();
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("city"), "cancel");
                    }
                });
                break;
            case R.id.user_ll_tag:
                AnalyticsHelper.onEvent(self(), makeCacheKey("tag"));
                showMottoDialog(getString(R.string.user_tag),
                        getString(R.string.user_tag_dialog_hint),
                        new DialogCallback() {
                            @Override
                            public void onConfirm(String content) {
                                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("tag"), "confirm");
                                // An empty motto is not sent. The dialog only calls onConfirm for
                                // lengths 1 to 150, so this check changes nothing in practice.
                                if (!content.isEmpty()) {
                                    user.setMotto(content);
                                    commitUserInfo();
                                }
                            }

                            @Override
                            public void onCancel() {
                                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("tag"), "cancel");
                            }
                        });
                break;
        }
    }

    /**
     * The lock is a static string, so it is shared by every instance of this activity. Every show
     * method holds it while building and showing its dialog.
     */
    private static final Object dialogLock = "UserAct";
    /**
     * Builds a one-line text-edit dialog for the nickname. Save cancels the dialog before checking
     * the text, so an invalid entry closes the dialog, shows the hint as a toast, and the row must
     * be tapped again.
     */
    private void showNicknameDialog(String title, String hintText, final DialogCallback callback){
        synchronized (dialogLock) {
            final Dialog dialog = new AppUtils.GuardedDialog(this, R.style.NormalDialog);
            View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
            TextView titleView = (TextView) dialogContent.findViewById(R.id.dialog_edit_title);
            TextView saveView = (TextView) dialogContent.findViewById(R.id.dialog_edit_save);
            TextView noView = (TextView) dialogContent.findViewById(R.id.dialog_edit_no);

            final EditText editText = (EditText) dialogContent.findViewById(R.id.dialog_edit_edit);
            if (hintText != null) {
                editText.setHint(hintText);
            }

            if(title != null) {
                titleView.setText(title);
            }

            // One listener handles both buttons. The title is also registered, but its touch
            // listener below consumes every touch, so the title never reaches this listener.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.dialog_edit_save:
                            dialog.cancel();
                            // The text is trimmed, so only spaces counts as empty and closes the
                            // dialog with no callback.
                            String text = editText.getText().toString().trim();
                            if(text.length() == 0) {
                                break;
                            }

                            // Counts the characters that match the class. In the length below they
                            // count half, and all other characters, such as CJK, count one.
                            float count = text.length() - text.replaceAll("[0-9a-zA-Z,.!-_]","").length();
                            // Worked example: "ab" plus two CJK characters gives length 4 and
                            // count 2, so len = (int)(4 - 1) = 3, which is accepted. Seven CJK
                            // characters give 7, which is rejected. The cast drops any half, so
                            // five letters give (int)2.5 = 2.
                            int len = (int) (text.length() - count / 2f);
                            if(2 <= len && len <= 6) {
                                if(callback != null) {
                                    callback.onConfirm(text);
                                }
                            } else {
                                UIWidgetUtil.showToast(UserAct.this
                                        , getString(R.string.user_nickname_dialog_hint));
                            }
                            break;
                        case R.id.dialog_edit_no:
                            dialog.cancel();
                            if(callback != null) {
                                callback.onCancel();
                            }
                            break;
                    }
                }
            };

            // Returning true consumes every touch on the title, so it neither reacts to presses
            // nor fires its click listener.
            titleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            titleView.setOnClickListener(listener);
            saveView.setOnClickListener(listener);
            noView.setOnClickListener(listener);

            // The dialog gets a white rounded card. The save button is rounded at the bottom right
            // and the cancel button at the bottom left, to match the card's corners.
            dialogContent.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(
                    DrawableUtil.normalRoundRadius, Color.WHITE));
            float[] normalRadii = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM_LEFT);
            float[] pressRadii = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM_RIGHT);
            saveView.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(pressRadii));
            noView.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(normalRadii));

            // Wraps the content at its own size instead of letting the dialog style set the width.
            dialog.setContentView(dialogContent
                    , new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.WRAP_CONTENT
                            , AbsListView.LayoutParams.WRAP_CONTENT));
            // Tapping outside cancels the dialog without calling onCancel.
            dialog.setCanceledOnTouchOutside(true);
            // The key listener runs before the dialog's own key handling. Consuming the back key's
            // release keeps back from closing the dialog, so only the buttons or an outside tap
            // do.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP){
                        return true;
                    }
                    return false;
                }
            });
            // The dialog is shown first and the keyboard opened 300 ms later, once the edit field
            // is on screen and can take focus.
            dialog.show();

            // 显示对话框后显示键盘
            new CountDownTimer(300, 300) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    UIWidgetUtil.showKeyboard(editText, UserAct.this);
                }
            }.start();
        }
    }

    /**
     * Same dialog as the nickname one, but with a multi-line edit field and a wider length limit.
     * Save cancels the dialog first, whether or not the text is accepted.
     */
    private void showMottoDialog(String title, String hintText, final DialogCallback callback) {
        synchronized (dialogLock) {
            final Dialog dialog = new AppUtils.GuardedDialog(this, R.style.NormalDialog);
            View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
            TextView titleView = (TextView) dialogContent.findViewById(R.id.dialog_edit_title);
            TextView saveView = (TextView) dialogContent.findViewById(R.id.dialog_edit_save);
            TextView noView = (TextView) dialogContent.findViewById(R.id.dialog_edit_no);

            final EditText editText = (EditText) dialogContent.findViewById(R.id.dialog_edit_edit);
            if (hintText != null) {
                editText.setHint(hintText);
            }

            if(title != null) {
                titleView.setText(title);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.dialog_edit_save:
                            dialog.cancel();
                            String text = editText.getText().toString().trim();
                            // Uses the same weighted length as the nickname: matching characters
                            // count half, others count one.
                            float count = text.length() - text.replaceAll("[0-9a-zA-Z,.!-_]","").length();
                            int len = (int) (text.length() - count / 2f);
                            // Over 150 shows the hint toast. Exactly 0, an empty or blank entry,
                            // closes the dialog silently. Anything from 1 to 150 is passed on.
                            if(len <= 150) {
                                if (callback != null && 1 <= len) {
                                    callback.onConfirm(text);
                                }
                            } else {
                                UIWidgetUtil.showToast(UserAct.this
                                        , getString(R.string.user_tag_dialog_hint));
                            }
                            break;
                        case R.id.dialog_edit_no:
                            dialog.cancel();
                            if(callback != null) {
                                callback.onCancel();
                            }
                            break;
                    }
                }
            };

            // The shared dialog_edit layout is set up for one line, so it is reopened here for a
            // motto that may wrap.
            editText.setMaxLines(Integer.MAX_VALUE);
            editText.setMinLines(0);
            editText.setEllipsize(null);
            editText.setSingleLine(false);

            titleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            titleView.setOnClickListener(listener);
            saveView.setOnClickListener(listener);
            noView.setOnClickListener(listener);

            dialogContent.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(
                    DrawableUtil.normalRoundRadius, Color.WHITE));
            float[] normalRadii = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM_LEFT);
            float[] pressRadii = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM_RIGHT);
            saveView.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(pressRadii));
            noView.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(normalRadii));

            dialog.setContentView(dialogContent
                    , new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.WRAP_CONTENT
                            , AbsListView.LayoutParams.WRAP_CONTENT));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP){
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();

            // 显示对话框后显示键盘
            new CountDownTimer(300, 300) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    UIWidgetUtil.showKeyboard(editText, UserAct.this);
                }
            }.start();
        }
    }

    /**
     * Shows the current avatar above two choices, camera or gallery. Either choice first makes
     * sure a photo file path exists, and then starts the matching activity for a result.
     */
    private void showAvatarDialog(String header) {
        synchronized (dialogLock) {
            final Dialog dialog = new AppUtils.GuardedDialog(this, R.style.NormalDialog);
            View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_avatar, null);
            TextView titleView = (TextView) dialogContent.findViewById(R.id.dialog_avatar_title);
            ImageView iconView = (ImageView) dialogContent.findViewById(R.id.dialog_avatar_icon);

            TextView cameraView = (TextView) dialogContent.findViewById(R.id.dialog_avatar_camera);
            TextView galleryView = (TextView) dialogContent.findViewById(R.id.dialog_avatar_gallery);

            // Same cache-free loading as the profile avatar, so the preview matches it after a
            // replace.
            if(!TextUtils.isEmpty(header)) {
                Glide.with(this)
                        .load(header)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .error(R.mipmap.ic_launcher_round)
                        .placeholder(R.mipmap.ic_launcher_round)
                        .transform(new BorderTransformation(this))
                        .into(iconView);
            } else {
                iconView.setImageResource(R.mipmap.ic_launcher_round);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()){
                        case R.id.dialog_avatar_camera:
                            AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("avatar"), "camera");
                            dialog.cancel();
                            // The name is the UUID's least significant bits as a signed long, so
                            // it may start with a minus sign. It is chosen only once; later picks
                            // overwrite the same file.
                            if(photoPath.isEmpty()) {
                                setPhotoPath(AppUtils2.PHOTO_DIR, UUID.randomUUID().getLeastSignificantBits()
                                        + ".jpg");
                            }
                            openCamera();
                            break;
                        case R.id.dialog_avatar_gallery:
                            AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("avatar"), "gallery");
                            if(photoPath.isEmpty()) {
                                setPhotoPath(AppUtils2.PHOTO_DIR, UUID.randomUUID().getLeastSignificantBits()
                                        + ".jpg");
                            }
                            openGallery();
                            dialog.cancel();
                            break;
                    }
                }
            };

            titleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            titleView.setOnClickListener(listener);
            cameraView.setOnClickListener(listener);
            galleryView.setOnClickListener(listener);

            dialogContent.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(
                    DrawableUtil.normalRoundRadius, Color.WHITE));
            // The camera option has square corners because it sits in the middle of the card; the
            // gallery option, at the bottom, gets rounded bottom corners.
            float[] normalRadii = DrawableUtil.createCornerRadii(DrawableUtil.Corner.ALL, 0f);
            float[] pressRadii = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM);
            cameraView.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(normalRadii));
            galleryView.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(pressRadii));

            dialog.setContentView(dialogContent
                    , new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.WRAP_CONTENT
                            , AbsListView.LayoutParams.WRAP_CONTENT));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP){
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows two scrolling wheels, provinces and the cities of the selected province, built from
     * the bundled XML. Each list is padded with two blank rows at each end, so that the row two
     * below the first visible one can reach every real name. Save returns "province-city".
     */
    private void showAddressDialog(final DialogCallback callback) {
        synchronized (dialogLock) {
            final Dialog dialog = new AppUtils.GuardedDialog(this, R.style.NormalDialog);
            View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_addr, null);
            TextView titleView = (TextView) dialogContent.findViewById(R.id.dialog_addr_title);
            TextView saveView = (TextView) dialogContent.findViewById(R.id.dialog_addr_save);
            TextView noView = (TextView) dialogContent.findViewById(R.id.dialog_addr_no);

            RecyclerView rycProvince = (RecyclerView)dialogContent.findViewById(R.id.dialog_addr_ryc_province);
            rycProvince.setLayoutManager(new LinearLayoutManager(this));

            RecyclerView rycCity = (RecyclerView)dialogContent.findViewById(R.id.dialog_addr_ryc_city);
            rycCity.setLayoutManager(new LinearLayoutManager(this));

            // Reading the asset fails with null, and then no dialog is shown at all.
            final List<AddrProvinceInfo> provinces = parseAddressData();
            if(provinces == null) {
                return;
            }

            List<String> provinceDatas = new ArrayList<>();
            List<String> cityDatas = new ArrayList<>();

            // Two leading blanks: with the list at rest at offset k rows, the selected entry is
            // index k + 2, so offset 0 selects the first real name.
            provinceDatas.add("");
            provinceDatas.add("");
            cityDatas.add("");
            cityDatas.add("");

            for(AddrProvinceInfo provinceApp : provinces) {
                provinceDatas.add(provinceApp.getName());
            }

            // The city list starts with the first province's cities, to match the initial
            // province.
            for(AddrCityInfo cityApp : provinces.get(0).getCityList()) {
                cityDatas.add(cityApp.getName());
            }

            // Two trailing blanks let the last real name reach the selected position at the end of
            // the scroll.
            provinceDatas.add("");
            provinceDatas.add("");
            cityDatas.add("");
            cityDatas.add("");

            // One-element arrays let the listeners below replace the selection from inside
            // anonymous classes. The defaults are the first province and its first city, which
            // Save returns if nothing is scrolled.
            final String[] province = {provinceDatas.get(2)};
            final String[] city = {cityDatas.get(2)};

            final DialogAddrRycAdapter provinceAdapter = new DialogAddrRycAdapter(provinceDatas);
            final DialogAddrRycAdapter cityAdapter = new DialogAddrRycAdapter(cityDatas);

            rycProvince.setAdapter(provinceAdapter);
            rycCity.setAdapter(cityAdapter);

            // 停止滚动后对齐到整项，对齐后更新选中的省份及其城市列表
            RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // State 0 is SCROLL_STATE_IDLE. Work happens only once the list stops, so
                    // snapping and selection both run on the final position.
                    if(newState == 0){
                        // Every row is taken as 36 dp high. Offsets are measured in that unit.
                        int item_h = AppUtils.dpToPx(UserAct.this, 36f);

                        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                        int pos = layoutManager.findFirstVisibleItemPosition();
                        View item = layoutManager.findViewByPosition(pos);
                        // Scrolled distance in pixels, from the first visible row's index times
                        // its height minus how far its top has moved. This only holds if all rows
                        // are the same height.
                        int top = pos * item.getHeight() - item.getTop();

                        // Worked example: with 36 dp at 108 px and top = 250, rem = 34. Since 34 <
                        // 54 the list scrolls back 34 to 216, a whole number of rows. At 280, rem
                        // = 64, so it scrolls forward 44 to 324.
                        int rem = top % item_h;

                        if(rem != 0){

                            // The snap scroll ends in another idle state, and that second pass
                            // takes the rem == 0 branch and picks the selection.
                            if(rem < item_h / 2) {
                                rycProvince.smoothScrollBy(0, -rem);
                            }else{
                                rycProvince.smoothScrollBy(0, item_h - rem);
                            }

                        } else {
                            // Row offset at rest. Because of the two leading blanks it equals the
                            // index into provinces, and index + 2 into provinceDatas.
                            int clicked_pos_in_province = top / item_h;

                            province[0] = provinceDatas.get(clicked_pos_in_province + 2);

                            // The same list object the adapter holds is refilled with the same
                            // two-blank padding, and then handed back so the adapter redraws.
                            cityDatas.clear();
                            cityDatas.add("");
                            cityDatas.add("");
                            for(AddrCityInfo cityApp : provinces.get(clicked_pos_in_province).getCityList()) {
                                cityDatas.add(cityApp.getName());
                            }
                            cityDatas.add("");
                            cityDatas.add("");

                            cityAdapter.setDatas(cityDatas);
                            // Changing province resets the city choice to the new province's first
                            // city.
                            city[0] = cityDatas.get(2);
                        }

                    }
                }
            };
            rycProvince.addOnScrollListener(listener);

            // Same snapping as the province wheel, but at rest it only updates the selected city.
            rycCity.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(newState == 0){
                        int item_h = AppUtils.dpToPx(UserAct.this, 36f);

                        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                        int pos = layoutManager.findFirstVisibleItemPosition();
                        View item = layoutManager.findViewByPosition(pos);
                        int top = pos * item.getHeight() - item.getTop();

                        int rem = top % item_h;

                        if(rem != 0){

                            if(rem < item_h / 2) {
                                rycCity.smoothScrollBy(0, -rem);
                            }else{
                                rycCity.smoothScrollBy(0, item_h - rem);
                            }

                        } else {
                            // Worked example: at rest at 216 px with 108 px rows, the index is 216
                            // / 108 + 2 = 4, the third real city.
                            city[0] = cityDatas.get(top / item_h + 2);
                        }
                    }
                }
            });

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()){
                        case R.id.dialog_addr_no:
                            dialog.cancel();
                            if(callback != null) {
                                callback.onCancel();
                            }
                            break;
                        case R.id.dialog_addr_save:
                            dialog.cancel();
                            if(callback != null) {
                                // Province and city are joined with "-", so a name that itself
                                // holds "-" cannot be told apart in the stored address.
                                callback.onConfirm(province[0] + "-" + city[0]);
                            }
                            break;
                    }
                }
            };

            saveView.setOnClickListener(clickListener);
            noView.setOnClickListener(clickListener);

            dialogContent.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(
                    DrawableUtil.normalRoundRadius, Color.WHITE));
            float[] normalRadii = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM_LEFT);
            float[] pressRadii = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM_RIGHT);
            saveView.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(pressRadii));
            noView.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(normalRadii));

            dialog.setContentView(dialogContent
                    , new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.WRAP_CONTENT
                            , AbsListView.LayoutParams.WRAP_CONTENT));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP){
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Opens the platform date picker at the stored birthday, or at today if it cannot be parsed.
     * OK passes the picked date on; Cancel does nothing and calls no callback.
     */
    private void showBirthdayDialog(String date, final DialogCallback callback) {
        synchronized (dialogLock) {
            Calendar calendar = Calendar.getInstance();
            // Locale.US keeps the digits ASCII whatever the device language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            long time;
            try {
                // Text the parser cannot read lands in the catch and falls back to the current
                // time.
                time = simpleDateFormat.parse(date).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                time = System.currentTimeMillis();
            }

            calendar.setTimeInMillis(time);
            // The listener is null here because the OK button is replaced below and reads the
            // picker directly.
            final DatePickerDialog picker = new DatePickerDialog(this,
                    AlertDialog.THEME_HOLO_LIGHT,
                    null,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            picker.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DatePicker datePicker = picker.getDatePicker();
                    if(callback != null) {
                        // DatePicker months start at 0, hence + 1. The result is not zero-padded:
                        // March 7 of 1995 becomes "1995-3-7".
                        callback.onConfirm(datePicker.getYear()
                                + "-" + (datePicker.getMonth() + 1)
                                + "-" + datePicker.getDayOfMonth());
                    }
                }
            });
            // Replacing the negative button with an empty listener still closes the picker but
            // never calls onCancel, so no cancel event is logged.
            picker.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            picker.show();
        }
    }

    /**
     * Shows the two gender options. Tapping one returns its label text; no option is marked as
     * current.
     */
    private void showGenderDialog(final DialogCallback callback) {
        synchronized (dialogLock) {
            final Dialog dialog = new AppUtils.GuardedDialog(this, R.style.NormalDialog);
            View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_gender, null);

            final TextView gender1View = (TextView) dialogContent.findViewById(R.id.dialog_gender_1);
            final TextView gender2View = (TextView) dialogContent.findViewById(R.id.dialog_gender_2);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()){
                        case R.id.dialog_gender_1:
                            dialog.cancel();
                            if(callback != null) {
                                callback.onConfirm(gender1View.getText().toString());
                            }
                            break;
                        case R.id.dialog_gender_2:
                            dialog.cancel();
                            if(callback != null) {
                                callback.onConfirm(gender2View.getText().toString());
                            }
                            break;
                    }
                }
            };

            gender1View.setOnClickListener(clickListener);
            gender2View.setOnClickListener(clickListener);

            dialogContent.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(
                    DrawableUtil.normalRoundRadius, Color.WHITE));
            // The top option sits in the middle of the card and gets square corners; the bottom
            // option gets rounded bottom corners.
            float[] normalRadii = DrawableUtil.createCornerRadii(DrawableUtil.Corner.ALL, 0f);
            float[] pressRadii = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM);
            gender1View.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(normalRadii));
            gender2View.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(pressRadii));

            dialog.setContentView(dialogContent
                    , new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.WRAP_CONTENT
                            , AbsListView.LayoutParams.WRAP_CONTENT));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP){
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Moves the avatar pipeline along: camera or gallery goes to the cropper, and a finished crop
     * is shown and uploaded. Any cancelled step deletes the photo file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case requestCamera:
                    // The camera wrote into photoUri, and with autoFix false the cropper writes
                    // back over that same URI.
                    cropImage(true, photoUri, 600, 600, false);
                    break;
                case requestGallery:
                    // A gallery pick has no file of its own, so autoFix true sends the crop into
                    // the photoPath file.
                    cropImage(false, data.getData(), 600, 600, true);
                    break;
                case requestCrop:
                    // Clearing the old drawable first makes the view drop the previous bitmap
                    // before the new one is set.
                    avatarView.setImageDrawable(null);
                    avatarView.refreshDrawableState();
                    // The crop result is always read from photoPath, whichever path produced it,
                    // and scaled before display.
                    Bitmap bitmap = BitmapUtil.scaleBitmap(BitmapFactory.decodeFile(photoPath)
                                , false
                                , 0
                                , 300
                                , 0);
                    avatarView.setImageBitmap(bitmap);
                    // The upload reads the same photoPath file that was just shown.
                    uploadHeader();
                    break;
            }
        } else if(resultCode == Activity.RESULT_CANCELED){
            switch (requestCode) {
                case requestCamera:
                case requestGallery:
                case requestCrop:
                    // The file is deleted but photoPath is kept, and openCamera or toContentUri
                    // recreates the empty file on the next pick.
                    if(!photoPath.isEmpty()) {
                        File file = new File(photoPath);
                        // photoUri is cleared only when the delete succeeds.
                        if(file.exists() && file.delete()) {
                            photoUri = null;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 启动相机
     */
    protected void openCamera() {
        // toContentUri creates the file if needed and gives a FileProvider URI from API 24, which
        // is what the camera app must be given instead of a file URI there.
        Intent intentCamera = new Intent();
        intentCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        photoUri = toContentUri(new File(photoPath));
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intentCamera,requestCamera);
    }

    /**
     * 启动相册
     */
    protected void openGallery() {
        // The picked image's URI comes back in the result's data, which onActivityResult passes to
        // cropImage.
        Intent intentAlbum = new Intent();
        intentAlbum.setAction(Intent.ACTION_PICK);
        intentAlbum.setType("image/*");
        startActivityForResult(intentAlbum, requestGallery);
    }

    /**
     * 剪切头像
     * @param fromCamera 是否是来自相机照片的拍照
     * @param uri 如果是来自相机照片的拍照则为相机保存的原图uri，如果来自选择图片则为选择图片返回的data
     * @param takeOutX 输出宽
     * @param takeOutY 输出高
     * @param autoFix 为 true 时输出到 photoPath 对应的文件，否则输出到传入的 uri
     */
    protected void cropImage(boolean fromCamera, Uri uri, int takeOutX, int takeOutY, boolean autoFix) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Read and write grants let the cropper open the input URI and write the output URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A gallery URI is turned into a file path where possible, and then re-wrapped as a URI
        // through toContentUri.
        if(!fromCamera) {
            // A picked URI with no file path behind it goes to the cropper as it is.
            String picked = getPathFromUri(uri);
            intent.setDataAndType(picked == null ? uri : toContentUri(new File(picked))
                    , "image/*");
        } else {
            intent.setDataAndType(uri, "image/*");
        }

        // These extras are the cropper's own keys: a square 1:1 frame, output of takeOutX by
        // takeOutY (600 by 600 from onActivityResult), and scaling allowed both ways.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", takeOutX);
        intent.putExtra("outputY", takeOutY);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        // photoUri is reset to a plain file URI for the crop output, overwriting the content URI
        // set for the camera.
        photoUri = Uri.fromFile(new File(photoPath));
        if(autoFix) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }

        // With return-data false the cropper writes the image to the output URI instead of
        // returning a bitmap in the result.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        // The chooser lets the user pick among installed croppers; the result comes back under
        // requestCrop.
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.photo_choose_crop_tool)), requestCrop);
    }

    /**
     * Sets the photo file from a directory and a name. photoPath is built by plain concatenation,
     * so the directory string must end with a separator to match the File built from the two
     * parts.
     */
    public void setPhotoPath(String photoDir, String photoName) {
        File dir = new File(photoDir, photoName);
        photoPath = photoDir + photoName;
        photoUri = toContentUri(dir);
    }

    /**
     * Returns a URI for the file, creating an empty file first if none exists. It returns null
     * only when createNewFile reports false.
     */
    private Uri toContentUri(File target) {
        boolean isSucc = true;
        if (!target.exists()) {
            try {
                isSucc = target.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(isSucc) {
            // Below API 24 a plain file URI is returned. From 24 on the FileProvider with this
            // authority is used, as passing file URIs to other apps is blocked there.
            if(Build.VERSION.SDK_INT < 24){
                return Uri.fromFile(target);
            }else{
                return FileProvider.getUriForFile(this, "com.lorsalix.coopnovels.provider", target);
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves a URI to a file path: through the media DATA column for content URIs, or as the
     * path itself for file URIs and URIs with no scheme. Any other scheme, or a content URI
     * without that column, gives null.
     */
    public String getPathFromUri(Uri uri){
        // Below API 19 the older managed query is used and the first row's DATA column is returned
        // directly.
        if (Build.VERSION.SDK_INT < 19)
        {
            Cursor cursor = managedQuery(uri, new String[]{ MediaStore.Images.Media.DATA
                    }, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        String selectionCursor = null;

        // The null check comes only after the API 19 branch, so it guards the newer path alone.
        if (null == uri){
            return null;
        }

        String scheme = uri.getScheme();
        if (null == scheme){
            selectionCursor = uri.getPath();
        } else if(ContentResolver.SCHEME_FILE.equals(scheme)) {
            selectionCursor = uri.getPath();
        }else if(ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Queries just the DATA column. The cursor is always closed, whether or not a row was
            // found.
            Cursor cursor = getContentResolver().query(uri, new String[]{
                    MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        selectionCursor = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return selectionCursor;
    }

    /**
     * Sends the whole edited profile with a loading dialog shown. Success saves and redraws the
     * profile. An error or failure replaces user with the saved copy and does not redraw, so the
     * edit is dropped and the views keep the old values.
     */
    private void commitUserInfo() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        // All six fields are sent each time, so one edit rewrites the whole profile on the server.
        JSONObject payload = new JSONObject();
        payload.put("header", user.getHeader());
        payload.put("nickname", user.getNickname());
        payload.put("gender", user.getGender());
        payload.put("birthday", user.getBirthday());
        payload.put("address", user.getAddress());
        payload.put("motto", user.getMotto());
        ApiClient.sendRequest("updateuserinfo", payload.toString(),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // It is saved before it is redrawn, so the stored copy matches the screen
                        // for later reloads.
                        saveUserInfo(user);
                        fillUserInfo(user);
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(String result) {
                        user = loadUserInfo();
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(String result) {
                        user = loadUserInfo();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Uploads the cropped avatar under the name "<user id>_HEAD.jpg". On success the returned URL
     * is written into user and the profile update follows under the same loading dialog; on
     * failure a toast is shown and the dialog closed.
     */
    private void uploadHeader() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();

        String userId = getLoginUserId();
        final String objectName = userId + "_HEAD.jpg";
        ApiClient.uploadImage(ApiClient.ImageType.HEAD, photoPath, objectName, new OssClient.OssCallback() {
            @Override
            public void onUploaded(final String imgUrl) {
                // Both outcomes go through postTask, so they touch the user and the views from a
                // task handed to the activity rather than straight inside the upload callback.
                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        user.setHeader(imgUrl);
                        updateUserInfo(dialog);
                    }
                });
            }

            @Override
            public void onUploadFailed() {
                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        UIWidgetUtil.showToast(UserAct.this, getString(R.string.user_update_err));
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public boolean onProgress(long progress, long total) {
                // The callbacks from here down are not used by the avatar upload and do nothing.
                return false;
            }

            @Override
            public void onDeleted() {

            }

            @Override
            public void onDeleteFailed() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onListed(List<OssClient.ObjectEntry> objects) {

            }

            @Override
            public void onInterrupted() {

            }

            @Override
            public void onListFailed() {

            }

            @Override
            public void onFileChecked(boolean exist, OssClient.ObjectEntry object) {

            }

            @Override
            public void onFinished(boolean isSuccess) {

            }

            @Override
            public void onCopied() {

            }

            @Override
            public void onCopyFailed() {

            }

            @Override
            public void onRenameFailed() {

            }
        });
    }

    /**
     * Same profile update as commitUserInfo, but it takes the upload's loading dialog. A failure
     * reloads user from the saved copy, so the new header URL is kept only on success.
     */
    private void updateUserInfo(final LoadingDialog dialog) {
        JSONObject payload = new JSONObject();
        payload.put("header", user.getHeader());
        payload.put("nickname", user.getNickname());
        payload.put("gender", user.getGender());
        payload.put("birthday", user.getBirthday());
        payload.put("address", user.getAddress());
        payload.put("motto", user.getMotto());
        ApiClient.sendRequest("updateuserinfo", payload.toString(),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String result) {
                        saveUserInfo(user);
                        fillUserInfo(user);
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(String result) {
                        dialog.dismiss();
                        user = loadUserInfo();
                    }

                    @Override
                    public void onFailure(String result) {
                        dialog.dismiss();
                        user = loadUserInfo();
                    }
                });
    }

    /**
     * Parses the bundled province_data.xml with a SAX handler that collects provinces and their
     * cities. Any exception, including a missing asset, gives null.
     */
    private List<AddrProvinceInfo> parseAddressData() {
        try {
            InputStream inputStream = getAssets().open("province_data.xml");

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            RegionXmlHandler handler = new RegionXmlHandler();
            parser.parse(inputStream, handler);
            inputStream.close();

            return handler.getProvinces();
        } catch (Exception e) {
            return null;
        }
    }

    private void fetchUserInfo() {
        // The body is built by string concatenation around the login user id, and is sent as-is
        // without JSON escaping.
        ApiClient.sendRequest("getselfinfo", "{\"userid\":\"" + getLoginUserId() + "\"}", new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // The reply is parsed straight into a UserInfo and saved, so later failed edits
                // fall back to this server copy.
                UserInfo userInfo = JSON.parseObject(result, UserInfo.class);

                saveUserInfo(userInfo);
                // A screen already closed fills nothing: Glide refuses a destroyed one.
                if (!isDestroyed()) {
                    fillUserInfo(userInfo);
                }

                // Setting user here is what enables the row taps when no saved copy existed.
                // Errors and failures leave user as it was, which may still be null.
                user = userInfo;
            }

            @Override
            public void onError(String result) {

            }

            @Override
            public void onFailure(String result) {

            }
        });
    }
}
