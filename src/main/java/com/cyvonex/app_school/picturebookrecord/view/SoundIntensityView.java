/*
 * Bar that paints its whole area in the background color, then covers the top part with the
 * intensity color. setSoundIntensity clamps the level to 0..100 and redraws.
 */
package com.cyvonex.app_school.picturebookrecord.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SoundIntensityView extends View {
    private int backgroundColor = Color.parseColor("#ccffffff");

    // 蓝色
    private int intensityColor = Color.parseColor("#9fd9f4");

    private RectF rect;
    private Paint paint;
    private int intensity;

    public SoundIntensityView(Context context) {
        super(context);
        init();
    }

    public SoundIntensityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SoundIntensityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        rect = new RectF();
        paint = new Paint();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        rect.left = 0;
        rect.right = w;
        rect.top = 0;
        rect.bottom = h;

        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);

        // Higher intensity leaves less of the top covered: with h=46 and intensity 30, 46*70/100 =
        // 32 px of intensity color sits above 14 px of background, and at 100 nothing is covered.
        rect.bottom = (h * (100 - intensity)) /100;
        paint.setColor(intensityColor);
        canvas.drawRect(rect, paint);
    }

    public void setSoundIntensity(int intensity) {
        // Clamping keeps the computed bottom edge within 0..h.
        if (intensity < 0) {
            intensity = 0;
        } else if (intensity > 100) {
            intensity = 100;
        }

        this.intensity = intensity;
        invalidate();
    }
}
