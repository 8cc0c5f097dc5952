/*
 * Reloads the owner's listener with the owner's file as the only new file, which resets its stored
 * progress record, then sets MainActivity.busy and dismisses the waiting dialog.
 */
package my.dialog;

import android.content.DialogInterface;

import java.util.Collections;

class ReturnFirstTask implements Runnable {
  final ReturnFirstShowListener l;
  final DialogInterface d;
  ReturnFirstTask(ReturnFirstShowListener l, DialogInterface d) {
    this.l = l;
    this.d = d;
  }
  @Override
  public void run() {
    l.owner.taskListener.onFilesChanged(null, Collections.singletonList(l.owner.file));
    MainActivity.busy = true;
    AppUtils.dismissSafely(d);
  }

}
