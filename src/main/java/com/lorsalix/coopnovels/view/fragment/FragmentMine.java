/*
 * Builds the user's profile tab. initViews styles the rows and looks up the views, and initData
 * wires click handling, shows stored user data at once and then asks the server for fresh data.
 * bindUserInfo fills the header from a UserInfo and falls back to getUserInfo when passed null.
 * When neither is available it shows the login prompt instead. onClick routes each row to an
 * activity, and most rows are gated behind requireLogin; UserAct and SettingsAct are started for a
 * result so onActivityResult can rebind the header when they return. dailySign and loadUserInfo
 * call the server through ApiClient and keep the sign button, score text and stored UserInfo in
 * step.
 */
package com.lorsalix.coopnovels.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.activity.AboutAct;
import com.lorsalix.coopnovels.view.activity.BaseAct;
import com.lorsalix.coopnovels.view.activity.CollectAndHistoryAct;
import com.lorsalix.coopnovels.view.activity.DraftsAct;
import com.lorsalix.coopnovels.view.activity.MyPublishAct;
import com.lorsalix.coopnovels.view.activity.PersonCenterAct;
import com.lorsalix.coopnovels.view.activity.PersonFansFollowAct;
import com.lorsalix.coopnovels.view.activity.QRCodeAct;
import com.lorsalix.coopnovels.view.activity.SettingsAct;
import com.lorsalix.coopnovels.view.activity.UserAct;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener itself so the rows, score, nickname, login prompt and sign button all
 * share the one switch in onClick.
 */
public class FragmentMine extends FragmentMainBase implements View.OnClickListener {

    private ImageView avatarView;
    private TextView nicknameView, sexView, scoreView, signView;
    /**
     * Login prompt; bindUserInfo hides it whenever a UserInfo is available and shows it otherwise.
     */
    private View loginLayout;

    /**
     * Read in initData and used there to tint the row icons.
     */
    private int themeColor;

    /**
     * onActivityResult matches these codes, together with 101, to decide what to refresh.
     */
    private final int userRequestCode = 210, settingsRequestCode = 211;

