/*
 * Exercises the section screens against the test server. Each test builds a write-type-1 novel
 * with chain(), adds candidates as different users, then opens a screen as a reader or the author
 * and checks comments, support, tip codes, ordering, paging, and accepting or turning down. A
 * screen started for a result is reached with requested and follow, and its answer is passed back
 * with returnTo or read from shadowOf. Server calls act as whoever signed in last, so the order of
 * signIn calls in each setup matters.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The section screens: SectionAAct (a section in the novel), SectionBAct (a candidate),
 * SameSectionAAct (the other sections written for a place) and SameSectionBAct (the candidates
 * for the open place), as the overview and each other open them.
 */
public class SectionJobsTest extends ReadingTestBase {

    /** A novel where the author picks the sections (write type 1); its id. */
    static String chain() {
        signIn("qq-author", "作者甲");
        // 作者甲 is still signed in when this returns.
        return novel(1, "雾中之城", "序章：城门在雾里打开。", ",2,");
    }

    static String candidate(String articleId, String uid, String name, String content) {
        // The writer stays signed in after this returns, so later calls act as that writer until
        // someone else signs in.
        signIn(uid, name);
        // Index 1 is the first place after the foreword; the candidate's section id is returned.
        return publishSection(articleId, 1, content);
    }

    static JSONArray commentsOf(String sectionId) {
        // Reads section comments (type 2), first page of ten only, so a count above 10 would not
        // show here.
        return ok(call("getcomments", "{\"objectid\":\"" + sectionId + "\",\"commenttype\":2,\"start\":0,\"limit\":10}"))
                .getJSONArray("details");
    }

