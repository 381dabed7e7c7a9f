package com.lorsalix.coopnovels.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * <p><b>ClassName:</b>WXEntryActivity 继wx回调的activity</p>
 */
public class WXEntryActivity extends WXCallbackActivity {
}
