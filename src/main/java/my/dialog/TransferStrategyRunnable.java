/*
 * Runs on the UI thread for a RunOnUiThreadRunnable and starts a parallel or sequential task with
 * its fields.
 */
package my.dialog;

import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;

class TransferStrategyRunnable
implements Runnable {

  final RunOnUiThreadRunnable outer;

  TransferStrategyRunnable(RunOnUiThreadRunnable uiThreadRunnable) {
    outer = uiThreadRunnable;
  }

  public void run() {
      // Parallel needs several sources plus either over 1 MiB in total or a first-source type
      // above flagCompressed with option bit 0x200 set; three sources of 512 KiB qualify only
      // through the latter.
      if(outer.sources.size() > 1 && (((RemoteFile)outer.sources.get(0)).type() > StorageConstants.flagCompressed && (MainActivity.fileOpt2 & 0x200) != 0 || outer.totalBytes > 0x100000L)) {
          PathUtils.runParallelTask(outer.activity, outer.sources, outer.destFiles, outer.mode, outer.isMove, outer.totalBytes, outer.onDone);
      } else {
          PathUtils.runCopyOrMoveTask(outer.activity, outer.sources, outer.destFiles, outer.mode, outer.isMove, outer.totalBytes, outer.onDone);
      }
  }
}
