package my.dialog;

import android.content.pm.ActivityInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import neo.maruglobal.R;

/**
 * Lists only the subdirectories of currentDir. The bg30 button returns currentDir's absolute path
 * as the "home" extra with RESULT_OK. The bg50 button finishes without setting a result, so the
 * caller gets the default RESULT_CANCELED.
 */
public class SelectDirActivity extends ListActivity {
    /**
     * This is static, so every instance of this activity shares one list. listDir clears and
     * refills it, and FileAdapter reads it directly.
     */
    static final List<FileEntry> entries = new ArrayList<FileEntry>();

    public class FileAdapter extends ArrayAdapter<FileEntry> {

        public class ViewHolder {
            ImageView icon;

            TextView label;

            public ViewHolder(ImageView i, TextView l) {
                icon = i;
                label = l;
            }
        }

        public FileAdapter(Context context) {
            // The adapter is backed by the shared entries list itself, so listDir builds a new
            // adapter after each refill.
            super(context, R.layout.file_row5, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView label;
            ImageView icon;

            // Recycled rows carry a ViewHolder tag, so findViewById runs only when a row is first
            // inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_row5, parent, false);
                label = (TextView) convertView.findViewById(R.id.fileno);
                icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(new ViewHolder(icon, label));
            } else {
                ViewHolder vh = (ViewHolder) convertView.getTag();
                label = vh.label;
                icon = vh.icon;
            }

            FileEntry file = entries.get(position);

            // When bits 8-15 of showLast equal 0x01, the _w selector and dark-theme icon are used;
            // any other value uses the default pair.
            if ((MainActivity.showLast & 0xff00) == 0x100) {
                convertView.setBackgroundResource(R.drawable.dialog_list_selector_w);
                icon.setImageBitmap(BitmapIcons.getFolderIcon(SelectDirActivity.this));
                label.setTextColor(0xff3f3f3f); // dark text on the white background
            } else {
                convertView.setBackgroundResource(R.drawable.dialog_list_selector);
                icon.setImageBitmap((IconBitmaps.getIconFolder(SelectDirActivity.this)));
                label.setTextColor(0xffc0c0c0); // light text on the black background
            }
            label.setText(file.get().getName());

            return convertView;
        }
    }

    File currentDir;
    LayoutInflater inflater;
    ViewGroup adContainer;
    AdBanner adController;
    ListView listView;
    View emptyView;
    ArrayList<File> history = new ArrayList<File>();
    TextView pathView;
    TextView statusView;
    int fileCount;
    String action;

