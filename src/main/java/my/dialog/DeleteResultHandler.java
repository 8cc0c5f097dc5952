/*
 * Removes bookmarks for the task's file; on success closes the file and sets dropHistory and
 * MainActivity.busy, otherwise posts NotDeletedToast on the UI thread.
 */
package my.dialog;

class DeleteResultHandler implements Runnable{
	DeleteFileTask task;
	DeleteResultHandler(DeleteFileTask task){
		this.task=task;
	}
	public void run() {
		if(AppUtils.removeBookmarksAndReport(task.file,task.view.activity)){
			task.view.closeFile(task.uri,true);
			task.view.dropHistory=true;
			MainActivity.busy=true;
		}else{
			task.view.activity.runOnUiThread(new NotDeletedToast(this));
		}
	}
	
}
