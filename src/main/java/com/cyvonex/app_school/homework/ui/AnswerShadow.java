/*
 * Draws a white rounded rectangle with a soft drop shadow below it. The constructors all run init,
 * which builds the shadowed paint once from dimension resources; onDraw only resizes the rectangle
 * to the current view size.
 */
package com.cyvonex.app_school.homework.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvonex.app_school.R;

/**
 * 答案阴影
 */

public class AnswerShadow extends View {
    public AnswerShadow(Context context) {
        super(context);
        init();
    }

    public AnswerShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnswerShadow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        cornerRadius = (float) getContext().getResources().getDimensionPixelOffset(R.dimen.answer_shadow_radius);
        shadowBlur = (float) getContext().getResources().getDimensionPixelOffset(R.dimen.answer_shadow_blur);
        float shadowY = (float) getContext().getResources().getDimensionPixelOffset(R.dimen.answer_shadow_ry);
        paint.setShadowLayer(shadowBlur, 0, shadowY, 0x66000000);
        // The view uses a software layer because a shadow layer on a non-text shape does not
        // render on a hardware-accelerated canvas; the paint is passed so the layer uses it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        paint.setColor(Color.WHITE);
        rect = new RectF();
    }

    private Paint paint;
    private RectF rect;
    private float shadowBlur;
    private float cornerRadius;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each edge is inset by the blur radius so the blurred shadow stays inside the view's
        // bounds, e.g. a 200×100 view with blur 10 gives a rect from (10,10) to (190,90).
        rect.left = shadowBlur;
        rect.top = shadowBlur;
        rect.bottom = getHeight() - shadowBlur;
        rect.right = getWidth() - shadowBlur;
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }
}
