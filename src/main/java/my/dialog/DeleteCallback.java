/*
 * Routes the outcome of a storage-access request into the delete flow. On grant it opens a
 * destructive confirmation that deletes through the granted document tree; on revoke it opens a
 * folder-access prompt.
 */
package my.dialog;

import android.net.Uri;

import neo.maruglobal.R;

/**
 * Receives the outcome of PathUtils.requestWritableAccess and carries the helper and the OK label
 * for the dialogs it opens.
 */
class DeleteCallback implements PathUtils.PermissionCallback {
  final FileDeleteHelper helper; final int labelRes;
  DeleteCallback(FileDeleteHelper helper,int labelRes) {
    this.helper=helper;this.labelRes=labelRes;
  }
  @Override
  public void onWritableGranted(Uri uri, String path) {
    ShowAgainDialog dialog = new DocumentDeleteDialog(this,helper.activity, helper.activity.getString(R.string.deletefile3),
            AppUtils.formatParagraphs(helper.activity.getString(R.string.delete) + "\n\n" + helper.file.getName()),
            helper.activity.getString(labelRes), false, true, false, null, false,uri,path);
    dialog.markDestructive();
    dialog.getIndex();
  }

  @Override
  public void onWritableRevoked(String path) {
    // The prompt is stored in MainActivity.pendingDialog before getIndex is called on it.
    MainActivity.pendingDialog = new FolderAccessDialog(this,helper.activity);
    MainActivity.pendingDialog.getIndex();
  }

}
