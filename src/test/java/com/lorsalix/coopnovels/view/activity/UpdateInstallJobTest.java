package com.lorsalix.coopnovels.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.HomeJobsBase;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * MainAct's update: a newer app on the server is offered and installed through the FileProvider.
 * The app's folders (AppUtils2) and the provider's roots are fixed once a process, as on a device,
 * while each test gets folders of its own: this test runs in a sandbox of its own (the extra
 * instrumented package holds no classes), so it is the one that fixes them.
 */
@Config(qualifiers = "w360dp-h1600dp", instrumentedPackages = {"com.lorsalix.coopnovels.view.activity.update"})
public class UpdateInstallJobTest extends HomeJobsBase {

    @Test
    public void aNewerAppOnTheServerIsOfferedAndInstalledThroughTheFileProvider() {
        int current = AppUtils.getVersionCode(app());
        server.setAppVersion(current + 1, "<p>修复了阅读页的问题</p>", false);
        MainAct main = openMain();
        Dialog offer = GuideMainJobsTest.updateDialog();
        assertEquals("修复了阅读页的问题", ((TextView) offer.findViewById(R.id.title)).getText().toString().trim());

        tap(offer.findViewById(R.id.dialog_normal_yes));
        Intent install = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.lorsalix.coopnovels.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the installer finds the downloaded apk through the provider
        Cursor file = app().getContentResolver().query(install.getData(), null, null, null, null);
        assertTrue(file.moveToFirst());
        assertEquals("coopnovels_" + (current + 1) + ".apk",
                file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        file.close();
    }
}
