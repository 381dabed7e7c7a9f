package com.lorsalix.coopnovels.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util.LowPriorityThread;
import com.lorsalix.coopnovels.util.NetworkUtil;
import com.lorsalix.coopnovels.util.OssClient;
import com.lorsalix.coopnovels.view.CoopApplication;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * App-wide places and jobs: the app's folders, the novel-type list, the app update, and the points
 * an action earns.
 */
public class AppUtils2 {
    private static final String TAG = "AppUtils2";

    /** The app's own folder: its external files dir, or its internal one without external storage. */
    public static final String APP_ROOT_DIR = appFilesDir() + File.separator;
    /** Photos: receipt QR codes, covers, avatars. */
    public static final String PHOTO_DIR = APP_ROOT_DIR + "photo" + File.separator;
    /** The local database (combine.db). */
    public static final String DATA_DIR = APP_ROOT_DIR + "data" + File.separator;
    /** Downloaded app updates. */
    private static final String APK_DIR = APP_ROOT_DIR + "apk" + File.separator;

    /** Version of the novel-type list in R.array.novel_type_array. */
    public static final int VERSION_NUMBER = 1;

    /** Ad slot of the splash ad. */
    public static final String CONFIG_KEY_M = "YOUR_SPLASH_AD_ID";

    /** When true, MainAct does not ask for hot-fix patches. */
    public static boolean patchLoadingDisabled = false;

    public static final String UPDATE_APP_ACTION = "com.lorsalix.coopnovels.UPDATE_APP_ACTION";
    private static final String FILE_PROVIDER_AUTHORITY = "com.lorsalix.coopnovels.provider";

    /** Points the server gives for an action; shown to the user after the action. */
    public enum ScoreAction {
        SCORE_LIKE(1),
        SCORE_COLLECT(1),
        SCORE_SHARE_ACTION(2),
        SCORE_PUBLISH_ARTICLE(5),
        SCORE_STAR(1),
        SCORE_PUBLISH_COMMENT(1),
        SCORE_PUBLISH_SECTION(3),
        SCORE_SUPPORT(1),
        SCORE_PUBLISH_SELECT_OTHER(2),
        SCORE_DAILY_SIGN(1);

        private final int score;

        ScoreAction(int score) {
            this.score = score;
        }

        public int getScore() {
            return score;
        }
    }

    /**
     * Both places are shared through the FileProvider (file_paths.xml).
     */
    private static String appFilesDir() {
        Context context = CoopApplication.getInstance();
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * E.g. {0x0a, (byte) 0xff} gives "0AFF".
     */
    public static String bytesToHexUpper(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Asks the server for its novel-type list ({"version":int,"types":[...]}) and stores it in prefs
     * "novelTypes" as ["version", types...] when its version is newer than the stored one. Blocks:
     * call it on a worker thread.
     */
    public static void updateNovelTypes() {
        try {
            JSONObject data = JSON.parseObject(ApiClient.fetchConfig("config/noveltypes"));
            int version = data.getIntValue("version");
            PrefsHelper prefs = PrefsHelper.getInstance();
            String stored = prefs.getString("novelTypes", null);
            int storedVersion = stored == null ? -1 : Integer.parseInt(JSONArray.parseArray(stored).getString(0));
            if (version <= storedVersion) {
                return;
            }
            JSONArray list = new JSONArray();
            list.add(String.valueOf(version));
            list.addAll(data.getJSONArray("types").toJavaList(String.class));
            prefs.putString("novelTypes", list.toString());
        } catch (Exception e) {
            Logger.error(TAG, "updateNovelTypes: " + e);
        }
    }

    /**
     * Asks the server for the newest app version ({"versionCode","apkUrl","log","force"}). When it
     * is newer than this app, downloads it (only on wifi if the user chose so in the settings) and
     * announces it with the broadcast UPDATE_APP_ACTION (extras apkPath, apkLog, versionCode,
     * apkForceUpdate).
     */
    public static void startUpdateCheckThread(Activity activity) {
        final Context context = activity.getApplicationContext();
        new LowPriorityThread("UpdateCheckThread") {
            @Override
            public void run() {
                super.run();
                try {
                    JSONObject info = JSON.parseObject(ApiClient.fetchConfig("config/appversion"));
                    int versionCode = info.getIntValue("versionCode");
                    if (versionCode <= AppUtils.getVersionCode(context)) {
                        return;
                    }
                    if (PrefsHelper.getInstance().getBoolean("update_wifi", false)
                            && NetworkUtil.getNetworkType(context) != NetworkUtil.NETWORK_WIFI) {
                        return;
                    }
                    new File(APK_DIR).mkdirs();
                    String apkPath = APK_DIR + "coopnovels_" + versionCode + ".apk";
                    // A finished download is only renamed into place, so an existing file is whole.
                    if (!new File(apkPath).exists()) {
                        OssClient.downloadToFile(null, null, null, null, info.getString("apkUrl"), false, apkPath, null);
                    }
                    Intent intent = new Intent(UPDATE_APP_ACTION);
                    intent.putExtra("apkPath", apkPath);
                    intent.putExtra("apkLog", info.getString("log"));
                    intent.putExtra("versionCode", versionCode);
                    intent.putExtra("apkForceUpdate", info.getBooleanValue("force"));
                    context.sendBroadcast(intent);
                } catch (Exception e) {
                    Logger.error(TAG, "update check: " + e);
                }
            }
        }.start();
    }

    /**
     * Opens the system installer for the downloaded apk.
     */
    public static void installApk(Context context, String apkPath) throws FileNotFoundException {
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            throw new FileNotFoundException(apkPath);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
