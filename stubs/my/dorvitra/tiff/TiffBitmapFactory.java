// Stand-in for the native TIFF decoder (libtiff based, not to be had here): it hands the decoding of the first
// image on to the JDK's javax.imageio TIFF reader (uncompressed, PackBits, LZW, Deflate, JPEG, CCITT...) and
// copies the pixels into an android Bitmap. What ImageIO can't read answers as an undecodable image (null).
package my.dorvitra.tiff;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class TiffBitmapFactory {

    public enum ImageConfig {
        ARGB_8888, RGB_565
    }

    public static class Options {
        public boolean inJustDecodeBounds;
        public int inSampleSize = 1;
        public ImageConfig inPreferredConfig = ImageConfig.ARGB_8888;
        public Bitmap inBitmap;
        public int outWidth;
        public int outHeight;
    }

    public static Bitmap decodeFile(File file, Options options) {
        if (options == null)
            options = new Options();
        options.outWidth = options.outHeight = -1;
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
            reader.setInput(in);
            options.outWidth = reader.getWidth(0);
            options.outHeight = reader.getHeight(0);
            if (options.inJustDecodeBounds)
                return null;
            ImageReadParam param = reader.getDefaultReadParam();
            int sample = Math.max(1, options.inSampleSize);
            param.setSourceSubsampling(sample, sample, 0, 0);
            BufferedImage image = reader.read(0, param);
            int w = image.getWidth(), h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            Bitmap.Config config = options.inPreferredConfig == ImageConfig.RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            Bitmap target = options.inBitmap;
            int bpp = config == Bitmap.Config.RGB_565 ? 2 : 4;
            if (target != null && target.isMutable() && !target.isRecycled() && target.getAllocationByteCount() >= w * h * bpp) {
                target.reconfigure(w, h, config);
            } else {
                target = Bitmap.createBitmap(w, h, config);
            }
            target.setPixels(pixels, 0, w, 0, 0, w, h);
            return target;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
