/*
 * Carries out a search-fragment file action that needed storage access. Action 0 confirms a
 * delete, and actions 2 and 3 go to move-or-copy with a StorageFile over the granted tree. When
 * access is missing, OpenTreePermissionDialog is shown instead.
 */
package my.dialog;

import android.net.Uri;

import java.io.File;
import java.util.Collections;

import androidx.documentfile.provider.DocumentFile;
import my.dropbox.StorageFile;
import neo.maruglobal.R;

class StorageAccessCallback implements PathUtils.PermissionCallback {
	final SearchFragment fragment;
	final int action;
	final File file;
	final int position;
	
	StorageAccessCallback(SearchFragment fragment, int action, File file, int position) {
		this.fragment = fragment;
		this.action = action;
		this.file = file;
		this.position = position;
	}
	
	@Override
	public void onWritableGranted(Uri grantedUri, String sdkPath) {
		if (action == 0) {
			// MissingFileRefresher is handed to confirmDelete; when run, it updates the fragment
			// only if the file no longer exists.
			PathUtils.confirmDelete(this.fragment.activity, file, true, grantedUri, sdkPath, 
					new MissingFileRefresher(StorageAccessCallback.this));
		} else if (action == 3 || action == 2) {
			// The position and the wrapped file are sent as one-element lists, and any other
			// action value does nothing on grant.
			StorageFile storageFile = new StorageFile(
					file.getAbsolutePath(), 
					DocumentFile.fromTreeUri(this.fragment.activity, grantedUri), 
					sdkPath, 
					this.fragment.activity);
			DialogUtils.confirmMoveOrCopy(
					Collections.singletonList(position), 
					Collections.singletonList(storageFile), 
					action, 
					this.fragment.activity);
		}
	}

	@Override
	public void onWritableRevoked(String missingPath) {
		// Kept in MainActivity.pendingDialog, with R.string.cnl passed as the hideIndex before
		// getIndex is called.
		MainActivity.pendingDialog = new OpenTreePermissionDialog(StorageAccessCallback.this, this.fragment.activity, R.string.cnl);
		MainActivity.pendingDialog.getIndex();
	}
}
