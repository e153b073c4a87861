/*
 * Draws a ring-shaped progress indicator. A faint full circle is the track, and an arc fills
 * clockwise from the top over a given number of milliseconds, measured by wall-clock time.
 * startProgress records the start time; while it is non-negative, onDraw keeps posting
 * invalidations, so the view redraws every frame, even after the arc reaches 360 degrees, until
 * stopProgress sets it back to -1.
 */
package com.cyvonex.app_school.homework.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvonex.config.Logger;
import com.cyvonex.app_school.R;

/**
 * 用于展示录音时长的进度条，显示为环形
 */
public class RecordPlayCircle extends View {

    private Paint bgPaint;
    private Paint progressPaint;
    private RectF arcRect;
    private long startTime = -1;
    private long duration = 0;
    private float outerRadius;
    private float innerRadius;
    private float arcRadius;
    private float strokeWidth;

    public RecordPlayCircle(Context context) {
        super(context);
        initPaints(context);
    }

    public RecordPlayCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public RecordPlayCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void initPaints(Context ctx) {
        outerRadius = ctx.getResources().getDimensionPixelOffset(R.dimen.follow_read_button_bound) / 2.0f;
        innerRadius = ctx.getResources().getDimensionPixelOffset(R.dimen.follow_read_button_size) / 2.0f;
        // The ring's thickness is the gap between the two radii, and the stroke is centred on it.
        // For example, with a 100px bound and an 80px size: outer 50, inner 40, stroke 10, arc
        // radius 45.
        strokeWidth = outerRadius - innerRadius;
        arcRadius = innerRadius + strokeWidth / 2f;

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(0x5015b6ff);
        bgPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(0xa010a2e4);
        progressPaint.setStrokeWidth(strokeWidth);

        arcRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.debug("RecordPlayCircle", "onDraw(): " + startTime );

        // The arc bounds are inset by half the stroke width, so the thick stroke stays inside the
        // view's edges.
        arcRect.top = strokeWidth / 2f;
        arcRect.left = strokeWidth / 2f;
        arcRect.right = getWidth() - strokeWidth / 2f;
        arcRect.bottom = getHeight() - strokeWidth / 2f;
        canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, arcRadius, bgPaint);
        canvas.save();
        // drawArc measures angle 0 from the three o'clock position, so rotating by -90 degrees
        // makes the progress begin at twelve o'clock.
        canvas.rotate(-90, getWidth() / 2.0f, getHeight() / 2.0f);
        if(startTime >= 0) {
            canvas.drawArc(arcRect, 0, getDegree(), false, progressPaint);
        }
        canvas.restore();

        // Keeps requesting frames while progress is active, because the sweep angle depends on the
        // current time rather than on a stored value.
        if(startTime >= 0) {
            postInvalidate();
        }
    }

    private float getDegree() {
        long now = System.currentTimeMillis();
        // With a 2000ms duration and 500ms elapsed, the sweep is 0.25 × 360 = 90 degrees. A
        // duration of 0 always takes the else branch, giving a full circle at once.
        if (now - startTime < duration) {
            return ((float) (now - startTime) / duration) * 360;
        } else {
            return 360f;
        }
    }

    public void startProgress(long duration) {
        // A negative duration is clamped to 0, which makes getDegree return a full 360-degree
        // sweep immediately.
        if (duration < 0) {
            this.duration = 0;
        } else {
            this.duration = duration;
        }
        startTime = System.currentTimeMillis();
        postInvalidate();
    }

    public void stopProgress() {
        startTime = -1;
        postInvalidate();
    }
}
