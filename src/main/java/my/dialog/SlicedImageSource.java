/*
 * Splits each tall page of a wrapped BitmapLoader into consecutive slices no taller than twice the
 * page width, and exposes those slices as pages of an ImageSource. The constructor walks every
 * source page once, showing progress, and fills a map from slice number to source position and
 * slice offset. decodeFrame decodes the whole source page into a cached frame and crops the
 * requested slice from it, reusing a pooled bitmap where the platform allows. Many other queries
 * pass straight through to the wrapped loader.
 */
package my.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;

import neo.maruglobal.R;

public class SlicedImageSource implements ImageSource {
    /**
     * Keys are global slice numbers starting at 0, and each value names its source position and
     * its slice offset within that page.
     */
    HashMap<Integer, Slice> slices;
    BitmapLoader source;
    /**
     * Holds the full decoded source page for cachedSlice. It is recycled when a different slice
     * number is decoded, and on close.
     */
    ImageFrame cachedFrame;
    Slice cachedSlice;
    /**
     * Stays -1 until getTotalCount first computes a nonzero slice count.
     */
    int cachedTotal;
    int count;

    public SlicedImageSource(BitmapLoader source) {
        this.slices = new HashMap<>();
        this.source = source;
        this.cachedTotal = -1;
        this.count = this.countSlices(source.size(), true);
    }

    /**
     * Counts slices over source pages 0 to pageCount-1. A page is split only when its height
     * exceeds twice its width, into ceiling(height / (2*width)) slices. For a 400x1700 page,
     * 1700/800 is 2 with remainder 100, giving 3 slices. Only with saveResult does it show
     * percentage progress and record slices in the map, so calls with false count without changing
     * state.
     */
    public int countSlices(int pageCount, boolean saveResult) {
        String msg = this.source.getContext().getString(R.string.analyzing);
        int count = 0;
        for (int i = 0; i < pageCount; i++) {
            if (saveResult)
                this.source.showMessage(msg + (i + 1) * 100 / pageCount + "%");
            ContentPage pos = this.source.positionAt(i);
            ImageFrame info = this.source.getFrameInfo(pos);
            int h = info.height;
            int w = info.width;
            if (h > 2 * w) {
                int scnt = h / (w * 2);
                if (h % (w * 2) > 0)
                    scnt += 1;
                for (int j = 0; j < scnt; j++) {
                    if (saveResult)
                        this.slices.put(count, new Slice(pos, j, count));
                    count++;
                }
            } else {
                if (saveResult)
                    this.slices.put(count, new Slice(pos, 0, count));
                count++;
            }
        }
        return count;
    }

    class Slice {
        int sliceIndex;
        ContentPage position;
        int pageIndex;

        /**
         * pageIndex receives the global slice number, not the index of the source page.
         */
        Slice(ContentPage position, int sliceIndex, int pageIndex) {
            this.position = position;
            this.sliceIndex = sliceIndex;
            this.pageIndex = pageIndex;
        }

        public String toString() {
            return position + "," + sliceIndex;
        }
    }

    @Override
    public int indexOf(ContentPage position) {
        return position.index;
    }

    @Override
    public Uri getUri() {
        return this.source.getUri();
    }

