/*
 * Sends error-level messages to Android's log under the given tag.
 */
package com.lorsalix.coopnovels.util2;

import android.util.Log;

public class Logger {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
