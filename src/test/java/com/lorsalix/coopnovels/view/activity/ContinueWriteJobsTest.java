/*
 * Covers the section editor, where a writer continues a novel at its open place or edits a section
 * they published before. Helpers sign users in, publish novels and sections and query sections per
 * place through server calls. Each test then drives the editor by typing, tapping and confirming,
 * and checks the editor's state, the server's stored sections, the saved drafts and the last
 * toast. Several tests switch users part way through, so the order of signIn calls decides who
 * acts at each step.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.CoopApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The open place is continued, a stale open place is refused, an own section is edited, drafts are
 * kept, text comes in from a picked document or from the PC page, and refused words are marked.
 */
public class ContinueWriteJobsTest extends WritingTestBase {

    /** ContinueWriteBAct as NovelsSimpleAct opens it for a novel's open place. */
    static ContinueWriteBAct sectionEditor(ArticleBean novel) {
        // Starts the editor with the novel as passed. A bean fetched earlier keeps its old open
        // place, which the stale-place test relies on.
        return start(new Intent(app(), ContinueWriteBAct.class).putExtra("article", novel));
    }

    /** The sections written for one place of a novel, newest first. */
    static JSONArray sectionsAt(String articleId, int index) {
        // Asks for up to 10 sections at one place, from the start.
        Recorder r = call("getindexsections", "{\"articleid\":\"" + articleId + "\",\"index\":" + index
                + ",\"ordertype\":21,\"start\":0,\"limit\":10}");
        JSONArray details = JSON.parseObject(r.success).getJSONArray("details");
        // A missing details array becomes an empty array, so a place without sections gives size 0
        // instead of a null.
        return details == null ? new JSONArray() : details;
    }

    @Test
    public void writesTheNextSectionInTheOpenPlaceAndPublishesIt() {
        signIn("qq-author1", "作者甲");
        ArticleBean novel = publishNovel("北境来信", 1, "序：信是在冰河解冻那天送到的。");
        UserInfo writer = signIn("qq-writer1", "续写者乙");

        ContinueWriteBAct editor = sectionEditor(novel);
        // The caption shows number 2 while the section is stored at index 1 below, so the shown
        // number is one more than the place index.
        assertEquals(editor.getString(R.string.section_continue_write_title, "2"), text(editor, R.id.caption_title));
        type(editor, R.id.continue_write_b_content, "乙拆开信封，里面只有一张发黄的地图和一行字：往北走。");
        editor.findViewById(R.id.right_layout).performClick();
        confirm();
        // Publishing opens a share dialog that must be closed before the editor finishes.
        closeShareDialog();
        assertTrue(editor.isFinishing());
        // A successful publish sets the result to OK for the screen that opened the editor.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        leave(editor);

        JSONObject section = sectionsAt(novel.getArticleid(), 1).getJSONObject(0);
        assertEquals("乙拆开信封，里面只有一张发黄的地图和一行字：往北走。", section.getString("content"));
        assertEquals(writer.getUserid(), section.getString("authorid"));
        // The stored section must have state 3.
        assertEquals(3, section.getIntValue("state"));
        // the published text is not kept as a draft when the screen goes
        assertFalse(editor.getString(R.string.drafts_save).equals(latestToast()));
    }

    @Test
    public void aPlaceClosedMeanwhileClearsTheTextAndClosesTheEditor() {
        signIn("qq-author2", "作者丙");
        ArticleBean novel = publishNovel("海雾", 1, "序：雾从海上来，三天没有散。");
        signIn("qq-rival2", "对手丁");
        String rival = publishSection(novel.getArticleid(), 1, "丁写下了雾中的第一声汽笛。");
        signIn("qq-author2", "作者丙");
        // The author accepts the rival's section, which takes place 1 before the writer below
        // publishes; the accept call answers with an empty object.
        assertEquals("{}", call("acceptsection", "{\"sectionid\":\"" + rival + "\"}").success);
        signIn("qq-writer2", "续写者戊");

        // the novel as the writer opened it, before the place was taken
        final ContinueWriteBAct editor = sectionEditor(novel);
        type(editor, R.id.continue_write_b_content, "戊写的雾中小船终于靠了岸，船上空无一人。");
        editor.findViewById(R.id.right_layout).performClick();
        confirm();
        // The publish is refused because the place was taken; the editor finishes by itself and
        // clears its text.
        waitFor(finished(editor));
        assertEquals("", text(editor, R.id.continue_write_b_content));
        leave(editor);
        assertFalse(editor.getString(R.string.drafts_save).equals(latestToast()));
        // Only the rival's section exists at place 1; the writer's text was not stored there.
        assertEquals(1, sectionsAt(novel.getArticleid(), 1).size());
    }

