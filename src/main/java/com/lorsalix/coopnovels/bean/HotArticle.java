/*
 * Holds one hot-list entry: the article id to open, its title and its cover. Each has a plain
 * getter and setter, with no checks.
 */
package com.lorsalix.coopnovels.bean;

/**
 * One entry of the home hot list (gethotarticles).
 */
public class HotArticle extends BaseBean {

    private String articleid;
    private String title;
    private String cover;

    public String getArticleid() {
        return articleid;
    }

    public void setArticleid(String articleid) {
        this.articleid = articleid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
