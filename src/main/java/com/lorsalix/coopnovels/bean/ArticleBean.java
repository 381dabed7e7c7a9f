/*
 * Carries one article record: ids, author, counters, section progress and limits, a status code, a
 * write type, tags, and liked and collected flags. Besides plain accessors, a few getters turn the
 * numeric state and write_type codes into Android string or colour resource ids, so views need no
 * switch of their own; each maps an unknown code to a fixed fallback. The same type can also stand
 * for an ad row through adid and adctx. getTestArticle builds a filled sample instance.
 */
package com.lorsalix.coopnovels.bean;

import android.text.TextUtils;

import com.lorsalix.coopnovels.R;

public class ArticleBean extends BaseBean {

    private String articleid;
    private String authorid;
    private String authorname;
    private String header;
    private String createtime;
    private String title;
    private int likecount;
    private int sharedcount;
    private int views;
    private int collectcount;
    private int commentcount;

    private int sectioningindex;
    /**
     * A numeric code separate from write_type and state; unlike those two, no getter here maps it
     * to a resource.
     */
    private int type;
    // 完结时间
    private String finishedtime;
    private String cover;
    private int allsectioncount;
    private int acceptedsectioncount;
    /**
     * Defaults to 0, which none of the state getters match, so an unset bean shows the deleted
     * text and the novel_state_over colour.
     */
    private int state;

    private int sectionlimitcount;

    private String previousarticleid;

    // 段落时限
    private int sectionlimittime;
    // 当前段落开始时间
    private String sectionstarttime;
    // 故事背景作者留言
    private String foreword;

    // 收藏时间
    private String collecttime = "";

    // 创作类型
    private int write_type = 1;
    // 文章标签
    private String articletags = "0";

    /**
     * Stored as an int rather than a boolean, so whatever integer the data source sends is kept as
     * is with no range check.
     */
    private int liked;   //是否点赞
    private int collected;//是否收藏

    // A feed-ad row instead of an article: the ad slot and the context the ad SDK gave for it.
    private String adid;
    private String adctx;

    public String getArticletags() {
        // Returns "0" for both null and "", matching the field's default, so a setter call with
        // null or an empty string never reaches callers as null.
        return TextUtils.isEmpty(articletags) ? "0" : articletags;
    }

    public void setArticletags(String articletags) {
        this.articletags = articletags;
    }

    public int getWrite_type() {
        // Starts at 1, and both write-type resource getters treat any unknown value the same as 1.
        return write_type;
    }

    public void setWrite_type(int write_type) {
        this.write_type = write_type;
    }

    /**
     * Prints every field except the ad pair adid and adctx.
     */
    @Override
    public String toString() {
        return "ArticleBean{" +
                "articleid='" + articleid + '\'' +
                ", authorid='" + authorid + '\'' +
                ", authorname='" + authorname + '\'' +
                ", header='" + header + '\'' +
                ", createtime='" + createtime + '\'' +
                ", title='" + title + '\'' +
                ", likecount=" + likecount +
                ", sharedcount=" + sharedcount +
                ", views=" + views +
                ", collectcount=" + collectcount +
                ", commentcount=" + commentcount +
                ", sectioningindex=" + sectioningindex +
                ", type=" + type +
                ", finishedtime='" + finishedtime + '\'' +
                ", cover='" + cover + '\'' +
                ", allsectioncount=" + allsectioncount +
                ", acceptedsectioncount=" + acceptedsectioncount +
                ", state=" + state +
                ", previousarticleid='" + previousarticleid + '\'' +
                ", sectionlimitcount=" + sectionlimitcount +
                ", sectionlimittime=" + sectionlimittime +
                ", sectionstarttime='" + sectionstarttime + '\'' +
                ", foreword='" + foreword + '\'' +
                ", collecttime='" + collecttime + '\'' +
                ", write_type=" + write_type +
                ", liked=" + liked +
                ", collected=" + collected +
                ", articletags='" + articletags + '\'' +
                '}';
    }

    public int getSectionlimitcount() {
        return sectionlimitcount;
    }

