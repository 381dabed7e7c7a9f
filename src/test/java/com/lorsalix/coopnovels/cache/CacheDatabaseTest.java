/*
 * Checks CacheDatabase's history and draft tables on its shared instance, through its public calls
 * only. Each test runs between init and release and starts from emptied tables. History keeps one
 * row per user and article, and the newest comes first. Drafts replace one another by article,
 * while drafts without an article stay apart. replaceUserId moves both kinds of rows to the new
 * user.
 */
package com.lorsalix.coopnovels.cache;

import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.view.CoopApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {
    private CacheDatabase db;

    @Before
    public void open() {
        db = CacheDatabase.getInstance();
        db.init();
        // The deletes clear whatever an earlier test left, so each test can count rows from zero.
        db.deleteAllHistory();
        db.deleteAllDrafts();
    }

    @After
    public void close() {
        db.release();
    }

    private static HistoryItem history(String time, String user, String article, int index) {
        HistoryItem item = new HistoryItem();
        item.setLastreadtime(time);
        item.setUserid(user);
        item.setArticleid(article);
        item.setSectionIndex(index);
        return item;
    }

    private static DraftBean draft(String time, String user, String article, String content) {
        DraftBean draft = new DraftBean();
        draft.setTime(time);
        draft.setUserId(user);
        draft.setArticleId(article);
        draft.setContent(content);
        return draft;
    }

    @Test
    public void historyKeepsOneRowPerUserAndArticleNewestFirst() {
        db.createHistory(history("1", "u1", "a1", 1));
        db.createHistory(history("2", "u1", "a2", 1));
        // This has the same user and article as the time-1 row and replaces it, so a1 reads
        // section 4 and, at time 3, sorts first.
        db.createHistory(history("3", "u1", "a1", 4));
        // User "-1" keeps its own row for a1, apart from u1's.
        db.createHistory(history("4", "-1", "a1", 2));

        List<HistoryItem> mine = db.getHistory("u1");
        // Of the four rows, u1's three collapse to two because both a1 rows share one.
        assertEquals(2, mine.size());
        assertEquals("a1", mine.get(0).getArticleid());
        assertEquals(4, mine.get(0).getSectionIndex());
        assertEquals("a2", mine.get(1).getArticleid());
        assertEquals(1, db.getHistory("-1").size());
        assertEquals(4, db.getHistoryByArticle("u1", "a1").getSectionIndex());

        db.deleteHistory("u1", java.util.Arrays.asList("a2"));
        assertEquals(1, db.getHistory("u1").size());
    }

    @Test
    public void draftsReplaceByArticleOrElseByTime() {
        // a new novel's draft: no article id, no cover
        db.createDrafts(draft("10", "u1", "", "first"));
        // Both drafts without an article are kept, as their times 10 and 11 differ.
        db.createDrafts(draft("11", "u1", "", "second"));
        db.createDrafts(draft("12", "u1", "a1", "old"));
        db.createDrafts(draft("13", "u1", "a1", "new"));
        db.createDrafts(draft("14", "u2", "a1", "other"));

        List<DraftBean> drafts = db.getDrafts("u1");
        // a1's "new" replaced "old", and u2's draft is counted apart, so u1 holds first, second
        // and new.
        assertEquals(3, drafts.size());
        assertEquals("new", drafts.get(0).getContent());
        assertEquals("new", db.getDraft("u1", "a1", 0).getContent());
        assertEquals(1, db.getDrafts("u2").size());

        // a section's draft from a novel that came without a title
        DraftBean untitled = draft("15", "u3", "a2", "text");
        untitled.setTitle(null);
        db.createDrafts(untitled);
        // A null title is read back as an empty string.
        assertEquals("", db.getDraft("u3", "a2", 0).getTitle());
    }

    @Test
    public void replaceUserIdMovesRowsFromOldToNew() {
        db.createHistory(history("1", "old", "a1", 1));
        db.createDrafts(draft("10", "old", "a1", "text"));

        // The new id comes first and the old id second.
        db.replaceUserId("new", "old");

        assertEquals(0, db.getHistory("old").size());
        assertEquals(1, db.getHistory("new").size());
        assertNotNull(db.getDraft("new", "a1", 0));
        assertEquals(0, db.getDrafts("old").size());
    }
}
