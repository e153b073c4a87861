/*
 * A ViewPager that tracks the horizontal distance of the current drag, so callers can ask which
 * way the user is sliding. onTouchEvent records the raw X at touch-down and updates the offset on
 * each move, then clears both on up or cancel. getCurSlideOrietation reads that offset.
 */
package com.cyvonex.app_school.picturebook;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

    private float downX;
    private float deltaX;

    public MyViewPager(Context context) {
        super(context);

    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The reset runs before the tracking switch, so once a finger lifts the direction reads
        // MIDDLE until the next move.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                downX = 0;
                deltaX = 0;
                break;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                break;

            case MotionEvent.ACTION_MOVE:
                // A zero start means no down was recorded, so the first move becomes the origin
                // instead of producing a delta.
                if (downX == 0) {
                    downX = event.getRawX();
                } else {
                    deltaX = event.getRawX() - downX;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public SlideDirection getCurSlideOrietation() {
        // The sign of the offset picks the direction: a down at 100 followed by a move to 160
        // gives 60, which is RIGHT.
        if (deltaX > 0) {
            return SlideDirection.RIGHT;
        }
        else if(deltaX<0){
            return SlideDirection.LEFT;
        }else{
            return SlideDirection.MIDDLE;
        }
    }

    public static enum SlideDirection {
        RIGHT, LEFT, MIDDLE
    }

}
