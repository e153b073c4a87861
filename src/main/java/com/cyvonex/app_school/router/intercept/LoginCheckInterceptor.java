/*
 * Interceptor that lets a navigation continue only when LoginManager holds a non-empty access
 * token. Otherwise it parks the postcard and callback on CallbackStack and opens the login route.
 * Routes whose extras have bit 8 set skip the check, for example ShareActivity with extras 24 (8 |
 * 0x10).
 */
package com.cyvonex.app_school.router.intercept;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Interceptor;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;
import com.cyvonex.android.router.CallbackStack;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.config.Logger;

@Interceptor(priority = 3)
public class LoginCheckInterceptor implements IInterceptor {

    private Context mContext;

    @Override
    public void process(Postcard postcard, InterceptorCallback callback) {
        Logger.debug("jdoe", "LoginCheckInterceptor   process ");
        // routes with extra flag 8 skip the login check
        if ((postcard.getExtra() & 8) != 0) {
            callback.onContinue(postcard);
        } else {
            // Uses the context stored by init; an empty or missing token counts as logged out.
            if (TextUtils.isEmpty(LoginManager.getInstance(mContext).getAccessToken())) {
                CallbackStack.getInstance().pushPostcard("登录拦截器", postcard, callback);
                RouterManager.getInstance().buildPostcard("/user/login").navigation();
            }else{
                callback.onContinue(postcard);
            }
        }
    }

    @Override
    public void init(Context context) {
        mContext = context;
    }
}
