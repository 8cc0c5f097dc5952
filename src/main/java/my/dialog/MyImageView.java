/*
 * An ImageView that positions its bitmap with a matrix computed from the explicit width and height
 * in its layout params. The matrix is recomputed whenever a bitmap is set or the layout params
 * change. It uses the per-view align value, or the global MainActivity.imageMin when align is
 * negative. onDraw also records the canvas's maximum bitmap width into ImageViewView.bmpMax while
 * that is still zero.
 */
package my.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

@TargetApi(21)
public class MyImageView extends ImageView {

    Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    Bitmap bitmap;
    public MyImageView(Context context) {
        super(context);
    }
    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    Matrix matrix = new Matrix();

    int align = -1;

    /**
     * Only stores the value; it takes effect at the next setImageBitmap or setLayoutParams call.
     */
    public void setAlign(int align) {
        this.align = align;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        this.bitmap = bitmap;

        if(this.bitmap != null)
            updateMatrix();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        if(this.bitmap != null)
            updateMatrix();
    }

    private void updateMatrix() {

        // a negative align falls back to the global image fit setting
        int fitType = align < 0 ? MainActivity.imageMin : align;

            ViewGroup.LayoutParams drawParams = this.getLayoutParams();

            // MATCH_PARENT and WRAP_CONTENT are negative constants, so only explicit pixel sizes
            // produce a matrix. Otherwise the previous matrix is left in place.
            if(drawParams.width <= 0 || drawParams.height <= 0)
                return;

            matrix.reset();

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            int matrixX = 0;
            int matrixY = 0;
            float scaleX = 0;
            float scaleY = 0;

            // Fit type 4 stretches each axis independently: a 100x100 bitmap in a 200x100 view is
            // scaled 2 by 1.
            if(4 == fitType) {
                scaleX = (drawParams.width * 1.0f) / (bitmapWidth * 1.0f);
                scaleY = (drawParams.height * 1.0f) / (bitmapHeight * 1.0f);
                matrixX = 0;
                matrixY = 0;
            }
            else {
                // Otherwise one uniform scale fits the whole bitmap, and the leftover space is
                // split evenly. For example, 100x100 in 200x100 gives scale 1 with offsets x=50,
                // y=0.
                float scale = Math.min((drawParams.width * 1.0f) / (bitmapWidth * 1.0f), (drawParams.height * 1.0f) / (bitmapHeight * 1.0f));
                matrixX = (drawParams.width - (int)(bitmapWidth * scale)) / 2;
                matrixY = (drawParams.height - (int)(bitmapHeight * scale)) / 2;

                scaleX = scale;
                scaleY = scale;
            }

            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(matrixX, matrixY);

            this.setImageMatrix(matrix);
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(ImageViewView.bmpMax == 0)
            ImageViewView.bmpMax = canvas.getMaximumBitmapWidth();
    }

}
