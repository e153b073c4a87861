/*
 * The first step of the evaluation guide: it inflates its own layout and reports fixed anchor,
 * fit-position and offset values that the guide library uses to place it.
 */
package com.cyvonex.app_school.picturebookinfo.guide;

import android.view.LayoutInflater;
import android.view.View;

import com.cyvonex.app_school.R;

public class EvaluationGuideStep1 implements com.blog.www.guideview.Component {
    @Override
    public View getView(LayoutInflater inflater) {
        // Inflating with a null root means the layout_* attributes on the layout's root view are
        // not applied.
        return inflater.inflate(R.layout.layout_picbook_evaluation_guide_1, null);
    }

    @Override
    public int getAnchor() {
        return 1;
    }

    @Override
    public int getFitPosition() {
        return 48;
    }

    @Override
    public int getXOffset() {
        return -10;
    }

    @Override
    public int getYOffset() {
        return -15;
    }
}
