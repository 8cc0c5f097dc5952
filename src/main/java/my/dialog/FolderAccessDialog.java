/*
 * Prompt used when folder write access is revoked: getUri goes straight to the helper's delete
 * confirmation with the stored label, and getCurrentPath opens the system document-tree picker.
 */
package my.dialog;

import android.app.Activity;
import android.content.Intent;

class FolderAccessDialog extends MessageDialog {
  final DeleteCallback callback;
  FolderAccessDialog(DeleteCallback callback,Activity activity) {
    super(activity);
    this.callback=callback;
  }

  @Override
  public void getUri() {
    callback.helper.showDeleteConfirm(callback.labelRes);
  }

  @Override
  public void getCurrentPath() {
    final Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // request code 44: result of the document tree picker
    callback.helper.activity.startActivityForResult(i, 44);

  }
}
