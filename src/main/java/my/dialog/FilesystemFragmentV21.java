/*
 * Lists a folder's files in a RecyclerView and manages row selection, copy, move, paste and
 * creating new files. loadFile reads a local folder, and showItem reads a storage folder through
 * RemoteFile. Both record the old folder's scroll row and history, then hand a FileEntry list to
 * showEntries, which swaps it into entries on the UI thread. RowAdapter binds each entry.
 * MainActivity's static currentDir, currentSource, positions, clipboard and actionMode are shared
 * state that these methods read and update. selectName carries a row to reveal from
 * createNamedFile to the next showEntries.
 */
package my.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import my.dropbox.FileFilter2;
import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;
import my.dropbox.StorageFile;
import neo.maruglobal.R;

/**
 * The file list of FileBrowserFragment on a RecyclerView (API 21 and up). Rows open through
 * ClickHandler; a storage's remote folder is listed with its entries' local copies as files.
 * With a preview mode set, rows show thumbnails loaded by ThumbLoader.
 */
public class FilesystemFragmentV21 extends FileBrowserFragment {
	/** Name of the row to bring into view after the next listing. */
	static String selectName;

	Resources resources;
	int tileWidth, itemHeight;
	/** What the selection mode's action button does: 0 delete, 2 copy, 3 move (applyView's options). */
	int selectAction;
	View pasteButton;
	RecyclerView recyclerView;
	RowAdapter adapter;
	/**
	 * Pool for ThumbLoader jobs. It is made in onCreateView before the first listing, so rows
	 * bound then can queue thumbnails.
	 */
	private ThreadPoolExecutor thumbExecutor;

	class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowHolder> {
		final FilesystemFragmentV21 fragment = FilesystemFragmentV21.this;
		/**
		 * Two-digit year, used only when a date sort mode shows the modification date in the size
		 * column.
		 */
		final SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd");

		class RowHolder extends RecyclerView.ViewHolder {
			final TextView labelView, sizeView;
			final ImageView iconView;
			final CheckBox checkBox;

			RowHolder(View row) {
				super(row);
				labelView = row.findViewById(R.id.label);
				sizeView = row.findViewById(R.id.size);
				iconView = row.findViewById(R.id.icon);
				checkBox = row.findViewById(R.id.chk);
			}
		}

		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The row is inflated without attaching it, because RecyclerView attaches the holder's
			// view itself.
			return new RowHolder(LayoutInflater.from(activity).inflate(R.layout.file_row_fs, parent, false));
		}

		@Override
		public int getItemCount() {
			return entries.size();
		}

