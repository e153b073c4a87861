/*
 * The second step of the evaluation guide: it inflates its own layout and reports fixed anchor,
 * fit-position and offset values that differ from step one only in anchor and offsets.
 */
package com.cyvonex.app_school.picturebookinfo.guide;

import android.view.LayoutInflater;
import android.view.View;

import com.cyvonex.app_school.R;

public class EvaluationGuideStep2 implements com.blog.www.guideview.Component {
    @Override
    public View getView(LayoutInflater inflater) {
        // Inflating with a null root means the layout_* attributes on the layout's root view are
        // not applied.
        return inflater.inflate(R.layout.layout_picbook_evaluation_guide_2, null);
    }

    @Override
    public int getAnchor() {
        return 2;
    }

    @Override
    public int getFitPosition() {
        return 48;
    }

    @Override
    public int getXOffset() {
        return -30;
    }

    @Override
    public int getYOffset() {
        return -10;
    }
}
