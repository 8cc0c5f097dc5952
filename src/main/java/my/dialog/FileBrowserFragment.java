/*
 * Shows the contents of a local directory in a ListView, keeping only the entries allowed by the
 * bit flags in MainActivity.fileFilter and sorting them by a mode held in the low byte of
 * MainActivity.previewFlagsV0. loadFile lists the shared static MainActivity.currentDir and may
 * run off the UI thread, so it posts the rebuilt entries to the UI thread, where FileListAdapter
 * draws each FileEntry row. A click on a directory goes through openFile to loadFile, and a click
 * on a file goes to the activity. Long presses and check boxes record rows by position in
 * selectedPositions, which getFiles and getFileMap turn back into files. Each listing starts with
 * startLoading, which raises pendingFlagM; loadFile's finally block lowers it again.
 */
package my.dialog;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import my.dropbox.RemoteFile;
import neo.maruglobal.R;

public class FileBrowserFragment extends Fragment implements ListHost  {
	ListView listView;
	View noContentView, goParentButton;
	/**
	 * Backing list of the adapter, so the adapter sees changes once notified; loadFile replaces
	 * its contents only inside a UI-thread runnable.
	 */
	ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
	TextView currentPathView, statusView;
	Button previousButton, sortButton;
	View refreshButton, checkAllButton, cancelButton, deleteAllButton;
	/**
	 * Directories left by loadFile calls made with incremental true; getObjects removes
	 * consecutive repeats from it in place.
	 */
	ArrayList<Object> history = new ArrayList<Object>();
	FileFilter fileFilter;
	Comparator<File> fileComparator;
	/**
	 * Row indices into entries, not files, so they describe the current listing only; a reload in
	 * the same directory, applyView and notifyChanged all reset them.
	 */
	HashSet<Integer> selectedPositions = new HashSet<Integer>();
	/**
	 * True when the current directory is bookmarked; it turns off read-state colouring and adds
	 * the picture-mode tag to the status line.
	 */
	boolean pictureFolder;
	MainActivity activity;
	/**
	 * Built on first need by addAncestors: index 0 is the external storage directory and each
	 * later index is the parent of the one before it.
	 */
	ArrayList<File> ancestors;
	public class FileListAdapter extends ArrayAdapter<FileEntry> {
        /**
         * Two digits each for year, month and day; used for the date shown in date sort modes.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd");
		LayoutInflater inflater;
		/**
		 * Cached in the row's tag so that recycled rows skip findViewById; the click listeners in
		 * onCreateView read it back to reach the check box.
		 */
		class ViewHolder {
			TextView labelView, sizeView;
			ImageView iconView;
			CheckBox checkBox;
			public ViewHolder(TextView labelView, TextView sizeView, ImageView iconView, CheckBox checkBox) {
				this.labelView = labelView;
				this.sizeView = sizeView;
				this.iconView = iconView;
				this.checkBox = checkBox;
			}	
		}
		public FileListAdapter() {
			// Passing entries itself, not a copy, lets notifyDataSetChanged pick up changes made
			// in loadFile.
			super(activity, R.layout.file_row_fs,entries);
			inflater = LayoutInflater.from(activity);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TextView labelView;
			final TextView sizeView;
			final ImageView iconView;
			final CheckBox checkBox;
			FileEntry model;
			View row;
			if(convertView == null) {
				row = inflater.inflate(R.layout.file_row_fs, parent, false);
				labelView = (TextView)row.findViewById(R.id.label);
				sizeView = (TextView)row.findViewById(R.id.size);
				iconView = (ImageView)row.findViewById(R.id.icon);
				checkBox = (CheckBox)row.findViewById(R.id.chk);
				row.setTag(new ViewHolder(labelView, sizeView, iconView, checkBox));
			} else {
				row = convertView;
		    	final ViewHolder holder = (ViewHolder) convertView.getTag();
		    	labelView = holder.labelView;
		    	sizeView = holder.sizeView;
		    	iconView = holder.iconView;
		    	checkBox = holder.checkBox;
			}
			// If position is past the end of entries, for example after they shrank, the row is
			// returned as it is instead of throwing.
			synchronized(entries) {
				if(position >= entries.size()) {
			    	return row;
			    }
				model = entries.get(position); 
			}            
			final File file = model.get();
			// a null file is the "add file" entry
            if(file == null) {
                checkBox.setVisibility(View.GONE);
                labelView.setText(R.string.addfile2);
                ReadStateManager.setRowBackground(row, 0);
                sizeView.setText("");
                iconView.setVisibility(View.VISIBLE);
            	labelView.setTextColor(-11385);
                iconView.setImageBitmap(IconBitmaps.getNewFile(activity));
                return row;
            }
            if(MainActivity.actionMode) {
                iconView.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
                sizeView.setVisibility(View.VISIBLE);
                // Recycled rows keep their previous check state, so it is set again from
                // selectedPositions on every bind.
                if(selectedPositions.contains(position)) checkBox.setChecked(true); else checkBox.setChecked(false);	
                // The listener is replaced on each bind so that it captures the position this row
                // now shows.
                checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(((CheckBox)v).isChecked()) {
							selectedPositions.add(position);
						} else {
							selectedPositions.remove(position);
						}
					}
                });
            } else {
                iconView.setVisibility(View.VISIBLE);
                sizeView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
            }
            labelView.setText(file.getName());
            // In picture folders the state is forced to 0; the state selects background, icon and
            // text colour through ReadStateManager.
            int readState = !pictureFolder ? ReadStateManager.getReadState(file.getAbsolutePath(), file.isFile()) : 0;
            ReadStateManager.setRowBackground(row, readState);
            if(file.isDirectory()) {
                sizeView.setText("");
            	ReadStateManager.setRowIcon(activity, iconView, labelView, readState);
            	return row;
            }
            ReadStateManager.setTextColorForState(labelView, readState);
            ReadStateManager.setTextColorForState(sizeView, readState);
            // date sort modes show the modification date instead of the size
            int sortMode = (MainActivity.previewFlagsV0 & 0xFF)%8;
            // Example: a low byte of 10 gives 10 % 8 = 2, so the row shows the modification date;
            // a low byte of 4 gives 4, so it shows the size.
            sizeView.setText(sortMode == 2 || sortMode == 3 ? sdf.format(new Date(file.lastModified())) : AppUtils.formatSize(file.length()));
            ReadStateManager.setFileIcon(activity, iconView,file.getName(), readState);
            return row;
        }
    }

	/**
	 * type is the sort mode reduced modulo 8. Types 1 and 7 sort by name descending; 2 and 3 sort
	 * by time, ascending and descending; 4 and 5 sort by length, ascending and descending, with
	 * the helper also taking names; every other value, such as 0 or 6, falls through to name
	 * ascending.
	 */
	private static int compareFiles(int type, File left, File right)
	{
		if(type == 1 || type == 7) return AppUtils.compareNames(right.getName(), left.getName());
		if(type == 2) return AppUtils.compareByTimeThenName(left.lastModified(), right.lastModified(), left.getName(), right.getName());
		if(type == 3) return AppUtils.compareByTimeThenName(right.lastModified(), left.lastModified(), right.getName(), left.getName());
		if(type == 4) return AppUtils.compareByTimeThenName(left.length(), right.length(), left.getName(), right.getName());
		if(type == 5) return AppUtils.compareByTimeThenName(right.length(), left.length(), right.getName(), left.getName());		
		return AppUtils.compareNames(left.getName(), right.getName());
	}
	/**
	 * Walks up through getParentFile until the root, stopping after level 100 so a very deep chain
	 * cannot recurse without end.
	 */
	private void addAncestors(File current, int level)
	{
		ancestors.add(current);
		current = current.getParentFile();
		if(current != null && level < 100) addAncestors(current, level+1);
	}
    /**
     * The mode is read inside compare, so it is the flag value at sort time that counts. For types
     * 6, 7 and above 9 directories come before files; for all others they come after. Example: 14
     * puts directories first, orders the directories by 14 % 8 = 6 (name ascending) and orders the
     * files by extension.
     */
    static Comparator<File> createSortComparator()
	{
		return new Comparator<File>() {
        	@Override
        	public int compare(File file1,File file2)
        	{
        		int type = (MainActivity.previewFlagsV0 & 0xFF);
        		if(file1.isDirectory() && !file2.isDirectory())
        		{
        			return (type == 6 || type == 7 || type > 9) ? -1 : 1;
        		}
        		if(file2.isDirectory() && !file1.isDirectory())
        		{
        			return (type == 6 || type == 7 || type > 9) ? 1 : -1;
        		}
        		if(file1.isDirectory() && file2.isDirectory())
            	{
        			return compareFiles(type%8, file1,file2);
            	}
        		// Types 8 and 14 order files by lower-case extension ascending; types 9 and 15
        		// order them descending. Equal extensions fall back to names in the same
        		// direction, and types 10 to 13 reach compareFiles as 2 to 5.
        		if(type == 8 || type == 14)
        		{
        			String ext1 = AppUtils.getFileExtensionLower(file1.getName());
        			String ext2 = AppUtils.getFileExtensionLower(file2.getName());
        			int r2 = ext1.compareTo(ext2);
        			if(r2 == 0) return AppUtils.compareNames(file1.getName(), file2.getName());
        			return r2;
        		}
        		if(type == 9 || type == 15)
        		{
        			String ext1 = AppUtils.getFileExtensionLower(file1.getName());
        			String ext2 = AppUtils.getFileExtensionLower(file2.getName());
        			int r2 = ext2.compareTo(ext1);
        			if(r2 == 0) return AppUtils.compareNames(file2.getName(), file1.getName());
        			return r2;
        		}
        		return compareFiles(type%8, file1,file2);                
        	}
		};
	};
    /**
     * Directories pass unless their name starts with a dot, and bit 0x200000 lets those pass too.
     * Files must be readable and match at least one enabled bit: 1 text, 2 image, 4 archive, 8
     * pdf, 0x20 epub, 0x10 audio, 0x100000 anything neither document nor audio. With none of these
     * bits set, every file is rejected.
     */
    static FileFilter createFileFilter()
 	{
 		return new FileFilter() {
         	@Override
 			public boolean accept(File file) {
         		if(file.isDirectory()) return (MainActivity.fileFilter & 0x200000) !=0 || !file.getName().startsWith(".");
         		if(!file.canRead()) return false;
         		String ext = AppUtils.getFileExtensionLower(file.getName());
         		if(((MainActivity.fileFilter & 1) != 0) && AppUtils.isTextExt(ext)) return true;
 				if(((MainActivity.fileFilter & 2) != 0) && AppUtils.isImageExt(ext)) return true;
 				if(((MainActivity.fileFilter & 4) != 0) && AppUtils.isArchiveExt(ext)) return true;
 				if(((MainActivity.fileFilter & 8) != 0) && "pdf".equals(ext)) return true;
 				if(((MainActivity.fileFilter & 0x20) != 0) && "epub".equals(ext)) return true;
 				if(((MainActivity.fileFilter & 0x10) != 0) && AppUtils.isAudioExt(ext)) return true;
 				if(((MainActivity.fileFilter & 0x100000) != 0) && !AppUtils.isDocumentExt(ext) && !AppUtils.isAudioExt(ext)) return true;
 				return false;
 			}
         };
         
 	};
 	private void updatePathView() {
 		currentPathView.setText(MainActivity.currentDir.getAbsolutePath());
 		currentPathView.setSelected(true);
 	}
 	@Override
	public ArrayList<FileEntry> getItems() {
		return entries;
	}
	@Override
	public void selectItem(int keyCode) {
		// Only the delete key is handled; it moves focus to the go-parent button when that button
		// exists.
		if(keyCode == KeyEvent.KEYCODE_DEL && goParentButton != null) goParentButton.requestFocus();		
	}
	@Override
	public void applyView(int offset, View v, int options) {
		previousButton.setVisibility(View.GONE);	
		refreshButton.setVisibility(View.GONE);	
		goParentButton.setVisibility(View.GONE);	
		sortButton.setVisibility(View.GONE);
		checkAllButton.setVisibility(View.VISIBLE);	
		cancelButton.setVisibility(View.VISIBLE);	
		deleteAllButton.setVisibility(View.VISIBLE);
		selectedPositions.clear();
		selectedPositions.add(offset);
		if(v != null && v instanceof CheckBox) ((CheckBox)v).setChecked(true);
		notifyListChanged();
	}
	@Override
	public void openUri(Uri uri, String title) {		
	}
	@Override
	public void openFile(File file) {
		// Asks for the wait dialog only if the listing is still running 400 ms later.
		loadFile(file, true, 400);	
	}
	@Override
	public void loadFile(final File dir, final boolean incremental, final int delay) {
		startLoading(delay);
    	try{
    		boolean dir_change = false;
    		if(dir != null)
    		{
	            // Before switching, the scroll position of the old directory is stored under that
	            // directory as the string from getTitle; the UI runnable below reads it back for
	            // the new directory.
	            dir_change = dir != null && !dir.equals(MainActivity.currentDir);
	            if(dir_change && MainActivity.currentDir != null)
	            {
	            	MainActivity.positions.put(MainActivity.currentDir, getTitle());
	            	if(incremental) history.add(MainActivity.currentDir);
	            }
        		MainActivity.currentDir = dir;
    		}
    		// On the first call (openFile(null) from onCreateView) no directory is set yet, so the
    		// listing starts at external storage.
    		if(MainActivity.currentDir == null) MainActivity.currentDir = Environment.getExternalStorageDirectory();
    		// listFiles gives null for an unreadable directory, which leads to the else branch
    		// below.
    		File[] files = MainActivity.currentDir.listFiles(fileFilter);
    	    pictureFolder = MainActivity.isBookmarked(MainActivity.currentDir);
    	    final ArrayList<File> list = new ArrayList<File>();
    	    if(files != null)
    	    {
    	        for(File f: files)  list.add(f);
		        try
		        {
		        	// If sorting throws, the exception is dropped and the list keeps whatever
		        	// order it has reached.
		        	Collections.sort(list, fileComparator);
		        }catch(Exception e)
		        {
		        }
    	    } else {
    	    	// unreadable ancestor of external storage: offer the next directory down towards it
    	    	File sdcard = Environment.getExternalStorageDirectory();
    	    	// indexOf(...) == 0 means the storage path starts with dir's path, so dir lies on
    	    	// the way to storage.
    	    	if(dir != null && sdcard.getAbsolutePath().indexOf(dir.getAbsolutePath()) == 0)
    	    	{
    	    		if(ancestors == null)
    	    		{
    	    			ancestors = new ArrayList<File>();
    	    			addAncestors(sdcard, 0);
    	    		}
    	    		// Example: storage /storage/emulated/0 gives ancestors [/storage/emulated/0,
    	    		// /storage/emulated, /storage, /]. Opening /storage finds index 2 and offers
    	    		// ancestors[1], /storage/emulated.
    	    		int p = ancestors.indexOf(dir);
    	    		if(p > 0) list.add(ancestors.get(p-1));
    	    	}
    	    }
    	    // The flag is copied into a final variable so the runnable can read it.
    	    final boolean dir_change2 = dir_change;
	    	activity.runOnUiThread(new Runnable() {public void run() {
		    	entries.clear();
		    	for(File f: list) entries.add(new FileEntry.FileRow(f, null));
	    		// The add-file row (null file) is appended only when option bit 0x4000 is set,
	    		// PathUtils.isOnStorageVolume is false for the directory, and the directory is
	    		// writable.
	    		if((MainActivity.fileOpt & 0x4000) != 0 && !PathUtils.isOnStorageVolume(MainActivity.currentDir.getAbsolutePath()) && MainActivity.currentDir.canWrite())
	    			entries.add(new FileEntry.FileRow(null, null, true));
		        // A new adapter is set on the first load or after a directory change and then
		        // restores the saved scroll position. Otherwise the same adapter is notified,
		        // which keeps the scroll position but drops the selection.
		        if(listView.getAdapter() == null || dir_change2) {
		            listView.setAdapter(new FileListAdapter());
		            String pos = MainActivity.positions.get(MainActivity.currentDir);
		            // The stored value is the first visible position written as a string by
		            // getTitle.
		            if(pos != null) listView.setSelection(Integer.parseInt(pos));
		        } else {
		        	selectedPositions.clear();
		        	((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
		        }
		        updatePathView();
	            if(entries.size() > 0)
	            {
	            	noContentView.setVisibility(View.GONE);
	            	// Refreshes the status line for the new entries.
	            	onCancel();
	            	// The picture-mode notice appears until its getCurrentPath override sets bit
	            	// 0x1000 in backupFlags and saves the settings.
	            	if(pictureFolder && (MainActivity.backupFlags & 0x1000) == 0)
	            	{
	            		new ShowAgainDialog(activity, activity.getString(R.string.picturemode),activity.getString(R.string.picturemode_desc), false, false) {
							@Override
							public void getCurrentPath() {
								MainActivity.backupFlags |= 0x1000;
			            		MainActivity.saveSettings(activity);
							}
	            		}.getIndex();
	            	}
		    	} else {
		    		noContentView.setVisibility(View.VISIBLE);
		    		statusView.setVisibility(View.GONE);
		    	}
	    	}});	      
    	} finally {
    		// Runs even if the listing throws. Clearing pendingFlagM stops the delayed runnable in
    		// startLoading from opening the wait dialog, and dismissAll closes a dialog that is
    		// already shown.
    		MainActivity.pendingFlagM = false;
    		ProgressHelper.dismissAll();
    	}
	}
	
	@Override
	public void onResult(Object data) {
		focusRow(listView, data);
	}
	@Override
	public void showItem(RemoteFile file, boolean clear, boolean scrollTo, boolean toggle) {
		
	}
	@Override
	public void clearSelection() {
		ArrayAdapter<?> adapter = (ArrayAdapter<?>) listView.getAdapter();
		int count = adapter.getCount();
    	if(selectedPositions.size() >= count)
    		selectedPositions.clear();
    	else
			for(int i = 0; i < count; i++) selectedPositions.add(i);
		adapter.notifyDataSetChanged();
	}
	@Override
	public void setSelection(List<Integer> list) {
		notifyListChanged();
	}
	@Override
	public void onCancel() {
    	File file;
		if(entries.size() <= 0) {
    		statusView.setVisibility(View.GONE);
    		return;
    	}
    	if((MainActivity.fileOpt & 0x10000000) != 0) {
	    	int count=0, count2=0;
	    	long size = 0;
	    	for(FileEntry en : entries){ 
	    		file = en.get();
	    		if(file == null) continue;
	    		if(file.isFile()) {
	    			count++;
	    			size += file.length();
	    		} else count2++;
	    	}  
	    	statusView.setVisibility(View.VISIBLE);
	    	if(pictureFolder) {
		    	statusView.setText(AppUtils.highlightSpanPlain(getString(R.string.statusf).
    	    			replace("{0}",String.valueOf(count)).replace("{1}",String.valueOf(count2)).replace("{2}",AppUtils.formatSize(size)) 
    	    			+ "  #" + getString(R.string.picturemode) + "#"));
	    	}
	    	else statusView.setText(getString(R.string.statusf).
    			replace("{0}",String.valueOf(count)).replace("{1}",String.valueOf(count2)).replace("{2}",AppUtils.formatSize(size)) );
    	} else {
    		if(pictureFolder) {
	    		statusView.setVisibility(View.VISIBLE);
        		statusView.setText(AppUtils.highlightSpanPlain("#" + getString(R.string.picturemode) + "#"));
    		} else statusView.setVisibility(View.GONE);
    	}
	}
	@Override
	public void setChecked2(boolean isChecked1) {
		
	}
	@Override
	public void notifyChanged() {
		previousButton.setVisibility(View.VISIBLE);	
		refreshButton.setVisibility(View.VISIBLE);	
		goParentButton.setVisibility(View.VISIBLE);	
		sortButton.setVisibility(View.VISIBLE);
		checkAllButton.setVisibility(View.GONE);	
		cancelButton.setVisibility(View.GONE);	
		deleteAllButton.setVisibility(View.GONE);	
		selectedPositions.clear();
		notifyListChanged();
	}
	@Override
	public void reset() {
		// The label depends only on whether MainActivity.favorites is null.
		if(MainActivity.favorites == null) previousButton.setText(R.string.gohome);
		else previousButton.setText(R.string.shortcut);
	}
	@Override
	public ArrayList<File> getFiles() {
		ArrayList<File> files = new ArrayList<File>();
		ListAdapter adapter = listView.getAdapter();
		File file;
		for(Integer pos : selectedPositions) {
			FileEntry item = (FileEntry)adapter.getItem(pos);
			file = item.get();
			if(file != null) files.add(item.get());
		}	
		return files;
	}
	
	@Override
	public String getTitle() {
		// Returns the first visible row index as text; loadFile stores it as the scroll position
		// of the directory being left.
		return String.valueOf(listView.getFirstVisiblePosition());
	}
	@Override
	public ArrayList<Object> getObjects() {
		// Collapses runs of equal entries in the history list itself, not in a copy. Example: [a,
		// b, b, a] becomes [a, b, a].
		Object last = null;
        for(Iterator<Object> it = history.iterator();it.hasNext();) {
            Object current = it.next();
            if(current.equals(last)) {
                it.remove();
            } else last = current;
        }
		return history;
	}
	@Override
	public HashMap<Integer, File> getFileMap() {
		HashMap<Integer, File> result = new HashMap<Integer, File>();
		File file;
		for(Integer pos : selectedPositions) {
            FileEntry item = entries.get(pos);
			file = item.get();
			if(file != null) result.put(pos, item.get());
		}	
		return result;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
		View rootView = findViews(inflater, container);
		// The comparator must exist before openFile(null) below sorts the first listing.
		fileComparator = FileBrowserFragment.this.createSortComparator();	
		listView = (ListView)rootView.findViewById(R.id.list);
	    // The vertical scroll bar is shown only above API 18 and only when option bit 0x100 of
	    // fileOpt2 is set.
	    if(Build.VERSION.SDK_INT > 18 && (MainActivity.fileOpt2 & 0x100) != 0)
	    	listView.setVerticalScrollBarEnabled(true);
	    else listView.setVerticalScrollBarEnabled(false);	    
		listView.setHorizontalScrollBarEnabled(false);
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, long id) {
	    	    File file = ((FileEntry)parent.getItemAtPosition(position)).get();
    	    	FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder)v.getTag();
                // A row view without a holder gives the long-press handler a null check box.
                CheckBox checkBox = holder != null ? holder.checkBox : null;
		        return onRowLongClick(file, position, checkBox);
	        }
	    });
	    listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, long id) {
				File file = ((FileEntry)parent.getItemAtPosition(position)).get();
				if(file == null) {
					FilesystemFragmentV21.createNamedFile(activity, FileBrowserFragment.this);
					return;
				}
				// Clicks act on the file that activity.resolveExistingFile returns, not on the
				// entry's file itself.
				final File cand = activity.resolveExistingFile(file);
				if(!MainActivity.actionMode) {
					if(cand.isDirectory()) {
						if(previousButton!=null) previousButton.requestFocus();
						// Focus moves to the previous button first, then the directory listing
						// runs through AppUtils.executeAsync instead of on the UI thread.
						AppUtils.executeAsync(new Runnable() {
	    	    			public void run() {
	    	    				openFile(cand);
	    	    			}
	    	    		}, activity);
						return;
					}
					// A readable file goes to the activity; otherwise a warning shows the file's
					// path in place of {0}.
					if(cand.canRead()) activity.openFile(cand, null, false, false);
					else new ShowAgainDialog(activity, activity.getString(R.string.warning),activity.getString(R.string.cannotopen).replace("{0}", cand.getAbsolutePath()), false, false).getIndex();
				} else {
					// In selection mode a click toggles the row's check box instead of opening
					// anything.
					FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder)v.getTag();
					if(holder == null || holder.checkBox == null) return;
					CheckBox checkBox = holder.checkBox;
					toggleCheck(checkBox, position);
				}				
			}
        });
	    // The filter has to exist before the first listing, which passes fileFilter to listFiles.
	    initFilter();
	  	openFile(null);
		return rootView;
	}
	@Override
	public void onResume ()
	{		
		super.onResume();
		// The activity is fetched again only if it is still unset.
		if(activity == null) activity = (MainActivity) getActivity();
	}
	void initFilter()
	{
		fileFilter = createFileFilter();
	}
	@Override
	public void refresh(boolean resort) {
		// With resort true the filter and comparator are rebuilt so that changed flags apply to
		// the reload.
		if(resort) {
			initFilter();
			fileComparator = createSortComparator();
		}
		loadFile(null, false, 400);
	}
	/** Redraws the rows after the selection changed. */
	void notifyListChanged() {
		((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
	}
	/** Leaves selection mode and shows the wait dialog after delay ms (0: at once) while a listing runs. */
	void startLoading(final int delay) {
		// pendingFlagM is raised on the calling thread before anything is posted, so it is set
		// before the listing begins. Example: with delay 400 the dialog opens only if the listing
		// has not finished after 400 ms; a negative delay shows no dialog.
		MainActivity.busy = false;
		MainActivity.pendingFlagM = true;
		activity.runOnUiThread(new Runnable() {public void run() {
			if(MainActivity.actionMode) {
				MainActivity.actionMode = false;
				notifyChanged();
			}
			if(delay > 0)
			{
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if(MainActivity.pendingFlagM) ProgressHelper.getPleaseDialog(activity);
					}
				}, delay);
			} else if(delay == 0) ProgressHelper.getPleaseDialog(activity);
		}});
	}
	/** Focuses data if it is a View, else the visible row tagged with data, else the first row. */
	static void focusRow(ViewGroup listView, Object data) {
		if(data != null && data instanceof View) {
			((View)data).requestFocus();
			return;
		}
		int size = listView.getChildCount();
		if(size > 0)
		{	
			if(data != null)
			{
				// Only attached child views, meaning the rows on screen, are searched for the tag.
				for (int i=0; i<size; i++) {
					View v = listView.getChildAt(i);
					if(data.equals(v.getTag()))
					{
						v.requestFocus();
						return;
					}
				}
			}
			listView.getChildAt(0).requestFocus();
		}
	}
	/** Inflates the layout and finds the buttons and the path and status views. */
	View findViews(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.filesystem_fragment, container, false);
		previousButton = (Button)rootView.findViewById(R.id.previous);	
		// Called as soon as previousButton is found, because reset sets that button's text.
		reset();
		refreshButton = rootView.findViewById(R.id.refresh);	
		goParentButton = rootView.findViewById(R.id.goparent);	
		sortButton = (Button)rootView.findViewById(R.id.sort);	
		checkAllButton = rootView.findViewById(R.id.checkall);	
		cancelButton = rootView.findViewById(R.id.cancel);	
		deleteAllButton = rootView.findViewById(R.id.deleteall);	
		currentPathView = (TextView)rootView.findViewById(R.id.currpath_name2);	
		currentPathView.setFocusable(false);
		currentPathView.setSelected(true);
		statusView = (TextView)rootView.findViewById(R.id.bottomstatus);	
		noContentView = rootView.findViewById(R.id.nocontent);        
		return rootView;
	}
	/** A long press on a row: the "add file" entry asks for a new file, other files open the row menu. */
	boolean onRowLongClick(File file, int position, CheckBox checkBox) {
		if(file == null) {
			FilesystemFragmentV21.createNamedFile(activity, FileBrowserFragment.this);
			return true;
		}
		// A long press on the current directory or its parent returns false, so the press is not
		// consumed.
		if(file.equals(MainActivity.currentDir) || (MainActivity.currentDir != null && file.equals(MainActivity.currentDir.getParentFile()))) return false;
		AppUtils.vibrateShort(activity);
		// With option bit 4 set during selection mode, the pressed row is also added to the
		// selection before the row menu opens.
		if((MainActivity.fileOpt & 4) != 0 && MainActivity.actionMode) {
			selectedPositions.add(position);
			notifyListChanged();
		}
		DialogUtils.handleFileLongPress(activity, file, position, checkBox);
		return true;
	}
	/** Ticks or unticks a row in selection mode. */
	void toggleCheck(CheckBox checkBox, int position) {
		// The box is flipped first, so the new state decides whether the position is added or
		// removed.
		checkBox.setChecked(!checkBox.isChecked());
		if(checkBox.isChecked()) {
			selectedPositions.add(position);
		} else {
			selectedPositions.remove(position);
		}
	}
}
