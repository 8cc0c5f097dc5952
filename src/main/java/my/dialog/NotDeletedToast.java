/*
 * Shows a long toast with the not-deleted message on the activity of the view behind the delete
 * task.
 */
package my.dialog;

import android.app.Activity;
import android.widget.Toast;

import neo.maruglobal.R;

class NotDeletedToast implements Runnable{
	DeleteResultHandler parent;
	NotDeletedToast(DeleteResultHandler parent){
		this.parent=parent;
	}
	public void run() {
		Activity activity=parent.task.view.activity;
		Toast.makeText(activity,activity.getString(R.string.notdeleted),Toast.LENGTH_LONG).show();
	}
}
