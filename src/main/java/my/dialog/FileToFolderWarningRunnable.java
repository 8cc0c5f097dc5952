/*
 * Posted to the UI thread by TransferJobRunnable when PathUtils.collectTransferItems returns a
 * negative value. It runs the caller's onDone, dismisses progress and shows a warning with the
 * sameexist4 text, the item name and the file2folder label; no transfer follows.
 */
package my.dialog;

import neo.maruglobal.R;

class FileToFolderWarningRunnable 
implements Runnable {

  final TransferJobRunnable outer;
  final String name;

  FileToFolderWarningRunnable(TransferJobRunnable job, String s) {
    outer = job;
    name = s;
  }

  public void run() {
    if(outer.outer.onDone != null)
        outer.outer.onDone.run();
    ProgressHelper.dismissAll();
    final ShowAgainDialog noticeDlg = new ShowAgainDialog(outer.outer.mainActivity, outer.outer.mainActivity.getString(R.string.warning), AppUtils.formatParagraphs((new StringBuilder(String.valueOf(outer.outer.mainActivity.getString(R.string.sameexist4)))).append("\n\n").append(name).append(" (").append(outer.outer.mainActivity.getString(R.string.file2folder)).append(")").toString()), false, false);
    noticeDlg.getIndex();
  }
}
