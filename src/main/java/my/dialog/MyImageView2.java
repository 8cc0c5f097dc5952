/*
 * An ImageView variant that takes its fit rule only from the global MainActivity.imageMin. It
 * recomputes its image matrix whenever a bitmap is set or its layout params change. Like
 * MyImageView, it needs explicit positive layout sizes, and onDraw seeds ImageViewView.bmpMax from
 * the canvas once.
 */
package my.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import neo.maruglobal.R;

@TargetApi(21)
public class MyImageView2 extends ImageView {

    Bitmap bitmap;
    public MyImageView2(Context context) {
        super(context);

        int textSize = context.getResources().getDimensionPixelSize(R.dimen.maru_tiny_text_size);

    }
    public MyImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        int textSize = context.getResources().getDimensionPixelSize(R.dimen.maru_tiny_text_size);
    }

    public MyImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int textSize = context.getResources().getDimensionPixelSize(R.dimen.maru_tiny_text_size);
    }

    Matrix matrix = new Matrix();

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

        ViewGroup.LayoutParams drawParams = this.getLayoutParams();

        // Non-positive sizes such as MATCH_PARENT or WRAP_CONTENT skip the update and keep the
        // previous matrix.
        if(drawParams.width <= 0 || drawParams.height <= 0)
            return;

        matrix.reset();

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int matrixX = 0;
        int matrixY = 0;
        float scaleX = 0;
        float scaleY = 0;

        int fitType = MainActivity.imageMin;

        // Fit type 4 stretches each axis to the view independently, with no offset.
        if(4 == fitType) {
            scaleX = (drawParams.width * 1.0f) / (bitmapWidth * 1.0f);
            scaleY = (drawParams.height * 1.0f) / (bitmapHeight * 1.0f);
            matrixX = 0;
            matrixY = 0;
        }
        else {

            float scale = 0;
            // Type 3 fits the whole bitmap. Any other type also fits it, except when the view is
            // no wider than tall and the bitmap is wider than tall. In that case it scales to the
            // view height and the sides overflow.
            if(fitType == 3)
                scale = Math.min((drawParams.width * 1.0f) / (bitmapWidth * 1.0f), (drawParams.height * 1.0f) / (bitmapHeight * 1.0f));
            else
                scale = drawParams.width > drawParams.height || bitmapWidth <= bitmapHeight ? Math.min((drawParams.height * 1.0f) / (bitmapHeight * 1.0f), (drawParams.width * 1.0f) / (bitmapWidth * 1.0f)) : (drawParams.height * 1.0f) / (bitmapHeight * 1.0f);

            // Both branches center the scaled bitmap, and an overflowing width gives a negative
            // offset. For example, a 400x100 bitmap in a 100x200 view scales by 2 to 800 wide and
            // shifts x by -350.
            if (fitType == 3) {
                matrixX = (drawParams.width - (int) (bitmapWidth * scale)) / 2;
                matrixY = (drawParams.height - (int) (bitmapHeight * scale)) / 2;
            } else {
                matrixX = (drawParams.width - (int) (bitmapWidth * scale)) / 2;
                matrixY = (drawParams.height - (int) (bitmapHeight * scale)) / 2;
            }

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
