/*
 * Reloads the fragment with the dialog's files as its new-files list, which resets their progress
 * records.
 */
package my.dialog;

class RewindTask implements Runnable {
  final RewindShowListener l;
  RewindTask(RewindShowListener l) {
    this.l = l;
  }
  @Override
  public void run() {
    l.owner.fragment.onFilesChanged(null, l.owner.files);
  }
}
