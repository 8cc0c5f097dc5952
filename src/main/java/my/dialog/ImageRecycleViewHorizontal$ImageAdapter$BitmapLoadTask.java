package my.dialog;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import neo.maruglobal.R;

/**
 * Loads one thumbnail off the UI thread and applies the result to the holder that asked for it.
 */
class ImageRecycleViewHorizontal$ImageAdapter$BitmapLoadTask extends AsyncTask<Integer, Integer, BitmapLoader2.Bookmark> {
    final ImageRecycleViewHorizontal.ImageAdapter adapter;
    final int position;
    final ImageViewHolder holder;

    ImageRecycleViewHorizontal$ImageAdapter$BitmapLoadTask(ImageRecycleViewHorizontal.ImageAdapter adapter, int position, ImageViewHolder holder) {
        super();
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public BitmapLoader2.Bookmark doInBackground(Integer... params) {
        try {
            // Any exception becomes a fresh Bookmark rather than null, so onPostExecute can always
            // read its fields.
            return this.adapter.host.content.fillRequest(this.adapter.host.content.positionAt(position), this.adapter.host.viewWidth, this.adapter.host.viewHeight, 0);
        } catch (Exception ignored) {
            return new BitmapLoader2.Bookmark();
        }
    }

    @Override
    public void onPostExecute(BitmapLoader2.Bookmark loaded) {
        if (loaded.bitmap != null) {
            // A bitmap over the size limit is never shown: the view is cleared, the holder marked
            // failed, and applyPosition is skipped.
            if (!ImageRecycleViewHorizontal.isWithinBitmapMax(loaded.bitmap)) {
                this.holder.thumbnail.setImageBitmap(null);
                this.adapter.clearView(this.holder.thumbnail);
                this.adapter.host.markFailed(this.holder);
                return;
            } else {
                this.holder.thumbnail.setBackgroundColor(0);
                this.adapter.host.showBitmap(this.holder.thumbnail, loaded.bitmap);
                // The bitmap is dropped before caching, so the cache keeps the Bookmark without
                // its pixels.
                loaded.bitmap = null;
                this.adapter.host.viewCache.put(this.position, loaded);
            }
        } else {
            this.holder.thumbnail.setImageBitmap((Bitmap) null);
            // With no bitmap, delay carries the failure kind; unknown codes get the generic
            // invalid-image message.
            switch (loaded.delay) {
                case 2:
                    this.adapter.host.showMessage(this.holder, R.string.invalidimage4, R.string.image_error4);
                    break;
                case 3:
                    this.adapter.clearView(this.holder.thumbnail);
                    this.adapter.host.markFailed(this.holder);
                    break;
                case 5:
                    this.adapter.host.showProtected(this.holder);
                    break;
                case 6:
                    this.adapter.host.showMessage(this.holder, R.string.pdfliberror, R.string.pdfliberror2);
                    break;
                // Content still downloading: queue a reveal for when this position is ready. This
                // cast requires the content to be a FileTextSource.
                case 7:
                    ((FileTextSource) this.adapter.host.content).postWhenReady(this.position, new ImageRecycleViewHorizontal$ImageAdapter$BitmapLoadTask$RevealRunnable(this));
                    this.adapter.host.showMessage(this.holder, R.string.downloading2, R.string.showafterdone);
                    break;
                default:
                    // For a PDF with the decoder access-denied flag set, the PDF library error is
                    // shown instead.
                    if ("pdf".equals(AppUtils.getFileExtensionLower(this.adapter.host.content.getName())) && ImageDecoder.accessDenied) {
                        this.adapter.host.showMessage(this.holder, R.string.pdfliberror, R.string.pdfliberror2);
                    } else {
                        this.adapter.host.showMessage(this.holder, R.string.invalidimage6, 0);
                    }
                    break;
            }
        }
        // Reached on every path except the oversized bitmap.
        this.adapter.applyPosition(this.holder.thumbnail, this.position);
    }
}
