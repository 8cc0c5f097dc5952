/*
 * Shows a file's pages as a vertically scrolling list. It reuses the horizontal viewer and
 * overrides orientation, row layout, adapter, paging step and delete helper. Each page view is as
 * wide as the view and as tall as its cached frame's aspect gives. LoadTask decodes in the
 * background and either shows the bitmap or a message chosen by the frame's delay value,
 * registering a Refresh to rebind once a download is ready. Close and delete callbacks return
 * through DeleteHelper, whose Finish and Notify runnables remove bookmarks and report failure.
 */
package my.dialog;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.app.Activity;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.File;
import neo.maruglobal.R;

/**
 * The vertical scroll viewer: the pages of ImageRecycleViewHorizontal in a vertical list, each as
 * wide as the view. Its own adapter sizes the pages and loads them through LoadTask, and closing
 * goes through DeleteHelper.
 */
public class ImageRecycleViewActivity extends ImageRecycleViewHorizontal {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points here. A newer viewer's
	 * reference therefore survives an older one's destruction.
	 */
	static ImageRecycleViewActivity instance;
	/**
	 * Set by the settings screens. needsRebuild (page display changed) rebuilds the list in place
	 * on the next resume; needsRefresh (file order changed) shows the reopen screen there, as
	 * helpMode does in the horizontal viewer.
	 */
	boolean needsRebuild;
	boolean needsRefresh;

	/**
	 * Modes 3 and 4 show two items per page, so the item position maps to half as many pages.
	 */
	static int pageIndexForMode(int mode, int position) {
		// For example, mode 3 with position 5 gives page 2, and mode 1 with position 5 gives page
		// 5.
		return mode == 3 || mode == 4 ? position / 2 : position;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		// The shared onCreate registers this viewer as currentInstance too; that name stays with the
		// horizontal viewer, which the settings screens flag apart from this one.
		ImageRecycleViewHorizontal horizontal = currentInstance;
		super.onCreate(savedInstanceState);
		currentInstance = horizontal;
	}

