/*
 * Shows recently opened files in a RecyclerView, each optionally followed by its bookmarks, plus
 * files that have bookmarks but are not in the recent list. onFilesChangedWithPrefs parses the
 * newline-separated MainActivity.lastFiles records and drops vanished, deleted or excluded
 * entries. It rewrites shifted entries, saves the list back when anything changed, then sorts it
 * and splices in bookmarks before copying it to visibleFiles on the UI thread. RecentFilesAdapter
 * renders visibleFiles and routes clicks and long clicks by storage type. An action mode, flagged
 * by MainActivity.actionMode, swaps the toolbar views and tracks checked rows in
 * selectedPositions; the FileTaskListener callbacks then exclude, trim, delete or rewind the
 * selection.
 */
package my.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import common.text.util.TextSegments;
import my.dropbox.AuthManager;
import my.dropbox.DropboxHelper;
import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;
import neo.maruglobal.R;

public class RecentFilesFragment extends Fragment implements FileTaskListener {
    TextView currentPathText;
    View showPathView, showBookmarkView, showRateView, sortView, checkAllView, deleteFileView, rewindAllView;
    Button excludeAllButton;
    View noContentView, cancelView;
    MainActivity activity;
    TextView bottomStatusText;

    /**
     * totalCount counts file rows (recent entries plus files listed only for their bookmarks), and
     * totalSize counts their bookmarks, not bytes; both are reset and recomputed on every rebuild
     * and shown by updateStatusBar.
     */
    int totalCount, totalSize;
    LayoutInflater inflater;
    /**
     * Positions into visibleFiles of the checked file rows; they only make sense for the current
     * visibleFiles, so a rebuild ends action mode and clears them.
     */
    HashSet<Integer> selectedPositions = new HashSet<>();

