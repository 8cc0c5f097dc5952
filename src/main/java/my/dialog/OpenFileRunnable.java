/*
 * Opens the file FileOpenTask found, either through the file-operation screen with the path's
 * encryption state from StorageRegistry, or through openFile directly.
 */
package my.dialog;

import java.io.File;

class OpenFileRunnable implements Runnable {

	final FileOpenTask task;
	final File next;
	
	OpenFileRunnable(FileOpenTask task, File next) {
		this.task = task;
		this.next = next;
	}

	public void run() {
		if (task.useFileOperation) {
			final String path = next.getAbsolutePath();
			final boolean encrypted = StorageRegistry.isEncrypted(task.activity, path, false);
			task.activity.showFileOperation(next, encrypted, true);
		} else
			task.activity.openFile(next, null, false, true);
	}
}
