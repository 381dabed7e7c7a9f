/*
 * Base activity that wires shared behaviour into every screen. On create it reports app start to
 * the push agent. On resume and pause it reports page start and end to analytics under the runtime
 * class's simple name, and on API 23+ it recolours the status bar. Tasks are posted through a
 * handler that holds the activity weakly and drops tasks once the activity is gone, destroyed or
 * finishing. Login state lives in PrefsHelper under "cacheUserInfo" and "cacheUserId", with "-1"
 * as the absent marker: saveUserInfo writes both keys, checkLogin launches ThirdLoginAct when the
 * id is absent, and logout clears both keys.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.umeng.message.PushAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.lang.ref.WeakReference;

/**
 * 所有Activity的父类
 */
public class BaseAct extends FragmentActivity {
    /**
     * Request code that checkLogin passes with ThirdLoginAct, so results can be compared against
     * it in onActivityResult.
     */
    protected final int loginRequestCode = 1000;
    /**
     * Created without a Looper, so it binds to the looper of the thread constructing the activity;
     * postTask routes every task through it.
     */
    public ActivityHandler handler = new ActivityHandler(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle
            persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page name is the runtime subclass's simple name, so each screen reports as itself,
        // e.g. "PersonCenterAct"; this end pairs with the start sent in onResume.
        AnalyticsHelper.onPageEnd(getClass().getSimpleName());
        AnalyticsHelper.onPause(self());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only on API 23 and above; below that the status bar is left as the theme sets it.
        // The translucent flag is cleared and the bar-background flag added so setStatusBarColor
        // takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // PersonCenterAct and any subclass of it get a transparent bar; every other screen
            // gets the theme colour.
            if ((this instanceof PersonCenterAct)) {
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.theme_color));
            }
        }

        AnalyticsHelper.onPageStart(getClass().getSimpleName());
        AnalyticsHelper.onResume(self());
    }

    /**
     * The content view must contain R.id.left_layout and R.id.left_icon, or findViewById returns
     * null and this throws a NullPointerException.
     */
    protected void setupLeftBar() {
        findViewById(R.id.left_layout).setBackgroundDrawable(DrawableUtil.createColorSelector
                (getResources().getColor(R.color.gray_3_alpha), 0));
        ((ImageView) findViewById(R.id.left_icon)).setImageDrawable(DrawableUtil
                .createTintedIconSelector
                        (self(), R.mipmap.ic_back));
    }

    protected void setRightIcon(int resId) {
        setupRightBar(resId, getResources().getColor(R.color.white_1), -1);
    }

    protected void setupRightBar(int resId, int tint, int pressedColor) {
        findViewById(R.id.right_layout).setBackgroundDrawable(DrawableUtil.createColorSelector
                (getResources().getColor(R.color.gray_3_alpha), 0));
        // A resId of -1 selects text mode: only right_text is coloured, and tint and pressedColor
        // are ignored.
        if (resId != -1) {
            ((ImageView) findViewById(R.id.right_icon)).setImageDrawable(DrawableUtil
                    .createPressedTintSelector
                            (self(), resId, tint, pressedColor));
        } else {
            ((TextView) findViewById(R.id.right_text)).setTextColor(DrawableUtil
                    .createPressedColorList(getResources().getColor(R.color.white_1), -1));
        }
    }

    /**
     * delayMillis is a boxed Long, so null throws on unboxing; zero or negative posts at once,
     * while e.g. 500 delivers the task about 500 ms later.
     */
    public void postTask(AppUtils.Action task, Long delayMillis) {
        if (delayMillis <= 0) {
            postTask(task);
        } else {
            // The task rides in obj; ActivityHandler only runs objects that are AppUtils.Action.
            Message msg = Message.obtain();
            msg.obj = task;
            handler.sendMessageDelayed(msg, delayMillis);
        }
    }

    public void postTask(AppUtils.Action task) {
        Message msg = Message.obtain();
        msg.obj = task;
        handler.sendMessage(msg);
    }

    protected void addGlideScrollListener(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Glide requests resume when scrolling stops and pause while the list is
                // dragged or settling.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        Glide.with(self()).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Glide.with(self()).pauseRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(self()).pauseRequests();
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Type 1 builds a notes link and type 2 a section link, e.g. type 2 with id "42" gives
     * shareServer + "sharesectioninfo/42"; any other type returns without sharing.
     */
    protected void shareWeb(int type, String id, int coverId, String title, String desc) {
        //打开网页图文
        String webUrl = null;
        if (type == 1) {
            webUrl = ApiClient.shareServer + "sharenotesinfo/" + id;
        } else if (type == 2) {
            webUrl = ApiClient.shareServer + "sharesectioninfo/" + id;
        }
        if (webUrl == null) return;

        UMShareListener umShareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                UIWidgetUtil.showToast(self(), getString(R.string.share_suc));
                // A successful share shows a toast, then the score dialog with the share action's
                // score.
                UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction
                        .SCORE_SHARE_ACTION.getScore());
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                UIWidgetUtil.showToast(self(), getString(R.string.share_err));
                // throwable may be null; only its message is logged.
                if (throwable != null)
                    Logger.error("throw", "throw:" + throwable.getMessage());
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                UIWidgetUtil.showToast(self(), getString(R.string.share_cancel));
            }
        };
        UMWeb web = new UMWeb(webUrl);
        UMImage image = new UMImage(self(), coverId);//资源文件
        web.setTitle(title);
        web.setThumb(image);
        web.setDescription(desc);

        // The share panel offers only these four platforms.
        new ShareAction(this).withMedia(web)
                .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(umShareListener).open();
    }

    /**
     * Same link rules as the other overload, but the caller's listener replaces the built-in
     * toasts and score dialog.
     */
    public void shareWeb(int type, String id, int coverId, String title, String desc, UMShareListener
            umShareListener) {
        String webUrl = null;
        if (type == 1) {
            webUrl = ApiClient.shareServer + "sharenotesinfo/" + id;
        } else if (type == 2) {
            webUrl = ApiClient.shareServer + "sharesectioninfo/" + id;
        }
        if (webUrl == null) return;

        UMWeb web = new UMWeb(webUrl);
        UMImage image = new UMImage(self(), coverId);//资源文件
        web.setTitle(title);
        web.setThumb(image);
        web.setDescription(desc);

        new ShareAction(this).withMedia(web)
                .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(umShareListener).open();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including the login request code, is also forwarded to the share SDK.
        super.onActivityResult(requestCode, resultCode, data);
        // 分享页出口
        UMShareAPI.get(self()).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 保存用户信息和umeng_userid
     */
    protected void saveUserInfo(UserInfo userInfo) {
        PrefsHelper prefs = PrefsHelper.getInstance();
        prefs.putString("cacheUserInfo", JSON.toJSONString(userInfo));
        // The id is stored under its own key because getLoginUserId and checkLogin read only that
        // key, not the JSON.
        prefs.putString("cacheUserId", userInfo.getUserid());
    }

    /**
     * 获取用户信息缓存
     */
    protected UserInfo loadUserInfo() {
        PrefsHelper prefs = PrefsHelper.getInstance();
        // "-1" marks a missing entry; a stored literal "-1" would also read as logged out.
        String jsonString = prefs.getString("cacheUserInfo", "-1");
        if (jsonString.equals("-1")) {
            return null;
        }
        return JSON.parseObject(jsonString, UserInfo.class);
    }

    /**
     * 移除用户缓存
     */
    protected void logout() {
        // Without a push registration id the cached login is cleared at once. Otherwise it is
        // cleared only when the server accepts the unbind. On failure or error the user stays
        // logged in and the activity stays open.
        String deviceToken = PushAgent.getInstance(CoopApplication.getInstance
                ()).getRegistrationId();
        if (!TextUtils.isEmpty(deviceToken)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", 1);
            jsonObject.put("deviceid", -1);
            ApiClient.sendRequest("binddevice", jsonObject.toString(), new ApiClient
                    .ResponseCallback() {
                @Override
                public void onSuccess(String json) {
                    forgetLogin();
                }

                @Override
                public void onFailure(String loadError) {
                }

                @Override
                public void onError(String error) {
                }
            });
        } else {
            forgetLogin();
        }
    }

    /** Clears the cached login, says so, and closes with RESULT_OK. */
    private void forgetLogin() {
        // Removing both keys makes loadUserInfo and getLoginUserId return null afterwards;
        // RESULT_OK then tells the launching screen the logout happened.
        PrefsHelper prefs = PrefsHelper.getInstance();
        prefs.remove("cacheUserInfo");
        prefs.remove("cacheUserId");
        UIWidgetUtil.showToast(self(), getString(R.string.settings_logout_suc));
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 获取登录缓存的umeng_userid
     */
    public String getLoginUserId() {
        PrefsHelper prefs = PrefsHelper.getInstance();
        // Despite the variable name this holds the plain user id, not JSON.
        String jsonString = prefs.getString("cacheUserId", "-1");
        if (jsonString.equals("-1")) {
            return null;
        }
        return jsonString;
    }

    /**
     * 检查登录
     */
    protected boolean checkLogin() {
        // Login is judged only by cacheUserId. When it is missing, ThirdLoginAct is started and
        // false returns at once, so the caller must stop; the outcome arrives later with
        // loginRequestCode.
        boolean isLogin = getLoginUserId() != null;
        if (!isLogin) {
            startActivityForResult(new Intent(this, ThirdLoginAct.class), loginRequestCode);
        }
        return isLogin;
    }

    protected String getPageTag() {
        return this.getClass().getSimpleName();
    }

    /**
     * E.g. in PersonCenterAct, makeCacheKey("list") gives "PersonCenterAct_list", so equal keys
     * from different screens do not collide.
     */
    protected String makeCacheKey(String key) {
        return getPageTag() + "_" + key;
    }

    /**
     * Static, and holds the activity only weakly, so pending delayed messages do not keep a closed
     * activity reachable.
     */
    private static class ActivityHandler extends Handler {

        private WeakReference<BaseAct> activityRef;

        ActivityHandler(BaseAct activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // This runs first and without the lifecycle checks below, so a Runnable posted with
            // post() still runs after the activity is destroyed; only Action tasks are guarded.
            super.dispatchMessage(msg);
            BaseAct activity = activityRef.get();
            if (activity == null) return;
            // isDestroyed exists from API 17; on older devices only isFinishing guards the task.
            if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) return;
            if (activity.isFinishing()) return;

            if (msg != null && msg.obj != null && msg.obj instanceof AppUtils.Action) {
                ((AppUtils.Action) msg.obj).run();
            }
        }
    }

    /**
     * Returns this typed as BaseAct, so anonymous listeners, where this means the listener, can
     * reach the activity.
     */
    protected BaseAct self() {
        return this;
    }
}
