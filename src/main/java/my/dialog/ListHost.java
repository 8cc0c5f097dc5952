/*
 * Declares what a host of a file list offers: item and file access, selection control, opening
 * URIs, files and remote files, result and cancel reporting, change notification, reset and
 * refresh. No behaviour is defined here.
 */
package my.dialog;

import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.dropbox.RemoteFile;

public interface ListHost {
    public ArrayList<FileEntry> getItems();

    public void selectItem(int position);

    public void applyView(int position, View row, int i);

    public void openUri(Uri uri, final String mime);

    public void openFile(File file);

    public void loadFile(File file, boolean b, int i);

    public void onResult(Object result);

    public void showItem(RemoteFile remoteFile, boolean b, boolean b1, boolean b2);

    public void clearSelection();

    public void setSelection(List<Integer> allPossibleSel);

    public void onCancel();

    public void setChecked2(boolean b);

    public void notifyChanged();

    public void reset();

    public ArrayList<File> getFiles();

    public String getTitle();

    public ArrayList<Object> getObjects();

    /**
     * Interface methods are implicitly public, so this method is as visible as the others despite
     * having no modifier.
     */
    HashMap<Integer, File> getFileMap();

    /** Lists the current folder again; resort first rebuilds the filter and sort order from the settings. */
    public void refresh(boolean resort);
}
