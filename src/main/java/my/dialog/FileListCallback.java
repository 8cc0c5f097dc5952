/*
 * Declares the contract an implementer provides: reporting selected entries and results, taking a
 * file list, toggling enabled and visible state, refreshing and clearing results, and start, stop,
 * pause and resume calls.
 */
package my.dialog;

import android.content.DialogInterface;

import java.io.File;
import java.util.List;

public interface FileListCallback {
    public List<FileEntry> getSelectedFiles();

    public void onResult(Object obj);

    public void setFiles(List<File> fileList);

    public void setEnabledState(final boolean enabled);

    public void onDialogResult(boolean canceled, DialogInterface dialog);

    public void setVisible(boolean visible);

    public void refresh();

    public void clearResults();

    public void notifyResults();

    public void onStart();

    public void onStop();

    public boolean isActive();

    public void pause();

    public void resume();
}
