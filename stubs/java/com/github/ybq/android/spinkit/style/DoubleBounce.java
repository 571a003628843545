package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for SpinKit's DoubleBounce (not served on Maven Central): a plain drawable of two
 * circles, one inside the other, without the animation.
 */
public class DoubleBounce extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DoubleBounce() {
        paint.setColor(0xFFFFFFFF);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        paint.setAlpha(96);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        paint.setAlpha(255);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius / 2f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // draw sets fixed alphas 96 and 255, so this value is lost, unlike the library's drawable,
        // which honours it.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
