/*
 * Defines the contract for page-based image content and three value holders that pass through it.
 * ImageFrame carries one decoded bitmap or animated GIF with its size, quality, delay and loop
 * count. FrameRequest holds a current frame, an optional next frame and the page positions a fill
 * produced, and resets or recycles any frame it replaces. TrimInfo records crop edges and an
 * output size. Implementations answer page queries, decode a frame for a ContentPage and populate
 * a FrameRequest in fillRequest.
 */
package my.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import my.dorvitra.gif.GifDrawable;

public interface ImageSource {
    class ImageFrame {
        /**
         * The defaults of quality 99 and one loop are also what reset restores, so a reset frame
         * matches a freshly built one apart from path, sequence and tag.
         */
        int quality = 99;
        Bitmap bitmap;
        int delay;
        int loops = 1;
        int width;
        int height;
        int decodeCount;
        long startTime;
        long lastUpdate;
        int sequence;
        String path;
        long lastTime;
        int frameIndex;
        boolean recycled;
        GifDrawable gif;
        String tag;

        /**
         * Marks when playback begins using uptime, which wall-clock changes do not affect, and
         * rewinds to the first frame.
         */
        public void start() {
            startTime = SystemClock.uptimeMillis();
            frameIndex = 0;
        }

        public ImageFrame(Bitmap bitmap, int quality, int width, int height, String path) {
            this.bitmap = bitmap;
            this.quality = quality;
            this.width = width;
            this.height = height;
            this.path = path;
        }

        /**
         * Width and height are read from the bitmap, so bitmap must not be null here.
         */
        public ImageFrame(Bitmap bitmap, int quality, String path) {
            this.bitmap = bitmap;
            this.quality = quality;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            this.path = path;
        }

        public ImageFrame(int w, int h, String path) {
            this.width = w;
            this.height = h;
            this.path = path;
        }

        public ImageFrame() {

        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Clears the frame for reuse. The GIF drawable is recycled and dropped, but the bitmap
         * reference is only nulled, not recycled. Path, sequence and tag are kept.
         */
        public void reset() {
            bitmap = null;
            width = height = 0;
            quality = 99;
            delay = decodeCount = frameIndex = 0;
            startTime = lastUpdate = lastTime = 0;
            if (gif != null) {
                gif.recycle();
                gif = null;
            }
            loops = 1;
            recycled = false;
        }

        /**
         * Both Lollipop or later and more than one loop are required, so with the default of one
         * loop a frame never counts as animated.
         */
        public boolean isAnimated() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && loops > 1;
        }

        public String toString() {
            return width + "X" + height + ":" + sequence;
        }
    }

    class FrameRequest {
        int index;
        ContentPage position;
        ContentPage targetPosition;
        ContentPage headPosition;
        ImageFrame frame;
        ImageFrame nextFrame;
        ContentPage tailPosition;
        boolean loaded;
        boolean ready;

        /**
         * Rebinds the request to a new index and position. The held frame is reset but kept as an
         * object for reuse. A negative index leaves the loaded and ready flags as they were.
         */
        public void initRequest(int index, ContentPage position) {
            this.index = index;
            this.position = position;
            if (this.frame != null)
                this.frame.reset();
            this.targetPosition = null;
            this.tailPosition = this.headPosition = null;
            if (index >= 0)
                this.ready = this.loaded = false;
        }

        void setZoom(float zoom) {

        }

        /**
         * Resets whichever frames were held, installs the new pair and marks the request loaded
         * but not ready. limit becomes the tail position and boundary the head position.
         */
        public void setFrames(ImageFrame frame, ImageFrame nextFrame, ContentPage target, ContentPage limit, ContentPage boundary) {
            if (this.frame != null)
                this.frame.reset();
            if (this.nextFrame != null)
                this.nextFrame.reset();
            this.frame = frame;
            this.nextFrame = nextFrame;
            this.targetPosition = target;
            this.loaded = true;
            this.tailPosition = limit;
            this.headPosition = boundary;
            this.ready = false;
        }
        /**
         * Installs a single frame and substitutes an empty ImageFrame for null, so frame is never
         * null afterwards. nextFrame and the head position are left untouched, loaded becomes
         * false and ready follows last.
         */
        public void setFrame(ImageFrame frame, ContentPage target, ContentPage limit, boolean last) {
            if (this.frame != null)
                this.frame.reset();
            this.frame = frame == null? new ImageFrame() : frame;
            this.targetPosition = target;
            this.tailPosition = limit;
            this.loaded = false;
            this.ready = last;
        }

        /**
         * Drops every frame and position. With recycle true, each bitmap is first handed back to
         * BitmapLoader with its frame's quality, then the frame is reset.
         */
        public void clear(boolean recycle) {
            this.position = null;
            if (this.frame != null) {
                if (recycle)
                    BitmapLoader.recycleBitmap(frame.getBitmap(), this.frame.quality);
                this.frame.reset();
                this.frame = null;
            }
            if (this.nextFrame != null) {
                if (recycle)
                    BitmapLoader.recycleBitmap(nextFrame.getBitmap(), this.nextFrame.quality);
                this.nextFrame.reset();
                this.nextFrame = null;
            }
            this.targetPosition = this.tailPosition = this.headPosition = null;
            this.loaded = this.ready = false;
        }

        public String toString() {
            return index + ",(" + position + ")";
        }
    }

    class TrimInfo {
        int top;
        int left;
        int bottom;
        int right;
        int outWidth;
        int outHeight;

        public TrimInfo(int left, int top, int right, int bottom, int w, int h) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            outWidth = w;
            outHeight = h;
        }

        public String toString() {
            return "TrimInfo(" + left + "," + top + "," + right + "," + bottom + "," + outWidth + "," + outHeight + ")";
        }

    }

    int indexOf(ContentPage p);
    Uri getUri();
    ImageFrame decodeFrame(ContentPage p, int w, int h, int q);
    ContentPage positionAt(int p);
    void setSize(int w, int h);
    void fillRequest(FrameRequest r, int w, int h, int q);
    int getPageCount();
    String getPageTitle(ContentPage p);
    ContentPage copyPosition(int index);
    String getProgress();
    ImageFrame getFrameInfo(ContentPage p);

    void close();
    ImageFrame getPreview(ContentPage p);
    boolean isBusy();
    boolean isReady();
    interface IntCombiner {
        int combine(int a, int b);
    }
    ImageSource getDelegate();
    int getLoadedCount();
    int getContentType();
    Context getContext();
    String getName();
    int getTotalCount();
    int size();

}
