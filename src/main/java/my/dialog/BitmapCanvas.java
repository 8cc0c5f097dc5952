package my.dialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// bitmap-backed canvas; bitmaps are reused through a shared pool of soft references
public class BitmapCanvas {
    /**
     * Soft references let the collector reclaim pooled bitmaps under memory pressure; cleared
     * entries stay in the list and are skipped when searching.
     */
    private static List<SoftReference<Bitmap>> pool =
            Collections.synchronizedList(new ArrayList<SoftReference<Bitmap>>());

    boolean pending;
    Bitmap bitmap;
    Canvas canvas;
    int alpha;

    // reuse a pooled bitmap of the same size or create a new one
    BitmapCanvas(int width, int height, int alpha) {
        this.alpha = alpha;
        bitmap = obtainBitmap(width, height);
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        canvas = new Canvas(bitmap);
    }

    private static Bitmap obtainBitmap(int width, int height) {
        // A synchronized list still needs manual locking while it is iterated.
        synchronized (pool) {
            for (Iterator<SoftReference<Bitmap>> iterator = pool.iterator();
                 iterator.hasNext();) {
                Bitmap bitmap = iterator.next().get();
                // Only width and height must match; the bitmap config is not compared.
                if (bitmap != null && bitmap.getWidth() == width
                        && bitmap.getHeight() == height) {
                    // Removing the entry keeps two canvases from sharing a bitmap.
                    iterator.remove();
                    return bitmap;
                }
            }
        }
        return null;
    }

    // return a bitmap to the pool for later reuse
    static void recycle(Bitmap bmp) {
        // A bitmap must not be recycled while still drawn on or added twice, or two canvases could
        // receive the same one.
        if (bmp != null)
            pool.add(new SoftReference<>(bmp));
    }

    void resetDrawn() {
        pending = false;
    }
}
