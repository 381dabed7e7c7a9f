/*
 * Carries one comment: who wrote it (userid, nickname, header), when and what, the object it
 * belongs to by id and type code, and an optional linked comment with that comment's author name
 * and id. linkcomment is itself a CommentBean, so comments nest, and toString prints the linked
 * comment through its own toString, so a chain of links prints in full.
 */
package com.lorsalix.coopnovels.bean;

public class CommentBean extends BaseBean {

    /**
     * An int flag, not a boolean, so any value the source sends is kept without a check.
     */
    private int canreply;
    /**
     * The only field with an initial value; every other String here is null until set.
     */
    private String title = "";

    /**
     * Together with objecttype it names what the comment is attached to; the bean does not check
     * that the two agree.
     */
    private String objectid;
    private int objecttype;
    private int state;
    private int sectioningindex;


    private String commentid;
    private String userid;
    private String nickname;
    private String header;
    private String createtime;
    private String content;
    /**
     * Holds a whole CommentBean, not just an id, while linkname and linkuserid repeat that
     * comment's author beside it; nothing here keeps the two in step.
     */
    private CommentBean linkcomment;
    private String linkname;
    private String linkuserid;

    @Override
    public String toString() {
        return "CommentBean{" +
                "title='" + title + '\'' +
                ", objectid='" + objectid + '\'' +
                ", objecttype=" + objecttype +
                ", state=" + state +
                ", sectioningindex=" + sectioningindex +
                ", commentid='" + commentid + '\'' +
                ", userid='" + userid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", header='" + header + '\'' +
                ", createtime='" + createtime + '\'' +
                ", content='" + content + '\'' +
                ", linkcomment=" + linkcomment +
                ", linkname='" + linkname + '\'' +
                ", linkuserid='" + linkuserid + '\'' +
                ", canreply=" + canreply +
                '}';
    }

    public int getCanreply() {
        return canreply;
    }

    public void setCanreply(int canreply) {
        this.canreply = canreply;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getObjectid() {
        return objectid;
    }

    public void setObjectid(String objectid) {
        this.objectid = objectid;
    }

    public int getObjecttype() {
        return objecttype;
    }

    public void setObjecttype(int objecttype) {
        this.objecttype = objecttype;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getSectioningindex() {
        return sectioningindex;
    }

    public void setSectioningindex(int sectioningindex) {
        this.sectioningindex = sectioningindex;
    }

    public String getCommentid() {
        return commentid;
    }

    public void setCommentid(String commentid) {
        this.commentid = commentid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the stored reference, which is null until setLinkcomment is called.
     */
    public CommentBean getLinkcomment() {
        return linkcomment;
    }

    public void setLinkcomment(CommentBean linkcomment) {
        this.linkcomment = linkcomment;
    }

    public String getLinkname() {
        return linkname;
    }

    public void setLinkname(String linkname) {
        this.linkname = linkname;
    }

    public String getLinkuserid() {
        return linkuserid;
    }

    public void setLinkuserid(String linkuserid) {
        this.linkuserid = linkuserid;
    }
}
