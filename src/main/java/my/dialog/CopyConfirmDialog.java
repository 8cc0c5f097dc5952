/*
 * When getCurrentPath runs on the copy summary dialog, it calls ProgressHelper.getReadyDialog and
 * stores the show-again checkbox when outer.showAgain is set. It then either syncs one large
 * folder through StorageRegistry or queues CopyConfirmDialogFinisher via AppUtils.executeAsync.
 * All request data is read from the CopyConfirmRunnable that built the dialog.
 */
package my.dialog;

import android.app.Activity;

import java.io.File;

import my.dropbox.RemoteFile;
import my.dropbox.StorageFile;

class CopyConfirmDialog extends ShowAgainDialog
{

	final CopyConfirmRunnable outer;

	CopyConfirmDialog(CopyConfirmRunnable outer, Activity activity, CharSequence title, CharSequence message, CharSequence positiveText)
	{
		super(activity, title, message, positiveText);
		this.outer = outer;
	}

	@Override
	public void getCurrentPath()
	{
		ProgressHelper.getReadyDialog(outer.mainActivity);
		// A ticked box clears the bit (0xfffbffff is its complement mask) and an unticked box sets
		// it; settings are saved only in this branch.
		if(outer.showAgain)
		{
			// keep the checkbox state in option bit 0x40000
			MainActivity.fileOpt2 = isChecked() ? MainActivity.fileOpt2 & 0xfffbffff : MainActivity.fileOpt2 | 0x40000;
			MainActivity.saveSettings(outer.mainActivity);
		}
		if(outer.sources.size() == 1)
		{
			// 0x800000 is 8,388,608 bytes (8 MiB); for example, a 10 MiB folder bound for a path
			// off the storage volumes is synced here and returns early.
			RemoteFile source = (RemoteFile)outer.sources.get(0);
			// a single large item going outside the storage volumes is handled by StorageRegistry
			if(PathUtils.isFolderType(source.type()) && source.size() > 0x800000L && !PathUtils.isOnStorageVolume(((StorageFile)outer.destFiles.get(0)).getAbsolutePath()))
			{
				MainActivity.lastDest = outer.destPath;
				MainActivity.saveSettings(outer.mainActivity);
				int counts[] = {
					PathUtils.RESULT_SKIPPED
				};
				StorageRegistry.syncRemoteFile(outer.mainActivity, source, (File)outer.destFiles.get(0), counts, outer.onDone, false);
				return;
			}
		}
		final CopyConfirmDialogFinisher finisher = new CopyConfirmDialogFinisher(this);
		AppUtils.executeAsync(finisher, outer.mainActivity);
	}
}
