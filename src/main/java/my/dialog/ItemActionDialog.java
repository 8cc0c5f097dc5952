/*
 * Choice dialog for the long-press actions built by FileLongClickListener. onItemSelected matches
 * the chosen label against del and the move and modify strings, so the option text is the only
 * link to its action and the labels must stay distinct. A move shifts the entry one slot in
 * StorageRegistry and rebuilds the list; modify opens a setup screen picked from the entry's type.
 */
package my.dialog;

import android.app.Activity;

import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;

import neo.maruglobal.R;

class ItemActionDialog extends ChoiceDialog {

	final String[] opts;
	final String del;
	final FileLongClickListener listener;
	final boolean otherApp;
	
	ItemActionDialog(FileLongClickListener listener, Activity context,
					 final String title, final String[] items, final int selected, String[] opts,
					 String del, boolean otherApp) {
		super(context, title, items, selected);
		this.listener = listener;
		this.opts = opts;
		this.del = del;
		this.otherApp = otherApp;
	}

	@Override
	public void onItemSelected() {
		// del is compared first, so it wins if its text equals another label.
		if ((opts[selectedPosition]).equals(del)) {
			listener.activity.confirmRemove(listener.path, otherApp);
		} else if ((opts[selectedPosition]).equals(listener.activity.getString(R.string.moveright))) {
			// No bounds check is needed here: FileLongClickListener offers move-right only below
			// the last index and move-left only above index 0.
			StorageRegistry.moveStorage(listener.index, listener.index + 1);
			listener.activity.rebuildStorageList();
		} else if ((opts[selectedPosition]).equals(listener.activity.getString(R.string.moveleft))) {
			StorageRegistry.moveStorage(listener.index, listener.index - 1);
			listener.activity.rebuildStorageList();
		} else if ((opts[selectedPosition]).equals(listener.activity.getString(R.string.modstorage3))) {
			// The first three kinds are matched by equality and the rest as bit flags in this
			// order, so a type carrying several flags goes to the first match; a type matching
			// none does nothing.
			if (listener.entry.type() == StorageConstants.kindCache)
				listener.activity.launchFtpSetup(listener.path);
			else if (listener.entry.type() == StorageConstants.kindCloud)
				listener.activity.launchSftpSetup(listener.path);
			else if (listener.entry.type() == StorageConstants.kindNetwork)
				listener.activity.launchSmbSetup(listener.path);
			else if ((listener.entry.type() & StorageConstants.kindSecure) != 0)
				listener.activity.launchDropSetup(listener.path);
			else if ((listener.entry.type() & StorageConstants.kindEncrypted) != 0)
				listener.activity.launchGDriveSetup(listener.path);
			else if ((listener.entry.type() & StorageConstants.kindWebdav) != 0)
				listener.activity.addMsAccount(listener.path, (RemoteFile) listener.entry);
			else if ((listener.entry.type() & StorageConstants.kindArchive) != 0)
				listener.activity.showPathInfo(listener.path);
			else if ((listener.entry.type() & StorageConstants.typeRemote) != 0)
				listener.activity.addWebDav(listener.path);
		}
	}

}
