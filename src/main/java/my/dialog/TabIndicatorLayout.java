/*
 * A LinearLayout of tab title children that draws a selection indicator bar and a full-width
 * divider along its bottom edge. The owner reports scroll progress through setPositionAndOffset.
 * onDraw then slides the indicator from the selected child toward the next one and blends their
 * colors by the offset. Colors come from a custom TabColorizer when one is set, otherwise from the
 * internal cycling color list.
 */
package my.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabIndicatorLayout extends LinearLayout {
	/**
	 * Default colorizer that cycles through its list; with three colors, position 4 maps to index
	 * 4 % 3 = 1.
	 */
	private static class IndicatorColors implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            return colors[position % colors.length];
        }

        /**
         * Keeps the varargs array as passed, replacing the previous list.
         */
        void setColors(int... colors) {
            this.colors = colors;
        }
    }
    
    /**
     * Keeps the red, green and blue of the color and swaps in the given alpha.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
    /**
     * Weights color1 by ratio and color2 by the rest; for example, red values 200 and 0 at ratio
     * 0.25 give 50. Channels are truncated to int, and the result is always opaque.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private final Paint indicatorPaint;
    private final Paint dividerPaint;

    private final IndicatorColors defaultColors;

    private final int indicatorHeight;
    private final int dividerHeight;
    private final int dividerColor;

    /**
     * Index of the tab the indicator starts from, with positionOffset as the fraction moved toward
     * the next tab. Both come from setPositionAndOffset.
     */
    private int selectedPosition;
    private float positionOffset;
    
    /**
     * When non-null, this overrides defaultColors in onDraw.
     */
    private SlidingTabLayout.TabColorizer colorizer;

    TabIndicatorLayout(Context context) {
        this(context, null);
    }

    TabIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // View groups skip onDraw by default; clearing that flag lets this layout draw its
        // indicator and divider.
        setWillNotDraw(false);

        // Density converts dp to pixels; at density 2 the 3 dp indicator is 6 px tall.
        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // Resolves the theme's foreground color, following references, and uses it at low alpha
        // for the divider.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        dividerColor = withAlpha(themeForegroundColor, (byte) 0x26 /* 15% */);
        defaultColors = new IndicatorColors();

        defaultColors.setColors(0xFF33B5E5);

        // UI values
        dividerHeight = (int) (0 * density);

        // Initialize divider and indicator paints
        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);

        indicatorHeight = (int) (3 * density);
        indicatorPaint = new Paint();
    }

    /**
     * Called as the tabs scroll; the redraw moves the indicator.
     */
    void setPositionAndOffset(int position, float offset) {
        selectedPosition = position;
        positionOffset = offset;

        // Now force a redraw
        invalidate();
    }
    void setColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        colorizer = customTabColorizer;
        invalidate();
    }

    /**
     * This method and setColorizer override each other, so whichever is called last decides the
     * colors onDraw uses.
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        colorizer = null;
        defaultColors.setColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        
        final SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : defaultColors;

        // When children exist, selectedPosition must index one of them, because the code reads
        // that child's bounds directly.
        if (childCount > 0) {
            final View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            
            final int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Between tabs (offset above 0 and not on the last tab), color and bounds move toward
            // the next tab. For example, a tab at 0..100 and the next at 100..220 with offset 0.5
            // give an indicator from 50 to 160.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                final int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                	// blendColors weights its first argument, so an offset of 0.25 gives 25% of
                	// the next tab's color.
                	int actualColor = blendColors(nextColor, color, positionOffset);
                    indicatorPaint.setColor(actualColor);
                } else {
                	indicatorPaint.setColor(color);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (positionOffset * nextTitle.getLeft() + (1f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1f - positionOffset) * right);
            } else {
            	indicatorPaint.setColor(color);
            }

            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

        // The divider spans the full width and is drawn even when there are no children.
        canvas.drawRect(0, height - dividerHeight, getWidth(), height, dividerPaint);
    }
}