    /** A novel of the author with the writer's accepted section at place 1 and a running one at place 2. */
    static ArticleBean novelWithTwoSectionsOf(String author, String writer) {
        // The same author and writer ids are reused with fixed names for each sign-in.
        signIn(author, "作者");
        ArticleBean novel = publishNovel("灯下集", 1, "序：这本书只在夜里写。");
        signIn(writer, "写手");
        String first = publishSection(novel.getArticleid(), 1, "第一夜，灯芯爆了一个花。");
        signIn(author, "作者");
        call("acceptsection", "{\"sectionid\":\"" + first + "\"}");
        signIn(writer, "写手");
        publishSection(novel.getArticleid(), 2, "第二夜，有人在窗外念信。");
        // The novel is fetched again so the bean reflects both sections, not the state it had at
        // publish time.
        return article(novel.getArticleid());
    }

    @Test
    public void editsOwnSectionFromSectionHistoryShowingThePreviousSectionThere() {
        final ArticleBean novel = novelWithTwoSectionsOf("qq-author3", "qq-writer3");
        // as MyPublishAct opens it from the sections tab
        PubSectionHisAct history = start(new Intent(app(), PubSectionHisAct.class).putExtra("article", novel));
        RecyclerView list = history.findViewById(R.id.pub_section_his_ryc);
        ((View) row(list, 0).findViewById(R.id.novel_section_user).getParent()).performClick();
        ShadowActivity.IntentForResult edit = requested(history);
        // Opening from the history passes a shape extra of 1.
        assertEquals(1, edit.intent.getIntExtra("novel_shape", 0));
        final ContinueWriteBAct editor = open(edit);
        // Editing shows number 3 for the section at index 2: again one more than the index.
        assertEquals(editor.getString(R.string.section_continue_write_title_edit, "3"), text(editor, R.id.caption_title));
        assertEquals("第二夜，有人在窗外念信。", text(editor, R.id.continue_write_b_content));

        ((View) editor.findViewById(R.id.continue_write_b_last).getParent()).performClick();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return text(editor, R.id.continue_write_b_last_content).equals("第一夜，灯芯爆了一个花。");
            }
        });
        editor.onBackPressed();   // closes the panel only
        assertFalse(editor.isFinishing());

        type(editor, R.id.continue_write_b_content, "第二夜，有人在窗外念信，念的是我的名字。");
        // An edit is saved without the confirm step that a new section goes through.
        editor.findViewById(R.id.right_layout).performClick();
        waitFor(finished(editor));
        // The result returns to the history screen, which must then show the edited text in row 0.
        returnTo(history, edit, editor);
        assertEquals("第二夜，有人在窗外念信，念的是我的名字。",
                rowText(list, 0, R.id.novel_section_content));
        // The server's section at place 2 holds the edited text too.
        assertEquals("第二夜，有人在窗外念信，念的是我的名字。", sectionsAt(novel.getArticleid(), 2).getJSONObject(0).getString("content"));
    }

    @Test
    public void theDraftOfANovelsPlaceIsSavedOnBackAndRestoredThere() {
        signIn("qq-author4", "作者己");
        ArticleBean novel = publishNovel("旧港", 1, "序：港口的钟停在了四点。");
        UserInfo writer = signIn("qq-writer4", "续写者庚");

        ContinueWriteBAct editor = sectionEditor(novel);
        type(editor, R.id.continue_write_b_content, "庚在钟楼下捡到一把生锈的钥匙。");
        // Back with unsent text saves it as a draft, finishes the editor and shows the saved-draft
        // toast.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.drafts_save), latestToast());
        leave(editor);
        // draftsWhen waits until the user has the given number of drafts and returns them; the
        // draft records the novel and the place it was written for.
        assertEquals(novel.getArticleid(), draftsWhen(writer.getUserid(), 1).get(0).getArticleId());
        assertEquals(1, drafts(writer.getUserid()).get(0).getSectionIndex());

        ContinueWriteBAct again = sectionEditor(novel);
        // Reopening the editor for the same novel and place puts the draft text back.
        waitForText(again, R.id.continue_write_b_content, "庚在钟楼下捡到一把生锈的钥匙。");
    }

    @Test
    public void importsTheTextOfAPickedDocument() {
        signIn("qq-author5", "作者辛");
        ArticleBean novel = publishNovel("沙城", 1, "序：沙子埋到了第三层窗台。");
        signIn("qq-writer5", "续写者壬");
        ContinueWriteBAct editor = sectionEditor(novel);
        // importDocument answers the editor's pick request with a document holding this text.
        ShadowActivity.IntentForResult pick = importDocument(editor, R.id.continue_write_b_import,
                "壬挖开窗台，\n下面是一条通往地下的台阶。");
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The imported text is kept exactly, its line break included.
        waitForText(editor, R.id.continue_write_b_content, "壬挖开窗台，\n下面是一条通往地下的台阶。");
        // The counter counts down as text grows, as the last lines of the refused-word test show.
        assertEquals("2981", text(editor, R.id.continue_write_b_number));
    }

    @Test
    public void textTypedOnThePcWebPageArrivesInTheEditorThroughTheScannedCode() {
        signIn("qq-author6", "作者癸");
        ArticleBean novel = publishNovel("电报", 1, "序：最后一封电报只有四个字。");
        signIn("qq-writer6", "续写者子");
        // The flag is cleared, so the alert about editing on a PC is shown again before scanning.
        PrefsHelper.getInstance().putBoolean("ignorePcEditAlert", false);
        // typeOnPc enters the text on the server's web edit page and returns the code that the
        // editor then scans.
        String code = typeOnPc("子在电脑前译出了那四个字：不要回来。");
        ContinueWriteBAct editor = sectionEditor(novel);
        ShadowActivity.IntentForResult scanRequest = scan(editor, R.id.continue_write_b_edit_pc, code);
        // The scan request carries the web edit page's address on the test server.
        assertEquals(server.baseUrl() + "webapp/edit", scanRequest.intent.getStringExtra("pcEditUrl"));
        waitForText(editor, R.id.continue_write_b_content, "子在电脑前译出了那四个字：不要回来。");
    }

    /** Rule: a refused word is marked in red where it first stands, and the text stays as written. */
    @Test
    public void aRefusedWordIsHighlightedAtItsFirstPlaceAndTheTextIsKept() {
        signIn("qq-author7", "作者丑");
        ArticleBean novel = publishNovel("长夜", 1, "序：灯灭之后，故事才开始。");
        signIn("qq-writer7", "续写者寅");
        final ContinueWriteBAct editor = sectionEditor(novel);
        final String written = "第一行很平静。\n第二行也很平静。\n第三行里有人说起毒品，第四行又说起毒品。";
        type(editor, R.id.continue_write_b_content, written);
        editor.findViewById(R.id.right_layout).performClick();
        confirm();
        EditText content = editor.findViewById(R.id.continue_write_b_content);
        ForegroundColorSpan[] spans = waitForMarks(content);
        // The word appears twice but only one span is set, on its first place.
        assertEquals(1, spans.length);
        int first = written.indexOf("毒品");
        assertEquals(first, content.getText().getSpanStart(spans[0]));
        // The span is exactly the word: it starts where indexOf finds it and is two characters
        // long.
        assertEquals(first + 2, content.getText().getSpanEnd(spans[0]));
        assertEquals(editor.getResources().getColor(R.color.red_1), spans[0].getForegroundColor());
        // The cursor is moved to the end of the marked word.
        assertEquals(first + 2, content.getSelectionEnd());
        assertEquals(written, content.getText().toString());
        // The refused publish leaves the editor open and the text unchanged.
        assertFalse(editor.isFinishing());
        // the editor still counts what is typed after it
        String before = text(editor, R.id.continue_write_b_number);
        content.append("好");
        // One appended character lowers the count by one.
        assertEquals(Integer.parseInt(before) - 1, Integer.parseInt(text(editor, R.id.continue_write_b_number)));
    }

    /** Rule: a section draft is kept by user and novel, a new novel's draft by its time. */
    @Test
    public void draftsAreKeptOnePerUserAndNovelAndByTimeForNewNovels() {
        signIn("qq-author8", "作者卯");
        ArticleBean novel = publishNovel("雪线", 1, "序：雪线以上，没有人说真话。");
        final UserInfo b = signIn("qq-writer8", "续写者辰");
        ContinueWriteBAct editor = sectionEditor(novel);
        type(editor, R.id.continue_write_b_content, "辰的第一稿。");
        editor.onBackPressed();
        leave(editor);
        // Waits until the first draft is stored before the editor is opened again.
        draftsWhen(b.getUserid(), 1);
        editor = sectionEditor(novel);
        waitForText(editor, R.id.continue_write_b_content, "辰的第一稿。");
        type(editor, R.id.continue_write_b_content, "辰的第二稿。");
        editor.onBackPressed();
        leave(editor);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                List<DraftBean> mine = drafts(b.getUserid());
                // Still one draft for this user and novel, holding the second text: a new draft
                // replaces the old one instead of adding to it.
                return mine.size() == 1 && mine.get(0).getContent().equals("辰的第二稿。");
            }
        });

        UserInfo c = signIn("qq-writer8c", "续写者巳");
        editor = sectionEditor(novel);
        type(editor, R.id.continue_write_b_content, "巳的稿子。");
        editor.onBackPressed();
        leave(editor);
        // A second user on the same novel gets a draft of their own, and the first user's draft is
        // unchanged.
        assertEquals("巳的稿子。", draftsWhen(c.getUserid(), 1).get(0).getContent());
        assertEquals("辰的第二稿。", drafts(b.getUserid()).get(0).getContent());

        signIn("qq-writer8", "续写者辰");
        String type0 = CoopApplication.getInstance().getNovelTypes().get(0);
        for (String title : new String[]{"新书一", "新书二"}) {
            // Two new novels are started from the publish screen and left by back, each saving a
            // draft.
            PublishNovelAct newNovel = PublishNovelJobsTest.newNovelScreen(6, 1, type0);
            type(newNovel, R.id.publish_novel_title, title);
            newNovel.onBackPressed();
            leave(newNovel);
            // The pause keeps the two new-novel drafts from sharing a time, since they are told
            // apart by it.
            later(1000);
        }
        // Three drafts in all for this user: the section draft and the two new novels.
        draftsWhen(b.getUserid(), 3);
    }

    /** A text of the row a list shows at this position. */
    static String rowText(RecyclerView list, int position, int id) {
        // Looks the row up by position and reads the text of one of its child views by id.
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
