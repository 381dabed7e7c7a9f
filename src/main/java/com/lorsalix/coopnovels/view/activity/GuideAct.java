/*
 * Shows a three-page image guide once per app version code; otherwise it asks for permissions,
 * fetches an ad config and decides whether to initialize an ad SDK before moving on to the main or
 * open-ad screen. onCreate reads the per-version guide flag and, when it is unset, initViews
 * builds the pages, with finishGuide recording the flag. When the flag is set, onResume requests
 * permissions, loadAdConfig picks failMaxCount and loadEnabled out of the "halloadx" entry, and
 * initVelroNor brackets the SDK initialize with a persisted crash counter and flag. Each outcome
 * is reported as an analytics event, and buildDiagnostics and collectPkgMd5Info add detail to it.
 */
package com.lorsalix.coopnovels.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util.DeviceInfoHelper;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.util2.PermissionHelper;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.adapter.GuidePagerAdapter;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.velronor.core.VelroNor;
import com.velronor.kit.AdxPreferences;
import com.velronor.kit.SystemEx;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// 图书引导页
public class GuideAct extends BaseAct {

    /**
     * Keys in a SharedPreferences file kept apart from PrefsHelper; the crash count and flag are
     * set and undone around initialize, while the fail count only ever grows here.
     */
    static final String ADX_SHARED_PREFS = "adx_sharedpreferences";
    static final String ADX_CRASH_COUNT = "adx_crash_count";
    static final String ADX_CRASH_FLAG = "adx_crash_flag";
    static final String ADX_FAIL_COUNT = "adx_fail_count";

    private final static String LOG_TAG = "GuideAct";

    /**
     * onRequestPermissionsResult handles only results carrying this code and passes every other
     * code to the superclass.
     */
    final int guideRequestCode = 1001;

    /**
     * Holds the boolean returned by the most recent initialize call; it stays false until
     * initVelroNor reaches that call.
     */
    public static boolean velroNorReady = false;
    /**
     * Stays 0 until a config sets it; with 0, initVelroNor's limit check 0 + 0 >= 0 already holds,
     * so the SDK is skipped.
     */
    int failMaxCount;
    boolean loadEnabled;
    /**
     * Read only in onCreate, so finishing the guide in this activity does not start the ad flow.
     */
    boolean guided;