    @Test
    public void aCandidateShowsItsCommentsTakesSupportAndNewComments() {
        String id = chain();
        String mine = candidate(id, "qq-writer", "续写乙", "候选：钟声从雾里来。");
        comment(mine, 2, "钟声写得好");
        signIn("qq-reader", "读者丙");
        // The reader opens the candidate with its bean fetched fresh from the server.
        SectionBAct screen = open(SectionBAct.class, "sectionBean", sectionBean(mine), "articleTitle", "雾中之城");
        waitForText(screen, "钟声写得好");
        waitForText(screen, "候选：钟声从雾里来。");
        // The candidate is for index 1, which is labelled 2 because the foreword is section 1.
        waitForText(screen, str(R.string.novel_section_index_fmt, "2"));

        tap(screen, R.id.section_bar_top);
        // Support gives the SCORE_SUPPORT notice, and the server records one support.
        waitForScore(AppUtils2.ScoreAction.SCORE_SUPPORT.getScore());
        assertEquals(1, sectionBean(mine).getSupported());
        waitForText(screen, str(R.string.section_bar_toped, "1"));

        tap(screen, R.id.section_bar_comment);
        EditText box = screen.findViewById(R.id.normal_reply_content);
        type(box, "同意");
        tap(screen, R.id.normal_reply_publish);
        waitForText(screen, "同意");
        waitForScore(AppUtils2.ScoreAction.SCORE_PUBLISH_COMMENT.getScore());
        // The server now holds two comments: the one made in setup and the one just sent.
        assertEquals(2, commentsOf(mine).size());

        screen.onBackPressed();
        // The result carries counts updated on this screen: one like and two comments.
        SectionBean returned = (SectionBean) shadowOf(screen).getResultIntent().getSerializableExtra("sectionBean");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, returned.getLikecount());
        assertEquals(2, returned.getCommentcount());
    }

    @Test
    public void aCandidatesWriterTipCodesAreShownAndSaved() {
        String id = chain();
        String mine = candidate(id, "qq-writer", "续写乙", "候选：钟声从雾里来。");
        // Runs as 续写乙, the last user signed in; only a WeChat code is stored, and the Alipay
        // address is left empty.
        receipts(storeImage("qrcode/writer_wechat.png"), "");
        signIn("qq-reader", "读者丙");
        SectionBAct screen = open(SectionBAct.class, "sectionBean", sectionBean(mine), "articleTitle", "雾中之城");

        // The saved code file must not be empty.
        assertTrue(saveWechatCode(screen, screen.findViewById(R.id.novel_section_reward), "续写乙").length() > 0);
    }

    @Test
    public void anAcceptedSectionShowsItsCommentsTipCodesAndSwitchesToAnotherWrittenForItsPlace() {
        String id = chain();
        String taken = candidate(id, "qq-writer", "续写乙", "甲稿：钟声。");
        receipts(storeImage("qrcode/writer_wechat.png"), "");
        // A second writer competes for the same place; only the first writer has a tip code.
        String other = candidate(id, "qq-other", "续写丁", "乙稿：鼓声。");
        signIn("qq-author", "作者甲");
        // The author accepts 甲稿, so it becomes the section at that place.
        accept(taken);
        comment(taken, 2, "采纳得对");
        signIn("qq-reader", "读者丙");
        SectionAAct screen = open(SectionAAct.class, "sectionBean", sectionBean(taken), "articleTitle", "雾中之城");
        waitForText(screen, "采纳得对");
        waitForText(screen, "甲稿：钟声。");
        assertTrue(saveWechatCode(screen, screen.findViewById(R.id.novel_section_reward), "续写乙").length() > 0);

        tap(screen, R.id.section_bar_more);
        // The more button starts SameSectionAAct for a result; the request is captured so the
        // answer can be passed back.
        ShadowActivity.IntentForResult request = requested(screen);
        SameSectionAAct others = follow(request);
        waitForText(others, "乙稿：鼓声。");
        // The title counts 2 sections written for this place: the accepted one and the other.
        assertEquals(str(R.string.section_same_a_title, "2"), textView(others, str(R.string.section_same_a_title, "2")).getText().toString());
        tapText(others, "乙稿：鼓声。");
        // Picking the other section returns it, and the screen switches to show it instead.
        returnTo(screen, request, others);

        waitForText(screen, "乙稿：鼓声。");
        assertNull(findText(screen.getWindow().getDecorView(), "甲稿：钟声。"));
        // The returned bean is the other candidate's.
        assertEquals(other, ((SectionBean) shadowOf(others).getResultIntent().getSerializableExtra("sectionBean")).getSectionid());
    }

    @Test
    public void pullToRefreshShowsTheFirstPageOfTheOtherSectionsAgain() {
        String id = chain();
        String first = null;
        for (int i = 0; i < 12; i++) {
            String s = candidate(id, "qq-writer", "续写乙", "稿" + i + "：雾。");
            // Keeps the first id so its bean can open the list of the others.
            if (first == null) first = s;
        }
        SameSectionAAct others = open(SameSectionAAct.class, "sectionBean", sectionBean(first));
        final RecyclerView list = others.findViewById(R.id.same_section_a_ryc);
        waitFor(rowCount(list, 10));
        // Only 10 of the 12 rows are on the first page, and 稿11, the newest, is among them.
        waitForText(others, "稿11：雾。");

        // A 400-pixel drag down starts a refresh, and the test waits until the layout stops
        // refreshing.
        drag(others.findViewById(R.id.same_section_a_rflayout), 400);
        final com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout layout =
                others.findViewById(R.id.same_section_a_rflayout);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return !layout.isRefreshing();
            }
        });
        // After the refresh the list is again exactly the first page of 10, replaced rather than
        // extended.
        assertEquals(10, list.getAdapter().getItemCount());
        waitForText(others, "稿11：雾。");
    }

    @Test
    public void theCandidatesComeHotOrNewestAndTakeSupport() {
        String id = chain();
        String old = candidate(id, "qq-w1", "写手一", "旧稿：风。");
        candidate(id, "qq-w2", "写手二", "新稿：雨。");
        signIn("qq-fan", "粉丝");
        // A fan supports the older candidate, so it leads in the hot order.
        ok(call("supportsection", "{\"sectionid\":\"" + old + "\"}"));
        signIn("qq-reader", "读者丙");
        SameSectionBAct screen = open(SameSectionBAct.class, "article", article(id));
        final RecyclerView list = screen.findViewById(R.id.same_section_b_ryc);
        waitFor(rowCount(list, 2));
        idle();
        assertEquals(str(R.string.section_same_b_title, "2"), ((TextView) screen.findViewById(R.id.caption_title)).getText().toString());
        // The default order is hot: the supported older candidate is first even though it is
        // older.
        assertNotNull(findText(list.getChildAt(0), "旧稿：风。"));

        // Switching to newest puts 新稿 first.
        tap(screen, R.id.same_section_b_new);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return list.getChildCount() == 2 && findText(list.getChildAt(0), "新稿：雨。") != null;
            }
        });

        tap(row(list, "新稿：雨。").findViewById(R.id.ryc_same_section_b_support));
        waitForScore(AppUtils2.ScoreAction.SCORE_SUPPORT.getScore());
        idle();
        // After the reader's support, the button shows a count of 1.
        assertEquals(str(R.string.section_bar_top, "1"),
                ((TextView) row(list, "新稿：雨。").findViewById(R.id.ryc_same_section_b_support)).getText().toString());
        signIn("qq-reader", "读者丙");
        // Ordertype 21 asks the server for the hot order; both candidates now hold one support
        // each, so whichever comes first has 1.
        JSONObject hot = ok(call("getindexsections", "{\"articleid\":\"" + id + "\",\"index\":1,\"ordertype\":21,\"start\":0,\"limit\":10}"))
                .getJSONArray("details").getJSONObject(0);
        assertEquals(1, hot.getIntValue("supported"));
    }

    @Test
    public void theAuthorAcceptsACandidateAndTheNovelMovesOn() {
        String id = chain();
        candidate(id, "qq-w1", "写手一", "甲稿：钟声。");
        candidate(id, "qq-w2", "写手二", "乙稿：鼓声。");
        signIn("qq-author", "作者甲");
        NovelsSimpleAct overview = open(NovelsSimpleAct.class, "article", article(id));
        waitForText(overview, "甲稿：钟声。");
        // Tapping a candidate on the overview starts SameSectionBAct for a result.
        tapText(overview, "甲稿：钟声。");
        ShadowActivity.IntentForResult request = requested(overview);
        SameSectionBAct candidates = follow(request);
        RecyclerView list = candidates.findViewById(R.id.same_section_b_ryc);
        waitFor(rowCount(list, 2));
        idle();

        tap(row(list, "甲稿：钟声。").findViewById(R.id.ryc_same_section_b_accept));
        // Accepting first asks for confirmation in a dialog titled with the accept action.
        assertEquals(str(R.string.section_b_exec_alert, str(R.string.section_b_accept)),
                ((TextView) latestDialog().findViewById(R.id.title)).getText().toString());
        confirm();
        // Once it is confirmed, the candidates screen closes and the author gets the
        // SCORE_PUBLISH_SELECT_OTHER notice.
        waitFor(finished(candidates));
        waitForScore(AppUtils2.ScoreAction.SCORE_PUBLISH_SELECT_OTHER.getScore());
        returnTo(overview, request, candidates);

        // The accepted candidate moves the novel on: two sections, next place 3, and
        // sectioningindex 2 on the server.
        waitForText(overview, str(R.string.novel_recent_update_fmt, "2"));
        waitForText(overview, str(R.string.novels_simple_loading_index, "3"));
        assertEquals(2, article(id).getSectioningindex());
    }

    @Test
    public void aCandidateTheAuthorTurnsDownStaysListedAsNotAccepted() {
        String id = chain();
        candidate(id, "qq-w1", "写手一", "甲稿：钟声。");
        final String down = candidate(id, "qq-w2", "写手二", "乙稿：鼓声。");
        signIn("qq-author", "作者甲");
        SameSectionBAct candidates = open(SameSectionBAct.class, "article", article(id));
        final RecyclerView list = candidates.findViewById(R.id.same_section_b_ryc);
        waitFor(rowCount(list, 2));
        idle();
        // the newest of two equally supported candidates comes first
        assertNotNull(findText(list.getChildAt(0), "乙稿：鼓声。"));

        // The author turns down 乙稿 and confirms the dialog.
        tap(row(list, "乙稿：鼓声。").findViewById(R.id.ryc_same_section_b_unaccept));
        confirm();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // Waits until the server marks the candidate with state 4 and the dialog has
                // closed.
                return sectionBean(down).getState() == 4 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        idle();
        // Both rows remain; the turned-down one stays first, with its button text in orange_1.
        assertEquals(2, list.getChildCount());
        assertNotNull(findText(list.getChildAt(0), "乙稿：鼓声。"));
        assertEquals(candidates.getResources().getColor(R.color.orange_1),
                ((TextView) list.getChildAt(0).findViewById(R.id.ryc_same_section_b_unaccept)).getCurrentTextColor());
        assertNotNull(findText(list.getChildAt(1), "甲稿：钟声。"));
        // Unlike accepting, turning a candidate down leaves the screen open.
        assertFalse(candidates.isFinishing());
    }

    @Test
    public void aCandidateTheAuthorTurnsDownWhileTheListRefreshesIsMarkedNotAccepted() {
        String id = chain();
        final String down = candidate(id, "qq-w2", "写手二", "乙稿：鼓声。");
        signIn("qq-author", "作者甲");
        SameSectionBAct candidates = open(SameSectionBAct.class, "article", article(id));
        RecyclerView list = candidates.findViewById(R.id.same_section_b_ryc);
        waitForText(candidates, "乙稿：鼓声。");

        // the author pulls the list down and, while the page comes back, turns down a candidate
        SuperSwipeRefreshLayout layout = candidates.findViewById(R.id.same_section_b_rflayout);
        // A hand-made drag of 300 pixels down, from y 100 to 400, starts a refresh of the list.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_MOVE, 100, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(layout.isRefreshing());
        // The candidate is turned down while the refresh is still running.
        row(list, "乙稿：鼓声。").findViewById(R.id.ryc_same_section_b_unaccept).performClick();
        // Waits for the page request to finish, so the refreshed page has arrived before the
        // confirmation is sent.
        joinThreads("ApiClient.getindexsections");
        latestDialog().findViewById(R.id.dialog_normal_yes).performClick();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return sectionBean(down).getState() == 4 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        idle();
        // The row rebuilt by the refresh still shows the turned-down colour.
        assertEquals(candidates.getResources().getColor(R.color.orange_1),
                ((TextView) row(list, "乙稿：鼓声。").findViewById(R.id.ryc_same_section_b_unaccept)).getCurrentTextColor());
        assertFalse(candidates.isFinishing());
    }
}