    /**
     * The status line is written only when fileOpt bit 0x10000000 is set; onCreate hides it
     * otherwise. With 3 files and 5 folders, {0} becomes "3" and {1} becomes "5".
     */
    private void updateHeader() {
        pathView.setText(currentDir.getAbsolutePath());
        // Ellipsizing long current dir..
        pathView.setSelected(true);

        if ((MainActivity.fileOpt & 0x10000000) != 0) {
            statusView.setText(getString(R.string.statusf3).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(entries.size())));
        }
    }

    /**
     * A null, missing or unreadable dir is replaced by its parent if that exists and is
     * executable, otherwise by the external storage root. A toast says which fallback was taken,
     * and a readable dir is returned unchanged.
     */
    private File resolveDir(File dir) {
        if ((dir == null) || !dir.exists() || !dir.canRead()) {
            String moveName = "?";
            if (dir != null) {
                moveName = dir.getName();

                File moveToPath = dir.getParentFile();
                if ((moveToPath != null) && moveToPath.exists() && moveToPath.canExecute()) {
                    Toast.makeText(this, "'" + moveName + "' " + getResources().getString(R.string.notexist), Toast.LENGTH_LONG).show();
                    return moveToPath;
                }
            }
            Toast.makeText(this, "'" + moveName + "' " + getResources().getString(R.string.moveinitial), Toast.LENGTH_LONG).show();
            return Environment.getExternalStorageDirectory();
        }
        return dir;
    }

    void openDir(File dir) {
        listDir(dir, true);
    }

    /**
     * A null dir re-lists currentDir and keeps the scroll position. With newFolder true, moving to
     * a different dir pushes the old one onto history; back navigation passes false so the popped
     * dir is not pushed again.
     */
    void listDir(File dir, boolean newFolder) {
        boolean same;
        if (dir == null) {
            same = true;
        } else {
            same = dir.equals(currentDir);
            if (!same && newFolder) {
                // add to history
                history.add(currentDir);
            }
            currentDir = dir;
        }

        entries.clear();
        fileCount = 0;
        // The filter rejects every non-directory but counts it in fileCount, which was reset just
        // above. Names starting with "." are hidden unless listOpt bit 0x200000 is set.
        File afile[] = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return (MainActivity.fileFilter & 0x200000) != 0 || !pathname.getName().startsWith(".");
                }
                fileCount++;
                return false;
            }
        });
        // listFiles returns null when the dir can't be listed; that case and an empty listing both
        // show emptyView instead of the list.
        if ((afile == null) || (afile.length == 0)) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }
        listView.setVisibility(View.VISIBLE);

        emptyView.setVisibility(View.GONE);

        ArrayList<File> files = new ArrayList<File>();
        if (afile != null) {
            for (File f : afile) {
                files.add(f);
            }
        }
        try {
            // Two directories are ordered with compareNames, and any other pair falls back to
            // File.compareTo. An exception from sorting is ignored and the entries are still
            // listed.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File obj1, File obj2) {
                    if (obj1.isDirectory() && obj2.isDirectory()) {
                        return AppUtils.compareNames(obj1.getName(), obj2.getName());
                    }
                    return obj1.compareTo(obj2);
                }
            });
        } catch (Exception e) {
        }

        for (File f : files) {
            entries.add(new FileEntry.FileRow(f, null));
        }
        // Case 이동후 해제에서는 리스트 복귀위치가 현재와 같음으로 현재 리턴위치를 보존함 하지만 외부 디렉토리갈때는 적용하지 않음
        if (same) {
            // Keep the first visible row and its pixel offset across the adapter swap, e.g. row 12
            // scrolled up by 30px is restored with setSelectionFromTop(12, -30).
            int i = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            setListAdapter(new FileAdapter(this));
            listView.setSelectionFromTop(i, top);
        } else {
            setListAdapter(new FileAdapter(this));
        }
    }

    /**
     * Re-lists the current dir; if it has vanished, resolveDir moves to its parent or the storage
     * root instead.
     */
    public void changeDir(View av) {
        openDir(resolveDir(currentDir));
        updateHeader();
    }

    public void goHelp(View av) {
        Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/help"));
        i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i2);
    }

    public void goParent(View av) {
        File currPath = currentDir.getParentFile();
        // At the filesystem root getParentFile is null and nothing happens.
        if (currPath != null) {
            openDir(resolveDir(currPath));
            updateHeader();
        }
    }

    public void goRoot(View av) {
        openDir(Environment.getExternalStorageDirectory());
        updateHeader();
    }

    public void goSDcard(View av) {
        File path = null;
        // With no storage roots a toast is shown; with one it is opened directly; with several the
        // user picks one.
        if ((DriveChooser.sdCardDirs == null) || DriveChooser.sdCardDirs.size() == 0) {
            Toast.makeText(SelectDirActivity.this, getText(R.string.nosdcard), Toast.LENGTH_LONG).show();
        } else if (DriveChooser.sdCardDirs.size() == 1) {
            path = DriveChooser.sdCardDirs.get(0);
            openDir(resolveDir(path));
            updateHeader();
        } else {
            String[] root = new String[DriveChooser.sdCardDirs.size()];
            int secondaryIndex = 0;
            for (int primaryIndex = 0; primaryIndex < root.length; primaryIndex++) {
                root[primaryIndex] = DriveChooser.sdCardDirs.get(primaryIndex).getAbsolutePath();
                // The dialog preselects the last root whose path contains "external", otherwise
                // index 0.
                if (root[primaryIndex].indexOf("external") > 0) {
                    secondaryIndex = primaryIndex;
                }
            }
            AlertDialog.Builder dlg = new AlertDialog.Builder(SelectDirActivity.this).setTitle(R.string.selectpath).setSingleChoiceItems(root, secondaryIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.dismissSafely(dialog);
                    // which indexes sdCardDirs in the same order the root array was built.
                    openDir(resolveDir(DriveChooser.sdCardDirs.get(which)));
                    updateHeader();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppUtils.dismissSafely(dialog);
                }
            });
            dlg.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any Throwable during setup, including OutOfMemoryError, is reported through
        // sendErrorMail and setup stops there.
        try {
            AppUtils.applyTheme(this, false);

            setContentView(R.layout.dirlayout);

            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            listView = getListView();
            pathView = (TextView) findViewById(R.id.currpath_name2);
            statusView = (TextView) findViewById(R.id.bottomstatus);
            if ((MainActivity.fileOpt & 0x10000000) == 0)
                statusView.setVisibility(View.GONE);
            if ((MainActivity.showLast & 0xff00) == 0x100) {
                pathView.setBackgroundResource(R.drawable.yellowb_w);
            }
            pathView.setSelected(true);

            // for First empty message
            emptyView = findViewById(R.id.nocontent);

            Intent itn = getIntent();

            String titleStr = itn.getStringExtra("title");
            if (titleStr != null) {
                TextView dirtitle = (TextView) findViewById(R.id.currpath_title);
                dirtitle.setText(titleStr);
            }

            String path;
            action = itn.getStringExtra("action");
            // The "search" action starts from MainActivity.searchFolder, others from the "file"
            // extra; both fall back to homeDir when null.
            if ("search".equals(action)) {
                path = null != MainActivity.searchFolder ? MainActivity.searchFolder : null;
                currentDir = (path == null) ? MainActivity.homeDir : new File(path);
            } else {
                path = itn.getStringExtra("file");
                currentDir = (path == null) ? MainActivity.homeDir : new File(path);
            }

            if (MainActivity.fullScreen > 0) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            View b = findViewById(R.id.bg30);
            View b2 = findViewById(R.id.bg50);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 현재 폴더를 사용할 때,
                    Intent data = new Intent();
                    data.putExtra("home", currentDir.getAbsolutePath());
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });

            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            try {
                // If storage roots can't be read, sdCardDirs keeps its previous value.
                DriveChooser.sdCardDirs = PathUtils.getStorageRoots(this);
            } catch (Exception e) {
            }

            // A null dir lists currentDir without adding a history entry; the header is filled in
            // by onResume.
            openDir(null);
            if (MainActivity.adMode == 1) {
                adContainer = (ViewGroup) findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }
        } catch (OutOfMemoryError e) {
            String sError = AppUtils.stackTraceToString(e);
            AppUtils.sendErrorMail(this, sError, R.string.oom);
            return;
        } catch (Throwable e) {
            String sError = AppUtils.stackTraceToString(e);
            AppUtils.sendErrorMail(this, sError, R.string.errormail_title);
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != adController) {
            adController.stop();
            adController = null;
        }
        System.gc();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With backspace 2, Back pops history; values 1, other values, or an empty history
            // close the activity. Popping the last entry when it equals currentDir also closes.
            switch (MainActivity.backspace) {
                case 1:
                    break;
                case 2:
                    if (history.size() != 0) {
                        File dir = history.remove(history.size() - 1);
                        if (history.size() != 0 || !dir.equals(currentDir)) {
                            listDir(dir, false);
                            updateHeader();
                            return true;
                        }
                    }
            }
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        FileEntry row = (FileEntry) l.getItemAtPosition(position);

        // resolveDir covers a folder deleted after the list was built.
        openDir(resolveDir(row.get()));
        updateHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // handle screen orientation and brightness
        if (MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            setRequestedOrientation(MainActivity.orientation);
        } else {
            AppUtils.lockOrientation(this);
        }
        AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);

        updateHeader();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The ad banner runs only while the window has focus and is stopped and dropped when focus
        // is lost.
        if (hasFocus) {
            startAd();
        } else {
            if (null != adController) {
                adController.stop();
                adController = null;
            }
        }
    }

    public void refresh2(View av) {
        openDir(resolveDir(currentDir));
        updateHeader();
    }

    // when show Ad
    public void startAd() {
        // Any previous controller is stopped before a new one is obtained. adContainer is only
        // assigned in onCreate when adMode is 1, which matches the check below.
        if (null != adController) {
            adController.stop();
        }
        if (MainActivity.adMode == 1) { // only when activate in ad control
            adController = AdBanner.obtainSized(adContainer, this);
            adController.hide();
        }
    }
}
