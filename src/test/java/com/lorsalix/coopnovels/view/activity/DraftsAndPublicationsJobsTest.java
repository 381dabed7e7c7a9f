/*
 * Robolectric tests for the drafts list (DraftsAct) and the publication screens (MyPublishAct,
 * PubSectionHisAct). Drafts are written straight into the CacheDatabase singleton with a
 * back-dated time. The list is then opened and driven by clicks, and both the visible rows and the
 * drafts left in the database for each user are checked. Publication cases publish novels and
 * sections under different signed-in accounts. They check which rows each tab shows and which
 * screen, with which extras, each tap starts. The static helpers keep no state and are
 * package-visible, so other tests in this package can use them.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.view.CoopApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DraftsAndPublicationsJobsTest extends WritingTestBase {

    /**
     * One day in milliseconds, 86,400,000. It is a long so that products such as 40 * DAY
     * (3,456,000,000) do not overflow int, whose largest value is 2,147,483,647.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** A draft as the editors keep it, made ago milliseconds before now. */
    static DraftBean keepDraft(String userId, long ago, String title, String content, String articleId, int index,
                               String otherInfo) {
        DraftBean draft = new DraftBean();
        // The time is kept as the decimal string of an epoch-millisecond value. For example, ago =
        // DAY stores a moment exactly one day back, which is how the age rules below are reached
        // without waiting.
        draft.setTime(String.valueOf(System.currentTimeMillis() - ago));
        draft.setUserId(userId);
        draft.setTitle(title);
        draft.setContent(content);
        draft.setArticleId(articleId);
        draft.setSectionIndex(index);
        draft.setOtherInfo(otherInfo);
        // Saves through the shared database instance, calling init first on every keepDraft, so
        // the drafts screen finds the row when it opens.
        CacheDatabase db = CacheDatabase.getInstance();
        db.init();
        db.createDrafts(draft);
        return draft;
    }

    /**
     * Reads the title view of the row at an adapter position; the cases below show the list puts
     * the newest draft at position 0.
     */
    static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.ryc_drafts_item_title)).getText().toString();
    }

    /** Waits for the list's word that there are no drafts. */
    static void waitForNoDrafts(final DraftsAct drafts) {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // Ends once drafts_none is visible; the condition is polled through waitFor rather
                // than checked once.
                return drafts.findViewById(R.id.drafts_none).getVisibility() == View.VISIBLE;
            }
        });
    }

    static void waitForRows(RecyclerView list, int count) {
        waitFor(rowCount(list, count));
    }

    @Test
    public void aSectionDraftOpensInTheSectionEditorAndLeavesTheListOncePublished() {
        // One account publishes the novel and a second keeps the draft. A draft under another user
        // id is stored too, so a single row shows the list holds only the signed-in user's drafts.
        signIn("qq-dauthor1", "作者");
        ArticleBean novel = publishNovel("潮汐表", 1, "序：潮水每天晚来五十分钟。");
        UserInfo me = signIn("qq-dwriter1", "写手");
        keepDraft(me.getUserid(), DAY, novel.getTitle(), "退潮后，空荡荡的沙滩上多了一行赤脚的脚印。", novel.getArticleid(), 1, "1");
        keepDraft("someone-else", DAY, "别人的书", "别人的草稿。", "", 0, "10000|6|,0|1");

        final DraftsAct drafts = draftsScreen();
        RecyclerView list = drafts.findViewById(R.id.drafts_ryc);
        waitForRows(list, 1);
        // The draft's section index is 1 but the expected label is formatted with "2", so the
        // label shows the index plus one.
        assertEquals(drafts.getString(R.string.novel_section_index_fmt, "2"),
                ((TextView) row(list, 0).findViewById(R.id.ryc_drafts_item_label)).getText().toString());
        row(list, 0).findViewById(R.id.ryc_drafts_item_llayout).performClick();
        // requested takes the intent the list started for a result; the editor is built from it,
        // and returnTo later hands its result back to the list.
        ShadowActivity.IntentForResult open = requested(drafts);
        assertEquals(ContinueWriteBAct.class.getName(), open.intent.getComponent().getClassName());
        final ContinueWriteBAct editor = open(open);
        assertEquals("退潮后，空荡荡的沙滩上多了一行赤脚的脚印。", text(editor, R.id.continue_write_b_content));
        // right_layout publishes, confirm accepts the prompt and the share dialog is closed before
        // the result goes back to the list.
        editor.findViewById(R.id.right_layout).performClick();
        confirm();
        closeShareDialog();
        returnTo(drafts, open, editor);

        // The row is already gone when the editor returns; after that the empty notice shows and
        // the database holds no drafts for this user.
        assertEquals(0, list.getAdapter().getItemCount());
        waitForNoDrafts(drafts);
        draftsWhen(me.getUserid(), 0);
        // Section index 1 of the novel now carries the draft's text, so publishing moved the
        // content rather than only dropping the draft.
        assertEquals("退潮后，空荡荡的沙滩上多了一行赤脚的脚印。",
                ContinueWriteJobsTest.sectionsAt(novel.getArticleid(), 1).getJSONObject(0).getString("content"));
    }

    @Test
    public void deletesTheCheckedDraftsAfterAUsedOneLeftTheList() {
        UserInfo me = signIn("qq-dwriter2", "写手");
        String type0 = CoopApplication.getInstance().getNovelTypes().get(0);
        // Three drafts aged three, two and one hour; the one-hour-old draft must head the list,
        // which is newest first.
        keepDraft(me.getUserid(), 3 * 3600000, "一号", "一号的开头。", "", 0, "10000|6|,0|1");
        keepDraft(me.getUserid(), 2 * 3600000, "二号", "二号的开头。", "", 0, "10000|6|,0|1");
        keepDraft(me.getUserid(), 3600000, "三号", "三号的开头写得最完整，已经可以发布了。", "", 0, "10000|6|,0|1");

        DraftsAct drafts = draftsScreen();
        RecyclerView list = drafts.findViewById(R.id.drafts_ryc);
        waitForRows(list, 3);
        assertEquals("三号", title(list, 0));
        row(list, 0).findViewById(R.id.ryc_drafts_item_llayout).performClick();
        ShadowActivity.IntentForResult open = requested(drafts);
        PublishNovelAct editor = open(open);
        // The publish form shows its norm as '|'-separated fields; field 1, trimmed, must equal
        // the first configured novel type.
        assertEquals(type0, text(editor, R.id.publish_novel_norm).split("\\|")[1].trim());
        editor.findViewById(R.id.right_layout).performClick();
        confirm();
        closeShareDialog();
        returnTo(drafts, open, editor);
        // After the used draft leaves, the other two keep their newest-first order.
        assertEquals("二号", title(list, 0));
        assertEquals("一号", title(list, 1));

        // Edit mode, then select all, then a tap on row 0's check area unchecks 二号 alone. Only 一号
        // is deleted, so one row stays in the list and in the database.
        drafts.findViewById(R.id.right_layout).performClick();   // edit
        drafts.findViewById(R.id.drafts_all).performClick();
        row(list, 0).findViewById(R.id.ryc_drafts_item_flayout).performClick();   // all but 二号
        drafts.findViewById(R.id.drafts_delete).performClick();
        waitForRows(list, 1);
        assertEquals("二号", title(list, 0));
        List<DraftBean> left = draftsWhen(me.getUserid(), 1);
        assertEquals("二号", left.get(0).getTitle());
    }

    @Test
    public void selectAllDeletesOnlyThisUsersDrafts() {
        // The other user's draft is kept before this user signs in; select all plus delete must
        // clear only the signed-in user's two drafts.
        UserInfo other = signIn("qq-dwriter3b", "别人");
        keepDraft(other.getUserid(), DAY, "别人的书", "别人的草稿。", "", 0, "10000|6|,0|1");
        UserInfo me = signIn("qq-dwriter3", "写手");
        keepDraft(me.getUserid(), DAY, "甲书", "甲书的开头。", "", 0, "10000|6|,0|1");
        keepDraft(me.getUserid(), 2 * DAY, "乙书", "乙书的开头。", "", 0, "10000|6|,0|1");

        final DraftsAct drafts = draftsScreen();
        RecyclerView list = drafts.findViewById(R.id.drafts_ryc);
        waitForRows(list, 2);
        drafts.findViewById(R.id.right_layout).performClick();
        drafts.findViewById(R.id.drafts_all).performClick();
        drafts.findViewById(R.id.drafts_delete).performClick();
        waitForNoDrafts(drafts);
        assertEquals(0, drafts(me.getUserid()).size());
        assertEquals("别人的草稿。", drafts(other.getUserid()).get(0).getContent());
    }

    /** Rule: drafts older than 30 days are purged when the list opens; younger ones and other users' stay. */
    @Test
    public void draftsOlderThanThirtyDaysArePurgedWhenTheListOpens() {
        // Ages of 31 and 29 days sit on either side of the 30-day limit. The other user's
        // 40-day-old draft outlives the purge, so only the signed-in user's drafts are checked for
        // age.
        UserInfo other = signIn("qq-dwriter4b", "别人");
        keepDraft(other.getUserid(), 40 * DAY, "别人的旧书", "很久以前的草稿。", "", 0, "10000|6|,0|1");
        UserInfo me = signIn("qq-dwriter4", "写手");
        keepDraft(me.getUserid(), 31 * DAY, "旧书", "三十一天前的草稿。", "", 0, "10000|6|,0|1");
        keepDraft(me.getUserid(), 29 * DAY, "新书", "二十九天前的草稿。", "", 0, "10000|6|,0|1");

        DraftsAct drafts = draftsScreen();
        RecyclerView list = drafts.findViewById(R.id.drafts_ryc);
        waitForRows(list, 1);
        assertEquals("新书", title(list, 0));
        assertEquals("新书", draftsWhen(me.getUserid(), 1).get(0).getTitle());
        assertEquals(1, drafts(other.getUserid()).size());
    }

    // ---- MyPublishAct, PubSectionHisAct ----

    @Test
    public void myPublicationsListOwnNovelsAndNovelsWrittenForAndOpenThem() {
        // One account publishes a novel; the second publishes its own and writes a section for the
        // first one, giving one row on each tab.
        signIn("qq-pauthor1", "别人");
        ArticleBean theirs = publishNovel("他人之书", 1, "序：这是别人的小说。");
        signIn("qq-pwriter1", "我");
        ArticleBean mine = publishNovel("自己的书", 1, "序：这是我自己的小说。");
        publishSection(theirs.getArticleid(), 1, "我为别人的小说写了一段。");

        // as FragmentMine opens it
        MyPublishAct screen = start(new Intent(app(), MyPublishAct.class));
        RecyclerView list = screen.findViewById(R.id.mypublish_ryc);
        assertEquals("自己的书", ((TextView) row(list, 0).findViewById(R.id.novel_normal_ryc_title)).getText().toString());
        // Tapping an own-novel row starts NovelsSimpleAct for a result, with that novel as the
        // article extra.
        row(list, 0).performClick();
        ShadowActivity.IntentForResult novel = requested(screen);
        assertEquals(NovelsSimpleAct.class.getName(), novel.intent.getComponent().getClassName());
        assertEquals(mine.getArticleid(), ((ArticleBean) novel.intent.getSerializableExtra("article")).getArticleid());

        // The section tab reuses the same RecyclerView. Its title view starts the novel with a
        // plain start, while a tap on the row leads to PubSectionHisAct.
        screen.findViewById(R.id.mypublish_section).performClick();
        View joined = row(list, 0);
        assertEquals("他人之书", ((TextView) joined.findViewById(R.id.ryc_mypublish_section_title)).getText().toString());
        joined.findViewById(R.id.ryc_mypublish_section_title).performClick();
        Intent theirNovel = shadowOf(screen).getNextStartedActivity();
        assertEquals(NovelsSimpleAct.class.getName(), theirNovel.getComponent().getClassName());
        assertEquals(theirs.getArticleid(), ((ArticleBean) theirNovel.getSerializableExtra("article")).getArticleid());
        row(list, 0).performClick();
        PubSectionHisAct history = (PubSectionHisAct) Screens.follow(screen);
        assertEquals("他人之书", text(history, R.id.caption_title));
        assertEquals("我为别人的小说写了一段。", ContinueWriteJobsTest.rowText(
                (RecyclerView) history.findViewById(R.id.pub_section_his_ryc), 0, R.id.novel_section_content));
    }

    @Test
    public void emptyPublicationTabsSaySo() {
        // A new account with nothing published. The alert is filled from one format string, first
        // with the novel tab's name and then, after switching, with the section tab's name.
        signIn("qq-pwriter2", "新人");
        final MyPublishAct screen = start(new Intent(app(), MyPublishAct.class));
        final TextView alert = screen.findViewById(R.id.mypublish_alert);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return alert.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(screen.getString(R.string.mypublish_alert, screen.getString(R.string.mypublish_novel)), alert.getText().toString());
        screen.findViewById(R.id.mypublish_section).performClick();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return alert.getText().toString().equals(
                        screen.getString(R.string.mypublish_alert, screen.getString(R.string.mypublish_section)));
            }
        });
        assertEquals(View.VISIBLE, alert.getVisibility());
    }

    @Test
    public void sectionHistoryOpensEachSectionOnItsScreen() {
        // Of the novel's two sections, the history lists the running one (index 2) first and the
        // accepted one (index 1) second.
        ArticleBean novel = ContinueWriteJobsTest.novelWithTwoSectionsOf("qq-pauthor3", "qq-pwriter3");
        PubSectionHisAct history = start(new Intent(app(), PubSectionHisAct.class).putExtra("article", novel));
        RecyclerView list = history.findViewById(R.id.pub_section_his_ryc);

        row(list, 0).performClick();   // the section still in the running
        ShadowActivity.IntentForResult running = requested(history);
        assertEquals(SectionBAct.class.getName(), running.intent.getComponent().getClassName());
        // A running section opens in SectionBAct for a result, carrying both the section and its
        // novel.
        assertEquals(2, ((SectionBean) running.intent.getSerializableExtra("sectionBean")).getIndex());
        assertEquals(novel.getArticleid(), ((ArticleBean) running.intent.getSerializableExtra("article")).getArticleid());

        row(list, 1).performClick();   // the accepted one
        ShadowActivity.IntentForResult accepted = requested(history);
        assertEquals(SectionAAct.class.getName(), accepted.intent.getComponent().getClassName());
        assertEquals(1, ((SectionBean) accepted.intent.getSerializableExtra("sectionBean")).getIndex());
        // The accepted section opens SectionAAct; a negative request code means it was started
        // without asking for a result.
        assertTrue(accepted.requestCode < 0);
    }
}
