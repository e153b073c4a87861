/*
 * Router interceptor that holds any navigation made while the main screen is not alive. It parks
 * the postcard and callback on CallbackStack and opens the home route instead. Routes whose extras
 * have bit 0x10 set pass straight through.
 */
package com.cyvonex.app_school.router.intercept;

import android.content.Context;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Interceptor;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;
import com.cyvonex.android.router.CallbackStack;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;

@Interceptor(priority = 4)
public class HomePageCheckInterceptor implements IInterceptor {

    private Context mContext;

    @Override
    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void process(Postcard postcard, InterceptorCallback callback) {
        // routes with extra flag 0x10 skip the home page check
        if ((postcard.getExtra() & 0x10) != 0) {
            callback.onContinue(postcard);
        } else {
            // Because onContinue is not called on this branch, the navigation stays parked with
            // CallbackStack instead of proceeding.
            if (!MainActivity.isAlive) {
                CallbackStack.getInstance().pushPostcard("首页拦截器", postcard, callback);
                RouterManager.getInstance().buildPostcard("/app/home").navigation();
            }else{
                callback.onContinue(postcard);
            }
        }
    }

}
