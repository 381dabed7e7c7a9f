/*
 * Holds the fields of one home banner, with a getter and setter for each. Nothing is checked, so
 * any objecttype value, including the unset 0, is stored as given.
 */
package com.lorsalix.coopnovels.bean;

/**
 * One home banner (getbannerinfo). objecttype 1: objectid is an article id; 2: objectid is a
 * web address.
 */
public class BannerItem extends BaseBean {

    private String cover;
    private String title;
    private int objecttype;
    /**
     * Kept as text because it carries either kind of target.
     */
    private String objectid;

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getObjecttype() {
        return objecttype;
    }

    public void setObjecttype(int objecttype) {
        this.objecttype = objecttype;
    }

    public String getObjectid() {
        return objectid;
    }

    public void setObjectid(String objectid) {
        this.objectid = objectid;
    }
}
