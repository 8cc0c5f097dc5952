/*
 * Deletes each file of the dialog's list, either through a storage-access permission request or
 * through AppUtils.removeBookmarksAndReport. It dismisses the waiting dialog afterwards even if an
 * exception escapes.
 */
package my.dialog;

import android.content.DialogInterface;
import android.os.Build;

import java.io.File;
import java.util.Iterator;

class DeleteFilesTask implements Runnable {
	final DeleteDialogShowListener listener;
	final DialogInterface dialogInterface;
	
	DeleteFilesTask(DeleteDialogShowListener listener, DialogInterface dialogInterface) {
		this.listener = listener;
		this.dialogInterface = dialogInterface;
	}
	
	@Override
	public void run() {
		try {
			Iterator<File> iterator = listener.dialog.files.iterator();
			while (iterator.hasNext()) {
				File file = iterator.next();
				// When SD card dirs are known and the SDK is above 22, a positive return from
				// requestWritableAccess leaves this file to PermissionDeleteCallback, which counts
				// it itself. The file is then not removed from the list here.
				if (DriveChooser.sdCardDirs != null && DriveChooser.sdCardDirs.size() > 0 && 
						Build.VERSION.SDK_INT > 22 && 
						PathUtils.requestWritableAccess(
								file, 
								listener.dialog.mainActivity, 
								new PermissionDeleteCallback(DeleteFilesTask.this, file)) > 0) {
					// the permission callback takes care of this file
				} else if (AppUtils.removeBookmarksAndReport(file, listener.dialog.mainActivity)) {
					AppUtils.removeFileRef(MainActivity.fileList.getItems(), file);
					// Removing through the iterator keeps the loop valid while it walks the same
					// list.
					iterator.remove();
					listener.deletedCount[0]++;
				}
			} 
		} finally {
			// In finally, so the waiting dialog goes away on both success and failure.
			AppUtils.dismissSafely(dialogInterface);
		}
	}
}
