/*
 * Draws a ring that fills clockwise from the top as wall-clock time passes. startProgress records
 * a start time and a length. onDraw computes the sweep from elapsed time and posts another
 * invalidate until the ring is full. stopProgress sets the length to -1, which makes the sweep 360
 * and ends the redraw loop.
 */
package com.cyvonex.app_school.picturebookrecord.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvonex.app_school.ad.DensityUtil;

public class CircleProgressView extends View {
    private int backgroundColor = Color.parseColor("#00000000");
    // 蓝色
    private int progressColor = Color.parseColor("#10a2e4");

    private long startTime;
    private long duration;
    private float progressWidth;

    private RectF arcBounds;
    private Paint paint;

    private Context context;

    public CircleProgressView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        paint = new Paint();
        arcBounds = new RectF();
        progressWidth = DensityUtil.dpToPx(context, 6.0F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(progressWidth);
    	/* 设置paint的　style　为　STROKE：空心 */
        paint.setStyle(Paint.Style.STROKE);

        int width = getWidth();
        int height = getHeight();
        // The stroke is centered on the arc path, so the radius is pulled in by half the stroke to
        // keep the ring inside the view. For example, 130x100 with a 10px stroke gives a radius of
        // 50 - 5 = 45 and bounds of 20..110 by 5..95.
        float radius = Math.min(width, height) / 2 - progressWidth / 2f;

        arcBounds.left = width / 2 - radius;
        arcBounds.right = width / 2 + radius;
        arcBounds.top = height / 2 - radius;
        arcBounds.bottom = height / 2 + radius;

        canvas.drawArc(arcBounds, 0, 360, false, paint);

        paint.setColor(progressColor);
        float angel = getSweepAngle();
        canvas.drawArc(arcBounds, -90, angel, false, paint);

        // The view keeps redrawing itself only while a positive duration is running and the ring
        // is not yet full.
        if (duration > 0 && angel < 360) {
            postInvalidate();
        }
    }

    private float getSweepAngle() {
        long duration = System.currentTimeMillis() - startTime;
        // Any elapsed time past the length returns a full ring; this also covers the -1 set by
        // stopProgress and the startTime of 0 before the first start.
        if (duration > this.duration) {
            return 360f;
        }
        // Uses long integer math: 2500 ms into a 10000 ms run gives 360 * 2500 / 10000 = 90
        // degrees.
        return (360 * duration) / this.duration;
    }

    public void startProgress(long duration) {
        if (duration < 0) {
            duration = 0;
        }

        this.duration = duration;
        this.startTime = System.currentTimeMillis();
        postInvalidate();
    }

    public void stopProgress() {
        this.duration = -1;
        postInvalidate();
    }

    public void setProgressWidth(int width) {
        progressWidth = width;
    }
}
