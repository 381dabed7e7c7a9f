package com.lorsalix.coopnovels.util;

import android.os.Build;

public class DeviceInfoHelper {

    /**
     * The device's model name, e.g. "Pixel 7".
     */
    public static String getModel() {
        return Build.MODEL;
    }
}
