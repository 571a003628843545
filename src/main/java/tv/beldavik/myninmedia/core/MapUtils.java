/*
 * Draws a plain picture of a route between two coordinates into an ImageView instead of loading a
 * map. The picture is a 640×360 bitmap with the straight segment fitted inside a 40-pixel margin
 * and coloured dots at both ends. It is drawn on the caller's thread, and the optional callback
 * runs after the image is set.
 */
package tv.beldavik.myninmedia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.widget.ImageView;

import java.util.concurrent.Callable;

/**
 * Route pictures between two points.
 */
public class MapUtils {
    private static final String TAG = MapUtils.class.getSimpleName();
    private static final int WIDTH = 640;
    private static final int HEIGHT = 360;
    private static final int MARGIN = 40;

    /**
     * Draws the way from the source (blue) to the destination (red) into the image, north up, on a
     * plain background, then calls onLoaded when one is given.
     */
    public static void createImagePath(Context context, ImageView target, double srcLat, double srcLon,
                                       double desLat, double desLon, Callable<Void> onLoaded) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor("#ECEFF1"));

        // one scale for both axes, so the picture keeps the route's shape
        double spanLon = Math.abs(desLon - srcLon);
        double spanLat = Math.abs(desLat - srcLat);
        // Example: spans of 0.02° longitude and 0.01° latitude give min(560/0.02, 280/0.01) =
        // 28000 pixels per degree for both axes. The 1e-9 floor stops a zero span from dividing by
        // zero. When the two points are equal, both offsets are 0 and both dots land in the
        // centre.
        double scale = Math.min((WIDTH - 2 * MARGIN) / Math.max(spanLon, 1e-9), (HEIGHT - 2 * MARGIN) / Math.max(spanLat, 1e-9));
        double centerLon = (srcLon + desLon) / 2;
        double centerLat = (srcLat + desLat) / 2;
        float srcX = (float) (WIDTH / 2 + (srcLon - centerLon) * scale);
        // Latitude is subtracted because canvas Y grows downward while latitude grows northward.
        float srcY = (float) (HEIGHT / 2 - (srcLat - centerLat) * scale);
        float desX = (float) (WIDTH / 2 + (desLon - centerLon) * scale);
        float desY = (float) (HEIGHT / 2 - (desLat - centerLat) * scale);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(8);
        paint.setColor(Color.parseColor("#455A64"));
        // The line is drawn first so that the dots cover its ends.
        canvas.drawLine(srcX, srcY, desX, desY, paint);
        paint.setColor(Color.parseColor("#1565C0"));
        canvas.drawCircle(srcX, srcY, 16, paint);
        paint.setColor(Color.parseColor("#C62828"));
        canvas.drawCircle(desX, desY, 16, paint);

        target.setImageBitmap(bitmap);
        if (onLoaded != null) {
            try {
                // An exception from the callback is only logged, so the bitmap stays on screen.
                onLoaded.call();
            } catch (Exception e) {
                Log.d(TAG, "Error after route image: " + e, e);
            }
        }
    }
}