	@Override
	public void onResume() {
		// The flag becomes helpMode before super.onResume, so the shared resume logic shows the
		// reopen screen.
		if (needsRefresh) {
			needsRefresh = false;
			helpMode = true;
		}
		super.onResume();
		// Nothing to redo before the file is open or while the reopen screen shows.
		if (adapter == null || helpMode) {
			return;
		}
		// statusChanged is cleared once handled, so the header and labels are refreshed once per
		// change.
		if (statusChanged) {
			statusChanged = false;
			updateHeaderVisibility();
			refreshVisibleLabels();
		}
		if (needsRebuild) {
			needsRebuild = false;
			// New holders pick up the changed settings; the first visible page stays in view.
			int pos = getFirstVisiblePosition();
			updateHeaderVisibility();
			applyNavButtons();
			// The field is replaced too, so later binds and size calls go through the new adapter.
			adapter = newAdapter();
			recyclerView.setAdapter(adapter);
			layoutManager.scrollToPositionWithOffset(pos, 0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance == this)
			instance = null;
	}

	@Override
	int layoutOrientation() {
		return LinearLayoutManager.VERTICAL;
	}

	@Override
	int itemLayout() {
		return R.layout.imagerecycleview;
	}

	@Override
	ImageRecycleViewHorizontal.ImageAdapter newAdapter() {
		return new ImageAdapter();
	}

	@Override
	FileDeleteHelper newDeleteHelper(File file, Uri uri, boolean isImageFile) {
		return new DeleteHelper(this, this, file, true, uri, file, isImageFile);
	}

	/**
	 * Pages down by the list height, less the 20 dp overlap that the third byte of lastSortP asks
	 * for. At the end of the list a close is requested.
	 */
	@Override
	void scrollForwardOne() {
		// canScrollVertically(1) is false at the bottom, where a forward page becomes a close
		// request.
		if (!recyclerView.canScrollVertically(1)) {
			requestClose(true, null);
			return;
		}
		recyclerView.scrollBy(0, pageStep());
		if (autoNext) {
			// Restarting the timer makes the next automatic step count from this move.
			restartTimer();
		}
	}

	@Override
	void scrollBackOne() {
		recyclerView.scrollBy(0, -pageStep());
		if (autoNext) {
			restartTimer();
		}
	}

	private int pageStep() {
		// Any bit set in the third byte of lastSortP turns on the overlap. For example, a 1000 px
		// list at density 2 steps 1000 − 40 = 960 px.
		return recyclerView.getHeight() - ((MainActivity.lastSortP & 0xff0000) != 0
				? AppUtils.dpToPx(this, 20.0F) : 0);
	}

	/**
	 * Pages as wide as the view, as tall as their aspect gives; loads go through LoadTask.
	 */
	class ImageAdapter extends ImageRecycleViewHorizontal.ImageAdapter {
		final ImageRecycleViewActivity activity = ImageRecycleViewActivity.this;

		void bindPage(ImageViewHolder holder, int position, int pageIndex, boolean waitForDownload) {
			// The value passed to execute is not read by doInBackground.
			new LoadTask(this, position, pageIndex, holder, waitForDownload).execute(0);
		}

		@Override
		void loadAsync(ImageViewHolder holder, int pos, boolean cached) {
			// bindPage receives the page index derived from pos as its position, with 0 as
			// pageIndex. In mode 3, pos 5 gives a LoadTask whose position is 2. waitForDownload is
			// true here, so a pending download registers a Refresh.
			bindPage(holder, pageIndexForMode(pagingMode, pos), 0, true);
		}

		@Override
		int sizeImage(ImageView img, int pos) {
			ViewGroup.LayoutParams lp = img.getLayoutParams();
			ImageSource.ImageFrame frame = viewCache.get(pos);
			lp.width = viewWidth;
			if (frame != null && frame.width > 0 && frame.height > 0)
				lp.height = (int) ((long) frame.height * viewWidth / frame.width);
			else
				lp.height = viewHeight - labelHeight;
			img.setLayoutParams(lp);
			return lp.width;
		}

		@Override
		void resetImageSize(ImageView img) {
			ViewGroup.LayoutParams lp = img.getLayoutParams();
			lp.width = viewWidth;
			lp.height = viewHeight - labelHeight;
			img.setLayoutParams(lp);
		}

/**
 * Decodes one thumbnail off the UI thread. With no bitmap, the frame's delay value chooses how the
 * holder is shown.
 */
class LoadTask extends AsyncTask<Integer, Integer, ImageSource.ImageFrame> {

    final ImageRecycleViewActivity.ImageAdapter adapter;
    final int position;
    final int pageIndex;
    final ImageViewHolder holder;
    final boolean waitForDownload;

    LoadTask(ImageRecycleViewActivity.ImageAdapter adapter, int position, int pageIndex, ImageViewHolder holder, boolean waitForDownload) {
        this.adapter = adapter;
        this.position = position;
        this.pageIndex = pageIndex;
        this.holder = holder;
        this.waitForDownload = waitForDownload;
    }

    public ImageSource.ImageFrame doInBackground(Integer... params) {
        try {
            // The task's position is mapped through positionAt, and the page is decoded at the
            // view's size.
            return adapter.activity.content.decodeFrame(adapter.activity.content.positionAt(position),
                    adapter.activity.viewWidth, adapter.activity.viewHeight, pageIndex);
        } catch (Exception ex) {
            // A failed decode becomes a frame without a bitmap, so it lands in the error branch.
            return new ImageSource.ImageFrame();
        }
    }

    @Override
    public void onPostExecute(ImageSource.ImageFrame result) {
        if (result.bitmap != null) {
            // An oversized bitmap is dropped, and the holder is recycled without calling
            // sizeImage.
            if (!ImageRecycleViewActivity.isWithinBitmapMax(result.bitmap)) {
                holder.thumbnail.setImageBitmap(null);
                adapter.resetImageSize(holder.thumbnail);
                adapter.activity.showLongImageHint(holder);
                return;
            } else {
                holder.thumbnail.setBackgroundColor(Color.TRANSPARENT);
                adapter.activity.setVolumeFilter(holder.thumbnail, result.bitmap);
                // The bitmap reference is cleared before caching, so the cache entry keeps the
                // frame without the image.
                result.bitmap = null;
                // viewCache is keyed by position. Because it is filled before sizeImage below,
                // this same bind gets the aspect-based height.
                adapter.activity.viewCache.put(position, result);
            }
        } else {
            holder.thumbnail.setImageBitmap(null);
            if (result.delay == 5) {
                adapter.activity.showMemoryWarning(holder);
            } else if (result.delay == 3) {
                adapter.resetImageSize(holder.thumbnail);
                adapter.activity.showLongImageHint(holder);
            } else if (result.delay == 6) {
                adapter.activity.showMessage(holder, R.string.pdfliberror, R.string.pdfliberror2);
            } else if (result.delay == 2) {
                adapter.activity.showMessage(holder, R.string.invalidimage4, R.string.image_error4);
            } else if (result.delay == 7) {
                // Shows the downloading message now, and re-binds through Refresh once the file
                // for this position is ready.
                if (waitForDownload) {
                    ((FileImageSource) adapter.activity.content).postWhenReady(position,
                            new Refresh(this));
                }
                adapter.activity.showMessage(holder, R.string.downloading2, R.string.showafterdone);
            } else if ("pdf".equals(AppUtils.getFileExtensionLower(adapter.activity.content.getName()))
                    && ImageDecoder.accessDenied) {
                adapter.activity.showMessage(holder, R.string.pdfliberror, R.string.pdfliberror2);
            } else {
                adapter.activity.showMessage(holder, R.string.invalidimage6, 0);
            }
        }
        // Every branch except the oversized bitmap ends here, so the holder is sized from
        // viewCache or given the fallback height.
        adapter.sizeImage(holder.thumbnail, position);
    }

/**
 * Runs after a download completes. By then the holder may have been rebound to another position.
 */
class Refresh implements Runnable {
    final LoadTask task;

    Refresh(LoadTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        // The holder's current item position is mapped the same way loadAsync maps it, giving a
        // page index to compare with the one the task carries.
        int currentPage = ImageRecycleViewActivity.pageIndexForMode(task.adapter.activity.pagingMode, task.holder.getPosition());
        // Rebinds only if the holder still shows this position and is attached.
        if (task.position == currentPage && task.holder.thumbnail.isAttachedToWindow()) {
            // The download message is hidden before the page is decoded again.
            task.holder.subtitleView.setVisibility(View.GONE);
            // false stops the rebind from registering yet another Refresh.
            task.adapter.bindPage(task.holder, task.position, task.pageIndex, false);
        }
    }
}
}
	}

/**
 * Routes FileDeleteHelper callbacks back to the owning activity. Every path except a confirmed
 * delete clears owner.closing.
 */
static class DeleteHelper extends FileDeleteHelper {

    final ImageRecycleViewActivity owner;
    final Uri uri;
    final java.io.File target;
    final boolean closeOnly;

    /**
     * newDeleteHelper passes the file both as archiveFile and as target, always with
     * deletePhysical true, and passes isImageFile as closeOnly.
     */
    DeleteHelper(ImageRecycleViewActivity owner, Activity ctx, File archiveFile, boolean deletePhysical, Uri uri, File target, boolean closeOnly) {
        super(ctx, archiveFile, deletePhysical);
        this.owner = owner;
        this.uri = uri;
        this.target = target;
        this.closeOnly = closeOnly;
    }

    @Override
    public void onDeleteConfirmed() {
        // A confirmed delete finishes with the uri and true, and leaves closing set.
        this.owner.finishWithFile(this.uri, true);
    }

    @Override
    public void onCloseRequested(boolean isArchived) {
        // Close options appear only for an archived file, and closing is cleared either way.
        if (isArchived) FileDeleteHelper.showCloseOptions(this.owner, this.closeOnly);
        this.owner.closing = false;
    }

    @Override
    public void onCancelled() {
        // Bookmark removal runs under a waiting dialog. closing is cleared here, without waiting
        // for it.
        AppUtils.runWithWaitingDialog(this.owner, new Finish(this));
        this.owner.closing = false;
    }

    @Override
    public void onRewindRequested() {
        // Rewinding finishes with false instead of true.
        this.owner.finishWithFile(this.uri, false);
        this.owner.closing = false;
    }

/**
 * Removes bookmarks for the target. On success, it marks the owner reservedRss and reopens the uri.
 */
static class Finish implements Runnable {
    final DeleteHelper helper;

    Finish(DeleteHelper imagerecycleviewactivity_deletehelper) {
        super();
        helper = imagerecycleviewactivity_deletehelper;
    }

    @Override
    public void run() {
        // On success, busy is raised and reservedRss is set before finishWithFile, so they are
        // already in place when the viewer closes.
        if (AppUtils.removeBookmarksAndReport(helper.target, helper.owner)) {
            helper.owner.reservedRss = true;
            MainActivity.busy = true;
            helper.owner.finishWithFile(helper.uri, true);
        } else {
            // Posted with runOnUiThread so the toast shows on the UI thread, whichever thread runs
            // this.
            helper.owner.runOnUiThread(new Notify(this));
        }
    }

/**
 * Tells the user the target was not deleted, using a long toast.
 */
static class Notify implements Runnable {
    final Finish finish;

    Notify(Finish imagerecycleviewactivity_deletehelper_finish) {
        super();
        finish = imagerecycleviewactivity_deletehelper_finish;
    }

    @Override
    public void run() {
        Toast.makeText(finish.helper.owner, finish.helper.owner.getString(R.string.notdeleted), Toast.LENGTH_LONG).show();
    }
}
}
}
}
