/*
 * Prompt shown when write access is revoked. On confirmation, it saves the pick's file, position
 * and mode in MainActivity.pendingAction, then launches the system folder-tree picker with request
 * code 42.
 */
package my.dialog;

import android.app.Activity;
import android.content.Intent;

class OpenTreeDialog extends MessageDialog {
    final UriPickCallback uriPick;
    OpenTreeDialog(UriPickCallback uriPick, Activity activity, int message) {
        super(activity, message);
        this.uriPick = uriPick;
    }
    @Override
    public void getCurrentPath() {
        MainActivity.pendingAction = new MainActivity.PendingAction(this.uriPick.file, this.uriPick.position, this.uriPick.mode);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        this.uriPick.fragment.activity.startActivityForResult(intent, 42);
    }
}
