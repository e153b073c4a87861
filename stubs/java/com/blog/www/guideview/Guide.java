/*
 * Shows a dark mask over the decor view, with each component placed by margins under the target.
 * The components' anchor and fit position are never read here, unlike the library, which places
 * each component by them.
 */
package com.blog.www.guideview;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the guide overlay library's Guide (the library is not served): a mask over the
 * activity's window with the builder's components below the target view, until dismissed.
 */
public class Guide {

    private final GuideBuilder builder;
    private boolean checkLocationInWindow = true;
    private FrameLayout mask;

    Guide(GuideBuilder builder) {
        this.builder = builder;
    }

    /** When set, the guide is shown only if the target is laid out in the window. */
    public void setShouldCheckLocInWindow(boolean check) {
        checkLocationInWindow = check;
    }

    public void show(Activity activity) {
        View target = builder.targetView;
        if (mask != null || target == null
                || (checkLocationInWindow && (target.getWindowToken() == null || target.getWidth() == 0))) {
            return;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mask = new FrameLayout(activity);
        mask.setBackgroundColor(Color.argb(builder.alpha, 0, 0, 0));
        mask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && builder.autoDismiss) {
                    dismiss();
                }
                return !builder.outsideTouchable;
            }
        });
        int[] location = new int[2];
        target.getLocationInWindow(location);
        float density = activity.getResources().getDisplayMetrics().density;
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component component : builder.components) {
            View view = component.getView(inflater);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = location[0] + (int) (component.getXOffset() * density);
            params.topMargin = location[1] + target.getHeight() + (int) (component.getYOffset() * density);
            mask.addView(view, params);
        }
        decor.addView(mask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.listener != null) {
            builder.listener.onShown();
        }
    }

    public void dismiss() {
        if (mask == null) {
            return;
        }
        ((ViewGroup) mask.getParent()).removeView(mask);
        mask = null;
        if (builder.listener != null) {
            builder.listener.onDismiss();
        }
    }
}
