package my.dialog;

import android.net.Uri;

import java.io.File;

import a.g.a.a_2;

class PermissionDeleteCallback implements FileOps.PermissionCallback {
	final DeleteFilesTask task;
	final File file;
	
	PermissionDeleteCallback(DeleteFilesTask task, File file) {
		this.task = task;
		this.file = file;
	}
	
	@Override
	public void onWritableGranted(Uri grantedUri, String sdkPath) {
		a_2 rootRec = a_2.a(task.listener.dialog.mainActivity, grantedUri);
		// Counts the file as deleted only when it is found under the granted tree and
		// targetRec.a() returns true.
		a_2 targetRec = FileOps.findDocumentFile(rootRec, sdkPath, file.getAbsolutePath());
		if (targetRec != null && targetRec.a()) {
			AppUtils.clearFileCache(file, task.listener.dialog.mainActivity);
			task.listener.deletedCount[0]++;
		}
	}
	
	@Override
	public void onWritableRevoked(String missingPath) {
		// Each missing path is recorded once, so the final report lists it once.
		if (!task.listener.failedPaths.contains(missingPath)) {
			task.listener.failedPaths.add(missingPath);
		}
	}
}
