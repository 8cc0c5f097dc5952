// Stand-in for the platform's PDF renderer (pdfium behind android.graphics.pdf.PdfProcessor, which PdfRenderer
// uses on API 35), whose native part does not run under Robolectric. It hands the page count, the page sizes and
// the drawing of a page, at the clip and transform the caller asks for, on to Apache PDFBox, and copies the pixels
// into the caller's bitmap. Registered in src/test/resources/robolectric.properties.
package my.dorvitra.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false, minSdk = 35)
public class PdfProcessorStandIn {
    private PDDocument document;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        document = Loader.loadPDF(new RandomAccessReadBuffer(in));
    }

    @Implementation
    protected int getNumPages() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /** The page's crop box, width or height as the page is shown (turned by its /Rotate). */
    private int size(int index, boolean width) {
        PDPage page = document.getPage(index);
        boolean turned = page.getRotation() % 180 != 0;
        return Math.round(width != turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
    }

    @Implementation
    protected int getPageWidth(int index) {
        return size(index, true);
    }

    @Implementation
    protected int getPageHeight(int index) {
        return size(index, false);
    }

    @Implementation
    protected void retainPage(int index) {
    }

    @Implementation
    protected void releasePage(int index) {
    }

    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean scale) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Rect area = clip != null ? clip : new Rect(0, 0, w, h);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D g = image.createGraphics();
        g.clipRect(area.left, area.top, area.width(), area.height());
        if (transform != null) {
            float[] m = new float[9];
            transform.getValues(m);
            g.transform(new AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]));
        } else { // as the platform does: the page stretched over the clip
            g.translate(area.left, area.top);
            g.scale(area.width() / (double) getPageWidth(index), area.height() / (double) getPageHeight(index));
        }
        g.setBackground(Color.WHITE); // PDFBox clears the page's area to this first
        try {
            new PDFRenderer(document).renderPageToGraphics(index, g);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        g.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        IOUtils.closeQuietly(document);
        document = null;
    }
}
