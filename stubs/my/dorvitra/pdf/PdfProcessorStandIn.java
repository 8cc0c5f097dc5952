// Stand-in for the platform's PDF renderer (pdfium behind android.graphics.pdf.PdfProcessor, which PdfRenderer
// uses on API 35), whose native part does not run under Robolectric. It reads the page count and each page's
// size (MediaBox, inherited through the page tree) from a PDF with plain (uncompressed) objects, and leaves the
// bitmaps it is asked to render as the caller prepared them. Registered in src/test/resources/robolectric.properties.
package my.dorvitra.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false, minSdk = 35)
public class PdfProcessorStandIn {
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]");

    private List<int[]> pages;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF"))
            throw new IOException("not a PDF file");
        Map<String, String> objects = new HashMap<>();
        Matcher m = OBJ.matcher(text);
        while (m.find())
            objects.put(m.group(1), m.group(2));
        String root = null;
        Matcher r = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(text);
        while (r.find())
            root = r.group(1);
        String catalog = root == null ? null : objects.get(root);
        Matcher p = catalog == null ? null : Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R").matcher(catalog);
        if (p == null || !p.find())
            throw new IOException("no page tree this reader can follow");
        pages = new ArrayList<>();
        collect(objects, p.group(1), null, 0);
        if (pages.isEmpty())
            throw new IOException("no pages");
    }

    private void collect(Map<String, String> objects, String num, int[] inherited, int depth) {
        String node = objects.get(num);
        if (node == null || depth > 32)
            return;
        int[] size = inherited;
        Matcher box = BOX.matcher(node);
        if (box.find()) {
            String[] v = box.group(1).trim().split("\\s+");
            size = new int[]{Math.round(Float.parseFloat(v[2]) - Float.parseFloat(v[0])),
                    Math.round(Float.parseFloat(v[3]) - Float.parseFloat(v[1]))};
        }
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(node);
        if (kids.find()) {
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find())
                collect(objects, ref.group(1), size, depth + 1);
        } else if (node.matches("(?s).*/Type\\s*/Page\\b.*")) {
            // US Letter when no MediaBox is given anywhere up the tree
            pages.add(size != null ? size : new int[]{612, 792});
        }
    }

    @Implementation
    protected int getNumPages() {
        return pages == null ? 0 : pages.size();
    }

    @Implementation
    protected int getPageWidth(int index) {
        return pages.get(index)[0];
    }

    @Implementation
    protected int getPageHeight(int index) {
        return pages.get(index)[1];
    }

    @Implementation
    protected void retainPage(int index) {
    }

    @Implementation
    protected void releasePage(int index) {
    }

    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean scale) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        pages = null;
    }
}
