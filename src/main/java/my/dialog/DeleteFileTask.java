/*
 * Reacts to FileDeleteHelper outcomes by closing or repositioning the ImageViewView's file,
 * clearing its closing flag in every callback except onDeleteConfirmed. The cancel path hands work
 * to DeleteResultHandler, which reads view, uri and file from this object.
 */
package my.dialog;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class DeleteFileTask extends FileDeleteHelper{
	final ImageViewView view;
	final Uri uri;
	final File file;
	final boolean closeFlag;
	/**
	 * The first file goes to FileDeleteHelper; file2 is the one kept in the file field and later
	 * used for bookmark removal.
	 */
	DeleteFileTask(ImageViewView view, Activity activity, File file, boolean blockVolumeKeys, Uri uri, File file2, boolean closeFlag) {
		super(activity, file, blockVolumeKeys);
		this.view=view;
		this.uri=uri;
		this.file=file2;
		this.closeFlag=closeFlag;
	}
	public void onDeleteConfirmed() {
		this.view.closeFile(this.uri, true);
	}
	public void onCloseRequested(boolean canClose) {
		if(canClose)FileDeleteHelper.showCloseOptions(view.activity,closeFlag);
		// closing is cleared whether or not the close options are shown.
		this.view.closing=false;
	}
	public void onCancelled() {
		AppUtils.runWithWaitingDialog(view.activity,new DeleteResultHandler(this));
		this.view.closing=false;
	}
	public void onRewindRequested() {
		// Sets the series position with part 0 before closing with false.
		this.view.position.index=this.view.source.getTotalCount();
		this.view.position.part=0;
		this.view.closeFile(this.uri,false);
		this.view.closing=false;
	}
}
