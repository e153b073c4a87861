/*
 * Short-lived screen that shares one link to QQ or Qzone. onCreate reads the share fields from
 * intent extras and starts the chosen share through the Tencent SDK. onActivityResult hands the
 * SDK result to ShareUtils.qqListener and finishes. Any other share type finishes at once.
 */
package com.cyvonex.app_school.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.cyvonex.app_school.base.BaseActivity;

import java.util.ArrayList;

public class QQShareActivity extends BaseActivity {
    private Tencent tencent;
    private IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            Log.d("QQShareActivity", "onComplete " + response);
        }

        @Override
        public void onError(UiError e) {
            Log.d("QQShareActivity", "onError " + e);
        }

        @Override
        public void onCancel() {
            Log.d("QQShareActivity", "onCancel ");
        }
    };
    private int shareType;
    private String title;
    private String desc;
    private String imageUrl;
    private String targetUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

        Intent intent = getIntent();

        // 0 shares to QQ and 1 to Qzone; a missing extra gives -1, which finishes without sharing.
        shareType = intent.getIntExtra("shareTo", -1);
        title = intent.getStringExtra("title");
        desc = intent.getStringExtra("desc");
        imageUrl = intent.getStringExtra("img");
        // A missing image becomes empty, which shareToQzone later replaces with a default icon.
        if (imageUrl == null) {
            imageUrl = "";
        }
        targetUrl = intent.getStringExtra("taret");

        if (shareType == 0) {
            shareToQQ();
        } else if (shareType == 1) {
            shareToQzone();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("QQShareActivity", "onActivityResult ");
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the SDK, which reports to ShareUtils.qqListener; the activity then
        // finishes whatever the outcome.
        Tencent.onActivityResultData(requestCode, resultCode, data, ShareUtils.qqListener);
        finish();
    }

    private void shareToQQ() {
        final Bundle params = new Bundle();
        params.putString("targetUrl", targetUrl);
        params.putString("title", title);
        params.putString("imageUrl", imageUrl);
        params.putString("summary", desc);
        params.putInt("req_type", 1);
        tencent.shareToQQ(QQShareActivity.this, params, ShareUtils.qqListener);
    }

    private void shareToQzone() {
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", targetUrl);

        // Qzone takes images as a list, so the single url is wrapped in one; an empty url is
        // swapped for a default icon first.
        ArrayList<String> urls = new ArrayList<>();
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = "http://static.example/img/icon_120.png";
        }
        urls.add(imageUrl);
        params.putStringArrayList("imageUrl", urls);
        tencent.shareToQzone(QQShareActivity.this, params, ShareUtils.qqListener);
    }
}
