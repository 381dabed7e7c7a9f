package com.lorsalix.coopnovels.util2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lorsalix.coopnovels.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions, and explains where to turn them on once the user has refused them
 * for good.
 */
public class PermissionHelper {
    /** How often the refused-permission dialog was shown; MainAct starts it again at 0. */
    public static int denialCount = 0;
    private static Dialog deniedDialog;

    private final Activity activity;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper create(Activity activity) {
        return new PermissionHelper(activity);
    }

    /**
     * True while the refused-permission dialog is open.
     */
    public static boolean isDialogShowing() {
        return deniedDialog != null && deniedDialog.isShowing();
    }

    /**
     * Returns true when every permission is granted already. Otherwise asks for the missing ones
     * and returns false; the answer comes to the activity's onRequestPermissionsResult with
     * requestCode.
     */
    public boolean requestPermissions(int requestCode, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isObsolete(permission)
                    && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        return false;
    }

    /**
     * The app keeps its files in its own folders, which need no permission. From Android 11
     * (writing) and 13 (reading) the shared-storage permissions are no longer granted at all.
     */
    private static boolean isObsolete(String permission) {
        return (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= 30)
                || (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= 33);
    }

    /**
     * Tells the user that the app needs the refused permissions: one button opens the app's system
     * settings page, the other closes the screen.
     */
    public void showPermissionDeniedDialog() {
        if (isDialogShowing()) {
            return;
        }
        denialCount++;
        deniedDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_denied_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.permission_go_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.permission_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
