package my.dialog;

import android.graphics.Color;
import android.os.AsyncTask;

import neo.maruglobal.R;

/**
 * Decodes one thumbnail off the UI thread. With no bitmap, the frame's delay value chooses how the
 * holder is shown.
 */
class ImageRecycleViewActivity$ImageAdapter$LoadTask extends AsyncTask<Integer, Integer, ImageSource.ImageFrame> {

    final ImageRecycleViewActivity.ImageAdapter adapter;
    final int position;
    final int pageIndex;
    final PageViewHolder holder;
    final boolean waitForDownload;

    ImageRecycleViewActivity$ImageAdapter$LoadTask(ImageRecycleViewActivity.ImageAdapter adapter, int position, int pageIndex, PageViewHolder holder, boolean waitForDownload) {
        this.adapter = adapter;
        this.position = position;
        this.pageIndex = pageIndex;
        this.holder = holder;
        this.waitForDownload = waitForDownload;
    }

    public ImageSource.ImageFrame doInBackground(Integer... params) {
        try {
            return adapter.activity.content.decodeFrame(adapter.activity.content.positionAt(position),
                    adapter.activity.thumbWidth, adapter.activity.thumbHeight, pageIndex);
        } catch (Exception ex) {
            // A failed decode becomes a frame without a bitmap, so it lands in the error branch.
            return new ImageSource.ImageFrame();
        }
    }

    @Override
    public void onPostExecute(ImageSource.ImageFrame result) {
        if (result.bitmap != null) {
            // An oversized bitmap is dropped, and the holder is recycled without calling
            // finishLoading.
            if (!ImageRecycleViewActivity.isWithinBitmapMax(result.bitmap)) {
                holder.thumbnail.setImageBitmap(null);
                adapter.showPlaceholder(holder.thumbnail);
                adapter.activity.recycleHolder(holder);
                return;
            } else {
                holder.thumbnail.setBackgroundColor(Color.TRANSPARENT);
                adapter.activity.applyBitmap(holder.thumbnail, result.bitmap);
                // The bitmap reference is cleared before caching, so the cache entry keeps the
                // frame without the image.
                result.bitmap = null;
                adapter.activity.bitmapCache.put(position, result);
            }
        } else {
            holder.thumbnail.setImageBitmap(null);
            if (result.delay == 5) {
                adapter.activity.resetHolder(holder);
            } else if (result.delay == 3) {
                adapter.showPlaceholder(holder.thumbnail);
                adapter.activity.recycleHolder(holder);
            } else if (result.delay == 6) {
                adapter.activity.showPageError(holder, R.string.pdfliberror, R.string.pdfliberror2);
            } else if (result.delay == 2) {
                adapter.activity.showPageError(holder, R.string.invalidimage4, R.string.image_error4);
            } else if (result.delay == 7) {
                // Shows the downloading message now, and re-binds through Refresh once the file
                // for this position is ready.
                if (waitForDownload) {
                    ((FileImageSource) adapter.activity.content).postWhenReady(position,
                            new ImageRecycleViewActivity$ImageAdapter$LoadTask$Refresh(this));
                }
                adapter.activity.showPageError(holder, R.string.downloading2, R.string.showafterdone);
            } else if ("pdf".equals(AppUtils.getFileExtensionLower(adapter.activity.content.getName()))
                    && ImageDecoder.accessDenied) {
                adapter.activity.showPageError(holder, R.string.pdfliberror, R.string.pdfliberror2);
            } else {
                adapter.activity.showPageError(holder, R.string.invalidimage6, 0);
            }
        }
        adapter.finishLoading(holder.thumbnail, position);
    }
}
