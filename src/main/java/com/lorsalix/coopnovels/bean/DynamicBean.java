/*
 * Holds one feed entry for a cooperative novel: the article and section ids, author details,
 * counters, the content text, creation time and a few integer flags. Apart from the accessors and
 * toString, the only logic is in the two write-type methods, which turn the integer write_type
 * into an Android string resource id for display. Each of those methods picks a full or short
 * label and falls back to the first label for any value outside 1 to 3. Since write_type starts at
 * 1, a bean whose write_type is never set resolves to the first label.
 */
package com.lorsalix.coopnovels.bean;

import com.lorsalix.coopnovels.R;

public class DynamicBean extends BaseBean {

    private String title;
    private String articletags;
    private String cover;
    private String articleid;
    private String sectionid;
    private String authorid;
    private String authorname;
    private String header;
    private int state;
    private int likecount;
    private int sharecount;
    private int views;
    private int collectcount;
    private int commentcount;
    private String content;
    private int sectionindex;
    private String createtime;
    /**
     * The initial 1 is the value both resource lookups below treat as the first variant, so an
     * unset bean and an explicit 1 display the same way.
     */
    private int write_type = 1;// 创作类型
    /**
     * Kept as an int rather than a boolean; nothing in this class limits it to 0 or 1.
     */
    private int liked;// 是否喜欢
    /**
     * Also an int, unset by default, so a fresh bean reports 0 here.
     */
    private int applyfinish;// 是否已申请完成

    public int getApplyfinish() {
        return applyfinish;
    }

    public void setApplyfinish(int applyfinish) {
        this.applyfinish = applyfinish;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    /**
     * Prints every field, including the whole content text, so a long content makes a long log
     * line.
     */
    @Override
    public String toString() {
        return "DynamicBean{" +
                "title='" + title + '\'' +
                ", articletags='" + articletags + '\'' +
                ", cover='" + cover + '\'' +
                ", articleid='" + articleid + '\'' +
                ", sectionid='" + sectionid + '\'' +
                ", authorid='" + authorid + '\'' +
                ", authorname='" + authorname + '\'' +
                ", header='" + header + '\'' +
                ", state=" + state +
                ", likecount=" + likecount +
                ", sharecount=" + sharecount +
                ", views=" + views +
                ", collectcount=" + collectcount +
                ", commentcount=" + commentcount +
                ", content='" + content + '\'' +
                ", sectionindex=" + sectionindex +
                ", createtime='" + createtime + '\'' +
                ", write_type=" + write_type +
                ", liked=" + liked +
                ", applyfinish=" + applyfinish +
                '}';
    }

    public int getWrite_type() {
        return write_type;
    }

    public void setWrite_type(int write_type) {
        this.write_type = write_type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArticletags() {
        return articletags;
    }

    public void setArticletags(String articletags) {
        this.articletags = articletags;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getArticleid() {
        return articleid;
    }

    public void setArticleid(String articleid) {
        this.articleid = articleid;
    }

    public String getSectionid() {
        return sectionid;
    }

    public void setSectionid(String sectionid) {
        this.sectionid = sectionid;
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

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getLikecount() {
        return likecount;
    }

    public void setLikecount(int likecount) {
        this.likecount = likecount;
    }

    public int getSharecount() {
        return sharecount;
    }

    public void setSharecount(int sharecount) {
        this.sharecount = sharecount;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getCollectcount() {
        return collectcount;
    }

    public void setCollectcount(int collectcount) {
        this.collectcount = collectcount;
    }

    public int getCommentcount() {
        return commentcount;
    }

    public void setCommentcount(int commentcount) {
        this.commentcount = commentcount;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSectionindex() {
        return sectionindex;
    }

    public void setSectionindex(int sectionindex) {
        this.sectionindex = sectionindex;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    /**
     * Maps write_type to the full label: 1 gives novel_shape0, 2 gives novel_shape1 and 3 gives
     * novel_shape2. For example, write_type 2 skips the first branch and returns novel_shape1.
     */
    public int getWriteTypeResId() {
        if (write_type == 1) {
            return R.string.novel_shape0;
        } else if (write_type == 2) {
            return R.string.novel_shape1;
        } else if (write_type == 3) {
            return R.string.novel_shape2;
        }
        // Any other value, such as 0 or 5, falls through to the same label as 1 rather than
        // failing.
        return R.string.novel_shape0;
    }

    /**
     * Same mapping as getWriteTypeResId but to the short "_simple" labels, so the two methods must
     * stay in step when a new write type is added.
     */
    public int getWriteTypeSimpleResId() {
        if (write_type == 1) {
            return R.string.novel_shape0_simple;
        } else if (write_type == 2) {
            return R.string.novel_shape1_simple;
        } else if (write_type == 3) {
            return R.string.novel_shape2_simple;
        }
        // Unknown values again fall back to the label for type 1.
        return R.string.novel_shape0_simple;
    }
}
