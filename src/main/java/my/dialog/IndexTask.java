/*
 * Finds the row index of a file and its remote entry with indexOfFile, then posts a RetryRunnable
 * to the UI thread. A negative index ends the chain here, so neither the prompt nor the callback
 * runs.
 */
package my.dialog;

import java.io.File;

import my.dropbox.RemoteFile;

final class IndexTask implements Runnable {
    final MainActivity activity;
    final File file;
    final RemoteFile remote;
    final boolean flag;
    final Runnable callback;

    IndexTask(MainActivity act, File file, RemoteFile remote, boolean flag, Runnable callback){
        this.activity = act;
        this.file = file;
        this.remote = remote;
        this.flag = flag;
        this.callback = callback;
    }
    @Override
    public void run() {
        int index = FilesystemFragmentV21.indexOfFile(activity, file, remote);
        if(index >= 0){
            activity.runOnUiThread(new RetryRunnable(this,index));
        }
    }
}
