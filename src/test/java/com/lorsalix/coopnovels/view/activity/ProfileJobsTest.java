/*
 * Robolectric tests for the profile screens against the CoopServer replacement. UserAct edits the
 * signed-in user's name, gender, birthday, region, motto and avatar. PersonCenterAct and
 * PersonFansFollowAct show a user with tabs, fans and follows, and follow or unfollow. QRCodeAct
 * keeps the tip codes. Tests sign in and click views and dialog buttons. They answer the camera,
 * gallery and cropper requests by writing picture bytes to the output Uri those requests name,
 * then read back server fields and cached prefs. Timing cases hold the server store's lock while a
 * screen sends calls or is torn down, then let the answers through with waitForAnswers.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.AddrCityInfo;
import com.lorsalix.coopnovels.bean.AddrProvinceInfo;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.server.CoopServer;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.util2.RegionXmlHandler;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.fragment.FragmentPersonCenterCollect;
import com.lorsalix.coopnovels.view.fragment.FragmentPersonCenterPublish;
import com.lorsalix.coopnovels.view.fragment.FragmentPersonCenterSection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The profile editor, profiles with their follows and fans, and the tip QR codes, against the
 * server replacement.
 */
public class ProfileJobsTest extends AccountTestBase {

    /**
     * Runs before each test, so the app's data folders exist before any camera or cropper output
     * is written.
     */
    @Before
    public void makeAppFolders() {
        // MainAct does this once the permissions are granted; the photos are kept there
        CoopApplication.getInstance().initDataDirs();
    }

