/*
 * Shows the short no-next-file toast, using the activity of the FileOpenTask that found nothing.
 */
package my.dialog;

import android.widget.Toast;

import neo.maruglobal.R;

class NoNextToastRunnable implements Runnable {

	final FileOpenTask task;
	
	NoNextToastRunnable(FileOpenTask task) {
		this.task = task;
	}
	
	public void run() {
		Toast.makeText(task.activity, R.string.nonext, Toast.LENGTH_SHORT).show();
	}
}
