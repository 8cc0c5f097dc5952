/*
 * Shows a single image read from a content Uri as a one-page ImageSource. The constructor wraps
 * the Uri in a PageDataSource: TIFF files are copied into a cache-directory file and other types
 * are read fully into memory. The image is then decoded once through BitmapLoader. decodeFrame,
 * fillRequest and getPreview all hand out that same frame whatever position is asked for, and most
 * remaining queries return fixed values.
 */
package my.dialog;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.utils.IOUtils;

public class UriImageSource implements ImageSource {
    int pageCount;
    Uri uri;
    String path;
    ImageFrame frame;

    public UriImageSource(final String path, final Uri uri, final Context context) {
        this.path = path;
        this.uri = uri;
        final String extension = AppUtils.getFileExtensionLower(path);
        final ContentResolver resolver = context.getContentResolver();
        BitmapLoader.PageDataSource source = new BitmapLoader.PageDataSource() {
            byte[] data; // in memory
            File file; // copy in the cache directory

            @Override
            public void clear() {

            }

            @Override
            public int size() {

                // Reports 0 until get has loaded content. The file length is cast to int and
                // floored at 0.
                if (getType() == 3) {
                    if (file != null)
                        return Math.max(0, (int) file.length());
                } else {
                    if (data != null)
                        return data.length;
                }
                return 0;
            }

            // Loads lazily and reuses the result: a non-empty cache file or an existing byte array
            // is returned as is. Any exception, including a failed open, yields null.
            @Override
            public Object get() {
                try {
                    if (getType() == 3) {
                        if (file != null && file.isFile() && file.length() > 0)
                            return file;
                        // The cache name is built from the Uri with path separators replaced by
                        // '$', followed by '$' and the path, so the same Uri and path reuse one
                        // file.
                        file = new File(context.getCacheDir(), "." + uri.toString().replace(File.separatorChar, '$') + '$' + path);
                        FileOutputStream fos = new FileOutputStream(file);
                        InputStream is = resolver.openInputStream(uri);
                        IOUtils.copy(is, fos, 32768);
                        IOUtils.closeQuietly(fos);
                        is.close();
                        return file;
                    } else {
                        if (data == null) {
                            InputStream is = resolver.openInputStream(uri);
                            data = IOUtils.toByteArray(is);
                            is.close();
                        }
                        return data;
                    }
                } catch (Exception ignored) {
                }
                return null;
            }

            @Override
            public String getExtension() {
                return extension;
            }

            @Override
            public int getType() {
                // Only tif and tiff, compared against the lower-cased extension, take the file
                // route (type 3). Everything else is type 1.
                if ("tif".equals(extension) || "tiff".equals(extension))
                    return 3;
                else
                    return 1;
            }

            @Override
            public String getName() {
                return path;
            }

        };
        pageCount = 0;
        // Resets BitmapLoader's shared decode state before the single decode this source performs.
        BitmapLoader.decodeState = 0;
        try {
            // Decodes with -1 for both dimensions and the app-wide resolution. An IOException
            // leaves frame null.
            frame = BitmapLoader.decodeImage(source, -1, -1, MainActivity.resolution, false);
        } catch (IOException e) {
        }
    }

    @Override
    public int indexOf(ContentPage position) {
        return 0;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * Prepares and returns the one shared frame, ignoring position, w and h, so every caller
     * receives the same object.
     */
    @Override
    public ImageFrame decodeFrame(ContentPage position, int w, int h, int q) {
        ImageFrame frame = this.frame;
        BitmapLoader.prepareFrame(frame, 1, q);
        return frame;
    }

    @Override
    public ContentPage positionAt(int index) {
        return new ContentPage();
    }

    @Override
    public void setSize(int w, int h) {

    }

    /**
     * Fills the request with the shared frame and points its target at the request's own position,
     * leaving the other request fields as they were.
     */
    @Override
    public void fillRequest(FrameRequest request, int w, int h, int q) {
        ImageFrame frame = this.frame;
        BitmapLoader.prepareFrame(frame, 1, q);
        request.frame = frame;
        request.targetPosition = request.position;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public String getPageTitle(ContentPage p) {
        return getName();
    }

    @Override
    public ContentPage copyPosition(int index) {
        return null;
    }

    @Override
    public String getProgress() {
        return "0/0";
    }

    @Override
    public ImageFrame getFrameInfo(ContentPage position) {
        return new ImageFrame();
    }

    @Override
    public void close() {

    }

    @Override
    public ImageFrame getPreview(ContentPage position) {
        return frame;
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
    public ImageSource getDelegate() {
        return null;
    }

    @Override
    public int getLoadedCount() {
        return 1;
    }

    @Override
    public int getContentType() {
        return 1;
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public int getTotalCount() {
        return 0;
    }

    @Override
    public int size() {
        return 1;
    }
}
