/*
 * Robolectric tests that drive NovelsSimpleAct, the novel overview, against the test server. Each
 * test builds its data through the base-class helpers, signing in the user who should take each
 * step just before it. It then opens the screen with an ArticleBean under the "article" extra. The
 * checks are of three kinds: text the screen shows, polled with waitForText because loads are
 * asynchronous; state the server keeps afterwards, read back through call and ok; and the intent
 * the screen asks to start, taken from requested.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.CoopApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** NovelsSimpleAct, the overview of a novel, as the lists open it. */
public class NovelOverviewJobsTest extends ReadingTestBase {

    @Test
    public void overviewShowsTheNovelItsAcceptedSectionsCommentsAndRecordsTheReading() {
        signIn("qq-author", "作者甲");
        String id = novel(1, "雾中之城", "序章：城门在雾里打开。", ",2,");
        signIn("qq-writer", "续写乙");
        String first = publishSection(id, 1, "第一段：守门人醒来。");
        signIn("qq-author", "作者甲");
        // Each section is accepted by the author before the next one is written, so both end up
        // accepted and the second, with index 2, is the latest.
        accept(first);
        signIn("qq-writer", "续写乙");
        String second = publishSection(id, 2, "第二段：雾散了一半。");
        signIn("qq-author", "作者甲");
        accept(second);
        comment(id, 1, "开头很好看");
        // The reader signs in last, so the opening below is counted and recorded as this user's
        // reading.
        UserInfo reader = signIn("qq-reader", "读者丙");
        ArticleBean article = article(id);

        NovelsSimpleAct overview = open(NovelsSimpleAct.class, "article", article);
        waitForText(overview, "开头很好看");
        // After two accepted sections, the update label is expected to carry 3, as this exact
        // formatted string.
        waitForText(overview, str(R.string.novel_recent_update_fmt, "3"));
        waitForText(overview, "雾中之城");
        waitForText(overview, "序章：城门在雾里打开。");
        // The novel's tag string ",2," makes entry 2 of the app's novel type list the type that is
        // shown.
        waitForText(overview, CoopApplication.getInstance().getNovelTypes().get(2));
        waitForText(overview, str(R.string.novel_recent_read_fmt, "1"));
        // The reading reaches the server asynchronously, so the history is polled before its
        // section index is read; it is expected at index 0.
        waitForHistory(reader.getUserid(), id);
        assertEquals(0, history(reader.getUserid(), id).getSectionIndex());

        // the latest accepted section opens in the section screen
        tap(overview, R.id.novel_recent_update);
        // The row starts SectionAAct for a result, and the intent must carry the second section as
        // a SectionBean along with the novel's title.
        ShadowActivity.IntentForResult opened = requested(overview);
        assertEquals(SectionAAct.class.getName(), opened.intent.getComponent().getClassName());
        SectionBean latest = (SectionBean) opened.intent.getSerializableExtra("sectionBean");
        assertEquals(second, latest.getSectionid());
        assertEquals(2, latest.getIndex());
        assertEquals("雾中之城", opened.intent.getStringExtra("articleTitle"));
    }

    @Test
    public void likeAndCollectCountOnTheServerAndShowTheScoreEarned() {
        signIn("qq-author", "作者甲");
        String id = novel(3, "长夜", "序章：灯灭了。", ",0,");
        signIn("qq-reader", "读者丙");
        NovelsSimpleAct overview = open(NovelsSimpleAct.class, "article", article(id));

        tap(overview, R.id.novel_bottom_bar_like);
        // The tap only sends the request, so waitFor polls the server until the flag is 1; only
        // then are the score and the count of 1 on the button checked.
        waitFor(liked(id, "liked"));
        waitForScore(AppUtils2.ScoreAction.SCORE_LIKE.getScore());
        assertEquals("1", ((TextView) overview.findViewById(R.id.novel_bottom_bar_like)).getText().toString());

        tap(overview, R.id.novel_bottom_bar_collect);
        waitFor(liked(id, "collected"));
        waitForScore(AppUtils2.ScoreAction.SCORE_COLLECT.getScore());
        assertEquals("1", ((TextView) overview.findViewById(R.id.novel_bottom_bar_collect)).getText().toString());
    }

    /**
     * Condition for waitFor that asks the server for the novel with sectionbcount 0. It holds once
     * the integer field named by flag ("liked" or "collected") equals 1; any other value keeps the
     * wait going.
     */
    private static Screens.Condition liked(final String id, final String flag) {
        return new Screens.Condition() {
            @Override
            public boolean holds() {
                return ok(call("getarticle", "{\"articleid\":\"" + id + "\",\"sectionbcount\":0}")).getIntValue(flag) == 1;
            }
        };
    }

