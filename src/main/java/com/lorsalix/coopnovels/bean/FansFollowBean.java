/*
 * Holds one user row of a fans or follows list, with plain getters and setters. Nothing is
 * validated, so missing numbers stay 0 and missing strings stay null.
 */
package com.lorsalix.coopnovels.bean;

/**
 * One entry of a fans or follows list (getuserfans, getuserstars). follow: 1 when the viewer
 * follows this user.
 */
public class FansFollowBean extends BaseBean {

    private String userid;
    private String nickname;
    private String header;
    private String motto;
    /**
     * The listed user's own fan count, 0 until set.
     */
    private int fanscount;
    /**
     * Defaults to 0, so an entry counts as not followed until the value 1 is set.
     */
    private int follow;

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

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public int getFanscount() {
        return fanscount;
    }

    public void setFanscount(int fanscount) {
        this.fanscount = fanscount;
    }

    public int getFollow() {
        return follow;
    }

    public void setFollow(int follow) {
        this.follow = follow;
    }
}
