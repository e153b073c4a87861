/*
 * Host screen operations the session presenter calls: error and loading states, the type label and
 * progress, the fragment manager used to swap question fragments, and adding the result overlay.
 */
package com.cyvonex.app_school.homework.contract;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvonex.app_school.mvp.BaseView;

public interface HomeworkView extends BaseView {

    void showNetError();

    void showServerError();

    void showLoading();

    void setTypeName(String typeName);

    void setProgress(int index, int total);

    void onQuestionReady();

    FragmentManager getSupportFragmentManager2();

    void addView(View v, RelativeLayout.LayoutParams params);
}
