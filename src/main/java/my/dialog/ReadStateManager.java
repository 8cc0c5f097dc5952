/*
 * Keeps an in-memory map of reading states, grouped by folder, and turns those states into text
 * colours, row tints and icon variants. reloadReadState and loadRecordLine fill the map from
 * bookmark preference keys and recent-file records. markRead, unmarkRead and the two rename
 * methods keep it in step with single changes, and getReadState answers lookups for files and
 * folders. The methods that change or read the map take the class lock, or reach it through
 * setState. The display helpers only look at the theme bits and the state they are passed, then
 * set it on the given view.
 */
package my.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import neo.maruglobal.R;

/**
 * Read states of files, and the colours and icons file rows get for them. A state is 0 for a file
 * never opened, 1 while it is being read (in the recent list below 100%), 2 once read to the end
 * and 3 for a file that only has bookmarks. The marks are colour coded red, green and blue, as the
 * bookmark drawables of AppUtils.getBookmarkDrawable are. States are kept per folder, so a folder
 * row can show the state of what it holds.
 */
public class ReadStateManager {
	/**
	 * Folder path to (file name to state).
	 */
	static final HashMap<String, HashMap<String, Integer>> states = new HashMap<String, HashMap<String, Integer>>();

	/**
	 * The theme is the second byte of MainActivity.showLast, and only the value 1 there counts as
	 * white: 0x0105 masks to 0x0100 and is white, while 0x0205 is not.
	 */
	static boolean isWhiteTheme() {
		return (MainActivity.showLast & 0xff00) == 0x100;
	}

	/**
	 * The mark colour of a state: red, green or blue, darker on the white theme.
	 */
	static int stateColor(int state) {
		boolean white = isWhiteTheme();
		switch(state) {
			case 1:
				return white ? 0xffd03030 : 0xffff7070;
			case 2:
				return white ? 0xff208a20 : 0xff70d070;
			case 3:
				return white ? 0xff2060d0 : 0xff70a0ff;
		}
		// State 0, and any value other than 1 to 3, gets the neutral text colour: near-black on
		// the white theme and white otherwise.
		return white ? 0xff202020 : Color.WHITE;
	}

	/**
	 * The translucent row tint of a state.
	 */
	static int rowTint(int state) {
		// Keeps the RGB of the mark colour and replaces its alpha with 0x30, about 19% opacity, so
		// on the dark theme state 2 turns 0xff70d070 into 0x3070d070.
		return (stateColor(state) & 0x00ffffff) | 0x30000000;
	}

	/**
	 * Record lines are "[v2:|v3:]path\tposition\t...\tprogress[\t...]". A progress of 100 or more
	 * means read to the end; any other record counts as being read.
	 */
	static int stateOfRecord(String[] fields) {
		// With fewer than four fields there is no progress field, so the record counts as being
		// read.
		if(fields.length > 3) {
			String p = fields[3];
			int i = 0;
			while(i < p.length() && Character.isDigit(p.charAt(i))) i++;
			// Only the leading digits are parsed, at most nine of them so parseInt cannot
			// overflow. "100%" gives 100 and state 2, and "57.3" gives 57 and state 1. A field
			// that starts with a non-digit leaves i at 0 and falls through to state 1.
			if(i > 0 && Integer.parseInt(p.substring(0, Math.min(i, 9))) >= 100) return 2;
		}
		return 1;
	}

	static String[] recordFields(String record) {
		// Stripping the version prefix makes fields[0] the path in every format; a record with no
		// tab yields one field, the whole line.
		if(record.startsWith("v2:") || record.startsWith("v3:")) record = record.substring(3);
		return record.split("\t");
	}

	static synchronized void setState(String path, int state) {
		File f = new File(path);
		String parent = f.getParent();
		// A path with no parent, such as a bare name, has no folder to file it under and is
		// ignored.
		if(parent == null) return;
		HashMap<String, Integer> names = states.get(parent);
		// Folder maps are created on first use and keyed by the exact parent string, so
		// getReadState must be given paths spelled the same way.
		if(names == null) {
			names = new HashMap<String, Integer>();
			states.put(parent, names);
		}
		// A later call for the same file overwrites the earlier value, so whichever source is
		// loaded last wins.
		names.put(f.getName(), state);
	}

	/**
	 * Marks the file of a recent-list record as it was just saved.
	 */
	static void markRead(String record, Context context) {
		// A null record is ignored; the context parameter is not used.
		if(record == null) return;
		String[] fields = recordFields(record);
		setState(fields[0], stateOfRecord(fields));
	}

