/*
 * Posted to the UI thread with the byte total from PathUtils.checkFreeSpace; starts the rename
 * transfer with the refresh callback as onDone.
 */
package my.dialog;

class TransferDispatchRunnable
	implements Runnable
{

	final TransferJobRunnable outer;
	final long totalBytes;
	final Runnable onDone;

	TransferDispatchRunnable(TransferJobRunnable job, long l, Runnable runnable)
	{
		outer = job;
		totalBytes = l;
		onDone = runnable;
	}

	public void run()
	{
		// 0x100000 is 1 MiB; two sources totalling 3 MiB go parallel, while a single source never
		// does.
		if(outer.sources.size() > 1 && totalBytes > 0x100000L)
			PathUtils.runParallelTask(outer.outer.mainActivity, outer.sources, outer.targets, outer.outer.selection.index, true, totalBytes, onDone);
		else
			PathUtils.runCopyOrMoveTask(outer.outer.mainActivity, outer.sources, outer.targets, outer.outer.selection.index, true, totalBytes, onDone);
	}
}
