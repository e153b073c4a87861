/*
 * Holds the view that a presenter drives, set once by the constructor and set to null by
 * detachView, so subclasses must expect a null view after detaching. getContext always returns the
 * application instance.
 */
package com.cyvonex.app_school.mvp;

import android.content.Context;

import com.cyvonex.app_school.base.BaseApplication;

public abstract class BasePresenter<T extends BaseView> {
    protected T view;
    private Context context;

    public Context getContext() {
        context = BaseApplication.getInstance();
        return context;
    }

    public BasePresenter(T view) {
        setView(view);
    }

    private void setView(T view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }
}
