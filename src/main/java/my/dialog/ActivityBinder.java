/*
 * Static helpers shared by the app's activities: building and sizing dialogs, clearing the cache
 * and files directories, restoring and writing path-list backups on external storage, renaming
 * remote folder records, and turning URLs into short URL-safe Base64 tokens. Much of the state
 * lives in static MainActivity fields (lastFiles, fileOpt, orientation, remoteInfo, adMode), which
 * these methods read and sometimes rewrite. Rows of lastFiles are newline-separated and tab-split,
 * with the path first and an optional "v2:" or "v3:" prefix that every reader strips before use.
 * Slow work runs through AppUtils.executeAsync, and status text goes back to the UI thread with
 * runOnUiThread.
 */
package my.dialog;

import android.content.pm.ActivityInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import lib.text.util.TextSplitter;
import my.dropbox.StorageConstants;
import neo.maruglobal.R;

/** Helpers for dialogs, cache cleanup, backups and URL encoding */

public class ActivityBinder {
    /**
     * When adMode is 1, every builder made here adds one to pref.adRetryCount, and every dialog
     * shown from it takes one away on dismiss. startAd runs when the count falls back to zero. For
     * example, two builders created, shown and dismissed give 1, 2, then 1, 0, and startAd fires
     * on the second dismiss. A builder that is created but never shown leaves the count above
     * zero. In any other mode a plain builder is returned and the counter is not touched.
     */
    public static AlertDialog.Builder newCountedDialogBuilder(final PrefActivity pref) {
        if (MainActivity.adMode == 1) {
            AlertDialog.Builder ad = new AlertDialog.Builder(pref) {
                    @Override
                    public AlertDialog show() {
                        // The listener is attached after super.show because the dialog exists only
                        // then. Dialog keeps a single dismiss listener, so this replaces any
                        // dismiss listener passed in through the builder.
                        final AlertDialog dialog = super.show();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override public void onDismiss(DialogInterface dialog) {
                                pref.adRetryCount--;
                                if (pref.adRetryCount == 0) pref.startAd();
                            }
                        });
                        return dialog;
                    }
                };
            // The ad column from createAdLayout becomes the dialog's custom view, so callers that
            // also call setView on this builder replace it.
            ad.setView(createAdLayout((Activity) pref));
            pref.adRetryCount++;
            return ad;
        } else {
            return new AlertDialog.Builder(pref);
        }
    }

    /**
     * Shows a title-less list that drops down under target and matches its width. A tap goes
     * through ChoiceAdapter and ChoiceClickListener, which copy the picked string into target and
     * dismiss the dialog. The back key cannot cancel it, but a touch outside does.
     */
    static Dialog showChoiceDialog(final Activity activity,
            final String[] items, final TextView target) {
        final Dialog dialog = new Dialog(activity, R.style.DialogNoTitle);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.notitlelist);
        dialog.setCanceledOnTouchOutside(true);
        // The window is made not focusable and takes the activity's system-UI visibility flags, so
        // the activity's bar and full-screen state carries over while the list is up.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

        ListView list = (ListView) dialog.findViewById(R.id.mylist);
        // target.getWidth() is 0 until target has been laid out, so this must be called after
        // layout or the list collapses to no width.
        dialog.getWindow().setLayout(target.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

        final LayoutInflater inflater = activity.getLayoutInflater();
        list.setAdapter(new ChoiceAdapter(items, inflater, target, dialog));
        dialog.show();
        return dialog;
    }

    /**
     * Wraps the layoutId view inside the frm frame of the inline720 layout and returns the outer
     * view, not the inflated child.
     */
    public static View inflateInline(int layoutId, Context context) {
        View v = View.inflate(context, R.layout.inline720, null);
        ViewGroup frame = (ViewGroup) v.findViewById(R.id.frm);
        View child = View.inflate(context, layoutId, null);
        frame.addView(child);
        return v;
    }

    /**
     * Builds a black vertical column: a 7dp spacer, a 50dp RelativeLayout that hosts the banner,
     * and a second 7dp spacer. The banner is attached to the middle slot and hidden at once, so
     * the column keeps its full height even while no ad shows.
     */
    public static LinearLayout createAdLayout(Activity activity) {
        // Build ui
        LinearLayout layout = new LinearLayout(activity, null);
        layout.setBackgroundColor(0xFF000000);
        layout.setOrientation(LinearLayout.VERTICAL);

        View inset = new View(activity, null);
        inset.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 7)));
        layout.addView(inset);

        RelativeLayout adLayout = new RelativeLayout(activity, null);
        adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 50)));
        layout.addView(adLayout);

        View inset2 = new View(activity, null);
        inset2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 7)));
        layout.addView(inset2);

        AdBanner ad = AdBanner.obtain(activity, adLayout, true);
        ad.hide();

        return layout;
    }

    /**
     * Returns the first number of the position field in the first lastFiles row that matches. A
     * row matches when its path equals savePath, or, when full is false, when it sits in the same
     * directory. Rows are checked in list order, so an earlier row from the same directory wins
     * over a later exact match. Trace: the row "v3:/sd/a/b.zip\t12:3/40" gives 12. The result is
     * null when lastFiles or savePath is null or nothing matches. savePath must contain a
     * separator, or substring throws.
     */
    public static Integer findSavedPosition(String savePath, boolean full) {
        if (MainActivity.lastFiles != null && savePath != null) {
            String pathname = savePath.substring(0, savePath.lastIndexOf(File.separatorChar));
            StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
            while (st.hasMoreTokens()) {
                String row = st.nextToken();
                if (row.startsWith("v2:") || row.startsWith("v3:")) {
                    row = row.substring(3);
                }
                String[] tok = row.split("\t");
                String pos = null;
                if (savePath.equals(tok[0])) {
                    pos = tok[1].split("/")[0].split(":")[0];
                } else if (!full && pathname.equals(tok[0].substring(0, tok[0].lastIndexOf(File.separatorChar)))) {
                    pos = tok[1].split("/")[0].split(":")[0];
                } else {
                    continue;
                }
                // A position field that is not a number yields 0 rather than null, so null always
                // means no row matched.
                return AppUtils.parseIntOr(pos, 0);
            }
        }
        return null;
    }

    /**
     * Decodes URL-safe, unpadded Base64 as UTF-8 and falls back to the platform charset if that
     * throws. Input that is not valid Base64 throws from the fallback as well.
     */
    public static String decodeBase64(String url) {
        try {
            return new String(Base64.decode(url, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
        }catch(Exception e) {
            return new String(Base64.decode(url, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        }
    }

    /**
     * Lists files in the external storage root whose names start with the 13-character autobackup
     * prefix and have at least one more character. They are sorted in ascending order of that
     * suffix by AppUtils.compareVersionsPadded. Returns null, not an empty list, when nothing
     * matches or the directory cannot be listed.
     */
    public static List<File> listBackupFiles() {
        File[] backups = Environment.getExternalStorageDirectory().listFiles(new FileFilter() {
            @Override public boolean accept(File file) {
                return file.isFile() && file.getName().startsWith(".mvwrautobak_") &&
                        file.getName().length() > 13;
            }
        });
        if(backups != null && backups.length > 0) {
            List<File> list = Arrays.asList(backups);
            Collections.sort(list, new Comparator<File>() {
                @Override public int compare(File o1, File o2) {
                    return AppUtils.compareVersionsPadded(o1.getName().substring(13), o2.getName().substring(13));
                }
            });
            return list;
        } else {
            return null;
        }
    }

    /**
     * Below API 26 the orientation goes on activity itself. From API 26 on it goes only on
     * viewerHost, and nothing happens when viewerHost is null. A stored sensor orientation means
     * the current orientation is locked instead of requested.
     */
    public static void applyOrientation(final Activity activity, Activity viewerHost) {
        if (Build.VERSION.SDK_INT < 26) {
            if (MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                activity.setRequestedOrientation(MainActivity.orientation);
            } else {
                AppUtils.lockOrientation(activity);
            }
        } else if (viewerHost != null) {
            if (MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                viewerHost.setRequestedOrientation(MainActivity.orientation);
            } else {
                AppUtils.lockOrientation(viewerHost);
            }
        }

    }

    /**
     * Collects the paths to keep on the calling thread, then deletes in the background everything
     * in the cache directory and the files directory that is not kept. The status text is updated
     * along the way. When wait is given, the method also reports the bytes freed, dismisses wait
     * and finishes the activity.
     */
    static void cleanCache(final Activity activity, final TextView status, final Dialog wait) {
        final ArrayList<String> keep = new ArrayList<String>();
        // pageMerge is how many leading lastFiles rows keep their content. The two fileOpt bits
        // force it to 1 or 10; otherwise the viewer's maximum page-merge count is used.
        int pageMerge = (MainActivity.fileOpt & 0x4000000) != 0 ? 1 : ((MainActivity.fileOpt & 0x8000000) != 0 ? 10 : ImageViewActivity.getMaxPageMerge());
        final File cache = activity.getCacheDir();
        // paths that survive the cleanup
        keep.add(new File(activity.getFilesDir(), ".rowcolor").getAbsolutePath());

        if (MainActivity.lastFiles != null) {
            List<String> paths = TextSplitter.split(MainActivity.lastFiles, '\n', 100);
            // i counts down once per row, so only the first pageMerge rows keep their managed file
            // or parent folder and their archive cache. For example, with pageMerge 3 and 10 rows,
            // rows 4 to 10 still keep their storage-file folder and any file that sits directly in
            // the cache directory, but lose the rest.
            int i = Math.min(pageMerge, paths.size());
            for(String c : paths) {
                if (c.startsWith("v3:") || c.startsWith("v2:")) {
                    c = c.substring(3);
                }
                String[] f = c.split("\t");
                String ext = AppUtils.getFileExtensionLower(f[0]);
                if (StorageRegistry.isManagedPath(activity, f[0])) {
                    if (AppUtils.isImageExt(ext)) {
                        String parent = new File(f[0]).getParent();
                        if (i > 0 && !keep.contains(parent)) keep.add(parent);
                        // The storage-file folder for an image's parent is kept for every row,
                        // whatever the value of i.
                        File dir = StorageRegistry.findStorageFile((Context) activity, parent, false);
                        if(dir != null) {
                            parent = dir.getAbsolutePath();
                            if (!keep.contains(parent)) keep.add(parent);
                        }
                    } else if(i > 0 && !keep.contains(f[0])) keep.add(f[0]);
                }
                if (i > 0 && AppUtils.isArchiveExt(ext)) {
                    String cpath = AppUtils.getCacheFileForPath(new File(f[0]), activity).getAbsolutePath();
                    if (!keep.contains(cpath)) keep.add(cpath);
                }
                // A row whose file sits directly in the cache directory is always kept, because
                // the top-level cache loop deletes loose files that are not in keep.
                if (new File(f[0]).getParentFile().equals(cache) && !keep.contains(f[0])) keep.add(f[0]);
                --i;
            }
        }

        // The values sit in one-element arrays so the anonymous Runnable and its deleteDir can
        // change them, since captured locals must be final.
        final long[] lastStatusTime = new long[1];
        final long[] freed = new long[1];
        AppUtils.executeAsync(new Runnable() {
            @Override public void run() {
                lastStatusTime[0] = SystemClock.uptimeMillis();
                if (status != null) activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        status.setText(R.string.please);
                    }
                });
                File[] dirs = activity.getCacheDir().listFiles();
                if(dirs != null) {
                    // Status updates are limited to one every 300ms after the first "please"
                    // message.
                    if(status != null && SystemClock.uptimeMillis() - lastStatusTime[0] > 300) {
                        lastStatusTime[0] = SystemClock.uptimeMillis();
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                status.setText(R.string.deleting);
                            }
                        });
                    }
                    // Loose files in the cache root are checked against keep directly. Folders go
                    // through deleteDir, which checks each file and its parent.
                    for (File d : dirs) {
                        if (d.isFile()) {
                            if (!keep.contains(d.getAbsolutePath())) {
                                d.delete();
                            }
                        } else deleteDir(d);
                    }
                }
                dirs = activity.getFilesDir().listFiles();
                if (dirs != null) {
                    if (status != null && SystemClock.uptimeMillis() - lastStatusTime[0] > 300) {
                        lastStatusTime[0] = SystemClock.uptimeMillis();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                status.setText(R.string.deleting);
                            }
                        });
                    }
                    // Every entry in the files directory goes to deleteDir. A plain file there has
                    // no listing, so it is deleted unless its own path is kept, which is how
                    // .rowcolor survives.
                    for (File d : dirs) {
                        deleteDir(d);
                    }
                }

                if (wait != null) {
                    if (status != null) activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            status.setText(activity.getString(R.string.deletedone)
                                    + "(" + AppUtils.formatSize(freed[0]) + ")");
                        }
                    });
                    // The short pause gives the posted "done" text a moment on screen before the
                    // dialog is dismissed and the activity finished.
                    try { Thread.sleep(100); } catch(Exception e) {}
                    AppUtils.dismissSafely(wait);
                    activity.finish();
                }
            }

            // Deletes dir bottom-up and returns whether dir itself was removed. An empty or
            // unlistable entry is deleted unless its own path is kept. A file is deleted unless it
            // or its parent is kept, and its size is added to freed. A kept file or a failed
            // delete clears success, so every ancestor of that file stays. For example, a folder
            // that holds one kept file keeps both the file and the folder.
            private boolean deleteDir(File dir) {
                File[] dirs = dir.listFiles();
                boolean success = true;
                if(dirs == null || dirs.length == 0) {
                    if(!keep.contains(dir.getAbsolutePath())) return dir.delete();
                    else return false;
                } else {
                    for(File f : dirs) {
                        if(f.isDirectory()) {
                            success &= deleteDir(f);
                        } else {
                            if(!keep.contains(f.getAbsolutePath()) &&
                                    !keep.contains(f.getParent())) {
                                long s = f.length();
                                if(f.delete()) {
                                    success &= true;
                                    freed[0] += s;
                                } else {
                                    success &= false;
                                }
                            } else success = false;
                        }
                    }
                    if(success) success &= dir.delete();
                    return success;
                }
            }
        }, activity);

    }

    /**
     * ensureStorage runs first so that resolveFolder can map the decoded path. Bookmarks under the
     * resolved folder and the entries for rpath are then removed, and the settings are written
     * back with apply, which saves asynchronously.
     */
    public static void applyFolder(Activity activity, String rpath) {
        StorageRegistry.ensureStorage(activity, rpath); // initialize
        SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        String sdpath = StorageRegistry.resolveFolder(activity, StorageRegistry.decodeStoragePath(rpath)).getAbsolutePath();
        MainActivity.removeBookmarks(pref, sdpath, true);
        MainActivity.removeEntries(rpath);
        SharedPreferences.Editor edit = pref.edit();
        MainActivity.writeSettings(edit);
        edit.apply();
    }

    /**
     * Runs in the background: both names are decoded, then the folder is either renamed from first
     * to second or refreshed with applyFolder for first.
     */
    public static void handleRemoteItem(final Activity activity, final String first, final String second, final boolean rename) {
        AppUtils.executeAsync(new Runnable() {
            @Override public void run() {
            first.split(StorageConstants.recordSeparator)[2] = "-";
            second.split(StorageConstants.recordSeparator)[2] = "-";
            String rfname = StorageRegistry.decodeStoragePath(first);
            String rnname = StorageRegistry.decodeStoragePath(second);
            if (rename) renameRemoteFolder(activity, rfname, rnname); else applyFolder(activity, first);
            }
        }, activity);
    }

    public static void resizeDialog(Dialog dialog, Activity activity) {
        // Width 0 selects the default cap: 610dp or the shorter screen side, whichever is smaller.
        resizeDialog(dialog, activity, 0);
    }

    /** Shows the dialog and sizes it; width -3 caps by screen width, other non-positive values by the shorter side */
    public static void resizeDialog(Dialog dialog, Activity activity, int width) {
        // A finishing activity has no usable window, so the dialog is neither shown nor sized.
        if (activity.isFinishing()) {
            return;
        }
        try {
	        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	        Window window = dialog.getWindow();
	        Display display = activity.getWindowManager().getDefaultDisplay();
	        layoutParams.copyFrom(window.getAttributes());
	        // For example, at density 2.0, 610dp is 1220px. On a 1080x2400 portrait screen, the
	        // default gives min(1220, 1080) = 1080, and -3 also gives 1080 because it uses the
	        // width. Once rotated to 2400x1080, the default still gives 1080 but -3 gives 1220.
	        if (width > 0) {
	            layoutParams.width = width;
	        } else if (width == -3) {
	            layoutParams.width = Math.min(AppUtils.dpToPx(activity, 610f), display.getWidth());
	        } else {
	            layoutParams.width = Math.min(AppUtils.dpToPx(activity, 610f), Math.min(display.getHeight(), display.getWidth()));
	        }
	        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        // In fullScreen mode 2 on API 19 and later, NOT_FOCUSABLE is cleared only after the
	        // window is shown. A dialog created with that flag therefore opens without focus, then
	        // can receive input.
	        if (MainActivity.fullScreen == 2 && android.os.Build.VERSION.SDK_INT > 18) {
	            dialog.show();
	            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	        } else {
	            dialog.show();
	        }
	        // The attributes are applied after show so they act on the window that show created.
	        window.setAttributes(layoutParams);
	        window.setBackgroundDrawableResource(android.R.color.transparent);
        }catch(Throwable e) {}
    }

    /**
     * Only file URIs are handled, and the URI must have a scheme, or equals throws. For an
     * archive, its cached copy is removed. For a path inside managed storage, the file itself is
     * removed. Either way, the now-empty parent folders are then pruned up to the cache directory.
     */
    static void deleteFileFromUri(Uri uri, Context context) {
        if(uri.getScheme().equals("file")) {
            File known = new File(uri.getPath());
            if (AppUtils.isArchiveExt(AppUtils.getFileExtensionLower(known.getName()))) {
                if (AppUtils.deleteCachedFile(known, context)) {
                    deleteEmptyDirs(known.getParentFile(), context.getCacheDir());
                }
            }
            if (StorageRegistry.isManagedPath(context, known.getAbsolutePath())) {
                if (known.delete()) deleteEmptyDirs(known.getParentFile(), context.getCacheDir());
            }
        }
    }

    /**
     * Climbs from known toward stopDir, deleting each folder. File.delete fails on a folder that
     * is not empty, so the climb stops at the first folder still in use. If stopDir is not an
     * ancestor, it climbs until a delete fails.
     */
    static void deleteEmptyDirs(File known, File stopDir) {
        if(known != null && !known.equals(stopDir)) {
            if(known.delete()) deleteEmptyDirs(known.getParentFile(), stopDir);
        }
    }

    /**
     * Reads every external-storage file whose name starts with the backup prefix. Each line longer
     * than three characters is cut by three characters. A leading "(i)" makes the row "v3:", and
     * the rest is prefixed with storage. Only paths that exist and are not yet listed are added,
     * up to max in total. mesg[0] is overwritten after each file with the running totals, and the
     * settings are saved each time.
     */
    static void restoreSdcardBackup(final String storage, final String[] mesg, final Context c) {
        File[] backups = Environment.getExternalStorageDirectory().listFiles(new FileFilter() {
            @Override public boolean accept(File file) {
                return file.isFile() && file.getName().startsWith("marusdcard_");
            }
        });
        if(backups != null) {
            HashSet<String> set = new HashSet<String>();
            String prev = MainActivity.lastFiles;
            int max;
            if(prev != null) {
                List<String> paths = TextSplitter.split(prev, '\n', 100);
                // max is the room left below the page-merge limit. For example, a limit of 100
                // with 95 rows already listed leaves 5, so 8 new, existing, unlisted paths give
                // total 5 and skip 3.
                max = ImageViewActivity.getMaxPageMerge() - paths.size();
                for(String p : paths) {
                    p = p.split("\t")[0];
                    if(p.startsWith("v2:") || p.startsWith("v3:")) p = p.substring(3);
                    set.add(p);
                }
            } else {
                max = ImageViewActivity.getMaxPageMerge();
            }
            int total = 0;
            int skip = 0;
            for(File file : backups) {
                // backups older than 30 days are deleted instead of restored
                if(System.currentTimeMillis() - file.lastModified() > 2592000000L) {
                    file.delete();
                    continue;
                }

                try{
                    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UtF-8"));
                    StringBuilder nprev = new StringBuilder();
                    for(String line; (line = r.readLine()) != null;) {
                        if(line.length() > 3) {
                            boolean imageSeq = line.startsWith("(i)");
                            line = line.substring(3);
                            String path = storage + line.split("\t")[0];
                            if (new File(path).exists() && !set.contains(path)) {
                                if (total < max) {
                                    if (imageSeq) nprev.append("\nv3:");
                                    else nprev.append('\n');
                                    nprev.append(storage).append(line);
                                    ++total;
                                    set.add(path);
                                } else {
                                    ++skip;
                                }
                            }
                        }
                    }
                    r.close();
                    if(nprev.length() > 0) {
                        // Each new row starts with '\n', and the existing list is inserted in
                        // front, so restored rows go after the current ones. When lastFiles is
                        // null, the leading newline is dropped instead.
                        MainActivity.lastFiles =
                            MainActivity.lastFiles == null ? nprev.substring(1) :
                            nprev.insert(0, MainActivity.lastFiles).toString();
                    }
                    mesg[0] = c.getString(R.string.restoresdcard1)
                            .replace("{0}", String.valueOf(total)).replace("{1}", String.valueOf(skip));
                    MainActivity.saveSettings(c);
                }catch(Exception e) {}
            }
        }
    }

    /**
     * Writes one backup file per key in the external storage root, with each value on its own
     * UTF-8 line, replacing any earlier file. restoreSdcardBackup drops the first three characters
     * of each line, so values must carry that three-character prefix before the path. An
     * IOException skips only the current key.
     */
    static void writeBackupFiles(HashMap<String, ArrayList<String>> backupEntries) {
        if(backupEntries.size() > 0) {
            for(String k : backupEntries.keySet()) {
                ArrayList<String> values = backupEntries.get(k);
                try {
                    File sd = new File(Environment.getExternalStorageDirectory(), "marusdcard_" + k + ".txt");
                    FileOutputStream str = new FileOutputStream(sd);
                    for(String v : values) {
                        str.write(toUtf8Bytes(v));
                        str.write('\n');
                    }
                    str.flush();
                    str.close();
                } catch(IOException e) {}
            }
        }
    }

    /**
     * Takes a code point, not a char, so characters outside the basic plane, such as those in
     * Extension B, are matched by their block.
     */
    public static boolean isCjkChar(int ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
                || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(block)
                || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B.equals(block)
                || Character.UnicodeBlock.CJK_COMPATIBILITY.equals(block)
                || Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS.equals(block)
                || Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(block)
                || Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT.equals(block)
                || Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT.equals(block)
                || Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(block)
                || Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS.equals(block)
                || Character.UnicodeBlock.KANGXI_RADICALS.equals(block)
                || Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS.equals(block);
    }

    /**
     * Returns true when the reported size disagrees with the rotation, that is, when the unrotated
     * display is wider than it is tall. For example, 1920x1200 at ROTATION_0 gives true, while a
     * phone at 1080x2400 at ROTATION_0, or at 2400x1080 at ROTATION_90, gives false.
     */
    static boolean isLandscape(Display display) {
        int rotation = display.getRotation();
        Point point = new Point();
        display.getSize(point);
        if ((Surface.ROTATION_0 == rotation || Surface.ROTATION_180 == rotation) && point.x > point.y) {
            return true;
        }
        return (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) && point.x < point.y;
    }

    /**
     * Uses the same flags as decodeBase64, so the two round-trip. If UTF-8 encoding fails, it
     * falls back to the platform charset.
     */
    public static String encodeBase64(String url) {
    	try {
    		return Base64.encodeToString(toUtf8Bytes(url), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    	}catch(Exception e) {
    		return Base64.encodeToString(url.getBytes(),Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    	}
    }

    /** Keeps only the newest backups, in the background */
    public static void trimBackups() {
        // The list is in ascending suffix order, so deleting the first size minus 5 entries leaves
        // the five that sort last. For example, with 8 files, i runs 3, 2, 1 and removes indices
        // 2, 1 and 0. Five or fewer files are left alone.
        AppUtils.executeAsync(new Runnable() {
            @Override public void run() {
                try {
                    List<File> list = listBackupFiles();
                    if (list != null) {
                        for (int i = list.size() - 5; i > 0; --i) {
                            list.get(i - 1).delete();
                        }
                    }
                }catch (Exception e) {}
            }
        }, null);
    }

    /**
     * Each remoteInfo row must have at least two tab-separated fields, and the second is a remote
     * address. FTP and SSH addresses drop their last field and SMB addresses keep their first
     * three before encoding. The folder is then renamed from that encoded name to the fully
     * decoded address. Rows with any other scheme are skipped.
     */
    static void restoreRemoteFolders(Activity activity) {
        if(MainActivity.remoteInfo != null) {
            for(String row : MainActivity.remoteInfo.split("\n")) {
                String[] v = row.split("\t");
                String ndname, rfname;
                if (v[1].startsWith("ftp://") || v[1].startsWith("ssh://")) {
                    ndname = encodeFtpAddress(v[1]);
                    rfname = v[1];
                } else if (v[1].startsWith("smb://")) {
                    ndname = encodeSmbAddress(v[1]);
                    rfname = v[1];
                } else {
                    continue;
                }
                renameRemoteFolder(activity, ndname, StorageRegistry.decodeStoragePath(rfname));
            }
        }
    }

    /**
     * The order matters. The stored paths are rewritten first, then the storage item is renamed
     * and its read state moved to the new path. Last, the folders under maru_remote named ndname,
     * or ndname followed by '$' and a suffix, are renamed and keep the suffix, so "abc$2" becomes
     * rnname + "$2".
     */
    private static void renameRemoteFolder(Activity activity, String ndname, String rnname) {
        // update stored paths
        File fileSrc = new File(StorageRegistry.getStorageRoot((Context) activity), ndname);
        File fileTgt = new File(StorageRegistry.getStorageRoot((Context) activity), rnname);
        SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        StorageRegistry.renameStoredPath(prefs, fileSrc.getAbsolutePath(), fileTgt.getAbsolutePath());

        // rename item
        fileSrc.renameTo(fileTgt);
        ReadStateManager.unmarkRead(fileSrc.getAbsolutePath(), true);
        ReadStateManager.loadRecordLine(fileTgt.getAbsolutePath(), null, true, activity, false);

        // rename contents dir
        File rootdir = new File(activity.getFilesDir().getAbsolutePath() + "/maru_remote");
        File[] files = rootdir.listFiles();
        if(files != null) for(File file : files) {
            String fname = file.getName();
            if(file.isDirectory()) {
                if(fname.equals(ndname)) {
                    file.renameTo(new File(rootdir, rnname));
                } else if(fname.startsWith(ndname + "$")) {
                    file.renameTo(new File(rootdir, rnname + fname.substring(ndname.length())));
                }
            }
        }
    }

    /**
     * The anonymous dialog is created and getIndex is called on it. getUri opens the guide page
     * only when noClicked is set. getCurrentPath tries the app store's market URI, then the store
     * web page, and shows an error toast only when neither can be opened.
     */
    public static void showInstallDialog(final Activity activity, final String link) {
        new ShowAgainDialog(activity, link, activity.getString(R.string.installmaru), activity.getString(R.string.download), activity.getString(R.string.info)) {
            @Override public void getUri() {
                if (noClicked) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/221807458468"));
                    browser.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | 67108864);
                    try {
                        activity.startActivity(browser);
                    } catch (ActivityNotFoundException e) {}
                }
            }

            @Override public void getCurrentPath() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=my.dorvitra"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | 67108864);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e1) {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=my.dorvitra"));
                        browser.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|67108864);
                        try {
                            activity.startActivity(browser);
                        } catch (ActivityNotFoundException e2) {
                            Toast.makeText(activity, R.string.est_error, Toast.LENGTH_SHORT).show();
                        }
                    }
            }
        }.getIndex();
    }

    /**
     * ASCII characters other than digits and Latin letters count as symbols, and so do characters
     * in the arrows, general punctuation, shapes and symbols, and CJK punctuation ranges. For
     * example, '_' (0x5F) and the space give true, while 'a' (0x61) gives false.
     */
    public static boolean isSymbolChar(int ch) {
    	// whether the char is likely a symbol
    	if(ch < 0x30) return true;
    	if(ch > 0x39 && ch < 0x41) return true;
    	if(ch > 0x5A && ch < 0x61) return true;
    	if(ch > 0x7A && ch < 0x80) return true;
    	if(ch > 0x2190 && ch < 0x21FF) return true;
    	if(ch >= 0x2000 && ch < 0x2070) return true;
    	if(ch >= 0x25A0 && ch < 0x26FF) return true;
    	if(ch >= 0x3000 && ch < 0x3020) return true;
    	return false;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String arg) {
        // Flag 0 is the legacy parsing mode, so API 24 and later parse the same way as the older
        // one-argument call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(arg, 0) : Html.fromHtml(arg);
    }

    public static void showTtsError(final Activity activity) {
        // getCurrentPath opens the guide page. No ActivityNotFoundException is caught here, unlike
        // in showInstallDialog.
        new ShowAgainDialog(activity, activity.getString(R.string.tts_initerror), activity.getString(R.string.tts_initerror2), activity.getString(R.string.guide)) {
            @Override public void getCurrentPath() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://guide.example/221807478599"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|67108864);
                activity.startActivity(intent);
            }
        }.getIndex();
    }

    public static void showUnsupported(Activity activity, String ext) {
        // The extension replaces the "{0}" token in the localized message.
        Toast.makeText(activity, activity.getString(R.string.unsupport2).replace("{0}", ext), Toast.LENGTH_SHORT).show();
    }

    public static String decodeUrl(String path) {
    	if("/".equals(path)) return path;

    	String decoded = decodeBase64(path);
    	if(decoded.startsWith("1/")) {
    		return "https://drive.google.com/" + decoded.substring(2);
    	} else if(decoded.startsWith("2/")) {
    		return "https://www.dropbox.com/" + decoded.substring(2);
    	} else if(decoded.startsWith("s/")) {
    		return "https://" + decoded.substring(2);
    	} else if(decoded.startsWith("h/")) {
    		return "http://" + decoded.substring(2);
    	} else {
    		return decoded;
    	}
	}

    /**
     * Encrypts text block by block with AES under one of ten fixed keys chosen at random. The key
     * index is stored as a single decimal digit in front of padded URL-safe Base64, so decrypt can
     * find the key again.
     */
    static class CipherHelper {
        // placeholder: supply ten 16-byte keys
        private static final byte[][] keys = new byte[10][16];
        private static final SecureRandom random = new SecureRandom();

        int randomKeyIndex() {
            return random.nextInt(keys.length);
        }

        /**
         * Each 16-byte AES block is decrypted on its own into dst, which must be at least as long
         * as bytes. The last byte gives the pad length. Input that is not a whole number of blocks
         * returns -1. The input must not be empty, because the last-byte read would index -1.
         */
        private int decryptBlocks(byte[] bytes, int keyIndex, byte[] dst) {
            BufferedBlockCipher blocks = new BufferedBlockCipher(new AESEngine());
            KeyParameter key = new KeyParameter(keys[keyIndex]);
            blocks.init(false, key);
            if(bytes.length % blocks.getBlockSize() != 0) return -1;
            for(int idx = 0; idx < bytes.length; idx += blocks.getBlockSize()) {
                blocks.processBytes(bytes, idx, blocks.getBlockSize(), dst, idx);
            }
            int pad = dst[dst.length - 1] & 0xFF;
            if(pad < 0 || pad > blocks.getBlockSize()) return -1;
            return pad;
        }
        
        private byte[] encryptBlocks(byte[] bytes, int keyIndex) {
            BufferedBlockCipher blocks = new BufferedBlockCipher(new AESEngine());
            KeyParameter key = new KeyParameter(keys[keyIndex]);
            blocks.init(true, key);
            // The length is rounded up to a whole block and always gains a block when already
            // aligned: 20 bytes become 32, 16 become 32, and 0 become 16. That guarantees a final
            // padded block for decryptBlocks to read.
            byte[] result = new byte[((bytes.length + blocks.getBlockSize()) / blocks.getBlockSize()) * blocks.getBlockSize()];
            for(int idx = 0; idx < result.length;) {
                if(idx + blocks.getBlockSize() <= bytes.length) {
                    blocks.processBytes(bytes, idx, blocks.getBlockSize(), result, idx);
                    idx += blocks.getBlockSize();
                } else {
                    // The last partial block, which may be empty, is copied into a fresh block and
                    // padded. For example, 20 input bytes leave 4, so bytes 4 to 14 are random and
                    // byte 15 holds 12.
                    byte[] remaining = new byte[blocks.getBlockSize()];
                    System.arraycopy(bytes, idx, remaining, 0, bytes.length - idx);
                    padBlock(remaining, bytes.length - idx);
                    blocks.processBytes(remaining, 0, blocks.getBlockSize(), result, idx);
                    break;
                }
            }
            return result;
        }
        
        /**
         * Fills from start up to the byte before last with random bytes and writes block.length
         * minus start into the last byte, so the value is between 1 and 16. An aligned input pads
         * a whole block with the value 16.
         */
        private int padBlock(byte[] block, int start) {
            byte val = (byte) (block.length - start);
            for(; start < block.length - 1; ++start) {
                block[start] = (byte) random.nextInt();
            }
            block[start] = val;
            return val;
        }

        String encrypt(String data) {
            int idx = randomKeyIndex();
            // Only one digit is written, which holds because keys has ten entries. The Base64
            // keeps its padding, and decrypt decodes it with matching flags.
            return String.valueOf(idx) + Base64.encodeToString(encryptBlocks(toUtf8Bytes(data), idx), Base64.URL_SAFE | Base64.NO_WRAP);
        }

        /**
         * idx is the offset of the key digit in data, and the Base64 body follows it. The pad
         * count is cut from the end of the plaintext. A -1 from decryptBlocks makes the length
         * exceed the array, so the String constructor throws.
         */
        String decrypt(String data, int idx) throws UnsupportedEncodingException {
            int key = Integer.parseInt(data.substring(idx, idx + 1));
            byte[] bytes = Base64.decode(data.substring(idx + 1), Base64.URL_SAFE | Base64.NO_WRAP);
            byte[] result = new byte[bytes.length];
            int pad = decryptBlocks(bytes, key, result);
            return new String(result, 0, result.length - pad, "UTF-8");
        }
    }
    
    public static byte[] toUtf8Bytes(String str) {
        // The Charset is looked up once and cached in the static field. Concurrent first calls
        // just repeat the same lookup.
        if(charset == null) charset = Charset.forName("UTF-8");
        return str.getBytes(charset);
    }
    static Charset charset;

    /**
     * For a path under /storage, returns the volume folder name when that folder does not exist,
     * so "/storage/vol/x" gives "vol" if /storage/vol is gone. Returns null for paths outside
     * /storage or when the volume is present.
     */
    static String findMissingStorage(String path) {
        if (path.startsWith("/storage/")) {
            String storage = path.substring(9).split("/")[0];
            if (!new File("/storage/" + storage).exists()) {
                return storage;
            }
        }
        return null;
    }

    public static String encodeUrl(String url) {
        if(url.equals("/")) return url;

        if(url.startsWith("https://drive.google.com/")) {
            return encodeBase64("1/" + url.substring(25));
        } else if(url.startsWith("https://www.dropbox.com/")) {
            return encodeBase64("2/" + url.substring(24));
        } else if(url.startsWith("https://1drv.ms/")) {
            return encodeBase64(url);
        } else if(url.startsWith("https://")) {
            return encodeBase64("s/" + url.substring(8));
        } else if(url.startsWith("http://")) {
            return encodeBase64("h/" + url.substring(7));
        } else {
            return encodeBase64(url);
        }
    }

    /**
     * Keeps only the first three recordSeparator fields of the SMB address before encoding.
     */
    private static String encodeSmbAddress(String spath) {
        String[] v = spath.split(StorageConstants.recordSeparator);
        return StorageRegistry.encodeStoragePath(v[0] + StorageConstants.recordSeparator + v[1] + StorageConstants.recordSeparator + v[2]);
    }

    /**
     * Drops everything from the last recordSeparator before encoding.
     */
    private static String encodeFtpAddress(String spath) {
        return StorageRegistry.encodeStoragePath(spath.substring(0, spath.lastIndexOf(StorageConstants.recordSeparator)));
    }
}
