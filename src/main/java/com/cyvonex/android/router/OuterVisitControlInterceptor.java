/*
 * Lets a navigation through unless its Uri has an external_access=true query value. In that case
 * the postcard must also carry FLAG_ACTIVITY_NEW_TASK, as SchemeDispatchActivity sets, or
 * navigation is interrupted with a permission error.
 */
package com.cyvonex.android.router;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Interceptor;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;

/**
 * 拦截器：只允许外部呼起指定路由
 *
 */
@Interceptor(priority = 1)
public class OuterVisitControlInterceptor implements IInterceptor {
    @Override
    public void init(Context context) {

    }

    @Override
    public void process(Postcard postcard, InterceptorCallback callback) {
        Uri u = postcard.getUri();
        // Postcards built from a path string have no Uri and always pass.
        if (u == null) {
            callback.onContinue(postcard);
            return;
        }

        // getQueryParameters returns every value of the name, so a repeated parameter matches if
        // any value is "true".
        if (u.getQueryParameters("external_access").contains("true")) {
            if ((postcard.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) > 0) {
                callback.onContinue(postcard);
            } else {
                callback.onInterrupt(new RuntimeException("ERROR: Permission denied !"));
            }
        } else {
            callback.onContinue(postcard);
        }
    }


}
