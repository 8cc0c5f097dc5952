// Stand-in for GPUImage's GPUImageFilter (an OpenGL ES shader): the plain filter passes pixels through.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {
    public GPUImageFilter() {
    }

    public int[] filterPixels(int[] pixels, int width, int height) {
        return pixels;
    }
}
