/*
 * Robolectric tests of NovelsDetailAAct, the reader. serial first builds an author's novel with a
 * given number of sections on the server. Each test then opens the reader with the extras article,
 * fromSimpleAct and historyIndex. Because sections load in pages, tests wait on loadedCount before
 * reading rows. firstShown, loaded and sectionLabel read the reader's list, where one row is the
 * novel's head. The tests cover jumps from the directory, paging both ways, the reading history,
 * reading styles kept between openings, the bottom bar, and tip codes.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** NovelsDetailAAct, the reader, as the overview and the home list open it. */
public class ReaderJobsTest extends ReadingTestBase {

    /** A novel of the author's own (write type 3) with this many accepted sections, long enough to fill a screen each. */
    static String serial(int sections) {
        // Signs in as the author to create the novel. Tests that read as someone else sign in
        // again afterwards.
        signIn("qq-author", "作者甲");
        String id = novel(3, "长夜", "序章：灯灭了。", ",0,");
        StringBuilder filler = new StringBuilder();
        // 60 repeats of an eight-character phrase make 480 characters, so each section is long.
        for (int i = 0; i < 60; i++) filler.append("夜色漫过了城墙，");
        // Section i is published with number i, and its text opens with i + 1.
        for (int i = 1; i <= sections; i++) publishSection(id, i, "第" + (i + 1) + "段开头。" + filler);
        return id;
    }

    /** The section label ("第N段") of the first row on screen; null when the novel's head is. */
    static String firstShown(NovelsDetailAAct reader) {
        RecyclerView list = reader.findViewById(R.id.novel_detail_a_ryc);
        // The head row has no section label view, so this gives null when the head is on top.
        TextView label = list.getChildAt(0).findViewById(R.id.novel_section_label);
        return label == null ? null : label.getText().toString();
    }

    /** How many sections the reader holds. */
    static int loaded(NovelsDetailAAct reader) {
        RecyclerView list = reader.findViewById(R.id.novel_detail_a_ryc);
        // One adapter row is the novel's head, so the section count is the item count minus one.
        return list.getAdapter().getItemCount() - 1;
    }

    @Test
    public void theDirectoryJumpsToASectionNotYetLoadedInAShortNovel() {
        String id = serial(15);
        final NovelsDetailAAct reader = open(NovelsDetailAAct.class, "article", article(id), "fromSimpleAct", true,
                "historyIndex", 0);
        // The first load brings 10 of the 15 sections.
        waitFor(loadedCount(reader, 10));

        tap(reader, R.id.novel_detail_a_directory_control);
        RecyclerView directory = reader.findViewById(R.id.novel_detail_a_directory);
        // Scrolls the directory so that the row for 13 is laid out before it is found by its text.
        directory.scrollToPosition(11);
        idle();
        tap(row(directory, str(R.string.novel_section_index_fmt, "13")));
        // Jumping to 13 loads the rest, up to all 15, and puts 13 first on screen.
        waitFor(loadedCount(reader, 15));
        idle();
        assertEquals(str(R.string.novel_section_index_fmt, "13"), firstShown(reader));
    }

