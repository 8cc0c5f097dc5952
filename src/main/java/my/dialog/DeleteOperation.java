/*
 * Routes the delete helper's callbacks to a TextPageView: confirming closes the file, cancelling
 * runs DeleteTask under a waiting dialog, and closing or rewinding clears endReached.
 */
package my.dialog;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class DeleteOperation extends FileDeleteHelper {

	final TextPageView textView;
	final Uri uri;
	final File target;

	DeleteOperation(TextPageView q, Activity activity, File target, boolean blockVolumeKeys, Uri uri, File file) {
		super(activity, target, blockVolumeKeys);
		this.textView = q;
		this.uri = uri;
		// target comes from the last argument; the other File argument goes only to the
		// superclass.
		this.target = file;
	}

	@Override
	public void onDeleteConfirmed() {
		this.textView.closeFile(this.uri, true);
	}

	@Override
	public void onCloseRequested(boolean showOptions) {
		if(showOptions) {
			FileDeleteHelper.showCloseOptions(this.textView.activity, false);
		}
		this.textView.endReached=false;
	}

	@Override
	public void onCancelled() {
		AppUtils.runWithWaitingDialog(this.textView.activity, new DeleteTask(this));
	}

	@Override
	public void onRewindRequested() {
		TextPageView view = this.textView;
		// The line and page are zeroed before closeFile runs.
		view.firstLine = 0;
		view.currentPage = 0;
		view.closeFile(uri, false);
		this.textView.endReached=false;
	}
}
