/*
 * Renders pages of PDF files through Android's PdfRenderer and serves them to the viewer as image
 * frames, page sizes and tiles. Decoders are shared through a static synchronized map keyed by
 * absolute path, with thumbnail decoders under a separate key: openDocument reuses a cached one or
 * calls createDocument, which checks the file kind and opens a descriptor and renderer through
 * openFile. Each render opens one page into currentPage, draws it with the shared matrix and
 * canvas, and closes it in a finally block. release closes the renderer and descriptor; size() and
 * renderPage reopen them when the renderer is null.
 */
package my.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import neo.maruglobal.R;

/**
 * PdfRenderer is available from API level 21.
 */
@TargetApi(21)
public class ImageDecoder implements ImageSource {
    Context context;
    PdfRenderer renderer;
    /**
     * 0 by default, 2 for a thumbnail request on a file of kind 2 that is never opened, 6 when a
     * full open hit a SecurityException on a kind-0 file; getPageCount() returns this code.
     */
    int state = 0;
    ParcelFileDescriptor descriptor;
    /**
     * Makes release() do its work once per open; openFile clears it.
     */
    private boolean released;
    boolean thumbnail;
    private File file;

    /**
     * Last view size, set by decodeFrame and fillRequest and reused by getPreview and
     * getFrameInfo.
     */
    int viewWidth, viewHeight;
    /**
     * Key is the absolute path, with a tab and thumb appended for thumbnail instances, so a file
     * can have one full and one thumbnail decoder at the same time.
     */
    static Map<String, ImageDecoder> openDocuments = Collections.synchronizedMap(new HashMap<String, ImageDecoder>());
    Matrix matrix;
    private Canvas canvas = new Canvas();
    /**
     * Valid only between openPage and the close in the same call; matrix and canvas are likewise
     * reused across renders.
     */
    PdfRenderer.Page currentPage;
    int fileType;

    private ImageDecoder(File file, Context context) {
        this.file = file;
        // openDocument compares this with the caller's application context to decide whether a
        // cached decoder can be reused.
        this.context = context.getApplicationContext();
    }

