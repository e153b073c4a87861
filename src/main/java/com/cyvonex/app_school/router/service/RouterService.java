/*
 * Router provider at /service/closeWeb. Its closeWeb finishes the top activity only when it is a
 * BaseWebViewActivity and otherwise does nothing. DegradeStrategy calls it after navigating to
 * this path.
 */
package com.cyvonex.app_school.router.service;

import android.app.Activity;
import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.template.IProvider;
import com.cyvonex.app_school.base.ActivityStack;
import com.cyvonex.app_school.base.BaseWebViewActivity;

@Route(path = "/service/closeWeb")
public class RouterService implements IProvider {
    private Context mContext;


    @Override
    public void init(Context context) {
        mContext = context;
    }

    public void closeWeb() {
        // finish the top activity only if it is a web page
        Activity activity = ActivityStack.getTopActivity();
        if(activity instanceof BaseWebViewActivity){
            activity.finish();
        }
    }
}
