/*
 * Queued by CopyConfirmDialog via AppUtils.executeAsync; passes the request's move flag,
 * destination, selection, sources, byte total, targets and callback to PathUtils.finishMove.
 */
package my.dialog;

class CopyConfirmDialogFinisher
	implements Runnable
{

	final CopyConfirmDialog outer;

	CopyConfirmDialogFinisher(CopyConfirmDialog dialog)
	{
		outer = dialog;
	}

	public void run()
	{
		PathUtils.finishMove(outer.outer.mainActivity, outer.outer.isMove, outer.outer.destPath, outer.outer.selection, outer.outer.sources, outer.outer.totalBytes, outer.outer.destFiles, outer.outer.onDone);
	}
}
