/*
 * Preselects the transferred item's name and reopens destRoot in the file list once the transfer
 * ends.
 */
package my.dialog;

class RefreshFileListRunnable
	implements Runnable
{

	final TransferJobRunnable outer;

	RefreshFileListRunnable(TransferJobRunnable job)
	{
		outer = job;
	}

	public void run()
	{
		FilesystemFragmentV21.selectName = outer.destFile.name();
		MainActivity.fileList.openFile(outer.destRoot);
	}
}
