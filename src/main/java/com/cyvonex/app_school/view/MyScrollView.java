/*
 * ScrollView that reports each change of scroll position to a single registered listener, after
 * the base class has handled the change.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private OnScrollChangeListener scrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener. Passing null stops the callbacks.
     */
    public void setOnScrollChangeListener(OnScrollChangeListener scrollChangeListener) {
        this.scrollListener = scrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener set, the view scrolls as a plain ScrollView.
        if (scrollListener != null) {
            scrollListener.onScroll(this, x, y, oldx, oldy);
        }
    }

    public interface OnScrollChangeListener {
        /**
         * Receives the new and previous scroll offsets in pixels, exactly as passed to
         * onScrollChanged.
         */
        void onScroll(MyScrollView scrollView, int scrollX, int scrollY, int oldx, int oldy);
    }
}
