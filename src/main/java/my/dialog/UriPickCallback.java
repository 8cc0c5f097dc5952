/*
 * Receives the outcome of a write-permission request for one row, keyed by mode. When a tree Uri
 * is granted, the mode picks the next step: show the owner, open with another app, enter action
 * mode, delete, or move or copy. When access is revoked, an OpenTreeDialog is stored in
 * MainActivity.pendingDialog, which later saves this pick and launches the tree picker.
 */
package my.dialog;

import android.net.Uri;
import androidx.documentfile.provider.DocumentFile;
import android.view.View;

import java.io.File;
import java.util.Collections;

import my.dropbox.StorageFile;
import neo.maruglobal.R;

class UriPickCallback implements PathUtils.PermissionCallback {
    final FilesystemFragmentV21 fragment;
    final int mode;
    final File file;
    final int position;
    final View view;

    UriPickCallback(FilesystemFragmentV21 fragment, int mode, File file, int position, View view) {
        this.fragment = fragment; this.mode = mode; this.file = file; this.position = position; this.view = view;
    }

    @Override
    public void onWritableGranted(Uri uri, String accessLevel) {
        // Modes 1 and 6 are checked before the fileOpt flag, so that flag affects only the other
        // modes.
        if(mode == 1) {
            String path = file.getAbsolutePath();
            // The granted tree Uri becomes a DocumentFile that backs a StorageFile at the row's
            // path.
            StorageFile f = new StorageFile(path, DocumentFile.fromTreeUri(fragment.activity, uri), accessLevel,fragment.activity);
            DialogUtils.showOwner(fragment.activity, f);
        }else if(mode == 6) {
            fragment.activity.openFileWith(file, null, false, false, 2, 4, false);
        }else if((MainActivity.fileOpt & 4) != 0){
            if(!(MainActivity.actionMode)){
                MainActivity.actionMode = true;
                fragment.applyView(position, view, mode);
            }
        }else if(mode != 2 && mode != 3) {
            PathUtils.confirmDelete(fragment.activity, file, false, uri, accessLevel,
                    new CacheClearTask(this));
        }else {
            StorageFile f = new StorageFile(file.getAbsolutePath(), DocumentFile.fromTreeUri(fragment.activity, uri), accessLevel,fragment.activity);
            // Modes 2 and 3 pass single-element lists, so the dialog acts on this one row and its
            // StorageFile.
            DialogUtils.confirmMoveOrCopy(Collections.singletonList(position), Collections.singletonList(f), mode, fragment.activity);
        }
    }

    @Override
    public void onWritableRevoked(String accessLevel) {
        // The dialog is kept in a static field, which holds it beyond this callback.
        MainActivity.pendingDialog = new OpenTreeDialog(this, fragment.activity, R.string.cnl);
        MainActivity.pendingDialog.getIndex();
    }
}
