/*
 * Draws a rounded rectangle button with a dark border and an optional centered text label, sizing
 * itself from the display rather than from its parent's measure specs. onMeasure computes width,
 * height, corner radius and text size from the screen dimensions, the orientation and
 * MainActivity.screenSize. onDraw uses those values with the colors set through setColors. Passing
 * large as false halves every size.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.Display;
import android.view.View;

import neo.maruglobal.R;

public class RoundButtonView extends View implements android.view.View.OnClickListener
{
    // Member Variables
    int textSize, textColor;
    final Paint paint = new Paint();
    final RectF bounds = new RectF();
    final Rect textBounds = new Rect();
    float cornerRadius;
    int fillColor;
    int buttonWidth, buttonHeight;
    int inset = 2;
    Rect visibleFrame = new Rect();
    boolean large, showLabel;
    Activity activity;
    @SuppressLint("NewApi")
    public RoundButtonView(Activity activity, boolean large, boolean showLabel) {
        super(activity);
        // Between API 11 and API 20 the view draws on a software layer.
        if(Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 21)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Set Callbacks
        setOnClickListener(this);

        this.large = large;
        this.showLabel = showLabel;
        this.activity = activity;
        // Create the Paint instance
        paint.setTypeface(TextPageView.sansTypeface);
        paint.setAntiAlias(true);
        // The border width is the display density truncated to whole pixels; a density of 2.625
        // gives 2 px.
        inset = (int)this.activity.getResources().getDisplayMetrics().density;
    }
    public void setColors(int fillcolor, int textcolor) {
        fillColor = fillcolor;
        textColor = textcolor;
    }

    public void onClick(final View view) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dark rectangle drawn first shows only as a border of inset pixels around the fill
        // drawn over it.
        bounds.set(0, 0, buttonWidth, buttonHeight);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        bounds.set(inset, inset, buttonWidth - inset, buttonHeight - inset);
        paint.setColor(fillColor);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        if(showLabel) {
            paint.setTextSize(textSize);
            paint.setColor(textColor);
            final String label = getContext().getString(R.string.a);
            paint.getTextBounds(label, 0, label.length(), textBounds);
            // x centers the label's measured width; for example, a 100 px button and a 40 px label
            // give x = 30. y adds half the text height to the middle, placing the baseline below
            // center.
            canvas.drawText(label, (buttonWidth - (textBounds.right - textBounds.left)) / 2, (buttonHeight / 2) + ((textBounds.bottom - textBounds.top) / 2), paint);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size from super.onMeasure is replaced by setMeasuredDimension below, so the parent's
        // constraints have no effect.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Display displaytemp = activity.getWindowManager().getDefaultDisplay();
        int width = displaytemp.getWidth();
        int height = displaytemp.getHeight();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // Subtracting the top of the visible frame leaves only the height below that edge.
        height = height - visibleFrame.top;
        int divideFactor = large? 1 : 2;
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(MainActivity.screenSize >= 7 && MainActivity.screenSize < 10) {
                // Sizes scale against an 800 x 480 landscape reference, with integer division
                // truncating at each step.
                buttonWidth = width * 85 / 800 / divideFactor;
                buttonHeight = height * 85 / 480 / divideFactor;
                cornerRadius = width * 12 / 800 / divideFactor;
                textSize = width * 30 / 800 / divideFactor;
            }else {
                buttonWidth = width * 70 / 800 / divideFactor;
                buttonHeight = height * 70 / 480 / divideFactor;
                cornerRadius = width * 12 / 800 / divideFactor;
                textSize = width * 30 / 800 / divideFactor;
                if(Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode()) {
                    // Compound assignment with a float factor truncates back to int; a width of
                    // 100 px becomes 180.
                    buttonWidth *= 1.8f;
                    buttonHeight *= 0.8f;
                    textSize *= 1.8f;
                }
            }
        }else {
            if(MainActivity.screenSize >= 10) {
                // Portrait uses a 480 x 800 reference; for example, a width of 1080, a height of
                // 1848 after the frame offset, screenSize under 10 and large false give
                // 1080*85/480 = 191, halved to 95, and 1848*76/800 = 175, halved to 87.
                buttonWidth = width * 85 / 480 / divideFactor;
                buttonHeight = height * 85 / 800 / divideFactor;
            }else {
                buttonWidth = width * 85 / 480 / divideFactor;
                buttonHeight = height * 76 / 800 / divideFactor;
            }
            // The corner radius is computed in int arithmetic before it becomes a float; a width
            // of 1080 with large false gives 27, halved to 13.
            cornerRadius = width * 12 / 480 / divideFactor;
            textSize = width * 30 / 480 / divideFactor;
        }
        setMeasuredDimension(buttonWidth, buttonHeight);
    }
}
