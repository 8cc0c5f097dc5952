// Stand-in for GPUImage's sharpen filter, in software: each pixel gets (1 + 4s) times itself less s
// times its four neighbours (s the sharpness), clamped; edge pixels reuse the nearest neighbour.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSharpenFilter extends GPUImageFilter {
    private final float sharpness;

    public GPUImageSharpenFilter(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    public int[] filterPixels(int[] pixels, int width, int height) {
        int[] out = new int[pixels.length];
        float center = 1 + 4 * sharpness;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int l = pixels[y * width + Math.max(0, x - 1)];
                int r = pixels[y * width + Math.min(width - 1, x + 1)];
                int t = pixels[Math.max(0, y - 1) * width + x];
                int b = pixels[Math.min(height - 1, y + 1) * width + x];
                int rgb = 0;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    float v = center * ((c >> shift) & 0xff) - sharpness * (((l >> shift) & 0xff) + ((r >> shift) & 0xff)
                            + ((t >> shift) & 0xff) + ((b >> shift) & 0xff));
                    rgb |= Math.max(0, Math.min(255, Math.round(v))) << shift;
                }
                out[y * width + x] = (c & 0xff000000) | rgb;
            }
        }
        return out;
    }
}
