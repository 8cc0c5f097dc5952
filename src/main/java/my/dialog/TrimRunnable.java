/*
 * Carries the activity, prepared message, missing files and listener from showTrimListDialog onto
 * the UI thread. There run opens a TrimDialog titled with the trimlist string, and the dialog
 * reads these fields back when confirmed.
 */
package my.dialog;

import java.util.List;

import neo.maruglobal.R;

final class TrimRunnable implements Runnable {
  final MainActivity activity;
  final String message;
  final FileTaskListener listener;
  final List items;
  TrimRunnable(MainActivity activity, String message, List items, FileTaskListener listener) {
    this.activity = activity;
    this.message = message;
    this.items = items;
    this.listener = listener;
  }
  @Override
  public void run() {
    String title = activity.getString(R.string.trimlist);
    new TrimDialog(this, activity, title, AppUtils.formatParagraphs(message)).getIndex();
  }
}
