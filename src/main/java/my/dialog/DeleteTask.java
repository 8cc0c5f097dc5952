/*
 * Removes the bookmarks of the operation's target. On success it sets pendingRefresh and the
 * global busy flag and closes the file; on failure it clears endReached and posts the failure
 * toast.
 */
package my.dialog;

class DeleteTask implements Runnable {

	final DeleteOperation operation;

	DeleteTask(DeleteOperation operation) {
		this.operation = operation;
	}

	@Override
	public void run() {
		if(AppUtils.removeBookmarksAndReport(this.operation.target, this.operation.textView.activity)) {
			this.operation.textView.pendingRefresh=true;
			MainActivity.busy = true;
			this.operation.textView.closeFile(this.operation.uri, true);
			return;
		}
		this.operation.textView.endReached=false;
		this.operation.textView.activity.runOnUiThread(new DeleteFailureToast(this));
	}
}
