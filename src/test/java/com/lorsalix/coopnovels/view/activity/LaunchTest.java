/*
 * Runs the app from its launcher intent with a novel already published on the test server and an
 * ad setting applied. It checks that MainAct is reached, that the novel's title appears on screen,
 * and that bottom tabs 1, 4 and 0 switch the pager to pages 1, 3 and 0.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.lorsalix.coopnovels.AppTestBase;
import com.lorsalix.coopnovels.Screens;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherLeadsToMainActWithNovelsFromTheServerAndSwitchableTabs() {
        signIn("qq-launch", "启动者");
        // The request body is JSON built by hand; its title is the text later searched for on the
        // main screen.
        call("publisharticle", "{\"title\":\"雾中之城\",\"type\":1,\"write_type\":1,\"articletags\":\",0,\","
                + "\"foreword\":\"序章：城门在雾里打开。\",\"sectionlimitcount\":10000,\"sectionlimittime\":21600000}");
        server.setAdConfig(true, 0);

        final Activity main = launch();
        assertTrue(main instanceof MainAct);
        // until returns whether the condition came to hold, so a title that never appears fails
        // this assertion.
        assertTrue(Screens.until(new Screens.Condition() {
            @Override
            public boolean holds() {
                return Screens.text(main).contains("雾中之城");
            }
        }));

        ViewPager pager = main.findViewById(com.lorsalix.coopnovels.R.id.main_vp);
        ViewGroup tabs = main.findViewById(com.lorsalix.coopnovels.R.id.main_layout_tab);
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        tabs.getChildAt(4).performClick();
        assertEquals(3, pager.getCurrentItem());
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
    }
}
