/*
 * An ImageView that switches between a still idle image and a frame animation while audio plays.
 * animPlaying records which of the two is showing, and setImageResources re-applies that state
 * with the new resources. setVisibility pauses and restarts a running animation when the view is
 * hidden or shown.
 */
package com.cyvonex.app_school.homework.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Audio play animation image.
 */

public class AudioPlayImage extends ImageView {

    public AudioPlayImage(Context context) {
        super(context);
    }

    public AudioPlayImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioPlayImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A value of 0 means no resource has been set yet; startAnimation does nothing while
     * playingImageRes is 0.
     */
    private int idleImageRes = 0;

    private int playingImageRes = 0;

    private AnimationDrawable animation;

    private boolean animPlaying = false;

    public boolean isAnimPlaying() {
        return animPlaying;
    }

    private void setAnimPlaying(boolean animPlaying) {
        this.animPlaying = animPlaying;
    }

    public void setImageResources(int idleImage, int playingAnim) {
        idleImageRes = idleImage;
        playingImageRes = playingAnim;
        if (isAnimPlaying()) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // animation is non-null only between startAnimation and stopAnimation, so hiding stops the
        // frames but keeps the drawable, and showing the view again restarts them.
        if (animation != null) {
            if (visibility == View.VISIBLE) {
                animation.start();
            } else {
                animation.stop();
            }
        }
    }

    public void startAnimation() {
        if (playingImageRes != 0) {
            setImageResource(playingImageRes);
            // The playing resource must inflate to an AnimationDrawable, or this cast throws
            // ClassCastException.
            animation = (AnimationDrawable) getDrawable();
            animation.start();
            setAnimPlaying(true);
        }
    }

    public void stopAnimation() {
        if (animation != null) {
            animation.stop();
            animation = null;
        }
        setImageResource(idleImageRes);
        setAnimPlaying(false);
    }
}
