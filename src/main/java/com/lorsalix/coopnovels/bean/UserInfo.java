/*
 * Holds one user's profile, with a getter and setter per field. The only derived value is the
 * gender label, which maps gender to a string resource from R. Being Serializable through
 * BaseBean, the object can be passed between screens, and the setters take any value without
 * checks.
 */
package com.lorsalix.coopnovels.bean;

import com.lorsalix.coopnovels.R;

/**
 * A user's profile as the server sends it (umenglogin, getselfinfo, getuserinfo). It is also kept
 * as JSON in prefs "cacheUserInfo". gender: 1 male, 2 female. follow: 1 when the viewer follows
 * this user.
 */
public class UserInfo extends BaseBean {

    private String userid;
    private String nickname;
    private String header;
    private int gender;
    /**
     * Kept as text; no date format is checked here.
     */
    private String birthday;
    private String address;
    private String motto;
    /**
     * score, starscount and fanscount are plain ints that stay 0 until set; nothing in this class
     * changes them.
     */
    private int score;
    private int starscount;
    private int fanscount;
    /**
     * Defaults to 0, which reads as not followed until 1 is set.
     */
    private int follow;

    /**
     * Only 1 gives the male label; every other value gives the female one.
     */
    public int getGenderResId() {
        // Example: a profile whose gender was never set holds 0, so this returns
        // R.string.user_sex2, the same as gender 2.
        if (gender == 1) {
            return R.string.user_sex1;
        }
        return R.string.user_sex2;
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

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getStarscount() {
        return starscount;
    }

    public void setStarscount(int starscount) {
        this.starscount = starscount;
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
