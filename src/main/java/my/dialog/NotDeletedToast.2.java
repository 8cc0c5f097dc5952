package my.dialog;

import android.app.Activity;
import android.widget.Toast;

import neo.maruglobal.R;

/**
 * Shows the not-deleted message on the reader activity. It is posted to the UI thread by
 * DeleteRetryTask.
 */
class NotDeletedToast implements Runnable {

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