    /**
     * Renders currentPage into a bitmap sized so the page covers dstWidth by dstHeight, scaled by
     * texture and capped by the maximum bitmap size. The whole-page path runs when cropArea is
     * negative, or when it is zero and either bit 32 of keepRatio is set or no crop margin is
     * positive; otherwise the cropped path runs.
     */
    private ImageSource.ImageFrame renderBitmap(int dstWidth, int dstHeight, int texture, int cropArea) {
        int pageWidth = currentPage.getWidth();
        int pageHeight = currentPage.getHeight();
        ImageSource.ImageFrame frame = new ImageSource.ImageFrame(pageWidth, pageHeight, String.valueOf(currentPage.getIndex()));
        if (cropArea <= 0 && ((MainActivity.keepRatio & 32) != 0 || cropArea != 0 || (CropImageActivity.cropLeft <= 0 && CropImageActivity.cropTop <= 0 && CropImageActivity.cropRight <= 0 && CropImageActivity.cropBottom <= 0))) {
            // The larger ratio makes both sides reach the destination: a 600x800 page into
            // 1200x1200 gives max(2.0, 1.5) = 2.0, and texture 0 scales that to 1.6, a 960x1280
            // bitmap.
            float ratio = Math.max(1.0f * dstWidth / pageWidth, 1.0f * dstHeight / pageHeight);
            switch (texture) {
                // Texture -1 enlarges by 1.2, textures 0, 2 and 3 shrink by 0.8, any other value
                // keeps the ratio.
                case -1:
                    ratio *= 1.2f;
                    break;
                case 0:
                case 2:
                case 3:
                    ratio *= 0.8f;
                    break;
            }
            int width = (int) (ratio * pageWidth);
            int height = (int) (ratio * pageHeight);
            int maxTextureSize = ImageViewView.getBitmapMax();
            // Caps the longer side at the maximum and scales the other in integer math: 5000x2500
            // with a 4096 cap becomes 4096x2048; equal sides both become the cap.
            if (width > maxTextureSize || height > maxTextureSize) {
                if (width > height) {
                    height = height * maxTextureSize / width;
                    width = maxTextureSize;
                } else if (height > width) {
                    width = width * maxTextureSize / height;
                    height = maxTextureSize;
                } else width = height = maxTextureSize;
            }
            Bitmap page = BitmapLoader.obtainBitmap(width, height);
            if (page == null) page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // White fill gives the page a white background and clears any pixels already in the
            // bitmap.
            page.eraseColor(Color.WHITE);
            currentPage.render(page, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            frame.bitmap = page;
        } else {
            // Here crop.left and crop.top act as the offset of the kept region and crop.right and
            // crop.bottom as its extent, as the translate and scale below use them.
            ImageSource.TrimInfo crop = BitmapLoader.getCropRect(currentPage.getWidth(), currentPage.getHeight(), cropArea);
            float ratio = Math.max(1.0f * dstWidth / crop.right, 1.0f * dstHeight / crop.bottom);

            switch (texture) {
                case -1:
                    ratio *= 1.2f;
                    break;
                case 0:
                case 2:
                case 3:
                    ratio *= 0.8f;
                    break;
            }

            int width = (int) (ratio * crop.right);
            int height = (int) (ratio * crop.bottom);

            int maxTextureSize = ImageViewView.getBitmapMax();
            if (width > maxTextureSize || height > maxTextureSize) {
                if (width > height) {
                    height = height * maxTextureSize / width;
                    width = maxTextureSize;
                } else if (height > width) {
                    width = width * maxTextureSize / height;
                    height = maxTextureSize;
                } else width = height = maxTextureSize;
            }
            // Recomputed from the final width so the matrix scale matches the bitmap after
            // capping.
            ratio = (1.0f * width) / crop.right;

            Bitmap page = BitmapLoader.obtainBitmap(width, height);
            if (page == null) page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);

            if (matrix == null) matrix = new Matrix();
            else matrix.reset();

            // Shifts the kept region to the origin before scaling, so the render fills the bitmap
            // from the crop corner.
            if (crop.left != 0 || crop.top != 0) matrix.setTranslate(crop.left * -1, crop.top * -1);
            matrix.postScale(ratio, ratio);

            currentPage.render(page, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Shades a strip outWidth page units wide, scaled by ratio: on the right edge when
            // outHeight is 2, otherwise on the left.
            if (crop.outWidth > 0 && crop.outHeight > 0) {
                canvas.setBitmap(page);
                canvas.save();
                if (crop.outHeight == 2)
                    canvas.drawRect(width - crop.outWidth * ratio, 0, width, height, ImageEnhancer.shadePaint);
                else
                    canvas.drawRect(0, 0, crop.outWidth * ratio, height, ImageEnhancer.shadePaint);
                canvas.restore();
            }
            frame.bitmap = page;
        }
        frame.quality = 2;
        return frame;
    }

    /**
     * Static, so it reflects the latest openFile on any decoder: set on SecurityException, cleared
     * on success.
     */
    static boolean accessDenied;

    /**
     * Synchronized so one thread at a time opens, renders and closes a page of this renderer. With
     * prepare true it returns only the page size and index tag, without a bitmap; failing to open
     * the file or the page gives an empty frame.
     */
    private synchronized ImageSource.ImageFrame renderPage(int index, int dstWidth, int dstHeight, boolean prepare, int cropArea) {
        // A released or never-opened decoder reopens here, closing any stale descriptor first.
        if (renderer == null) {
            try {
                if (descriptor != null) descriptor.close();
            } catch (Exception ignore) {
            }
            // accessDenied covers the state-6 case, where openFile returns true without a
            // renderer.
            if (!openFile() || accessDenied) return new ImageSource.ImageFrame();
        }

        try {
            currentPage = renderer.openPage(index);
        } catch (Exception e) {
            return new ImageSource.ImageFrame();
        }
        if (currentPage == null) return new ImageSource.ImageFrame();
        ImageSource.ImageFrame frame;
        if (prepare) {
            frame = new ImageSource.ImageFrame(currentPage.getWidth(), currentPage.getHeight(), String.valueOf(index));
            // Closed before returning because the renderer allows only one open page at a time.
            currentPage.close();
            return frame;
        }

        int resolution = MainActivity.resolution;
        // Resolution 2 renders with texture 0 first and texture 3 on the retry; other resolutions
        // pass straight through as the texture.
        int quality = resolution == 2 ? 0 : resolution;
        try {
            frame = renderBitmap(dstWidth, dstHeight, quality, cropArea);
            if (frame == null) {
                System.gc();
                if (resolution == 2) quality = 3;
                frame = renderBitmap(dstWidth, dstHeight, quality, cropArea);
            }
        } catch (OutOfMemoryError e) {
            // After an OutOfMemoryError, collects garbage and retries once; a second failure
            // returns an empty frame with delay 5.
            try {
                System.gc();
                frame = renderBitmap(dstWidth, dstHeight, resolution == 2 ? 3 : quality, cropArea);
            } catch (OutOfMemoryError e2) {
                frame = new ImageSource.ImageFrame();
                frame.delay = 5;
            }
        } finally {
            // Runs on every path once openPage has succeeded, errors included.
            currentPage.close();
        }
        return frame;
    }

    /**
     * Renders page 0 through the thumbnail decoder with cropArea -1, so the whole page is drawn,
     * and tags it with the page count. Returns null when the file is kind 1 or 2, cannot be
     * opened, has no pages, or anything throws.
     */
    public static ImageSource.ImageFrame loadThumbnail(File file, int width, int height, Context context) {
        try {
            ImageDecoder document = openDocument(file, context, true);
            if (document == null || document.state == 2 || document.size() <= 0)
                return null;
            ImageSource.ImageFrame frame = document.renderPage(0, width, height, false, -1);
            frame.tag = context.getString(R.string.pagecount) + ":" + document.size();
            // An empty frame from a failed render is returned without cropping.
            if (frame.bitmap != null) ImageEnhancer.cropToAspect(frame, width, height);
            return frame;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Holds the map's lock across lookup and creation, so two callers cannot build decoders for
     * one key at once. Returns null for a cached state-2 thumbnail marker, and replaces a cached
     * decoder made from another application context or whose size() throws IllegalStateException,
     * which a closed PdfRenderer raises.
     */
    public static ImageDecoder openDocument(File file, Context context, boolean thumbnail) {
        synchronized (openDocuments) {
            // thumbnail instances are cached under a separate key
            ImageDecoder doc = openDocuments.get(thumbnail ? file.getAbsolutePath() + "\tthumb" : file.getAbsolutePath());
            if (doc != null) {
                if (thumbnail && doc.state == 2) return null;
                if (doc.getContext() != context.getApplicationContext())
                    return createDocument(file, context, thumbnail);
                try {
                    doc.size();
                } catch (IllegalStateException e) {
                    return createDocument(file, context, thumbnail);
                }
                return doc;
            }
            return createDocument(file, context, thumbnail);
        }
    }

    /**
     * Records mode and kind before openFile, which reads both in its SecurityException branch.
     */
    private boolean prepare(boolean thumbnail, int type) {
        this.thumbnail = thumbnail;
        this.fileType = type;
        return openFile();
    }

    private static ImageDecoder createDocument(File file, Context context, boolean thumbnail) {
        // Kind 1 is never opened; kind 2 is opened only for full views.
        int type = AppUtils.detectPdfKind(file);
        if (type == 1) return null;
        ImageDecoder doc = new ImageDecoder(file, context);
        if (thumbnail && type == 2) {
            doc.state = 2;
        } else {
            if (!doc.prepare(thumbnail, type)) return null;
        }
        // A state-6 decoder is returned but not cached, so each later open tries the file again.
        if (doc.state != 6)
            openDocuments.put(thumbnail ? file.getAbsolutePath() + "\tthumb" : file.getAbsolutePath(), doc);
        return doc;
    }

    /**
     * Closes the renderer before its descriptor and swallows failures; the null renderer
     * afterwards makes size() and renderPage reopen.
     */
    private void release() {
        if (released) return;
        try {
            if (renderer != null) {
                renderer.close();
                renderer = null;
            }
        } catch (Throwable ignore) {
        }

        try {
            if (descriptor != null) {
                descriptor.close();
                descriptor = null;
            }
        } catch (Throwable ignore) {
        }
        released = true;
    }

    private boolean openFile() {
        released = false;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            accessDenied = false;
        } catch (IOException e) {
            // On IOException anything opened so far is released and the call fails.
            release();
            return false;
        } catch (SecurityException e) {
            // the renderer refused the document
            accessDenied = true;
            // Closed here because no renderer took ownership of the descriptor.
            try {
                if (descriptor != null) {
                    descriptor.close();
                    descriptor = null;
                }
            } catch (IOException e2) {
            }
            // Only a full open of a kind-0 file counts as success here; it leaves renderer null
            // and state 6.
            if (!thumbnail && fileType == 0) {
                state = 6;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Releases every cached decoder and empties the map; a caller still holding one can use it
     * again, since size() and renderPage reopen it.
     */
    public static void closeAll() {
        synchronized (openDocuments) {
            for (ImageDecoder decoder : openDocuments.values()) {
                decoder.release();
            }
            openDocuments.clear();
        }
    }

    @Override
    public int indexOf(ContentPage page) {
        return page.index;
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    /**
     * Stores the view size for later previews and renders with hd as the crop area.
     */
    @Override
    public ImageSource.ImageFrame decodeFrame(ContentPage page, int width, int height, int hd) {
        viewWidth = width;
        viewHeight = height;
        return renderPage(page.index, viewWidth, viewHeight, false, hd);
    }

    /**
     * Renders part of a page into a tile: the crop region is scaled separately in x and y to width
     * by height and placed at dstLeft, dstTop. Returns null when no renderer is open, the page
     * cannot be opened, or memory runs out.
     */
    public RenderedPage renderTile(ContentPage page, float dstLeft, float dstTop, float width, float height, int tileWidth, int tileHeight, int cropArea) {
        if (renderer == null) {
            ImageSource.ImageFrame frame = new ImageSource.ImageFrame();
            frame.delay = state;
            return null;
        }
        RenderedPage tile = null;
        try {
            currentPage = renderer.openPage(page.index);
        } catch (Exception e) {
            return null;
        }
        if (currentPage == null) return null;

        Bitmap bitmap = null;
        try {
            ImageSource.TrimInfo crop = BitmapLoader.getCropRect(currentPage.getWidth(), currentPage.getHeight(), cropArea);

            if (matrix == null) matrix = new Matrix();
            else matrix.reset();

            if (crop.left != 0 || crop.top != 0) matrix.setTranslate(crop.left * -1, crop.top * -1);

            float scaleX = width / crop.right;
            float scaleY = height / crop.bottom;

            matrix.postScale(scaleX, scaleY);
            matrix.postTranslate(dstLeft, dstTop);

            // A positive offset means the tile is larger than the scaled page in that direction.
            int offsetX = (int) (tileWidth - width);
            int offsetY = (int) (tileHeight - height);

            // Then the bitmap shrinks to the page size in that direction and the render shifts
            // back by half the excess: tileWidth 1080 and width 800 give offsetX 280, an 800-wide
            // bitmap, a shift of -140 and tile.offsetX 140.
            if (offsetX > 0 || offsetY > 0) {
                int left = (int) Math.min(tileWidth, width);
                int top = (int) Math.min(tileHeight, height);
                bitmap = BitmapPool.obtainBitmap(left, top);
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(left, top, Bitmap.Config.ARGB_8888);
                }

                if (offsetX > 0 && offsetY > 0) matrix.postTranslate(-offsetX / 2, -offsetY / 2);
                else if (offsetX > 0) matrix.postTranslate(-offsetX / 2, 0);
                else if (offsetY > 0) matrix.postTranslate(0, -offsetY / 2);
            } else {
                bitmap = BitmapPool.obtainBitmap(tileWidth, tileHeight);
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
                }
            }
            bitmap.eraseColor(Color.WHITE);

            currentPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            if (crop.outWidth > 0 && crop.outHeight > 0) {
                // Strip width in bitmap pixels: outWidth times scaleX when offsetX is zero or
                // more, otherwise adjusted by dstLeft and offsetX for the right or left edge;
                // nothing is drawn unless it is positive.
                int area = (int) (offsetX >= 0 ? crop.outWidth * scaleX : crop.outHeight == 2 ? (crop.outWidth * scaleX + offsetX - dstLeft) : (crop.outWidth * scaleX + dstLeft));
                if (area > 0) {
                    canvas.setBitmap(bitmap);
                    canvas.save();
                    if (crop.outHeight == 2)
                        canvas.drawRect(bitmap.getWidth() - area, 0, bitmap.getWidth(), bitmap.getHeight(), ImageEnhancer.shadePaint);
                    else
                        canvas.drawRect(0, 0, area, bitmap.getHeight(), ImageEnhancer.shadePaint);
                    canvas.restore();
                }
            }

            tile = new RenderedPage(bitmap, dstLeft, dstTop, scaleX, scaleY);
            if (offsetX > 0) tile.offsetX = offsetX / 2;
            if (offsetY > 0) tile.offsetY = offsetY / 2;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            currentPage.close();
        }
        return tile;
    }

    /**
     * total comes from size(), which is -1 when the file cannot be opened.
     */
    @Override
    public ContentPage positionAt(int page) {
        ContentPage destination = new ContentPage();
        destination.index = page;
        destination.part = 0;
        destination.total = size();
        return destination;
    }

    @Override
    public void setSize(int width, int height) {
    }

    /**
     * Resolutions 0, 2 and 3 halve the view width, others double the view height. At the reload
     * step it fills one frame from the tail position or, once loaded, a pair from tail and head;
     * otherwise hd -1 to -4 picks forward or backward filling with true or false, and any other hd
     * fills nothing. An OutOfMemoryError leaves a frame with delay 5.
     */
    @Override
    public void fillRequest(ImageSource.FrameRequest request, int width, int height, int hd) {
        int resolution = MainActivity.resolution;
        if (resolution == 0 ||
                resolution == 3 ||
                resolution == 2
        ) {
            viewWidth = width / 2;
            viewHeight = height;
        } else {
            viewWidth = width;
            viewHeight = height * 2;
        }
        try {
            if (request.index == ImageViewView.reloadStep) {
                if (!request.loaded) {
                    request.setFrame(BitmapLoader.prepareFrame(getPreview(request.tailPosition), 2, hd), request.targetPosition, request.tailPosition, request.ready);
                } else {
                    BitmapLoader.fillPair(this, request, getPreview(request.tailPosition), getPreview(request.headPosition), request.targetPosition, request.tailPosition, request.headPosition);
                }
            } else {
                switch (hd) {
                    case -1:
                        BitmapLoader.fillForward(this, request, true);
                        break;
                    case -2:
                        BitmapLoader.fillForward(this, request, false);
                        break;
                    case -3:
                        BitmapLoader.fillBackward(this, request, true);
                        break;
                    case -4:
                        BitmapLoader.fillBackward(this, request, false);
                        break;
                }
            }
        } catch (OutOfMemoryError e) {
            if (request.frame == null) request.frame = new ImageSource.ImageFrame();
            request.frame.delay = 5;
        }
    }

    /**
     * Returns the state code, not the number of pages; size() gives that.
     */
    @Override
    public int getPageCount() {
        return state;
    }

    /**
     * Titles are 1-based: index 0 gives 1 followed by the page string.
     */
    @Override
    public String getPageTitle(ContentPage position) {
        if (state == 2 || size() == 0) return null;
        return (position.index + 1) + " " + context.getString(R.string.page);
    }

    @Override
    public ContentPage copyPosition(int page) {
        return null;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public String getProgress() {
        return "0/0";
    }

    /**
     * Prepare mode opens the page only for its size, without a bitmap.
     */
    @Override
    public ImageSource.ImageFrame getFrameInfo(ContentPage position) {
        return renderPage(position.index, viewWidth, viewHeight, true, -1);
    }

    @Override
    public ImageSource getDelegate() {
        return null;
    }

    @Override
    public int getLoadedCount() {
        return 2;
    }

    /**
     * Removes only the key without the thumb suffix.
     */
    @Override
    public void close() {
        release();
        openDocuments.remove(file.getAbsolutePath());
    }

    /**
     * Draws the whole page, crop area -1, at the last stored view size.
     */
    @Override
    public ImageSource.ImageFrame getPreview(ContentPage page) {
        return renderPage(page.index, viewWidth, viewHeight, false, -1);
    }

    @Override
    public int getContentType() {
        return 11;
    }

    /**
     * Reopens a released decoder first; returns -1 when that fails or access was denied.
     */
    @Override
    public int size() {
        if (renderer == null) {
            try {
                if (descriptor != null) descriptor.close();
            } catch (Exception ignore) {
            }
            if (!openFile() || accessDenied) return -1;
        }
        return renderer.getPageCount();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public int getTotalCount() {
        return 0;
    }
}