    /**
     * Looks up the views that initData, bindUserInfo and the click handlers use, so those methods
     * depend on these fields being assigned here.
     */
    @Override
    protected void initViews() {
        ((TextView) rootView.findViewById(R.id.caption_title)).setText(R.string.main_tab_mine);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.left_icon);
        imageView.setImageDrawable(DrawableUtil.createTintedIconSelector(context, R.mipmap.ic_setting));
        rootView.findViewById(R.id.mine_login).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        rootView.findViewById(R.id.mine_rlayout_user).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        rootView.findViewById(R.id.mine_llayout_star).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        rootView.findViewById(R.id.mine_llayout_fans).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        rootView.findViewById(R.id.mine_llayout_collect).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        rootView.findViewById(R.id.mine_llayout_history).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        rootView.findViewById(R.id.mine_llayout_about).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        rootView.findViewById(R.id.mine_llayout_drafts).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        rootView.findViewById(R.id.mine_llayout_publish).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        nicknameView = (TextView) rootView.findViewById(R.id.mine_user);
        sexView = (TextView) rootView.findViewById(R.id.mine_sex);
        loginLayout = rootView.findViewById(R.id.mine_login);
        avatarView = (ImageView) rootView.findViewById(R.id.mine_avatar);
        scoreView = (TextView) rootView.findViewById(R.id.mine_score);
        signView = (TextView) rootView.findViewById(R.id.mine_sign);
        // The nickname gets a state-dependent background and an edit icon on its right, because
        // tapping it opens UserAct.
        nicknameView.setBackgroundDrawable(DrawableUtil.createColorSelector(context.getResources().getColor(R.color.white_line2), Color.TRANSPARENT));
        int color = context.getResources().getColor(R.color.orange_1);
        int width = AppUtils.dpToPx(context, 20.0F);
        Drawable drawable = DrawableUtil.createTintedDrawable(context, R.mipmap.ic_edit, color);
        // Compound drawables are drawn only with explicit bounds, so the icon is given a square of
        // 20dp converted to pixels.
        drawable.setBounds(0, 0, width, width);
        nicknameView.setCompoundDrawables(null, null, drawable, null);
    }

    @Override
    protected void initData() {
        // Calls super first, then attaches listeners and tints icons before any user data is
        // bound.
        super.initData();
        rootView.findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(context, "FragmentMine_setting");
                Intent intent = new Intent(context, SettingsAct.class);
                // Started for a result with settingsRequestCode so that returning from settings
                // can clear the badge and rebind the header.
                startActivityForResult(intent, settingsRequestCode);
            }
        });
        scoreView.setOnClickListener(this);
        nicknameView.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        rootView.findViewById(R.id.mine_rlayout_user).setOnClickListener(this);
        signView.setOnClickListener(this);
        themeColor = getResources().getColor(R.color.theme_color);
        List<ImageView> icons = new ArrayList<>();
        icons.add((ImageView) rootView.findViewById(R.id.mine_qrcode_icon));
        icons.add((ImageView) rootView.findViewById(R.id.mine_star_icon));
        icons.add((ImageView) rootView.findViewById(R.id.mine_fans_icon));
        icons.add((ImageView) rootView.findViewById(R.id.mine_collect_icon));
        icons.add((ImageView) rootView.findViewById(R.id.mine_publish_icon));
        icons.add((ImageView) rootView.findViewById(R.id.mine_history_icon));
        icons.add((ImageView) rootView.findViewById(R.id.mine_drafts_icon));
        icons.add((ImageView) rootView.findViewById(R.id.mine_about_icon));
        // ids is parallel to icons: ids[i] tints icon i, so both must keep the same order and
        // length (eight each).
        int[] ids = new int[]{R.mipmap.ic_qrcode, R.mipmap.ic_star, R.mipmap.ic_fans, R.mipmap.ic_collection_2,
                R.mipmap.ic_myrelease, R.mipmap.ic_history, R.mipmap.ic_draft, R.mipmap.ic_about};
        // tint each icon and make its parent row clickable
        for (int i = 0; i < icons.size(); i++) {
            icons.get(i).setImageDrawable(DrawableUtil.createTintedDrawable(context, ids[i], themeColor));
            ((View) icons.get(i).getParent()).setOnClickListener(this);
        }
        // bindUserInfo(null) shows whatever is already stored, or the login prompt, so the header
        // is filled before loadUserInfo's server reply arrives.
        bindUserInfo(null);
        loadUserInfo();
    }

    @Override
    protected SuperSwipeRefreshLayout getRefreshLayout() {
        // No SuperSwipeRefreshLayout is supplied for this tab.
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from request 101, UserAct or SettingsAct triggers a refresh, and each
        // such result rebinds the header from stored data. Returning from settings also clears a
        // non-zero notifyCount and updates the badge. Both 101 and settings broadcast
        // RESET_ACTION, and 101 additionally refetches the message count and reloads user info
        // from the server.
        if (resultCode == Activity.RESULT_OK &&
                (requestCode == 101 || requestCode == userRequestCode || requestCode == settingsRequestCode)) {
            bindUserInfo(null);
            if (requestCode == settingsRequestCode && notifyCount != 0) {
                this.notifyCount = 0;
                updateMsgBadge();
            }
            if (requestCode == 101 || requestCode == settingsRequestCode) {
                if (requestCode == 101) fetchMsgCount();
                Intent intent = new Intent();
                intent.setAction(RESET_ACTION);
                context.sendBroadcast(intent);
            }
            if(requestCode == 101) loadUserInfo();
        }
        // The base class still receives every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With a null argument the header comes from getUserInfo(). If that is also null, only the
     * login prompt and the default avatar change, and the text views keep their previous content.
     */
    public void bindUserInfo(UserInfo info) {
        if(info == null) info = getUserInfo();
        if (info != null) {
            int width = AppUtils.dpToPx(context, 20.0F);
            loginLayout.setVisibility(View.GONE);
            nicknameView.setText(info.getNickname());
            sexView.setText(info.getGenderResId());
            scoreView.setText(String.format(context.getResources().getString(R.string.mine_score_fmt), String.valueOf(info.getScore())));
            int color;
            int drawableRes;
            // Only the user_sex1 gender resource gets the blue male icon; any other value gets the
            // red female icon.
            if (info.getGenderResId() == R.string.user_sex1) {
                color = context.getResources().getColor(R.color.blue_1);
                drawableRes = R.mipmap.ic_man;
            } else {
                color = context.getResources().getColor(R.color.red_2);
                drawableRes = R.mipmap.ic_woman;
            }
            Drawable drawable = DrawableUtil.createTintedDrawable(context, drawableRes, color);
            drawable.setBounds(0, 0, width, width);
            sexView.setCompoundDrawables(null, null, drawable, null);
            // The avatar loads only when a header URL is present. Glide bypasses both the disk and
            // the memory cache, so a changed image at the same URL is fetched again. The image is
            // drawn through BorderTransformation, with the launcher icon as placeholder and error
            // image.
            if (!TextUtils.isEmpty(info.getHeader())) {
                com.bumptech.glide.Glide.with(context).load(info.getHeader()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).transform(new BitmapTransformation[]{new BorderTransformation(context, 1, Color.parseColor("#10000000"))}).placeholder(R.mipmap.ic_launcher_round).error(R.mipmap.ic_launcher_round).into(avatarView);
            }
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            avatarView.setImageResource(R.mipmap.ic_launcher_round);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // intent stays null when requireLogin returns false, so the startActivity at the end is
        // skipped; the cases that return early do their own navigation or none.
        switch (v.getId()) {
            case R.id.mine_llayout_about:
                AnalyticsHelper.onEvent(context, "FragmentMine_about");
                intent = new Intent(context, AboutAct.class);
                break;
            case R.id.mine_llayout_collect:
                AnalyticsHelper.onEvent(context, "FragmentMine_collect");
                if (requireLogin()) {
                    intent = new Intent(context, CollectAndHistoryAct.class);
                    intent.putExtra("collectMode", true);
                }
                break;
            case R.id.mine_llayout_drafts:
                AnalyticsHelper.onEvent(context, "FragmentMine_drafts");
                if (requireLogin())
                    intent = new Intent(context, DraftsAct.class);
                break;
            case R.id.mine_llayout_fans:
                AnalyticsHelper.onEvent(context, "FragmentMine_fans");
                if (requireLogin()) {
                    intent = new Intent(context, PersonFansFollowAct.class);
                    intent.putExtra("userId", getUserId());
                    intent.putExtra("showType", -2);
                }
                break;
            case R.id.mine_llayout_history:
                AnalyticsHelper.onEvent(context, "FragmentMine_history");
                // Like About, History opens without requireLogin, reusing CollectAndHistoryAct
                // with collectMode false.
                intent = new Intent(context, CollectAndHistoryAct.class);
                intent.putExtra("collectMode", false);
                break;
            case R.id.mine_llayout_publish:
                AnalyticsHelper.onEvent(context, "FragmentMine_publish");
                if (requireLogin())
                    intent = new Intent(context, MyPublishAct.class);
                break;
            case R.id.mine_llayout_qrcode:
                AnalyticsHelper.onEvent(context, "FragmentMine_qrcode");
                if (requireLogin())
                    intent = new Intent(context, QRCodeAct.class);
                break;
            case R.id.mine_llayout_star:
                AnalyticsHelper.onEvent(context, "FragmentMine_star");
                if (requireLogin()) {
                    // The same activity serves the star and fans rows; only showType differs (-1
                    // here, -2 for fans).
                    intent = new Intent(context, PersonFansFollowAct.class);
                    intent.putExtra("userId", getUserId());
                    intent.putExtra("showType", -1);
                }
                break;
            // Signed out, the login prompt covers the user row and opens the login screen.
            case R.id.mine_login:
            case R.id.mine_rlayout_user:
                AnalyticsHelper.onEvent(context, "FragmentMine_personCenter");
                if (requireLogin()) {
                    intent = new Intent(context, PersonCenterAct.class);
                    // getUserInfo is read only after requireLogin returned true for this click.
                    UserInfo info = getUserInfo();
                    intent.putExtra("nickName", info.getNickname());
                    intent.putExtra("avatar", info.getHeader());
                    intent.putExtra("userId", info.getUserid());
                }
                break;
            case R.id.mine_score:
                AnalyticsHelper.onEvent(context, "FragmentMine_score");
                // The score view only runs the login check and never navigates; return skips the
                // startActivity at the end.
                requireLogin();
                return;
            case R.id.mine_sign:
                AnalyticsHelper.onEvent(context, "FragmentMine_sign");
                if (requireLogin())
                    dailySign();
                break;
            case R.id.mine_user:
                AnalyticsHelper.onEvent(context, "FragmentMine_user");
                if (requireLogin()) {
                    intent = new Intent(context, UserAct.class);
                    // Launched here for a result with userRequestCode so onActivityResult can
                    // rebind after edits; the return keeps the trailing startActivity from opening
                    // UserAct a second time.
                    startActivityForResult(intent, userRequestCode);
                }
                return;
        }
        if (intent != null) startActivity(intent);
    }

    /**
     * The sign button's text is the only record of today's state checked here: matching the
     * mine_signed string means signing is refused with a toast. On success it shows the score
     * dialog, marks the button as signed, adds one to the stored score and writes notTodaySign as
     * -1 to preferences. Errors and failures only dismiss the loading dialog.
     */
    public void dailySign() {
        // views not bound yet: retry shortly
        if(signView == null) {
            // The interval equals the total time, so onTick does nothing and onFinish retries once
            // after 200ms; that retry schedules another if signView is still null.
            new CountDownTimer(200L, 200L) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    dailySign();
                }
            }.start();
            return;
        }
        if(signView.getText().toString().equals(context.getString(R.string.mine_signed))) {
            UIWidgetUtil.showToast(context, context.getString(R.string.mine_signed));
            return;
        }
        final LoadingDialog dialog = new LoadingDialog(context);
        dialog.show();
        JSONObject object = new JSONObject();
        object.put("key", "value");
        ApiClient.sendRequest("dailysign", object.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                UIWidgetUtil.showScoreDialog((BaseAct)context, AppUtils2.ScoreAction.SCORE_DAILY_SIGN.getScore());
                signView.setText(context.getString(R.string.mine_signed));
                signView.setBackgroundResource(R.drawable.radius_bg_gray);
                UserInfo info = getUserInfo();
                // The stored score goes up by exactly one and is saved, then scoreView is
                // refreshed from it without another server call.
                info.setScore(info.getScore() + 1);
                saveUserInfo(info);
                scoreView.setText(String.format(context.getResources().getString(R.string.mine_score_fmt), String.valueOf(info.getScore())));
                PrefsHelper.getInstance().putString("notTodaySign", "-1");
                dialog.dismiss();
            }

            @Override
            public void onError(String message) {
                dialog.dismiss();
            }

            @Override
            public void onFailure(String message) {
                dialog.dismiss();
            }
        });
    }

    /**
     * With no user id it only shows the signed-out header. Otherwise it sends the id to
     * getselfinfo and parses the reply twice. The first parse gives a UserInfo that is saved and
     * bound, and the second gives a raw JSONObject used to read todaysign.
     */
    public void loadUserInfo() {
        if(getUserId() == null) {
            bindUserInfo(null);
            return ;
        }
        JSONObject object = new JSONObject();
        object.put("userid", getUserId());

        ApiClient.sendRequest("getselfinfo", object.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String json) {
                UserInfo info = JSON.parseObject(json, UserInfo.class);
                saveUserInfo(info);
                bindUserInfo(info);
                JSONObject object = JSONObject.parseObject(json);
                Boolean today = object.getBoolean("todaysign");
                // A missing todaysign counts as not signed, so the button shows the theme-colored
                // sign state.
                boolean isSign = (today == null ? false : today);
                if (isSign) {
                    signView.setText(context.getString(R.string.mine_signed));
                    signView.setBackgroundResource(R.drawable.radius_bg_gray);
                } else {
                    signView.setText(context.getString(R.string.mine_sign));
                    signView.setBackgroundResource(R.drawable.radius_bg_theme);
                }
            }

            // Errors and failures are ignored, and the header stays as bound from stored data.
            @Override
            public void onError(String message) {

            }

            @Override
            public void onFailure(String message) {

            }
        });
    }
}
