/*
 * Name prompt for copying one source into destDir. In onFileSelected, the chosen name becomes the
 * target and the saved destination, pending delete and list selection are reset. A
 * TransferJobRunnable is then queued through AppUtils.executeAsync to check conflicts and free
 * space and start the copy.
 */
package my.dialog;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import my.dropbox.RemoteFile;
import my.dropbox.StorageFile;

final class RenameTransferTask extends FileNameDialog
{
	final File destDir;
	final MainActivity mainActivity;
	final RemoteFile sourceFile;
	final boolean checkConflict;
	final Runnable onDone;
	final MainActivity.FileSelection selection;

	RenameTransferTask(Activity activity, String path, String type, File dir, String title, String hint, boolean isHtml,
					   File destDir, MainActivity mainActivity, RemoteFile sourceFile, boolean checkConflict, Runnable onDone, MainActivity.FileSelection selection)
	{
		super(activity, path, type, dir, title, hint, isHtml);
		this.destDir = destDir;
		this.mainActivity = mainActivity;
		this.sourceFile = sourceFile;
		this.checkConflict = checkConflict;
		this.onDone = onDone;
		this.selection = selection;
	}

	@Override
	public void onFileSelected(File selectedFile, boolean flag)
	{
		String s = destDir.getAbsolutePath();
		// Paths on a storage volume go through StorageFile.forFile with the activity; all others
		// use the plain path constructor.
		StorageFile destRoot = PathUtils.isOnStorageVolume(s) ? StorageFile.forFile(destDir, mainActivity) : new StorageFile(s);
		MainActivity.lastDest = s;
		MainActivity.saveSettings(mainActivity);
		MainActivity.pendingDelete = null;
		MainActivity.fileList.clearSelection();
		// Only the chosen file's name is kept and its parent is replaced by destRoot; for example,
		// choosing .../x/report.txt gives destRoot/report.txt.
		StorageFile destFile = destRoot.child(selectedFile.getName());
		// The transfer helpers take lists, so the single source and target are wrapped in
		// one-element lists at matching index 0.
		ArrayList srcFiles = new ArrayList();
		ArrayList destList = new ArrayList();
		srcFiles.add(sourceFile);
		destList.add(destFile);
		AppUtils.executeAsync(new TransferJobRunnable(this, srcFiles, destFile, destList, destRoot), mainActivity);
	}
}
