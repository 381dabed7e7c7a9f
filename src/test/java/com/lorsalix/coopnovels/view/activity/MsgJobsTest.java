/*
 * Robolectric tests for MsgAct, the list of comment replies and notices. messages() builds the
 * fixture on the server: two accounts, a novel each, a section of mine in the other's novel, the
 * other's comments on my novel and on my section, and the other's candidate section on my novel,
 * which yields one notice. The id fields are set by messages() and read by each test. Screens are
 * opened either as the main screen opens them or through an ActivityController, so that a new
 * intent can be delivered.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.view.HomeJobsBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MsgAct: comment replies and notices, replying, opening what a message is about. */
public class MsgJobsTest extends HomeJobsBase {

    private String me, other, myNovel, theirNovel, mySection;

    /** Messages for me: a comment on my novel, one on my section, a notice of a new section. */
    private void messages() {
        me = signIn("qq-msg", "收信人").getUserid();
        other = account("qq-msg-o", "来信人");
        myNovel = novel(me, "我写的书", ",0,", "");
        theirNovel = novel(other, "别人的书", ",0,", "");
        mySection = section(me, theirNovel, "我续写的段落。");
        comment(other, myNovel, 1, "序章很精彩");
        comment(other, mySection, 2, "这段写得好");
        // This candidate section is the source of the single notice counted as （1） in the tab
        // label.
        section(other, myNovel, "来信人的候选段落。");
    }

    /** Opens the messages as the main screen's message button does. */
    private MsgAct openFromMain() {
        return Screens.start(new Intent(app(), MsgAct.class).putExtra("formMainAct", true));
    }

    @Test
    public void tabsListRepliesAndNoticesAndOpenWhatTheyAreAbout() {
        messages();
        MsgAct msg = openFromMain();
        RecyclerView list = msg.findViewById(R.id.msg_ryc);
        waitForText(msg, "序章很精彩");
        waitForText(msg, "这段写得好");
        waitForText(msg, msg.getString(R.string.msg_notify) + "（1）");

        // A comment on my novel opens the novel; one on my section opens SectionBAct with both the
        // section and its novel.
        tap(findText(list, "我写的书"));
        Intent novel = nextStarted(msg);
        assertEquals(NovelsSimpleAct.class.getName(), novel.getComponent().getClassName());
        assertEquals(myNovel, ((ArticleBean) novel.getSerializableExtra("article")).getArticleid());

        tap(findText(list, "别人的书"));
        Intent section = nextStarted(msg);
        assertEquals(SectionBAct.class.getName(), section.getComponent().getClassName());
        assertEquals(mySection, ((SectionBean) section.getSerializableExtra("sectionBean")).getSectionid());
        assertEquals(theirNovel, ((ArticleBean) section.getSerializableExtra("article")).getArticleid());

        // the notice tab: unread notices come back to the main screen only while not yet seen
        msg.onBackPressed();
        assertEquals(1, shadowOf(msg).getResultIntent().getIntExtra("notifyCount", 0));
        MsgAct again = openFromMain();
        tap(again.findViewById(R.id.msg_notify));
        waitForText(again, "来信人 为第2段写了候选段落");
        tap(findText(again.findViewById(R.id.msg_ryc), "我写的书"));
        assertEquals(myNovel, ((ArticleBean) nextStarted(again).getSerializableExtra("article")).getArticleid());
        again.onBackPressed();
        assertEquals(-1, shadowOf(again).getResultIntent().getIntExtra("notifyCount", 0));
    }

    @Test
    public void aReplyToACommentReachesItsWriter() {
        messages();
        MsgAct msg = openFromMain();
        waitForText(msg, "序章很精彩");
        // The writer's unread count is sampled before replying so the check below expects exactly
        // one more. The loop climbs from the comment text up to the row that holds the reply
        // button.
        int before = unread(other, 1);
        View row = (View) findText(msg.findViewById(R.id.msg_ryc), "序章很精彩").getParent();
        while (row.findViewById(R.id.ryc_comm_reply) == null) {
            row = (View) row.getParent();
        }
        tap(row.findViewById(R.id.ryc_comm_reply));
        assertEquals(View.VISIBLE, msg.findViewById(R.id.msg_llayout_reply).getVisibility());
        // The reply bar appears with a hint naming the comment's writer.
        assertTrue(((TextView) msg.findViewById(R.id.msg_reply)).getHint().toString().contains("来信人"));

        ((TextView) msg.findViewById(R.id.msg_reply)).setText("谢谢支持");
        tap(msg.findViewById(R.id.msg_commit));
        waitFor(toastShows(str(R.string.comment_reply_suc)));
        // Sending shows the success toast, adds one unread item for the writer and hides the reply
        // bar.
        assertEquals(before + 1, unread(other, 1));
        assertEquals(View.GONE, msg.findViewById(R.id.msg_llayout_reply).getVisibility());
    }

    @Test
    public void aNewIntentListsFromTheFirstPage() {
        messages();
        ActivityController<MsgAct> controller = Robolectric.buildActivity(MsgAct.class,
                new Intent(app(), MsgAct.class).putExtra("showType", 1)).setup();
        final MsgAct msg = controller.get();
        final RecyclerView list = msg.findViewById(R.id.msg_ryc);
        // With two messages listed, a second intent is delivered to the same activity. The list is
        // looked up again and must still show two rows, not four, so the reload starts from the
        // first page instead of appending.
        waitFor(rowCount(list, 2));

        // a push opened the messages again while they were on top
        controller.newIntent(new Intent(app(), MsgAct.class).putExtra("showType", 1));
        final RecyclerView rebuilt = msg.findViewById(R.id.msg_ryc);
        waitFor(rowCount(rebuilt, 2));
        assertNotNull(findText(rebuilt, "序章很精彩"));
    }
}