    /**
     * Requested as one batch under guideRequestCode.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_guide);

        CoopApplication.getInstance().reportStartup();

        // 是否已导读
        int versionCode = AppUtils.getVersionCode(this);
        // The key carries the version code, so version code 42 reads "guide_42" and a new version
        // shows the guide again.
        guided = PrefsHelper.getInstance().getBoolean("guide_"+versionCode, false);
        if (!guided) {
            initViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again after the permission dialog closes. This check keeps a second
        // request from being stacked while a dialog is up. While the guide pages show, its "go"
        // leads on instead.
        if( guided && !PermissionHelper.isDialogShowing() ) {
            PermissionHelper permissionHelper = PermissionHelper.create(this);
            // The ad config is fetched only when requestPermissions returns true. Otherwise the
            // permission result callback continues the flow.
            if( permissionHelper.requestPermissions(guideRequestCode, requiredPermissions) ) {
                // Each exit path of these callbacks either calls goToMain or calls initVelroNor,
                // which finishes the activity.
                ApiClient.loadAdConfig(new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String body) {
                        JSONObject result = JSON.parseObject(body);
                        // adConfig holds JSON array text inside a string field, so it is parsed a
                        // second time.
                        JSONArray array = JSON.parseArray(result.getString("adConfig"));
                        if (array == null) {
                            goToMain();
                            return;
                        }
                        int length = array.size();
                        for (int i = 0; i < length; i++) {
                            JSONObject ad30 = array.getJSONObject(i);
                            // Only the first entry with this name is used; the return below skips
                            // any later match.
                            if ("halloadx".equals(ad30.getString("name"))) {
                                Integer maxCount = ad30.getInteger("failMaxCount");
                                if (maxCount == null) {
                                    goToMain();
                                    return;
                                }
                                // When isLoad is false the SDK is not touched at all and the flow
                                // goes straight to MainAct.
                                loadEnabled = ad30.getBoolean("isLoad");
                                failMaxCount = maxCount;
                                if (loadEnabled)
                                    initVelroNor();
                                else
                                    goToMain();
                                return;
                            }
                        }
                        // Reached when no entry matches, which treats the ad as disabled.
                        goToMain();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // A request error or transport failure leads to the same fallback as a
                        // missing config.
                        goToMain();
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        goToMain();
                    }
                });
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void initVelroNor() {
        // Base event fields; each event below is sent with the model and version code, plus
        // whatever else that branch adds.
        Map<String, String> adxInfo = new HashMap<>();
        adxInfo.put("Model", DeviceInfoHelper.getModel());
        adxInfo.put("VersionCode", String.valueOf(AppUtils.getVersionCode((Context) this)));
        SharedPreferences sharedPreferences = getSharedPreferences(ADX_SHARED_PREFS,  0);
        SharedPreferences.Editor prefEdit = sharedPreferences.edit();
        int adxCrashCount = sharedPreferences.getInt(ADX_CRASH_COUNT, 0);
        boolean adxCrashFlag = sharedPreferences.getBoolean(ADX_CRASH_FLAG, false);
        int adxFailCount = sharedPreferences.getInt(ADX_FAIL_COUNT, 0);
        Log.e(LOG_TAG, "doInit: adxCrashCount:" + adxCrashCount + "  adxFailCount:" + adxFailCount);
        // A flag still true means the previous initialize set it but never reached the reset
        // below, so that launch is reported as a crash.
        if (adxCrashFlag) {
            adxInfo.putAll(collectPkgMd5Info());
            AnalyticsHelper.onEventWithMap(this, "VelroNor.SDK.Crash", adxInfo);
        }
        // 崩溃与失败次数之和达到上限时不再初始化 SDK
        if (adxCrashCount + adxFailCount >= failMaxCount) {
            AnalyticsHelper.onEventWithMap(this, "VelroNor.SDK.Invalid", adxInfo);
            // The counters are left unchanged, so later launches skip again unless the config
            // raises failMaxCount.
            startActivity(new Intent(this,MainAct.class));
        } else {
            // The crash count is raised and the flag set before VelroNor.initialize, and committed
            // synchronously. If initialize takes the process down, the next launch finds the flag
            // still true and the count still raised.
            adxCrashCount += 1;
            prefEdit.putInt(ADX_CRASH_COUNT, adxCrashCount);
            prefEdit.putBoolean(ADX_CRASH_FLAG, true);
            prefEdit.commit();
            velroNorReady = VelroNor.initialize(getApplicationContext(), "YOUR_VELRONOR_APP_KEY");
            // Reached only if initialize returns, so the crash count goes back to its earlier
            // value and only failures stay counted.
            adxCrashCount -= 1;
            prefEdit.putInt(ADX_CRASH_COUNT, adxCrashCount);
            prefEdit.putBoolean(ADX_CRASH_FLAG, false);
            prefEdit.commit();

            // On success the count of earlier failures is kept rather than reset.
            if (velroNorReady) {
                adxInfo.putAll(collectPkgMd5Info());
                AnalyticsHelper.onEventWithMap(this, "VelroNor.SDK.Success", adxInfo);
                startActivity(new Intent(this, OpenAdAct.class));
            } else {
                // The fail count is committed before the event, so the next launch's limit check
                // includes it.
                String condition = buildDiagnostics();
                adxFailCount++;
                prefEdit.putInt(ADX_FAIL_COUNT, adxFailCount);
                prefEdit.commit();
                adxInfo.put("CONDTION", condition);
                adxInfo.putAll(collectPkgMd5Info());
                AnalyticsHelper.onEventWithMap(this, "VelroNor.SDK.Fail", adxInfo);
                startActivity(new Intent(this,MainAct.class));

            }
        }
        // Every branch above has already started MainAct or OpenAdAct, so closing here leaves
        // exactly one screen.
        finish();
    }

    // 用来检测adx包下载失败的原因
    private String buildDiagnostics() {
        // From API 23 the activity checks its runtime grant; below that the manifest-level grant
        // is read from PackageManager.
        int sdkInt = Build.VERSION.SDK_INT;
        boolean readPermission = false;
        boolean writePermission = false;

        if(sdkInt >= Build.VERSION_CODES.M) {
            readPermission = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            writePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            PackageManager pm = getPackageManager();
            readPermission = pm.checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
            writePermission = pm.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }

        // Missing file keeps pkgLen at -1, which is bucketed as "below 10K", so pkg_exist is what
        // tells an absent file from a short one.
        String path = String.format("%s/velronor/helloadxvm.pkg", getExternalCacheDir());
        long pkgLen = -1;
        boolean pkgExist = false;
        File pkg = new File(path);
        if (pkg.exists()) {
            pkgLen = pkg.length();
            pkgExist = true;
        }

        // Probes the same directory by writing ten bytes 0..9 to a scratch file and reading them
        // back.
        String pathTmp = String.format("%s/velronor/tmp.tmp", getExternalCacheDir());
        boolean writeTmp = false;
        boolean readTmp = false;
        RandomAccessFile rf = null;
        try {
            File f = new File(pathTmp);

            // write a file tmp
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            rf = new RandomAccessFile(f, "rw");
            byte[] data = new byte[10];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte)i;
            }
            rf.write(data);
            rf.close();
            writeTmp = true;

            // read tmp
            f = new File(pathTmp);
            if (f.exists()) {
                rf = new RandomAccessFile(f, "rw");
                data = new byte[10];
                rf.read(data);
                readTmp = true;
                for (int i = 0; i < data.length; i++) {
                    // Byte i must equal i, so any short or altered read turns rtmp false.
                    if (i != data[i])
                        readTmp = false;
                }
                rf.close();
                f.delete();
            }
            writeTmp = true;

        } catch (Exception e) {
            readTmp = false;
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException ignored) {
                }
            }
        }

        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        statFs.getBlockCount();
        // The long cast keeps the product from overflowing: 2,000,000 blocks × 4096 bytes is about
        // 8.2 billion, beyond int range.
        long availableSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

        // Sizes are reduced to coarse buckets: 10,000 bytes or fewer counts as "below 10K" and
        // 100,000 or fewer as "below 100K".
        return String.format("pkg_exist:%s, pkg_len:%s, wp:%s, rp:%s, wtmp:%s, rtmp:%s, avaliablesize:%s",
                pkgExist, pkgLen <= 10000 ? "below 10K" : "above 10K",
                writePermission, readPermission,
                writeTmp, readTmp,
                availableSize <= 100000 ? "below 100K" : "above 100K");
    }


    // 导读页初始化
    protected void initViews() {
        // The button and a tap on the last page both end the guide through finishGuide.
        TextView guide_go = (TextView) findViewById(R.id.guide_go);
        guide_go.setBackgroundDrawable(DrawableUtil.createStrokedRoundRect(DrawableUtil.hairlineWidth,
                AppUtils.dpToPx(self(), 20), getResources().getColor(R.color.white_line2), getResources().getColor(R.color.white_line)));
        guide_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishGuide();
            }
        });

        ViewPager guide_vp = (ViewPager) findViewById(R.id.guide_vp);

        final LinearLayout indicator = (LinearLayout) findViewById(R.id.guide_indicator);
        final List<ImageView> drawables = new ArrayList<>();
        // One full-screen page and one indicator dot are built per image, so the dot index matches
        // the page index.
        int[] imgs = {R.mipmap.guide1, R.mipmap.guide2, R.mipmap.guide3};
        for (int i = 0; i < imgs.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(imgs[i]);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (i == imgs.length - 1) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishGuide();
                    }
                });
            }
            drawables.add(imageView);

            View indicatorView = new View(this);
            // Dots are 12dp squares with a 20dp gap after each dot except the last.
            int halfPx = AppUtils.dpToPx(this, 12);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(halfPx, halfPx);
            if (i != imgs.length - 1) {
                linearLayoutParams.rightMargin = AppUtils.dpToPx(this, 20);
            }
            indicatorView.setLayoutParams(linearLayoutParams);
            indicator.addView(indicatorView);

            // Page 0 is shown first, so its dot starts selected.
            if (i == 0) {
                indicatorView.setBackgroundResource(R.drawable.indicator_1);
            } else {
                indicatorView.setBackgroundResource(R.drawable.indicator);
            }
        }
        GuidePagerAdapter guideAdapter = new GuidePagerAdapter(drawables);
        guide_vp.setAdapter(guideAdapter);
        // A one-element array lets the listener below update the last position from inside the
        // anonymous class.
        final int[] lastPlace = {0};

        guide_vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moving from page 0 to 1 marks dot 1 selected, resets dot 0, and stores 1.
                if (lastPlace[0] != position) {
                    indicator.getChildAt(position).setBackgroundResource(R.drawable.indicator_1);
                    indicator.getChildAt(lastPlace[0]).setBackgroundResource(R.drawable.indicator);
                    lastPlace[0] = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Sets the flag for the current version code, then opens MainAct directly without the
     * permission or ad steps.
     */
    private void finishGuide() {
        int versionCode = AppUtils.getVersionCode(self());
        PrefsHelper.getInstance().putBoolean("guide_"+versionCode, true);
        startActivity(new Intent(this,MainAct.class));
        finish();
    }

