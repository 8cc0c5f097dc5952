/*
 * Background step of a RenameTransferTask. When checkConflict is set,
 * PathUtils.collectTransferItems decides whether to abort with a warning. PathUtils.checkFreeSpace
 * then supplies the byte total, and the transfer plus the file-list refresh are posted to the UI
 * thread.
 */
package my.dialog;

import java.util.ArrayList;

import my.dropbox.StorageFile;

class TransferJobRunnable
	implements Runnable
{

	final RenameTransferTask outer;
	final ArrayList sources;
	final StorageFile destFile;
	final ArrayList targets;
	final StorageFile destRoot;

	TransferJobRunnable(RenameTransferTask task, ArrayList sources, StorageFile destFile, ArrayList targets, StorageFile destRoot)
	{
		outer = task;
		this.sources = sources;
		this.destFile = destFile;
		this.targets = targets;
		this.destRoot = destRoot;
	}

	public void run()
	{
		int i;
		if(outer.checkConflict)
		{
			i = PathUtils.collectTransferItems(outer.sourceFile, sources, destFile, targets, null, null);
			// A positive result and a negative result post opposite warnings and stop here; zero
			// continues to the space check.
			if(i > 0)
			{
				String name = outer.sourceFile.name();
				outer.mainActivity.runOnUiThread(new FolderToFileWarningRunnable(this, name));
				return;
			}
			if(i < 0)
			{
				String name = outer.sourceFile.name();
				outer.mainActivity.runOnUiThread(new FileToFolderWarningRunnable(this, name));
				return;
			}
		}
		long l = PathUtils.checkFreeSpace(outer.mainActivity, sources, outer.onDone, (StorageFile)targets.get(0));
		// A negative value ends this job with nothing more done here.
		if(l < 0L)
			return;
		RefreshFileListRunnable refresh = new RefreshFileListRunnable(this);
		outer.mainActivity.runOnUiThread(new TransferDispatchRunnable(this, l, refresh));
	}
}