    /**
     * The cache is reused only when the same slice number is requested again. Otherwise the
     * previous page bitmap is recycled and the slice's whole source page is decoded afresh at w by
     * h.
     */
    @Override
    public ImageFrame decodeFrame(ContentPage position, int w, int h, int q) {
        if (this.cachedFrame == null || this.cachedSlice == null || this.cachedSlice.pageIndex != position.index) {
            if (this.cachedFrame != null)
                BitmapLoader.recycleBitmap(this.cachedFrame.bitmap, this.cachedFrame.quality);
            this.cachedSlice = this.slices.get(position.index);
            if (this.cachedSlice == null)
                return new ImageFrame();
            this.cachedFrame = this.source.decodePage(this.cachedSlice.position, w, h);
        }
        if (this.cachedFrame == null)
            return new ImageFrame();
        if (this.cachedFrame.bitmap == null)
            return this.cachedFrame;
        // Slice offsets step by twice the bitmap width. For a bitmap 400 wide and 1700 high, slice
        // 2 starts at row 1600 and is min(800, 100) = 100 rows tall.
        int width = this.cachedFrame.bitmap.getWidth();
        int top = this.cachedSlice.sliceIndex * width * 2;
        int height = Math.min(width * 2, this.cachedFrame.bitmap.getHeight() - top);
        int sdk = Build.VERSION.SDK_INT;
        // From API 19 the crop first asks for a pooled bitmap of the slice size. Before API 23 it
        // passes 4. From API 23 it passes 2 for RGB_565 sources and otherwise matches the source
        // config. With no pooled match, a newly cropped bitmap is created.
        if (sdk > 18) {
            Bitmap bitmap;
            if (sdk < 23) {
                bitmap = BitmapLoader.findReusableBitmap(width, height, 4);
            } else {
                Bitmap.Config config = this.cachedFrame.bitmap.getConfig();
                if (Bitmap.Config.RGB_565 == config)
                    bitmap = BitmapLoader.findReusableBitmap(width, height, 2);
                else
                    bitmap = BitmapLoader.findReusableBitmapOfConfig(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
            }
            try {
                if (bitmap == null)
                    return new ImageFrame(ImageEnhancer.cropBitmap(this.cachedFrame.bitmap, 0, top, width, height, 0, 0), this.cachedFrame.quality, this.cachedFrame.path);
                ImageEnhancer.cropInto(this.cachedFrame.bitmap, 0, top, width, height, bitmap, 0, 0);
                return new ImageFrame(bitmap, this.cachedFrame.quality, this.cachedFrame.path);
            } catch (Throwable e) {
                return new ImageFrame();
            }
        }
        try {
            return new ImageFrame(ImageEnhancer.cropBitmap(this.cachedFrame.bitmap, 0, top, width, height, 0, 0), this.cachedFrame.quality, this.cachedFrame.path);
        } catch (Throwable e) {
            return new ImageFrame();
        }
    }

    /**
     * Slice positions carry only the slice number and the total slice count, not a source-page
     * position.
     */
    @Override
    public ContentPage positionAt(int index) {
        ContentPage p = new ContentPage();
        p.index = index;
        p.total = this.count;
        return p;
    }

    @Override
    public void setSize(int w, int h) {
        this.source.setSize(w, h);
    }

    @Override
    public void fillRequest(FrameRequest request, int w, int h, int q) {

    }

    @Override
    public int getPageCount() {
        return this.source.getPageCount();
    }

    /**
     * The title comes from the source page the slice belongs to, so all slices of one page share a
     * title.
     */
    @Override
    public String getPageTitle(ContentPage position) {
        Slice slice = this.slices.get(position.index);
        return slice == null ? null : this.source.getPageTitle(slice.position);
    }

    /**
     * Returns a clone of the source page position behind the slice, or null for an unknown slice
     * number.
     */
    @Override
    public ContentPage copyPosition(int index) {
        ContentPage pos;
        if (this.cachedSlice != null && this.cachedSlice.pageIndex == index) {
            pos = this.cachedSlice.position;
        } else {
            Slice slice = this.slices.get(index);
            if (slice == null)
                return null;
            pos = slice.position;
        }
        return pos.clone();
    }

    @Override
    public String getProgress() {
        return this.source.getProgress();
    }

    /**
     * When the page is cached, the size comes from the decoded bitmap. Otherwise it is derived
     * from the source's reported page size, where top holds half the pixel offset, hence top * 2.
     */
    @Override
    public ImageFrame getFrameInfo(ContentPage position) {
        if (this.cachedSlice != null && this.cachedSlice.pageIndex == position.index && this.cachedFrame != null && this.cachedFrame.bitmap != null) {
            int width = this.cachedFrame.bitmap.getWidth();
            int top = this.cachedSlice.sliceIndex * width * 2;
            int height = Math.min(width * 2, this.cachedFrame.bitmap.getHeight() - top);
            return new ImageFrame(width, height, this.cachedFrame.path);
        }
        Slice slice = this.slices.get(position.index);
        if (slice == null)
            return new ImageFrame();
        ImageFrame info = this.source.getFrameInfo(slice.position);
        int top = slice.sliceIndex * info.width;
        int height = Math.min(info.width * 2, info.height - top * 2);
        ImageFrame result = new ImageFrame(info.width, height, info.path);
        result.delay = info.delay;
        return result;
    }

    @Override
    public void close() {
        if (this.cachedFrame != null && this.cachedFrame.bitmap != null)
            BitmapLoader.recycleBitmap(this.cachedFrame.bitmap, this.cachedFrame.quality);
        this.source.close();
    }

    @Override
    public ImageFrame getPreview(ContentPage position) {
        return new ImageFrame();
    }

    @Override
    public boolean isBusy() {
        return this.source.isBusy();
    }

    /**
     * Counts the slices of all source pages before this position's page index, without storing
     * them.
     */
    public int countSlicesFor(ContentPage position) {
        return this.countSlices(this.source.indexOf(position), false);
    }

    @Override
    public boolean isReady() {
        return this.source.isReady();
    }

    @Override
    public ImageSource getDelegate() {
        return this.source;
    }

    @Override
    public int getLoadedCount() {
        return this.source.getLoadedCount();
    }

    @Override
    public int getContentType() {
        return 2;
    }

    @Override
    public Context getContext() {
        return this.source.getContext();
    }

    @Override
    public String getName() {
        return this.source.getName();
    }

    /**
     * Computed from the source's total count and cached. A zero total is returned without caching,
     * so the source is asked again on the next call.
     */
    @Override
    public int getTotalCount() {
        if (this.cachedTotal >= 0)
            return this.cachedTotal;
        int count = this.source.getTotalCount();
        if (count == 0)
            return 0;
        return this.cachedTotal = this.countSlices(count, false);
    }

    /**
     * Returns the slice count found by the constructor, while getPageCount reports the number of
     * source pages.
     */
    @Override
    public int size() {
        return this.count;
    }
}
