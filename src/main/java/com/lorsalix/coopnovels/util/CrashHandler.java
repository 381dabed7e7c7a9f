package com.lorsalix.coopnovels.util;

import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AppConstants;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.Logger;

import java.io.File;

/**
 * Crash dumps saved in CRASH_DIR are sent to the object storage (folder "crash") at the next start.
 */
public class CrashHandler {
    private static final String TAG = "CrashHandler";
    public static final String CRASH_DIR = AppUtils2.APP_ROOT_DIR + "crash" + File.separator;

    /**
     * Uploads each saved dump and deletes it once it is stored. Blocks: call it on a worker thread.
     */
    public static void uploadCrashFiles() {
        File[] files = new File(CRASH_DIR).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                OssClient.uploadFile(ApiClient.baseUrl() + "oss/", AppConstants.OSS_BUCKET, AppConstants.OSS_ACCESS_KEY_ID,
                        AppConstants.OSS_ACCESS_KEY_SECRET, "crash/" + file.getName(), true, file.getAbsolutePath(), null);
                file.delete();
            } catch (Exception e) {
                Logger.error(TAG, "upload " + file.getName() + " failed: " + e);
            }
        }
    }
}
