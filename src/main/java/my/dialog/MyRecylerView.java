/*
 * A RecyclerView that tracks its heights across size changes. On each change it asks a hosting
 * TextRecycleViewActivity, through AppUtils.executeAsync, to re-run page placement for the new
 * width and height.
 */
package my.dialog;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class MyRecylerView extends RecyclerView {

    public MyRecylerView(@NonNull Context context) {
        super(context);
    }

    public MyRecylerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecylerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    int lastHeight;
    /**
     * Shared by all instances and set only when a positive height grows. isSizeStable therefore
     * holds once the view returns to its tallest size: a change from 1000 to 600 stays unstable
     * until it grows back to 1000.
     */
    static int largestHeight;

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

        lastHeight = height;
        if(height > 0)
            if(height > oldHeight)
                largestHeight = height;

        final Context ctx = getContext();

        if (ctx instanceof TextRecycleViewActivity) {
            AppUtils.executeAsync(new Runnable() {
                @Override
                public void run() {
                    TextRecycleViewActivity viewActivity = (TextRecycleViewActivity) ctx;
                    viewActivity.goToPageWithLayout(width, height);
                }
            }, null);
        }
    }

    boolean isSizeStable() {
        return largestHeight > 0 && largestHeight == lastHeight;
    }

    void resetLargestHeight() {
        largestHeight = 0;
    }

}
