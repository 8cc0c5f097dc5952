// Stand-in for the native TIFF decoder (libtiff based, not to be had here): it decodes baseline
// uncompressed TIFF (bilevel, grey, palette and RGB/RGBA, 8 bits per sample, chunky) from the
// first image directory. Any other compression or layout answers as an undecodable image (null).
package my.dorvitra.tiff;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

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
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            Directory dir = readDirectory(in);
            if (dir == null)
                return null;
            options.outWidth = dir.width;
            options.outHeight = dir.height;
            if (options.inJustDecodeBounds)
                return null;
            if (!dir.decodable())
                return null;
            return decodePixels(in, dir, options);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static class Directory {
        boolean little;
        int width, height, compression = 1, photometric = -1, samples = 1, planar = 1;
        int[] bits = {1};
        long[] stripOffsets, stripCounts;
        int rowsPerStrip = Integer.MAX_VALUE;
        int[] colorMap;

        boolean decodable() {
            if (compression != 1 || planar != 1 || width <= 0 || height <= 0 || stripOffsets == null)
                return false;
            int b = bits[0];
            switch (photometric) {
                case 0:
                case 1:
                    return samples >= 1 && (b == 1 || b == 4 || b == 8);
                case 2:
                    return samples >= 3 && b == 8;
                case 3:
                    return colorMap != null && (b == 4 || b == 8);
                default:
                    return false;
            }
        }
    }

    private static int u16(RandomAccessFile in, boolean little) throws IOException {
        int a = in.read(), b = in.read();
        if ((a | b) < 0)
            throw new IOException("eof");
        return little ? (b << 8 | a) : (a << 8 | b);
    }

    private static long u32(RandomAccessFile in, boolean little) throws IOException {
        long a = u16(in, little), b = u16(in, little);
        return little ? (b << 16 | a) : (a << 16 | b);
    }

    private static long[] values(RandomAccessFile in, boolean little, int type, long count, long valueOffset) throws IOException {
        int size = type == 3 ? 2 : type == 4 ? 4 : 1;
        long here = in.getFilePointer();
        if (size * count > 4)
            in.seek(valueOffset);
        else
            in.seek(here - 4);
        long[] v = new long[(int) count];
        for (int i = 0; i < count; i++)
            v[i] = size == 2 ? u16(in, little) : size == 4 ? u32(in, little) : in.read();
        in.seek(here);
        return v;
    }

    private static Directory readDirectory(RandomAccessFile in) throws IOException {
        int a = in.read(), b = in.read();
        Directory d = new Directory();
        if (a == 'I' && b == 'I')
            d.little = true;
        else if (!(a == 'M' && b == 'M'))
            return null;
        if (u16(in, d.little) != 42)
            return null;
        in.seek(u32(in, d.little));
        int entries = u16(in, d.little);
        for (int i = 0; i < entries; i++) {
            int tag = u16(in, d.little);
            int type = u16(in, d.little);
            long count = u32(in, d.little);
            long valueOffset = u32(in, d.little);
            long[] v = values(in, d.little, type, count, valueOffset);
            switch (tag) {
                case 256: d.width = (int) v[0]; break;
                case 257: d.height = (int) v[0]; break;
                case 258:
                    d.bits = new int[v.length];
                    for (int j = 0; j < v.length; j++) d.bits[j] = (int) v[j];
                    break;
                case 259: d.compression = (int) v[0]; break;
                case 262: d.photometric = (int) v[0]; break;
                case 273: d.stripOffsets = v; break;
                case 277: d.samples = (int) v[0]; break;
                case 278: d.rowsPerStrip = (int) Math.min(Integer.MAX_VALUE, v[0]); break;
                case 279: d.stripCounts = v; break;
                case 284: d.planar = (int) v[0]; break;
                case 320:
                    d.colorMap = new int[v.length];
                    for (int j = 0; j < v.length; j++) d.colorMap[j] = (int) v[j];
                    break;
            }
        }
        return d;
    }

    private static Bitmap decodePixels(RandomAccessFile in, Directory d, Options options) throws IOException {
        int bitsPer = d.bits[0];
        int samples = d.photometric == 2 ? d.samples : 1;
        long rowBytes = ((long) d.width * samples * bitsPer + 7) / 8;
        byte[] data = new byte[(int) (rowBytes * d.height)];
        int filled = 0;
        for (int s = 0; s < d.stripOffsets.length && filled < data.length; s++) {
            int want = d.stripCounts != null && s < d.stripCounts.length ? (int) d.stripCounts[s]
                    : (int) Math.min(data.length - filled, rowBytes * Math.min(d.rowsPerStrip, d.height));
            want = Math.min(want, data.length - filled);
            in.seek(d.stripOffsets[s]);
            in.readFully(data, filled, want);
            filled += want;
        }
        int sample = Math.max(1, options.inSampleSize);
        int w = (d.width + sample - 1) / sample, h = (d.height + sample - 1) / sample;
        int[] pixels = new int[w * h];
        int mapCount = d.colorMap == null ? 0 : d.colorMap.length / 3;
        for (int y = 0; y < h; y++) {
            int row = (int) (y * sample * rowBytes);
            for (int x = 0; x < w; x++) {
                int sx = x * sample;
                int color;
                if (d.photometric == 2) {
                    int p = row + sx * samples;
                    int alpha = samples > 3 ? data[p + 3] & 0xff : 0xff;
                    color = alpha << 24 | (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff);
                } else {
                    int v;
                    if (bitsPer == 8)
                        v = data[row + sx] & 0xff;
                    else if (bitsPer == 4)
                        v = (data[row + sx / 2] >> (sx % 2 == 0 ? 4 : 0)) & 0xf;
                    else
                        v = (data[row + sx / 8] >> (7 - sx % 8)) & 1;
                    if (d.photometric == 3) {
                        int r = v < mapCount ? d.colorMap[v] >> 8 : 0;
                        int g = v < mapCount ? d.colorMap[mapCount + v] >> 8 : 0;
                        int b = v < mapCount ? d.colorMap[2 * mapCount + v] >> 8 : 0;
                        color = 0xff000000 | r << 16 | g << 8 | b;
                    } else {
                        int max = (1 << bitsPer) - 1;
                        int grey = v * 255 / max;
                        if (d.photometric == 0)
                            grey = 255 - grey;
                        color = 0xff000000 | grey << 16 | grey << 8 | grey;
                    }
                }
                pixels[y * w + x] = color;
            }
        }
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
    }
}
