/*
 * Callback contract for a file task: lifecycle events, a result, selection and status-bar
 * refreshes, and added or deleted file lists, with an optional SharedPreferences variant and a
 * per-file progress report.
 */
package my.dialog;

import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

public interface FileTaskListener {

    void onStart();

    void onStop();

    void onCancel();

    void onFinish();

    void onError();

    void onRetry();

    void onResult(Object result);

    void toggleSelectAll();

    void updateStatusBar();

    void onFilesChanged(List<File> addedFiles, List<File> deletedFiles);
    void onFilesChangedWithPrefs(List<File> addedFiles, List<File> deletedFiles, SharedPreferences prefs);

    void onFileProcessed(File file, int index, FileEntry fi, int previewRemark);
}