    public void setSectionlimitcount(int sectionlimitcount) {
        this.sectionlimitcount = sectionlimitcount;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public int getCollected() {
        return collected;
    }

    public void setCollected(int collected) {
        this.collected = collected;
    }

    public String getCollecttime() {
        // Starts as "" rather than null, but the setter stores null unchanged; no fallback is
        // applied here, unlike getArticletags.
        return collecttime;
    }

    public void setCollecttime(String collecttime) {
        this.collecttime = collecttime;
    }

    /**
     * States 1 to 4 each select a status text; 4 and every other value, including the unset 0,
     * share R.string.novels_delete, so state 7 yields the same text as 4.
     */
    public int getStateTxtResId() {
        if (state == 1) {
            return R.string.novels_loading;
        } else if (state == 2) {
            return R.string.novels_complete;
        } else if (state == 3) {
            return R.string.novels_over;
        } else if (state == 4) {
            return R.string.novels_delete;
        }
        return R.string.novels_delete;
    }

    /**
     * write_type 1, 2 and 3 pick novel_shape0, novel_shape1 and novel_shape2; any other value,
     * such as 0 or 5, falls back to the same text as 1.
     */
    public int getWriteTypeResId() {
        if (write_type == 1) {
            return R.string.novel_shape0;
        } else if (write_type == 2) {
            return R.string.novel_shape1;
        } else if (write_type == 3) {
            return R.string.novel_shape2;
        }
        return R.string.novel_shape0;
    }

    /**
     * Short form of getWriteTypeResId with the same branches and the same fallback to the type-1
     * entry, so a new write type has to be added to both.
     */
    public int getWriteTypeSimpleResId() {
        if (write_type == 1) {
            return R.string.novel_shape0_simple;
        } else if (write_type == 2) {
            return R.string.novel_shape1_simple;
        } else if (write_type == 3) {
            return R.string.novel_shape2_simple;
        }
        return R.string.novel_shape0_simple;
    }

    /*
     *  state
     * 1连载中
     * 2接龙完成
     * 3完结
     * 4已经删除
     */
    public int getStateBgResId() {
        // Only states 1 and 2 get their own colour; 3, 4 and every other value share
        // novel_state_over, so here a finished and a deleted article look alike even though their
        // texts differ.
        if (state == 1) {
            return R.color.novel_state_now;
        } else if (state == 2) {
            return R.color.novel_state_end;
        } else if (state == 3) {
            return R.color.novel_state_over;
        } else if (state == 4) {
            return R.color.novel_state_over;
        }
        return R.color.novel_state_over;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLikecount() {
        return likecount;
    }

    public void setLikecount(int likecount) {
        this.likecount = likecount;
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

    public int getSectioningindex() {
        return sectioningindex;
    }

    public void setSectioningindex(int sectioningindex) {
        this.sectioningindex = sectioningindex;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFinishedtime() {
        return finishedtime;
    }

    public void setFinishedtime(String finishedtime) {
        this.finishedtime = finishedtime;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getAllsectioncount() {
        return allsectioncount;
    }

    public void setAllsectioncount(int allsectioncount) {
        this.allsectioncount = allsectioncount;
    }

    public int getAcceptedsectioncount() {
        return acceptedsectioncount;
    }

    public void setAcceptedsectioncount(int acceptedsectioncount) {
        this.acceptedsectioncount = acceptedsectioncount;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPreviousarticleid() {
        return previousarticleid;
    }

    public void setPreviousarticleid(String previousarticleid) {
        this.previousarticleid = previousarticleid;
    }

    public int getSectionlimittime() {
        return sectionlimittime;
    }

    public void setSectionlimittime(int sectionlimittime) {
        this.sectionlimittime = sectionlimittime;
    }

    public String getSectionstarttime() {
        return sectionstarttime;
    }

    public void setSectionstarttime(String sectionstarttime) {
        this.sectionstarttime = sectionstarttime;
    }

    public String getForeword() {
        return foreword;
    }

    public void setForeword(String foreword) {
        this.foreword = foreword;
    }

    /**
     * Fills every field that has a setter above except sectionlimitcount, liked, collected,
     * collecttime, write_type and articletags, which keep their defaults. With state 1 its text
     * resolves to novels_loading and its colour to novel_state_now.
     */
    public static ArticleBean getTestArticle(){
        ArticleBean article = new ArticleBean();
        article.setArticleid("1122334455");
        article.setAuthorid("aaabbbccc111");
        article.setAuthorname("铁牛");
        article.setHeader("http://www.baidu.com/test.png");
        article.setCreatetime("20171101103000");
        article.setTitle("从前有座山");
        article.setLikecount(1053);
        article.setSharedcount(100);
        article.setViews(100000);
        article.setCollectcount(200);
        article.setCommentcount(3000);
        article.setSectioningindex(11);
        article.setType(0);
        article.setFinishedtime("20171110091929");
        article.setCover("http://www.baidu.com/test.png");
        article.setAllsectioncount(100);
        article.setAcceptedsectioncount(10);
        article.setState(1);
        article.setPreviousarticleid("bbbcccddd222");
        article.setSectionlimittime(3600);
        article.setSectionstarttime("20171111142000");
        article.setForeword("这是一个有关老小和尚的故事");

        return article;
    }

    /**
     * Null unless set, since the field has no initial value; getTestArticle leaves it null.
     */
    public String getAdid() {
        return adid;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public String getAdctx() {
        return adctx;
    }

    public void setAdctx(String adctx) {
        this.adctx = adctx;
    }
}
