/*
 * Shows the recent-files list as a ListView of file rows, each optionally followed by its bookmark
 * rows, and runs the per-item actions on it: rewind to start, exclude from the list, trim missing
 * files, delete, and name or delete a bookmark. onFilesChangedWithPrefs rebuilds allItems from the
 * newline-separated MainActivity.lastFiles records plus the bm-img-/bm-txt- preference entries,
 * writing lastFiles back when files are dropped or reset. It then copies allItems into
 * visibleItems on the UI thread, and visibleItems backs RecentAdapter. Selection mode is driven by
 * the static MainActivity.actionMode flag and the selectedPositions set; setModeVisibility enters
 * it and onCancel leaves it. The static helpers take a FileTaskListener, so their confirmation
 * dialogs call back onFilesChanged or onFilesChangedWithPrefs to reload the list when they finish.
 */
package my.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import base.util.text.StringCounter;
import my.dropbox.FileFilter2;
import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;

import neo.maruglobal.R;

/**
 * Implements FileTaskListener so the static action helpers and the separate dialog classes can
 * call back into this fragment to reload the list or restore the toolbar.
 */
public class RecentFragment extends Fragment implements FileTaskListener {
  MainActivity activity;
  private ListView listView;
  LayoutInflater inflater;

  View checkAllView;
  View rateView, showPathView, bookmarkView, sortView;
  View deleteFileView;
  Button excludeAllButton;
  View rewindAllView;
  View cancelView;
  TextView currentPathView;
  /**
   * Positions in visibleItems, not item identities, that are checked in selection mode. They only
   * stay meaningful for the list they were taken from, which is why onFilesChangedWithPrefs ends
   * selection mode (onCancel clears this set) before rebuilding.
   */
  HashSet<Integer> selectedPositions = new HashSet<Integer>();
  View noContentView;
  TextView statusView;
  /**
   * Status bar counts. fileCount counts file rows, including rows for bookmarked files not in the
   * recent list. lineCount counts bookmarks: parsed entries when bookmarks are shown, otherwise
   * tab characters in each stored value.
   */
  int lineCount, fileCount;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.inflater = inflater;
    activity = (MainActivity) getActivity();

    View rootView = inflater.inflate(R.layout.recentopen_fragment, container, false);