	/**
	 * A file's own state. A folder gets the first of 1, 2 and 3 that any file inside it, at any
	 * depth, has.
	 */
	static synchronized int getReadState(String path, boolean isFile) {
		if(isFile) {
			File f = new File(path);
			HashMap<String, Integer> names = states.get(f.getParent());
			// A folder or file with no entry has never been opened, so it gets 0.
			if(names == null) return 0;
			Integer s = names.get(f.getName());
			return s == null ? 0 : s;
		}
		boolean reading = false, done = false, marked = false;
		// The trailing slash keeps a sibling such as /books2 from matching /books.
		String prefix = path + "/";
		// Every stored folder is scanned, so the cost grows with the number of tracked folders,
		// not with the depth of path.
		for(Map.Entry<String, HashMap<String, Integer>> e : states.entrySet()) {
			if(e.getKey().equals(path) || e.getKey().startsWith(prefix)) {
				for(Integer s : e.getValue().values()) {
					if(s == 1) reading = true;
					else if(s == 2) done = true;
					else if(s == 3) marked = true;
				}
			}
		}
		// The order 1, 2, 3 wins no matter the counts: a folder with one file being read and ten
		// finished shows 1.
		return reading ? 1 : done ? 2 : marked ? 3 : 0;
	}

	/**
	 * Drops the state of path. With recursive set, the states of everything below path go too.
	 */
	static synchronized void unmarkRead(String path, boolean recursive) {
		File f = new File(path);
		HashMap<String, Integer> names = states.get(f.getParent());
		if(names != null) {
			names.remove(f.getName());
			// Removes the parent's map once it is empty, so no empty folder entries are left
			// behind.
			if(names.isEmpty()) states.remove(f.getParent());
		}
		if(recursive) {
			String prefix = path + "/";
			// The keys are copied first, because removing entries from the HashMap while iterating
			// its own key set would throw ConcurrentModificationException.
			ArrayList<String> keys = new ArrayList<String>(states.keySet());
			// The key equal to path holds the folder's direct children, and the prefix covers
			// every deeper folder.
			for(String k : keys) {
				if(k.equals(path) || k.startsWith(prefix)) states.remove(k);
			}
		}
	}

	/**
	 * A file renamed inside parentPath keeps its state under the new name.
	 */
	static synchronized void renameFileEntry(String parentPath, String oldName, String newName) {
		HashMap<String, Integer> names = states.get(parentPath);
		if(names != null) {
			// Only an existing entry moves: a missing oldName changes nothing, and a state already
			// under newName is overwritten.
			Integer s = names.remove(oldName);
			if(s != null) names.put(newName, s);
		}
	}

	/**
	 * A renamed folder takes the states of everything below it along.
	 */
	static synchronized void renameRootPath(String oldPath, String newPath) {
		String prefix = oldPath + "/";
		// Each key under oldPath has that prefix swapped, so /a/b/c with oldPath /a/b and newPath
		// /x becomes /x/c. The keys are copied first, for the same reason as in unmarkRead.
		ArrayList<String> keys = new ArrayList<String>(states.keySet());
		for(String k : keys) {
			if(k.equals(oldPath) || k.startsWith(prefix)) {
				states.put(newPath + k.substring(oldPath.length()), states.remove(k));
			}
		}
		// The folder's own entry in its parent's map is moved too, and setState files it under the
		// new parent and name.
		File of = new File(oldPath);
		HashMap<String, Integer> names = states.get(of.getParent());
		if(names != null && names.containsKey(of.getName())) {
			setState(newPath, names.remove(of.getName()));
		}
	}

	/**
	 * Loads the states of path from the records (MainActivity.lastFiles when records is null) and
	 * from its bookmark keys. With recursive set, everything below path is loaded too; with clear
	 * set, the old states there are dropped first.
	 */
	static void loadRecordLine(String path, String records, boolean recursive, Activity activity, boolean clear) {
		// Clearing comes first, so states whose records are gone disappear while the rest are
		// rebuilt.
		if(clear) unmarkRead(path, recursive);
		String prefix = path + "/";
		SharedPreferences sp = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		for(String k : sp.getAll().keySet()) {
			if(k.startsWith("bm-img-") || k.startsWith("bm-txt-")) {
				// Both key prefixes are seven characters long, so substring(7) leaves the file
				// path.
				String p = k.substring(7);
				// Bookmarks are loaded before the records, so a record for the same file later
				// replaces state 3 with 1 or 2.
				if(p.equals(path) || (recursive && p.startsWith(prefix))) setState(p, 3);
			}
		}
		String list = records != null ? records : MainActivity.lastFiles;
		if(list == null) return;
		// Records are one per line, each in the format stateOfRecord expects.
		for(String line : list.split("\n")) {
			String[] fields = recordFields(line);
			if(fields[0].equals(path) || (recursive && fields[0].startsWith(prefix))) {
				setState(fields[0], stateOfRecord(fields));
			}
		}
	}

