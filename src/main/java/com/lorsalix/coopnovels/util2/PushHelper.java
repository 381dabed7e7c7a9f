package com.lorsalix.coopnovels.util2;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

/**
 * Push setup: registers the device, and on every push message tells the open screens through the
 * broadcast PUSH_ACTION, on which they fetch the unread-message count again.
 */
public class PushHelper {
    private static final String TAG = "PushHelper";
    public static final String PUSH_ACTION = "com.coop.umPush";

    public static void setup(PushAgent pushAgent) {
        pushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                super.dealWithNotificationMessage(context, msg);
                context.sendBroadcast(new Intent(PUSH_ACTION));
            }
        });
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Logger.error(TAG, "push registered: " + deviceToken);
            }

            @Override
            public void onFailure(String code, String message) {
                Logger.error(TAG, "push registration failed: " + code + " " + message);
            }
        });
    }
}
