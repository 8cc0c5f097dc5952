package my.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import neo.maruglobal.R;

/**
 * 여기서 사용하는 Tab은 실제 구성 요소 만들기가 아닌 제목만 제어하고 페이징 제어를 연동하기 위한 것이다.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {
        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);
    }

    /**
     * Updates the strip first and then forwards each callback to the listener set through
     * setOnPageChangeListener.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageSelected(int position) {
            // Only when idle (SCROLL_STATE_IDLE is 0) does selection snap the indicator; while
            // dragging or settling, onPageScrolled moves it.
            if (0 == scrollState) {
                tabStrip.setPositionAndOffset(position, 0);
                scrollToTab(position, 0);
            }

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (null != pageChangeListener) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (null != pageChangeListener) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignore faked callback when removing a tab view at end of viewpager.
            final int tabCount = tabStrip.getChildCount();
            if (0 != tabCount && position >= 0 && position < tabCount) {
                tabStrip.setPositionAndOffset(position, positionOffset);
                View selectedTitle = tabStrip.getChildAt(position);
                // Scroll follows the drag by a fraction of the current tab's width, e.g. offset
                // 0.25 on a 200px tab adds 50px. Out-of-range callbacks are not forwarded either.
                int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
                scrollToTab(position, extraOffset);

                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tab index is found by identity; a custom tabClickListener replaces the page
            // switch.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    if (null != tabClickListener) {
                        tabClickListener.onTabClick(v, i);
                    } else
                        viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Gap kept to the left of a scrolled-to tab, in dp; at density 2.0 tabSpacing is 16px.
     */
    private static final int TITLE_OFFSET_DIPS = 8;
    private int tabSpacing;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    OnTabClickListener tabClickListener;
    private final TabIndicatorLayout tabStrip;

    private int tabLayoutResId;
    private int tabTitleResId;
    private int tabBgResId;
    private boolean distributeEvenly;

    private SparseArray<String> contentDescriptions = new SparseArray<String>();

    /**
     * Create a new SlidingTabLayout with the given context.
     */
    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    /**
     * Create a new SlidingTabLayout with the given context and attribute set.
     */
    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Create a new SlidingTabLayout with the given context and attribute set, plus a default style.
     */
    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        tabSpacing = (int) (getResources().getDisplayMetrics().density * TITLE_OFFSET_DIPS);

        // The strip is this scroll view's only child, and all tab views are added to it.
        tabStrip = new TabIndicatorLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Needs a pager with a non-null adapter and builds one tab per page. The custom layout must
     * contain tabTitleResId, or the tab view itself must be a TextView, so that a title view
     * exists for setText.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();
        int id;

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (0 != tabLayoutResId) {
                // If there is a custom tab title layout, use it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
                tabView.setBackgroundResource(tabBgResId);
                tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
            }

            if (null == tabView) {
                // Default 
                tabView = createDefaultTabView(getContext());
            }

            tabView.setFocusable(true);

            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            // Width 0 with weight 1 splits the strip equally among tabs; this flag is read only
            // here, so it must be set before setViewPager.
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            tabTitleView.setText(adapter.getPageTitle(i));

            tabView.setOnClickListener(tabClickListener);
            id = i;

            String desc = contentDescriptions.get(id, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);

            // The initial selected state follows the pager's current item.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (0 == tabStripChildCount || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (null != selectedChild) {
            // The target is the tab's left edge plus the offset, minus tabSpacing except for the
            // first tab at rest. E.g. left 300, offset 50 and spacing 16 scroll to 334.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= tabSpacing;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Create the default view used for a tab title.
     */
    protected TextView createDefaultTabView(Context context) {

        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.maru_row_text_size));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        textView.setAllCaps(true);

        // 5dp padding on every side.
        int padding = (int) (getResources().getDisplayMetrics().density * 5);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    /**
     * Read only by populateTabStrip, so call this before setViewPager; a layout id of 0 uses
     * createDefaultTabView.
     */
    public void setTabViewIds(int tabLayoutId, int titleResId, int tabBgResId) {
        this.tabLayoutResId = tabLayoutId;
        this.tabTitleResId = titleResId;
        this.tabBgResId = tabBgResId;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Scroll position can only be applied once attached, so the current tab is brought
            // into view here.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Records the canvas's maximum bitmap width once per mode: non-software layers fill
        // bitmapMaxWidth, software layers fill softMaxWidth, and 0 means not recorded yet.
        if (0 == ImageViewView.bmpMax && LAYER_TYPE_SOFTWARE != getLayerType()) {
            // 3D 일때와 2D 일때의 최대 가능 화면 크기를 분석해 놓...
            ImageViewView.bmpMax = canvas.getMaximumBitmapWidth();
        } else if (0 == ImageViewView.softMax && LAYER_TYPE_SOFTWARE == getLayerType()) {
            ImageViewView.softMax = canvas.getMaximumBitmapWidth();
        }
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are required to set any
     * {@link ViewPager.OnPageChangeListener} through this method. This is so that the
     * layout can update it's scroll position correctly.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Set the custom {@link OnTabClickListener} which can be used instead of ViewPager when there is no view to pair the TAB
     */
    public void setOnTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Existing tabs are removed first so repeated calls don't duplicate them; a null pager
        // leaves the strip empty.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageChangeListener());
            populateTabStrip();
        }
    }

    /**
     * Receives tab clicks; when set, it is called instead of switching the ViewPager page.
     */
    public interface OnTabClickListener {
        void onTabClick(View view, int tabIndex);
    }
}
