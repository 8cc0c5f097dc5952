/*
 * Static helpers that prepare decoded page bitmaps for display. They read an EXIF orientation from
 * a file, a byte array or a stream and turn it into degrees. computeCropRect turns the crop
 * percentages in CropImageActivity and the bits of MainActivity.keepRatio into a region,
 * optionally one half of a two-page spread. rotateAndCrop, rotate, resizeToFit and cropToAspect
 * then redraw that region into a pooled or new bitmap, optionally darkening the strip where the
 * halves overlap. Replaced bitmaps are handed to BitmapLoader.recycleBitmap only after the new one
 * has been drawn.
 */
package my.dialog;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageEnhancer {

    /**
     * Translucent black (alpha 0x60) laid over the overlap strip at the inner edge of a half page;
     * shared by every draw call and configured once in the static block below.
     */
    final static Paint shadePaint = new Paint();

    static {
        shadePaint.setColor(0x60000000);
    }

    // maps an EXIF orientation value to rotation degrees
    static int getRotationDegrees(int flags) {
        // Orientations 3/4 give 180, 5/6 give 90 and 7/8 give 270, so the mirrored variants are
        // treated like their plain rotation and no flip is applied; any other value, including the
        // 0 the readers return on failure, gives 0. Example: 6 gives 90.
        int degrees = 0;
        switch (flags) {
            case 3:
            case 4:
                degrees = 180;
                break;
            case 5:
            case 6:
                degrees = 90;
                break;
            case 7:
            case 8:
                degrees = 270;
                break;
        }
        return degrees;
    }

    /**
     * Overlap in pixels added to each half page: 3% of the shorter side when bit 2 of keepRatio is
     * set, otherwise 0. Multiplying before dividing keeps the fraction, e.g. 2000x1500 gives
     * 3*1500/100 = 45.
     */
    static int computeMargin(int out_width, int out_height) {
        int margin = (MainActivity.keepRatio & 2) != 0 ? 3 : 0;
        margin *= Math.min(out_width, out_height);
        margin /= 100;
        return margin;
    }

    /**
     * The InputStream constructor of ExifInterface needs API 24. Any exception, such as an
     * unreadable or non-image stream, yields 0, and a missing tag yields ORIENTATION_UNDEFINED;
     * getRotationDegrees maps both to no rotation.
     */
    @TargetApi(24)
    static int readExifOrientation(InputStream stream) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(stream);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            return 0;
        }
        return orientation;
    }

    /**
     * Chooses the EXIF reader by source type: 3 holds a File read by path, 1 holds a byte array of
     * which only the first size() bytes count, and any other type is taken to be an open
     * InputStream.
     */
    static int readOrientation(BitmapLoader.PageDataSource imagePageSource) {
        if (imagePageSource.getType() == 3) {
            return readExifOrientationFromFile(((File) imagePageSource.get()).getAbsolutePath());
        } else if (imagePageSource.getType() == 1) {
            return ImageEnhancer.readExifOrientation(
                    new ByteArrayInputStream((byte[]) imagePageSource.get(),
                            0, imagePageSource.size()));
        } else {
            InputStream input = (InputStream) imagePageSource.get();
            // The stream is wrapped so that available() reports the bytes left of the declared
            // size; it is closed afterwards, and a failure to close is ignored so the orientation
            // still comes back.
            int o = ImageEnhancer.readExifOrientation(new CountingInputStream(input,
                    imagePageSource.size()));
            try {
                input.close();
            } catch (IOException e) {
            }
            return o;
        }
    }

    /**
     * getConfig can return null or a config that createBitmap/reconfigure cannot use here; null
     * and anything other than ALPHA_8 or RGB_565 become ARGB_8888.
     */
    static Bitmap.Config toSupportedConfig(Bitmap.Config config) {
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        } else switch (config) {
            case ALPHA_8:
                config = Bitmap.Config.ALPHA_8;
                break;
            case RGB_565:
                config = Bitmap.Config.RGB_565;
                break;
            default:
                config = Bitmap.Config.ARGB_8888;
                break;
        }
        return config;
    }

    /**
     * Copies the w x h region at (x, y) into a new bitmap without changing the source. When both
     * right and rightFlag are positive, a strip right pixels wide is shaded: at the right edge for
     * flag 2, at the left edge for any other flag. It returns null if w or h is not positive.
     */
    static Bitmap cropBitmap(Bitmap source, int x, int y, int w, int h, int right, int rightFlag) {
        if (w > 0 && h > 0) {
            Rect srcRect = new Rect(x, y, x + w, y + h);
            RectF dstRect = new RectF(0, 0, w, h);
            Bitmap result = Bitmap.createBitmap(w, h,
                    toSupportedConfig(source.getConfig()));
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(source, srcRect, dstRect, null);
            if (right > 0 && rightFlag > 0) {
                if (rightFlag != 2) {
                    canvas.drawRect(0, 0, right, h, ImageEnhancer.shadePaint);
                } else {
                    canvas.drawRect(w - right, 0, w, h, ImageEnhancer.shadePaint);
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Pass-through stream that counts consumed bytes against a declared length, so available()
     * reflects what is left even when the wrapped stream cannot tell.
     */
    private static class CountingInputStream extends InputStream {

        InputStream wrapped;

        /**
         * A markPosition of -1 means no mark is recorded, and reset then does nothing.
         */
        long bytesRead, length, markPosition = -1;

        private CountingInputStream(InputStream wrapped, long length) {
            super();
            this.wrapped = wrapped;
            this.length = length;
        }

        public int available() {
            long r = length - bytesRead;
            // Clamped because available() returns an int while length is a long.
            return r > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) r;
        }

        public void close() throws IOException {
            wrapped.close();
        }

        public synchronized void mark(int readLimit) {
            // The position is recorded only when the wrapped stream can mark; otherwise a later
            // reset would restore a count the stream cannot return to.
            if (wrapped.markSupported()) {
                wrapped.mark(readLimit);
                markPosition = bytesRead;
            }
        }

        public boolean markSupported() {
            return wrapped.markSupported();
        }

        public int read() throws IOException {
            int r = wrapped.read();
            // End of stream (-1) is not counted.
            if (r >= 0) {
                ++bytesRead;
            }
            return r;
        }

        public int read(byte[] buffer) throws IOException {
            int r = wrapped.read(buffer);
            if (r > 0) {
                bytesRead += r;
            }
            return r;
        }

        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            int r = wrapped.read(buffer, byteOffset, byteCount);
            if (r > 0) {
                bytesRead += r;
            }
            return r;
        }

        public synchronized void reset() throws IOException {
            // Restores the count together with the wrapped position. Without a recorded mark it
            // returns silently instead of throwing.
            if (wrapped.markSupported() && markPosition >= 0) {
                wrapped.reset();
                bytesRead = markPosition;
            }
        }

        public long skip(long byteCount) throws IOException {
            long r = wrapped.skip(byteCount);
            if (r > 0) {
                bytesRead += r;
            }
            return r;
        }

    }

    /**
     * Maps crop percentages, given as the user sees the page, onto the unrotated bitmap. For each
     * rotation a different percentage applies to each bitmap edge, e.g. at 90 the bitmap's left
     * uses cropTop. margin is twice cropCenter percent of the axis being split (h for 90/270, w
     * otherwise) and forms the gutter between halves. side 1 or 2 picks a half, and any other side
     * keeps the whole cropped area with no stride or flag.
     */
    static ImageSource.TrimInfo computeCropRect(int w, int h, int side, int rotation) {
        int l, t, r, b, margin;
        switch (rotation) {
            case 90:
                l = w * CropImageActivity.cropTop / 100;
                t = h * CropImageActivity.cropRight / 100;
                r = w * CropImageActivity.cropBottom / 100;
                b = h * CropImageActivity.cropLeft / 100;
                margin = h * CropImageActivity.cropCenter / 100 * 2;
                break;
            case 180:
                l = w * CropImageActivity.cropRight / 100;
                t = h * CropImageActivity.cropBottom / 100;
                r = w * CropImageActivity.cropLeft / 100;
                b = h * CropImageActivity.cropTop / 100;
                margin = w * CropImageActivity.cropCenter / 100 * 2;
                break;
            case 270:
                l = w * CropImageActivity.cropBottom / 100;
                t = h * CropImageActivity.cropLeft / 100;
                r = w * CropImageActivity.cropTop / 100;
                b = h * CropImageActivity.cropRight / 100;
                margin = h * CropImageActivity.cropCenter / 100 * 2;
                break;
            default:
                l = w * CropImageActivity.cropLeft / 100;
                t = h * CropImageActivity.cropTop / 100;
                r = w * CropImageActivity.cropRight / 100;
                b = h * CropImageActivity.cropBottom / 100;
                margin = w * CropImageActivity.cropCenter / 100 * 2;
                break;
        }
        int out_width, out_height, out_right_flag = 0;
        // Each half is widened by this stride toward the gutter, so the halves overlap and the
        // overlap is the strip that gets shaded.
        int norm_stride = computeMargin(w, h);
        if (side == 1) {
            // With rotation 90, side 1 is the lower half of the bitmap; t is moved past the upper
            // half and the gutter, then pulled back by the stride, and flag 4 shades its top edge.
            if (rotation == 90) {
                if ((MainActivity.keepRatio & 4) != 0) {
                    out_right_flag = 4;
                }
                out_width = w - l - r;
                out_height = (h - t - b - margin) / 2;
                t += out_height + margin - norm_stride;
                out_height += norm_stride;
            } else if (rotation == 180) {
                if ((MainActivity.keepRatio & 4) != 0) {
                    out_right_flag = 1;
                }
                out_width = (w - l - r - margin) / 2;
                l += out_width + margin - norm_stride;
                out_width += norm_stride;
                out_height = h - t - b;
            } else if (rotation == 270) {
                if ((MainActivity.keepRatio & 4) != 0) {
                    out_right_flag = 3;
                }
                out_width = w - l - r;
                out_height = (h - t - b - margin) / 2;
                out_height += norm_stride;
            } else {
                // Worked case at rotation 0: w=2000, h=1500, crops 0, cropCenter 1, keepRatio bits
                // 2 and 4. margin=40 and out_width=(2000-40)/2=980, which the stride of 45 widens
                // to 1025, so this left half spans 0..1025 and flag 2 shades its right 45 pixels.
                if ((MainActivity.keepRatio & 4) != 0) {
                    out_right_flag = 2;
                }
                out_width = (w - l - r - margin) / 2;
                out_width += norm_stride;
                out_height = h - t - b;
            }
        } else if (side == 2) {
            if (rotation == 90) {
                if ((MainActivity.keepRatio & 4) != 0) {
                    out_right_flag = 3;
                }
                out_width = w - l - r;
                out_height = (h - t - b - margin) / 2;
                out_height += norm_stride;
            } else if (rotation == 180) {
                if ((MainActivity.keepRatio & 4) != 0) {
                    out_right_flag = 2;
                }
                out_width = (w - l - r - margin) / 2;
                out_width += norm_stride;
                out_height = h - t - b;
            } else if (rotation == 270) {
                if ((MainActivity.keepRatio & 4) != 0) {
                    out_right_flag = 4;
                }
                out_width = w - l - r;
                out_height = (h - t - b - margin) / 2;
                t += out_height + margin - norm_stride;
                out_height += norm_stride;
            } else {
                if ((MainActivity.keepRatio & 4) != 0) {
                    out_right_flag = 1;
                }
                out_width = (w - l - r - margin) / 2;
                // Continuing that case, side 2 starts at 0+980+40-45=975 and spans 975..2000 with
                // width 1025, and flag 1 shades its left 45 pixels.
                l += out_width + margin - norm_stride;
                out_width += norm_stride;
                out_height = h - t - b;
            }
        } else {
            out_width = w - l - r;
            out_height = h - t - b;
            norm_stride = 0;
            out_right_flag = 0;
        }
        // The values passed are origin, size, stride and flag; rotateAndCrop reads the last two as
        // the width and edge of the shaded strip.
        return new ImageSource.TrimInfo(l, t, out_width, out_height, norm_stride, out_right_flag);
    }

    /**
     * Bitmap.reconfigure needs API 19 and a mutable dstBitmap whose allocation holds w x h pixels.
     * dstBitmap keeps its own config, and only flag 2 versus any other flag picks the shaded edge
     * here.
     */
    @TargetApi(19)
    static void cropInto(Bitmap srcBitmap, int x, int y, int w, int h, Bitmap dstBitmap,
                         int out_right, int out_right_flag) {
        Rect srcRect = new Rect(x, y, x + w, y + h);
        RectF dstRect = new RectF(0, 0, w, h);
        dstBitmap.reconfigure(w, h, dstBitmap.getConfig());
        // A reused bitmap still holds old pixels, which would show through transparent parts of
        // the source.
        if (srcBitmap.hasAlpha()) {
            dstBitmap.eraseColor(Color.TRANSPARENT);
        }
        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(srcBitmap, srcRect, dstRect, null);
        if (out_right > 0 && out_right_flag > 0) {
            if (out_right_flag != 2) {
                canvas.drawRect(0, 0, out_right, h, ImageEnhancer.shadePaint);
            } else {
                canvas.drawRect(w - out_right, 0, w, h, ImageEnhancer.shadePaint);
            }
        }
    }

    /**
     * Draws the region into dstBitmap rotated by transformer, with dstBitmap resized to the
     * rotated bounds. Flags address edges of the unrotated region: 4 top, 3 bottom, 2 right,
     * anything else left.
     */
    @TargetApi(19)
    private static void cropIntoRotated(Bitmap srcBitmap, int x, int y, int w, int h,
                                        Bitmap dstBitmap, Matrix transformer, int out_right, int out_right_flag) {
        Rect srcRect = new Rect(x, y, x + w, y + h);
        RectF dstRect = new RectF(0, 0, w, h);
        RectF resultRect = new RectF();
        // A rotation about the origin moves content to negative coordinates; at 90 the w x h rect
        // maps to (-h, 0, 0, w), giving a bitmap h wide and w tall.
        transformer.mapRect(resultRect, dstRect);
        dstBitmap.reconfigure(Math.round(resultRect.width()), Math.round(resultRect.height()),
                dstBitmap.getConfig());
        if (srcBitmap.hasAlpha()) {
            dstBitmap.eraseColor(Color.TRANSPARENT);
        }
        Canvas canvas = new Canvas(dstBitmap);
        // The translate is applied after the rotation, which shifts that example by h so the
        // rotated region starts at (0, 0).
        canvas.translate(-resultRect.left, -resultRect.top);
        canvas.concat(transformer);
        canvas.drawBitmap(srcBitmap, srcRect, dstRect, null);
        // Drawn after concat, so the strip is in region coordinates and turns with the page.
        if (out_right > 0 && out_right_flag > 0) {
            int x1, y1, x2, y2;
            if (out_right_flag == 4) {
                x1 = 0;
                y1 = 0;
                x2 = w;
                y2 = out_right;
            } else if (out_right_flag == 3) {
                x1 = 0;
                y1 = h - out_right;
                x2 = w;
                y2 = h;
            } else if (out_right_flag == 2) {
                x1 = w - out_right;
                y1 = 0;
                x2 = w;
                y2 = h;
            } else {
                x1 = 0;
                y1 = 0;
                x2 = out_right;
                y2 = h;
            }
            canvas.drawRect(x1, y1, x2, y2, ImageEnhancer.shadePaint);
        }
    }

    @TargetApi(19)
    private static void drawRotated(Bitmap srcBitmap, Bitmap dstBitmap, Matrix transformer) {
        Rect srcRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        RectF dstRect = new RectF(0, 0, srcRect.width(), srcRect.height());
        RectF resultRect = new RectF();
        transformer.mapRect(resultRect, dstRect);
        dstBitmap.reconfigure(Math.round(resultRect.width()), Math.round(resultRect.height()),
                dstBitmap.getConfig());
        if (srcBitmap.hasAlpha()) {
            dstBitmap.eraseColor(Color.TRANSPARENT);
        }
        Canvas canvas = new Canvas(dstBitmap);
        canvas.translate(-resultRect.left, -resultRect.top);
        canvas.concat(transformer);
        canvas.drawBitmap(srcBitmap, srcRect, dstRect, null);
    }

    static void rotate(ImageSource.ImageFrame imageFrame, int rotation) {
        Bitmap spare = null;
        Matrix mtx = new Matrix();
        mtx.setRotate(rotation);
        try {
            // The pooled path relies on reconfigure, which needs API 19. Below 23 the pool is
            // asked with 4; from 23, RGB_565 asks with 2 and other configs ask for their exact
            // config, with null treated as ARGB_8888.
            if (Build.VERSION.SDK_INT > 18) {
                if (Build.VERSION.SDK_INT < 23) {
                    spare = BitmapLoader.findReusableBitmap(imageFrame.bitmap.getWidth(), imageFrame.bitmap.getHeight(), 4);
                } else {
                    Bitmap.Config cc = imageFrame.bitmap.getConfig();
                    if (Bitmap.Config.RGB_565 == cc) {
                        spare = BitmapLoader.findReusableBitmap(imageFrame.bitmap.getWidth(), imageFrame.bitmap.getHeight(), 2);
                    } else {
                        if (cc == null) {
                            cc = Bitmap.Config.ARGB_8888;
                        }
                        spare = BitmapLoader.findReusableBitmapOfConfig(imageFrame.bitmap.getWidth(), imageFrame.bitmap.getHeight(), cc);
                    }
                }
                if (spare != null) {
                    drawRotated(imageFrame.bitmap, spare, mtx);
                } else {
                    // No pooled bitmap fits, so a new filtered, rotated copy is made.
                    spare = Bitmap.createBitmap(imageFrame.bitmap, 0, 0,
                            imageFrame.bitmap.getWidth(), imageFrame.bitmap.getHeight(), mtx,
                            true);
                }
            } else {
                spare = Bitmap.createBitmap(imageFrame.bitmap, 0, 0,
                        imageFrame.bitmap.getWidth(), imageFrame.bitmap.getHeight(), mtx, true);
            }
        } catch (OutOfMemoryError oom) {
            // On out-of-memory the frame keeps its bitmap and gets delay 5 set.
            imageFrame.delay = 5;
            return;
        }
        // Recycled only after the rotated copy exists, since drawing reads from it.
        BitmapLoader.recycleBitmap(imageFrame.bitmap, imageFrame.quality);
        imageFrame.bitmap = spare;
    }

    static void resizeToFit(ImageSource.ImageFrame imageFrame, int reqWidth, int reqHeight) {
        int x, y, newWidth, newHeight;
        // The frame's sequence field is read as an EXIF orientation.
        int rotation = getRotationDegrees(imageFrame.sequence);
        // Dimensions are taken as displayed, so width and height swap for 90 and 270.
        if (rotation == 90 || rotation == 270) {
            x = imageFrame.bitmap.getHeight();
            y = imageFrame.bitmap.getWidth();
        } else {
            x = imageFrame.bitmap.getWidth();
            y = imageFrame.bitmap.getHeight();
        }
        // Trims the longer side to the reqWidth:reqHeight aspect, leaving x or y as the unused
        // length; Math.max keeps it at 0 when the request needs more than the image has. Example:
        // 3000x2000 at rotation 0 with 1000x1500 keeps height 2000 and width 1000*2000/1500 =
        // 1333, and the default case below keeps columns 0..1333.
        if (x > y) {
            newWidth = reqWidth * y / reqHeight;
            newHeight = y;
            x = Math.max(0, x - newWidth);
            y = 0;
        } else {
            newWidth = x;
            newHeight = reqHeight * x / reqWidth;
            y = Math.max(0, y - newHeight);
            x = 0;
        }
        // the kept offset depends on where the image starts after rotation
        switch (rotation) {
            case 90:
                y = 0;
                break;
            case 180:
                break;
            case 270:
                x = y;
                y = 0;
                break;
            default:
                x = 0;
                y = 0;
                break;
        }
        rotateAndCrop(imageFrame, rotation, new ImageSource.TrimInfo(x, y, newWidth, newHeight, 0, 0));
    }

    /**
     * Fills a pooled or new bitmap with the trimmed region, rotated, sized to the rotated bounds
     * (swapped for 90/270) in the supported config, and with any shaded strip. The frame's bitmap
     * is swapped in before the source is recycled; any Throwable leaves the frame as it was.
     */
    static void rotateAndCrop(ImageSource.ImageFrame imageFrame, int rotation, ImageSource.TrimInfo trimInfo) {
        Bitmap src = imageFrame.bitmap, spare = null;
        try {
            if (Build.VERSION.SDK_INT < 23) {
                spare = BitmapLoader.findReusableBitmap(trimInfo.right, trimInfo.bottom, 4);
            } else {
                Bitmap.Config cc = src.getConfig();
                if (Bitmap.Config.RGB_565 == cc) {
                    spare = BitmapLoader.findReusableBitmap(trimInfo.right, trimInfo.bottom, 2);
                } else {
                    if (cc == null) {
                        cc = Bitmap.Config.ARGB_8888;
                    }
                    spare = BitmapLoader.findReusableBitmapOfConfig(trimInfo.right, trimInfo.bottom, cc);
                }
            }
            Bitmap.Config rcc = ImageEnhancer.toSupportedConfig(src.getConfig());
            if (spare == null) {
                spare = Bitmap.createBitmap(rotation == 90 || rotation == 270 ? trimInfo.bottom : trimInfo.right,
                        rotation == 90 || rotation == 270 ? trimInfo.right : trimInfo.bottom, rcc);
            } else {
                spare.reconfigure(rotation == 90 || rotation == 270 ? trimInfo.bottom : trimInfo.right,
                        rotation == 90 || rotation == 270 ? trimInfo.right : trimInfo.bottom, rcc);
            }
            Matrix mtx = new Matrix();
            mtx.setRotate(rotation);
            ImageEnhancer.cropIntoRotated(src, trimInfo.left, trimInfo.top, trimInfo.right,
                    trimInfo.bottom, spare, mtx, trimInfo.outWidth, trimInfo.outHeight);
            imageFrame.bitmap = spare;
            BitmapLoader.recycleBitmap(src, imageFrame.quality);
        } catch (Throwable e) {
        }
    }

    static boolean isJpegFile(String path) {
        // True only on API above 23 with bit 64 of keepRatio set and an extension, as returned by
        // AppUtils.getFileExtensionLower, of jpg or jpeg; with that bit clear every path gives
        // false.
        if (Build.VERSION.SDK_INT > 23 && (MainActivity.keepRatio & 64) != 0) {
            String ext = AppUtils.getFileExtensionLower(path);
            if (ext.equals("jpg") || ext.equals("jpeg")) {
                return true;
            }
        }
        return false;
    }

    static int readExifOrientationFromFile(String path) {
        // As with the stream reader, any exception while opening or reading the path yields 0.
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            return 0;
        }
        return orientation;
    }

    /**
     * Pages with sides in a ratio beyond 4:1 are cut to the width:height aspect, centered when bit
     * 0x400000 of fileOpt is set and otherwise from the top or left. Example: 1000x5000 at
     * 1080x1920 keeps 1920*1000/1080 = 1777 rows from offset (5000-1777)/2 = 1611.
     */
    static void cropToAspect(ImageSource.ImageFrame imageFrame, int width, int height) {
        int offset, size, w = imageFrame.bitmap.getWidth(), h = imageFrame.bitmap.getHeight();
        if (h > 4 * w) {// too tall
            size = height * w / width;
            offset = (MainActivity.fileOpt & 0x400000) != 0 ? (h - size) / 2 : 0;
            imageFrame.bitmap = ImageEnhancer.cropBitmap(imageFrame.bitmap,
                    0, offset, w, size, 0, 0);
        } else if (w > 4 * h) {// too wide
            size = width * h / height;
            offset = (MainActivity.fileOpt & 0x400000) != 0 ? (w - size) / 2 : 0;
            imageFrame.bitmap = ImageEnhancer.cropBitmap(imageFrame.bitmap,
                    offset, 0, size, h, 0, 0);
        } else {
            // For ordinary proportions that same bit leaves the bitmap untouched; otherwise the
            // crop is taken from the top-left along the page's longer side.
            if ((MainActivity.fileOpt & 0x400000) != 0) {
                return;
            }
            if (w <= h) {
                imageFrame.bitmap = ImageEnhancer.cropBitmap(imageFrame.bitmap,
                        0, 0, w, height * w / width, 0, 0);
            } else {
                imageFrame.bitmap = ImageEnhancer.cropBitmap(imageFrame.bitmap,
                        0, 0, width * h / height, h, 0, 0);
            }
        }
    }

}