		@Override
		public void onBindViewHolder(final RowHolder holder, final int position) {
			final View row = holder.itemView;
			// position is captured in the listeners below, so a click acts on the row index this
			// bind saw.
			FileEntry model = entries.get(position);
			final File file = model.get();
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onRowLongClick(file, position, holder.checkBox);
				}
			});
			// a null file is the "add file" entry
			if (file == null) {
				holder.checkBox.setVisibility(View.GONE);
				holder.labelView.setText(R.string.addfile2);
				ReadStateManager.setRowBackground(row, 0);
				holder.sizeView.setText("");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.labelView.setTextColor(-11385);
				holder.iconView.setImageBitmap(IconBitmaps.getNewFile(activity));
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createNamedFile(activity, FilesystemFragmentV21.this);
					}
				});
				return;
			}
			// Type 100 marks a storage row whose source is its RemoteFile. Any other row wraps the
			// local file, as given back by resolveExistingFile, in a StorageFile. Directory tests
			// and sizes then go through one RemoteFile interface either way.
			RemoteFile remote = model.getType() == 100 ? (RemoteFile) ((FileEntry.FileRow) model).getSource()
					: new StorageFile(activity.resolveExistingFile(file));
			row.setOnClickListener(new ClickHandler(this, remote, file, holder, position));
			if (MainActivity.actionMode) {
				holder.iconView.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
				// Holders are recycled, so the tick is restored from selectedPositions on every
				// bind. Without this, a reused holder would show another row's state.
				holder.checkBox.setChecked(selectedPositions.contains(position));
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((CheckBox) v).isChecked()) selectedPositions.add(position);
						else selectedPositions.remove(position);
					}
				});
			} else {
				holder.iconView.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.GONE);
			}
			holder.sizeView.setVisibility(View.VISIBLE);
			holder.labelView.setText(file.getName());
			// Bookmarked picture folders skip read-state tracking and always use state 0 for the
			// background, colours and icons.
			int readState = !pictureFolder ? ReadStateManager.getReadState(file.getAbsolutePath(), !remote.isDirectory2()) : 0;
			ReadStateManager.setRowBackground(row, readState);
			// The tag is cleared on each bind and set to the position only when a thumbnail is
			// queued. An icon view reused for a folder or a non-preview row then carries no
			// position from an earlier bind.
			holder.iconView.setTag(null);
			if (remote.isDirectory2()) {
				holder.sizeView.setText("");
				ReadStateManager.setRowIcon(activity, holder.iconView, holder.labelView, readState);
				return;
			}
			ReadStateManager.setTextColorForState(holder.labelView, readState);
			ReadStateManager.setTextColorForState(holder.sizeView, readState);
			// date sort modes show the modification date instead of the size
			int sortMode = (MainActivity.previewFlagsV0 & 0xFF) % 8;
			holder.sizeView.setText(sortMode == 2 || sortMode == 3 ? sdf.format(new Date(remote.getLastModified()))
					: AppUtils.formatSize(remote.size()));
			ReadStateManager.setFileIcon(activity, holder.iconView, file.getName(), readState);
			// A preview mode shows thumbnails of the viewable files read from disk.
			int type = MainActivity.getFileType(file.getName());
			// Bits 24 to 27 of previewFlagsV0 enable a preview mode. Storage rows (type 100) never
			// get thumbnails, only the listed file types do.
			if (((MainActivity.previewFlagsV0 >> 24) & 0xf) != 0 && model.getType() != 100
					&& (type == 1 || type == 4 || type == 8 || type == 16)) {
				holder.iconView.setTag(position);
				thumbExecutor.execute(new ThumbLoader(FilesystemFragmentV21.this, holder.iconView, position, type, file,
						holder.sizeView, readState));
			}
		}
	}

	/** A LinearLayoutManager for the app's file lists. */
	static class MyLinearLayoutManager extends LinearLayoutManager {
		MyLinearLayoutManager(Context context) {
			super(context);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		resources = getResources();
		// Tile width and row height are both 64 dp, converted to pixels for this screen.
		tileWidth = itemHeight = AppUtils.dpToPx(activity, 64);
		View rootView = findViews(inflater, container);
		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button serves all selection actions: 2 and 3 transfer the ticked rows,
				// and anything else deletes.
				if (selectAction == 2 || selectAction == 3) transferSelected();
				else activity.deleteall(v);
			}
		});
		pasteButton = rootView.findViewById(R.id.paste);
		pasteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paste();
			}
		});
		// The comparator and filter must exist before openFile, because loadFile sorts with
		// fileComparator and lists with fileFilter.
		fileComparator = createSortComparator();
		initFilter();
		recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
		recyclerView.setLayoutManager(new MyLinearLayoutManager(activity));
		recyclerView.setVerticalScrollBarEnabled((MainActivity.fileOpt2 & 0x100) != 0);
		recyclerView.setHorizontalScrollBarEnabled(false);
		adapter = new RowAdapter();
		recyclerView.setAdapter(adapter);
		thumbExecutor = StorageRegistry.createExecutor(2, 4, 100);
		openFile(null);
		return rootView;
	}

	@Override
	public void loadFile(final File dir, final boolean incremental, final int delay) {
		startLoading(delay);
		try {
			boolean dirChange = false;
			if (dir != null) {
				// A directory change is counted only when the new folder differs. The old folder's
				// first visible row (getTitle) is then saved in positions, and the old folder goes
				// into history only for incremental moves.
				dirChange = !dir.equals(MainActivity.currentDir);
				if (dirChange && MainActivity.currentDir != null) {
					MainActivity.positions.put(MainActivity.currentDir, getTitle());
					if (incremental) history.add(MainActivity.currentDir);
				}
				MainActivity.currentDir = dir;
				// A local listing has no storage source, so currentSource is cleared for every
				// explicit folder.
				MainActivity.currentSource = null;
			}
			// With no folder yet, the listing falls back to external storage.
			if (MainActivity.currentDir == null) MainActivity.currentDir = Environment.getExternalStorageDirectory();
			File[] files = MainActivity.currentDir.listFiles(fileFilter);
			pictureFolder = MainActivity.isBookmarked(MainActivity.currentDir);
			final ArrayList<FileEntry> list = new ArrayList<FileEntry>();
			if (files != null) {
				ArrayList<File> sorted = new ArrayList<File>();
				Collections.addAll(sorted, files);
				try {
					// A comparator failure is ignored, so the folder is still listed.
					Collections.sort(sorted, fileComparator);
				} catch (Exception e) {
				}
				for (File f : sorted) list.add(new FileEntry.FileRow(f, null));
			} else {
				// unreadable ancestor of external storage: offer the next directory down towards it
				File sdcard = Environment.getExternalStorageDirectory();
				// indexOf == 0 means the storage path starts with dir's path, so dir can be one of
				// its ancestors.
				if (dir != null && sdcard.getAbsolutePath().indexOf(dir.getAbsolutePath()) == 0) {
					ArrayList<File> chain = new ArrayList<File>();
					// The chain runs from the storage folder up to the root, capped at 101
					// entries. For /storage/emulated/0 it is [/storage/emulated/0,
					// /storage/emulated, /storage, /].
					for (File f = sdcard; f != null && chain.size() <= 100; f = f.getParentFile()) chain.add(f);
					int p = chain.indexOf(dir);
					// For dir /storage, p is 2 and /storage/emulated is offered. p is -1 when dir
					// only shares a string prefix, and 0 for the storage folder itself, and then
					// nothing is added.
					if (p > 0) list.add(new FileEntry.FileRow(chain.get(p - 1), null));
				}
			}
			// The "add file" entry goes last, for a writable folder off the storage volumes.
			if ((MainActivity.fileOpt & 0x4000) != 0 && !PathUtils.isOnStorageVolume(MainActivity.currentDir.getAbsolutePath())
					&& MainActivity.currentDir.canWrite())
				list.add(new FileEntry.FileRow(null, null, true));
			showEntries(list, dirChange);
		} finally {
			// The finally clears the busy flag and progress dialogs even when listing throws.
			MainActivity.pendingFlagM = false;
			ProgressHelper.dismissAll();
		}
	}

	/** Puts the rows on screen, restores the folder's scroll or brings selectName into view. */
	private void showEntries(final List<FileEntry> list, final boolean dirChange) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				entries.clear();
				entries.addAll(list);
				// Selections are row indexes into the old list, so they are dropped with it.
				selectedPositions.clear();
				adapter.notifyDataSetChanged();
				int target = -1;
				if (selectName != null) {
					// Every row is checked, so the last row matching selectName wins. selectName
					// is then consumed, so it applies to one listing only.
					for (int i = 0; i < entries.size(); i++) {
						File f = entries.get(i).get();
						if (f != null && f.getName().equals(selectName)) target = i;
					}
					selectName = null;
				}
				if (target < 0 && dirChange) {
					// positions holds the first visible row as a string, from getTitle, and it is
					// parsed back here. A row named by selectName takes precedence over it.
					String pos = MainActivity.positions.get(MainActivity.currentDir);
					if (pos != null) target = Integer.parseInt(pos);
				}
				// Offset 0 puts the target row at the top of the list.
				if (target >= 0) ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(target, 0);
				currentPathView.setText(MainActivity.currentDir.getAbsolutePath());
				currentPathView.setSelected(true);
				// Paste is offered only with something on the clipboard and outside selection
				// mode.
				pasteButton.setVisibility(MainActivity.clipboard != null && !MainActivity.actionMode ? View.VISIBLE : View.GONE);
				if (entries.size() > 0) {
					noContentView.setVisibility(View.GONE);
					onCancel();
					// Once the dialog's getCurrentPath runs, bit 0x1000 is set and saved, and this
					// notice stops appearing for bookmarked folders.
					if (pictureFolder && (MainActivity.backupFlags & 0x1000) == 0) {
						new ShowAgainDialog(activity, activity.getString(R.string.picturemode), activity.getString(R.string.picturemode_desc), false, false) {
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
			}
		});
	}

	/** Opens a folder: a local one as a listing, a storage's folder with its entries' local copies. */
	@Override
	public void showItem(RemoteFile folder, boolean clear, boolean scrollTo, boolean toggle) {
		// Types up to flagCompressed are local paths and go through loadFile, with a 400 ms
		// loading delay.
		if (folder.type() <= StorageConstants.flagCompressed) {
			loadFile(new File(folder.getAbsolutePath()), true, 400);
			return;
		}
		MainActivity.pendingFlagM = true;
		try {
			File local = folder.toLocalFile(activity);
			// Unlike loadFile, any change of folder here is pushed onto history, not only
			// incremental moves.
			if (MainActivity.currentDir != null && !local.equals(MainActivity.currentDir)) {
				MainActivity.positions.put(MainActivity.currentDir, getTitle());
				history.add(MainActivity.currentDir);
			}
			MainActivity.currentDir = local;
			MainActivity.currentSource = folder;
			pictureFolder = false;
			// The filter accepts every name, so fileFilter and the sort comparator do not apply to
			// storage folders. Children keep listFiles2's order.
			List<RemoteFile> children = folder.listFiles2(new FileFilter2() {
				@Override
				public boolean accept(String name, boolean includeFiles, boolean includeDirs) {
					return true;
				}
			});
			ArrayList<FileEntry> list = new ArrayList<FileEntry>();
			// A null child list shows as an empty folder.
			if (children != null)
				for (RemoteFile c : children) {
					File copy = c.toLocalFile(activity);
					// a folder's local copy is made a folder, which the row menus (DialogUtils) test it by
					if (c.isDirectory2()) copy.mkdirs();
					list.add(new FileEntry.FileRow(c, copy, null));
				}
			// dirChange is always true here, so a saved scroll row for this folder is restored.
			showEntries(list, true);
		} finally {
			MainActivity.pendingFlagM = false;
			ProgressHelper.dismissAll();
		}
	}

	@Override
	public void applyView(int offset, View v, int options) {
		pasteButton.setVisibility(View.GONE);
		// The option is kept so the action button's click, set in onCreateView, later knows
		// whether to transfer or delete.
		selectAction = options;
		((TextView) deleteAllButton).setText(options == 3 ? R.string.movefile5 : options == 2 ? R.string.movefile4 : R.string.delete);
		MainActivity.actionMode = true;
		super.applyView(offset, v, options);
	}

	@Override
	public void clearSelection() {
		int count = adapter.getItemCount();
		// This acts as a toggle. With 5 rows and 5 selected, everything is cleared. With 3
		// selected, rows 0 to 4 are all added.
		if (selectedPositions.size() >= count) selectedPositions.clear();
		else for (int i = 0; i < count; i++) selectedPositions.add(i);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void notifyChanged() {
		pasteButton.setVisibility(MainActivity.clipboard != null ? View.VISIBLE : View.GONE);
		super.notifyChanged();
	}

	@Override
	void notifyListChanged() {
		adapter.notifyDataSetChanged();
	}

	/** The ticked rows of a copy or move selection go to the move/copy question. */
	void transferSelected() {
		// getFileMap's keys go to the question as positions, and its files are wrapped as
		// StorageFile.
		HashMap<Integer, File> map = getFileMap();
		ArrayList<RemoteFile> files = new ArrayList<RemoteFile>();
		for (File f : map.values()) files.add(new StorageFile(f));
		DialogUtils.confirmTransfer(new ArrayList<Integer>(map.keySet()), files, activity, selectAction, null);
	}

	/** Copies or moves what the move/copy question put on the clipboard into the open folder. */
	void paste() {
		MainActivity.FileSelection selection = MainActivity.clipboard;
		// The clipboard is emptied before the transfer starts, so one copy or move is pasted only
		// once.
		MainActivity.clipboard = null;
		pasteButton.setVisibility(View.GONE);
		if (selection != null) PathUtils.startTransfer(activity, selection, MainActivity.currentDir, true, false, null);
	}

	@Override
	public ArrayList<File> getFiles() {
		ArrayList<File> files = new ArrayList<File>();
		for (Integer pos : selectedPositions) {
			// Indexes past the current list are skipped, and so is the null file of the "add file"
			// row.
			File file = pos < entries.size() ? entries.get(pos).get() : null;
			if (file != null) files.add(file);
		}
		return files;
	}

	@Override
	public String getTitle() {
		LinearLayoutManager lm = recyclerView == null ? null : (LinearLayoutManager) recyclerView.getLayoutManager();
		// Returns "0" before the list exists, and also when no row is visible, where
		// findFirstVisibleItemPosition gives -1. This string is what loadFile and showItem store
		// in positions.
		return String.valueOf(lm == null ? 0 : Math.max(0, lm.findFirstVisibleItemPosition()));
	}

	@Override
	public void onResult(Object data) {
		focusRow(recyclerView, data);
	}

	/**
	 * Asks for the name of a new text file or folder in the current folder and makes it; a file
	 * with "continue" ticked opens in the editor.
	 */
	static void createNamedFile(final MainActivity activity, final FileBrowserFragment fragment) {
		// The folder is captured when the dialog opens, so later navigation does not change where
		// the file is made.
		final File dir = MainActivity.currentDir;
		final String[] items = {activity.getString(R.string.addfile2), activity.getString(R.string.afolder)};
		new ChoiceDialog(activity, activity.getString(R.string.selectact), items, -1) {
			@Override
			public void onItemSelected() {
				final boolean folder = selectedPosition == 1;
				FileNameDialog dialog = new FileNameDialog(activity, items[selectedPosition],
						activity.getString(folder ? R.string.afolder : R.string.extadding), dir, null, folder ? "" : ".txt", folder) {
					@Override
					public void onFileSelected(File file, boolean edit) {
						boolean made;
						try {
							// mkdir and createNewFile both return false when the name already
							// exists, so a duplicate name shows the warning.
							made = folder ? file.mkdir() : file.createNewFile();
						} catch (IOException e) {
							made = false;
						}
						if (!made) {
							new ShowAgainDialog(activity, activity.getString(R.string.warning),
									activity.getString(folder ? R.string.invalidfolder : R.string.invalidfile), false, false).getIndex();
							return;
						}
						// selectName is set before refresh, so the next showEntries scrolls the
						// new row into view.
						selectName = file.getName();
						fragment.refresh(false);
						if (edit && !folder) activity.openFileWith(file, null, false, false, 2, 4, false);
					}
				};
				if (folder) dialog.hideContinueCheck();
				dialog.showDialog();
			}
		}.show();
	}

	/** 0 when the local copy matches the remote file (or the file is local), 1 when it must be copied first. */
	static int indexOfFile(MainActivity activity, File file, RemoteFile remote) {
		// Local types and directories never need a copy.
		if (remote.type() <= StorageConstants.flagCompressed || remote.isDirectory2()) return 0;
		long size = remote.size();
		// Sizes must match exactly, and times are compared in whole seconds. 12999 ms and 12000 ms
		// both give 12, which counts as a match. A remote time of 0 or less skips the time check.
		if (file.exists() && file.length() == size
				&& (remote.getLastModified() <= 0 || file.lastModified() / 1000 == remote.getLastModified() / 1000))
			return 0;
		return 1;
	}

	/**
	 * Runs after at once for a local file; a storage's file is first checked against its local copy
	 * in the background and copied when needed (IndexTask).
	 */
	static void openWithCheck(MainActivity activity, RemoteFile remote, File file, boolean preset, boolean image,
							  boolean unused, Runnable after) {
		// For local types, after runs at once on the caller's thread.
		if (remote.type() <= StorageConstants.flagCompressed) {
			after.run();
			return;
		}
		AppUtils.executeAsync(new IndexTask(activity, file, remote, preset, after), activity);
	}
}
