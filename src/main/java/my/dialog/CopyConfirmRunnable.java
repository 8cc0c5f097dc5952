/*
 * Builds and opens the copy summary dialog. It dismisses progress dialogs and assembles a title, a
 * message and a size summary from string templates. A CopyConfirmDialog is created holding this
 * runnable, so that its getCurrentPath can read the request fields.
 */
package my.dialog;

import java.util.ArrayList;

import neo.maruglobal.R;

final class CopyConfirmRunnable
	implements Runnable
{

	final MainActivity.FileSelection selection;
	final MainActivity mainActivity;
	/**
	 * Only results[0] is read, as the item count in the summary.
	 */
	final int results[];
	final long totalBytes;
	final boolean showAgain;
	final ArrayList sources;
	final ArrayList destFiles;
	final String destPath;
	final Runnable onDone;
	final boolean isMove;

	CopyConfirmRunnable(MainActivity.FileSelection selection, MainActivity mainActivity, int results[], long totalBytes, boolean showAgain, ArrayList sources, ArrayList destFiles, String destPath, Runnable onDone, boolean isMove)
	{
		this.selection = selection;
		this.mainActivity = mainActivity;
		this.results = results;
		this.totalBytes = totalBytes;
		this.showAgain = showAgain;
		this.sources = sources;
		this.destFiles = destFiles;
		this.destPath = destPath;
		this.onDone = onDone;
		this.isMove = isMove;
	}

	public void run()
	{
		ProgressHelper.dismissAll();
		MainActivity activity = mainActivity;
		int i;
		// Index 3 picks movefile6 and any other index picks movefile4; the chosen text also fills
		// the {0} of sameexist3 below.
		if(selection.index == 3)
			i = R.string.movefile6;
		else
			i = R.string.movefile4;
		String title = activity.getString(i);
		// In copysum, {0} becomes results[0] and {1} the formatted totalBytes; for example,
		// results[0]=5 fills {0} with "5".
		String summary = (new StringBuilder(String.valueOf(mainActivity.getString(R.string.copysum).replace("{0}", String.valueOf(results[0])).replace("{1}", AppUtils.formatSize(totalBytes))))).toString();
		String message = mainActivity.getString(R.string.sameexist3).replace("{0}", title);
		ShowAgainDialog copyConfirmDlg = new CopyConfirmDialog(this, mainActivity, title, AppUtils.formatParagraphs((new StringBuilder(String.valueOf(message))).append("\n\n").append(summary).toString()), mainActivity.getString(R.string.execute));
		if(showAgain)
		{
			copyConfirmDlg.setShowAgainVisible(true);
			boolean flag = false;
			// The box starts ticked when option bit 0x40000 is already set.
			if((MainActivity.fileOpt2 & 0x40000) != 0)
				flag = true;
			copyConfirmDlg.setContent(mainActivity.getString(R.string.copythanopen2), flag);
		}
		copyConfirmDlg.getIndex();
	}

}
