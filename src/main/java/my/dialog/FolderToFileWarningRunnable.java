/*
 * Posted to the UI thread by TransferJobRunnable when PathUtils.collectTransferItems returns a
 * positive value; the warning labels the name with folder2file.
 */
package my.dialog;

import neo.maruglobal.R;

class FolderToFileWarningRunnable
	implements Runnable
{

	final TransferJobRunnable outer;
	final String name;

	FolderToFileWarningRunnable(TransferJobRunnable job, String s)
	{
		outer = job;
		name = s;
	}

	public void run()
	{
		// onDone runs before the warning, so the caller's completion step still happens although
		// TransferJobRunnable returned without transferring.
		if(outer.outer.onDone != null)
			outer.outer.onDone.run();
		ProgressHelper.dismissAll();
		new ShowAgainDialog(outer.outer.mainActivity, outer.outer.mainActivity.getString(R.string.warning), AppUtils.formatParagraphs((new StringBuilder(String.valueOf(outer.outer.mainActivity.getString(R.string.sameexist4)))).append("\n\n").append(name).append(" (").append(outer.outer.mainActivity.getString(R.string.folder2file)).append(")").toString()), false, false).getIndex();
	}
}
