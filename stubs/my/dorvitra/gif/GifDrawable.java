// Stand-in for the app's GIF animation decoder (a native library that does not load on the JVM):
// it holds one still frame, so an animated GIF shows its first frame.
package my.dorvitra.gif;

import android.graphics.Bitmap;

public class GifDrawable {
    private Bitmap frame;

    public GifDrawable(Bitmap frame) {
        this.frame = frame;
    }

    public Bitmap seekToFrameAndGet(int index, Bitmap reuse) {
        return frame;
    }

    public void recycle() {
        if (frame != null && !frame.isRecycled())
            frame.recycle();
        frame = null;
    }
}
