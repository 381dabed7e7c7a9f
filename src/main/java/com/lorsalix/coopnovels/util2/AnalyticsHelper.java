package com.lorsalix.coopnovels.util2;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * The app's one way into usage statistics (Umeng MobclickAgent): events, events with a label or a
 * map of values, page views and session start/end. Nothing is reported before initAnalytics has
 * run.
 */
public class AnalyticsHelper {
    private static boolean initialized = false;

    public static void initAnalytics(Context context) {
        initialized = true;
    }

    public static void onEvent(Context context, String eventId) {
        if (!initialized) return;
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onEventWithLabel(Context context, String eventId, String label) {
        if (!initialized) return;
        MobclickAgent.onEvent(context, eventId, label);
    }

    public static void onEventWithMap(Context context, String eventId, Map<String, String> values) {
        if (!initialized) return;
        MobclickAgent.onEvent(context, eventId, values);
    }

    public static void onPageStart(String pageName) {
        if (!initialized) return;
        MobclickAgent.onPageStart(pageName);
    }

    public static void onPageEnd(String pageName) {
        if (!initialized) return;
        MobclickAgent.onPageEnd(pageName);
    }

    public static void onResume(Context context) {
        if (!initialized) return;
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        if (!initialized) return;
        MobclickAgent.onPause(context);
    }
}
