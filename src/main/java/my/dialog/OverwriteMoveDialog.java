/*
 * An overwrite prompt with two actions, backed by an OverwriteMoveRunnable's fields. getUri
 * records the destination and starts the transfer with false, but only when noClicked is set and
 * the prompt is not silent. getCurrentPath records the destination and checkbox state, then either
 * syncs a single large folder through StorageRegistry or starts the transfer with true.
 */
package my.dialog;

import android.app.Activity;

import java.io.File;

import my.dropbox.RemoteFile;
import my.dropbox.StorageFile;

class OverwriteMoveDialog extends ShowAgainDialog
{

	final OverwriteMoveRunnable outer;

	OverwriteMoveDialog(OverwriteMoveRunnable outer, Activity activity, CharSequence title, CharSequence message, CharSequence positiveText, CharSequence otherText)
	{
		super(activity, title, message, positiveText, otherText);
		this.outer = outer;
	}

	@Override
	public void getUri()
	{
		// Silent prompts are built with no second button text, so this path is limited to
		// non-silent ones.
		if(noClicked && !outer.silent)
		{
			MainActivity.lastDest = outer.destPath;
			MainActivity.saveSettings(outer.mainActivity);
			PathUtils.startTransferTask(outer.mainActivity, outer.sources, outer.totalBytes, outer.targets, outer.selection.index, false, outer.onDone);
		}
	}

	@Override
	public void getCurrentPath()
	{
		MainActivity.lastDest = outer.destPath;
		if(outer.showAgain)
		{
			// keep the checkbox state in option bit 0x40000
			MainActivity.fileOpt2 = isChecked() ? MainActivity.fileOpt2 & 0xfffbffff : MainActivity.fileOpt2 | 0x40000;
		}
		// Settings are saved here even when no checkbox was shown, so lastDest is always
		// persisted.
		MainActivity.saveSettings(outer.mainActivity);
		if(outer.sources.size() == 1)
		{
			RemoteFile source = (RemoteFile)outer.sources.get(0);
			// a single large item going outside the storage volumes is handled by StorageRegistry
			if(PathUtils.isFolderType(source.type()) && source.size() > 0x800000L && !PathUtils.isOnStorageVolume(((StorageFile)outer.targets.get(0)).getAbsolutePath()))
			{
				int counts[] = {
					PathUtils.RESULT_SKIPPED
				};
				StorageRegistry.syncRemoteFile(outer.mainActivity, source, (File)outer.targets.get(0), counts, outer.onDone, false);
				return;
			}
		}
		PathUtils.startTransferTask(outer.mainActivity, outer.sources, outer.totalBytes, outer.targets, outer.selection.index, true, outer.onDone);
	}
}
