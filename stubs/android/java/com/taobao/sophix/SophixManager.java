/*
 * Stand-in for the Sophix hot-fix kit: the patch manager. There is no patch service here, so
 * initialize() and queryAndLoadNewPatch() find no patch for the app version and report that
 * through the PatchLoadStatusListener; killProcessSafely() ends the process.
 */
package com.taobao.sophix;

import android.app.Application;
import android.util.Log;

import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixManager {

    private static final String TAG = "SophixManager";
    /** Mode of a load that ran in this process (no cold-start load took place). */
    private static final int MODE_RUNTIME = 0;
    /** Code for "no patch to load": neither loaded (1) nor loaded-needs-restart (12). */
    private static final int CODE_NO_PATCH = 6;
    /** Version of the patch in effect: none has been loaded. */
    private static final int NO_PATCH_VERSION = 0;

    private static SophixManager instance;

    private Application context;
    private String appVersion;
    private String idSecret;
    private boolean debug;
    private boolean fullLog;
    private PatchLoadStatusListener listener;

    private SophixManager() {
    }

    public static synchronized SophixManager getInstance() {
        if (instance == null) {
            instance = new SophixManager();
        }
        return instance;
    }

    public SophixManager setContext(Application context) {
        this.context = context;
        return this;
    }

    public SophixManager setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public SophixManager setSecretMetaData(String idSecret, String appSecret, String rsaSecret) {
        this.idSecret = idSecret;
        return this;
    }

    public SophixManager setEnableDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public SophixManager setEnableFullLog() {
        this.fullLog = true;
        return this;
    }

    public SophixManager setPatchLoadStatusStub(PatchLoadStatusListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Looks for a patch already stored for this app version; none ever is.
     */
    public void initialize() {
        report("no local patch for version " + appVersion);
    }

    /**
     * Asks the patch service for a newer patch; there is none.
     */
    public void queryAndLoadNewPatch() {
        report("no new patch for version " + appVersion);
    }

    public void killProcessSafely() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void report(String info) {
        if (fullLog || debug) {
            Log.i(TAG, info + " (app " + (context != null ? context.getPackageName() : null) + ", id " + idSecret + ")");
        }
        if (listener != null) {
            listener.onLoad(MODE_RUNTIME, CODE_NO_PATCH, info, NO_PATCH_VERSION);
        }
    }
}
