/*
 * Holds one reading-history row, with a getter and setter per field and no logic of its own. Every
 * String field starts as "" and every int as 0, so a fresh instance can be bound without null
 * checks. The setters store whatever they get, so passing null puts null back into that column.
 */
package com.lorsalix.coopnovels.bean;

/**
 * One reading-history row of the local database (table history). lastreadtime (epoch millis as
 * text) is the key. hisCover "-1" means the cover was not fetched yet. String fields start as ""
 * so the database can bind every one of them.
 */
public class HistoryItem extends BaseBean {

    /**
     * Being text, it orders by digits rather than by value when lengths differ, e.g. "999" sorts
     * after "1000".
     */
    private String lastreadtime = "";
    private String userid = "";
    private String articleid = "";
    private String authorid = "";
    private String authorname = "";
    private String authorheader = "";
    /**
     * Kept as text as supplied; no format is enforced here.
     */
    private String articlecreatetime = "";
    private String title = "";
    /**
     * type, state and sectionIndex all default to 0 when never set.
     */
    private int type;
    private int state;
    private int sectionIndex;
    /**
     * Starts as "", not "-1", so a new row must have "-1" set explicitly to mark its cover as not
     * fetched yet.
     */
    private String hisCover = "";

    public String getLastreadtime() {
        return lastreadtime;
    }

    public void setLastreadtime(String lastreadtime) {
        this.lastreadtime = lastreadtime;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getArticleid() {
        return articleid;
    }

    public void setArticleid(String articleid) {
        this.articleid = articleid;
    }

    public String getAuthorid() {
        return authorid;
    }

    public void setAuthorid(String authorid) {
        this.authorid = authorid;
    }

    public String getAuthorname() {
        return authorname;
    }

    public void setAuthorname(String authorname) {
        this.authorname = authorname;
    }

    public String getAuthorheader() {
        return authorheader;
    }

    public void setAuthorheader(String authorheader) {
        this.authorheader = authorheader;
    }

    public String getArticlecreatetime() {
        return articlecreatetime;
    }

    public void setArticlecreatetime(String articlecreatetime) {
        this.articlecreatetime = articlecreatetime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public String getHisCover() {
        return hisCover;
    }

    public void setHisCover(String hisCover) {
        this.hisCover = hisCover;
    }
}
