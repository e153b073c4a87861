/*
 * Loading overlay that plays a looping frame animation while visible and stops it when hidden. The
 * animation starts as soon as the view is inflated, and from then on it follows every
 * setVisibility call. All touches are consumed, so content under the spinner cannot be tapped.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonex.app_school.R;

public class LoadingView extends RelativeLayout{

    private ImageView animationImage;
    private AnimationDrawable frameAnimation;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingView(Context context) {
        super(context);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.loading_layout, this);
        animationImage = (ImageView) findViewById(R.id.animation_iv);
        animationImage.setImageResource(R.drawable.loading_animlist);
        // The cast requires loading_animlist to be an animation-list drawable. Any other drawable
        // type throws ClassCastException here.
        frameAnimation = (AnimationDrawable) animationImage.getDrawable();
        frameAnimation.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only VISIBLE starts the frames. INVISIBLE and GONE both stop them.
        if (visibility == VISIBLE) {
            frameAnimation.start();
        } else {
            frameAnimation.stop();
        }
    }
}
