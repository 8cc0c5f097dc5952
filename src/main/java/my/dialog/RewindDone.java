/*
 * Closing step of a rewind: ends selection mode on the fragment's activity and dismisses the
 * waiting dialog that RewindShowListener handed over.
 */
package my.dialog;

import android.content.DialogInterface;

class RewindDone implements Runnable {
  final RewindShowListener l;
  final DialogInterface d;
  RewindDone(RewindShowListener l, DialogInterface d) {
    this.l = l;
    this.d = d;
  }
  @Override
  public void run() {
    l.owner.fragment.activity.endActionMode();
    AppUtils.dismissSafely(d);
  }
}
