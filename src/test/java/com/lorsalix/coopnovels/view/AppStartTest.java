/*
 * Checks what the app holds right after start under Robolectric. The application object is
 * SophixStubApplication, and CoopApplication hands out the very preferences object PrefsHelper
 * gives. Its novel types start as the resource string array.
 */
package com.lorsalix.coopnovels.view;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestApplicationHostsCoopApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SophixStubApplication);
        CoopApplication app = CoopApplication.getInstance();
        assertSame(app.getPrefs(), PrefsHelper.getInstance());

        String[] seeded = app.getResources().getStringArray(R.array.novel_type_array);
        assertEquals(Arrays.asList(seeded), app.getNovelTypes());
    }
}
