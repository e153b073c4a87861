/*
 * Glide bitmap transformation that redraws an image at its own size inside a rectangle with
 * rounded corners, leaving the corner areas unpainted. The radius is given in dp and turned into
 * pixels once, using the system display density rather than the passed context's resources.
 */
package com.cyvonex.app_school.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundedCornersTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
    
    /**
     * Corner radius in pixels; both the drawing and the cache id read it.
     */
    private float cornerRadius = 0;
    
    public RoundedCornersTransformation(Context context, int radius) {
        super(context);
        // For example, radius 4 at density 3.0 gives 12 pixels. The value is stored in a field
        // of this instance.
        cornerRadius = Resources.getSystem().getDisplayMetrics().density * radius;
    }
    
    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool, Bitmap source, int outWidth, int outHeight) {
        return roundCorners(bitmapPool, source);
    }
    
    private Bitmap roundCorners(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool, Bitmap source) {
        if (source == null) {
            return null;
        }
        
        // The output keeps the source dimensions; the requested outWidth and outHeight are not
        // used.
        Bitmap result = bitmapPool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }
        
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // The shader paints the source only inside the rounded rectangle, so pixels outside the
        // corner arcs are not drawn.
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), cornerRadius, cornerRadius, paint);
        return result;
    }
    
    @Override
    public String getId() {
        // The id includes the rounded pixel radius, so different radii get different ids; a
        // 12-pixel radius appends 12 to the class name.
        return getClass().getName() + Math.round(cornerRadius);
    }
}
