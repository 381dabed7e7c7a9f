package com.lorsalix.coopnovels.bean;

/**
 * One notice of the message list (getnewmsglist type 2). createtime is "yyyy-MM-dd HH:mm:ss";
 * objectid is the article the notice opens.
 */
public class NotifyItem extends BaseBean {

    private String title;
    private String content;
    private String createtime;
    private String objectid;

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

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getObjectid() {
        return objectid;
    }

    public void setObjectid(String objectid) {
        this.objectid = objectid;
    }
}
