/*
 * When the waiting dialog appears, hands RewindTask and RewindDone to AppUtils.runInBackground,
 * pairing the reload with the step that closes this dialog.
 */
package my.dialog;

import android.content.DialogInterface;

class RewindShowListener implements DialogInterface.OnShowListener {
  final RewindDialog owner;
  RewindShowListener(RewindDialog owner) {
    this.owner = owner;
  }
  @Override
  public void onShow(DialogInterface dialog) {
    AppUtils.runInBackground(new RewindTask(this), new RewindDone(this, dialog), owner.fragment.activity);
  }
}
