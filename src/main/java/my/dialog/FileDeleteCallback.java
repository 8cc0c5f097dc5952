/*
 * Routes the outcomes of a FileDeleteHelper prompt to the reading activity. Confirm finishes with
 * the uri, and close shows the close options when safe is true. Cancel runs DeleteRetryTask under
 * a waiting dialog, and rewind zeroes pageStartChar and currentPage before finishing. Each path
 * then clears activity.advancing.
 */
package my.dialog;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class FileDeleteCallback extends FileDeleteHelper {

	final TextRecycleViewActivity activity;
	final Uri uri;
	final File target;

	FileDeleteCallback(TextRecycleViewActivity activity, Activity parent, File file, boolean blockVolumeKeys, Uri uri, File target) {
		super(parent, file, blockVolumeKeys);
		this.activity = activity;
		this.uri = uri;
		this.target = target;
	}

	@Override
	public void onDeleteConfirmed() {
		activity.finishWithFile(uri, true);
		activity.advancing = false;
	}

	@Override
	public void onCloseRequested(boolean safe) {
		if (safe)
			FileDeleteHelper.showCloseOptions(activity, false);
		activity.advancing = false;
	}

	@Override
	public void onCancelled() {
		AppUtils.runWithWaitingDialog(activity, new DeleteRetryTask(this));
		activity.advancing = false;
	}

	@Override
	public void onRewindRequested() {
		activity.pageStartChar = 0;
		activity.currentPage = 0;
		activity.finishWithFile(uri, false);
		activity.advancing = false;
	}

}