    @Test
    public void shareGoesThroughTheSharePanelAndShowsItsResultAndScore() {
        signIn("qq-author", "作者甲");
        String id = novel(3, "长夜", "序章：灯灭了。", ",0,");
        NovelsSimpleAct overview = open(NovelsSimpleAct.class, "article", article(id));

        // The author shares their own novel here, and the right-hand caption button opens the
        // share panel as an AlertDialog.
        tap(overview, R.id.right_layout);
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking position 2 picks the third entry of the panel's list, which leads to the system
        // share sheet.
        panel.getListView().performItemClick(null, 2, 2);
        idle();
        // The sheet is a chooser whose EXTRA_INTENT holds the real send intent, as
        // Intent.createChooser builds it. Its text must hold the link built from the server's base
        // URL and the novel id, plus the title.
        ShadowActivity.IntentForResult sheet = requested(overview);
        Intent sent = sheet.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(server.baseUrl() + "sharenotesinfo/" + id));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("长夜"));

        // Answering the sheet with RESULT_OK and no data makes the screen report success and show
        // the share score.
        answer(overview, sheet, Activity.RESULT_OK, null);
        assertEquals(str(R.string.share_suc), latestToast());
        assertEquals(scoreText(AppUtils2.ScoreAction.SCORE_SHARE_ACTION.getScore()), scoreShown());
    }

    @Test
    public void aReplyToACommentIsPublishedLinkedAndShownWithItsScore() {
        // commentedNovel comes from the base class and leaves the comment "灯为什么灭了", whose author
        // the reply hint names.
        String id = commentedNovel();
        NovelsSimpleAct overview = open(NovelsSimpleAct.class, "article", article(id));
        waitForText(overview, "灯为什么灭了");

        RecyclerView comments = overview.findViewById(R.id.novel_simple_ryc_comment);
        tap(row(comments, "灯为什么灭了").findViewById(R.id.ryc_comm_reply));
        EditText box = overview.findViewById(R.id.normal_reply_content);
        assertEquals(str(R.string.comment_reply_hint1, "作者甲"), box.getHint().toString());
        type(box, "因为风");
        tap(overview, R.id.normal_reply_publish);

        waitForText(overview, "因为风");
        waitForScore(AppUtils2.ScoreAction.SCORE_PUBLISH_COMMENT.getScore());
        // The reply is stored as a comment of type 1 on the novel. One comment fetched from start
        // 0 is expected to be the reply, with the comment it answers under linkcomment.
        JSONObject reply = ok(call("getcomments", "{\"objectid\":\"" + id + "\",\"commenttype\":1,\"start\":0,\"limit\":1}"))
                .getJSONArray("details").getJSONObject(0);
        assertEquals("因为风", reply.getString("content"));
        assertEquals("灯为什么灭了", reply.getJSONObject("linkcomment").getString("content"));
    }

    @Test
    public void wantToWriteChecksLoginTakesTheSlotAndOpensTheEditorWithItsBeginTime() {
        signIn("qq-author", "作者甲");
        String id = novel(2, "抢笔", "序章：谁先到谁写。", ",1,");
        ArticleBean article = article(id);
        // A user id of "-1" and no kept user info make the screen treat the visitor as signed out.
        PrefsHelper.getInstance().putString("cacheUserId", "-1");
        PrefsHelper.getInstance().remove("cacheUserInfo");

        NovelsSimpleAct overview = open(NovelsSimpleAct.class, "article", article);
        tap(overview, R.id.novel_simple_me_loot);
        // Signed out, the tap asks for ThirdLoginAct and takes no slot, so getarticle still has no
        // sectioninfo.
        assertEquals(ThirdLoginAct.class.getName(), requested(overview).intent.getComponent().getClassName());
        assertFalse(ok(call("getarticle", "{\"articleid\":\"" + id + "\",\"sectionbcount\":0}")).containsKey("sectioninfo"));

        signIn("qq-writer", "续写乙");
        // The overview is opened again so that it reads the new sign-in.
        overview = open(NovelsSimpleAct.class, "article", article);
        tap(overview, R.id.novel_simple_me_loot);
        waitForText(overview, "续写乙");
        // Three seconds of main-looper time pass between taking the slot and the request for the
        // editor.
        later(3000);
        ShadowActivity.IntentForResult editor = requested(overview);
        assertEquals(ContinueWriteBAct.class.getName(), editor.intent.getComponent().getClassName());
        // The editor must get the same begintime the server stored for the slot, and the same
        // novel.
        String begin = ok(call("getarticle", "{\"articleid\":\"" + id + "\",\"sectionbcount\":0}"))
                .getJSONObject("sectioninfo").getString("begintime");
        assertEquals(begin, editor.intent.getStringExtra("begintime"));
        assertEquals(id, ((ArticleBean) editor.intent.getSerializableExtra("article")).getArticleid());
        // follow starts the requested activity; the editor must stay open with these extras.
        assertFalse(follow(editor).isFinishing());
    }

    @Test
    public void theTypeOpensItsSearchAndTheOpenPlacesCandidatesOpenTheirList() {
        signIn("qq-author", "作者甲");
        String id = novel(1, "雾中之城", "序章：城门在雾里打开。", ",4,");
        signIn("qq-writer", "续写乙");
        // The section is published but never accepted, so it stays a candidate for the novel's
        // open place.
        publishSection(id, 1, "候选：雾里有钟声。");
        NovelsSimpleAct overview = open(NovelsSimpleAct.class, "article", article(id));

        tapText(overview, CoopApplication.getInstance().getNovelTypes().get(4));
        Intent search = requested(overview).intent;
        assertEquals(NovelTypeSearchAct.class.getName(), search.getComponent().getClassName());
        // The type tag sends its own index as searchNovelTypeIndex; here that is 4, from the tags
        // ",4,".
        assertEquals(4, search.getIntExtra("searchNovelTypeIndex", -1));

        waitForText(overview, "候选：雾里有钟声。");
        tapText(overview, "候选：雾里有钟声。");
        Intent candidates = requested(overview).intent;
        // Tapping the candidate's text opens SameSectionBAct for the same novel.
        assertEquals(SameSectionBAct.class.getName(), candidates.getComponent().getClassName());
        assertEquals(id, ((ArticleBean) candidates.getSerializableExtra("article")).getArticleid());
    }
}
