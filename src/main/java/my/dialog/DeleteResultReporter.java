/*
 * Reports a delete run: it toasts whether none, all or part of the files were deleted and lists
 * the paths that lacked write access. After any deletion it refreshes the visible page.
 */
package my.dialog;

import android.widget.Toast;

import neo.maruglobal.R;

class DeleteResultReporter implements Runnable {
	final DeleteDialogShowListener listener;
	
	DeleteResultReporter(DeleteDialogShowListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		// The count includes both direct deletions and those done in
		// PermissionDeleteCallback.onWritableGranted.
		if (listener.deletedCount[0] == 0) {
			Toast.makeText(
					listener.dialog.mainActivity, 
					listener.dialog.mainActivity.getString(R.string.notdeleted), 
					Toast.LENGTH_LONG).show();
			// failedPaths is filled by onWritableRevoked, and each path is joined on its own line
			// after the needperm2 text.
			if (listener.failedPaths.size() > 0) {
				new ShowAgainDialog(
						listener.dialog.fragment.activity, 
						listener.dialog.fragment.activity.getString(R.string.guide), 
						AppUtils.formatParagraphs(
								listener.dialog.fragment.activity.getString(R.string.needperm2) + "\n\n" + 
								AppUtils.joinLines(listener.failedPaths)), 
						false, 
						false).getIndex();
			}
		} else {
			if (listener.deletedCount[0] == listener.total)
				Toast.makeText(
						listener.dialog.mainActivity, 
						listener.dialog.mainActivity.getString(R.string.delete6), 
						Toast.LENGTH_LONG).show();
			else {
				// For 3 files with 2 deleted, "{0}" in delete7 becomes "2/3".
				Toast.makeText(
					listener.dialog.mainActivity, 
					listener.dialog.mainActivity.getString(R.string.delete7).replace("{0}", 
							listener.deletedCount[0] + "/" + listener.total), 
					Toast.LENGTH_LONG).show();
			
				if (listener.failedPaths.size() > 0) {
					new ShowAgainDialog(
							listener.dialog.fragment.activity, 
							listener.dialog.fragment.activity.getString(R.string.guide), 
							AppUtils.formatParagraphs(
									listener.dialog.fragment.activity.getString(R.string.needperm2) + "\n\n" + 
									AppUtils.joinLines(listener.failedPaths)), 
							false, 
							false).getIndex();
				}
			}
			
			// Page 0 reopens the file list with null, while page 2 re-enables and refreshes the
			// search fragment. Other pages are left unchanged.
			if (MainActivity.pager.getCurrentItem() == 0) {
				MainActivity.fileList.openFile(null);
			} else if (MainActivity.pager.getCurrentItem() == 2) {
				listener.dialog.fragment.setEnabledState(true);
				listener.dialog.fragment.refresh();
			}
		}
	}
}
