package com.lorsalix.coopnovels.bean;

/**
 * A draft kept only in the local database (table drafts); never sent as JSON. time (epoch
 * millis as text) is the key. String fields start as "" so the database can bind every one of them.
 */
public class DraftBean extends BaseBean {

    private String time = "";
    private String title = "";
    private String content = "";
    private String cover = "";
    private String otherInfo = "";
    private String userId = "";
    private String articleId = "";
    private int sectionIndex;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }
}