	/**
	 * Rebuilds every state from the bookmark keys and MainActivity.lastFiles.
	 */
	static void reloadReadState(Context context) {
		// Only the clear is done under the lock; each setState below takes the lock again for its
		// own entry.
		synchronized(ReadStateManager.class) {
			states.clear();
		}
		SharedPreferences sp = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		for(String k : sp.getAll().keySet()) {
			// As in loadRecordLine, bookmarked files get 3 first and any recent-list record for
			// the same file then overrides it.
			if(k.startsWith("bm-img-") || k.startsWith("bm-txt-")) setState(k.substring(7), 3);
		}
		String list = MainActivity.lastFiles;
		if(list == null) return;
		for(String line : list.split("\n")) {
			// Blank lines, such as the one between two consecutive newlines, are skipped.
			if(line.length() == 0) continue;
			String[] fields = recordFields(line);
			setState(fields[0], stateOfRecord(fields));
		}
	}

	/**
	 * Shows text on the button from any thread.
	 */
	static void showStatus(MainActivity activity, final TextView button, final String text) {
		// setText must run on the UI thread, so the change is posted there; button and text are
		// final so the Runnable can capture them.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.setText(text);
			}
		});
	}

	static void setRowTextColor(TextView view, int state, int defaultColor) {
		// Unread rows keep the caller's default colour instead of the neutral colour stateColor
		// would give.
		view.setTextColor(state == 0 ? defaultColor : stateColor(state));
	}

	static void setTextColorForState(TextView view, int state) {
		// Unlike setRowTextColor, state 0 here gets stateColor's neutral colour.
		view.setTextColor(stateColor(state));
	}

	/**
	 * ListView rows: a plain row for state 0, else the state's tint.
	 */
	static void setRowBackground(View row, int state) {
		row.setBackgroundColor(state == 0 ? Color.TRANSPARENT : rowTint(state));
	}

	/**
	 * RecyclerView rows: the bordered selector, under the state's tint.
	 */
	static void setRowBorderBackground(View row, int state) {
		// The bordered selector is chosen per theme and loaded on every call.
		Drawable base = row.getResources().getDrawable(isWhiteTheme() ? R.drawable.list_selector_withborder_white : R.drawable.list_selector_withborder);
		if(state == 0) {
			row.setBackground(base);
		} else {
			// LayerDrawable draws its layers in array order, so the tint goes underneath and the
			// selector is drawn on top of it.
			row.setBackground(new LayerDrawable(new Drawable[]{new ColorDrawable(rowTint(state)), base}));
		}
	}

	/**
	 * The ripple colour of a thumbnail in a given state.
	 */
	static int getColor(Resources res, int state) {
		// Unread thumbnails use the mytransgrey resource; the other states share rowTint's colour
		// at 0x30 alpha.
		return state == 0 ? res.getColor(R.color.mytransgrey) : rowTint(state);
	}

	/**
	 * The small icon of a file name's kind, in the variant of its state: plain, R (1), C (2) or
	 * D (3). Images have no D variant and keep the plain icon.
	 */
	static void setFileIcon(MainActivity activity, ImageView view, String name, int state) {
		// The kind is tested on the lower-cased extension in the order text, image, pdf, epub and
		// archive; anything else gets the unknown icon.
		String ext = AppUtils.getFileExtensionLower(name);
		Bitmap b;
		// The white theme takes its icons from BitmapIcons and the dark theme from IconBitmaps.
		if(isWhiteTheme()) {
			if(AppUtils.isTextExt(ext)) {
				b = state == 1 ? BitmapIcons.getTextIconR(activity) : state == 2 ? BitmapIcons.getTextIconC(activity) : state == 3 ? BitmapIcons.getTextIconD(activity) : BitmapIcons.getTextIcon(activity);
			} else if(AppUtils.isImageExt(ext)) {
				// With no D variant for images, state 3 falls through to the plain image icon, as
				// state 0 does.
				b = state == 1 ? BitmapIcons.getImageIconR(activity) : state == 2 ? BitmapIcons.getImageIconC(activity) : BitmapIcons.getImageIcon(activity);
			} else if("pdf".equals(ext)) {
				b = state == 1 ? BitmapIcons.getPdfIconR(activity) : state == 2 ? BitmapIcons.getPdfIconC(activity) : state == 3 ? BitmapIcons.getPdfIconD(activity) : BitmapIcons.getPdfIcon(activity);
			} else if("epub".equals(ext)) {
				b = state == 1 ? BitmapIcons.getEpubIconR(activity) : state == 2 ? BitmapIcons.getEpubIconC(activity) : state == 3 ? BitmapIcons.getEpubIconD(activity) : BitmapIcons.getEpubIcon(activity);
			} else if(AppUtils.isArchiveExt(ext)) {
				b = state == 1 ? BitmapIcons.getZipIconR(activity) : state == 2 ? BitmapIcons.getZipIconC(activity) : state == 3 ? BitmapIcons.getZipIconD(activity) : BitmapIcons.getZipIcon(activity);
			} else {
				b = state == 1 ? BitmapIcons.getUknIconR(activity) : state == 2 ? BitmapIcons.getUknIconC(activity) : state == 3 ? BitmapIcons.getUknIconD(activity) : BitmapIcons.getUknIcon(activity);
			}
		} else {
			if(AppUtils.isTextExt(ext)) {
				b = state == 1 ? IconBitmaps.getIconTextR(activity) : state == 2 ? IconBitmaps.getIconTextC(activity) : state == 3 ? IconBitmaps.getIconTextD(activity) : IconBitmaps.getIconText(activity);
			} else if(AppUtils.isImageExt(ext)) {
				b = state == 1 ? IconBitmaps.getIconImageR(activity) : state == 2 ? IconBitmaps.getIconImageC(activity) : IconBitmaps.getIconImage(activity);
			} else if("pdf".equals(ext)) {
				b = state == 1 ? IconBitmaps.getIconPdfR(activity) : state == 2 ? IconBitmaps.getIconPdfC(activity) : state == 3 ? IconBitmaps.getIconPdfD(activity) : IconBitmaps.getIconPdf(activity);
			} else if("epub".equals(ext)) {
				b = state == 1 ? IconBitmaps.getIconEpubR(activity) : state == 2 ? IconBitmaps.getIconEpubC(activity) : state == 3 ? IconBitmaps.getIconEpubD(activity) : IconBitmaps.getIconEpub(activity);
			} else if(AppUtils.isArchiveExt(ext)) {
				b = state == 1 ? IconBitmaps.getIconZipR(activity) : state == 2 ? IconBitmaps.getIconZipC(activity) : state == 3 ? IconBitmaps.getIconZipD(activity) : IconBitmaps.getIconZip(activity);
			} else {
				b = state == 1 ? IconBitmaps.getIconUknR(activity) : state == 2 ? IconBitmaps.getIconUknC(activity) : state == 3 ? IconBitmaps.getIconUknD(activity) : IconBitmaps.getIconUkn(activity);
			}
		}
		view.setImageBitmap(b);
	}

	/**
	 * A folder row: the folder icon in the state's variant, and the label in the state's colour.
	 */
	static void setRowIcon(MainActivity activity, ImageView view, TextView label, int state) {
		Bitmap b;
		if(isWhiteTheme()) {
			b = state == 1 ? BitmapIcons.getFolderIconR(activity) : state == 2 ? BitmapIcons.getFolderIconC(activity) : state == 3 ? BitmapIcons.getFolderIconD(activity) : BitmapIcons.getFolderIcon(activity);
		} else {
			b = state == 1 ? IconBitmaps.getIconFolderR(activity) : state == 2 ? IconBitmaps.getIconFolderC(activity) : state == 3 ? IconBitmaps.getIconFolderD(activity) : IconBitmaps.getIconFolder(activity);
		}
		view.setImageBitmap(b);
		setTextColorForState(label, state);
	}

	/**
	 * The placeholder of a grid cell until its thumbnail loads: the big icon of the file type
	 * (MainActivity.getFileType: 1 image, 2 text, 4 archive, 8 pdf, 16 epub) at the given alpha,
	 * tinted with the state's colour. The loaders clear the tint when the thumbnail arrives.
	 */
	static void applyFilterIcon(ImageView view, int type, int state, int alpha, MainActivity activity) {
		Bitmap b;
		// Each type code is a single bit, so a combined value or any other number gets the unknown
		// icon.
		switch(type) {
			case 1:
				b = IconBitmaps.getBigImg(activity);
				break;
			case 2:
				b = IconBitmaps.getBigTxt(activity);
				break;
			case 4:
				b = IconBitmaps.getBigComp(activity);
				break;
			case 8:
				b = IconBitmaps.getBigPdf(activity);
				break;
			case 16:
				b = IconBitmaps.getBigEpub(activity);
				break;
			default:
				b = IconBitmaps.getBigUkn(activity);
		}
		view.setImageBitmap(b);
		view.setImageAlpha(alpha);
		if(state == 0) {
			view.clearColorFilter();
		} else {
			// MULTIPLY scales each pixel by the state colour and pulls the icon toward its hue;
			// state 0 instead clears any tint the view already had.
			view.setColorFilter(stateColor(state), PorterDuff.Mode.MULTIPLY);
		}
	}
}
