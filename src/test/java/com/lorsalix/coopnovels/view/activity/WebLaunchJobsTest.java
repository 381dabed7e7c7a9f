package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.view.HomeJobsBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** WebLaunchAct: a link opens its novel or section on the section's screen, else the main screen. */
public class WebLaunchJobsTest extends HomeJobsBase {

    @Test
    public void aLinkOpensItsNovelOrItsSectionOnTheScreenForTheSectionsState() {
        String author = account("qq-link", "链接作者");
        String writer = account("qq-link-w", "续写者");
        String novel = novel(author, "链接之书", ",0,", "");
        // The section is written by a second account on the author's novel, so it stays a
        // candidate until the author accepts it.
        String running = section(writer, novel, "候选段落。");

        Intent reader = opened("objId=" + novel + "&type=0");
        assertEquals(NovelsSimpleAct.class.getName(), reader.getComponent().getClassName());
        assertEquals(novel, ((ArticleBean) reader.getSerializableExtra("article")).getArticleid());

        Intent candidate = opened("objId=" + running + "&type=1");
        assertEquals(SectionBAct.class.getName(), candidate.getComponent().getClassName());
        assertEquals(running, ((SectionBean) candidate.getSerializableExtra("sectionBean")).getSectionid());
        assertEquals(novel, ((ArticleBean) candidate.getSerializableExtra("article")).getArticleid());

        // Once the author accepts the section on the server, the same link leads to SectionAAct
        // instead of SectionBAct.
        as(author, "acceptsection", "{\"sectionid\":\"" + running + "\"}");
        Intent accepted = opened("objId=" + running + "&type=1");
        assertEquals(SectionAAct.class.getName(), accepted.getComponent().getClassName());
    }

    @Test
    public void anUnknownTypeAnUnknownNovelOrNoQueryFallBackToTheMainScreen() {
        // The four links are an unknown type, a novel id the test never created, no query at all,
        // and an id with no type.
        assertEquals(MainAct.class.getName(), opened("objId=1&type=2").getComponent().getClassName());
        assertEquals(MainAct.class.getName(), opened("objId=404&type=0").getComponent().getClassName());
        assertEquals(MainAct.class.getName(), opened("").getComponent().getClassName());
        assertEquals(MainAct.class.getName(), opened("objId=1").getComponent().getClassName());
    }

    /** Follows a link as the system does; gives what it opened, once the link screen has closed. */
    private static Intent opened(String query) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("coopnovels://open" + (query.isEmpty() ? "" : "?" + query)));
        ResolveInfo target = app().getPackageManager().resolveActivity(link, 0);
        assertNotNull("no screen takes " + link.getData(), target);
        // Naming the resolved component explicitly lets Screens.start build the screen that the
        // manifest's link filter chose.
        link.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        Activity web = Screens.start(link);
        Intent next = nextStarted(web);
        // The intent is captured before the wait, and the check after it shows the link screen
        // closed itself once it had handed off.
        waitFor(finished(web));
        assertTrue(web.isFinishing());
        return next;
    }
}
