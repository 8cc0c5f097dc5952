package my.dialog;

import android.view.View;

/**
 * Runs after a download completes. By then the holder may have been rebound to another position.
 */
class ImageRecycleViewActivity$ImageAdapter$LoadTask$Refresh implements Runnable {
    final ImageRecycleViewActivity$ImageAdapter$LoadTask this$0;

    ImageRecycleViewActivity$ImageAdapter$LoadTask$Refresh(ImageRecycleViewActivity$ImageAdapter$LoadTask imageadapter_loadtask) {
        super();
        this$0 = imageadapter_loadtask;
    }

    @Override
    public void run() {
        int currentPage = ImageRecycleViewActivity.pageIndexForMode(this$0.adapter.activity.viewMode, this$0.holder.getPosition());
        // Rebinds only if the holder still shows this position and is attached.
        if (this$0.position == currentPage && this$0.holder.thumbnail.isAttachedToWindow()) {
            this$0.holder.subtitleView.setVisibility(View.GONE);
            this$0.adapter.bindPage(this$0.holder, this$0.position, this$0.pageIndex, false);
        }
    }
}
