/*
 * Signs the user in through QQ or WeChat: a tap on either icon shows a loading dialog and asks the
 * Umeng share SDK for that platform's user profile. On success, submitThirdPartyLogin turns the
 * profile into a JSON body and sends it as the umenglogin request. A good server reply is stored
 * as the current user and may start a background move of cached data from an old user id. postTask
 * then binds the push registration id before the screen closes. The one loadingDialog field is
 * shared by every step, and the agreement link opens DocAct instead.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.BitmapUtil;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class ThirdLoginAct extends BaseAct implements View.OnClickListener {
    /**
     * Dialog for the current login attempt. It is created in startOAuth and reused by the server
     * callbacks, and every failure path that closes it also sets it to null.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews and initTitleBar look up their views; otherwise
        // findViewById returns null.
        setContentView(R.layout.act_third_login);
        initViews();
        initTitleBar();
    }

    private void initTitleBar()
    {
        setupLeftBar();
        View leftLayout = findViewById(R.id.left_layout);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void initViews()
    {
        TextView tvAgreement = (TextView) findViewById(R.id.third_login_agreement);
        ImageView ivFromQQ = (ImageView) findViewById(R.id.third_login_qq);
        ImageView ivFromWx = (ImageView) findViewById(R.id.third_login_wx);

        ivFromQQ.setBackgroundDrawable(DrawableUtil.createBorderSelector(DrawableUtil.normalRoundRadius, Color.parseColor("#eeeeee"), Color.parseColor("#dddddd"), Color.parseColor("#dddddd")));
        ivFromWx.setBackgroundDrawable(DrawableUtil.createBorderSelector(DrawableUtil.normalRoundRadius, Color.parseColor("#eeeeee"), Color.parseColor("#dddddd"), Color.parseColor("#dddddd")));
        tvAgreement.setOnClickListener(this);
        tvAgreement.setTextColor(DrawableUtil.createTextColorList());
        ivFromQQ.setOnClickListener(this);
        ivFromWx.setOnClickListener(this);
        ImageView defaultImageView = (ImageView)findViewById(R.id.icon);

        // The launcher icon is decoded and its corners are rounded with a radius of 5 dp converted
        // to pixels, so the rounding looks the same at every screen density; on a 3x screen the
        // radius is 15 px.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        float roundPx = AppUtils.dpToPx(this, 5.0F);

        bitmap = BitmapUtil.createRoundedBitmap(bitmap, roundPx);
        defaultImageView.setImageBitmap(bitmap);

    }

    @Override
    public void onClick(View v) {
        // Each branch records an analytics event before acting, keyed through makeCacheKey with a
        // short tag for each button.
        switch (v.getId()) {
            case R.id.third_login_agreement:
                AnalyticsHelper.onEvent(self(), makeCacheKey("agreement"));
                Intent intent = new Intent(this, DocAct.class);
                intent.putExtra("agree", "agreement");
                startActivity(intent);

                break;
            case R.id.third_login_qq:
                AnalyticsHelper.onEvent(self(), makeCacheKey("qq"));
                startOAuth(SHARE_MEDIA.QQ);
                break;
            case R.id.third_login_wx:
                AnalyticsHelper.onEvent(self(), makeCacheKey("wx"));
                startOAuth(SHARE_MEDIA.WEIXIN);
                break;
            default:
                break;
        }
    }

    private void startOAuth(SHARE_MEDIA shareMedia) {
        // A dialog still open from an earlier attempt is closed before a new one is shown
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(self());
        loadingDialog.show();
        // onComplete leaves the dialog open because submitThirdPartyLogin keeps using it. onError
        // and onCancel close it and clear the field, so the next attempt starts with no dialog.
        UMAuthListener mAuthListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Toast.makeText(ThirdLoginAct.this, "成功", Toast.LENGTH_LONG).show();
                submitThirdPartyLogin(data, platform);
            }
            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Toast.makeText(ThirdLoginAct.this, "失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
                if(loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                if(loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        };
        // The profile map delivered to onComplete is where submitThirdPartyLogin reads its uid,
        // name, iconurl, gender and unionid keys.
        UMShareAPI.get(this).getPlatformInfo(this, shareMedia, mAuthListener);
    }

    private void submitThirdPartyLogin(Map<String, String> data, SHARE_MEDIA shareMedia) {
        String uid = data.get("uid");
        final String name = data.get("name");
        String icon = data.get("iconurl");
        String gender = data.get("gender");
        JSONObject objData = new JSONObject();
        objData.put("uid", uid);
        objData.put("nickname", name);
        objData.put("header", icon);
        // Gender "男" becomes 1. Any other value, including a missing one, becomes 2, so only 1 or
        // 2 is ever sent.
        objData.put("gender", "男".equals(gender) ? 1 : 2);
        // For QQ the unionid comes from the profile's own unionid key, while for WeChat the uid is
        // sent again in its place. type is 1 for QQ and 2 otherwise, so a WeChat uid "abc" sends
        // uid "abc", unionid "abc" and type 2.
        objData.put("unionid", shareMedia == SHARE_MEDIA.QQ ? data.get("unionid") : data.get("uid"));
        objData.put("type", shareMedia == SHARE_MEDIA.QQ ? 1 : 2);
        Logger.error("TAG","umengLogin data = " + objData.toString());
        ApiClient.sendRequest("umenglogin", objData.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String content) {
                // The reply is parsed twice: once into UserInfo for storage, and once as a plain
                // JSONObject to read olduserid.
                UserInfo userInfo = JSON.parseObject(content, UserInfo.class);
                saveUserInfo(userInfo);
                JSONObject resultSet = JSON.parseObject(content);
                String oldUserid = resultSet.getString("olduserid");
                // A non-empty olduserid means cached records kept under that id are moved to the
                // new userid, on a separate thread so the database work stays off this callback.
                if (!TextUtils.isEmpty(oldUserid)) {
                    saveAccountAsync(userInfo.getUserid(), oldUserid);
                }
                // The dialog is passed on rather than dismissed here, so it stays visible through
                // the device binding request.
                postTask(loadingDialog);
            }
            @Override
            public void onError(String content) {
                // Server errors and transport failures only close the dialog, leaving the screen
                // open for another try.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
            @Override
            public void onFailure(String content) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    // Binds the push registration id to the logged-in account, then closes the screen
    private void postTask(final LoadingDialog dialog) {
        String deviceId = PushAgent.getInstance(CoopApplication.getInstance()).getRegistrationId();
        // With an empty registration id no bind request is sent, and the screen closes without
        // setting RESULT_OK.
        if (!TextUtils.isEmpty(deviceId)) {
            JSONObject objData = new JSONObject();
            objData.put("type", 1);
            objData.put("deviceid", deviceId);
            // All three outcomes of binddevice close the dialog, report RESULT_OK and finish, so a
            // failed bind does not undo a login that has already been saved.
            ApiClient.sendRequest("binddevice", objData.toString(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(String content) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    setResult(RESULT_OK);
                    finish();
                }
                @Override
                public void onError(String content) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    setResult(RESULT_OK);
                    finish();
                }
                @Override
                public void onFailure(String content) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
            finish();
        }
    }

    private void saveAccountAsync(final String  userId, final String oldUserId) {
        new Thread() {
            @Override
            public void run() {
                // init must come before replaceUserId and release after it, so each call takes the
                // shared instance through one open, use and close cycle.
                CacheDatabase cacheDatabase = CacheDatabase.getInstance();
                cacheDatabase.init();
                cacheDatabase.replaceUserId(userId, oldUserId);
                cacheDatabase.release();
                super.run();
            }
        }.start();
    }
}
