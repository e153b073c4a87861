package com.cyvonex.app_school.picturebookinfo.guide;

import android.view.LayoutInflater;
import android.view.View;

import com.cyvonex.app_school.R;

public class EvaluationGuideStep2 implements com.blog.www.guideview.c_2 {
    @Override
    public View a(LayoutInflater inflater) {
        // As in step one, there is no parent, so the root layout params of this layout are
        // ignored.
        return inflater.inflate(R.layout.layout_picbook_evaluation_guide_2, null);
    }

    @Override
    public int a() {
        return 2;
    }

    @Override
    public int b() {
        return 48;
    }

    @Override
    public int c() {
        return -30;
    }

    @Override
    public int d() {
        return -10;
    }
}
