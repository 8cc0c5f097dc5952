/*
 * Confirmation dialog for deleting a list of files. Its getCurrentPath override creates a shared
 * one-element deletion counter, a failed-path list and the file total. It then shows a waiting
 * dialog whose show listener starts the deletion.
 */
package my.dialog;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

class DeleteConfirmDialog extends ShowAgainDialog {
	final SearchFragment fragment;
	final List files;
	final MainActivity mainActivity;

	DeleteConfirmDialog(SearchFragment fragment, Activity activity, 
			CharSequence title, CharSequence message, List files, MainActivity mainActivity) {
		super(activity, title, message);
		this.fragment = fragment;
		this.files = files;
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void getCurrentPath() {
		// Held in an array so the background task and the permission callbacks can increment the
		// same count.
		final int[] deletedCount = new int[] { 0 };
		final ArrayList failedPaths = new ArrayList();
		final int total = files.size();
		AppUtils.showWaitingDialog(mainActivity, 
				new DeleteDialogShowListener(DeleteConfirmDialog.this, deletedCount, failedPaths, total));
	}
}
