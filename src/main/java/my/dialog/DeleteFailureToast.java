/*
 * Shows the not-deleted message as a long toast on the activity reached through the DeleteTask
 * that posted it to the UI thread.
 */
package my.dialog;

import android.app.Activity;
import android.widget.Toast;

import neo.maruglobal.R;

class DeleteFailureToast implements Runnable {
	final DeleteTask task;

	DeleteFailureToast(DeleteTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Activity activity = this.task.operation.textView.activity;
		Toast.makeText(activity, activity.getString(R.string.notdeleted), Toast.LENGTH_LONG).show();
	}
}
