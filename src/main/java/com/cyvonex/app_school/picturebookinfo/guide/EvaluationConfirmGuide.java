/*
 * A guide-view component that shows a single confirm image placed by fixed anchor, fit-position
 * and offset values. Taps on that image are forwarded to an optional listener given through
 * setClickListener.
 */
package com.cyvonex.app_school.picturebookinfo.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.cyvonex.app_school.R;

public class EvaluationConfirmGuide implements com.blog.www.guideview.Component {

    @Override
    public View getView(LayoutInflater inflater) {
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setImageResource(R.drawable.guide_picbook_evaluation_comfirm);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so setClickListener may be called after
                // getView has built the image; with no listener set, taps do nothing.
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });
        return imageView;
    }

    @Override
    public int getAnchor() {
        return 7;
    }

    @Override
    public int getFitPosition() {
        return 0;
    }

    @Override
    public int getXOffset() {
        return 62;
    }

    @Override
    public int getYOffset() {
        return -44;
    }

    private View.OnClickListener clickListener;

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
