/*
 * Handles a tap on one list row, using the adapter, remote entry, local file, holder and position
 * captured when the row was bound. Outside action mode, a directory is shown through ReloadAction.
 * A file goes to either downloadRemote or openWithCheck, with an OpenFileAction passed along as
 * the follow-up. In action mode, the tap only toggles the row's checkbox.
 */
package my.dialog;

import android.view.View;

import java.io.File;

import my.dropbox.RemoteFile;

class ClickHandler implements View.OnClickListener {
    final FilesystemFragmentV21.RowAdapter adapter;
    final RemoteFile remote;
    final File file;
    final FilesystemFragmentV21.RowAdapter.RowHolder holder;
    final int position;

    ClickHandler(FilesystemFragmentV21.RowAdapter adapter, RemoteFile remote, File file, FilesystemFragmentV21.RowAdapter.RowHolder holder, int position) {
        this.adapter = adapter; this.remote = remote; this.file = file; this.holder = holder; this.position=position;
    }

    @Override
    public void onClick(View v) {
        if(!MainActivity.actionMode){
            if(remote.isDirectory2()) {
                // Directories are shown through AppUtils.executeAsync, not directly inside the click.
                AppUtils.executeAsync(new ReloadAction(this), adapter.fragment.activity);
            }else{
                Runnable action = new OpenFileAction(this);
                // The image test uses the lowercased extension of the remote entry's name, not the
                // local file's name.
                if(AppUtils.isImageExt(AppUtils.getFileExtensionLower(remote.name()))) {
                    // The saved position is looked up by the local file's absolute path.
                    Integer saved = ActivityBinder.findSavedPosition(file.getAbsolutePath(), false);
                    // Images take the download path only when bit 0x400 of MainActivity.fileOpt2
                    // is set; otherwise they go through openWithCheck like other files.
                    if((MainActivity.fileOpt2 & 0x400) != 0){
                        int[] popup = new int[1];
                        StorageRegistry.downloadRemote(adapter.fragment.activity, remote, saved, file.getParentFile(), popup, action);
                    }else {
                        // This call differs from the non-image call below only in its fifth
                        // argument, which is true for images.
                        FilesystemFragmentV21.openWithCheck(adapter.fragment.activity, remote, file, false, true, false, action);
                    }
                }else{
                    FilesystemFragmentV21.openWithCheck(adapter.fragment.activity, remote, file, false, false, false, action);
                }
            }
        }else{
            adapter.fragment.toggleCheck(holder.checkBox, position);
        }
    }
}
