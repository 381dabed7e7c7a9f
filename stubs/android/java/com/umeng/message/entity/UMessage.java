/*
 * Stand-in for the Umeng push SDK: a push message as delivered to the UmengMessageHandler.
 */
package com.umeng.message.entity;

public class UMessage {
    public String title;
    public String text;
}
