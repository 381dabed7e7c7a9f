/*
 * Runs the account flows from the app's start against the server replacement, clicking real views
 * and waiting for screens to finish. Each test then reads back the results from three places: the
 * user id cached in PrefsHelper, the local cache database, and the server's own record of a user,
 * which AccountTestBase reads by reflection. A screen started for a result is captured with
 * requested and handed back with returnTo, so the calling tab gets the result code as it would in
 * the app.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.CacheManager;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.fragment.FragmentMine;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in and out, the mine tab, settings, about, feedback and the documents, from the app's
 * start against the server replacement.
 */
public class AccountJobsTest extends AccountTestBase {

    /** A view of the mine tab (ids like left_layout are in every tab). */
    private static View mine(MainAct main, int id) {
        // Searching the attached fragments for FragmentMine keeps the lookup inside that tab's
        // view, since a plain findViewById on the activity could hit the same id in another tab.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMine) {
                return f.getView().findViewById(id);
            }
        }
        // Reached when the mine tab's fragment has not been added yet, such as before openMineTab
        // has switched to it.
        throw new AssertionError("no mine tab");
    }

    @Test
    public void loginFromTheMineTabKeepsTheUserBindsThePushIdAndRefreshesTheTab() {
        final MainAct main = openMineTab();
        // The login row is visible only while no user is cached.
        assertTrue(shown(main, R.id.mine_login));

        main.findViewById(R.id.mine_login).performClick();
        // The click starts login for a result, and the captured request is later needed by
        // returnTo to deliver that result to the main screen.
        ShadowActivity.IntentForResult request = requested(main);
        Activity login = Screens.start(request.intent);
        assertTrue(login instanceof ThirdLoginAct);
        login.findViewById(R.id.third_login_qq).performClick();
        waitFor(finished(login));
        returnTo(main, request, login);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String id = cachedUserId();
        assertNotEquals("-1", id);
        // Signing in sends the push registration id along, so the server's deviceId for the user
        // must equal the id PushAgent holds.
        assertEquals(PushAgent.getInstance(app()).getRegistrationId(), serverUser(id, "deviceId"));
        waitForText(main, R.id.mine_user, (String) serverUser(id, "nickname"));
        assertFalse(shown(main, R.id.mine_login));
    }

    @Test
    public void aPlatformProfileWithoutAGenderStillSignsIn() {
        // the QQ account the platform gives has a name but no gender
        app().getSharedPreferences("umeng_social_accounts", 0).edit()
                .putString("qq.unionid", "QQ-NO-GENDER").putString("qq.name", "无性别").commit();
        // Started directly, without a caller, because only the server's record of the new user is
        // checked here.
        Activity login = Screens.start(new Intent(app(), ThirdLoginAct.class));
        login.findViewById(R.id.third_login_qq).performClick();
        waitFor(finished(login));
        // A missing gender must not stop the sign-in: the name alone reaches the server.
        assertEquals("无性别", serverUser(cachedUserId(), "nickname"));
    }

    @Test
    public void loginAsAnotherAccountMovesTheOldIdsHistoryAndDraftsToTheNewId() throws InterruptedException {
        UserInfo before = signIn("qq-before", "旧号");
        CacheDatabase db = CacheDatabase.getInstance();
        db.init();
        HistoryItem read = new HistoryItem();
        read.setLastreadtime("1");
        read.setUserid(before.getUserid());
        read.setArticleid("a1");
        db.createHistory(read);
        DraftBean draft = new DraftBean();
        draft.setTime("2");
        draft.setUserId(before.getUserid());
        draft.setContent("草稿");
        db.createDrafts(draft);
        // The database is released so that the login screen's move can open it on its own.
        db.release();

        // as BaseAct.checkLogin opens it
        Activity login = Screens.start(new Intent(app(), ThirdLoginAct.class));
        login.findViewById(R.id.third_login_wx).performClick();
        waitFor(finished(login));
        String now = cachedUserId();
        // Signing in by the other button gives another account, which is what makes a move of the
        // old rows necessary.
        assertNotEquals(before.getUserid(), now);
        // the move runs on a thread of the login screen
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads of the login screen's own classes have names that start with its class name,
            // so joining them waits for the move without fixed sleeps.
            if (t.getClass().getName().startsWith(ThirdLoginAct.class.getName())) {
                t.join(5000);
            }
        }

        db.init();
        List<HistoryItem> history = db.getHistory(now);
        List<DraftBean> drafts = db.getDrafts(now);
        // Counts both tables under the old id, which must be zero once every row has moved.
        int left = db.getHistory(before.getUserid()).size() + db.getDrafts(before.getUserid()).size();
        db.release();
        assertEquals(1, history.size());
        assertEquals("a1", history.get(0).getArticleid());
        assertEquals(1, drafts.size());
        assertEquals("草稿", drafts.get(0).getContent());
        assertEquals(0, left);
    }

    @Test
    public void logoutFromSettingsForgetsTheUserAndTheMineTabShowsSignedOut() {
        UserInfo user = signIn("qq-leave", "离开者");
        final MainAct main = openMineTab();
        waitForText(main, R.id.mine_user, "离开者");

        // The settings icon is looked up inside the mine tab, since its id is shared by every tab.
        mine(main, R.id.left_layout).performClick();
        ShadowActivity.IntentForResult request = requested(main);
        Activity settings = Screens.start(request.intent);
        assertTrue(settings instanceof SettingsAct);
        assertTrue(shown(settings, R.id.settings_logout));
        settings.findViewById(R.id.settings_logout).performClick();
        confirm();
        waitFor(finished(settings));
        returnTo(main, request, settings);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("-1", cachedUserId());
        assertEquals("-1", PrefsHelper.getInstance().getString("cacheUserInfo", "-1"));
        // Logout clears the device id on the server too, so no push goes to a user who has left.
        assertEquals("-1", serverUser(user.getUserid(), "deviceId"));
        assertTrue(shown(main, R.id.mine_login));
        // signed out, a row that needs the user asks for login
        main.findViewById(R.id.mine_llayout_star).performClick();
        assertEquals(ThirdLoginAct.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void logoutBeforeThePushIdExistsForgetsTheUserAtOnce() {
        signIn("qq-no-push", "无推送者");
        Activity settings = Screens.start(new Intent(app(), SettingsAct.class));
        // the push registration has not produced an id yet
        app().getSharedPreferences("umeng_push", 0).edit().remove("device_token").commit();

        settings.findViewById(R.id.settings_logout).performClick();
        confirm();
        waitFor(finished(settings));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("-1", cachedUserId());
    }

    @Test
    public void dailySignAddsToTheScoreShownOnceADay() {
        UserInfo user = signIn("qq-sign", "签到者");
        final MainAct main = openMineTab();
        // A new user starts at score 0, and the sign button shows its unsigned label.
        waitForText(main, R.id.mine_score, main.getString(R.string.mine_score_fmt, "0"));
        assertEquals(main.getString(R.string.mine_sign), text(main, R.id.mine_sign));

        main.findViewById(R.id.mine_sign).performClick();
        waitForText(main, R.id.mine_score, main.getString(R.string.mine_score_fmt, "1"));
        assertEquals(main.getString(R.string.mine_signed), text(main, R.id.mine_sign));
        assertEquals(1, serverUser(user.getUserid(), "score"));

        // A second sign on the same day only repeats the signed text as a toast, and the server
        // score stays at 1.
        main.findViewById(R.id.mine_sign).performClick();
        assertEquals(main.getString(R.string.mine_signed), latestToast());
        assertEquals(1, serverUser(user.getUserid(), "score"));
    }

    @Test
    public void mineRowsOpenTheirScreens() {
        UserInfo user = signIn("qq-rows", "行者");
        MainAct main = openMineTab();
        waitForText(main, R.id.mine_user, "行者");

        Intent intent = open(main, main.findViewById(R.id.mine_rlayout_user), PersonCenterAct.class);
        assertEquals(user.getUserid(), intent.getStringExtra("userId"));
        assertEquals("行者", intent.getStringExtra("nickName"));
        open(main, main.findViewById(R.id.mine_user), UserAct.class);
        open(main, mine(main, R.id.left_layout), SettingsAct.class);
        open(main, main.findViewById(R.id.mine_llayout_qrcode), QRCodeAct.class);
        intent = open(main, main.findViewById(R.id.mine_llayout_star), PersonFansFollowAct.class);
        assertEquals(user.getUserid(), intent.getStringExtra("userId"));
        // The same screen serves both lists, and showType tells them apart: -1 for those the user
        // follows, -2 for fans.
        assertEquals(-1, intent.getIntExtra("showType", 0));
        intent = open(main, main.findViewById(R.id.mine_llayout_fans), PersonFansFollowAct.class);
        assertEquals(-2, intent.getIntExtra("showType", 0));
        intent = open(main, main.findViewById(R.id.mine_llayout_collect), CollectAndHistoryAct.class);
        assertTrue(intent.getBooleanExtra("collectMode", false));
        intent = open(main, main.findViewById(R.id.mine_llayout_history), CollectAndHistoryAct.class);
        assertFalse(intent.getBooleanExtra("collectMode", true));
        open(main, main.findViewById(R.id.mine_llayout_drafts), DraftsAct.class);
        open(main, main.findViewById(R.id.mine_llayout_publish), MyPublishAct.class);
        open(main, main.findViewById(R.id.mine_llayout_about), AboutAct.class);
    }

    /**
     * Clicks the row and checks that the next started screen is the expected class, returning its
     * intent so the caller can check the extras.
     */
    private static Intent open(MainAct main, View row, Class<?> screen) {
        row.performClick();
        Intent intent = nextStarted(main);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void settingsShowAndClearTheCacheAndKeepUpdateOnlyOnWifiForTheUpdateCheck() throws Exception {
        // 2048 bytes in the cache folder make sure the reported size is above the empty value.
        FileOutputStream out = new FileOutputStream(new File(app().getCacheDir(), "page.bin"));
        out.write(new byte[2048]);
        out.close();
        // as FragmentMine's settings icon opens it
        String size = CacheManager.getInstance().getCacheSize(app());
        assertNotEquals("0.0Byte", size);
        Activity settings = Screens.start(new Intent(app(), SettingsAct.class));
        assertEquals(settings.getString(R.string.settings_cache, size), text(settings, R.id.settings_cache));

        settings.findViewById(R.id.settings_cache).performClick();
        confirm();
        final Activity s = settings;
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return text(s, R.id.settings_cache).equals(s.getString(R.string.settings_cache, "0.0Byte"));
            }
        });
        // Clearing empties the cache folder itself, not only the label; a second tap finds nothing
        // and says so in a toast.
        assertEquals(0, app().getCacheDir().list().length);
        settings.findViewById(R.id.settings_cache).performClick();
        assertEquals(settings.getString(R.string.settings_cache_clear_none), latestToast());

        // on: no update is offered off wifi (the test device is on a mobile network)
        server.setAppVersion(AppUtils.getVersionCode(app()) + 1, "<p>新版本</p>", false);
        settings.findViewById(R.id.settings_update).performClick();
        assertTrue(((Switch) settings.findViewById(R.id.settings_update_switch)).isChecked());
        AppUtils2.startUpdateCheckThread(settings);
        // The first check is joined rather than polled, because it must finish and still have
        // offered nothing.
        joinThreads("UpdateCheckThread");
        assertEquals(0, updateOffers());
        // off: the update is offered
        settings.findViewById(R.id.settings_update).performClick();
        assertFalse(((Switch) settings.findViewById(R.id.settings_update_switch)).isChecked());
        AppUtils2.startUpdateCheckThread(settings);
        // The second check is polled until one offer arrives, since the count includes the earlier
        // check's broadcasts, of which there were none.
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return updateOffers() == 1;
            }
        });
    }

    /**
     * Counts every broadcast the app has sent with the update action during this test, as
     * Robolectric records them.
     */
    private static int updateOffers() {
        int n = 0;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (AppUtils2.UPDATE_APP_ACTION.equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aboutShowsTheVersionAndLeadsToFeedbackHelpAndTheDisclaimer() {
        // as FragmentMine's about row opens it
        Activity about = Screens.start(new Intent(app(), AboutAct.class));
        // The version line is the app's version name put into its format string.
        assertEquals(about.getString(R.string.about_version_fmt, AppUtils.getVersionName(about)),
                text(about, R.id.about_version));

        about.findViewById(R.id.about_feedback).performClick();
        assertEquals(FeedbackAct.class.getName(), nextStarted(about).getComponent().getClassName());

        about.findViewById(R.id.about_help).performClick();
        // Help and the disclaimer open the same kind of document screen, told apart by its caption
        // and the asset page it loads.
        Activity help = Screens.start(nextStarted(about));
        assertEquals(help.getString(R.string.about_help), text(help, R.id.caption_title));
        assertEquals("file:///android_asset/www/help.html", loaded(help));

        about.findViewById(R.id.about_explain).performClick();
        Activity explain = Screens.start(nextStarted(about));
        assertEquals(explain.getString(R.string.about_explain), text(explain, R.id.caption_title));
        assertEquals("file:///android_asset/www/disclaimer.html", loaded(explain));
    }

    @Test
    public void theLoginScreenShowsTheUserAgreement() {
        Activity login = Screens.start(new Intent(app(), ThirdLoginAct.class));
        login.findViewById(R.id.third_login_agreement).performClick();
        Activity doc = Screens.start(nextStarted(login));
        assertTrue(doc instanceof DocAct);
        assertEquals(doc.getString(R.string.about_agreement1), text(doc, R.id.caption_title));
        assertEquals("file:///android_asset/www/user_agreement.html", loaded(doc));
    }

    /**
     * The URL most recently given to the screen's WebView, as Robolectric's shadow records it.
     */
    private static String loaded(Activity doc) {
        return shadowOf((WebView) doc.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void feedbackStartsWithTheWholeBudgetIsSentAndAFailedSendCanBeRetried() {
        signIn("qq-feedback", "提意见");
        final Activity feedback = Screens.start(new Intent(app(), FeedbackAct.class));
        // An empty field leaves all 500 units free.
        assertEquals("500/500", text(feedback, R.id.feedback_numbers));
        ((EditText) feedback.findViewById(R.id.editText)).setText("希望加夜间模式ab");
        // 7 full units and 2 half units of the 500
        assertEquals("492/500", text(feedback, R.id.feedback_numbers));
        final LinearLayout action = feedback.findViewById(R.id.actionLayout);

        String base = System.getProperty("coopnovels.server");
        // Nothing listens on this port, so the first send fails; the finally block restores the
        // real server for the retry.
        System.setProperty("coopnovels.server", "http://127.0.0.1:1/");
        try {
            action.performClick();
            // The action layout back at one child marks the failed send as over, and the button
            // can be used again.
            waitFor(new Screens.Condition() {
                @Override
                public boolean holds() {
                    return action.getChildCount() == 1;
                }
            });
        } finally {
            System.setProperty("coopnovels.server", base);
        }
        // After the failure the button reads commit again, which is what lets the user retry.
        assertEquals(feedback.getString(R.string.feedback_commit), text(feedback, R.id.action));

        action.performClick();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return text(feedback, R.id.action).equals(feedback.getString(R.string.feedback_done));
            }
        });
        // The server keeps each feedback as an array whose second element is the text, so the
        // newest entry must hold exactly what was typed.
        List<?> sent = (List<?>) serverStore("feedback");
        assertEquals("希望加夜间模式ab", ((String[]) sent.get(sent.size() - 1))[1]);
        // Tapping the dialog's button closes the feedback screen.
        tapDialogButton(R.id.action);
        assertTrue(feedback.isFinishing());
    }
}
