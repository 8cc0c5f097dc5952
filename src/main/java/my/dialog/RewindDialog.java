/*
 * Confirmation dialog for rewinding the selected files; getCurrentPath shows a waiting dialog,
 * after which RewindShowListener runs RewindTask in the background together with RewindDone.
 */
package my.dialog;

import android.app.Activity;

import java.util.List;

class RewindDialog extends ShowAgainDialog {
  final RecentFragment fragment;
  final List files;
  RewindDialog(RecentFragment fragment, Activity activity, CharSequence title, CharSequence message, List files) {
    super(activity, title, message);
    this.fragment = fragment;
    this.files = files;
  }
  @Override
  public void getCurrentPath() {
    AppUtils.showWaitingDialog(fragment.activity, new RewindShowListener(this));
  }
}
