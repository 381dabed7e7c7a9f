/*
 * Robolectric tests for GuideAct, shown once per app version, and for MainAct's own behaviour.
 * That covers the bottom bar and its login gate, the publish shape menu, update offers, the double
 * back exit and the sign dialog. The guide flag is stored in PrefsHelper under a key built from
 * the version code, so each new version shows the guide again. Update cases count
 * UPDATE_APP_ACTION broadcasts and look for a showing dialog that has dialog_normal_yes, which
 * updateDialog waits for. NoExit lets a test run code that ends the process without ending the
 * JVM.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.HomeJobsBase;
import com.lorsalix.coopnovels.view.fragment.FragmentMain;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The start (GuideAct) and the main screen's own jobs (MainAct). */
public class GuideMainJobsTest extends HomeJobsBase {

    @Test
    public void firstLaunchOfAVersionShowsTheGuideWhichLeadsToMainAndLaterLaunchesSkipIt() {
        // With no guide flag for this version the launcher lands on GuideAct, which has three
        // pages and one indicator dot per page.
        Activity guide = Screens.start(launcher());
        assertTrue(guide instanceof GuideAct);
        ViewPager pages = guide.findViewById(R.id.guide_vp);
        ViewGroup dots = guide.findViewById(R.id.guide_indicator);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // After moving to the last page, that page's dot uses indicator_1 and the first dot shows
        // indicator.
        pages.setCurrentItem(2);
        idle();
        assertEquals(R.drawable.indicator_1, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.indicator, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

        tap(guide.findViewById(R.id.guide_go));
        assertEquals(MainAct.class.getName(), nextStarted(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // Going on starts MainAct, finishes the guide and sets the per-version flag that the next
        // launch reads.
        assertTrue(PrefsHelper.getInstance().getBoolean("guide_" + AppUtils.getVersionCode(app()), false));

        // the next launch asks the permissions, reads the ad config and goes on to the main screen
        assertTrue(launch() instanceof MainAct);
    }

    @Test
    public void bottomBarSwitchesTheFourPagesAndTheDynamicsTabAsksForALogin() {
        // Bar positions 1, 3 and 4 lead to pages 1, 2 and 3. Position 3 needs a login: signed out,
        // it starts ThirdLoginAct and the pager stays on page 0.
        MainAct main = openMain();
        ViewPager pager = main.findViewById(R.id.main_vp);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.main_layout_dynamic_point).getVisibility());
        bottomTab(main, 3);
        assertEquals(ThirdLoginAct.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(0, pager.getCurrentItem());

        signIn("qq-tabs", "换页者");
        bottomTab(main, 3);
        assertEquals(2, pager.getCurrentItem());
        // Opening the dynamics page while signed in hides its point.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.main_layout_dynamic_point).getVisibility());
        bottomTab(main, 4);
        assertEquals(3, pager.getCurrentItem());
        bottomTab(main, 1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void publishMenuOpensThePreferencesWithTheChosenShape() {
        signIn("qq-shape", "选型者");
        MainAct main = openMain();
        // The publish button shows the shape menu. later(600) lets 600 ms of scheduled work run
        // before the next tap and before the started intent is read.
        tap(main.findViewById(R.id.main_publish_img));
        assertTrue(main.findViewById(R.id.novel_shape_ll).isShown());
        later(600);

        tap(main.findViewById(R.id.novel_shape1));
        later(600);
        Intent preferences = nextStarted(main);
        assertEquals(PublishNovelPreferencesAct.class.getName(), preferences.getComponent().getClassName());
        // novel_shape1 sends shape 2 as the novel_shape extra.
        assertEquals(2, preferences.getIntExtra("novel_shape", 0));
    }

    @Test
    public void updateLaterIsCountedAsTheOfferedVersion() {
        int current = AppUtils.getVersionCode(app());
        // The server offers a version one above the installed one, so MainAct shows an update
        // offer.
        server.setAppVersion(current + 1, "<p>新版本</p>", false);
        MainAct main = openMain();
        Dialog offer = updateDialog();
        assertEquals(main.getString(R.string.update_action_later),
                ((TextView) offer.findViewById(R.id.dialog_normal_no)).getText().toString());

        // Later closes the offer, starts nothing and stores the offered number, current + 1, under
        // version_later.
        tap(offer.findViewById(R.id.dialog_normal_no));
        assertFalse(offer.isShowing());
        assertEquals(current + 1, PrefsHelper.getInstance().getInt("version_later", 0));
        assertNull(shadowOf(main).getNextStartedActivity());

        // the next start offers that version no more, and a newer one again
        launch();
        // Broadcasts accumulate across launches, so two UPDATE_APP_ACTION sends mean the second
        // launch has also checked. No showing dialog may then carry dialog_normal_yes, since the
        // offered version equals version_later.
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                int offers = 0;
                for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
                    if (AppUtils2.UPDATE_APP_ACTION.equals(sent.getAction())) offers++;
                }
                return offers == 2;
            }
        });
        idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && d.findViewById(R.id.dialog_normal_yes) != null);
        }
        // A version above version_later is offered again, and its dialog title is the log text
        // without the <p> tags.
        server.setAppVersion(current + 2, "<p>更新的版本</p>", false);
        launch();
        assertEquals("更新的版本", ((TextView) updateDialog().findViewById(R.id.title)).getText().toString().trim());
    }

    @Test
    public void anotherAppsUpdateBroadcastOffersNothing() throws Exception {
        // The broadcast carries a higher version code but is sent from another installed package's
        // context; the screen must show no update dialog for it.
        MainAct main = openMain();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(main.getPackageManager()).installPackage(other);
        Intent offer = new Intent(AppUtils2.UPDATE_APP_ACTION);
        offer.putExtra("apkPath", "/sdcard/other.apk");
        offer.putExtra("apkLog", "<p>其他</p>");
        offer.putExtra("versionCode", AppUtils.getVersionCode(main) + 1);
        main.createPackageContext(other.packageName, 0).sendBroadcast(offer);
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse(shown != null && shown.isShowing() && shown.findViewById(R.id.dialog_normal_yes) != null);
    }

    @Test
    public void backOnceWarnsAndTwiceLeavesTheApp() {
        MainAct main = openMain();
        // The first back only shows the main_exit_alert toast and keeps the screen open.
        main.onBackPressed();
        assertEquals(main.getString(R.string.main_exit_alert), latestToast());
        assertFalse(main.isFinishing());

        // The second back ends the process. NoExit turns that exit into a SecurityException, and
        // the finally block puts back the earlier manager so later tests run normally. The screen
        // is then finishing and its process is marked killed.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            main.onBackPressed();
            fail("the app stays");
        } catch (SecurityException exit) {
            // the process ends here
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void signingFromTheHomeDialogOpensTheMineTabAndSigns() {
        final String me = signIn("qq-sign", "签到者").getUserid();
        final MainAct main = openMain();
        FragmentMain home = page(main, 0);
        // checkTodaySign(true) raises the sign dialog. Its action switches the pager to page 3 and
        // records today's sign on the server, seen through getselfinfo's todaysign before the
        // signed text appears.
        home.checkTodaySign(true);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.action) != null;
            }
        });

        tap(latestDialog().findViewById(R.id.action));
        ViewPager pager = main.findViewById(R.id.main_vp);
        assertEquals(3, pager.getCurrentItem());
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return JSON.parseObject(as(me, "getselfinfo", "{}")).getBooleanValue("todaysign");
            }
        });
        waitForText(main, main.getString(R.string.mine_signed));
    }

    static Dialog updateDialog() {
        // A one-element array lets the anonymous condition keep the dialog. Once found it stays
        // set, so a later dialog becoming the latest does not undo the match.
        final Dialog[] offer = new Dialog[1];
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing() && d.findViewById(R.id.dialog_normal_yes) != null) {
                    offer[0] = d;
                }
                return offer[0] != null;
            }
        });
        assertNotNull(offer[0]);
        return offer[0];
    }

    /** Lets everything through but the end of the process. */
    private static class NoExit extends SecurityManager {
        /**
         * Both permission checks allow everything, so the test runtime keeps working while this
         * manager is installed; only exits are refused.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Throwing here makes the exit call fail instead of stopping the JVM, with the status
            // kept in the message.
            throw new SecurityException("exit " + status);
        }
    }
}
