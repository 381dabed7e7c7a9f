/*
 * Stand-in for the Umeng push SDK: the outcome of PushAgent.register (the device token, or an
 * error code and message).
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
