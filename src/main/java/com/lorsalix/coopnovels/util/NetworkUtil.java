package com.lorsalix.coopnovels.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static final int NETWORK_NONE = -1;
    public static final int NETWORK_MOBILE = ConnectivityManager.TYPE_MOBILE;
    public static final int NETWORK_WIFI = ConnectivityManager.TYPE_WIFI;

    /**
     * Returns the type of the connected network (ConnectivityManager.TYPE_*, e.g. NETWORK_WIFI), or
     * NETWORK_NONE (-1) when there is no connection.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType();
    }
}
