/*
 * Holds eight private profile fields; this class declares no constructor or accessors.
 */
package com.lorsalix.coopnovels.bean;

public class UserProfile extends BaseBean{
    private String nickname;
    private String header;
    private String userid;
    private String title;
    private int level;
    private String motto;
    private int gender;
    private String createtime;
}
