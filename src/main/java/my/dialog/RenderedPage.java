/*
 * Records a rendered tile bitmap with the destination position and scale used to draw it, plus
 * half the excess tile size when the bitmap was shrunk.
 */
package my.dialog;

import android.graphics.Bitmap;

public class RenderedPage {
    Bitmap bitmap;
    float left, top;
    int state;
    float scaleX = 1.0f, scaleY = 1.0f;
    int offsetX, offsetY;

    public RenderedPage(Bitmap bitmap, float left, float top, float scaleX, float scaleY) {
        this.bitmap = bitmap;
        this.left = left;
        this.top = top;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * Exact float comparison of position and scale.
     */
    public boolean matchesBounds(float left, float top, float scaleX, float scaleY) {
        return this.left == left && this.top == top && this.scaleX == scaleX && this.scaleY == scaleY;
    }
}
