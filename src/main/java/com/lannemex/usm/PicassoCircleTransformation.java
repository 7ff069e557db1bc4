/*
 * Picasso transformation that crops an image to its centred square and redraws it as a circle
 * inside a thin filled outline ring. transform returns a new bitmap and recycles the intermediate
 * bitmaps it creates, while key supplies the cache key Picasso pairs with the result.
 */
package com.lannemex.usm;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class PicassoCircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // Example: a 300x200 source gives size 200, x 50, y 0 and radius 100, so the middle
        // 200x200 square is kept.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        float radius = size / 2.0F;


        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);



        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);



        Paint outLine = new Paint();
        outLine.setAntiAlias(true);
        int color = 0xFF141C26;
        outLine.setColor(color);
        outLine.setStrokeWidth(2);
        outLine.setStyle(Paint.Style.FILL_AND_STROKE);

        // The outline circle fills the full radius first, then the image circle is drawn 2 pixels
        // smaller on top, leaving a 2 pixel ring.
        canvas.drawCircle(radius, radius, radius, outLine);
        canvas.drawCircle(radius, radius, radius-2, paint);

        squaredBitmap.recycle();
        return bitmap;
    }

    /**
     * Returns a random number as text, so each call produces a different key.
     */
    @Override
    public String key() {
        return String.valueOf(Math.random());
    }
}
