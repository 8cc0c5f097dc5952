/*
 * Once the waiting dialog shows, runs ReturnFirstTask through AppUtils.executeAsync, passing it
 * the dialog so the task can close it.
 */
package my.dialog;

import android.content.DialogInterface;

class ReturnFirstShowListener implements DialogInterface.OnShowListener {
  final ReturnFirstDialog owner;
  ReturnFirstShowListener(ReturnFirstDialog owner) {
    this.owner = owner;
  }
  @Override
  public void onShow(DialogInterface dialog) {
    AppUtils.executeAsync(new ReturnFirstTask(this, dialog), owner.mainActivity);
  }
}
