/*
 * Builds and opens an OverwriteMoveDialog. It dismisses progress and picks the title and
 * second-button text by selection index. The message is worded for one conflict or several. The
 * dialog is marked destructive unless silent, and the show-again checkbox is added when requested.
 */
package my.dialog;

import java.util.ArrayList;

import neo.maruglobal.R;

final class OverwriteMoveRunnable
	implements Runnable
{

	final boolean silent;
	final MainActivity.FileSelection selection;
	final MainActivity mainActivity;
	/**
	 * Only the size of conflicts is read; it chooses between the single-item and multi-item
	 * messages.
	 */
	final ArrayList conflicts;
	final int counts[];
	final String fileName;
	final String destPath;
	final boolean showAgain;
	final ArrayList sources;
	final ArrayList targets;
	final Runnable onDone;
	final long totalBytes;

	OverwriteMoveRunnable(boolean silent, MainActivity.FileSelection selection, MainActivity mainActivity, ArrayList conflicts, int counts[], String fileName, String destPath, boolean showAgain, ArrayList sources,
			ArrayList targets, Runnable onDone, long totalBytes)
	{
		this.silent = silent;
		this.selection = selection;
		this.mainActivity = mainActivity;
		this.conflicts = conflicts;
		this.counts = counts;
		this.fileName = fileName;
		this.destPath = destPath;
		this.showAgain = showAgain;
		this.sources = sources;
		this.targets = targets;
		this.onDone = onDone;
		this.totalBytes = totalBytes;
	}

	public void run()
	{
		ProgressHelper.dismissAll();
		String justDoItText;
		// A silent prompt leaves the second button text null and also skips markDestructive below.
		if(!silent)
		{
			MainActivity activity = mainActivity;
			int i;
			if(selection.index == 3)
				i = R.string.justdoit2;
			else
				i = R.string.justdoit;
			justDoItText = activity.getString(i);
		} else
		{
			justDoItText = null;
		}
		// With 3 conflicts and counts[0]=2, sameexist2 gets {0}=2 and {1}=3; with one conflict,
		// the text is sameexist, a blank line and fileName.
		final ShowAgainDialog overwriteDlg = new OverwriteMoveDialog(this, mainActivity, mainActivity.getString(selection.index == 3 ? R.string.movefile6 : R.string.movefile4), conflicts.size() > 1 ? mainActivity.getString(R.string.sameexist2).replace("{0}", String.valueOf(counts[0])).replace("{1}", String.valueOf(conflicts.size())) : AppUtils.formatParagraphs((new StringBuilder(String.valueOf(mainActivity.getString(R.string.sameexist)))).append("\n\n").append(fileName).toString()), mainActivity.getString(R.string.overwrite), justDoItText);
		if(!silent)
			overwriteDlg.markDestructive();
		if(showAgain)
		{
			overwriteDlg.setShowAgainVisible(true);
			boolean flag = false;
			if((MainActivity.fileOpt2 & 0x40000) != 0)
				flag = true;
			overwriteDlg.setContent(mainActivity.getString(R.string.copythanopen2), flag);
		}
		overwriteDlg.getIndex();
	}

}