    /**
     * Leaves the guide flag untouched.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainAct.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == guideRequestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                // Read before the grant check, because the rationale decides between asking again
                // and showing the denied dialog.
                boolean but = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);

                if( grantResults[i]!=PackageManager.PERMISSION_GRANTED ) {
                    // The rationale is true only after an earlier plain denial, so the whole batch
                    // is requested again.
                    if( but ) {
                        PermissionHelper permissionHelper = PermissionHelper.create(this);
                        // Calls initVelroNor directly, without a fresh ad config, so the
                        // failMaxCount from the last config load applies.
                        if( permissionHelper.requestPermissions(guideRequestCode, permissions) ) {    // 获取权限以后
                            Logger.error("MainAct", "onRequestPermissionsResult 获取权限以后");
                            initVelroNor();
                        }
                    } else {
                        // No rationale on a denied permission means the user chose not to be asked
                        // again, so only the dialog remains.
                        PermissionHelper permissionHelper = PermissionHelper.create(this);
                        permissionHelper.showPermissionDeniedDialog();
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public TreeMap<String, String> collectPkgMd5Info() {
        TreeMap<String, String> pkgMd5 = new TreeMap<>();
        // The digest stored the last time the package changed; it is compared with the current one
        // below.
        String lasMd5 = AdxPreferences.getInstance(this).getString("pkgmd5", "");
        String currentMd5;
        String pkgPath = SystemEx.userdir(this) + "/helloadxvm.pkg";
        File pkgFile = new File(pkgPath);
        byte[] buffer = null;
        if (pkgFile.exists()) {
            try {
                // The whole package is read into memory in one buffer sized from the file length.
                int size = (int) pkgFile.length();
                buffer = new byte[size];
                RandomAccessFile rf = new RandomAccessFile(pkgFile, "r");
                try {
                    rf.read(buffer);
                } finally {
                    rf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                buffer = null;
            }
        }

        // With no buffer, from a missing or unreadable file, no digest is made and the current
        // value below ends up empty.
        byte[] digest = null;
        if (null != buffer) {
            try {
                digest = MessageDigest.getInstance("MD5").digest(buffer);
            } catch (Exception e) {
            }
        }

        StringBuffer md5Builder = new StringBuffer();
        if (null != digest) {
            for (int index = 0; index < digest.length; index++) {
                // Bytes are signed, so -1 becomes 255 and is written as "ff", while 5 gets a
                // leading zero as "05".
                int i = digest[index];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    md5Builder.append("0");

                md5Builder.append(Integer.toHexString(i));
            }
        }
        currentMd5 = md5Builder.toString().toUpperCase();
        // A differing value adds the single "Update" entry and stores the new digest, so the same
        // package is reported only once.
        if (!lasMd5.equals(currentMd5)) {
            pkgMd5.put("Update", String.format("update: true, lastmd5: %s, currentmd5: %s", lasMd5, currentMd5));
            AdxPreferences.getInstance(this).putString("pkgmd5", currentMd5);
        }
        return pkgMd5;
    }
}
