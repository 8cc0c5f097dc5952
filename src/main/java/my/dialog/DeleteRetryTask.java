package my.dialog;

class DeleteRetryTask implements Runnable {

	final FileDeleteCallback callback;

	DeleteRetryTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		// Runs under a waiting dialog. On success it flags missing entries for removal and closes
		// the file; otherwise it toasts on the UI thread.
		if (AppUtils.removeBookmarksAndReport(callback.target, callback.activity)) {
			callback.activity.autoRemoveMissing = true;
			MainActivity.busy = true;
			callback.activity.finishWithFile(callback.uri, true);
		}
		else {
			callback.activity.runOnUiThread(new NotDeletedToast(this));
		}
	}
}
