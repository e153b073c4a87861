/*
 * Draws a crown bitmap scaled to the view. While animating, it draws a lit crown and sweeps a
 * light bitmap diagonally up and right across it. The light is composited with SRC_ATOP inside an
 * offscreen layer, so it shows only over the crown's own pixels. Each frame places the light from
 * the time elapsed since startTime, restarts the sweep once duration has passed, and asks for
 * another draw. setAnimating switches between the still and animated modes.
 */
package com.cyvonex.app_school.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cyvonex.app_school.R;

public class CrownImageView extends View{
    private PorterDuffXfermode xfermode;
    private  Bitmap             crownLightBitmap;
    private  Bitmap             crownBitmap;
    private  Bitmap             lightBitmap;
    private  Rect               bounds;
    private int viewWidth;
    private int viewHeight;
    private Paint paint;
    private long duration;
    private long startTime;
    private boolean animating;
    private Context context;
    private Rect lightRect;
    private int lightLeft;
    private int lightRight;
    private int lightTop;
    private int lightBottom;
    private int lightWidthRange;
    private int lightHeightRange;

    public CrownImageView(Context context) {
        super(context);
        this.context = context;
        initResources();
    }

    public CrownImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initResources();
    }

    public CrownImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initResources();
    }

    /**
     * Uses the spec sizes, not the measured dimensions. Each sweep range is 2.5 times the size,
     * for example 200 + 300 = 500 for a width of 200. Every measure pass also moves the light back
     * to its start.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        lightWidthRange = viewWidth + (viewWidth*3/2);
        lightHeightRange = viewHeight + (viewHeight*3/2);
        bounds = new Rect(0, 0, viewWidth ,viewHeight);
        resetLightRect();
    }

    /**
     * The start rectangle is one view in size, shifted half a view left and half a view down. For
     * a 200x100 view it spans left -100, top 50, right 100 and bottom 150.
     */
    private void resetLightRect() {
        lightLeft   = -viewWidth / 2;
        lightTop    = viewHeight / 2;
        lightRight  = viewWidth / 2;
        lightBottom = viewHeight * 3 / 2;
    }

    private void initResources() {
        xfermode   = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        crownLightBitmap = decodeBitmap(R.drawable.crown_light);
        crownBitmap = decodeBitmap(R.drawable.crown);
        lightBitmap = decodeBitmap(R.drawable.light_up);
        paint      = new Paint();
    }

    private Bitmap decodeBitmap(int drawable) {
        return BitmapFactory.decodeResource(context.getResources(), drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // The offscreen layer makes SRC_ATOP blend only with the crown drawn into this layer, not
        // with whatever lies behind the view. restore merges the layer back.
        canvas.saveLayer(0, 0, viewWidth, viewHeight, null, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        if (!animating) {
            canvas.drawBitmap(crownBitmap, null, bounds, paint);
            canvas.restore();
        }else {
            canvas.drawBitmap(crownLightBitmap, null, bounds, paint);
            paint.setXfermode(xfermode);
            lightRect = new Rect(lightLeft, lightTop, lightRight, lightBottom);
            canvas.drawBitmap(lightBitmap, null, lightRect, paint);
            paint.setXfermode(null);
            canvas.restore();

            long                     diff     = System.currentTimeMillis() - startTime;
            // A duration of 0 leaves the light still at its start position and asks for no further
            // frames.
            if (duration > 0){
                if (diff < duration) {
                    // The light moves linearly right and up. Halfway through the sweep of a
                    // 200x100 view, left is -100 + 250 = 150 and top is 50 - 125 = -75.
                    lightLeft   = (-viewWidth / 2) + (int)(lightWidthRange*diff/duration);
                    lightTop    = (viewHeight / 2) - (int)((lightHeightRange*diff)/duration);
                    lightRight  = (viewWidth / 2) + (int)(lightWidthRange*diff/duration);
                    lightBottom = (viewHeight * 3 / 2) - (int)((diff*lightHeightRange)/duration);
                    postInvalidate();
                }else {
                    // Once the sweep ends, the clock restarts and the rectangle returns to its
                    // start for the next frame.
                    startTime = System.currentTimeMillis();
                    resetLightRect();

                }
                postInvalidate();
            }
        }

    }

    /**
     * A negative duration is clamped to 0. startTime is reset, so each call restarts the sweep
     * from its beginning.
     */
    public void animate(long duration) {
        this.duration = (duration < 0 ? 0 : duration);
        startTime = System.currentTimeMillis();
        postInvalidate();
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        // Turning animation on always uses a 1000 ms sweep. Turning it off only redraws the still
        // crown.
        if (animating){
            animate(1000);
        }else {
            postInvalidate();
        }

    }


}
