/*
 * Stub Application that the Sophix hot-fix library loads first; the nested class annotated with
 * SophixEntry names CoopApplication as the real Application. attachBaseContext installs MultiDex
 * and then configures and starts SophixManager with the app version and a patch-status listener.
 * onCreate starts Bugly crash reporting. When a patch is preloaded, a dialog offers a restart that
 * opens GuideAct in a new task and kills the process.
 */
package com.lorsalix.coopnovels.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.multidex.MultiDex;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.view.activity.GuideAct;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.taobao.sophix.SophixApplication;
import com.taobao.sophix.SophixEntry;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;
import com.tencent.bugly.crashreport.CrashReport;

public class SophixStubApplication extends SophixApplication {

    private final String logTag = "SophixStubApplication";


    @Override
    public void onCreate() {
        super.onCreate();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed before Sophix is set up so that classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
        initSophix();
    }


    private void initSophix() {
        // Fallback version used when the package lookup throws; the exception is swallowed, and
        // the fallback is reported to Sophix.
        String appVersion = "2.1.1";
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        // Held in a final local so the dialog callback can kill the process.
        final SophixManager instance = SophixManager.getInstance();
        instance.setContext(this)
                .setAppVersion(appVersion)
                .setSecretMetaData("YOUR_SOPHIX_ID", "YOUR_SOPHIX_APP_SECRET", "YOUR_SOPHIX_RSA_PRIVATE_KEY")
                .setEnableDebug(false)
                .setEnableFullLog()
                .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                    // Logs every callback; only codes 1 and 12 get further handling.
                    @Override
                    public void onLoad(int mode, int code, String info, int handlePatchVersion) {
                        // 补丁加载回调通知
                        Logger.error(logTag, "mode = " + mode + "  code = " + code + "  info = " + info + "  handlePatchVersion = " + handlePatchVersion);
                        // 1: patch loaded
                        if (code == 1) {
                            // 表明补丁加载成功
                            Logger.error(logTag, "sophix load patch success!");
                        // 12: patch preloaded, app restart needed
                        } else if (code == 12) {
                            // Shown with the application context; cancelling does nothing, so the
                            // preloaded patch takes effect only on a later restart.
                            UIWidgetUtil.showNormalDialog(SophixStubApplication.this.getApplicationContext(), getApplicationContext().getResources().getString(R.string.sophix_relaunch_alert), null, new UIWidgetUtil.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    Intent intent = new Intent(SophixStubApplication.this.getApplicationContext(), GuideAct.class);
                                    // FLAG_ACTIVITY_NEW_TASK is required when an activity is
                                    // started from a non-activity context.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    SophixStubApplication.this.startActivity(intent);

                                    // The process is killed after GuideAct is started so that the
                                    // relaunched process loads the preloaded patch.
                                    instance.killProcessSafely();
                                }
                                @Override
                                public void onCancel() {

                                }
                            });
                            Logger.error(logTag, "sophix preload patch success. restart app to make effect.");
                        }
                    }
                })
                .initialize();
    }






    /**
     * SophixEntry names the real Application class.
     */
    @SophixEntry(CoopApplication.class)
    @Keep
    static class RealApplicationStub {}

}