    /** The server's store: while a test holds its lock, the server answers no call. */
    private static Object serverLock() {
        // Reads the private store field of the shared server by reflection; a failed lookup or
        // access fails the test with an AssertionError.
        try {
            Field store = CoopServer.class.getDeclaredField("store");
            store.setAccessible(true);
            return store.get(server);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the calls of this name have their answers handed over. */
    private static void waitForAnswers(String call) {
        // Joining the threads named "ApiClient." plus the call comes first, so their answers are
        // already posted when idle delivers them on the main looper.
        joinThreads("ApiClient." + call);
        idle();
    }

    // ---- UserAct ----

    private static UserAct openProfileEditor(MainAct main) {
        // The name row of the mine tab starts UserAct for a result, and the editor is started from
        // that same intent.
        main.findViewById(R.id.mine_user).performClick();
        return Screens.start(requested(main).intent);
    }

    /** Types into the edit dialog on top and saves it. */
    private static void editDialog(String text) {
        ((EditText) latestDialog().findViewById(R.id.dialog_edit_edit)).setText(text);
        // Clicks the save button of the dialog on top; the nickname and motto rows both go through
        // this dialog.
        tapDialogButton(R.id.dialog_edit_save);
    }

    /** Lets the main looper's clock run (scrolls and their snaps run on animation frames). */
    private static void runFrames(int millis) {
        // Advances in steps of 16 ms, about one frame each. For 3000 ms the loop runs 188 times,
        // with t going 0, 16, … 2992.
        for (int t = 0; t < millis; t += 16) {
            later(16);
        }
    }

    @Test
    public void profileEditorSavesNameGenderBirthdayRegionAndMottoAndShowsThemAgain() {
        UserInfo user = signIn("qq-editor", "改资料");
        MainAct main = openMineTab();
        // The request is kept so that returnTo can hand the editor's result back to the main
        // screen at the end.
        ShadowActivity.IntentForResult request;
        main.findViewById(R.id.mine_user).performClick();
        request = requested(main);
        UserAct editor = Screens.start(request.intent);
        String id = user.getUserid();

        editor.findViewById(R.id.user_ll_nickname).performClick();
        editDialog("云中客");
        waitForText(editor, R.id.user_nickname, "云中客");
        assertEquals("云中客", serverUser(id, "nickname"));

        editor.findViewById(R.id.user_ll_sex).performClick();
        tapDialogButton(R.id.dialog_gender_2);
        waitForText(editor, R.id.user_sex, editor.getString(R.string.user_sex2));
        // The second gender button is saved on the server as gender 2.
        assertEquals(2, serverUser(id, "gender"));

        editor.findViewById(R.id.user_ll_bron).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // DatePicker months count from 0, so month 4 is May and the date saved and shown is
        // "1990-5-17".
        picker.getDatePicker().updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(editor, R.id.user_bron, "1990-5-17");
        assertEquals("1990-5-17", serverUser(id, "birthday"));
        // the picker opens on the saved day again
        editor.findViewById(R.id.user_ll_bron).performClick();
        picker = (DatePickerDialog) latestDialog();
        assertEquals(1990, picker.getDatePicker().getYear());
        // When reopened, the picker is again on month 4, the zero-based May of the saved birthday;
        // it is then cancelled.
        assertEquals(4, picker.getDatePicker().getMonth());
        assertEquals(17, picker.getDatePicker().getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        editor.findViewById(R.id.user_ll_city).performClick();
        Dialog region = latestDialog();
        RecyclerView provinces = region.findViewById(R.id.dialog_addr_ryc_province);
        // Idling first lets the province list lay out before it is scrolled.
        idle();
        // a fling that stops a little past the third province snaps back onto it
        provinces.smoothScrollBy(0, 2 * AppUtils.dpToPx(editor, 36f) + 5);
        runFrames(3000);
        region.findViewById(R.id.dialog_addr_save).performClick();
        waitForText(editor, R.id.user_city, "广东省-广州市");
        assertEquals("广东省-广州市", serverUser(id, "address"));

        editor.findViewById(R.id.user_ll_tag).performClick();
        editDialog("以笔会友，续写人间");
        waitForText(editor, R.id.user_tag, "以笔会友，续写人间");
        assertEquals("以笔会友，续写人间", serverUser(id, "motto"));

        // Back ends the editor; returnTo then gives its result to MainAct, which must show the new
        // name and gender.
        editor.onBackPressed();
        waitFor(finished(editor));
        returnTo(main, request, editor);
        assertEquals("云中客", text(main, R.id.mine_user));
        assertEquals(main.getString(R.string.user_sex2), text(main, R.id.mine_sex));
    }

    @Test
    public void profileEditorTakesAPhotoCropsAndUploadsItAsTheAvatar() throws IOException {
        final UserInfo user = signIn("qq-avatar", "换头像");
        MainAct main = openMineTab();
        UserAct editor = openProfileEditor(main);

        editor.findViewById(R.id.user_ll_avatar).performClick();
        tapDialogButton(R.id.dialog_avatar_camera);
        // The camera is asked for through ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT Uri. The test
        // writes a blue picture there and answers with no data, as a camera that saves to the
        // given Uri does.
        ShadowActivity.IntentForResult camera = requested(editor);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        writePicture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), picture(64, Color.BLUE));
        answer(editor, camera, Activity.RESULT_OK, null);

        // The photo then goes to a chooser wrapping the CROP intent. The red picture written to
        // the cropper's output is what must be uploaded, not the blue photo.
        ShadowActivity.IntentForResult crop = requested(editor);
        Intent cropper = crop.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.camera.action.CROP", cropper.getAction());
        byte[] cropped = picture(64, Color.RED);
        writePicture((Uri) cropper.getParcelableExtra(MediaStore.EXTRA_OUTPUT), cropped);
        answer(editor, crop, Activity.RESULT_OK, null);

        // The upload and the profile update are asynchronous, so the header field is polled until
        // it is no longer empty.
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return ((String) serverUser(user.getUserid(), "header")).length() > 0;
            }
        });
        String header = (String) serverUser(user.getUserid(), "header");
        // The avatar is stored under head/ with the user id and "_HEAD.jpg". Its bytes must equal
        // the crop, and the cached user info must carry the same header.
        assertTrue(header.endsWith("head/" + user.getUserid() + "_HEAD.jpg"));
        assertArrayEquals(cropped, fetch(header));
        assertEquals(header, JSON.parseObject(PrefsHelper.getInstance().getString("cacheUserInfo", "{}"))
                .getString("header"));

        // the editor opens again on the user with an avatar
        editor.finish();
        UserAct again = openProfileEditor(main);
        assertEquals("换头像", text(again, R.id.user_nickname));
    }

    @Test
    public void profileEditorCropsAndUploadsAPictureFromAGalleryWithoutFilePaths() {
        final UserInfo user = signIn("qq-gallery", "选图片");
        UserAct editor = Screens.start(new Intent(app(), UserAct.class));

        editor.findViewById(R.id.user_ll_avatar).performClick();
        tapDialogButton(R.id.dialog_avatar_gallery);
        ShadowActivity.IntentForResult gallery = requested(editor);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // a gallery that gives no file path for its picture
        Uri picked = Uri.parse("content://media.gallery/images/7");
        answer(editor, gallery, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = requested(editor);
        Intent cropper = crop.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(picked, cropper.getData());
        byte[] cropped = picture(64, Color.GREEN);
        writePicture((Uri) cropper.getParcelableExtra(MediaStore.EXTRA_OUTPUT), cropped);
        answer(editor, crop, Activity.RESULT_OK, null);
        // The expected avatar address is the server's base URL, then "oss/head/", the user id and
        // "_HEAD.jpg".
        final String header = server.baseUrl() + "oss/head/" + user.getUserid() + "_HEAD.jpg";
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return header.equals(serverUser(user.getUserid(), "header"));
            }
        });
        assertArrayEquals(cropped, fetch(header));
    }

    @Test
    public void nameCountsHalfWidthCharactersAsHalfUnits() {
        UserInfo user = signIn("qq-units", "量名字");
        // as FragmentMine's name opens it
        UserAct editor = Screens.start(new Intent(app(), UserAct.class));

        // twelve half-width characters are six units: the most a name may have
        editor.findViewById(R.id.user_ll_nickname).performClick();
        editDialog("Mr.Li-Writer");
        waitForText(editor, R.id.user_nickname, "Mr.Li-Writer");

        // seven full-width characters are too many
        editor.findViewById(R.id.user_ll_nickname).performClick();
        editDialog("一二三四五六七");
        // A refused name shows the dialog's hint as a toast and is not saved.
        assertEquals(editor.getString(R.string.user_nickname_dialog_hint), latestToast());
        // and half a unit is too few
        editor.findViewById(R.id.user_ll_nickname).performClick();
        editDialog("a");
        assertEquals(editor.getString(R.string.user_nickname_dialog_hint), latestToast());
        // After both refusals, the screen and the server still hold the twelve-character name.
        assertEquals("Mr.Li-Writer", text(editor, R.id.user_nickname));
        assertEquals("Mr.Li-Writer", serverUser(user.getUserid(), "nickname"));
    }

    @Test
    public void editorWithoutAKeptUserTakesTapsOnceTheUserArrives() {
        UserInfo user = signIn("qq-uncached", "没缓存");
        // Without the kept user info, the editor has to fetch its user with getselfinfo.
        PrefsHelper.getInstance().remove("cacheUserInfo");
        UserAct editor;
        // While the lock is held, getselfinfo gets no answer, so the birthday and avatar taps
        // reach an editor that has no user yet. They must not stop it from working once the answer
        // comes.
        synchronized (serverLock()) {
            editor = Screens.start(new Intent(app(), UserAct.class));
            editor.findViewById(R.id.user_ll_bron).performClick();
            editor.findViewById(R.id.user_ll_avatar).performClick();
        }
        // Once the answer is in, the name shows, and an edit reaches the server as in any other
        // case.
        waitForAnswers("getselfinfo");
        assertEquals("没缓存", text(editor, R.id.user_nickname));

        editor.findViewById(R.id.user_ll_nickname).performClick();
        editDialog("有缓存");
        waitForText(editor, R.id.user_nickname, "有缓存");
        assertEquals("有缓存", serverUser(user.getUserid(), "nickname"));
    }

    @Test
    public void regionFileParsesIntoProvincesCitiesAndDistricts() throws Exception {
        RegionXmlHandler handler = new RegionXmlHandler();
        // The region asset is parsed by a SAX parser into the handler, which builds the province,
        // city and district lists read below.
        InputStream in = app().getAssets().open("province_data.xml");
        SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        in.close();

        List<AddrProvinceInfo> provinces = handler.getProvinces();
        // The first three provinces come in this order. In the third, 广东省, there are three cities;
        // the second is 深圳市, and its second district is 南山区, with zip code 518052.
        assertEquals(Arrays.asList("北京市", "上海市", "广东省"), Arrays.asList(provinces.get(0).getName(),
                provinces.get(1).getName(), provinces.get(2).getName()));
        List<AddrCityInfo> cities = provinces.get(2).getCityList();
        assertEquals(3, cities.size());
        assertEquals("深圳市", cities.get(1).getName());
        assertEquals("南山区", cities.get(1).getDistrictList().get(1).getName());
        assertEquals("518052", cities.get(1).getDistrictList().get(1).getZipcode());
    }

    // ---- PersonCenterAct and PersonFansFollowAct ----

    private static Intent profile(UserInfo who) {
        // as the lists and FragmentMine open it
        return new Intent(app(), PersonCenterAct.class).putExtra("nickName", who.getNickname())
                .putExtra("avatar", who.getHeader()).putExtra("userId", who.getUserid());
    }

    /**
     * Holds once a fragment of the given class has a view whose text contains the given text;
     * fragments with no view yet are passed over.
     */
    private static void waitForTab(final PersonCenterAct screen, final Class<? extends Fragment> tab, final String text) {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                    if (tab.isInstance(f) && f.getView() != null && Screens.text(f.getView()).contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * After the tab is selected, idle lets the tab's fragment be created and start its load.
     */
    private static void selectTab(PersonCenterAct screen, int index) {
        ((TabLayout) screen.findViewById(R.id.person_center_tl_tab)).getTabAt(index).select();
        idle();
    }

    @Test
    public void profileShowsTheUserTheirTabsAndFollowsAndUnfollows() {
        UserInfo author = signIn("qq-author", "执笔人");
        // The author sets the name, gender 2 and a motto, publishes 北风 with a section, and
        // collects it, so each of the three tabs has a row to show.
        call("updateuserinfo", "{\"nickname\":\"执笔人\",\"gender\":2,\"motto\":\"写故事的人\"}");
        // The success text of publisharticle is JSON that holds the new articleid.
        String novel = JSON.parseObject(call("publisharticle", "{\"title\":\"北风\",\"type\":1,\"write_type\":1,"
                + "\"articletags\":\",0,\",\"foreword\":\"风从北方来。\",\"sectionlimitcount\":10000}").success)
                .getString("articleid");
        call("publishsection", "{\"articleid\":\"" + novel + "\",\"index\":1,\"content\":\"第二段：雪落了。\"}");
        call("addcollection", "{\"articleid\":\"" + novel + "\"}");
        UserInfo reader = signIn("qq-reader", "读者");

        // The reader is signed in and does not follow the author yet, so the follow button shows
        // the follow text and the fans count is 0.
        final PersonCenterAct screen = Screens.start(profile(author));
        waitForText(screen, R.id.person_center_tag, "写故事的人");
        assertEquals("执笔人", text(screen, R.id.person_center_name));
        assertEquals(screen.getString(R.string.person_center_fmt_fans, "0"), text(screen, R.id.person_center_fans));
        assertTrue(shown(screen, R.id.right_layout_flow));
        assertEquals(screen.getString(R.string.fans_follow_follow), text(screen, R.id.right_text_flow));

        // Tab 0 lists published novels, tab 1 sections and tab 2 collections.
        waitForTab(screen, FragmentPersonCenterPublish.class, "北风");
        selectTab(screen, 1);
        waitForTab(screen, FragmentPersonCenterSection.class, "第二段：雪落了。");
        selectTab(screen, 2);
        waitForTab(screen, FragmentPersonCenterCollect.class, "北风");

        // Following turns the button to followed, raises the fans count to 1, and puts the author
        // in the reader's stars on the server.
        screen.findViewById(R.id.right_layout_flow).performClick();
        waitForText(screen, R.id.right_text_flow, screen.getString(R.string.fans_follow_followed));
        assertEquals(screen.getString(R.string.person_center_fmt_fans, "1"), text(screen, R.id.person_center_fans));
        assertTrue(((Set<?>) serverUser(reader.getUserid(), "stars")).contains(author.getUserid()));

        // The fans count opens PersonFansFollowAct for the author with showType 1.
        screen.findViewById(R.id.person_center_fans).performClick();
        Intent fans = nextStarted(screen);
        assertEquals(PersonFansFollowAct.class.getName(), fans.getComponent().getClassName());
        assertEquals(author.getUserid(), fans.getStringExtra("userId"));
        assertEquals(1, fans.getIntExtra("showType", -9));

        // A second tap unfollows and brings the count back to 0.
        screen.findViewById(R.id.right_layout_flow).performClick();
        waitForText(screen, R.id.right_text_flow, screen.getString(R.string.fans_follow_follow));
        assertEquals(screen.getString(R.string.person_center_fmt_fans, "0"), text(screen, R.id.person_center_fans));

        // one's own profile has no follow button
        PersonCenterAct own = Screens.start(profile(reader));
        assertFalse(shown(own, R.id.right_layout_flow));
    }

    @Test
    public void leavingTheProfileOrTheEditorBeforeTheUserArrivesKeepsTheAppRunning() {
        UserInfo user = signIn("qq-leaver", "早走");
        // The user's header is set on the server before any screen asks for the user.
        String header = server.baseUrl() + "oss/head/" + user.getUserid() + "_HEAD.jpg";
        call("updateuserinfo", "{\"header\":\"" + header + "\"}");
        // With the lock held, both screens are built, sent back and destroyed before getuserinfo
        // or getselfinfo is answered.
        synchronized (serverLock()) {
            ActivityController<PersonCenterAct> profile = Screens.build(profile(user));
            profile.get().onBackPressed();
            profile.pause().stop().destroy();
            ActivityController<UserAct> editor = Screens.build(new Intent(app(), UserAct.class));
            editor.get().onBackPressed();
            editor.pause().stop().destroy();
        }
        // The answers then reach destroyed screens; the test passes only if nothing throws and the
        // cached header still matches.
        waitForAnswers("getuserinfo");
        waitForAnswers("getselfinfo");
        // the editor still keeps the user it was sent
        assertEquals(header, JSON.parseObject(PrefsHelper.getInstance().getString("cacheUserInfo", "{}"))
                .getString("header"));
    }

    /** The follow button of the row showing this name. */
    private static View followButton(final Activity screen, final String name) {
        // A one-element array carries the found view out of the anonymous condition, which polls
        // the visible rows until one shows the name.
        final View[] found = new View[1];
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                RecyclerView list = screen.findViewById(R.id.fans_follow_ryc);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (name.equals(((TextView) row.findViewById(R.id.ryc_fans_follow_item_name)).getText().toString())) {
                        // The clickable part is the follow text's parent, so that parent is what
                        // gets returned and clicked.
                        found[0] = (View) row.findViewById(R.id.ryc_fans_follow_item_follow).getParent();
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static String rowText(View followButton, int id) {
        // Goes from the follow button up to its row and reads a TextView there by id, so it serves
        // for both the follow text and the fans count.
        return ((TextView) ((View) followButton.getParent()).findViewById(id)).getText().toString();
    }

    @Test
    public void fansAndFollowsListsFollowAndUnfollowFromTheRows() {
        UserInfo star = signIn("qq-star", "被关注者");
        UserInfo fan = signIn("qq-fan", "粉丝甲");
        // starsomeone is sent as whoever signed in last, so first the fan and then the viewer
        // follow the star.
        call("starsomeone", "{\"objectid\":\"" + star.getUserid() + "\"}");
        UserInfo me = signIn("qq-me", "看客");
        call("starsomeone", "{\"objectid\":\"" + star.getUserid() + "\"}");

        // another user's fans, as PersonCenterAct opens them
        final Activity fans = Screens.start(new Intent(app(), PersonFansFollowAct.class)
                .putExtra("userId", star.getUserid()).putExtra("showType", 1));
        assertEquals("TA的粉丝", text(fans, R.id.caption_title));
        final View follow = followButton(fans, "粉丝甲");
        assertEquals(fans.getString(R.string.fans_follow_follow), rowText(follow, R.id.ryc_fans_follow_item_follow));
        follow.performClick();
        // Rows are looked up again on each poll, since the list may rebind them once the follow is
        // answered; the fan's fans count must reach 1.
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                View again = followButton(fans, "粉丝甲");
                return rowText(again, R.id.ryc_fans_follow_item_follow).equals(fans.getString(R.string.fans_follow_followed))
                        && rowText(again, R.id.ryc_fans_follow_item_fans).equals(fans.getString(R.string.fans_follow_fans_fmt, "1"));
            }
        });
        Set<?> stars = (Set<?>) serverUser(me.getUserid(), "stars");
        assertTrue(stars.contains(fan.getUserid()));

        // one's own follows, as FragmentMine opens them: unfollowing drops the row
        final Activity follows = Screens.start(new Intent(app(), PersonFansFollowAct.class)
                .putExtra("userId", me.getUserid()).putExtra("showType", -1));
        assertEquals("我的关注", text(follows, R.id.caption_title));
        followButton(follows, "粉丝甲");
        // Unfollowing from this list drops the row of 被关注者 while the fan's row stays, and the
        // server's stars no longer hold the star.
        followButton(follows, "被关注者").performClick();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                String shown = Screens.text(follows);
                return !shown.contains("被关注者") && shown.contains("粉丝甲");
            }
        });
        assertFalse(stars.contains(star.getUserid()));
    }

    @Test
    public void aFollowAnsweredWhileTheFansListIsAwayEndsAndTheRowFollowsAgain() {
        UserInfo star = signIn("qq-idol", "偶像");
        signIn("qq-fan2", "粉丝乙");
        call("starsomeone", "{\"objectid\":\"" + star.getUserid() + "\"}");
        signIn("qq-away", "走开的人");
        // A third user opens the idol's fans, where 粉丝乙 is listed and not yet followed by this
        // user.
        final ActivityController<PersonFansFollowAct> screen = Screens.build(new Intent(app(), PersonFansFollowAct.class)
                .putExtra("userId", star.getUserid()).putExtra("showType", 1));
        final Activity fans = screen.get();

        View follow = followButton(fans, "粉丝乙");
        // the user leaves the app while the follow is on its way, and comes back
        synchronized (serverLock()) {
            follow.performClick();
            screen.pause().stop();
        }
        // The answer arrives while the screen is stopped; after restart and resume, the row must
        // show followed.
        waitForAnswers("starsomeone");
        screen.restart().resume();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return rowText(followButton(fans, "粉丝乙"), R.id.ryc_fans_follow_item_follow)
                        .equals(fans.getString(R.string.fans_follow_followed));
            }
        });
        // A further tap must unfollow, so the row still works after an answer that came while the
        // screen was away.
        followButton(fans, "粉丝乙").performClick();
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return rowText(followButton(fans, "粉丝乙"), R.id.ryc_fans_follow_item_follow)
                        .equals(fans.getString(R.string.fans_follow_follow));
            }
        });
    }

    // ---- QRCodeAct ----

    /** A picture of a QR code with this text, made as a phone's screenshot of it would be. */
    private static byte[] qrPicture(String text) throws Exception {
        // Encodes the text as a 300 by 300 QR matrix and paints it pixel by pixel, with set bits
        // black and the rest white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so a decoder reads the same code back from these bytes; the quality of
        // 100 has no effect for PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** Picks a picture for a slot and crops it, as the gallery and the cropper would. */
    private static void chooseQrCode(Activity screen, int setButton, byte[] picture) {
        // Clicks the slot's set button and answers the pick with a content Uri. It then writes the
        // picture to the cropper's EXTRA_OUTPUT and answers RESULT_OK, since the screen reads the
        // code from that output.
        screen.findViewById(setButton).performClick();
        ShadowActivity.IntentForResult pick = requested(screen);
        answer(screen, pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = requested(screen);
        Intent cropper = crop.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        writePicture((Uri) cropper.getParcelableExtra(MediaStore.EXTRA_OUTPUT), picture);
        answer(screen, crop, Activity.RESULT_OK, null);
    }

    private static JSONObject receipts(String userId) {
        // Asks the server for the user's saved tip code addresses, which come as one field per
        // payer.
        return JSON.parseObject(call("getuserallreceipturl", "{\"userid\":\"" + userId + "\"}").success);
    }

    @Test
    public void tipCodeIsReadFromAPictureUploadedSavedAndDeleted() throws Exception {
        UserInfo user = signIn("qq-tips", "打赏我");
        MainAct main = openMineTab();
        main.findViewById(R.id.mine_llayout_qrcode).performClick();
        final QRCodeAct screen = Screens.start(nextStarted(main));
        // Before any code is saved, the slot has no delete button.
        assertFalse(shown(screen, R.id.qrcode_wechat_del));

        byte[] code = qrPicture("wxp://f2f0Tip-Me-Please");
        chooseQrCode(screen, R.id.qrcode_wechat_set, code);
        waitForToast(screen.getString(R.string.qrcode_update_suc));
        // The saved address points under qrcode/ and serves exactly the bytes of the picture.
        String url = receipts(user.getUserid()).getString("userreceiptwechaturl");
        assertTrue(url.contains("qrcode/"));
        assertArrayEquals(code, fetch(url));
        // With a code saved, the delete button shows and the set button reads as update.
        assertTrue(shown(screen, R.id.qrcode_wechat_del));
        assertEquals(screen.getString(R.string.qrcode_update), text(screen, R.id.qrcode_wechat_set));

        screen.findViewById(R.id.qrcode_wechat_del).performClick();
        waitForToast(screen.getString(R.string.qrcode_del_suc));
        // Deleting empties the saved address, hides the delete button and brings back the set
        // text.
        assertEquals("", receipts(user.getUserid()).getString("userreceiptwechaturl"));
        assertFalse(shown(screen, R.id.qrcode_wechat_del));
        assertEquals(screen.getString(R.string.qrcode_set), text(screen, R.id.qrcode_wechat_set));
    }

    @Test
    public void aTipCodeOfTheOtherPayerOrWithoutACodeIsRefused() throws Exception {
        UserInfo user = signIn("qq-payer", "分清楚");
        // as FragmentMine's row opens it
        QRCodeAct screen = Screens.start(new Intent(app(), QRCodeAct.class));

        // A WeChat code in the Alipay slot is refused as the wrong type, and a plain grey picture
        // as unreadable; neither slot gets saved.
        chooseQrCode(screen, R.id.qrcode_alipay_set, qrPicture("wxp://f2f0WeChatOnly"));
        assertEquals(screen.getString(R.string.qrcode_scan_type_error), latestToast());
        chooseQrCode(screen, R.id.qrcode_wechat_set, picture(64, Color.GRAY));
        assertEquals(screen.getString(R.string.qrcode_scan_error), latestToast());
        JSONObject saved = receipts(user.getUserid());
        assertEquals("", saved.getString("userreceiptalipayurl"));
        assertEquals("", saved.getString("userreceiptwechaturl"));
    }

    @Test
    public void aFailedSaveOrDeleteOfATipCodeSaysItFailed() throws Exception {
        signIn("qq-lost", "掉线了");
        // Type 0 puts an address in the WeChat slot, which is why that slot's delete button shows.
        call("updateuserreceipturl", "{\"details\":[{\"type\":0,\"url\":\"" + server.baseUrl() + "oss/qrcode/old.jpg\"}]}");
        QRCodeAct screen = Screens.start(new Intent(app(), QRCodeAct.class));
        assertTrue(shown(screen, R.id.qrcode_wechat_del));
        // the server no longer knows the account
        PrefsHelper.getInstance().putString("cacheUserId", "999999");

        screen.findViewById(R.id.qrcode_wechat_del).performClick();
        waitForToast(screen.getString(R.string.coll_his_dialog_toast_err));
        // The Alipay code gets past the type check, so the error shown is the one for the failed
        // save.
        chooseQrCode(screen, R.id.qrcode_alipay_set, qrPicture("HTTPS://QR.ALIPAY.COM/fkx0tip"));
        waitForToast(screen.getString(R.string.qrcode_update_err));
    }
}
