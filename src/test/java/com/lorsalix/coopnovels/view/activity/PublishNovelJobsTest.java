/*
 * Robolectric tests that drive the novel-writing screens against the test server and check what
 * the server then holds. A test signs in its own user, starts a screen with the extras its caller
 * would send, and plays the other apps through started-for-result intents: the type picker,
 * camera, gallery, cropper, document picker and code scanner. Results go back through answer or
 * returnTo. Work the screen finishes later is awaited with waitFor conditions. The tests share the
 * static helpers newNovelScreen, coverFromCamera, crop, coversOf and tap, and the server is
 * reached only through its calls and stored-object names.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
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

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishNovelJobsTest extends WritingTestBase {

    /**
     * Collects each child's text in child order, so the assertions also check the order the chips
     * are shown in. Every child is cast to TextView, so any other kind of child would throw
     * ClassCastException.
     */
    private static List<String> chips(ViewGroup flow) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            out.add(((TextView) flow.getChildAt(i)).getText().toString());
        }
        return out;
    }

    @Test
    public void preferencesPickTypesAndRoundLengthThenLeadToPublishAndBackWithTheChoice() {
        signIn("qq-pref", "选型者");
        List<String> types = CoopApplication.getInstance().getNovelTypes();
        // as MainAct's shape menu opens it for shape 1
        Activity prefs = start(new Intent(app(), PublishNovelPreferencesAct.class).putExtra("novel_shape", 1));
        ViewGroup flow = prefs.findViewById(R.id.publish_novel_preferences_novel_type);
        // On opening, only the first type is chosen.
        assertEquals(types.subList(0, 1), chips(flow));

        ((View) flow.getParent()).performClick();
        ShadowActivity.IntentForResult pick = requested(prefs);
        Activity typeScreen = open(pick);
        ViewGroup tags = typeScreen.findViewById(R.id.novel_type_flow_layout);
        tags.getChildAt(1).performClick();
        tags.getChildAt(2).performClick();
        tags.getChildAt(3).performClick();   // a fourth pick drops the oldest, types[0]
        typeScreen.onBackPressed();
        returnTo(prefs, pick, typeScreen);
        // The picker returns its choice on a back press. Picking types 1, 2 and 3 after the preset
        // type 0 leaves types[1..3], so at most three are kept.
        assertEquals(types.subList(1, 4), chips(flow));

        View selector = prefs.findViewById(R.id.publish_novel_preferences_section);
        // The selector moves in steps of 6 between a floor and a cap. Thirteen taps up read 72.
        // Twelve steps of 6 down from 72 would reach 0, yet the value reads 6, which shows the
        // floor. Two taps up from there give 6 + 12 = 18.
        tap(selector, R.id.preferences_selector_add, 13);
        assertEquals("72", text(prefs, R.id.preferences_selector_value));
        tap(selector, R.id.preferences_selector_minus, 12);
        assertEquals("6", text(prefs, R.id.preferences_selector_value));
        tap(selector, R.id.preferences_selector_add, 2);

        prefs.findViewById(R.id.publish_novel_preferences_next).performClick();
        // Next finishes the preferences screen, and Screens.follow gets the activity it started.
        assertTrue(prefs.isFinishing());
        Activity publish = Screens.follow(prefs);
        assertTrue(publish instanceof PublishNovelAct);
        // The label joins the chosen types with "|", and the norm string formats it together with
        // the 18 hours.
        String label = types.get(1) + "|" + types.get(2) + "|" + types.get(3);
        assertEquals(publish.getString(R.string.publish_novel_norm, 18, label), text(publish, R.id.publish_novel_norm));

        // back to the preferences from the label, and back again with a new round length
        publish.findViewById(R.id.publish_novel_norm).performClick();
        ShadowActivity.IntentForResult again = requested(publish);
        Activity prefs2 = open(again);
        // The reopened preferences start from the current choice: 18 hours and the same three
        // types.
        assertEquals("18", text(prefs2, R.id.preferences_selector_value));
        assertEquals(types.subList(1, 4), chips((ViewGroup) prefs2.findViewById(R.id.publish_novel_preferences_novel_type)));
        tap(prefs2.findViewById(R.id.publish_novel_preferences_section), R.id.preferences_selector_add, 1);
        // A back press returns the changed choice. One step up gives 18 + 6 = 24, which the norm
        // label then shows.
        prefs2.onBackPressed();
        returnTo(publish, again, prefs2);
        assertEquals(publish.getString(R.string.publish_novel_norm, 24, label), text(publish, R.id.publish_novel_norm));
    }

    /** PublishNovelAct as the preferences screen opens it. */
    static PublishNovelAct newNovelScreen(int hours, int shape, String... types) {
        // The hours go in as sectionNormValue and the varargs types go in as the selectTypes
        // string array. These are the extras this screen expects when a new novel starts from the
        // preferences.
        return start(new Intent(app(), PublishNovelAct.class).putExtra("sectionNormValue", hours)
                .putExtra("selectTypes", types).putExtra("novel_shape", shape));
    }

    /** Takes the cover sheet's row, then plays the camera or gallery and the cropper; gives the cropped bytes. */
    static byte[] coverFromCamera(Activity editor) {
        ((View) editor.findViewById(R.id.publish_novel_cover_add).getParent()).performClick();
        // pickSheetRow picks the bottom sheet row by its label text.
        pickSheetRow(editor.getString(R.string.photo_take));
        ShadowActivity.IntentForResult camera = requested(editor);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        // Plays the camera by writing a picture to the output Uri the screen put in the capture
        // intent.
        writePicture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 900);
        // The camera answers with no data intent, so the screen has to read the picture from its
        // own output Uri.
        answer(editor, camera, Activity.RESULT_OK, null);
        return crop(editor);
    }

    static byte[] crop(Activity editor) {
        // The cropper request arrives wrapped in a chooser; the crop intent itself is the
        // chooser's EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = requested(editor);
        Intent crop = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The bytes written here are the ones the tests later compare with what was uploaded.
        byte[] cropped = writePicture((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 600);
        answer(editor, chooser, Activity.RESULT_OK, null);
        return cropped;
    }

    @Test
    public void newNovelWithCameraCoverIsPublishedWithItsUploadedCover() {
        final UserInfo me = signIn("qq-publish", "发布者");
        List<String> types = CoopApplication.getInstance().getNovelTypes();
        final PublishNovelAct editor = newNovelScreen(12, 1, types.get(0), types.get(2));
        type(editor, R.id.publish_novel_title, "灯塔守望者");
        // a foreword under the limit is not sent
        type(editor, R.id.publish_novel_content, "灯塔熄灭了。");
        editor.findViewById(R.id.right_layout).performClick();
        confirm();
        // The toast is formatted with the bounds 15 and 3000. The server call shows nothing was
        // published for this user.
        assertEquals(editor.getString(R.string.publish_txt_limit_fmt, 15, 3000), latestToast());
        assertEquals("{}", call("getpublisharticles", "{\"userid\":\"" + me.getUserid() + "\",\"start\":0,\"limit\":10}").success);

        type(editor, R.id.publish_novel_content, "海边的灯塔已经熄灭了三十年，直到那个雨夜它重新亮起。");
        byte[] cover = coverFromCamera(editor);
        // Once a cover is cropped, the preview's container becomes visible.
        assertEquals(View.VISIBLE, ((View) editor.findViewById(R.id.publish_novel_cover).getParent()).getVisibility());

        editor.findViewById(R.id.right_layout).performClick();
        confirm();
        // A successful publish shows a share dialog, and the editor finishes once it is closed.
        closeShareDialog();
        assertTrue(editor.isFinishing());

        Recorder mine = call("getpublisharticles", "{\"userid\":\"" + me.getUserid() + "\",\"ordertype\":21,\"start\":0,\"limit\":10,\"articletags\":\"\"}");
        JSONObject novel = JSON.parseObject(mine.success).getJSONArray("details").getJSONObject(0);
        assertEquals("灯塔守望者", novel.getString("title"));
        assertEquals("海边的灯塔已经熄灭了三十年，直到那个雨夜它重新亮起。", novel.getString("foreword"));
        // The tags store the indices of the chosen types, 0 and 2, each wrapped in commas.
        assertEquals(",0,2,", novel.getString("articletags"));
        // The 12 hours from the preferences are stored in milliseconds: 12 × 3,600,000 =
        // 43,200,000.
        assertEquals(12 * 3600000, novel.getIntValue("sectionlimittime"));
        // write_type comes from novel_shape 1.
        assertEquals(1, novel.getIntValue("write_type"));
        // The cover is uploaded under oss/cover/ with a name that starts with the user id and "_".
        // The fetched bytes must equal the cropped bytes.
        assertTrue(novel.getString("cover").startsWith(server.baseUrl() + "oss/cover/" + me.getUserid() + "_"));
        assertArrayEquals(cover, fetch(novel.getString("cover")));
    }

    @Test
    public void cancellingTheCameraOrGalleryForAnotherCoverKeepsTheChosenOne() {
        final UserInfo me = signIn("qq-recover", "换封面者");
        final PublishNovelAct editor = newNovelScreen(6, 1, CoopApplication.getInstance().getNovelTypes().get(0));
        type(editor, R.id.publish_novel_title, "雾中的钟");
        type(editor, R.id.publish_novel_content, "钟声穿过浓雾，落在无人的街道上，像是一封迟到的信。");
        byte[] cover = coverFromCamera(editor);
        // Each sheet row is tried in turn, and each one is cancelled; the preview must stay
        // visible after each cancel.
        for (int row : new int[]{R.string.photo_take, R.string.photo_choose}) {
            ((View) editor.findViewById(R.id.publish_novel_cover_add).getParent()).performClick();
            pickSheetRow(editor.getString(row));
            answer(editor, requested(editor), Activity.RESULT_CANCELED, null);
            assertEquals(View.VISIBLE, ((View) editor.findViewById(R.id.publish_novel_cover).getParent()).getVisibility());
        }

        editor.findViewById(R.id.right_layout).performClick();
        confirm();
        closeShareDialog();
        // Exactly one cover object is stored for the user, and it is the first crop, so neither
        // cancelled attempt replaced or added one.
        Set<String> uploaded = coversOf(me.getUserid());
        assertEquals(1, uploaded.size());
        assertArrayEquals(cover, fetch(server.baseUrl() + "oss/" + uploaded.iterator().next()));
    }

    private static Set<String> coversOf(String userId) {
        // Keeps only object names under "cover/<userId>_". The TreeSet sorts the names and counts
        // each once.
        Set<String> out = new TreeSet<>();
        for (String name : server.storedObjects()) {
            if (name.startsWith("cover/" + userId + "_")) {
                out.add(name);
            }
        }
        return out;
    }

    @Test
    public void refusedPublishHighlightsTheForbiddenWordAndRemovesTheUploadedCover() {
        final UserInfo me = signIn("qq-refused", "被拒者");
        final PublishNovelAct editor = newNovelScreen(6, 1, CoopApplication.getInstance().getNovelTypes().get(0));
        type(editor, R.id.publish_novel_title, "赌城往事");
        final String foreword = "他在港口的赌博船上输掉了一切，只剩下一枚旧硬币。";
        type(editor, R.id.publish_novel_content, foreword);
        coverFromCamera(editor);

        editor.findViewById(R.id.right_layout).performClick();
        confirm();
        EditText content = editor.findViewById(R.id.publish_novel_content);
        // waitForMarks returns the colour spans put on the content. The first span must cover
        // exactly the refused word.
        ForegroundColorSpan span = waitForMarks(content)[0];
        assertEquals("赌博", content.getText().subSequence(content.getText().getSpanStart(span), content.getText().getSpanEnd(span)).toString());
        // Marking the word leaves the text itself unchanged, and the screen stays open for
        // editing.
        assertEquals(foreword, content.getText().toString());
        assertTrue(!editor.isFinishing());
        // the cover uploaded for this publish is deleted again
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // Polled because the delete runs after the refusal is shown.
                return coversOf(me.getUserid()).isEmpty();
            }
        });
        Recorder mine = call("getpublisharticles", "{\"userid\":\"" + me.getUserid() + "\",\"start\":0,\"limit\":10}");
        assertEquals("{}", mine.success);
    }

    @Test
    public void editingAPublishedNovelFromMyPublicationsSavesANewGalleryCoverAndRemovesTheOldOne() {
        final UserInfo me = signIn("qq-edit", "改稿者");
        final String oldCover = server.baseUrl() + "oss/cover/" + me.getUserid() + "_old.jpg";
        // Seeds an old cover object on the server, then publishes an article through the API that
        // points at it. Later the test can see that object deleted.
        send("PUT", oldCover, "application/octet-stream", new byte[]{1, 2, 3});
        Recorder published = call("publisharticle", "{\"title\":\"旧标题\",\"type\":1,\"write_type\":1,\"articletags\":\",1,\","
                + "\"foreword\":\"第一章：风从北方吹来，带着雪的味道。\",\"sectionlimitcount\":10000,\"sectionlimittime\":21600000,"
                + "\"cover\":\"" + oldCover + "\"}");
        final String id = JSON.parseObject(published.success).getString("articleid");

        // as FragmentMine opens it
        MyPublishAct mine = start(new Intent(app(), MyPublishAct.class));
        RecyclerView list = mine.findViewById(R.id.mypublish_ryc);
        ((View) row(list, 0).findViewById(R.id.novel_normal_ryc_avatar).getParent()).performClick();
        ShadowActivity.IntentForResult edit = requested(mine);
        PublishNovelAct editor = open(edit);
        // The editor comes up filled from the published article.
        assertEquals("旧标题", text(editor, R.id.publish_novel_title));
        type(editor, R.id.publish_novel_title, "新标题");

        ((View) editor.findViewById(R.id.publish_novel_cover_add).getParent()).performClick();
        pickSheetRow(editor.getString(R.string.photo_choose));
        ShadowActivity.IntentForResult gallery = requested(editor);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // a gallery that gives no file path for its picture
        answer(editor, gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.gallery/images/7")));
        // Even without a file path, the cropper is still asked, and its output is what gets
        // uploaded.
        byte[] cover = crop(editor);

        // No confirm() follows here, unlike the new-novel publish above. The save is awaited by
        // polling the article's title on the server.
        editor.findViewById(R.id.right_layout).performClick();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return "新标题".equals(article(id).getTitle());
            }
        });
        // The new cover lives under the same per-user prefix, and its bytes equal the crop.
        String newCover = article(id).getCover();
        assertTrue(newCover.startsWith(server.baseUrl() + "oss/cover/" + me.getUserid() + "_"));
        assertArrayEquals(cover, fetch(newCover));
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                // fetch returns null once the old object is gone, so this waits for the old cover
                // to be deleted.
                return fetch(oldCover) == null;
            }
        });
        // Returning the editor's result to the list refreshes row 0 with the new title.
        returnTo(mine, edit, editor);
        assertEquals("新标题", ((TextView) row(list, 0).findViewById(R.id.novel_normal_ryc_title)).getText().toString());
    }

    @Test
    public void aNewCoverUploadedBeforeTheTitleWasFoundEmptyIsSavedOnTheNextTap() {
        final UserInfo me = signIn("qq-retitle", "补题者");
        final String id = novel(1, "旧标题", "第一章：风从北方吹来，带着雪的味道。", ",0,");
        PublishNovelAct editor = start(new Intent(app(), PublishNovelAct.class).putExtra("editArticle", article(id)));
        // The title is emptied before the cover is taken, so the first save stops at the title
        // check.
        type(editor, R.id.publish_novel_title, "");
        byte[] cover = coverFromCamera(editor);

        editor.findViewById(R.id.right_layout).performClick();
        // The second tap must still save the cover taken before the first, failed tap.
        waitForToast(editor.getString(R.string.publish_novel_alert_title));
        type(editor, R.id.publish_novel_title, "新标题");
        editor.findViewById(R.id.right_layout).performClick();
        waitFor(finished(editor));
        ArticleBean saved = article(id);
        assertEquals("新标题", saved.getTitle());
        assertTrue(saved.getCover().startsWith(server.baseUrl() + "oss/cover/" + me.getUserid() + "_"));
        // The saved cover is the bytes cropped before the empty-title alert.
        assertArrayEquals(cover, fetch(saved.getCover()));
    }

    @Test
    public void newNovelDraftIsSavedOnBackAndReopensFromDrafts() {
        UserInfo me = signIn("qq-draft", "草稿者");
        List<String> types = CoopApplication.getInstance().getNovelTypes();
        // This starts a new novel with 24 hours, shape 2 and types 1 and 3.
        PublishNovelAct editor = newNovelScreen(24, 2, types.get(1), types.get(3));
        type(editor, R.id.publish_novel_title, "未完的信");
        type(editor, R.id.publish_novel_content, "信写到一半，窗外的雨停了。");
        // Backing out of a new novel saves it as a draft and returns RESULT_OK.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // An empty article id marks the draft as not yet published.
        assertEquals("", draftsWhen(me.getUserid(), 1).get(0).getArticleId());

        DraftsAct drafts = draftsScreen();
        RecyclerView list = drafts.findViewById(R.id.drafts_ryc);
        View draft = row(list, 0);
        assertEquals("未完的信", ((TextView) draft.findViewById(R.id.ryc_drafts_item_title)).getText().toString());
        draft.findViewById(R.id.ryc_drafts_item_llayout).performClick();
        ShadowActivity.IntentForResult reopen = requested(drafts);
        // A tap on a draft row reopens PublishNovelAct for a result.
        assertEquals(PublishNovelAct.class.getName(), reopen.intent.getComponent().getClassName());
        PublishNovelAct again = open(reopen);
        assertEquals("未完的信", text(again, R.id.publish_novel_title));
        assertEquals("信写到一半，窗外的雨停了。", text(again, R.id.publish_novel_content));
        assertEquals(types.get(1) + "|" + types.get(3), text(again, R.id.publish_novel_norm));
    }

    @Test
    public void aDraftKeepsItsCoverWhenTheNextNewNovelTakesOne() throws Exception {
        UserInfo me = signIn("qq-twocovers", "两稿者");
        String type = CoopApplication.getInstance().getNovelTypes().get(0);
        PublishNovelAct first = newNovelScreen(6, 1, type);
        type(first, R.id.publish_novel_title, "第一稿");
        byte[] cover = coverFromCamera(first);
        first.onBackPressed();
        // The draft's cover is a local file path, read below with FileInputStream.
        String draftCover = draftsWhen(me.getUserid(), 1).get(0).getCover();

        // A cover taken for a second new novel must not overwrite the first draft's file.
        coverFromCamera(newNovelScreen(6, 1, type));
        assertArrayEquals(cover, readAll(new FileInputStream(draftCover)));
    }

    @Test
    public void aCoverRemovedFromAReopenedDraftStaysRemoved() {
        final UserInfo me = signIn("qq-nocover", "去图者");
        PublishNovelAct first = newNovelScreen(6, 1, CoopApplication.getInstance().getNovelTypes().get(0));
        type(first, R.id.publish_novel_title, "无图稿");
        coverFromCamera(first);
        first.onBackPressed();

        PublishNovelAct again = start(new Intent(app(), PublishNovelAct.class).putExtra("draftsBean", draftsWhen(me.getUserid(), 1).get(0)));
        // Deleting the cover on a reopened draft, then backing out, must clear it both in the
        // result intent and in the stored draft.
        again.findViewById(R.id.publish_novel_cover_del).performClick();
        again.onBackPressed();
        assertEquals("", ((DraftBean) shadowOf(again).getResultIntent().getSerializableExtra("draftsBean")).getCover());
        // The stored draft is updated later, so this is polled.
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return drafts(me.getUserid()).get(0).getCover().isEmpty();
            }
        });
    }

    @Test
    public void importsTheTextOfAPickedDocument() {
        signIn("qq-import", "导入者");
        final PublishNovelAct editor = newNovelScreen(6, 1, CoopApplication.getInstance().getNovelTypes().get(0));
        // importDocument plays the document picker; the request it returns must be
        // ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult pick = importDocument(editor, R.id.publish_novel_import,
                "第一章　渡口\n船夫说，今晚不渡人。");
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return text(editor, R.id.publish_novel_content).equals("第一章　渡口\n船夫说，今晚不渡人。");
            }
        });
        // The counter reads 2985 left of the 3000 limit for this short text. The counting rules
        // are shown by the cap test below.
        assertEquals("2985", text(editor, R.id.publish_novel_number));
    }

    @Test
    public void textTypedOnThePcWebPageArrivesInTheEditorThroughTheScannedCode() {
        signIn("qq-pc", "电脑写手");
        // Resets the stored flag so the PC-edit alert is shown again before the scan.
        PrefsHelper.getInstance().putBoolean("ignorePcEditAlert", false);
        // typeOnPc puts the text on the server's PC edit page and returns the code the app scans.
        String code = typeOnPc("在电脑上写的开头：城市醒来之前，街灯先熄灭了。");
        final PublishNovelAct editor = newNovelScreen(6, 1, CoopApplication.getInstance().getNovelTypes().get(0));
        ShadowActivity.IntentForResult scanRequest = scan(editor, R.id.publish_novel_edit_pc, code);
        // The scan request carries the page address the screen offers, under pcEditUrl.
        assertEquals(server.baseUrl() + "webapp/edit", scanRequest.intent.getStringExtra("pcEditUrl"));
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return text(editor, R.id.publish_novel_content).equals("在电脑上写的开头：城市醒来之前，街灯先熄灭了。");
            }
        });
    }

    /** Rule: a document is read up to twice the editor's limit in characters, and no further. */
    @Test
    public void aDocumentIsReadOnlyUpToTheCharactersTheEditorAllows() {
        signIn("qq-cap", "长文作者");
        final PublishNovelAct editor = newNovelScreen(6, 1, CoopApplication.getInstance().getNovelTypes().get(0));
        StringBuilder doc = new StringBuilder();
        for (int i = 0; i < 3500; i++) {
            doc.append("a\n");   // 7000 characters; half-width letters count half, line breaks not at all
        }
        // The reading stops at twice the 3000 limit: 6000 characters, or 3000 "a\n" pairs.
        final String expected = doc.substring(0, 6000);
        importDocument(editor, R.id.publish_novel_import, doc.toString());
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return text(editor, R.id.publish_novel_content).length() > 0;
            }
        });
        assertEquals(expected, text(editor, R.id.publish_novel_content));
        // The 3000 half-width letters count as 1500 and the line breaks as 0. Against the 3000
        // limit, that leaves 1500.
        assertEquals("1500", text(editor, R.id.publish_novel_number));
    }

    /**
     * Looks the view up again on each click, then clicks it times times; a times of zero does
     * nothing.
     */
    private static void tap(View parent, int id, int times) {
        for (int i = 0; i < times; i++) {
            parent.findViewById(id).performClick();
        }
    }
}
