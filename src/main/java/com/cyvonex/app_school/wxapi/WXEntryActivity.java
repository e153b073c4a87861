/*
 * Receives results that WeChat sends back to the app. Each incoming intent is passed to the shared
 * event handler in ShareUtils, and the activity finishes itself in onStart, so it never stays on
 * screen.
 */
package com.cyvonex.app_school.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.share.ShareUtils;

/**
 * 接收微信返回的信息
 */
public class WXEntryActivity extends BaseActivity {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument turns signature checking off. A new client is built for every intent
        // rather than reused.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(getIntent(), ShareUtils.wxEventHandler);
    }

    @Override
    protected void onStart() {
        super.onStart();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to an instance that already exists is handled the same way as the
        // one that launched it.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(intent, ShareUtils.wxEventHandler);
    }
}
