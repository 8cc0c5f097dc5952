/*
 * Asks for tree access. Its getCurrentPath override saves the file, position and action as
 * MainActivity.pendingAction, then launches ACTION_OPEN_DOCUMENT_TREE with request code 42.
 */
package my.dialog;

import android.app.Activity;
import android.content.Intent;

class OpenTreePermissionDialog extends MessageDialog {
	final StorageAccessCallback callback;
	
	OpenTreePermissionDialog(StorageAccessCallback callback, Activity activity, int hideIndex) {
		super(activity, hideIndex);
		this.callback = callback;
	}
	
	@Override
	public void getCurrentPath() {
		MainActivity.pendingAction = new MainActivity.PendingAction(callback.file, callback.position, callback.action);
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		callback.fragment.activity.startActivityForResult(intent, 42);
	}
}
