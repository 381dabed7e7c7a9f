/*
 * Covers the comment list as it is opened from a novel overview. The test publishes a comment and
 * replies to an existing one, checks the reply hint and the server's stored link between them,
 * then returns the result to the overview. It confirms that the overview reloads and shows both
 * new texts. The novel and its first comment come from commentedNovel.
 */
package com.lorsalix.coopnovels.view.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AppUtils2;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;

/** CommentListAct, all the comments of a novel, as the overview opens it. */
public class CommentListJobsTest extends ReadingTestBase {

    @Test
    public void commentsArePublishedAndRepliedToAndTheOverviewReloadsOnReturn() {
        String id = commentedNovel();
        NovelsSimpleAct overview = open(NovelsSimpleAct.class, "article", article(id));
        waitForText(overview, "灯为什么灭了");

        tap(overview, R.id.novel_bottom_bar_comment);
        // The overview starts the comment list for a result; that request is kept so returnTo can
        // deliver the answer back later.
        ShadowActivity.IntentForResult request = requested(overview);
        CommentListAct comments = follow(request);
        waitForText(comments, "灯为什么灭了");
        EditText box = comments.findViewById(R.id.normal_reply_content);
        // The reply box is visible from the start, before any row is chosen.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.normal_reply).getVisibility());
        type(box, "天亮再说");
        tap(comments, R.id.normal_reply_publish);
        waitForText(comments, "天亮再说");
        // Publishing a comment must also add its score to the user.
        waitForScore(AppUtils2.ScoreAction.SCORE_PUBLISH_COMMENT.getScore());

        RecyclerView list = comments.findViewById(R.id.comment_list_ryc_comment);
        tap(row(list, "灯为什么灭了").findViewById(R.id.ryc_comm_reply));
        // Choosing reply on a row sets the box's hint to name that comment's author.
        assertEquals(str(R.string.comment_reply_hint1, "作者甲"), box.getHint().toString());
        type(box, "风吹的");
        tap(comments, R.id.normal_reply_publish);
        waitForText(comments, "风吹的");
        JSONArray all = ok(call("getcomments", "{\"objectid\":\"" + id + "\",\"commenttype\":1,\"start\":0,\"limit\":10}"))
                .getJSONArray("details");
        // Three comments in all: the first one, the new comment and the reply.
        assertEquals(3, all.size());
        // The first entry returned links to the comment it answers.
        assertEquals("灯为什么灭了", all.getJSONObject(0).getJSONObject("linkcomment").getString("content"));

        comments.onBackPressed();
        // After back, the result goes to the overview, which must reload to show both new texts.
        returnTo(overview, request, comments);
        waitForText(overview, "天亮再说");
        waitForText(overview, "风吹的");
    }
}
