/*
 * Runs the retry after a delete prompt is cancelled. If AppUtils.removeBookmarksAndReport succeeds
 * for the callback's target, it sets autoRemoveMissing and MainActivity.busy, then finishes with
 * the uri. Otherwise it posts a toast.
 */
package my.dialog;

import android.app.Activity;
import android.widget.Toast;

import neo.maruglobal.R;

class DeleteRetryTask implements Runnable {

	final FileDeleteCallback callback;

	DeleteRetryTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		if (AppUtils.removeBookmarksAndReport(callback.target, callback.activity)) {
			callback.activity.autoRemoveMissing = true;
			MainActivity.busy = true;
			callback.activity.finishWithFile(callback.uri, true);
		}
		else {
			// A Toast must be shown from a thread with a Looper, so the message goes through
			// runOnUiThread and is not shown directly here.
			callback.activity.runOnUiThread(new NotDeletedToast(this));
		}
	}

	static class NotDeletedToast implements Runnable {

		final DeleteRetryTask task;

		NotDeletedToast(DeleteRetryTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			Activity activity = task.callback.activity;
			Toast.makeText(activity, activity.getString(R.string.notdeleted), Toast.LENGTH_LONG).show();
		}
	}
}
