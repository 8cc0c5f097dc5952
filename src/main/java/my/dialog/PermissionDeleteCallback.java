/*
 * Finishes deleting one file once tree access is granted, and records the path when access is
 * missing.
 */
package my.dialog;

import android.net.Uri;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

class PermissionDeleteCallback implements PathUtils.PermissionCallback {
	final DeleteFilesTask task;
	final File file;
	
	PermissionDeleteCallback(DeleteFilesTask task, File file) {
		this.task = task;
		this.file = file;
	}
	
	@Override
	public void onWritableGranted(Uri grantedUri, String sdkPath) {
		// Looks up the file's absolute path under the granted tree using sdkPath. Only a
		// successful DocumentFile.delete clears the cache and bumps the shared count.
		DocumentFile rootRec = DocumentFile.fromTreeUri(task.listener.dialog.mainActivity, grantedUri);
		DocumentFile targetRec = PathUtils.findDocumentFile(rootRec, sdkPath, file.getAbsolutePath());
		if (targetRec != null && targetRec.delete()) {
			AppUtils.clearFileCache(file, task.listener.dialog.mainActivity);
			task.listener.deletedCount[0]++;
		}
	}
	
	@Override
	public void onWritableRevoked(String missingPath) {
		// Keeps each missing path listed once, so the report shows no duplicates.
		if (!task.listener.failedPaths.contains(missingPath)) {
			task.listener.failedPaths.add(missingPath);
		}
	}
}
