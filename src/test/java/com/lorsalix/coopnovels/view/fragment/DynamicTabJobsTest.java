/*
 * Drives the dynamics tab of MainAct against the test server. openDynamics signs in a reader who
 * follows one author, who has a novel and a running section, and does not follow a second author.
 * It then opens the tab and waits until the feed has three items. The ids it stores in fields are
 * what each test later asserts on, so every test calls it first. The tests tap feed rows, an
 * avatar, a recommended user and the like, support and share buttons, then check the intents
 * started and the state the server reports through `as`.
 */
package com.lorsalix.coopnovels.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.view.HomeJobsBase;
import com.lorsalix.coopnovels.view.activity.MainAct;
import com.lorsalix.coopnovels.view.activity.NovelsSimpleAct;
import com.lorsalix.coopnovels.view.activity.PersonCenterAct;
import com.lorsalix.coopnovels.view.activity.SectionBAct;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dynamics tab (FragmentDynamic): followed users' novels and sections, recommended users. */
public class DynamicTabJobsTest extends HomeJobsBase {

    /**
     * Set only by openDynamics, which each test calls before reading them.
     */
    private String me, followed, recommended, novelId, sectionId;

    /** A followed author with a novel and a running section for it, and an author not followed. */
    private MainAct openDynamics() {
        me = signIn("qq-dyn", "关注者").getUserid();
        followed = account("qq-dyn-f", "常更作者");
        recommended = account("qq-dyn-r", "推荐作者");
        // The unfollowed author gets a novel too, so following them later adds a row to the feed.
        novel(recommended, "推荐之书", ",0,", "");
        novelId = novel(followed, "追更之书", ",0,", "");
        sectionId = section(followed, novelId, "第二段：城门开了。");
        as(me, "starsomeone", "{\"objectid\":\"" + followed + "\"}");
        MainAct main = openMain();
        bottomTab(main, 3);
        // The list should hold three items; the tests tap positions 1 and 2 for the followed
        // author's section and novel.
        waitFor(rowCount((RecyclerView) page(main, 2).getView().findViewById(R.id.dynamic_ryc), 3));
        return main;
    }

    @Test
    public void followedUsersNovelsAndSectionsOpenWithRecommendedUsersAbove() {
        MainAct main = openDynamics();
        View tab = page(main, 2).getView();
        View recommend = tab.findViewById(R.id.dynamic_recommend);
        assertNotNull(findText(recommend, "推荐作者"));
        assertNull(findText(recommend, "常更作者"));

        // newest first: the section, then the novel
        tap(row(tab, 1));
        // The section row carries both the section and its novel, so SectionBAct gets both extras.
        Intent section = nextStarted(main);
        assertEquals(SectionBAct.class.getName(), section.getComponent().getClassName());
        assertEquals(sectionId, ((SectionBean) section.getSerializableExtra("sectionBean")).getSectionid());
        assertEquals(novelId, ((ArticleBean) section.getSerializableExtra("article")).getArticleid());

        tap(row(tab, 2));
        Intent novel = nextStarted(main);
        assertEquals(NovelsSimpleAct.class.getName(), novel.getComponent().getClassName());
        assertEquals(novelId, ((ArticleBean) novel.getSerializableExtra("article")).getArticleid());

        // Tapping the avatar on the novel row opens the followed author's profile by user id, not
        // the novel.
        tap(row(tab, 2).findViewById(R.id.dynamic_ryc_avatar));
        Intent profile = nextStarted(main);
        assertEquals(PersonCenterAct.class.getName(), profile.getComponent().getClassName());
        assertEquals(followed, profile.getStringExtra("userId"));

        // following a recommended user on their profile brings their novels into the feed
        tap(findText(recommend, "推荐作者"));
        // The profile is started for a result. The test does the follow on the server itself, then
        // answers RESULT_OK, so the tab reloads: four items in the feed, and the followed author
        // gone from the recommend strip.
        ShadowActivity.IntentForResult person = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(recommended, person.intent.getStringExtra("userId"));
        as(me, "starsomeone", "{\"objectid\":\"" + recommended + "\"}");
        answer(main, person, Activity.RESULT_OK, null);
        waitFor(rowCount((RecyclerView) tab.findViewById(R.id.dynamic_ryc), 4));
        assertNull(findText(tab.findViewById(R.id.dynamic_recommend), "推荐作者"));
    }

    @Test
    public void likeSupportAndShareFromTheFeed() {
        MainAct main = openDynamics();
        View tab = page(main, 2).getView();

        tap(row(tab, 2).findViewById(R.id.dynamic_ryc_bar1));
        // The label is formatted from the same string resource with the count "1", so the wait
        // matches what the row shows after one like.
        final String liked = String.format(main.getString(R.string.novel_bottom_bar_liked), "1");
        final View feed = tab;
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return liked.equals(((TextView) row(feed, 2).findViewById(R.id.dynamic_ryc_bar1)).getText().toString());
            }
        });
        // Reading the novel back from the server shows the like reached it, not only the row's
        // label.
        assertEquals(1, JSON.parseObject(as(me, "getarticle", "{\"articleid\":\"" + novelId + "\"}"))
                .getIntValue("liked"));

        // The same button on the section row supports the section; no label is checked there, so
        // the wait polls the server until supported is 1.
        tap(row(tab, 1).findViewById(R.id.dynamic_ryc_bar1));
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return JSON.parseObject(as(me, "getsection", "{\"sectionid\":\"" + sectionId + "\"}"))
                        .getIntValue("supported") == 1;
            }
        });

        tap(row(tab, 1).findViewById(R.id.dynamic_ryc_bar3));
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        ListView platforms = panel.getListView();
        // The third entry of the share panel is chosen; it leads to a chooser started for a
        // result, whose EXTRA_INTENT carries the shared text.
        platforms.performItemClick(platforms.getChildAt(2), 2, 2);
        idle();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text names the novel and the section's place in it (second section, hence [第2段]) and
        // links to the section's share page by id.
        assertTrue(text, text.contains("追更之书[第2段]"));
        assertTrue(text, text.contains("sharesectioninfo/" + sectionId));
        // Answering the chooser with RESULT_OK is what makes the tab show the share success toast.
        answer(main, chooser, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.share_suc), latestToast());
    }

    /**
     * Does not wait: it fails at once when the holder for that position is not bound, so callers
     * first wait for the row count.
     */
    private static View row(View tab, int position) {
        RecyclerView list = tab.findViewById(R.id.dynamic_ryc);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }
}
