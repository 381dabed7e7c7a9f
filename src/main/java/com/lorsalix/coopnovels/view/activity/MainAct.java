/*
 * Hosts the app's main screen: a bottom bar of five tabs drives a non-swipeable pager of four
 * fragments, and the middle tab is an invisible placeholder under a floating publish button.
 * onCreate builds the tabs and counts launches for an occasional ad. The first onResume that gets
 * past the permission helper does one-time setup: pager adapter, update receiver, cover-cache
 * cleanup, push binding and a throttled hot-patch query. The publish button opens a sliding menu
 * of three novel shapes. A shared canToggle flag, re-armed 500 ms later, blocks overlapping
 * open/close animations. Update broadcasts end in a dialog that can install a package or exit the
 * process.
 */
package com.lorsalix.coopnovels.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util.NetworkUtil;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.util2.PermissionHelper;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.adapter.MainFragmentAdapter;
import com.lorsalix.coopnovels.view.customView.DrawableCenterTextView;
import com.lorsalix.coopnovels.view.customView.noScrollViewPager.NoScrollViewPager;
import com.lorsalix.coopnovels.view.fragment.FragmentDynamic;
import com.lorsalix.coopnovels.view.fragment.FragmentMain;
import com.lorsalix.coopnovels.view.fragment.FragmentMine;
import com.lorsalix.coopnovels.view.fragment.FragmentNovels;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.velronor.core.AdLoadListener;
import com.velronor.core.VelroNor;
import com.taobao.sophix.SophixManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAct extends BaseAct {

    private static final String LOG_TAG = "MainAct";

    /**
     * Parallel arrays indexed by tab position, five entries each. Index 2 is the hidden
     * placeholder, so tab positions above 2 map to pager page position minus one.
     */
    private static final int[] TAB_TITLES = new int[]{R.string.main_tab_home, R.string.main_tab_class,
            R.string.app_name, R.string.main_tab_dynamic, R.string.main_tab_mine};
    private static final int[] TAB_ICONS = new int[]{R.mipmap.ic_home, R.mipmap.ic_class, R.mipmap.ic_dragon, R.mipmap.ic_dragon, R.mipmap.ic_my};
    private static final int[] TAB_ICONS_SELECTED = new int[]{R.mipmap.ic_home1, R.mipmap.ic_class1, R.mipmap.ic_dragon1, R.mipmap.ic_dragon1, R.mipmap.ic_my1};

    private NoScrollViewPager mainPager;
    private LinearLayout tabLayout;
    /**
     * Debounce flag shared by the publish button, the menu's toggle button and the shape items.
     * Cleared on a click and set again by a task posted 500 ms later, which covers the 200 ms
     * rotate plus 300 ms slide.
     */
    private boolean canToggle = true;
    private ImageView toggleButton;
    private View shapeLayout;
    private Dialog dialog;

    /**
     * Static flag readable from outside: true from onCreate until onDestroy of this activity.
     */
    public static boolean isRunning = false;

    private UpdateReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        // Set before any setup, so it reads true even while permissions are still pending.
        isRunning = true;
        initTabs();
        countEntryAndMaybeShowAd();
    }

    private static final String ENTRY_APP_COUNT_KEY = "entryAppCount";
    private static final String ADX_SHARED_PREFS = "adxShared";

    @SuppressLint("CommitPrefEdits")
    private void countEntryAndMaybeShowAd() {
        SharedPreferences sp = getSharedPreferences(ADX_SHARED_PREFS, MODE_PRIVATE);
        int appCnt = sp.getInt(ENTRY_APP_COUNT_KEY, 0);
        SharedPreferences.Editor editor = sp.edit();
        appCnt++;
        editor.putInt(ENTRY_APP_COUNT_KEY, appCnt);
        editor.commit();

        if ((appCnt % 10) == 0 && GuideAct.velroNorReady) {
            loadAdvertisement();
        }
    }

    /**
     * Requests an ad and reports analytics events. The same params map is shared by every event,
     * and the error callback adds ErrCode and ErrMsg to it. startTime is captured before the
     * request so the load callback can measure the total latency.
     */
    private void loadAdvertisement() {
        final Map<String, String> params = new HashMap<String, String>();

        params.put("ADID", "YOUR_VELRONOR_AD_ID");
        final long startTime = System.currentTimeMillis();

        boolean bOK = VelroNor.loadAd("YOUR_VELRONOR_AD_ID", new AdLoadListener() {
            @Override
            public void onAdLoaded(String adId, String adType, String adContent) {
                AnalyticsHelper.onEventWithMap(MainAct.this, "VelroNor.SDK.OnLoaded", params);

                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                // Buckets latency by upper bound: 1500 ms falls through 500 and 1000 and is
                // reported as Duration_2000, and 3000 ms or more goes to the 3000+ event.
                if (duration < 500) {
                    AnalyticsHelper.onEventWithMap(MainAct.this, "VelroNor.SDK.LoadAd.Duration_500", params);
                } else if (duration < 1000) {
                    AnalyticsHelper.onEventWithMap(MainAct.this, "VelroNor.SDK.LoadAd.Duration_1000", params);
                } else if (duration < 2000) {
                    AnalyticsHelper.onEventWithMap(MainAct.this, "VelroNor.SDK.LoadAd.Duration_2000", params);
                } else if (duration < 3000) {
                    AnalyticsHelper.onEventWithMap(MainAct.this, "VelroNor.SDK.LoadAd.Duration_3000", params);
                } else {
                    AnalyticsHelper.onEventWithMap(MainAct.this, "VelroNor.SDK.LoadAd.Duration_3000+", params);
                }

                // A loaded ad is shown in a separate activity that receives the ad id and content
                // as extras.
                Intent it = new Intent(MainAct.this, MainAdActivity.class);
                it.putExtra("adid", adId);
                it.putExtra("adctx", adContent);
                startActivity(it);
            }

            @Override
            public void onAdLoadError(String adId, int errorCode, String errorMsg) {
                params.put("ErrCode", String.valueOf(errorCode));
                params.put("ErrMsg", errorMsg);
                AnalyticsHelper.onEventWithMap(MainAct.this, "VelroNor.SDK.OnAdLoadError", params);
            }
        });

        // bOK is the synchronous return of loadAd, so these events record whether the request was
        // issued, not whether an ad arrived.
        if (bOK) {
            AnalyticsHelper.onEventWithMap(MainAct.this, "VelroNor.SDK.LoadAd.NotNative.OK", params);
        } else {
            AnalyticsHelper.onEventWithMap(MainAct.this, "VelroNor.SDK.LoadAd.NotNative.Fail", params);
        }

    }


    /**
     * Builds five equal-weight tab views in code. Each has a zero width and weight 1, so they
     * share the bar evenly. The first tab starts in the selected green color and the rest in the
     * theme color. Must run before onResume uses mainPager.
     */
    public void initTabs() {
        mainPager = findViewById(R.id.main_vp);
        // Swiping is turned off, so pages change only through setCurrentItem from the tab
        // listener.
        mainPager.setScroll(false);
        tabLayout = findViewById(R.id.main_layout_tab);
        final TabClickListener listener = new TabClickListener();
        for (int i = 0; i < TAB_TITLES.length; i++) {
            DrawableCenterTextView tab = new DrawableCenterTextView(this, null);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            llp.weight = 1;
            tab.setLayoutParams(llp);
            tab.setText(TAB_TITLES[i]);
            tab.setGravity(Gravity.CENTER_HORIZONTAL);
            tab.setOnClickListener(listener);
            tab.setTextSize(12);
            tab.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
            int textColor = getResources().getColor(R.color.theme_color);
            if (i == 0) {
                textColor = getResources().getColor(R.color.green_1);
            }
            setTabStyle(tab, textColor, i);

            // The placeholder keeps its slot because INVISIBLE still takes layout space. That
            // leaves a gap for the publish button, and with clickability off it never reaches
            // TabClickListener.
            if (i == 2) {
                tab.setFocusable(false);
                tab.setClickable(false);
                tab.setVisibility(View.INVISIBLE);
            }

            tabLayout.addView(tab);
        }

        initPublishButton();
        initNovelShapeMenu();
    }

    /**
     * The color argument doubles as the selected flag: only green_1 picks the selected icon set.
     * Both icon sets are tinted with that same color and placed above the text.
     */
    private void setTabStyle(TextView v, int color, int idx) {
        v.setTextColor(color);
        Drawable drawbale = null;
        if (color == getResources().getColor(R.color.green_1)) {
            drawbale = DrawableUtil.createTintedDrawable(this, TAB_ICONS_SELECTED[idx], color);
        } else {
            drawbale = DrawableUtil.createTintedDrawable(this, TAB_ICONS[idx], color);
        }
        v.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawbale, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission helper is consulted on every resume while its dialog is not showing. A
        // false result ends onResume here, so setup waits for a later resume.
        if (!PermissionHelper.isDialogShowing()) {
            if (!PermissionHelper.create(this).requestPermissions(REQUEST_PERMISSIONS_CODE,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                return;
            }
            CoopApplication.getInstance().initDataDirs();
            // A null adapter marks the first pass through setup, so the fragments, receiver
            // registration, cache cleanup, push binding and patch query run at most once per
            // activity instance.
            if (mainPager.getAdapter() == null) {
                List<Fragment> fragments = new ArrayList<>();
                fragments.add(new FragmentMain());
                fragments.add(new FragmentNovels());
                fragments.add(new FragmentDynamic());
                fragments.add(new FragmentMine());

                MainFragmentAdapter adapter = new MainFragmentAdapter(fragments, getSupportFragmentManager());
                mainPager.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                registerUpdateReceiver();
                clearCoverCache();
                bindPushDevice();
                //启动Sophix
                if (NetworkUtil.getNetworkType(this) != -1) {
                    if (AppUtils2.patchLoadingDisabled) return;
                    PrefsHelper prefsHelper = PrefsHelper.getInstance();
                    String key = "launchSophix";
                    //判断是否需要设置key-value
                    String valueFlag = prefsHelper.getString(key, "-1");
                    long curTimeMillions = System.currentTimeMillis();
                    // Stored value format is "millis|count". "-1" means no query has been made
                    // yet; the first one records the current time with count 1.
                    if (valueFlag.equals("-1")) {//第一次打开软件
                        SophixManager.getInstance().queryAndLoadNewPatch();
                        //应该执行热修复操作，然后设置标志
                        prefsHelper.putString(key, curTimeMillions + "|1");
                    } else {
                        //毫秒时间戳|当天已执行次数
                        String[] values = valueFlag.split("\\|");
                        long oldTimeMillions = Long.parseLong(values[0]);
                        int needTest = Integer.parseInt(values[1]);
                        //准备时间实体
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(oldTimeMillions);
                        int oldYear = calendar.get(Calendar.YEAR);
                        int oldDay = calendar.get(Calendar.DAY_OF_YEAR);
                        calendar.setTimeInMillis(curTimeMillions);
                        int nowYear = calendar.get(Calendar.YEAR);
                        int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
                        // Comparing year first handles the DAY_OF_YEAR reset at New Year. Any
                        // later day restarts the pair with the current time and count 1.
                        if (nowYear > oldYear || (nowYear == oldYear && nowDay > oldDay)) {//今天还没执行过修复操作
                            SophixManager.getInstance().queryAndLoadNewPatch();
                            prefsHelper.putString(key, curTimeMillions + "|1");
                        } else if (nowYear == oldYear && nowDay == oldDay && needTest < 5) {
                            SophixManager.getInstance().queryAndLoadNewPatch();
                            prefsHelper.putString(key, oldTimeMillions + "|" + (needTest + 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除缓存的封面图片文件
     */
    private void clearCoverCache() {
        // Runs on a background thread to keep file I/O off the UI thread. The key is removed only
        // when the file existed and its delete succeeded; otherwise the path stays stored.
        new Thread() {
            @Override
            public void run() {
                String key = "COVER_PATH_CACHE_KEY";
                String coverPath = PrefsHelper.getInstance().getString(key, "-1");
                if (!coverPath.equals("-1")) {
                    File file = new File(coverPath);
                    if (file.exists() && file.delete()) {
                        PrefsHelper.getInstance().remove(key);
                    }
                }
                super.run();
            }
        }.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE:
                // Each denied permission is handled separately. If the system would still show a
                // rationale, both permissions are requested again. If not, the user has blocked
                // further prompts and the helper's denied dialog is shown instead.
                for (int i = 0; i < grantResults.length; i++) {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (showRationale) {
                            if (PermissionHelper.create(this).requestPermissions(REQUEST_PERMISSIONS_CODE,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
                                //用户选择拒绝，但未选择禁止再次询问
                                Logger.error(LOG_TAG, "onRequestPermissionsResult 获取权限以后");
                            }
                        } else {//用户选择禁止再次询问
                            PermissionHelper.create(this).showPermissionDeniedDialog();
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Request code shared by onResume and onRequestPermissionsResult; other codes fall through to
     * the superclass.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 10000;
    private static final String ACTION = "com.lorsalix.coopnovels.UPDATE_APP_ACTION";

    private void registerUpdateReceiver() {
        updateReceiver = new UpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);
        // Registered with a permission string, so only broadcasters holding that permission reach
        // this receiver. The update check thread starts after registration.
        registerReceiver(updateReceiver, intentFilter, "com.lorsalix.coopnovels.permission.UPDATE_APP", null);
        AppUtils2.startUpdateCheckThread(this);
    }

    /**
     * Shows the update dialog built from the broadcast extras. A version the user already
     * postponed, or an older one, is ignored. Example: after "later" on 12, a broadcast with 12
     * returns at once, while 13 shows the dialog.
     */
    public void handleUpdateIntent(Intent intent) {
        final String apkPath = intent.getStringExtra("apkPath");
        String log = intent.getStringExtra("apkLog");
        final int versionCode = intent.getIntExtra("versionCode", 0);//即将更新的包的版本号
        final PrefsHelper prefsHelper = PrefsHelper.getInstance();
        String versionLater = "version_later";
        int versionCodeLater = prefsHelper.getInt(versionLater, 0);//上一次 稍后再说 时存入的包的版本号
        //和上一次的  稍后更新  的包的版本号做比较
        if (versionCode <= versionCodeLater) return;
        // In a forced update the second button reads "cancel" instead of "later", and choosing it
        // exits the app instead of storing a postponed version.
        final boolean isForceUpdate = intent.getBooleanExtra("apkForceUpdate", false);//是否强制更新
        //提示更新
        final String permissionAccept = getString(R.string.update_action_update);
        String action2 = getString(isForceUpdate ? R.string.update_action_cancel : R.string.update_action_later);
        // The log text is HTML and is flattened to plain text for the dialog.
        UIWidgetUtil.showNormalDialog(this, Html.fromHtml(log).toString(),
                new String[]{permissionAccept, action2},
                new UIWidgetUtil.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("upgrade"), "confirm");
                        // Confirming clears any postponed version before installing, so a later
                        // broadcast of the same version will prompt again.
                        prefsHelper.putInt("version_later", 0);
                        try {
                            AppUtils2.installApk(MainAct.this, apkPath);
                        } catch (FileNotFoundException e) {
                            Logger.error("CoopNovels.Exception", e.toString());
                            // A forced update that cannot find its package leaves no way to
                            // continue, so the process is ended.
                            if (isForceUpdate) {
                                //强制更新无法安装时退出app
                                exitApp();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("upgrade"), "cancel");
                        if (isForceUpdate) {
                            //退出app
                            exitApp();
                        } else {
                            //稍后更新
                            prefsHelper.putInt("version_later", versionCode);
                        }
                    }
                });
    }

    /**
     * Finishes the activity, tells the analytics agent before the process dies, then kills the
     * process.
     */
    private void exitApp() {
        finish();
        MobclickAgent.onKillProcess(this);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        // The receiver is non-null only if the one-time setup in onResume ran, so an activity
        // closed while permissions were pending skips unregistering.
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
        // Resets the helper's static denial counter, which would otherwise carry over to a new
        // instance in the same process.
        PermissionHelper.denialCount = 0;
        isRunning = false;
        CoopApplication.getInstance().reportShutdown();
        super.onDestroy();
    }

    /**
     * Sends the push registration id to the server as a "binddevice" request of type 1. Nothing is
     * sent when the push agent has no id yet or no user is logged in. The user id only gates the
     * call and is not put in the payload.
     */
    private void bindPushDevice() {
        String deviceId = PushAgent.getInstance(CoopApplication.getInstance()).getRegistrationId();
        if (!TextUtils.isEmpty(deviceId)) {
            String userId = getLoginUserId();
            if (userId != null) {
                JSONObject data = new JSONObject();
                data.put("type", 1);
                data.put("deviceid", deviceId);
                ApiClient.sendRequest("binddevice", data.toString(), null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        long curTime = System.currentTimeMillis();
        // Two presses within 2000 ms exit the app. The -1 initial value makes the first press
        // always show the toast.
        if (curTime - lastBackPressTime > 2000) {
            lastBackPressTime = curTime;
            UIWidgetUtil.showToastById(this, R.string.main_exit_alert);
        } else {
            exitApp();
        }
    }

    long lastBackPressTime = -1;

    /**
     * Sets up the floating publish button with a press-tinted icon. A click is counted in
     * analytics first, then needs a login and a free canToggle before it opens the shape menu.
     */
    private void initPublishButton() {
        ImageView v = findViewById(R.id.main_publish_img);
        int maskColor = getResources().getColor(R.color.green_1);
        Drawable bg = DrawableUtil.createPressedTintSelector(this, R.mipmap.ic_add_novel, getResources().getColor(R.color.green_2), maskColor);
        v.setImageDrawable(bg);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(self(), "publish");
                if (!checkLogin() || !canToggle) {
                    return;
                }
                canToggle = false;
                toggleShapeMenu(true);
                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        canToggle = true;
                    }
                }, 500L);
            }
        });
    }

    /**
     * Opens or closes the shape menu. It finds and wires the toggle button and overlay on first
     * use, then plays two animations in sequence. Opening slides the overlay up from the bottom
     * (300 ms) and then turns the toggle 45 degrees. Closing turns it back (200 ms) and then
     * slides the overlay down and hides it.
     */
    private void toggleShapeMenu(boolean open) {
        if (toggleButton == null) {
            toggleButton = findViewById(R.id.novel_shape_toggle);
            Drawable bg = DrawableUtil.createTintedDrawable(this, R.mipmap.ic_add, getResources().getColor(R.color.green_1));
            toggleButton.setImageDrawable(bg);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!canToggle) return;
                    canToggle = false;
                    toggleShapeMenu(false);
                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            canToggle = true;
                        }
                    }, 500L);
                }
            });
        }
        if (shapeLayout == null) {
            shapeLayout = findViewById(R.id.novel_shape_ll);
            // Consumes every touch on the overlay so taps do not pass through to the pager
            // underneath.
            shapeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        RotateAnimation ra;
        final TranslateAnimation taa;
        if (open) {
            ra = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            taa = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
        } else {
            ra = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            taa = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1);
        }
        // fillAfter keeps the toggle rotated at 45 degrees after opening, until the closing
        // rotation runs.
        ra.setFillAfter(true);
        ra.setDuration(200);
        ra.setRepeatCount(0);
        taa.setDuration(300);
        taa.setRepeatCount(0);
        // Open and close run in mirrored order: the slide must finish before the rotation when
        // opening, and the rotation before the slide when closing.
        if (open) {
            final RotateAnimation ra2 = ra;
            taa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toggleButton.startAnimation(ra2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            shapeLayout.startAnimation(taa);
            shapeLayout.setVisibility(View.VISIBLE);
        } else {
            final TranslateAnimation taa2 = taa;
            ra.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    shapeLayout.startAnimation(taa2);
                    shapeLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            toggleButton.startAnimation(ra);
        }

    }

    /**
     * Wires the three shape entries. Each passes novel_shape 1, 2 or 3 to the publish activity and
     * always closes the menu. The activity starts only if canToggle was free, 500 ms later, after
     * the close animation has played.
     */
    private void initNovelShapeMenu() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(self(),
                        PublishNovelPreferencesAct.class);
                switch (v.getId()) {
                    case R.id.novel_shape0:
                        intent.putExtra("novel_shape", 1);
                        AnalyticsHelper.onEvent(self(), makeCacheKey("novel_shape1"));
                        break;
                    case R.id.novel_shape1:
                        intent.putExtra("novel_shape", 2);
                        AnalyticsHelper.onEvent(self(), makeCacheKey("novel_shape2"));
                        break;
                    case R.id.novel_shape2:
                        intent.putExtra("novel_shape", 3);
                        AnalyticsHelper.onEvent(self(), makeCacheKey("novel_shape3"));
                        break;
                }
                toggleShapeMenu(false);
                if (canToggle) {
                    canToggle = false;
                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            canToggle = true;
                            MainAct.this.startActivity(intent);
                        }
                    }, 500L);
                }
            }
        };

        findViewById(R.id.novel_shape0).setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.gray_1), 0));
        findViewById(R.id.novel_shape1).setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.gray_1), 0));
        findViewById(R.id.novel_shape2).setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.gray_1), 0));
        findViewById(R.id.novel_shape0).setOnClickListener(listener);
        findViewById(R.id.novel_shape1).setOnClickListener(listener);
        findViewById(R.id.novel_shape2).setOnClickListener(listener);

        TextView add1 = findViewById(R.id.novel_shape0_txt);
        TextView add2 = findViewById(R.id.novel_shape1_txt);
        TextView add3 = findViewById(R.id.novel_shape2_txt);
        add1.setText(getResources().getString(R.string.novel_shape0) +
                "\n" + getResources().getString(R.string.publish_preferences_alert_shape0));
        add2.setText(getResources().getString(R.string.novel_shape1) +
                "\n" + getResources().getString(R.string.publish_preferences_alert_shape1_simple));
        add3.setText(getResources().getString(R.string.novel_shape2) +
                "\n" + getResources().getString(R.string.publish_preferences_alert_shape2));

        List<TextView> texts = new ArrayList<>();
        texts.add(add1);
        texts.add(add2);
        texts.add(add3);
        // Applies the normal alert style to the first six characters of each label. Each label's
        // text must be at least six characters long.
        for (TextView v : texts) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(v.getText());
            ssb.setSpan(new TextAppearanceSpan(self(), R.style.shape_alert_text_normal), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            v.setText(ssb);
        }
    }

    private void rotatePublishButton() {
        ImageView v = findViewById(R.id.main_publish_img);
        RotateAnimation ra = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(500);
        ra.setRepeatCount(0);
        v.startAnimation(ra);
    }

    /**
     * Selects the last tab by simulating a click, so the pager, styling and analytics follow the
     * normal tab path. It then asks the mine fragment to run its daily sign.
     */
    public void refreshMineTab() {
        int mineTabIndex = tabLayout.getChildCount() - 1;
        tabLayout.getChildAt(mineTabIndex).performClick();
        PagerAdapter pa = mainPager.getAdapter();
        if (pa != null) {
            // The placeholder tab has no page, so the mine tab's page is one before its tab index.
            FragmentMine fragment = (FragmentMine) ((MainFragmentAdapter) pa).getItem(mineTabIndex - 1);
            fragment.dailySign();
        }

    }

    /**
     * A visible bar gives the pager a 46 dp bottom margin so the bar does not cover its content; a
     * hidden bar lets the pager use the full height.
     */
    public void setBottomBarVisibility(int visibility) {
        findViewById(R.id.main_layout_bottom_bar).setVisibility(visibility);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainPager.getLayoutParams();
        if (visibility == View.VISIBLE) {
            lp.bottomMargin = AppUtils.dpToPx(this, 46f);
        } else {
            lp.bottomMargin = 0;
        }
    }

    public View getBottomBar() {
        return findViewById(R.id.main_layout_bottom_bar);
    }

    public View getViewPager() {
        return findViewById(R.id.main_vp);
    }

    /**
     * Finds the clicked tab by comparing its text with each title resource, so titles must be
     * distinct. The loop gives every non-matching tab the normal style. The dynamic tab needs a
     * login before the page changes.
     */
    private class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                String title = tab.getText().toString();
                if (title.equals(getResources().getString(R.string.main_tab_dynamic))) {
                    if (!checkLogin()) return;
                }
                int i = 0;
                for (; i < TAB_TITLES.length; i++) {
                    if (getResources().getString(TAB_TITLES[i]).equals(title)) {
                        int curIdx = mainPager.getCurrentItem();
                        // 第3个标签只是占位，没有对应页面，其后标签的页码要减一
                        int expectedIdx = (i > 2) ? i - 1 : i;
                        // Clicking the tab already shown stops the loop, so no analytics event is
                        // sent and styles stay as they are.
                        if (curIdx == expectedIdx) break;
                        mainPager.setCurrentItem(expectedIdx, false);
                        // Page 2 is the dynamic page (tab 3), and opening it hides its unread
                        // marker.
                        if (expectedIdx == 2) {
                            findViewById(R.id.main_layout_dynamic_point).setVisibility(View.GONE);
                        }
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("vpTab"), String.valueOf("index_" + expectedIdx));
                        // Page numbers from 2 up are shifted back by one to get the tab index for
                        // the icon. Example: page 3 gives tab 4 and the selected mine icon.
                        setTabStyle((TextView) v, getResources().getColor(R.color.green_1), (expectedIdx >= 2) ? (expectedIdx + 1) : expectedIdx);
                    } else {
                        setTabStyle((TextView) tabLayout.getChildAt(i), getResources().getColor(R.color.theme_color), i);
                    }
                }

            }
        }
    }

    /**
     * Accepts only the update action and defers handling through postTask instead of showing the
     * dialog inside onReceive.
     */
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals(ACTION)) {
                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        handleUpdateIntent(intent);
                    }
                });
            }
        }
    }
}
