/*
 * Starts the deletion once the waiting dialog is shown. It runs DeleteFilesTask through
 * AppUtils.runInBackground and passes DeleteResultReporter along for the outcome. The counter,
 * failed-path list and total live here so both can read them.
 */
package my.dialog;

import android.content.DialogInterface;

import java.util.ArrayList;

class DeleteDialogShowListener implements DialogInterface.OnShowListener {
	final DeleteConfirmDialog dialog;
	final int[] deletedCount;
	final ArrayList failedPaths;
	final int total;
	
	DeleteDialogShowListener(DeleteConfirmDialog dialog, int[] deletedCount, ArrayList failedPaths, int total) {
		this.dialog = dialog;
		this.deletedCount = deletedCount;
		this.failedPaths = failedPaths;
		this.total = total;
	}
	
	@Override
	public void onShow(DialogInterface dialogInterface) {
		AppUtils.runInBackground(
				new DeleteFilesTask(DeleteDialogShowListener.this, dialogInterface), 
				new DeleteResultReporter(DeleteDialogShowListener.this), dialog.mainActivity);
	}
}
