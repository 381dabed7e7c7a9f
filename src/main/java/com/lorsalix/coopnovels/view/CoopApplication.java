/*
 * Application subclass that keeps a static reference to itself, opens preferences and stores the
 * novel type list there, starts background work, and sets up push, sharing and analytics SDKs. The
 * type list is stored as a JSON string array whose first element is a version number and whose
 * remaining elements are type names. onCreate seeds this array from resources when it is absent
 * and starts a thread to refresh it. getNovelTypes reads the array back without its version entry,
 * or seeds it the same way if it is still missing.
 */
package com.lorsalix.coopnovels.view;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util.CrashHandler;
import com.lorsalix.coopnovels.util.LowPriorityThread;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.util2.PushHelper;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CoopApplication extends Application {
	
	private static CoopApplication instance;
	private PrefsHelper prefs;
	
	public CoopApplication(){
		// Set in the constructor so getInstance returns this object from the moment the framework
		// creates it, even before onCreate; prefs stays null until onCreate runs.
		instance = this;
	}
	
	public static CoopApplication getInstance(){
		return instance;
	}

	/**
	 * Creates the root and photo directories, including any missing parents; existing directories
	 * are left untouched.
	 */
	public void initDataDirs() {
		File appRootDir = new File(AppUtils2.APP_ROOT_DIR);
		File photosDir  = new File(AppUtils2.PHOTO_DIR);

		if (!appRootDir.exists()){
            appRootDir.mkdirs();
        }
		if (!photosDir.exists()){
            photosDir.mkdirs();
        }
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public PrefsHelper getPrefs(){
	    return this.prefs;
    }

	@Override
	public void onCreate() {
	    super.onCreate();
		prefs = new PrefsHelper();
        prefs.openPrefs();
		// Seeds the list only on first run: with version 5 and resource types "a","b", the stored
		// value is ["5","a","b"].
		String novelTypesBuf = prefs.getString("novelTypes", null);
		if (novelTypesBuf == null) {
            String[] tmpList = getResources().getStringArray(R.array.novel_type_array);
            JSONArray list = new JSONArray();
            list.add(String.valueOf(AppUtils2.VERSION_NUMBER));
            Collections.addAll(list, tmpList);
            prefs.putString("novelTypes", list.toString());
        }

		// Runs the type refresh off the main thread so startup is not blocked.
		new Thread(){
			@Override
			public void run() {
                AppUtils2.updateNovelTypes();
			    super.run();
            }
        }.start();

		// Upload Crash Dumps
		new LowPriorityThread("CrashDumpUploadThread") {
			@Override
			public void run() {
				CrashHandler.uploadCrashFiles();
			}
		}.start();

        // Push Config
        PushAgent mPushAgent = PushAgent.getInstance(getInstance());
        // The push agent is obtained through the static instance, which the constructor has
        // already set.
        PushHelper.setup(mPushAgent);

        // UMeng Share
        UMShareConfig config = new UMShareConfig();
        // Requires authorisation before user info is fetched from a share platform.
        config.isNeedAuthOnGetUserInfo(true);
        UMShareAPI.get(this).setShareConfig(config);
        // Any exception skips UMConfigure.init and the platform setup and is logged; a missing
        // metaData bundle throws here.
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getApplicationInfo().packageName, PackageManager.GET_META_DATA);
            //获取应用程序的Meta信息
            Bundle bundle = appInfo.metaData;
            // Bundle.getInt returns 0 when the key is absent, so a missing channel entry becomes
            // "0"; a channel value of 3 becomes "3".
            String channel = String.valueOf(bundle.getInt("DISTRIBUTE_CHANNEL"));
            UMConfigure.init(this, "YOUR_UMENG_APP_KEY", channel, UMConfigure.DEVICE_TYPE_PHONE,"YOUR_UMENG_MESSAGE_SECRET");
            UMConfigure.setLogEnabled(false);
            Config.isJumptoAppStore = true;
            PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
            PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        } catch (Exception e) {
            Log.e("CoopApplication", "UMeng init and share platform setup skipped", e);
        }
	}

    /**
     * Sets up analytics before sending the startup event, so later events such as the shutdown
     * event are sent after this setup.
     */
    public void reportStartup() { AnalyticsHelper.initAnalytics(this.getApplicationContext());
        AnalyticsHelper.onEvent(this.getApplicationContext(), "App_Startup"); }
    public void reportShutdown() { AnalyticsHelper.onEvent(this.getApplicationContext(), "App_Shutdown"); }

	public boolean isServiceRunning(String serviceClassName) {
		ActivityManager myManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		// Only the first 30 running services are examined, and a match must equal the full class
		// name.
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(30);

		for (int i = 0; i < runningService.size();++i) {
			if (runningService.get(i).service.getClassName().equals(serviceClassName))
				return true;
		}

		return false;
	}

	public List<String> getNovelTypes() {
		List<String> noveltypes = new ArrayList<String>();
        // Reads through the PrefsHelper singleton, not the prefs field set in onCreate.
        String novelTypesBuf = PrefsHelper.getInstance().getString("novelTypes", null);
        if (novelTypesBuf != null) {
            for (String novelType : JSONArray.parseArray(novelTypesBuf, String.class)) {
                noveltypes.add(novelType);
            }
            // drop the leading version entry
            noveltypes.remove(0);
        }
		else {
            // The fallback writes the same version-prefixed array as onCreate and returns the
            // resource list directly, so no version entry has to be removed.
            String[] tmpList = getResources().getStringArray(R.array.novel_type_array);
            noveltypes = Arrays.asList(tmpList);
            JSONArray list = new JSONArray();
            list.add(String.valueOf(AppUtils2.VERSION_NUMBER));
            Collections.addAll(list, tmpList);
            prefs.putString("novelTypes", list.toString());

            // Starts the same background refresh as onCreate, because the stored list was just
            // rebuilt from resources.
            new Thread(){
                @Override
                public void run() {
                    AppUtils2.updateNovelTypes();
                    super.run();
                }
            }.start();
        }
		return noveltypes;
	}
}