    @Test
    public void readingFromTheHistoryPagesBothWaysAndTheHistoryFollowsTheReader() {
        String id = serial(25);
        // Signs in as the reader after serial, so the history below is kept under the reader's id.
        final String readerId = signIn("qq-reader", "读者丙").getUserid();
        final String articleId = id;
        final NovelsDetailAAct reader = open(NovelsDetailAAct.class, "article", article(id), "fromSimpleAct", false,
                "historyIndex", 15);
        waitFor(loadedCount(reader, 20));
        idle();
        // historyIndex 15 opens on the label 16, with 20 sections loaded around it.
        assertEquals(str(R.string.novel_section_index_fmt, "16"), firstShown(reader));

        // reading on: the first section on screen is kept as the reading history
        RecyclerView list = reader.findViewById(R.id.novel_detail_a_ryc);
        // Drags up past the first row's height plus 20 so that the next section is first.
        drag(list, -list.getChildAt(0).getHeight() - 20);
        later(2000);
        assertEquals(str(R.string.novel_section_index_fmt, "17"), firstShown(reader));
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                HistoryItem item = history(readerId, articleId);
                // The history stores 16 while the label reads 17, one below the label, just as
                // index 15 opened on label 16.
                return item != null && item.getSectionIndex() == 16;
            }
        });

        // past the last loaded section the next ones come
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        // Pulling up at the end of the list loads one more section, giving 21.
        drag(reader.findViewById(R.id.novel_detail_a_rflayout), -400);
        waitFor(loadedCount(reader, 21));

        // near the top the ones before come
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        idle();
        waitFor(loadedCount(reader, 25));
        assertEquals(str(R.string.novel_section_index_fmt, "2"), sectionLabel(list, 1));
    }

    static String sectionLabel(RecyclerView list, int position) {
        // The row is scrolled into place first because findViewByPosition gives null for a row
        // that is not laid out.
        list.scrollToPosition(position);
        idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.novel_section_label)).getText().toString();
    }

    /**
     * Condition for waitFor that holds when the reader holds exactly count sections.
     */
    static Screens.Condition loadedCount(final NovelsDetailAAct reader, final int count) {
        return new Screens.Condition() {
            @Override
            public boolean holds() {
                return loaded(reader) == count;
            }
        };
    }

    @Test
    public void theReadingStyleIsKeptForTheNextReading() {
        String id = serial(2);
        ArticleBean article = article(id);
        NovelsDetailAAct reader = open(NovelsDetailAAct.class, "article", article, "fromSimpleAct", true, "historyIndex", 0);
        waitFor(loadedCount(reader, 2));
        tap(reader, R.id.right_layout_flow);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.novel_detail_a_style).getVisibility());
        TextView foreword = textView(reader, "序章：灯灭了。");
        float size = foreword.getTextSize();
        float spacing = foreword.getLineSpacingMultiplier();
        // One step bigger on text and on line spacing, then the sixth colour swatch.
        tap(reader, R.id.read_style_txt_big);
        tap(reader, R.id.read_style_line_big);
        RecyclerView colours = reader.findViewById(R.id.read_style_color_ryc);
        tap(colours.getChildAt(5));

        // A new reader instance must come up with the style already applied, so the style was
        // saved.
        reader = open(NovelsDetailAAct.class, "article", article, "fromSimpleAct", true, "historyIndex", 0);
        waitFor(loadedCount(reader, 2));
        foreword = textView(reader, "序章：灯灭了。");
        // One step adds 1sp of text size and 0.1 of line spacing.
        assertEquals(size + AppUtils.spToPx(reader, 1), foreword.getTextSize(), 0.01f);
        assertEquals(spacing + 0.1f, foreword.getLineSpacingMultiplier(), 0.001f);
        assertEquals(Color.parseColor("#1B2B35"),
                ((ColorDrawable) reader.findViewById(R.id.novel_detail_a_rflayout).getBackground()).getColor());
        RecyclerView list = reader.findViewById(R.id.novel_detail_a_ryc);
        TextView content = list.getChildAt(1).findViewById(R.id.novel_section_content);
        // Section text follows the same size as the foreword and the swatch's text colour.
        assertEquals(foreword.getTextSize(), content.getTextSize(), 0.01f);
        assertEquals(Color.parseColor("#9EABB4"), content.getCurrentTextColor());
    }

    @Test
    public void likeCollectAndCommentsFromTheReaderBar() {
        String id = serial(1);
        signIn("qq-reader", "读者丙");
        NovelsDetailAAct reader = open(NovelsDetailAAct.class, "article", article(id), "fromSimpleAct", true, "historyIndex", 0);

        tap(reader, R.id.novel_bottom_bar_like);
        // waitForScore awaits the user's score for each action before the server counts are
        // checked.
        waitForScore(AppUtils2.ScoreAction.SCORE_LIKE.getScore());
        tap(reader, R.id.novel_bottom_bar_collect);
        waitForScore(AppUtils2.ScoreAction.SCORE_COLLECT.getScore());
        // The server counts 1 like and 1 collect, and the bar shows the same numbers.
        JSONObject now = ok(call("getarticle", "{\"articleid\":\"" + id + "\",\"sectionbcount\":0}"));
        assertEquals(1, now.getIntValue("liked"));
        assertEquals(1, now.getIntValue("collected"));
        assertEquals("1", ((TextView) reader.findViewById(R.id.novel_bottom_bar_like)).getText().toString());
        assertEquals("1", ((TextView) reader.findViewById(R.id.novel_bottom_bar_collect)).getText().toString());

        tap(reader, R.id.novel_bottom_bar_comment);
        // The comment button opens CommentListAct for the article's id.
        Intent comments = requested(reader).intent;
        assertEquals(CommentListAct.class.getName(), comments.getComponent().getClassName());
        assertEquals(id, comments.getStringExtra("articleId"));
    }

    @Test
    public void theAuthorsTipCodesAreShownAndSaved() {
        String id = serial(1);
        // Stores two code images for the author's receipts before the reader signs in.
        receipts(storeImage("qrcode/author_wechat.png"), storeImage("qrcode/author_alipay.png"));
        signIn("qq-reader", "读者丙");
        NovelsDetailAAct reader = open(NovelsDetailAAct.class, "article", article(id), "fromSimpleAct", true, "historyIndex", 0);

        // Saves the WeChat code from the tip dialog opened by the reward text, and returns the
        // written file.
        java.io.File saved = saveWechatCode(reader, textView(reader, str(R.string.novel_section_reward)), "作者甲");
        assertTrue(saved.length() > 0);
    }
}
