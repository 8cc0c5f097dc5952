/*
 * Delete confirmation for files reached through a granted document tree. getCurrentPath looks up
 * the helper's file under uri and path and deletes it, clearing its cached data on success or
 * showing the notdeleted toast on failure; getUri skips the deletion. Both paths end in the
 * helper's onDeleteConfirmed.
 */
package my.dialog;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import neo.maruglobal.R;

class DocumentDeleteDialog extends ShowAgainDialog {
  final DeleteCallback callback;
  final Uri uri;
  final String path;
  DocumentDeleteDialog(DeleteCallback callback,Activity activity, CharSequence title, CharSequence message, CharSequence yesText, boolean cancelOutside, boolean hasNo, boolean showCheckbox, CharSequence noText, boolean blockVolumeKeys,Uri uri, String path) {
   super(activity, title, message, yesText, cancelOutside, hasNo, showCheckbox, noText, blockVolumeKeys);
    this.callback=callback;
    this.uri=uri;
    this.path=path;
  }
  @Override
  public void getUri() {
    callback.helper.onDeleteConfirmed();
  }

  @Override
  public void getCurrentPath() {
    DocumentFile df = PathUtils.findDocumentFile(DocumentFile.fromTreeUri(callback.helper.activity, uri), path, callback.helper.file.getAbsolutePath());
    // A file not found in the tree is neither deleted nor reported, yet onDeleteConfirmed still
    // runs.
    if (df != null) {
      if (df.delete()) {
        AppUtils.clearFileCache(callback.helper.file, callback.helper.activity);
      } else
        Toast.makeText(callback.helper.activity, R.string.notdeleted, Toast.LENGTH_SHORT).show();
    }
    callback.helper.onDeleteConfirmed();
  }

}
