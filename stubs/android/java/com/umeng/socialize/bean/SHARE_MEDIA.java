/*
 * Stand-in for the Umeng share SDK: the platforms a share or a sign-in goes to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    QZONE,
    WEIXIN,
    WEIXIN_CIRCLE
}
