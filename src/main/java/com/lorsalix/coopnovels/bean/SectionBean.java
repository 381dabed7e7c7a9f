/*
 * Carries one section of an article: ids, author details, the section text, its position, counters
 * and a numeric state. Two lookup methods map state to a string resource for the label and a
 * colour resource for the background. Both fall back to the values used for state 1 when state is
 * outside 1 to 4. The field comment above the declarations gives the meaning of each field.
 */
package com.lorsalix.coopnovels.bean;

import com.lorsalix.coopnovels.R;

public class SectionBean extends BaseBean {

    /**
     * articleid : 文章ID
     * sectionid : 篇章id
     * authorid : 作者id
     * authorname : 作者昵称
     * header : 作者头像
     * content : 作品内容
     * articletitle : 文章标题
     * sharedcount : 分享数
     * views : 浏览/观看数
     * index : 篇章顺序
     * supported : 是否点赞
     * likecount : 点赞数
     * commentcount : 评论数
     * state : 作品状态 1被选中 2被删除 3正在竞选中 4未被选中
     * applyfinish : 作者是否完结
     * createtime : 创建时间
     */
    private String articletitle = "";


    /**
     * Here articletitle stays an empty string while every other String field stays null and every
     * int stays 0.
     */
    public SectionBean() {
    }

    /**
     * The parameter order does not match the field order: supported comes last, after createtime.
     * Callers passing values by position must follow this signature.
     */
    public SectionBean(String articleid, String sectionid, String authorid, String authorname, String header, String content, String articletitle, int sharedcount, int views, int index, int likecount, int commentcount, int state, int applyfinish, String createtime, int supported) {
        this.articleid = articleid;
        this.sectionid = sectionid;
        this.authorid = authorid;
        this.authorname = authorname;
        this.header = header;
        this.content = content;
        this.articletitle = articletitle;
        this.sharedcount = sharedcount;
        this.views = views;
        this.index = index;
        this.likecount = likecount;
        this.commentcount = commentcount;
        this.state = state;
        this.applyfinish = applyfinish;
        this.createtime = createtime;
        this.supported = supported;
    }

    /**
     * Prints every field in declaration order of the constructor, with content in full.
     */
    @Override
    public String toString() {
        return "SectionBean{" +
                "articleid='" + articleid + '\'' +
                ", sectionid='" + sectionid + '\'' +
                ", authorid='" + authorid + '\'' +
                ", authorname='" + authorname + '\'' +
                ", header='" + header + '\'' +
                ", content='" + content + '\'' +
                ", articletitle='" + articletitle + '\'' +
                ", sharedcount=" + sharedcount +
                ", views=" + views +
                ", index=" + index +
                ", likecount=" + likecount +
                ", commentcount=" + commentcount +
                ", state=" + state +
                ", applyfinish=" + applyfinish +
                ", createtime='" + createtime + '\'' +
                ", supported=" + supported +
                '}';
    }

    private String articleid;
    private String sectionid;
    private String authorid;
    private String authorname;
    private String header;
    private String content;
    private int sharedcount;
    private int views;
    /**
     * This is the section's position within its article, and is separate from any list position in
     * the UI.
     */
    private int index;
    private int likecount;
    private int commentcount;
    /**
     * Drives both getStateResId and getStateBgColor, so it selects the label and its colour
     * together.
     */
    private int state;
    private int applyfinish;
    private String createtime;
    /**
     * An int flag, 0 unless set.
     */
    private int supported;

    public String getArticletitle() {
        return articletitle;
    }

    public void setArticletitle(String articletitle) {
        this.articletitle = articletitle;
    }

    public String getArticleid() {
        return articleid;
    }

    public void setArticleid(String articleid) {
        this.articleid = articleid;
    }

    public int getSupported() {
        return supported;
    }

    public void setSupported(int supported) {
        this.supported = supported;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSharedcount() {
        return sharedcount;
    }

    public void setSharedcount(int sharedcount) {
        this.sharedcount = sharedcount;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLikecount() {
        return likecount;
    }

    public void setLikecount(int likecount) {
        this.likecount = likecount;
    }

    public int getCommentcount() {
        return commentcount;
    }

    public void setCommentcount(int commentcount) {
        this.commentcount = commentcount;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getApplyfinish() {
        return applyfinish;
    }

    public void setApplyfinish(int applyfinish) {
        this.applyfinish = applyfinish;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    /**
     * Maps state to a label: 1 gives section_selected, 2 section_delete, 3 section_select_now and
     * 4 section_unselected. For example, state 3 fails the first two tests and returns
     * section_select_now.
     */
    public int getStateResId() {
        if (state == 1) {
            return R.string.section_selected;
        } else if (state == 2) {
            return R.string.section_delete;
        } else if (state == 3) {
            return R.string.section_select_now;
        } else if (state == 4) {
            return R.string.section_unselected;
        }
        // Any other state, including the default 0, shows as selected rather than failing.
        return R.string.section_selected;
    }

    /**
     * Returns a colour resource id, not a colour value, so callers must resolve it before use.
     * States 2 and 4 share novel_state_over, so deleted and unselected sections look the same.
     */
    public int getStateBgColor() {
        if (state == 1) {
            return R.color.novel_state_end;
        } else if (state == 2) {
            return R.color.novel_state_over;
        } else if (state == 3) {
            return R.color.novel_state_now;
        } else if (state == 4) {
            return R.color.novel_state_over;
        }
        // Unknown states, including 0, get the colour used for state 1, which matches the label
        // fallback above.
        return R.color.novel_state_end;
    }
}
