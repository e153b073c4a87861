/*
 * Glide bitmap transformation that cuts the centered square out of an image and paints it as a
 * filled circle on a square ARGB_8888 bitmap, reusing a pooled bitmap of that size when one is
 * available.
 */
package com.cyvonex.app_school.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class CircleCropTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
    public CircleCropTransformation(Context context) {
        super(context);
    }
    
    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool, Bitmap toTransform, int outWidth, int outHeight) {
        // The requested output size is ignored; the result's side always equals the shorter side
        // of the source.
        return circleCrop(bitmapPool, toTransform);
    }
    
    private Bitmap circleCrop(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool, Bitmap source) {
        if (source == null) {
            return null;
        }
        // For a 300x200 source: size is 200, x is 50 and y is 0, so 50 pixels are dropped from the
        // left and right.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        
        Bitmap result = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        // The pool returns null when it has no matching bitmap, so a new one is allocated.
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // A circle centered at (r, r) with radius r exactly fills the square; the shader paints
        // the squared image only inside it.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }
    
    @Override
    public String getId() {
        // Every instance returns the same id because the transformation has no parameters.
        return getClass().getName();
    }
}
