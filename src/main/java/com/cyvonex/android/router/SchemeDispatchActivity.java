/*
 * Entry activity for links arriving from outside the app. It accepts only a Uri with both a host
 * and a path, adds external_access=true, and navigates with FLAG_ACTIVITY_NEW_TASK so
 * OuterVisitControlInterceptor lets it through. In every case it finishes at once and shows
 * nothing itself.
 */
package com.cyvonex.android.router;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.android.arouter.facade.Postcard;

public class SchemeDispatchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri u = getIntent().getData();
        if (u != null
                && !com.alibaba.android.arouter.utils.TextUtils.isEmpty(u.getHost())
                && !com.alibaba.android.arouter.utils.TextUtils.isEmpty(u.getPath())) {
            u = u.buildUpon().appendQueryParameter("external_access", "true").build();
            Postcard postcard = RouterManager.getInstance().buildPostcardFromUri(u);
            postcard.withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).navigation(this);
        } else {
            RouterManager.getInstance().logInfo("Uri is not correct !");
        }
        finish();
    }
}
