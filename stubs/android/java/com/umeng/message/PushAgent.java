/*
 * Stand-in for the Umeng push SDK: the device's push registration and message intake.
 * register() makes the device token (registration id) on first use and keeps it in the app's
 * preferences; it stays empty until then. There is no push server here: messages come in as the
 * app-private broadcast "<package>.umeng.MESSAGE" (extras "title", "text"), which the agent listens
 * for once registered and hands to the message handler. App starts are counted in the
 * preferences too.
 */
package com.umeng.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;

import java.util.Locale;
import java.util.UUID;

public class PushAgent {

    private static final String PREFS = "umeng_push";
    private static final String KEY_TOKEN = "device_token";
    private static final String KEY_STARTS = "app_starts";
    private static final String KEY_LAST_START = "last_app_start";
    private static final String MESSAGE_ACTION_SUFFIX = ".umeng.MESSAGE";

    private static PushAgent instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private BroadcastReceiver messageReceiver;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // One per application: a new application object (as each test gets) gets a new one.
        if (instance == null || instance.context != app) {
            instance = new PushAgent(app);
        }
        return instance;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    /**
     * Registers the device: makes its token if it has none, starts taking messages, and reports
     * the token to the callback on the main thread.
     */
    public synchronized void register(final IUmengRegisterCallback callback) {
        String token = prefs().getString(KEY_TOKEN, "");
        if (token.length() == 0) {
            token = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            prefs().edit().putString(KEY_TOKEN, token).apply();
        }
        if (messageReceiver == null) {
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    UMessage msg = new UMessage();
                    msg.title = intent.getStringExtra("title");
                    msg.text = intent.getStringExtra("text");
                    messageHandler.dealWithNotificationMessage(context, msg);
                }
            };
            IntentFilter filter = new IntentFilter(context.getPackageName() + MESSAGE_ACTION_SUFFIX);
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(messageReceiver, filter);
            }
        }
        final String deviceToken = token;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceToken);
            }
        });
    }

    /** Records an app start, as the push service counts them for its statistics. */
    public void onAppStart() {
        SharedPreferences prefs = prefs();
        prefs.edit()
                .putInt(KEY_STARTS, prefs.getInt(KEY_STARTS, 0) + 1)
                .putLong(KEY_LAST_START, System.currentTimeMillis())
                .apply();
    }

    /** The device token, or "" if the device has not registered. */
    public String getRegistrationId() {
        return prefs().getString(KEY_TOKEN, "");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