    /**
     * files is cleared and refilled in place by onFilesChangedWithPrefs; visibleFiles, which the
     * adapter and the selection read, is refilled from it only inside the runOnUiThread block at
     * the end of that method.
     */
    final ArrayList<FileEntry> files = new ArrayList<>();
    final ArrayList<FileEntry> visibleFiles = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Orders rows by the storage name StorageRegistry finds for the path, falling back to the
     * absolute path when it returns null (the assignment inside the if overwrites s1, so the path
     * is read again). Sorting runs before bookmarks are spliced in, so only file rows reach get()
     * here.
     */
    final Comparator<FileEntry> nameComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry o1, FileEntry o2) {
            String s1 = o1.get().getAbsolutePath();
            if(null == (s1 = StorageRegistry.findStorageName(getContext(), s1))) s1 = o1.get().getAbsolutePath();
            String s2 = o2.get().getAbsolutePath();
            if(null == (s2 = StorageRegistry.findStorageName(getContext(), s2))) s2 = o2.get().getAbsolutePath();
            return AppUtils.compareNames(s1, s2);
        }
    };
    /**
     * Same keys as nameComparator with the result negated; used when the sort bits of showProgress
     * are 512.
     */
    final Comparator<FileEntry> reverseNameComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry o1, FileEntry o2) {
            String s1 = o1.get().getAbsolutePath();
            if(null == (s1 = StorageRegistry.findStorageName(getContext(), s1))) s1 = o1.get().getAbsolutePath();
            String s2 = o2.get().getAbsolutePath();
            if(null == (s2 = StorageRegistry.findStorageName(getContext(), s2))) s2 = o2.get().getAbsolutePath();
            return -1 * AppUtils.compareNames(s1, s2);
        }
    };

    /**
     * Switches the toolbar into action mode for operation id and selects only the pressed row; the
     * caller sets MainActivity.actionMode before calling.
     */
    void updateLayoutMode(int position, int id) {
        showPathView.setVisibility(View.GONE);
        showBookmarkView.setVisibility(View.GONE);
        showRateView.setVisibility(View.GONE);
        sortView.setVisibility(View.GONE);
        checkAllView.setVisibility(View.VISIBLE);

        // id 3 offers delete, 1 and 2 the exclude button, and any other id the rewind action.
        if(id == 3) {
            deleteFileView.setVisibility(View.VISIBLE);
            excludeAllButton.setVisibility(View.GONE);
            rewindAllView.setVisibility(View.GONE);
        } else if(id == 1 || id == 2) {
            deleteFileView.setVisibility(View.GONE);
            excludeAllButton.setVisibility(View.VISIBLE);
            // The button text doubles as state: onError compares it with trimlist to choose
            // between trimming and excluding.
            excludeAllButton.setText(id == 2 ? R.string.trimlist : R.string.excludeall);
            rewindAllView.setVisibility(View.GONE);
        } else {
            deleteFileView.setVisibility(View.GONE);
            excludeAllButton.setVisibility(View.GONE);
            rewindAllView.setVisibility(View.VISIBLE);
        }

        activity.fabMenu.setVisibility(View.GONE);
        cancelView.setVisibility(View.VISIBLE);

        selectOnly(position);
    }

    @Override
    public void onFileProcessed(File file, int i, FileEntry fileItem, int id) {
        // Bit 4 of fileOpt turns this callback into a selection request: in action mode row i is
        // added to the selection; otherwise action mode starts with only row i selected.
        if((MainActivity.fileOpt & 4) != 0) {
            if (MainActivity.actionMode) {
                selectedPositions.add(i);
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                MainActivity.actionMode = true;

                updateLayoutMode(i, id);
            }
        } else {
            // Files listed only because they have bookmarks carry an empty label (the second pass
            // of onFilesChangedWithPrefs adds them with ""), so for them the action offered is
            // removing those bookmarks.
            CharSequence label = ((FileEntry.FileRow) fileItem).getLabel();

            if(label.length() == 0) new ShowAgainDialog(activity, activity.getString(R.string.bookmark), AppUtils.formatParagraphs(activity.getString(R.string.delbookmark3) + "\n\n" + file.getName())) {
                @Override
                public void getCurrentPath() {
                    String path = file.getAbsolutePath();

                    // Both bookmark keys are removed because the rebuild reads bm-img- or bm-txt-
                    // depending on the row; apply updates the in-memory preferences at once, so
                    // passing this same instance lets the rebuild see the removal.
                    SharedPreferences data = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = data.edit();
                    editor.remove("bm-img-" + path);
                    editor.remove("bm-txt-" + path);
                    editor.apply();
                    onFilesChangedWithPrefs(null, null, data);
                }
            }.getIndex();
            else
                RecentFragment.handleItemAction(this, activity, file, fileItem, id);
        }
    }

    @Override
    public void onResult(Object param) {
        // A View parameter is focused directly; any other non-null value is matched against row
        // tags, which onBindViewHolder sets to the adapter position, e.g. Integer 5 focuses the
        // visible child bound at position 5.
        if(param != null && param instanceof View) {
            ((View)param).requestFocus();
        } else {
            if(recyclerView == null) return;
            int count = recyclerView.getChildCount();
            if(count > 0) {
                if(param != null)
                    for (int i = 0; i < count; i++) {
                        View view = recyclerView.getChildAt(i);
                        if(param.equals(view.getTag())) {
                            view.requestFocus();
                            return;
                        };
                    }

                // With no match, or a null parameter, focus goes to the first visible child; an
                // empty list focuses nothing.
                recyclerView.getChildAt(0).requestFocus();
            }
        }
    }

    @Override
    public void onFilesChanged(final List<File> deleteFiles, final List<File> shiftFiles) {
        onFilesChangedWithPrefs(deleteFiles, shiftFiles, null);
    }

    @Override
    public void onFilesChangedWithPrefs(final List<File> deleteFiles, final List<File> shiftFiles, final SharedPreferences data) {
        // Returns before onAttach or onCreateView has set activity, since every later step needs
        // it.
        if(activity == null) return;

        // Row positions change on a rebuild, so action mode is dropped here; onCancel, which
        // touches views and clears the selection, is posted to the UI thread.
        if(MainActivity.actionMode) {
            MainActivity.actionMode = false;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    onCancel();
                }
            });
        }

        files.clear();

        try {
            // lastFiles holds one record per line; a record is tab-separated, optionally prefixed
            // with v3: or v2:, and its field 0 is the path.
            String builder = MainActivity.lastFiles;
            StringBuilder ret = new StringBuilder();

            final SharedPreferences data_ = (data == null) ? activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE) : data;

            ArrayList<String> ignoreKeys = new ArrayList<>();

            if(builder != null && builder.length() > 0) {
                String array[] = builder.split("\n");
                boolean v3;

                // r counts records dropped because their file is gone, so the list is saved back
                // even when no delete or shift was requested.
                int r = 0;
                for (String value : array) {
                    String value2[];

                    // v2 records are upgraded in place by MainActivity.upgradeRecord and then
                    // handled as v3; unprefixed records use the older layout.
                    if(value.startsWith("v3:")) {
                        v3 = true;
                        value2 = value.substring(3).split("\t");
                    } else if(value.startsWith("v2:")) {
                        v3 = true;
                        value2 = value.substring(3).split("\t");
                        MainActivity.upgradeRecord(value2);
                    } else {
                        v3 = false;
                        value2 = value.split("\t");
                    }

                    File f = new File(value2[0]);
                    // A missing file is dropped and unmarked as read unless
                    // StorageRegistry.needsGrant reports it, in which case it stays listed.
                    if(!f.exists() && !StorageRegistry.needsGrant(activity, value2[0])) {
                        ReadStateManager.unmarkRead(value2[0], true);
                        r++;
                        continue;
                    }
                    // Excluded or deleted files leave the list and lose their cached copy and
                    // read mark. File.equals compares paths, so a path match is enough.
                    if(deleteFiles != null && deleteFiles.contains(f)) {
                        AppUtils.deleteCachedFile(f, activity);
                        ReadStateManager.unmarkRead(value2[0], true);
                    } else {
                        // Every kept record is prefixed with a newline; the leading one is cut off
                        // by substring(1) when the text is saved.
                        ret.append('\n');
                        String progress = "0%";

                        // Shifted files get their record rewritten: v3 records keep fields 2 and
                        // 4, and legacy records become path, 0, field 2, 0.
                        if(shiftFiles != null && shiftFiles.contains(f)) {
                            if(v3) {
                                ret.append("v3:");
                                ret.append(value2[0]); //path
                                ret.append('\t');
                                // For images the key and progress come from BitmapLoader.readMeta,
                                // and that progress also becomes the row label.
                                if(AppUtils.isImageExt(AppUtils.getFileExtensionLower(value2[0]))) {
                                    String[] pageInfo = BitmapLoader.readMeta(f, activity);
                                    ret.append(pageInfo[0]);
                                    ret.append("/0/0/-\t");
                                    ret.append(value2[2]);
                                    ret.append('\t');
                                    ret.append(pageInfo[1]); //progress
                                    ret.append('\t');
                                    ret.append(value2[4]);
                                    progress = pageInfo[1];
                                } else {
                                    // Other files keep only the part of field 1 before its first
                                    // slash, passed through ContentPage.normalizeKey, with the
                                    // rest set to /0/0/- and progress to 0%; e.g. a key K/12/3/x
                                    // becomes normalizeKey(K)/0/0/-.
                                    ret.append(ContentPage.normalizeKey(value2[1].split("/")[0]));
                                    ret.append("/0/0/-\t");
                                    ret.append(value2[2]);
                                    ret.append("\t0%\t");
                                    ret.append(value2[4]);
                                }
                            } else {
                                ret.append(value2[0]);
                                ret.append("\t0\t");
                                ret.append(value2[2]);
                                ret.append("\t0");
                            }
                        } else {
                            // Untouched records are copied verbatim; the label is field 3 with %
                            // appended unless it already ends in % or %), e.g. 42 becomes 42%, and
                            // it is -% when the record has no field 3.
                            ret.append(value);
                            progress = "-%";
                            if(value2.length > 3) {
                                progress = value2[3];
                                if(!progress.endsWith("%") && !progress.endsWith("%)"))
                                    progress += "%";
                            }
                        }

                        files.add(new FileEntry.FileRow(f, progress, v3));
                    }
                }

                // Saved only when something could have changed; a non-null deleteFiles or
                // shiftFiles triggers the write even if no path matched. An empty result stores
                // null rather than an empty string.
                if((deleteFiles != null || shiftFiles != null || r > 0)) {
                    if(ret.length() > 0) {
                        MainActivity.lastFiles = ret.substring(1);
                    } else
                        MainActivity.lastFiles = null;

                    final SharedPreferences.Editor editor = data_.edit();
                    MainActivity.writeSettings(editor);
                    editor.apply();
                }
            }

            // The upper byte of showProgress picks the order: 256 sorts names ascending, 512
            // descending, and anything else keeps the lastFiles order. The lower byte picks the
            // row label in the adapter.
            switch (MainActivity.showProgress & 0xff00) {
                case 512:
                    Collections.sort(files, reverseNameComparator);
                    break;
                case 256:
                    Collections.sort(files, nameComparator);
                    break;
            }

            totalCount = 0;
            totalSize = 0;
            // i is advanced by hand because bookmarks are spliced in after their file: a file at
            // index 2 with three bookmarks fills indexes 3 to 5, i jumps to 5 and the i++ below
            // moves it to 6, so inserted entries are never treated as files.
            for (int i=0;i<files.size();) {
                FileEntry fileItem = files.get(i);
                if(fileItem.getType() == 0) {
                    totalCount++;
                    File file = ((FileEntry.FileRow) fileItem).get();

                    // The row's internal flag picks the key that is read: bm-img- when set,
                    // bm-txt- otherwise.
                    if(((FileEntry.FileRow) fileItem).internal) {
                        String bmList = data_.getString("bm-img-" + file.getAbsolutePath(), null);

                        if(bmList != null) {
                            if(MainActivity.showBookmark) {
                                List<FileEntry.BookmarkEntry> bookmarks = RecentFragment.parseBookmarks(activity, file, bmList, true);
                                RecentFragment.sortBookmarks(bookmarks);
                                files.addAll(i + 1, bookmarks);
                                i += bookmarks.size();
                                totalSize += bookmarks.size();
                            } else
                                totalSize += TextSegments.countSegment(bmList, '\t');

                            // Keys consumed here are skipped by the pass below, so a recent file
                            // is not listed a second time for its bookmarks.
                            ignoreKeys.add("bm-img-" + file.getAbsolutePath());
                        }
                    } else {
                        String bmList = data_.getString("bm-txt-" + file.getAbsolutePath(), null);

                        if(bmList != null) {
                            if(MainActivity.showBookmark) {
                                List<FileEntry.BookmarkEntry> bookmarks = RecentFragment.parseBookmarks(activity, file, bmList, false);
                                RecentFragment.sortBookmarks(bookmarks);
                                files.addAll(i + 1, bookmarks);
                                i += bookmarks.size();
                                totalSize += bookmarks.size();
                            } else
                                totalSize += TextSegments.countSegment(bmList, '\t');

                            ignoreKeys.add("bm-txt-" + file.getAbsolutePath());
                        }
                    }
                }

                i++;
            }

            // Second pass: bookmark keys not consumed above belong to files outside the recent
            // list; the TreeMap orders them by key, so all bm-img- entries come before bm-txt-
            // ones, each group sorted by path.
            Map<String, ?> kv = data_.getAll();
            File f;
            TreeMap<String, String> bmList = new TreeMap<>();

            for(String k: kv.keySet()) {
                if(k.startsWith("bm-img-") || k.startsWith("bm-txt-"))
                    if(!ignoreKeys.contains(k)) {
                        bmList.put(k, data_.getString(k, null));
                    }
            }

            for(String k: bmList.keySet()) {
                // Both prefixes are seven characters long, so substring(7) leaves the path; keys
                // whose file no longer exists are skipped but stay in the preferences.
                f = new File(k.substring(7));
                if(f.exists()) {
                    totalCount++;

                    // The empty label marks these rows for onFileProcessed and onFinish; their
                    // bookmarks are appended at the end of the list.
                    files.add(new FileEntry.FileRow(f, ""));

                    if(MainActivity.showBookmark) {
                        List<FileEntry.BookmarkEntry> bookmarks = RecentFragment.parseBookmarks(activity, f, bmList.get(k), k.startsWith("bm-img-"));
                        RecentFragment.sortBookmarks(bookmarks);
                        files.addAll(bookmarks);
                        totalSize += bookmarks.size();
                    } else
                        totalSize += TextSegments.countSegment(bmList.get(k), '\t');
                }
            }
        } catch (final Exception e) {
            // Any exception, including the ClassCastException getString throws for a preference
            // value that is not a String, is reported by error mail on the UI thread; the update
            // below still runs with whatever files holds by then.
            if(activity!=null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.sendErrorMail(activity, AppUtils.stackTraceToString(e), R.string.errormail_title);
                    }
                });
        }

        // The adapter is created on the first rebuild and only notified afterwards; its field
        // initializers need activity, which is set by this point.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                visibleFiles.clear();
                visibleFiles.addAll(files);

                if(recyclerView.getAdapter() == null)
                    recyclerView.setAdapter(new RecentFilesAdapter());
                else
                    recyclerView.getAdapter().notifyDataSetChanged();

                // With rows present the status bar is refreshed; otherwise the empty view shows
                // and the status text is hidden.
                if(visibleFiles.size() > 0) {
                    noContentView.setVisibility(View.GONE);

                    updateStatusBar();
                } else {
                    noContentView.setVisibility(View.VISIBLE);
                    bottomStatusText.setVisibility(View.GONE);
                }
            }
        });
    }

    public class RecentFilesAdapter extends RecyclerView.Adapter<RecentFilesAdapter.RowViewHolder> {
        /**
         * Splits a label at its first slash into two lines and shrinks the second, e.g. 35%/120
         * becomes 35% above a smaller 120; a label with no slash or only a leading slash is
         * returned unchanged.
         */
        private CharSequence formatName(String fileName) {
            int index = fileName.indexOf('/');

            if(index > 0) {
                SpannableString ret = new SpannableString(fileName.substring(0, index) + "\n" + fileName.substring(index + 1));

                // In the joined string the newline sits at index, so the range from index + 1 to
                // the original length covers exactly the second part.
                ret.setSpan(new AbsoluteSizeSpan(textSizePx), index + 1, fileName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                return ret;
            } else {
                return fileName;
            }
        }

        /**
         * Opens a remote item, passing doAction on as the callback that opens it through
         * RecentFragment.openItem. Images are downloaded with their saved position when fileOpt2
         * bit 0x400 is set; otherwise openWithCheck gets an image flag of true for images and
         * false for other files.
         */
        private void openItem(RemoteFile data, final FileEntry item, final File file) {
            final Runnable doAction = new Runnable() {
                @Override
                public void run() {
                    RecentFragment.openItem(activity, item, file);
                }
            };

            if(AppUtils.isImageExt(AppUtils.getFileExtensionLower(data.name()))) {
                if((MainActivity.fileOpt2 & 0x400) != 0) {
                    StorageRegistry.downloadRemote(activity, data, ActivityBinder.findSavedPosition(file.getAbsolutePath(), true),
                                                        file.getParentFile(), new int[1], doAction);
                } else {
                    FilesystemFragmentV21.openWithCheck(activity, data, file, false, true, false, doAction);
                }
            } else {
                FilesystemFragmentV21.openWithCheck(activity, data, file, false, false, false, doAction);
            }
        }

        @Override
        public int getItemCount() {
            return visibleFiles.size();
        }

        @Override
        public void onBindViewHolder(final RowViewHolder holder, final int position) {
            // Guards against binding a position past the end of visibleFiles.
            if(position >= visibleFiles.size()) return;

            final FileEntry item = visibleFiles.get(position);
            final File file = item.get();
            // The read state drives the row border, every text color and the icons below.
            int readState = ReadStateManager.getReadState(file.getAbsolutePath(), true);

            ReadStateManager.setRowBorderBackground(holder.itemView, readState);

            // The tag is the position, which onResult matches when it restores focus.
            holder.itemView.setTag(position);

            // Type 0 rows are files; every other type is a bookmark line under its file.
            if(item.getType() == 0) {
                if(MainActivity.actionMode) {
                    holder.icon.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);

                    if(selectedPositions.contains(position)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }

                    // The listener captures this binding's position, so the selection always holds
                    // visibleFiles indexes.
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox chk = (CheckBox) v;

                            if(chk.isChecked()) {
                                selectedPositions.add(position);
                            } else {
                                selectedPositions.remove(position);
                            }
                        }
                    });
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                }

                holder.sizeLabel.setVisibility(View.VISIBLE);
                // Lower byte of showProgress: 2 shows the modification date as yy.MM.dd, 1 the
                // file size, and anything else the progress label split by formatName, with -%
                // when it is empty.
                if ((MainActivity.showProgress & 0xff) == 2) {
                    holder.sizeLabel.setText(dateFormat.format(new Date(file.lastModified())));
                } else if ((MainActivity.showProgress & 0xff) != 1) {
                    String progress = item.getLabel().toString();

                    if (progress.length() == 0) progress = "-%";

                    holder.sizeLabel.setText(formatName(progress));
                } else {
                    holder.sizeLabel.setText(AppUtils.formatSize(file.length()));
                }
                ReadStateManager.setTextColorForState(holder.sizeLabel, readState);

                holder.label.setVisibility(View.GONE);

                // With showPath the name and parent folder go into the path group, the folder
                // shown by its storage name when StorageRegistry finds one; otherwise only the
                // name is shown.
                if(MainActivity.showPath) {
                    holder.label2.setVisibility(View.GONE);
                    holder.group.setVisibility(View.VISIBLE);
                    holder.label3.setText(file.getName());
                    String displayPath = StorageRegistry.findStorageName((Context) activity, file.getParent());
                    if (displayPath != null) {
                        holder.fullPathLabel.setText(displayPath);
                    } else {
                        holder.fullPathLabel.setText(file.getParent());
                    }
                    ReadStateManager.setTextColorForState(holder.label3, readState);
                    ReadStateManager.setTextColorForState(holder.fullPathLabel, readState);
                } else {
                    holder.label2.setVisibility(View.VISIBLE);
                    holder.group.setVisibility(View.GONE);
                    holder.label2.setText(file.getName());
                    ReadStateManager.setTextColorForState(holder.label2, readState);
                }
                holder.bookmarkIcon.setVisibility(View.GONE);
                ReadStateManager.setFileIcon(activity, holder.icon, file.getName(), readState);
                // Skew is reset because holders are reused and a bookmark row may have set it.
                holder.label2.getPaint().setTextSkewX(0f);
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.bookmarkIcon.setVisibility(View.VISIBLE);
                holder.bookmarkIcon.setImageResource(AppUtils.getBookmarkDrawable(readState));
                holder.label.setVisibility(View.VISIBLE);
                holder.label2.setVisibility(View.VISIBLE);

                String desc = item.getLabel().toString();

                // A bookmark label is split at its first space: the head goes to label and the
                // rest to label2; with no space, or one at index 0, the whole text goes to label
                // and label2 is cleared.
                int index = desc.indexOf(' ');

                if(index > 0) {
                    holder.label.setText(desc.substring(0, index));
                    holder.label2.setText(desc.substring(index + 1));
                } else {
                    holder.label.setText(desc);
                    holder.label2.setText("");
                }
                ReadStateManager.setTextColorForState(holder.label, readState);

                // Types 1 and 3 draw the second line slanted and not bold, colored by
                // setRowTextColor with -1; other types draw it upright in the state color.
                if(item.getType() == 1 || item.getType() == 3) {
                    Paint p = holder.label2.getPaint();
                    p.setTextSkewX(-0.25f);
                    p.setFakeBoldText(false);
                    ReadStateManager.setRowTextColor(holder.label2, readState, -1);
                } else {
                    holder.label2.getPaint().setTextSkewX(0f);
                    ReadStateManager.setTextColorForState(holder.label2, readState);
                }

                holder.sizeLabel.setVisibility(View.GONE);
                holder.group.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside action mode a click opens the item after checking its storage type;
                    // inside it, only file rows toggle their checkbox and selection, and bookmark
                    // rows ignore the click.
                    if(!MainActivity.actionMode) {
                        RemoteFile data = StorageRegistry.findRemoteFile(activity, file.getAbsolutePath(), false);

                        if(data == null) {
                            Toast.makeText(activity, R.string.nofile2, Toast.LENGTH_SHORT).show();
                        } else {
                            // Types above flagCompressed take the remote checks below, and a type
                            // that matches none of them does nothing; lower types open locally
                            // when the file is readable.
                            if(data.type() > StorageConstants.flagCompressed) {
                                if(data.type() == StorageConstants.kindArchive) {
                                    AuthManager.showReauth((Activity) activity, data.getAbsolutePath(), null);
                                } else if((data.type() & StorageConstants.kindSecure) != 0) {
                                    // The entry is looked up by the third recordSeparator field of
                                    // the path, so the path needs at least three fields; with no
                                    // entry or a v2 entry the item opens, otherwise authorization
                                    // starts instead.
                                    String[] entry = DropboxHelper.findEntry(data.getAbsolutePath().split(StorageConstants.recordSeparator)[2]);

                                    if (entry == null || DropboxHelper.isV2Entry(entry[1]))
                                        openItem(data, item, file);
                                    else {
                                        DropboxHelper.startAuth(activity, data.getAbsolutePath(), null);
                                    }
                                } else if((data.type() & StorageConstants.kindWebdav) != 0 && ((data.type() & StorageConstants.flagReadOnly) != 0 || (data.type() & StorageConstants.flagSystem) != 0)) {
                                    ActivityBinder.showUnsupported(activity, activity.getString(R.string.unsupportms));
                                } else if((data.type() & StorageConstants.typeRemote) != 0) {
                                    ActivityBinder.showUnsupported(activity, "WebDAV");
                                }
                            } else {
                                if (file.canRead()) {
                                    RecentFragment.openItem(activity, item, file);
                                } else
                                    Toast.makeText(activity, R.string.nofile2, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if(item.getType() == 0) {
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());

                        if(holder.checkBox.isChecked()) {
                            selectedPositions.add(position);
                        } else {
                            selectedPositions.remove(position);
                        }
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long click runs the same storage checks without the flagCompressed
                    // threshold and returns true for each handled case; anything else gets the
                    // context menu, whose result decides whether the click is consumed.
                    RemoteFile data = StorageRegistry.findRemoteFile(activity, file.getAbsolutePath(), false);

                    if(data == null) {
                        Toast.makeText(activity, R.string.nofile2, Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    if(data.type() == StorageConstants.kindArchive) {
                        AuthManager.showReauth((Activity) activity, data.getAbsolutePath(), null);
                        return true;
                    } else if((data.type() & StorageConstants.kindSecure) != 0) {
                        String[] entry = DropboxHelper.findEntry(data.getAbsolutePath().split(StorageConstants.recordSeparator)[2]);

                        if (entry == null || DropboxHelper.isV2Entry(entry[1]))
                            RecentFragment.showContextMenu(RecentFilesFragment.this, activity, item, file, position);
                        else {
                            DropboxHelper.startAuth(activity, data.getAbsolutePath(), null);
                        }
                        return true;
                    } else if ((data.type() & StorageConstants.kindWebdav) != 0 && ((data.type() & StorageConstants.flagReadOnly) != 0 || (data.type() & StorageConstants.flagSystem) != 0)) {
                        ActivityBinder.showUnsupported(activity, activity.getString(R.string.unsupportms));
                        return true;
                    } else if ((data.type() & StorageConstants.typeRemote) != 0) {
                        ActivityBinder.showUnsupported(activity, "WebDAV");
                        return true;
                    }

                    return RecentFragment.showContextMenu(RecentFilesFragment.this, activity, item, file, position);
                }
            });
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same layout; onBindViewHolder shows or hides the views that
            // belong to each row type.
            View view = inflater.inflate(R.layout.file_row_ro, parent, false);

            TextView label = (TextView) view.findViewById(R.id.label);
            TextView label3 = (TextView) view.findViewById(R.id.label3);
            TextView label2 = (TextView) view.findViewById(R.id.label2);
            TextView sizeLabel = (TextView) view.findViewById(R.id.size);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            View group = view.findViewById(R.id.grp);
            TextView fullPathLabel = (TextView) view.findViewById(R.id.fullpath);
            fullPathLabel.setSelected(true);

            // Rows are focusable so onResult can move focus to them.
            view.setFocusable(true);

            ImageView bookmarkIcon = (ImageView) view.findViewById(R.id.bm);

            // the R.id.label3 view serves as the main name line, R.id.label2 as the one inside the path group
            RowViewHolder holder = new RowViewHolder(view, group, label, label3, label2, sizeLabel, fullPathLabel, icon, bookmarkIcon, checkBox);

            return holder;
        }

        public class RowViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            TextView label2, label3;
            View group;
            TextView sizeLabel;
            CheckBox checkBox;
            ImageView icon;
            ImageView bookmarkIcon;
            TextView fullPathLabel;

            public RowViewHolder(View itemView, View group, TextView label, TextView label2, TextView label3, TextView sizeLabel, TextView fullPathLabel, ImageView icon, ImageView bookmarkIcon, CheckBox checkBox) {
                super(itemView);

                this.group = group;
                this.label = label;
                this.label2 = label2;
                this.label3 = label3;
                this.sizeLabel = sizeLabel;
                this.fullPathLabel = fullPathLabel;
                this.icon = icon;
                this.bookmarkIcon = bookmarkIcon;
                this.checkBox = checkBox;
            }
        }

        /**
         * 10sp converted to pixels with the activity's display metrics when the adapter is
         * created; formatName uses it for the smaller second line.
         */
        int textSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10.0F, activity.getResources().getDisplayMetrics());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd");
    }

    /**
     * Clears the selection and selects position when it is 0 or more, so onCancel passes -1 to
     * clear it; does nothing before the view exists.
     */
    void selectOnly(int position) {
        if(recyclerView == null) return;

        selectedPositions.clear();

        if(position >= 0) selectedPositions.add(position);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void toggleSelectAll() {
        // Counts the file rows, the only rows that can be checked.
        int files = 0;

        for(int i = visibleFiles.size()-1; i >= 0; i--) {
            if(visibleFiles.get(i).getType() == 0) {
                files++;
            }
        }

        // If at least that many are selected the selection is cleared, otherwise every file row is
        // selected: with 4 file rows, 2 selected becomes 4 and 4 selected becomes none.
        if(selectedPositions.size() >= files) {//select none
            selectedPositions.clear();
        } else {
            for(int i = 0; i < visibleFiles.size(); i++) {
                if(visibleFiles.get(i).getType() == 0) {
                    selectedPositions.add(i);
                }
            }
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void updateStatusBar() {
        // The status line shows only with rows present and fileOpt bit 0x10000000 set; {0} takes
        // totalCount and {1} totalSize.
        if(visibleFiles.size() > 0 && (MainActivity.fileOpt & 0x10000000) != 0) {
            bottomStatusText.setVisibility(View.VISIBLE);
            bottomStatusText.setText(activity.getString(R.string.statusf2).replace("{0}", String.valueOf(totalCount)).replace("{1}", String.valueOf(totalSize)));
        } else {
            bottomStatusText.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the normal toolbar and clears the selection; the floating menu returns only when
     * fileOpt2 bit 8 is clear and MainActivity.expand is 1. MainActivity.actionMode is left for
     * the caller to reset.
     */
    @Override
    public void onCancel() {
        showPathView.setVisibility(View.VISIBLE);
        showBookmarkView.setVisibility(View.VISIBLE);
        showRateView.setVisibility(View.VISIBLE);
        sortView.setVisibility(View.VISIBLE);
        checkAllView.setVisibility(View.GONE);
        deleteFileView.setVisibility(View.GONE);
        rewindAllView.setVisibility(View.GONE);
        excludeAllButton.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);

        selectOnly(-1);

        if((MainActivity.fileOpt2 & 8) == 0 && MainActivity.expand == 1)
            activity.fabMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinish() {
        // Rewind action: of the selected rows only those with a non-empty label, the recent
        // entries, are collected, so bookmark-only files are left out.
        final List<FileEntry> files = getSelectedFiles();

        if(files.size() == 0) {
            Toast.makeText(activity, R.string.selectfile3, Toast.LENGTH_SHORT).show();
        } else {
            final List<File> list = new ArrayList<>();
            String message;

            for(FileEntry f: files) {
                if(f.getLabel().length() != 0)
                    list.add(f.get());
            }

            // An empty result shows notreadfile; one file puts its name in the message, several
            // put their count into {0}. The list goes to RewindConfirmDialog, which later rebuilds
            // with these files as shiftFiles.
            if(list.size() == 0)
                Toast.makeText(activity, R.string.notreadfile, Toast.LENGTH_SHORT).show();
            else {
                if(list.size() == 1)
                    message = activity.getString(R.string.returnfirst_desc) + "\n\n" + list.get(0).getName();
                else
                    message = activity.getString(R.string.rewindall2).replace("{0}", String.valueOf(list.size()));

                new RewindConfirmDialog(this, activity, activity.getString(R.string.rewindall),
                        AppUtils.formatParagraphs(message), list).getIndex();
            }
        }
    }

    /**
     * Maps selected positions to entries of visibleFiles; the order follows HashSet iteration, not
     * the list order.
     */
    ArrayList<FileEntry> getSelectedFiles() {
        final ArrayList<FileEntry> files = new ArrayList<FileEntry>();

        for(int i: selectedPositions) {
            files.add(visibleFiles.get(i));
        }

        return files;
    }

    @Override
    public void onError() { //exclude
        // The button text set in updateLayoutMode tells trim from exclude: trim runs in the
        // background behind a waiting dialog that is dismissed once showTrimListDialog returns,
        // while exclude goes straight to its confirmation.
        if(excludeAllButton.getText().toString().equals(activity.getString(R.string.trimlist))) {
            AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    AppUtils.executeAsync(new Runnable() {
                        public void run() {
                            RecentFragment.showTrimListDialog(RecentFilesFragment.this, getSelectedFiles(), activity);
                            AppUtils.dismissSafely(dialog);
                        }
                    }, activity);
                }
            });
        } else
            RecentFragment.confirmExcludeList(this, activity, getSelectedFiles());
    }

    @Override
    public void onRetry() { //delete file
        // Delete action: an empty selection only shows a toast; otherwise
        // RecentFragment.confirmDeleteFiles takes the selected entries.
        List<FileEntry> files = getSelectedFiles();

        if(files.size() == 0) {
            Toast.makeText(activity, R.string.selectfile3, Toast.LENGTH_SHORT).show();
        } else
            RecentFragment.confirmDeleteFiles(this, activity, files);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity and throws ClassCastException otherwise.
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inflater = inflater;
        activity = (MainActivity) getActivity();

        View rootView = inflater.inflate(R.layout.recentopen_fragment, container, false);
        currentPathText = (TextView) rootView.findViewById(R.id.currpath_name2);
        currentPathText.setFocusable(false);
        bottomStatusText = (TextView) rootView.findViewById(R.id.bottomstatus);

        // {0} in the header text is replaced by ImageViewActivity.getMaxPageMerge; onResume
        // repeats this so a changed value shows.
        currentPathText.setText(activity.getText(R.string.recent_desc).toString().replace("{0}", String.valueOf(ImageViewActivity.getMaxPageMerge())));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new FilesystemFragmentV21.MyLinearLayoutManager(activity));
        // The vertical scrollbar shows only above SDK 18 with fileOpt2 bit 0x100 set.
        if(Build.VERSION.SDK_INT <= 18 || (MainActivity.fileOpt2 & 0x100) == 0)
            recyclerView.setVerticalScrollBarEnabled(false);
        else
            recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setLongClickable(true);

        showPathView = rootView.findViewById(R.id.showpath);
        showBookmarkView = rootView.findViewById(R.id.showbookmark);
        showRateView = rootView.findViewById(R.id.showrate);
        sortView = rootView.findViewById(R.id.sort);
        checkAllView = rootView.findViewById(R.id.checkall);
        deleteFileView = rootView.findViewById(R.id.deletefile);
        rewindAllView = rootView.findViewById(R.id.rewindall);
        excludeAllButton = (Button) rootView.findViewById(R.id.excludeall);
        cancelView = rootView.findViewById(R.id.cnl);

        // The rate button names the label mode: 1 for size, 2 for modification date; other values
        // keep the layout's text.
        switch (MainActivity.showProgress & 0xff) {
            case 1:
                ((Button)showRateView).setText(R.string.showsize);
                break;
            case 2:
                ((Button)showRateView).setText(R.string.moddate);
                break;
        }

        noContentView = rootView.findViewById(R.id.nocontent);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        currentPathText.setText(activity.getText(R.string.recent_desc).toString().replace("{0}", String.valueOf(ImageViewActivity.getMaxPageMerge())));

        // Each resume rebuilds the list; with no deletions or shifts it is saved back only if
        // files that no longer exist were dropped.
        onFilesChanged(null, null);
    }
}
