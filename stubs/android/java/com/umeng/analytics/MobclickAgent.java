/*
 * Stand-in for the Umeng analytics SDK: records events, page visits and sessions. Records are
 * kept in memory and appended to a log in the app's files directory (umeng_analytics.log) when a
 * screen pauses, when the process is about to be killed, or when many have piled up.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    private static final String LOG_FILE = "umeng_analytics.log";
    /** Pending records past which they are written out at the next record. */
    private static final int FLUSH_THRESHOLD = 100;

    private static final List<String> pending = new ArrayList<String>();
    private static final Map<String, Long> pageStarts = new HashMap<String, Long>();
    private static Context appContext;
    private static long sessionStart;

    public static void onEvent(Context context, String eventId) {
        record(context, "event", eventId, null);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record(context, "event", eventId, label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        record(context, "event", eventId, map == null ? null : map.toString());
    }

    public static synchronized void onPageStart(String page) {
        pageStarts.put(page, System.currentTimeMillis());
        record(null, "page_start", page, null);
    }

    public static synchronized void onPageEnd(String page) {
        Long start = pageStarts.remove(page);
        record(null, "page_end", page, start == null ? null : String.valueOf(System.currentTimeMillis() - start) + "ms");
    }

    public static synchronized void onResume(Context context) {
        if (sessionStart == 0) {
            sessionStart = System.currentTimeMillis();
            record(context, "session_start", UMConfigure.getAppKey(), "channel=" + UMConfigure.getChannel());
        }
        record(context, "resume", context.getClass().getName(), null);
    }

    public static synchronized void onPause(Context context) {
        record(context, "pause", context.getClass().getName(), null);
        flush();
    }

    /**
     * Ends the session and writes out everything recorded, since the process is about to die.
     */
    public static synchronized void onKillProcess(Context context) {
        long length = sessionStart == 0 ? 0 : System.currentTimeMillis() - sessionStart;
        record(context, "session_end", UMConfigure.getAppKey(), length + "ms");
        sessionStart = 0;
        flush();
    }

    private static synchronized void record(Context context, String type, String name, String detail) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        String line = System.currentTimeMillis() + "\t" + type + "\t" + name + (detail == null ? "" : "\t" + detail);
        if (UMConfigure.isLogEnabled()) {
            Log.d(TAG, line);
        }
        pending.add(line);
        if (pending.size() >= FLUSH_THRESHOLD) {
            flush();
        }
    }

    /**
     * Records only reach this local file and nothing is uploaded, unlike the Umeng SDK, which
     * sends its statistics to Umeng's servers.
     */
    private static synchronized void flush() {
        if (appContext == null || pending.isEmpty()) {
            return;
        }
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(new File(appContext.getFilesDir(), LOG_FILE), true), "UTF-8");
            for (String line : pending) {
                out.write(line);
                out.write('\n');
            }
            pending.clear();
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + LOG_FILE, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
