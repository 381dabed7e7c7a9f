/*
 * Stand-in for the Umeng share SDK's WeChat callback screen (the app's wxapi.WXEntryActivity
 * extends it). WeChat starts it to hand back a login or share result; the share and sign-in
 * stand-ins never go through WeChat, so there is no result to pass on and it closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        finish();
    }
}
