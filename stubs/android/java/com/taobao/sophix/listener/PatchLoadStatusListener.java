/*
 * Stand-in for the Sophix hot-fix kit: the callback through which SophixManager reports the
 * outcome of a patch load (code 1 = loaded, 12 = loaded and needs a restart, others = no patch
 * or failure).
 */
package com.taobao.sophix.listener;

public interface PatchLoadStatusListener {
    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
