// Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage), whose filters render through OpenGL ES,
// which the JVM and Robolectric lack: the filter set on it is applied to the bitmap's pixels in
// software instead.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {
    private GPUImageFilter filter;

    public GPUImage(Context context) {
    }

    /**
     * The software filters need no OpenGL ES 2.0, so they are always available.
     */
    public static boolean supportsOpenGLES2(Context context) {
        return true;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * A new bitmap with the filter applied; the source is recycled when recycle is set.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        if (filter != null)
            pixels = filter.filterPixels(pixels, w, h);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        if (recycle)
            bitmap.recycle();
        return result;
    }

    public void deleteImage() {
    }

    public void requestRender() {
    }
}
