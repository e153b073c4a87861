/*
 * RelativeLayout that calls a registered SoftKeyboardListener after every layout pass, so a screen
 * can re-check its geometry each time the view is laid out.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutView extends RelativeLayout {

    private SoftKeyboardListener keyboardListener;

    public RelativeLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The callback runs after super.onLayout, so children already have their new positions.
        // With no listener set, layout proceeds unchanged.
        super.onLayout(changed, l, t, r, b);
        if (keyboardListener != null) {
            keyboardListener.onLayoutChanged();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setSoftKeyboardListener(SoftKeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    /**
     * Single callback with no arguments, so implementers must read any sizes or positions they
     * need themselves.
     */
    public interface SoftKeyboardListener {
        void onLayoutChanged();
    }
}
