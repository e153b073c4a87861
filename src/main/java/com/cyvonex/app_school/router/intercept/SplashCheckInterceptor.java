/*
 * Interceptor that holds navigations until the splash screen has launched. It parks the postcard
 * and callback on CallbackStack and opens the splash route; once SplashActivity.launched is true
 * it lets them continue. Routes with extras bit 1 set skip the check.
 */
package com.cyvonex.app_school.router.intercept;

import android.content.Context;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Interceptor;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;
import com.cyvonex.android.router.CallbackStack;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.config.Logger;

@Interceptor(priority = 2)
public class SplashCheckInterceptor implements IInterceptor {

    private Context mContext;

    @Override
    public void process(Postcard postcard, InterceptorCallback callback) {
        Logger.debug("jdoe", "SplashCheckInterceptor   process");
        // routes with extra flag 1 skip the splash check
        if ((postcard.getExtra() & 1) != 0) {
            callback.onContinue(postcard);
        } else {
            if (!SplashActivity.launched) {
                CallbackStack.getInstance().pushPostcard("app启动拦截器", postcard, callback);
                Logger.debug("jdoe", "SplashCheckInterceptor   process  postcard.getPath():  " + postcard.getPath());
                RouterManager.getInstance().buildPostcard("/app/splash").navigation();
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
