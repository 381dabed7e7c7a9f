/*
 * Checks three rules of the reading screens against the test server: the foreword counts as
 * section 1, reply boxes are capped at 150 units, and only a write-type-1 novel's author may
 * decide on candidates that are still running. Each test signs users in, builds novels and
 * sections through server calls, then opens activities with extras and waits on their views.
 * Server calls act as whoever signed in last, so the order of signIn calls is part of each setup.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules the reading screens rest on. */
public class ReadingRulesTest extends ReadingTestBase {

    /**
     * Appends s n times; an n of 0 or less gives an empty string.
     */
    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    /** The foreword is section 1: a section of index i reads "第(i+1)段", and the last place allowed is the end. */
    @Test
    public void theForewordIsTheFirstSection() {
        signIn("qq-author", "作者甲");
        // The limit is 5 places, counting the foreword; 21600000 ms is six hours.
        String id = ok(call("publisharticle", "{\"title\":\"三段书\",\"type\":1,\"write_type\":1,\"articletags\":\",0,\","
                + "\"foreword\":\"序章。\",\"sectionlimitcount\":5,\"sectionlimittime\":21600000}")).getString("articleid");
        // Sixty copies of an 8-character phrase make 480 characters, so each section below is 483
        // characters long.
        String filler = repeat("夜色漫过了城墙，", 60);
        // Accepting these two sections fills places 2 and 3, because the foreword holds place 1.
        accept(publishSection(id, 1, "一段。" + filler));
        accept(publishSection(id, 2, "二段。" + filler));

        NovelsSimpleAct overview = open(NovelsSimpleAct.class, "article", article(id));
        // Three sections (the foreword plus two) are reported, and the next open place is 4.
        waitForText(overview, str(R.string.novel_recent_update_fmt, "3"));
        waitForText(overview, str(R.string.novels_simple_loading_index, "4"));

        SameSectionBAct candidates = open(SameSectionBAct.class, "article", article(id));
        assertEquals(str(R.string.section_same_b_title, "4"), ((TextView) candidates.findViewById(R.id.caption_title)).getText().toString());

        final NovelsDetailAAct reader = open(NovelsDetailAAct.class, "article", article(id), "fromSimpleAct", true, "historyIndex", 0);
        waitForText(reader, "一段。");
        RecyclerView list = reader.findViewById(R.id.novel_detail_a_ryc);
        // The first accepted section is labelled 2, since the foreword is section 1.
        assertEquals(str(R.string.novel_section_index_fmt, "2"),
                ((TextView) row(list, "一段。" + filler).findViewById(R.id.novel_section_label)).getText().toString());
        RecyclerView directory = reader.findViewById(R.id.novel_detail_a_directory);
        // The directory lists the two accepted sections, one fewer than the novel's three.
        assertEquals(2, directory.getAdapter().getItemCount());
        tap(reader, R.id.novel_detail_a_directory_control);
        tap(row(directory, str(R.string.novel_section_index_fmt, "2")));
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // The index label reads the current section, a tab, then the total: section 2 of
                // 3.
                return ((TextView) reader.findViewById(R.id.novel_detail_a_index)).getText().toString()
                        .equals(str(R.string.novel_section_index_fmt, "2") + "\t" + str(R.string.novel_section_total_fmt, "3"));
            }
        });

        // with the place before the limit taken, the one left is the end
        accept(publishSection(id, 3, "三段。"));
        // Places 1 to 4 are now taken, and 4 is the place before the limit of 5, so the overview
        // shows the end text instead of a place number.
        overview = open(NovelsSimpleAct.class, "article", article(id));
        waitForText(overview, str(R.string.novels_simple_loading_end));
        candidates = open(SameSectionBAct.class, "article", article(id));
        assertEquals(str(R.string.section_same_b_title_end), ((TextView) candidates.findViewById(R.id.caption_title)).getText().toString());
    }

    /** Reply boxes hold 150 units; a letter, digit or half-width sign is half a unit, anything else one. */
    @Test
    public void commentsHold150UnitsWithHalfWidthSignsAtHalf() {
        signIn("qq-author", "作者甲");
        String id = novel(1, "长夜", "序章。", ",0,");
        String candidate = publishSection(id, 1, "候选。");
        // These three screens each carry the same reply box, opened in its comment mode.
        Activity[] boxes = {
                open(CommentListAct.class, "articleId", id, "isComment", true),
                open(NovelsSimpleAct.class, "article", article(id), "isComment", true),
                open(SectionBAct.class, "sectionBean", sectionBean(candidate), "articleTitle", "长夜", "isComment", true)};
        for (Activity screen : boxes) {
            EditText box = screen.findViewById(R.id.normal_reply_content);
            TextView left = screen.findViewById(R.id.normal_reply_number);
            assertEquals("150", left.getText().toString());
            type(box, "a");
            // A lone letter is half a unit, so 149.5 is left and the counter still shows 150.
            assertEquals("150", left.getText().toString());
            type(box, "a b");
            // "a b" uses 2 units: two letters at half a unit each, plus the space counted as a
            // full unit.
            assertEquals("148", left.getText().toString());
            type(box, repeat("x", 300));
            assertEquals("0", left.getText().toString());
            type(box, repeat("7", 301));
            // Digits are half units, so 300 of them fill the box and the 301st is dropped.
            assertEquals(repeat("7", 300), box.getText().toString());
            type(box, repeat("夜", 151));
            assertEquals(repeat("夜", 150), box.getText().toString());
            assertEquals("0", left.getText().toString());
            type(box, repeat("夜", 100) + repeat("A.", 51));
            // 100 full units plus 50 pairs of "A." (one unit per pair) reach 150, so the 51st pair
            // is cut off whole.
            assertEquals(repeat("夜", 100) + repeat("A.", 50), box.getText().toString());
            type(box, repeat("，", 151));
            // A full-width comma is one unit, so only 150 of 151 fit.
            assertEquals(150, box.getText().length());
        }
    }

    /** Only the author of a novel whose author picks (write type 1) decides, and only on candidates still running. */
    @Test
    public void onlyTheAuthorOfAnAuthorPickedNovelDecidesOnRunningCandidates() {
        signIn("qq-author", "作者甲");
        String chain = novel(1, "雾中之城", "序章。", ",0,");
        signIn("qq-writer", "续写乙");
        publishSection(chain, 1, "甲稿。");
        // Both candidates are published by the writer for place 1 of the author's novel.
        final String down = publishSection(chain, 1, "乙稿。");

        SameSectionBAct asWriter = open(SameSectionBAct.class, "article", article(chain));
        final RecyclerView writerList = asWriter.findViewById(R.id.same_section_b_ryc);
        waitForText(asWriter, "乙稿。");
        // The signed-in writer is not the novel's author, so the accept button is hidden.
        assertEquals(View.GONE, row(writerList, "乙稿。").findViewById(R.id.ryc_same_section_b_accept).getVisibility());

        signIn("qq-author", "作者甲");
        // The author declines 乙稿 through the server before the list is opened, so that candidate
        // is no longer running.
        ok(call("unacceptsection", "{\"sectionid\":\"" + down + "\"}"));
        SameSectionBAct asAuthor = open(SameSectionBAct.class, "article", article(chain));
        RecyclerView list = asAuthor.findViewById(R.id.same_section_b_ryc);
        waitForText(asAuthor, "乙稿。");
        assertEquals(View.VISIBLE, row(list, "甲稿。").findViewById(R.id.ryc_same_section_b_accept).getVisibility());
        // Dialogs are cleared so the null check below sees only what this click opens.
        ShadowDialog.reset();
        row(list, "乙稿。").findViewById(R.id.ryc_same_section_b_accept).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        tap(row(list, "甲稿。").findViewById(R.id.ryc_same_section_b_accept));
        // A running candidate's accept button opens a dialog.
        assertNotNull(ShadowDialog.getLatestDialog());

    }
}