    currentPathView = (TextView) rootView.findViewById(R.id.currpath_name2);
    currentPathView.setFocusable(false);
    statusView = (TextView) rootView.findViewById(R.id.bottomstatus);
    // The {0} placeholder of the description takes ImageViewActivity.getMaxPageMerge(); onResume
    // repeats this so a changed value shows after returning.
    currentPathView.setText(activity.getText(R.string.recent_desc).toString().replace("{0}", String.valueOf(ImageViewActivity.getMaxPageMerge())));
    listView = (ListView) rootView.findViewById(R.id.list);
    // When the second byte of showLast equals 1, a 1dp dark grey divider replaces the layout's
    // divider.
    if ((MainActivity.showLast & 0xFF00) == 0x100) {
      listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.color_dark_grey2)));
      listView.setDividerHeight(AppUtils.dpToPx(activity, 1.0f));
    }
    // The vertical scrollbar appears only above SDK 18 and only when bit 0x100 of fileOpt2 is set.
    if (Build.VERSION.SDK_INT > 18 && (MainActivity.fileOpt2 & 0x100) != 0) {
      listView.setVerticalScrollBarEnabled(true);
    } else {
      listView.setVerticalScrollBarEnabled(false);
    }
    listView.setHorizontalScrollBarEnabled(false);

    listView.setLongClickable(true);
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View mview, int i, long l) {
        // The row's file goes to showContextMenu along with its position. That position later
        // becomes the first selection if a multi-select action starts. A false return leaves the
        // long press unconsumed.
        FileEntry ritem = (FileEntry) adapterView.getItemAtPosition(i);
        return showContextMenu(RecentFragment.this, activity, ritem, ritem.get(), i);
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View mview, int i, long l) {
        FileEntry ritem;

        final ViewHolder vh;
        // Outside selection mode, a tap opens the file if it can be read and otherwise shows a
        // toast. In selection mode, a tap toggles the checkbox only for file rows (type 0), so
        // bookmark rows never enter selectedPositions.
        if (!MainActivity.actionMode) {
          ritem = (FileEntry) adapterView.getItemAtPosition(i);
          File lf = ritem.get();
          if (lf.canRead()) {
            openItem(activity, ritem, lf);
          } else {
            Toast.makeText(activity, R.string.nofile2, Toast.LENGTH_SHORT).show();
          }
          return;
        } else {
          vh = (ViewHolder) mview.getTag();
          ritem = (FileEntry) adapterView.getItemAtPosition(i);
          // The holder can be null if the row was never bound through getView's holder path, so it
          // is checked before the checkbox is touched.
          if (vh != null && vh.checkBox != null && ritem.getType() == 0) {
            vh.checkBox.setChecked(!vh.checkBox.isChecked());
            if (vh.checkBox.isChecked()) {
              selectedPositions.add(i);
            } else {
              selectedPositions.remove(i);
            }
          }
        }
      }
    });

    showPathView = rootView.findViewById(R.id.showpath);
    bookmarkView = rootView.findViewById(R.id.showbookmark);
    rateView = rootView.findViewById(R.id.showrate);
    sortView = rootView.findViewById(R.id.sort);
    checkAllView = rootView.findViewById(R.id.checkall);
    deleteFileView = rootView.findViewById(R.id.deletefile);
    rewindAllView = rootView.findViewById(R.id.rewindall);
    excludeAllButton = (Button) rootView.findViewById(R.id.excludeall);
    cancelView = rootView.findViewById(R.id.cnl);

    // The low byte of showProgress picks the info column. 1 labels the button for size and 2 for
    // modification date; getView reads the same byte to choose between size text and date text.
    if ((MainActivity.showProgress & 0xff) == 1) {
      ((Button) rateView).setText(R.string.showsize);
    } else if ((MainActivity.showProgress & 0xff) == 2) {
      ((Button) rateView).setText(R.string.moddate);
    }

    noContentView = rootView.findViewById(R.id.nocontent);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    currentPathView.setText(activity.getText(R.string.recent_desc).toString().replace("{0}", String.valueOf(ImageViewActivity.getMaxPageMerge())));
    // Every resume reloads the list with no trashed or reset files, so changes made to lastFiles
    // or bookmark preferences elsewhere appear. It also ends any selection mode still active.
    onFilesChanged(null, null);
  }

  /**
   * Holds a row's child views in the row's tag so that a recycled row skips findViewById. getView
   * fills it, and the item click handler reads its checkbox.
   */
  static class ViewHolder {
    TextView fullPathView;
    TextView labelView;
    TextView labelView3;
    TextView sizeView;
    View groupView;
    TextView label2View;
    ImageView iconView;
    ImageView bookmarkIconView;
    CheckBox checkBox;
    public ViewHolder(TextView labelView, TextView labelView3, TextView sizeView, ImageView iconView, View groupView, TextView label2View, TextView fullPathView, ImageView bookmarkIconView, CheckBox checkBox) {
      this.fullPathView = fullPathView;
      this.labelView = labelView;
      this.labelView3 = labelView3;
      this.sizeView = sizeView;
      this.groupView = groupView;
      this.label2View = label2View;
      this.iconView = iconView;
      this.bookmarkIconView = bookmarkIconView;
      this.checkBox = checkBox;
    }
  }

  /**
   * Array adapter over visibleItems itself, so notifyDataSetChanged after visibleItems is refilled
   * is enough to refresh the list. One row layout serves both file rows and bookmark rows.
   */
  public class RecentAdapter extends ArrayAdapter<FileEntry> {
    /**
     * Date format for the modification-date column; SimpleDateFormat is not thread-safe, and this
     * one is used only from getView.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd");

    public RecentAdapter() {
      super(RecentFragment.this.activity, R.layout.file_row_ro, visibleItems);
      float newSize = 10;
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, newSize, RecentFragment.this.activity.getResources().getDisplayMetrics());
    }

    /**
     * Binds one of two row kinds onto a possibly recycled view. Type 0 file rows show an icon or
     * checkbox, size or date, and the name with an optional parent path. Every other type is a
     * bookmark row. Each branch sets the visibility of every child it depends on, because a row
     * may previously have shown the other kind.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      final View row;
      TextView labelView;
      TextView labelView3;
      CheckBox checkBox;
      TextView label2View;
      TextView sizeView, fullPathView;
      ImageView iconView;
      ImageView bookmarkIconView;
      View groupView;

      if (convertView == null) {
        row = inflater.inflate(R.layout.file_row_ro, parent, false);
        labelView = (TextView) row.findViewById(R.id.label);
        labelView3 = (TextView) row.findViewById(R.id.label3);
        label2View = (TextView) row.findViewById(R.id.label2);
        sizeView = (TextView) row.findViewById(R.id.size);
        checkBox = (CheckBox) row.findViewById(R.id.chk);
        iconView = (ImageView) row.findViewById(R.id.icon);
        groupView = row.findViewById(R.id.grp);
        fullPathView = (TextView) row.findViewById(R.id.fullpath);
        fullPathView.setSelected(true);
        bookmarkIconView = (ImageView) row.findViewById(R.id.bm);
        row.setTag(new ViewHolder(labelView, labelView3, sizeView, iconView, groupView, label2View, fullPathView, bookmarkIconView, checkBox));

      } else {
        row = convertView;
        ViewHolder viewHolder = (ViewHolder) row.getTag();

        labelView = viewHolder.labelView;
        labelView3 = viewHolder.labelView3;
        label2View = viewHolder.label2View;
        sizeView = viewHolder.sizeView;
        checkBox = viewHolder.checkBox;
        iconView = viewHolder.iconView;
        groupView = viewHolder.groupView;
        fullPathView = viewHolder.fullPathView;
        bookmarkIconView = viewHolder.bookmarkIconView;
      }

      // A position past the end of visibleItems returns the row without binding it.
      if(position >= visibleItems.size()) return row;
      FileEntry ritem = visibleItems.get(position);
      File fi = ritem.get();
      String key = fi.getAbsolutePath();
      // The read state, looked up by absolute path, drives the background, the text colours and
      // the icon for both row kinds.
      int state = ReadStateManager.getReadState(key, true);
      ReadStateManager.setRowBackground(row, state);
        if(ritem.getType() == 0) {
          // In selection mode the checkbox replaces the icon, and its checked state is restored
          // from selectedPositions because recycled checkboxes keep their old state.
          if (MainActivity.actionMode) {
            iconView.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            if (selectedPositions.contains(position)) {
              checkBox.setChecked(true);
            } else {
              checkBox.setChecked(false);
            }
            // A new listener is set on each bind so it captures this position; a recycled checkbox
            // therefore updates the entry for the row it now shows.
            checkBox.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                  selectedPositions.add(position);
                } else {
                  selectedPositions.remove(position);
                }
              }
            });

          } else {
            iconView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
          }

          sizeView.setVisibility(View.VISIBLE);
          if ((MainActivity.showProgress & 0xFF) == 2) {
            sizeView.setText(dateFormat.format(new Date(fi.lastModified())));
          } else {
            sizeView.setText(AppUtils.formatSize(fi.length()));
          }
          ReadStateManager.setTextColorForState(sizeView, state);

          labelView.setVisibility(View.GONE);
          // With showPath on, the name and parent line replace the single name line. The parent
          // line shows a storage name from StorageRegistry when one is found, otherwise the raw
          // parent path.
          if (MainActivity.showPath) {
            labelView3.setVisibility(View.GONE);
            groupView.setVisibility(View.VISIBLE);
            label2View.setText(fi.getName());
            String sn = StorageRegistry.findStorageName(activity, fi.getParent());
            fullPathView.setText(sn == null ? fi.getParent() : sn);
            ReadStateManager.setTextColorForState(label2View, state);
            ReadStateManager.setTextColorForState(fullPathView, state);
          } else {
            labelView3.setVisibility(View.VISIBLE);
            groupView.setVisibility(View.GONE);
            labelView3.setText(fi.getName());
            ReadStateManager.setTextColorForState(labelView3, state);
          }

          bookmarkIconView.setVisibility(View.GONE);
          ReadStateManager.setFileIcon(RecentFragment.this.activity, iconView, fi.getName(), state);

          // Clears any italic skew that a type 1 or 3 bookmark row left on this recycled
          // TextView's paint.
          labelView3.getPaint().setTextSkewX(0);

      } else {

          iconView.setVisibility(View.GONE);
          bookmarkIconView.setVisibility(View.VISIBLE);
          bookmarkIconView.setImageResource(AppUtils.getBookmarkDrawable(state));

          labelView.setVisibility(View.VISIBLE);
          labelView3.setVisibility(View.VISIBLE);
          // The label is split at its first space. "12 some text" puts "12" in labelView and "some
          // text" in labelView3. A label with no space, or with a space at index 0, goes whole
          // into labelView and labelView3 is left empty.
          String newLabel = ritem.getLabel().toString();
          int i = newLabel.indexOf(' ');
          if (i > 0) {
            labelView.setText(newLabel.substring(0, i));
            newLabel = newLabel.substring(i + 1);
          } else {
            labelView.setText(newLabel);
            newLabel = "";
          }
          labelView3.setText(newLabel);
          ReadStateManager.setTextColorForState(labelView, state);

          // Types 1 and 3, the ones the context menu offers to name, draw their text skewed and
          // based on white; types 2 and 4 draw it upright in the state colour.
          if (ritem.getType() == 1 || ritem.getType() == 3) {
            Paint paint = labelView3.getPaint();
            paint.setTextSkewX(-0.25f);
            paint.setFakeBoldText(false);
            ReadStateManager.setRowTextColor(labelView3, state, Color.WHITE);
          } else {
            labelView3.getPaint().setTextSkewX(0);
            ReadStateManager.setTextColorForState(labelView3, state);
          }

          sizeView.setVisibility(View.GONE);
          groupView.setVisibility(View.GONE);
          checkBox.setVisibility(View.GONE);
        }

      return row;
    }

  }

  // type: 0 rewind, 1 exclude, 2 trim list, 3 delete
  void setModeVisibility(int index, int type) {
    // Switches the toolbar into selection mode. The normal buttons hide, select-all and cancel
    // show, and the action button for the type shows. selectOnly(index) then makes the
    // long-pressed row the only selection.
    showPathView.setVisibility(View.GONE);
    bookmarkView.setVisibility(View.GONE);
    rateView.setVisibility(View.GONE);
    sortView.setVisibility(View.GONE);
    checkAllView.setVisibility(View.VISIBLE);
    if (type == 3) {
      deleteFileView.setVisibility(View.VISIBLE);
      excludeAllButton.setVisibility(View.GONE);
      rewindAllView.setVisibility(View.GONE);
    } else if (type == 1 || type == 2) {
      deleteFileView.setVisibility(View.GONE);
      excludeAllButton.setVisibility(View.VISIBLE);
      // Exclude and trim share one button, and its text is the only record of which one is
      // pending: onError compares it with the trimlist string.
      excludeAllButton.setText(type == 2 ? R.string.trimlist : R.string.excludeall);
      rewindAllView.setVisibility(View.GONE);
    } else {
      deleteFileView.setVisibility(View.GONE);
      excludeAllButton.setVisibility(View.GONE);
      rewindAllView.setVisibility(View.VISIBLE);
    }
    cancelView.setVisibility(View.VISIBLE);
    selectOnly(index);
  }

  /**
   * Opens a row through openFileWith, choosing the position argument and flags by the row's type
   * and tag.
   */
  static void openItem(MainActivity activity, FileEntry ritem, File lf) {
    int type = ritem.getType();
    String pn;
    boolean nt, ret;
    int ftype, mode;
    // Type 0 file rows: a "T" tag opens with mode 2, any other tag opens with mode 1. Both pass no
    // position and true for the last argument.
    if(type != 1 && type != 2 && type != 3 && type != 4) {
      if(!"T".equals(ritem.getTag())) {
        activity.openFileWith(lf, null, true, false, MainActivity.getFileType(lf.getName()), 1, true);
        return;
      }
      pn = null;
      nt = true;
      ftype = MainActivity.getFileType(lf.getName());
      mode = 2;
      ret = true;
    } else {
      // Types 3 and 4, the text bookmarks, pass their whole tag as the position with mode 2.
      if(type != 1 && type != 2) {
        activity.openFileWith(lf, ritem.getTag(), true, false, MainActivity.getFileType(lf.getName()), 2, false);
        return;
      }
      String tag = ritem.getTag();
      // For image bookmarks (types 1 and 2), the part after the first comma is split at ':' and
      // the page is made zero-based. "name,5:1" gives "4:1", and "name,5" gives "4". A tag without
      // a comma is parsed whole, since indexOf returns -1 and the substring starts at 0.
      String[] sarr = tag.substring(tag.indexOf(',') + 1).split(":");
      if (sarr.length > 1) {
        activity.openFileWith(lf, (Integer.parseInt(sarr[0]) - 1) + ":" + sarr[1], false, false, MainActivity.getFileType(lf.getName()), 1, false);
        return;
      }
      pn = String.valueOf(Integer.parseInt(sarr[0]) - 1);
      nt = false;
      ftype = MainActivity.getFileType(lf.getName());
      mode = 1;
      ret = false;
    }
    activity.openFileWith(lf, pn, nt, false, ftype, mode, ret);
  }

  /**
   * Named bookmarks first, sorted by name, then the unnamed ones sorted by position. sortBookmarks
   * uses this order when the third byte of showProgress is 0x20000.
   */
  final static Comparator<FileEntry> byFileOrder = new Comparator<FileEntry>() {
    public int compare(FileEntry x1, FileEntry x2) {
      return compareItems(x1, x2, 1);
    }
  };

  /**
   * mul scales every result, so 1 gives this order and -1 would reverse it. Types 2 and 4 are
   * named: they compare by the label text after its first word, with ties broken by
   * compareEntries, and always sort before other types. A parsed list holds only image entries or
   * only text entries, so the type of i1 alone selects compareLines or compareEntries for the
   * unnamed ones.
   */
  static int compareItems(FileEntry i1, FileEntry i2, int mul) {
    int t1 = i1.getType();
    int t2 = i2.getType();
    if((t1 == 2 || t1 == 4) && (t2 == 2 || t2 == 4)) {
      String s1, s2;
      s1 = stripFirstWord(i1.getLabel().toString());
      s2 = stripFirstWord(i2.getLabel().toString());
      int r = AppUtils.compareNames(s1, s2) * mul;
      if(r != 0) return r;

      return compareEntries((FileEntry.BookmarkEntry)i1, (FileEntry.BookmarkEntry)i2) * mul;
    }

    if(t1 == 2 || t1 == 4) return -1 * mul;
    if(t2 == 2 || t2 == 4) return 1 * mul;

    if(t1 == 1) {
      return compareLines(i1, i2) * mul;
    } else {
      return compareEntries((FileEntry.BookmarkEntry)i1, (FileEntry.BookmarkEntry)i2) * mul;
    }
  }

  /**
   * Compares two bookmark tags by position. Each tag drops any prefix up to the record separator,
   * then takes the part after the first comma and splits it at ':' into page and part, with the
   * part defaulting to 0. "a,12:1" against "b,12:0" has equal pages and returns 1 - 0 = 1.
   */
  static int compareLines(FileEntry i1, FileEntry i2) {
    int a1, a2, b1, b2;
    String s = i1.getTag();
    int sp = s.indexOf(TextPageView.recordSeparator);
    if(sp > 0) s = s.substring(sp + 1);
    String[] sarr = s.substring(s.indexOf(',') + 1).split(":");
    a1 = Integer.parseInt(sarr[0]);
    if(sarr.length > 1) b1 = Integer.parseInt(sarr[1]);
    else b1 = 0;

    s = i2.getTag();
    sp = s.indexOf(TextPageView.recordSeparator);
    if(sp > 0) s = s.substring(sp + 1);
    sarr = s.substring(s.indexOf(',') + 1).split(":");
    a2 = Integer.parseInt(sarr[0]);
    if(sarr.length > 1) b2 = Integer.parseInt(sarr[1]);
    else b2 = 0;

    if(a1 > a2) return 1;
    else if(a1 < a2) return -1;
    return b1 - b2;
  }

  /**
   * Orders bookmarks by position only; sortBookmarks uses it for third byte 0x10000. Types other
   * than 1 and 2 go to compareEntries and 1 and 2 go to compareLines, keyed on the first entry's
   * type as in compareItems.
   */
  final static Comparator<FileEntry> byEntryOrder = new Comparator<FileEntry>() {
    public int compare(FileEntry x1, FileEntry x2) {
      int t1 = x1.getType();
      if(t1 != 1 && t1 != 2) {
        return compareEntries((FileEntry.BookmarkEntry)x1, (FileEntry.BookmarkEntry)x2);
      } else {
        return compareLines(x1, x2);
      }
    }
  };

  /**
   * "12 chapter" gives "chapter". A string with no space, or with a space at index 0, gives "", so
   * such labels compare equal in compareItems and fall through to compareEntries.
   */
  static String stripFirstWord(String s) {
    int i = s.indexOf(' ');
    if(i > 0) return s.substring(i + 1);
    else return "";
  }

  /**
   * Entries without extra come first. Two entries with extra compare by it, and ties go on to the
   * numbers at the start of the label. A label starting "12,3 ..." yields {12, 3}; "12 ..." yields
   * {12, 0}. Unparseable numbers stay 0.
   */
  static int compareEntries(FileEntry.BookmarkEntry pi1, FileEntry.BookmarkEntry pi2) {
    if((pi1.extra == null) && (pi2.extra != null)) return -1;
    else if((pi1.extra != null) && (pi2.extra == null)) return 1;
    else if((pi1.extra != null) && (pi2.extra != null)) {
      int r = AppUtils.compareNames(pi1.extra, pi2.extra);
      if(r != 0) return r;
    }

    int[] ia1 = new int[2];
    int[] ia2 = new int[2];

    parseLineNumbers(pi1.getLabel().toString(), ia1);
    parseLineNumbers(pi2.getLabel().toString(), ia2);

    if(ia1[0] > ia2[0]) return 1;
    else if(ia1[0] < ia2[0]) return -1;
    return ia1[1] - ia2[1];
  }

  /**
   * Splits a stored bookmark value at tabs into entries. Each record is "[extra<sep>]name,pos" and
   * the name is optional. When there is no comma, or the comma is at index 0, name stays null and
   * pos is the record after any comma. The record itself is the third constructor argument;
   * compareLines and the rename path parse getTag() in this same format.
   */
  static List<FileEntry.BookmarkEntry> parseBookmarks(Activity activity, File file, String value, boolean image) {
    ArrayList list = new ArrayList<FileEntry.BookmarkEntry>();
    for(String rec : value.split("\t")) {
      int sp = rec.indexOf(TextPageView.recordSeparator);
      String name = null;
      String rest;
      String extra;
      if(sp > 0) {
        extra = rec.substring(0, sp);
        rest = rec.substring(sp + 1);
      } else {
        extra = null;
        rest = rec;
      }
      int comma = rest.indexOf(',');
      if(comma > 0) name = rest.substring(0, comma);
      String pos = rest.substring(comma + 1);
      FileEntry.BookmarkEntry item;
      // Image positions are "page[:part]". The label starts with the ordinal of the page, then
      // partLabel's text for a part, then " name" when named. Unnamed records use the
      // three-argument constructor without extra.
      if(image) {
        String[] sarr = pos.split(":");
        int page = Integer.parseInt(sarr[0]);
        if(name == null) {
          if(sarr.length > 1) {
            String half = ImageViewView.partLabel(Integer.parseInt(sarr[1]));
            list.add(new FileEntry.BookmarkEntry(file, AppUtils.getOrdinal(activity, page) + half, rec));
            continue;
          }
          list.add(new FileEntry.BookmarkEntry(file, AppUtils.getOrdinal(activity, page), rec));
          continue;
        }
        if(sarr.length > 1) {
          String half = ImageViewView.partLabel(Integer.parseInt(sarr[1]));
          item = new FileEntry.BookmarkEntry(file, AppUtils.getOrdinal(activity, page) + half + " " + name, rec, 2, extra);
        } else {
          item = new FileEntry.BookmarkEntry(file, AppUtils.getOrdinal(activity, page) + " " + name, rec, 2, extra);
        }
      } else if(name == null) {
        // An unnamed text record needs a space after index 0 in pos, or it is skipped. Its label
        // is pos itself; a named one keeps the first word of pos and appends " name".
        if(pos.indexOf(' ') <= 0) continue;
        item = new FileEntry.BookmarkEntry(file, pos, rec, 3, extra);
      } else {
        item = new FileEntry.BookmarkEntry(file, pos.substring(0, pos.indexOf(' ')) + " " + name, rec, 4, extra);
      }
      list.add(item);
    }
    return list;
  }

  static void sortBookmarks(List<FileEntry.BookmarkEntry> list) {
    // The third byte of showProgress selects the bookmark order; any other value keeps the stored
    // order.
    switch(MainActivity.showProgress & 0xFF0000) {
      case 0x10000:
        Collections.sort(list, byEntryOrder);
        break;
      case 0x20000:
        Collections.sort(list, byFileOrder);
        break;
    }
  }

  /**
   * Asks before deleting one bookmark. Types 1 and 2 use the image key and the others use the text
   * key. The message splits the label at its first space into a line number and a name (types 2
   * and 4) or content (type 3); type 1 shows the whole label as the line number.
   */
  static void confirmDeleteBookmark(final Activity activity, final FileEntry ritem, File f, int type, final Runnable done) {
    String label = ritem.getLabel().toString();
    String msg;
    final String key;
    if(type != 1 && type != 2) {
      key = "bm-txt-" + f.getAbsolutePath();
      int i = label.indexOf(' ');
      StringBuilder sb = new StringBuilder();
      sb.append(activity.getString(R.string.delbookmark)).append("\n\n").append(activity.getString(R.string.lineno)).append(" ").append(label.substring(0, i)).append("\n");
      if(type == 4) {
        sb.append(activity.getString(R.string.bookmarkn)).append(":");
      } else {
        sb.append(activity.getString(R.string.content)).append(" ");
      }
      msg = sb.append(label.substring(i + 1)).toString();
    } else {
      key = "bm-img-" + f.getAbsolutePath();
      if(type == 2) {
        int i = label.indexOf(' ');
        msg = activity.getString(R.string.delbookmark) + "\n\n" + activity.getString(R.string.lineno) + " "
            + label.substring(0, i) + "\n" + activity.getString(R.string.bookmarkn) + ":" + label.substring(i + 1);
      } else {
        msg = activity.getString(R.string.delbookmark) + "\n\n" + activity.getString(R.string.lineno) + " " + label;
      }
    }
    new ShowAgainDialog(activity, activity.getString(R.string.bookmark), AppUtils.formatParagraphs(msg)) {
      @Override
      public void getCurrentPath() {
        // The entry's tag is removed from the stored tab list under that key, and done then
        // reloads the caller's list.
        AppUtils.removeFromPrefList(activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE), key, ritem.getTag());
        done.run();
      }
    }.getIndex();
  }

  /**
   * Opens a name dialog for one bookmark, prefilled with its current name for types 2 and 4. A
   * confirmed name rewrites the record in the stored list, and the callback is then told.
   */
  static void showAddBookmark(final Activity activity, final FileEntry ritem, File f, final int type, String title, final NameCallback callback) {
    String label = ritem.getLabel().toString();
    String key;
    String msg;
    if(type != 1 && type != 2) {
      key = "bm-txt-" + f.getAbsolutePath();
      int i = label.indexOf(' ');
      if(type != 4) {
        msg = activity.getString(R.string.addname2bm_desc) + "\n\n" + activity.getString(R.string.lineno) + " "
            + label.substring(0, i) + "\n" + activity.getString(R.string.content) + " " + label.substring(i + 1);
      } else {
        msg = activity.getString(R.string.addname2bm_desc) + "\n\n" + activity.getString(R.string.lineno) + " "
            + label.substring(0, i) + "\n" + activity.getString(R.string.bookmarkn) + ":" + label.substring(i + 1);
      }
    } else {
      key = "bm-img-" + f.getAbsolutePath();
      if(type != 2) {
        msg = activity.getString(R.string.addname2bm_desc) + "\n\n" + activity.getString(R.string.lineno) + " " + label;
      } else {
        int i = label.indexOf(' ');
        msg = activity.getString(R.string.addname2bm_desc) + "\n\n" + activity.getString(R.string.lineno) + " "
            + label.substring(0, i) + "\n" + activity.getString(R.string.bookmarkn) + ":" + label.substring(i + 1);
      }
    }
    final String prefKey = key;
    // saved is the stored list as it was when the dialog opened; the duplicate-name check in the
    // validator reads this snapshot.
    final SharedPreferences sp = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    final String saved = sp.getString(prefKey, null);
    final String tag = ritem.getTag();
    RenameDialog dlg = new RenameDialog(activity, title, AppUtils.formatParagraphs(msg), null) {
      @Override
      public void onNameResult(String name) {
        String rec;
        // The new record keeps everything except the name. For text with a separator,
        // "ex<sep>old,12 text" becomes "ex<sep>new,12 text". Without a separator, and for images,
        // "old,5:1" becomes "new,5:1".
        if(type != 1 && type != 2) {
          int rs = tag.indexOf(TextPageView.recordSeparator);
          if(rs > 0) {
            rec = tag.substring(0, rs + 1) + name + tag.substring(tag.indexOf(',', rs));
          } else {
            rec = name + tag.substring(tag.indexOf(','));
          }
        } else {
          rec = name + tag.substring(tag.indexOf(','));
        }
        // The old tag is replaced by the new record in place, so the bookmark keeps its position
        // in the stored list.
        AppUtils.replaceInPrefList(sp, prefKey, ritem.getTag(), rec);
        callback.onNameSet(name);
      }
    };
    String current;
    // Type 2 prefills the text before the first comma. Type 4 prefills the text between the
    // separator and the next comma, or before the first comma when there is no separator. Unnamed
    // types start empty.
    if(type == 2) {
      current = tag.substring(0, tag.indexOf(','));
    } else if(type == 4) {
      int rs = tag.indexOf(TextPageView.recordSeparator);
      if(rs > 0) {
        current = tag.substring(rs + 1, tag.indexOf(',', rs));
      } else {
        current = tag.substring(0, tag.indexOf(','));
      }
    } else {
      current = null;
    }
    dlg.showNameField(current);
    dlg.setValidator(new RenameDialog.NameValidator() {
      @Override
      public boolean validate(TextView view, String name) {
        // With no stored list, or a null name, any name passes. A name containing a space fails
        // with invalidname5.
        if(saved != null && name != null) {
          int err;
          if(name.indexOf(' ') < 0) {
            // a name already used by another bookmark of this file is rejected
            for(String rec : saved.split("\t")) {
              String n = rec.substring(0, rec.indexOf(','));
              int rs = n.indexOf(TextPageView.recordSeparator);
              if(rs > 0) n = n.substring(rs + 1);
              if(name.equals(n)) {
                view.setText(R.string.invalidname2);
                return false;
              }
            }
            return true;
          } else {
            err = R.string.invalidname5;
          }
          view.setText(err);
          return false;
        }
        return true;
      }
    });
    dlg.show();
  }

  /**
   * Parses "line[,col]" from the label's first word into out[0] and out[1]. "12,3 text" gives {12,
   * 3}. A parse failure is swallowed, leaving earlier values in place, so "x,3" leaves out
   * unchanged and "12,y" sets only out[0].
   */
  static void parseLineNumbers(String s, int[] out) {
    int i = s.indexOf(' ');
    s = i > 0 ? s.substring(0, i) : s;
    String[] sarr;
    sarr = s.split(",");
    try {
      out[0] = Integer.parseInt(sarr[0].trim());
      if(sarr.length > 1) out[1] = Integer.parseInt(sarr[1].trim());
    } catch(Exception e) {}
  }

  /**
   * Used when the second byte of showProgress is 0x100; pathDescComparator negates it for 0x200.
   */
  final Comparator<FileEntry> pathAscComparator = new Comparator<FileEntry>() {
    public int compare(FileEntry x1, FileEntry x2) {
      return AppUtils.compareNames(x1.get().getAbsolutePath(), x2.get().getAbsolutePath());
    }
  };

  final Comparator<FileEntry> pathDescComparator = new Comparator<FileEntry>() {
    public int compare(FileEntry x1, FileEntry x2) {
      return AppUtils.compareNames(x1.get().getAbsolutePath(), x2.get().getAbsolutePath()) * -1;
    }
  };

  /**
   * onFilesChangedWithPrefs rebuilds allItems, and RewindTask and ReturnFirstTask call it from
   * background work. The adapter reads only visibleItems, which is refilled from allItems inside
   * runOnUiThread so the ListView sees changes on the UI thread.
   */
  ArrayList<FileEntry> allItems = new ArrayList<FileEntry>();
  ArrayList<FileEntry> visibleItems = new ArrayList<FileEntry>();

  @Override
  public void onFileProcessed(final File f, int index, FileEntry ritem, int type) {
    // When bit 4 of fileOpt is set, the choice starts multi-selection instead of acting at once.
    // The first time it enters selection mode with that type's button; later calls only add the
    // row to the selection.
    if((MainActivity.fileOpt & 4) != 0) {
      if(MainActivity.actionMode) {
        selectedPositions.add(index);
        ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
      } else {
        MainActivity.actionMode = true;
        setModeVisibility(index, type);
      }
    } else if(((FileEntry.FileRow) ritem).getLabel().length() == 0) {
      new ShowAgainDialog(activity, activity.getString(R.string.bookmark),
          AppUtils.formatParagraphs(activity.getString(R.string.delbookmark3) + "\n\n" + f.getName())) {
        @Override
        public void getCurrentPath() {
          String fi = f.getAbsolutePath();
          SharedPreferences sp = RecentFragment.this.activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
          SharedPreferences.Editor ed = sp.edit();
          ed.remove("bm-img-" + fi);
          ed.remove("bm-txt-" + fi);
          ed.apply();
          RecentFragment.this.onFilesChangedWithPrefs(null, null, sp);
        }
      }.getIndex();
    } else {
      handleItemAction(this, activity, f, ritem, type);
    }
  }

  @Override
  public void onResult(Object tag) {

    // A View tag gets focus directly. Otherwise the visible child whose tag equals tag gets focus,
    // and if none matches, the first visible child does. With no children nothing happens.
    if(tag != null && tag instanceof View) {
      ((View)tag).requestFocus();
      return;
    }

    if(listView == null) return;
    int cnt = listView.getChildCount();
    if(cnt > 0) {
      if(tag != null) {
        for(int i = 0; i < cnt; i++) {
          View v = listView.getChildAt(i);
          if(tag.equals(v.getTag())) {
            v.requestFocus();
            return;
          }
        }
      }

      listView.getChildAt(0).requestFocus();
    }
  }
  @Override
  public void onAttach(Context ctx) {
    super.onAttach(ctx);
    // Setting activity here, not only in onCreateView, lets onFilesChangedWithPrefs run as soon as
    // the fragment is attached.
    activity = (MainActivity) ctx;
  }

  @Override
  public void onFilesChanged(List<File> trashFiles, List<File> newFiles) {
    onFilesChangedWithPrefs(trashFiles, newFiles, null);
  }

  @Override
  public void onFilesChangedWithPrefs(List<File> trashFiles, List<File> newFiles, SharedPreferences p) {
    // Before attachment there is no activity for preferences or the UI thread, so the call does
    // nothing.
    if(activity == null) return;
    // The rebuild shifts positions, so selection mode ends first. onCancel touches views and may
    // be called from a background thread, so it is posted to the UI thread.
    if(MainActivity.actionMode) {
      MainActivity.actionMode = false;
      activity.runOnUiThread(new Runnable() {
        public void run() {
          RecentFragment.this.onCancel();
        }
      });
    }
    allItems.clear();
    try {
      String fileList = MainActivity.lastFiles;
      int cnt = 0;
      StringBuilder sb = new StringBuilder();
      SharedPreferences sp;
      // Callers that have just edited preferences pass that instance; otherwise the shared
      // preferences are opened here.
      if(p == null) sp = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
      else sp = p;

      // Collects the bookmark keys that belong to listed files; keys not in it are shown
      // afterwards as bookmarked files outside the recent list.
      ArrayList<String> bml = new ArrayList();
      if(fileList != null && fileList.length() > 0) {
        // Each line is one record: an optional "v3:" or "v2:" prefix, then tab-separated fields
        // with the path first. v2 fields are upgraded in place by MainActivity.upgradeRecord and
        // then handled as v3.
        String[] sarr = fileList.split("\n");
        for(String s : sarr) {
          boolean v3 = false;
          String[] recs;
          if(s.startsWith("v3:")) {
            v3 = true;
            recs = s.substring(3).split("\t");
          } else if(s.startsWith("v2:")) {
            v3 = true;
            recs = s.substring(3).split("\t");
            MainActivity.upgradeRecord(recs);
          } else {
            recs = s.split("\t");
          }
          File f = new File(recs[0]);
          // A missing file still stays when StorageRegistry.needsGrant is true for its path.
          // Otherwise its record is dropped, its read mark is cleared, and cnt counts it so the
          // shortened list gets saved.
          if(f.exists() || StorageRegistry.needsGrant(activity, recs[0])) {
            // A file in trashFiles is not written back to sb, so it leaves lastFiles; its cache
            // and read mark are cleared as well.
            if(trashFiles != null && trashFiles.contains(f)) {
              AppUtils.deleteCachedFile(f, activity);
              ReadStateManager.unmarkRead(recs[0], true);
            } else {
              // Each kept record is preceded by a newline, and the leading one is stripped with
              // substring(1) when lastFiles is saved.
              sb.append('\n');
              String line = "0%";
              // The reset rewrites fields 1 and 3 and keeps fields 2 and 4, so v3 records must
              // have at least five fields. Images take their key and progress from
              // BitmapLoader.readMeta. Text takes the first '/' segment of field 1 and shows "0%".
              // Legacy records become "path\t0\tfield2\t0".
              if(newFiles != null && newFiles.contains(f)) {
                if(v3) {
                  sb.append("v3:").append(recs[0]).append('\t');
                  if(AppUtils.isImageExt(AppUtils.getFileExtensionLower(recs[0]))) {
                    String[] metaarr = BitmapLoader.readMeta(f, activity);
                    sb.append(metaarr[0]).append("/0/0/-").append('\t').append(recs[2]).append('\t').append(metaarr[1]).append('\t').append(recs[4]);
                    line = metaarr[1];
                  } else {
                    sb.append(ContentPage.normalizeKey(recs[1].split("/")[0])).append("/0/0/-").append('\t').append(recs[2]).append("\t0%\t").append(recs[4]);
                  }
                } else {
                  sb.append(recs[0]).append("\t0\t").append(recs[2]).append("\t0");
                }
              } else {
                // Records that are not reset are kept verbatim, and their progress text comes from
                // field 3. "42" shows "42%", while "42%" or a value ending "%)" shows as is.
                // Records with fewer than four fields show "-%".
                sb.append(s);
                line = "-%";
                if(recs.length > 3) {
                  if(recs[3].endsWith("%") || recs[3].endsWith("%)")) {
                    line = recs[3];
                  } else {
                    line = recs[3] + '%';
                  }
                }
              }
              allItems.add(new FileEntry.FileRow(f, line, v3));
            }

          } else {
            ReadStateManager.unmarkRead(recs[0], true);
            cnt++;
          }
        }

        // Settings are written only when something could have changed: a trash or reset list was
        // given, or missing files were dropped. If no record is left, lastFiles becomes null.
        if(trashFiles != null || newFiles != null || cnt > 0) {
          if(sb.length() > 0) {
            MainActivity.lastFiles = sb.substring(1);
          } else {
            MainActivity.lastFiles = null;
          }
          SharedPreferences.Editor ed = sp.edit();
          MainActivity.writeSettings(ed);
          ed.apply();
        }
      }

      // The path sort runs before bookmarks are inserted, so each file's bookmarks stay directly
      // after it. Any other second-byte value keeps the stored order.
      switch(MainActivity.showProgress & 0xFF00) {
        case 0x100:
          Collections.sort(allItems, pathAscComparator);
          break;
        case 0x200:
          Collections.sort(allItems, pathDescComparator);
          break;
      }
      fileCount = 0;
      lineCount = 0;
      // allItems grows while being scanned. Each file's bookmarks are inserted right after it, and
      // i skips past them so they are not scanned as files. A file at 0 with three bookmarks fills
      // 1 to 3; i becomes 3 and then 4.
      for(int i = 0; i < allItems.size(); i++) {
        FileEntry item = allItems.get(i);
        if(item.getType() == 0)
        {
          fileCount ++;
          FileEntry.FileRow sitem = (FileEntry.FileRow)item;
          File f = sitem.get();
          // internal selects the image bookmark key and otherwise the text key. In both cases the
          // key is recorded in bml.
          if(sitem.internal) {
            String v = sp.getString("bm-img-" + f.getAbsolutePath(), null);
            if(v != null) {
              int r;
              // With bookmarks hidden, only the count is kept and no rows are inserted.
              if(MainActivity.showBookmark) {
                List<FileEntry.BookmarkEntry> pil = parseBookmarks(activity, f, v, true);
                sortBookmarks(pil);
                allItems.addAll(i + 1, pil);
                i += pil.size();
                r = pil.size();
              } else {
                r = StringCounter.count(v, '\t');
              }
              lineCount += r;
              bml.add("bm-img-" + f.getAbsolutePath());
            }
          } else {
            String v = sp.getString("bm-txt-" + f.getAbsolutePath(), null);
            if(v != null) {
              int r;
              if(MainActivity.showBookmark) {
                List<FileEntry.BookmarkEntry> pil = parseBookmarks(activity, f, v, false);
                sortBookmarks(pil);
                allItems.addAll(i + 1, pil);
                i += pil.size();
                r = pil.size();
              } else {
                r = StringCounter.count(v, '\t');
              }
              lineCount += r;
              bml.add("bm-txt-" + f.getAbsolutePath());
            }
          }
        }
      }
      // bookmarks of files no longer in the recent list
      Map<String, ?> map = sp.getAll();
      // A TreeMap orders the remaining keys, so all bm-img- keys come before bm-txt- keys, each
      // group sorted by path.
      TreeMap<String, String> tmap = new TreeMap<String, String>();
      for(String k : map.keySet()) {
        if(k.startsWith("bm-img-") || k.startsWith("bm-txt-")) {
          if(!bml.contains(k)) {
            tmap.put(k, sp.getString(k, null));
          }
        }
      }

      for(String k : tmap.keySet()) {
        // Both prefixes are seven characters long, so substring(7) yields the path. Only files
        // that exist get a row; that row has an empty label, which marks it as not in the recent
        // list.
        File f = new File(k.substring(7));
        if(f.exists()) {
          fileCount ++;
          allItems.add(new FileEntry.FileRow(f, ""));
          if(MainActivity.showBookmark) {
            List<FileEntry.BookmarkEntry> pil = parseBookmarks(activity, f, tmap.get(k), k.startsWith("bm-img-"));
            sortBookmarks(pil);
            allItems.addAll(pil);
            lineCount += pil.size();
          } else {
            lineCount += StringCounter.count(tmap.get(k), '\t');
          }
        }
      }
    } catch(Exception e) {
      if(activity != null) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            AppUtils.sendErrorMail(RecentFragment.this.activity, AppUtils.stackTraceToString(e), R.string.errormail_title);
          }
        });
      }
    }

    // Publishing runs on the UI thread. The first call creates the adapter; later calls notify it
    // of the refilled list.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        visibleItems.clear();
        visibleItems.addAll(allItems);
        if(listView.getAdapter() == null) {
          ListAdapter rra = new RecentAdapter();
          listView.setAdapter(rra);
        } else {
          ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
        if(visibleItems.size() > 0) {
          RecentFragment.this.noContentView.setVisibility(View.GONE);
          updateStatusBar();
        } else {
          RecentFragment.this.noContentView.setVisibility(View.VISIBLE);
          RecentFragment.this.statusView.setVisibility(View.GONE);
        }
      }
    });
  }

  @Override
  public void toggleSelectAll() {
    // Counts file rows, the only selectable kind. If at least that many positions are already
    // selected, everything is cleared; otherwise every file row is selected. With 5 file rows, 3
    // selected turns into 5 and 5 selected turns into none.
    ArrayAdapter rra = (ArrayAdapter)listView.getAdapter();
    int cnt = 0;
    for(int i = rra.getCount() - 1; i >= 0; i--) {
      if(((FileEntry)rra.getItem(i)).getType() == 0) {
        cnt ++;
      }
    }
    if(selectedPositions.size() >= cnt) {
      selectedPositions.clear();
    } else {
      for(int i = 0; i < rra.getCount(); i++) {
        if(((FileEntry)rra.getItem(i)).getType() == 0) {
          selectedPositions.add(i);
        }
      }
    }
    rra.notifyDataSetChanged();
  }

  /**
   * -1 only clears the selection. Before the view exists, listView is null and nothing changes.
   */
  void selectOnly(int only) {
    if(listView != null) {
      selectedPositions.clear();
      if(only >= 0) selectedPositions.add(only);
      ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
    }
  }

  @Override
  public void onCancel() {
    // Restores the normal toolbar and clears the selection. MainActivity.actionMode is left as it
    // is, so callers reset it themselves.
    showPathView.setVisibility(View.VISIBLE);
    bookmarkView.setVisibility(View.VISIBLE);
    rateView.setVisibility(View.VISIBLE);
    sortView.setVisibility(View.VISIBLE);
    checkAllView.setVisibility(View.GONE);
    deleteFileView.setVisibility(View.GONE);
    rewindAllView.setVisibility(View.GONE);
    excludeAllButton.setVisibility(View.GONE);
    cancelView.setVisibility(View.GONE);
    selectOnly(-1);
  }

  @Override
  public void updateStatusBar() {
    // The status line shows only when the list is not empty and bit 0x10000000 of fileOpt is set;
    // {0} takes fileCount and {1} takes lineCount.
    if(visibleItems.size() > 0 && (MainActivity.fileOpt & 0x10000000) != 0) {
      statusView.setVisibility(View.VISIBLE);
      statusView.setText(getString(R.string.statusf2).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(lineCount)));
    } else {
      statusView.setVisibility(View.GONE);
    }
  }

  ArrayList<FileEntry> getSelectedItems() {
    ArrayList<FileEntry> list = new ArrayList<FileEntry>();
    ListAdapter adapter = listView.getAdapter();
    // Items come out in HashSet iteration order, not list order, and are read through the adapter
    // at each stored position.
    for(Integer pos : selectedPositions) {
      list.add((FileEntry) adapter.getItem(pos.intValue()));
    }
    return list;
  }

  @Override
  public void onError() {
    // The button text decides between trim and exclude. The trim check runs through
    // AppUtils.executeAsync, and showTrimListDialog posts its toasts and dialogs back with
    // runOnUiThread.
    if (excludeAllButton.getText().toString().equals(activity.getString(R.string.trimlist))) {
      AppUtils.executeAsync(new Runnable() {
        @Override
        public void run() {
          showTrimListDialog(RecentFragment.this, getSelectedItems(), RecentFragment.this.activity);
        }
      }, activity);
    } else {
      confirmExcludeList(this, activity, getSelectedItems());
    }
  }

  /**
   * Splits the selection. Rows with an empty label are bookmarked files outside the recent list
   * and go only to bmrmvl2. Listed files go to bmrmvl, and also to bmrmvl2 when they have
   * bookmarks.
   */
  static void confirmExcludeList(FileTaskListener listener, MainActivity activity, List<FileEntry> selectedItems) {
    if(selectedItems.size() == 0) {
      Toast.makeText(activity, R.string.selectfile3, Toast.LENGTH_SHORT).show();
      return;
    }
    List<File> bmrmvl = new ArrayList<File>();
    List<File> bmrmvl2 = new ArrayList<File>();
    SharedPreferences sp = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    for(FileEntry si : selectedItems) {
      boolean t = si.getLabel().length() == 0;
      File f = si.get();
      if (t) {
        bmrmvl2.add(f);
      } else {
        bmrmvl.add(f);
        String fp = f.getAbsolutePath();
        if (sp.getString("bm-img-" + fp, null) != null || sp.getString("bm-txt-" + fp, null) != null) {
          bmrmvl2.add(f);
        }
      }
    }
    // With only unlisted bookmarked files selected, confirming removes both bookmark keys for each
    // and reloads the list.
    if (bmrmvl.size() == 0) {
      if (bmrmvl2.size() > 0) {
        final List<File> bmrl = bmrmvl2;
        final SharedPreferences sp2 = sp;
        final MainActivity ma = activity;
        new ShowAgainDialog(activity, ma.getString(R.string.bookmark), ma.getString(R.string.delbookmark2).replace("{0}", String.valueOf(bmrmvl2.size()))) {
          @Override
          public void getCurrentPath() {
            SharedPreferences.Editor ed = sp2.edit();
            for (File f : bmrl) {
              String fi = f.getAbsolutePath();
              ed.remove("bm-img-" + fi);
              ed.remove("bm-txt-" + fi);
            }
            ed.apply();
            listener.onFilesChangedWithPrefs(null, null, sp2);
            ma.endActionMode();
          }
        }.getIndex();
      }
    } else {
      String msg;
      if(bmrmvl.size() == 1) {
        msg = activity.getString(R.string.exclude) + "\n\n" + bmrmvl.get(0).getName();
      } else {
        msg = activity.getString(R.string.excludeall2).replace("{0}", String.valueOf(bmrmvl.size()));
      }
      // Listed files without bookmarks get a plain confirmation that drops them from the recent
      // list.
      if(!hasBookmarks(bmrmvl, sp) && bmrmvl2.size() <= 0) {
        final List<File> rml = bmrmvl;
        final SharedPreferences sp2 = sp;
        final MainActivity ma = activity;
        new ShowAgainDialog(activity, ma.getString(R.string.excludeall), AppUtils.formatParagraphs(msg)) {
          @Override
          public void getCurrentPath() {
            listener.onFilesChangedWithPrefs(rml, null, sp2);
            ma.endActionMode();
          }
        }.getIndex();
      } else {
        // Otherwise a two-choice dialog follows. getCurrentPath removes the bookmarks of both
        // lists and drops the listed files. getUri, when noClicked is set, drops the listed files
        // but keeps every bookmark.
        String bmmsg =  activity.getString(R.string.havebookmark).replace("{0}", String.valueOf(selectedItems.size()));
        ShowAgainDialog dlg = new ShowAgainDialog(activity, activity.getString(R.string.excludefile),
             bmmsg, activity.getString(R.string.deleteboth), false, true, false, activity.getString(R.string.onlyrecent), false) {
          @Override
          public void getCurrentPath() {
            SharedPreferences.Editor ed = sp.edit();
            for (File f : bmrmvl) {
              String fi = f.getAbsolutePath();
              ed.remove("bm-img-" + fi);
              ed.remove("bm-txt-" + fi);
            }
            for (File f : bmrmvl2) {
              String fi = f.getAbsolutePath();
              ed.remove("bm-img-" + fi);
              ed.remove("bm-txt-" + fi);
            }
            ed.apply();
            listener.onFilesChangedWithPrefs(bmrmvl, null, sp);
            ((MainActivity) activity).endActionMode();
          }
          @Override
          public void getUri() {
            if(noClicked) {
              listener.onFilesChangedWithPrefs(bmrmvl, null, sp);
              ((MainActivity) activity).endActionMode();
            }
          }
        };
        dlg.markDestructive();
        dlg.getIndex();
      }
    }
  }

  /**
   * True as soon as any file has an image or text bookmark key; false for an empty list.
   */
  static boolean hasBookmarks(List<File> files, SharedPreferences sp){
    for(File f : files){
      String fi=f.getAbsolutePath();
      if(sp.contains("bm-img-" + fi) || sp.contains("bm-txt-" + fi)){
        return true;
      }
    }
    return false;
  }


  @Override
  public void onRetry() {
    // Deletes the selected files after confirmation; an empty selection only shows a toast.
    List<FileEntry> list = getSelectedItems();
    if(list.size() == 0) {
      Toast.makeText(activity, R.string.selectfile3, Toast.LENGTH_SHORT).show();
      return;
    }
    confirmDeleteFiles(this, activity, list);
  }

  /**
   * Orphan rows are skipped, since they have no file entry to delete. With extra volumes on SDK
   * above 22, the first file's storage permission is requested. A result of 2 returns here and
   * leaves the dialog to onWritableGranted; any other result shows the dialog right away.
   */
  static void confirmDeleteFiles(final FileTaskListener listener, final Activity activity, List<FileEntry> items) {
    // Each item is cast to FileRow, which holds because only type 0 rows can be selected or passed
    // here. hasImage and needsGrant are true if any kept file qualifies.
    final List<File> files = new ArrayList<File>();
    Iterator<FileEntry> it = items.iterator();
    boolean hasImage = false;
    boolean needsGrant = false;
    while(it.hasNext()) {
      FileEntry.FileRow si = (FileEntry.FileRow) it.next();
      if(si.getLabel().length() > 0) {
        File f = si.get();
        files.add(f);
        hasImage |= AppUtils.isImageExt(AppUtils.getFileExtensionLower(f.getName()));
        needsGrant |= StorageRegistry.needsGrant(activity, f.getAbsolutePath());
      }
    }
    if(files.size() == 0) {
      Toast.makeText(activity, R.string.notreadfile, Toast.LENGTH_SHORT).show();
      return;
    }
    List<File> volumes = DriveChooser.sdCardDirs;
    final boolean image = hasImage;
    final boolean grant = needsGrant;
    if(volumes != null && volumes.size() > 0 && Build.VERSION.SDK_INT > 22 && PathUtils.requestWritableAccess(files.get(0), activity, new PathUtils.PermissionCallback() {
      @Override
      public void onWritableGranted(Uri uri, String path) {
        showDeleteDialog(listener, activity, image, grant, files);
      }

      @Override
      public void onWritableRevoked(String path) {}
    }) == 2) {
      return;
    }
    showDeleteDialog(listener, activity, hasImage, needsGrant, files);
  }

  static void showDeleteDialog(final FileTaskListener listener, final Activity activity, final boolean hasImage, boolean needsGrant, final List<File> files) {
    // The message names the single file. For several files, {0} is the first name and {1} is the
    // count of the rest, so four files give 3. The willdeleteinserver line is added when any file
    // needs a grant.
    String desc = activity.getString(hasImage ? R.string.deleteall2_desc : R.string.deleteall3_desc);
    String msg = (needsGrant ? desc + "\n" + activity.getString(R.string.willdeleteinserver) : desc) + "\n\n";
    if(files.size() == 1) {
      msg = msg + files.get(0).getName();
    } else {
      msg = msg + activity.getString(R.string.file_etc).replace("{0}", files.get(0).getName())
          .replace("{1}", String.valueOf(files.size() - 1));
    }
    final SharedPreferences sp = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    ShowAgainDialog dlg = new ShowAgainDialog(activity, activity.getString(R.string.deletefile3), AppUtils.formatParagraphs(msg),
        activity.getString(R.string.deleteall), hasImage ? activity.getString(R.string.deleteall2) : null) {
      // Filled by getUri with page files or whole files before deleteSelected runs.
      final List<File> targets = new ArrayList<File>();

      private void deleteSelected() {
        // The list returned by AppUtils.removeBookmarksFor is treated as the files actually
        // deleted. It is passed on as trashFiles and checked against files for the warning toast.
        List<File> deleted = AppUtils.removeBookmarksFor(targets, activity);
        List<File> dirs = new ArrayList<File>();
        for(File f : deleted) {
          // Each parent is collected once, for removal, if it is empty, unlistable, or left
          // holding only .maru_images; that single leftover child is deleted first.
          File parent = f.getParentFile();
          if(parent != null && !dirs.contains(parent)) {
            File[] children = parent.listFiles();
            if(children != null && children.length != 0) {
              // a folder left with only the image cache is removed too
              if(children.length != 1 || !children[0].getName().equals(".maru_images")) {
                continue;
              }
              children[0].delete();
            }
            dirs.add(parent);
          }
        }
        if(deleted.size() > 0) {
          MainActivity.busy = true;
        }
        // Each collected folder is deleted. When its remote source has type above flagCompressed
        // and is not its own parent, an empty remote folder is deleted too. On SDK above 20,
        // lastRemoteDir moves up to the parent if it pointed there.
        for(File dir : dirs) {
          dir.delete();
          RemoteFile source = StorageRegistry.findRemoteFile(activity, dir.getAbsolutePath(), true);
          if(source.type() > StorageConstants.flagCompressed && !source.equals(source.getParent2())) {
            List<RemoteFile> children = source.listFiles2(new FileFilter2() {
              @Override
              public boolean accept(String name, boolean folder, boolean hidden) {
                return true;
              }
            });
            if((children == null || children.size() == 0) && source.delete() && Build.VERSION.SDK_INT > 20
                && source.equals(MainActivity.lastRemoteDir)) {
              MainActivity.lastRemoteDir = source.getParent2();
            }
          }
        }
        listener.onFilesChangedWithPrefs(deleted, null, sp);
        // If, say, 3 files were selected and 2 deleted, the toast reports that some were not.
        if(!deleted.containsAll(files)) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(activity, R.string.delete13, Toast.LENGTH_SHORT).show();
            }
          });
        }
      }

      // Second button, images only. For image entries, the page files listed by BitmapLoader are
      // deleted; other selected files are deleted whole.
      @Override
      public void getUri() {
        // Legacy records without a prefix never count as images. For image records, fields 1 and 2
        // of the '/'-split second field go to BitmapLoader.listPageFiles; a parse failure skips
        // that file silently.
        if(noClicked && hasImage) {
          StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
          boolean grant = false;
          while(st.hasMoreTokens()) {
            String s = st.nextToken();
            String[] recs;
            boolean image;
            if(s.startsWith("v3:")) {
              recs = s.substring(3).split("\t");
              image = AppUtils.isImageExt(AppUtils.getFileExtensionLower(recs[0]));
            } else if(!s.startsWith("v2:")) {
              recs = s.split("\t");
              image = false;
            } else {
              recs = s.substring(3).split("\t");
              MainActivity.upgradeRecord(recs);
              image = AppUtils.isImageExt(AppUtils.getFileExtensionLower(recs[0]));
            }
            File f = new File(recs[0]);
            if(files.contains(f)) {
              if(image) {
                String[] parts = recs[1].split("/");
                try {
                  List<File> list = BitmapLoader.listPageFiles(activity, f, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                  if(list != null) {
                    targets.addAll(list);
                  }
                } catch(Exception e) {}
              } else {
                targets.add(f);
              }
              grant |= StorageRegistry.needsGrant(activity, recs[0]);
            }
          }
          // When any target needs a grant, the deletion runs off the UI thread behind a waiting
          // dialog, and the finally block always dismisses it.
          if(grant) {
            AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
              @Override
              public void onShow(final DialogInterface dialog) {
                AppUtils.executeAsync(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      deleteSelected();
                    } finally {
                      activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          AppUtils.dismissSafely(dialog);
                        }
                      });
                    }
                  }
                }, null);
              }
            });
          } else {
            deleteSelected();
          }
        }
      }

      @Override
      public void getCurrentPath() {
        // Deletes whole files. The work goes to a background task behind a waiting dialog if any
        // file needs a grant; otherwise it runs at once on the calling thread.
        boolean grant = false;
        for(File f : files) {
          grant |= StorageRegistry.needsGrant(activity, f.getAbsolutePath());
        }
        if(grant) {
          AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
              AppUtils.executeAsync(new Runnable() {
                @Override
                public void run() {
                  try {
                    List<File> deleted = AppUtils.removeBookmarksFor(files, activity);
                    if(deleted.size() > 0) {
                      MainActivity.busy = true;
                    }
                    listener.onFilesChangedWithPrefs(deleted, null, sp);
                    if(!deleted.containsAll(files)) {
                      activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          Toast.makeText(activity, R.string.delete13, Toast.LENGTH_SHORT).show();
                        }
                      });
                    }
                  } finally {
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        AppUtils.dismissSafely(dialog);
                      }
                    });
                  }
                }
              }, null);
            }
          });
        } else {
          List<File> deleted = AppUtils.removeBookmarksFor(files, activity);
          if(deleted.size() > 0) {
            MainActivity.busy = true;
          }
          listener.onFilesChangedWithPrefs(deleted, null, sp);
          if(!deleted.containsAll(files)) {
            Toast.makeText(activity, R.string.delete13, Toast.LENGTH_SHORT).show();
          }
        }
      }
    };
    if(hasImage) {
      dlg.markDestructive();
    }
    dlg.markDestructive();
    dlg.getIndex();
  }

  @Override
  public void onFinish() {
    // Rewinds the selected files. Rows with an empty label are skipped because they are not in the
    // recent list, and a toast ends the call if nothing remains.
    List<FileEntry> selectedItems = getSelectedItems();
    if(selectedItems.size() == 0) {
      Toast.makeText(activity, R.string.selectfile3, Toast.LENGTH_SHORT).show();
      return;
    }
    List<File> files = new ArrayList<File>();
    for(FileEntry si : selectedItems) {
      if (si.getLabel().length() != 0) files.add(si.get());
    }
    if(files.size() == 0) {
      Toast.makeText(activity, R.string.notreadfile, Toast.LENGTH_SHORT).show();
      return;
    }
    String msg;
    if (files.size() == 1) {
      msg = activity.getString(R.string.returnfirst_desc) + "\n\n" + files.get(0).getName();
    } else {
      msg = activity.getString(R.string.rewindall2).replace("{0}", String.valueOf(files.size()));
    }

    // RewindDialog carries the files through its waiting dialog to RewindTask, which reloads this
    // fragment with them as reset files; RewindDone then ends selection mode.
    RewindDialog dlg = new RewindDialog(this, activity, activity.getString(R.string.rewindall), AppUtils.formatParagraphs(msg), files);
    dlg.getIndex();
  }

  // type: 0 rewind, 1 exclude, 2 trim list, 3 delete, as in showContextMenu and setModeVisibility
  static void handleItemAction(final FileTaskListener l, final MainActivity activity, final File f, FileEntry ritem, int type) {
    // Types 2 and 3 trim or delete with a one-item list. Types other than 0 to 3 return without a
    // dialog.
    if (type == 2) {
      showTrimListDialog(l, Collections.singletonList(ritem), activity);
      return;
    }
    if (type == 3) {
      confirmDeleteFiles(l, (Activity) activity, Collections.singletonList(ritem));
      return;
    }
    final String bmmsg;
    ShowAgainDialog dlg;
    // Type 0 confirms with ReturnFirstDialog, which reloads the list with this file as the only
    // reset file.
    if(type == 0) {
      String msg = activity.getString(R.string.returnfirst_desc) + "\n\n" + f.getName();
      dlg = new ReturnFirstDialog(activity, activity.getString(R.string.returnfirst), AppUtils.formatParagraphs(msg), activity, l, f);
    } else if(type == 1) {
      final String key = f.getAbsolutePath();
      final SharedPreferences sp = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
      // A file with bookmarks gets two choices. getCurrentPath removes its bookmarks and drops it
      // from the list. getUri, when noClicked is set, drops it but keeps the bookmarks.
      if(sp.contains("bm-img-" + key) || sp.contains("bm-txt-" + key)) {
        bmmsg =  activity.getString(R.string.havebookmark2);
        dlg = new ShowAgainDialog(activity, activity.getString(R.string.excludefile), AppUtils.formatParagraphs(bmmsg + "\n\n" + f.getName()), activity.getString(R.string.deleteboth), false, true, false, activity.getString(R.string.onlyrecent), false) {
          @Override
          public void getCurrentPath() {
            SharedPreferences.Editor ed = sp.edit();
            ed.remove("bm-img-" + key);
            ed.remove("bm-txt-" + key);
            ed.apply();
            l.onFilesChangedWithPrefs(Collections.singletonList(f), null, sp);
            MainActivity.busy = true;
          }
          @Override
          public void getUri() {
            if(noClicked) {
              l.onFilesChangedWithPrefs(Collections.singletonList(f), null, sp);
            }
          }
        };
        dlg.markDestructive();
      } else {
        // Without bookmarks, a plain confirmation drops the file from the list.
        bmmsg =  activity.getString(R.string.exclude);
        dlg = new ShowAgainDialog(activity, activity.getString(R.string.excludefile), AppUtils.formatParagraphs(bmmsg+ "\n\n" + f.getName())) {
          @Override
          public void getCurrentPath() {
            l.onFilesChangedWithPrefs(Collections.singletonList(f), null, sp);
            MainActivity.busy = true;
          }
        };
      }
    } else {
      return;
    }
    dlg.getIndex();
  }

  // collects the listed files that are gone and offers to drop them from the list
  static void showTrimListDialog(FileTaskListener listener, List<FileEntry> items, final MainActivity activity) {
    // May run off the UI thread, from onError's async task, so every toast and dialog here is
    // posted with runOnUiThread.
    if(items.size() == 0) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, R.string.selectfile3, Toast.LENGTH_SHORT).show();
        }
      });
      return;
    }
    int cnt = 0;
    int scnt = 0;
    List<File> files = new ArrayList<File>();
    for(FileEntry si : items) {
      FileEntry.FileRow ssi = (FileEntry.FileRow) si;
      File f = ssi.get();
      ++cnt;
      boolean exists;
      // cnt counts every item, even one whose file is null. A file counts as missing when a remote
      // source with type above flagCompressed has size 0 and the kindFolder status bit set, or,
      // for other sources, when it does not exist on disk.
      if (f != null) {
        RemoteFile source = StorageRegistry.findRemoteFile(activity, f.getAbsolutePath(), false);
        if (source.type() > StorageConstants.flagCompressed) {
          exists = source.size() != 0 || (source.getStatus() & StorageConstants.kindFolder) == 0;
        } else {
          exists = f.exists();
        }
        if (!exists) {
          files.add(f);
          scnt ++;
        }
      }
    }
    if(scnt == 0) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new ShowAgainDialog(activity, activity.getString(R.string.excludeall), activity.getString(R.string.trimlist_desc3), false, false).getIndex();
        }
      });
      return;
    }
    // {0} takes the number of files checked and {1} the number missing. TrimRunnable then opens
    // TrimDialog with only the missing files.
    String message = activity.getString(R.string.trimlist_desc2);
    message = message.replace("{0}", String.valueOf(cnt)).replace("{1}", String.valueOf(scnt));

    activity.runOnUiThread(new TrimRunnable(activity, message, files, listener));

  }

  static boolean showContextMenu(final FileTaskListener listener, final Activity activity, final FileEntry ritem, final File f, final int i) {
    boolean retflag = true;

    final int type;

    // The current directory or its parent gets no menu, and false tells the list the long press
    // was not consumed.
    if (f.equals(MainActivity.currentDir) || (MainActivity.currentDir != null && f.equals(MainActivity.currentDir.getParentFile()))) {
      return false;
    }

    AppUtils.vibrateShort(activity);
    // Selection mode ends before the menu opens; positions 0 to 3 chosen from the file menu may
    // restart it through onFileProcessed.
    if(MainActivity.actionMode) {
      MainActivity.actionMode = false;
      listener.onCancel();
    }

    type = ritem.getType();
    // Bookmark rows get two choices. Choice 1 deletes the bookmark. Choice 0 adds a name for types
    // 1 and 3 or renames types 2 and 4. Both reload the list through onFilesChanged.
    if(type == 1 || type == 2 || type == 3 || type == 4) {
      String[] sarr;
      if (type == 1 || type == 3) {
        sarr = new String[]{activity.getString(R.string.addname2bm), activity.getString(R.string.deletebm)};
      } else {
        sarr = new String[]{activity.getString(R.string.rename2bm), activity.getString(R.string.deletebm)};
      }
      ChoiceDialog dlg = new ChoiceDialog(activity, activity.getString(R.string.selectact), sarr, -1) {
        @Override
        public void onItemSelected() {
          if(selectedPosition == 1) {
            confirmDeleteBookmark(activity, ritem, f, type, new Runnable() {
              @Override
              public void run() {
                listener.onFilesChanged(null, null);
              }
            });
          } else {
            NameCallback r = new NameCallback() {
              @Override
              public void onNameSet(String name) {
                listener.onFilesChanged(null, null);
              }
            };
            if(type == 1 || type == 3) {
              showAddBookmark(activity, ritem, f, type,  activity.getString(R.string.addname2bm), r);
            } else {
              showAddBookmark(activity, ritem, f, type,  activity.getString(R.string.rename2bm), r);
            }
          }
        }
      };
      dlg.show();
    } else {
      ChoiceDialog dlg = new ChoiceDialog(activity, activity.getString(R.string.selectact), new String[]{activity.getString(R.string.rewindall), activity.getString(R.string.excludeall), activity.getString(R.string.trimlist), activity.getString(R.string.deletefile2), activity.getString(R.string.moveto)}, -1) {
        @Override
        public void onItemSelected() {
          // Choices 0 to 3 (rewind, exclude, trim, delete) are passed as the type to
          // onFileProcessed, in the same numbering setModeVisibility and handleItemAction use.
          if (selectedPosition < 4) {
            listener.onFileProcessed(f, i, ritem, selectedPosition);
          } else {
            // Choice 4 switches the pager to the file list. On SDK above 20, a remote source with
            // type above flagCompressed is shown from a background task with its name preselected.
            // Otherwise the parent folder is opened, with the file's name preselected only on SDK
            // above 20.
            MainActivity.pager.setCurrentItem(0);
            if (Build.VERSION.SDK_INT > 20) {
              final RemoteFile source = StorageRegistry.findRemoteFile(activity, f.getAbsolutePath(), false);
              if (source.type() > StorageConstants.flagCompressed) {
                AppUtils.executeAsync(new Runnable() {
                  @Override
                  public void run() {
                    FilesystemFragmentV21.selectName = source.name();
                    MainActivity.fileList.showItem(source.getParent2(), true, false, true);
                  }
                }, null);
                return;
              } else {
                FilesystemFragmentV21.selectName = f.getName();
              }
            }
            MainActivity.fileList.openFile(f.getParentFile());

          }
        }
      };

      dlg.show();
      retflag = true;
    }
    return retflag;

  }

  /**
   * Called after a bookmark name has been written to the stored list, so the caller can reload.
   */
  interface NameCallback {
    void onNameSet(String name);
  }

}
