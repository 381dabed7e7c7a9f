/*
 * Holds the id, nickname and header of one suggested user, each with a plain getter and setter.
 * Unset fields stay null.
 */
package com.lorsalix.coopnovels.bean;

/**
 * A user suggested to follow (the "unstars" list of getstarsdynamic).
 */
public class RecommendUser extends BaseBean {

    private String userid;
    private String nickname;
    private String header;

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
}
