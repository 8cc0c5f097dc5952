/*
 * Confirmation dialog for rewinding one file to its start; getCurrentPath opens a waiting dialog
 * whose ReturnFirstShowListener starts ReturnFirstTask, and that task reloads the list with this
 * file as the reset file.
 */
package my.dialog;

import android.app.Activity;

import java.io.File;

final class ReturnFirstDialog extends ShowAgainDialog {
  final MainActivity mainActivity;
  final FileTaskListener taskListener;
  final File file;
  ReturnFirstDialog(Activity activity, CharSequence title, CharSequence message, MainActivity mainActivity, FileTaskListener taskListener, File file) {
    super(activity, title, message);
    this.mainActivity = mainActivity;
    this.taskListener = taskListener;
    this.file = file;
  }
  @Override
  public void getCurrentPath() {
    AppUtils.showWaitingDialog(mainActivity, new ReturnFirstShowListener(this));
  }
}
