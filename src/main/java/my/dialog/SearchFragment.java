/*
 * Searches device storage by file name, by text inside files or for images, and shows the hits
 * grouped into folders, archives, texts, images, PDFs and EPUBs under collapsible headers in a
 * RecyclerView. setVisible starts a run: a blank query goes through searchWithProgress, any other
 * through startSearch, which walks names with searchFiles and searchDirectory unless content mode
 * is chosen, in which case searchAll and searchDirectoryCount read texts, archives and EPUBs line
 * by line. Walks run on a background thread and fill the shared category lists and result maps.
 * pause then sorts the lists, and the UI thread rebuilds displayItems in setEnabledState before
 * notifying the active adapter. The volatile searchCancelled flag stops a running walk, and
 * visitedDirs keeps one walk from entering a directory twice.
 */
package my.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import my.dialog.FileEntry.DefaultFileItem;
import my.dialog.FileEntry.FileRow;
import my.dialog.FileEntry.LabeledFileItem;
import my.dorvitra.rar.RarEntry;
import my.dorvitra.z7.Zip7Entry;

import my.dropbox.AuthManager;
import my.dropbox.DropboxHelper;
import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;
import my.dropbox.StorageFile;

import neo.maruglobal.R;

public class SearchFragment extends Fragment implements FileListCallback {
	/**
	 * Both adapters are created lazily by updateAdapter; the grid one is used while search flag
	 * 0x200000 (the image condition) is set, the list one otherwise.
	 */
	ListResultAdapter listAdapter;
	GridResultAdapter gridAdapter;
	private LayoutInflater inflater;
	private RecyclerView recyclerView;
	MainActivity activity;
	TextView descView;
	Spinner conditionSpinner;
	Button researchButton;
	EditText searchEdit;
	/**
	 * Category lists filled by the directory walks. searchDirectory checks contains before adding,
	 * pause sorts them with fileComparator, and setEnabledState turns them into headers and rows.
	 */
	ArrayList<File> compressedFiles = new ArrayList<File>();
	ArrayList<File> imageFiles = new ArrayList<File>();
	ArrayList<File> textFiles = new ArrayList<File>();
	ArrayList<File> epubFiles = new ArrayList<File>();
	ArrayList<File> pdfFiles = new ArrayList<File>();
	ArrayList<File> folderFiles = new ArrayList<File>();

	/**
	 * Each map pairs a FileRow standing for one searched file with the hit rows found in it, in
	 * insertion order. textResults, archiveResults and epubResults come from content search,
	 * compressedResults from matching entry names inside archives during a name search.
	 */
	LinkedHashMap<FileEntry, List<FileEntry>> textResults = new LinkedHashMap<FileEntry, List<FileEntry>>();
	LinkedHashMap<FileEntry, List<FileEntry>> archiveResults = new LinkedHashMap<FileEntry, List<FileEntry>>();
	LinkedHashMap<FileEntry, List<FileEntry>> compressedResults = new LinkedHashMap<FileEntry, List<FileEntry>>();
	LinkedHashMap<FileEntry, List<FileEntry>> epubResults = new LinkedHashMap<FileEntry, List<FileEntry>>();
	/**
	 * The flattened rows both adapters draw; rebuilt from scratch by setEnabledState and returned
	 * as-is by getSelectedFiles.
	 */
	List<FileEntry> displayItems = new ArrayList<FileEntry>();
	/**
	 * Whether the rows of each category are listed under its header; clicking a header of type 11
	 * to 16 flips the matching flag.
	 */
	boolean expandCompressed, expandTexts,
			expandImages, expandEpubs, expandPdfs, expandFolders;
	/**
	 * True from the moment setVisible accepts a search until the worker's finally block; volatile
	 * because it is written on the worker thread and read on the UI thread by setVisible and
	 * isActive.
	 */
	volatile boolean searching;
	private String searchText;
	private Comparator<File> fileComparator;
	int resultCount;
	ThreadPoolExecutor searchExecutor;
	/**
	 * Set by setVisible when the button is pressed during a run; each walk and reader loop polls
	 * it and stops early.
	 */
	private volatile boolean searchCancelled;
	/**
	 * Width that long lines are cut to around a match; startSearch sets it to 40 on portrait
	 * displays 720 pixels wide or narrower and to 50 otherwise.
	 */
	static int snippetLength = 50;
	/**
	 * Runs a delete (type 0) or a move or copy (types 2 and 3). With extra storage roots known on
	 * API 23 and up, requestWritableAccess is asked first; a positive return ends the call here,
	 * and StorageAccessCallback carries the same type, file and position.
	 */
	private void handleFileAction(int position, File target,
			RemoteFile remote, int type) {
		if (DriveChooser.sdCardDirs != null && DriveChooser.sdCardDirs.size() > 0 && Build.VERSION.SDK_INT > 22) {
			if (PathUtils.requestWritableAccess(target, activity,
					new StorageAccessCallback(this, type, target, position)) > 0) return;
		}
		
		// A remote file is deleted through deleteRemoteFiles, a local one through deleteSingle
		// with its list position; onRowLongClick passes a remote only when its type is above
		// flagCompressed.
		if (type == 0) {
			if (remote == null) {
				DialogUtils.deleteSingle(activity, target, position,
						null, true);
			} else {
				DialogUtils.deleteRemoteFiles(Collections.singletonList(remote),
						activity, null);
			}
		} else if (Build.VERSION.SDK_INT > 22 && (type == 3 || type == 2)) {
			StorageFile sf = new StorageFile(target);
			DialogUtils.confirmMoveOrCopy(Collections.singletonList(position),
					Collections.singletonList(sf), type, activity);
		}
	}
	/**
	 * The position and entry are captured when the row is bound, so the listeners act on what the
	 * row showed at its last bind.
	 */
	private void bindRowListeners(final SearchRowHolder holder,
			final int pos, final FileEntry entry) {
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return onRowLongClick(pos, entry);
			}
		});
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRowClick(entry);
			}
		});
	}
	/**
	 * While the button reads "pause" a search is still running, so clicks only show a toast. Hit
	 * rows (types 100 and 101) and type 0 rows whose index is 0 or less are opened; headers above
	 * 10 flip their category's expand flag; type 0 rows with index 1 or 2 flip between collapsed
	 * and expanded.
	 */
	private void onRowClick(final FileEntry entry) {
		if (researchButton.getText().toString()
				.equals(activity.getString(R.string.pause))) {
			Toast.makeText(activity, R.string.aftersearch, Toast.LENGTH_SHORT)
					.show();
			return;
		} else if (entry.getType() == 100 || entry.getType() == 101
				|| (entry.getType() == 0 && ((FileRow) entry).index <= 0)) {
			// The remote lookup classifies the path by type bits; the branches below either divert
			// to an auth or unsupported message or fall through to openResult.
			File target = entry.get();
			RemoteFile remote = StorageRegistry.findRemoteFile(activity,
					target.getAbsolutePath(), false);
			// For the archive kind, the user is sent through re-authorisation, and the results are
			// cleared once it completes.
			if (remote.type() == StorageConstants.kindArchive) {
				AuthManager.showReauth(activity, remote.getAbsolutePath(),
						new Runnable() {

							@Override
							public void run() {
								clearResults();
							}
						});
				return;
			} else if ((remote.type() & StorageConstants.kindSecure) != 0) {
				// The path is split on recordSeparator and its third field is looked up with
				// findEntry; auth restarts only when an entry exists and isV2Entry rejects its
				// second token, otherwise the file opens normally.
				String[] tkn = DropboxHelper.findEntry(remote
						.getAbsolutePath().split(StorageConstants.recordSeparator)[2]);
				if (tkn != null && !DropboxHelper.isV2Entry(tkn[1])) {
					DropboxHelper.startAuth(activity, remote.getAbsolutePath(),
							new Runnable() {

								@Override
								public void run() {
									clearResults();
								}
							});
					return;
				}
			} else if ((remote.type() & StorageConstants.kindWebdav) != 0
					&& ((remote.type() & StorageConstants.flagReadOnly) != 0
							|| (remote.type() & StorageConstants.flagSystem) != 0)) {
				ActivityBinder.showUnsupported(activity,
						activity.getString(R.string.unsupportms));
				return;
			} else if ((remote.type() & StorageConstants.typeRemote) != 0) {
				ActivityBinder.showUnsupported(activity, "WebDAV");
				return;
			}
			openResult(remote, entry, target);
		} else if (entry.getType() > 10) {
			if (entry.getType() == 11)
				expandCompressed = !expandCompressed;
			else if (entry.getType() == 12)
				expandTexts = !expandTexts;
			else if (entry.getType() == 13)
				expandImages = !expandImages;
			else if (entry.getType() == 14)
				expandEpubs = !expandEpubs;
			else if (entry.getType() == 15)
				expandPdfs = !expandPdfs;
			else if (entry.getType() == 16)
				expandFolders = !expandFolders;
			// displayItems is rebuilt with the new expand flags and then the adapter is notified.
			setEnabledState(false);
			// setEnabledState(false) has just rebuilt displayItems with the flipped flag, and this
			// notification redraws it.
			notifyResults();
			return;
		} else if (entry.getType() == 0) {
			final FileRow fe = (FileRow) entry;
			// For a file row with hits, index 2 means its hits are listed below it and 1 means
			// they are hidden; setEnabledState adds the children only for 2 (or -1 for archives
			// from a name search).
			if (fe.index == 2) {
				fe.index = 1;
				setEnabledState(false);
				notifyResults();
				return;
			} else if (fe.index == 1) {
				fe.index = 2;
				setEnabledState(false);
				notifyResults();
				return;
			}
		}
	}
	/**
	 * Picks how to open a file from the row type. For 101 the tag holds "position TAB entry name",
	 * optionally with a size, as built in searchDirectory; e.g. "3\tpage04.jpg\t12345" yields
	 * tokens[0] "3" and tokens[1] "page04.jpg". Entries of file type 2 open by name with ",0,0"
	 * appended, others by "\t3:0". Other types open the file plainly.
	 */
	private void openEntry(FileEntry entry, File target) {
		if (entry.getType() == 100) {
			// A type 100 row passes its own tag as the location string, which the content searches
			// build as entry path, line index, character index and query.
			activity.openFileWith(target, entry.getTag(), false, false,
					MainActivity.getFileType(target.getName()),
					2, false);
		} else if (entry.getType() == 101) {
			String[] tokens = entry.getTag().split("\t");
			if (2 == MainActivity.getFileType(tokens[1])) {
				activity.openFileWith(target, tokens[1]
						+ TextPageView.recordSeparator + ",0,0", false, false,
						4, 2, false);
			} else {
				activity.openFileWith(target, "\t" + tokens[0] + ":0", false,
						false, 4, 1, false);
			}
		} else {
			activity.openFile(target, null, false, false);
		}
	}
	/**
	 * Switches the pager to its first page and asks the file list to show the item. Remote items
	 * (type above flagCompressed) are shown off the UI thread through showItem; local ones through
	 * openFile. A file is shown by opening its parent with selectName set to the file's name; a
	 * folder is opened itself.
	 */
	private void navigateTo(final RemoteFile remote,
			final File target, final boolean isDir) {
		MainActivity.pager.setCurrentItem(0);
		if (remote.type() > StorageConstants.flagCompressed) {
			AppUtils.executeAsync(new Runnable() {

				@Override
				public void run() {
					ListHost fl = MainActivity.fileList;
					if (isDir) {
						fl.showItem(remote, true, false, true);
					} else {
						FilesystemFragmentV21.selectName = remote.name();
						fl.showItem(remote.getParent2(), true, false, true);
					}
				}
			}, activity);
			return;
		}
		ListHost fl = MainActivity.fileList;
		if (isDir) {
			fl.openFile(target);
		} else {
			FilesystemFragmentV21.selectName = target.getName();
			fl.openFile(target.getParentFile());
		}
	}
	/**
	 * A missing local target only gets a toast. A missing remote target is fetched and opened by
	 * openWithCheck, except images while fileOpt2 bit 0x400 is set, which go to downloadRemote
	 * with their saved position. Existing files go to openEntry; folders are handed over through
	 * pendingFile and a pager switch posted 200 ms later.
	 */
	private void openResult(final RemoteFile remote,
			final FileEntry entry, final File target) {
		if (!target.exists()) {
			if (remote.type() > StorageConstants.flagCompressed) {
				final Runnable runner = new Runnable() {

					@Override
					public void run() {
						activity.openFile(target, null, false, false);
					}
				};
				boolean isImg = AppUtils.isImageExt(AppUtils
						.getFileExtensionLower(remote.name()));
				if (isImg) {
					Integer value = ActivityBinder.findSavedPosition(
							target.getAbsolutePath(), false);
					if ((MainActivity.fileOpt2 & 0x400) != 0) {
						// state is a one-element array handed to downloadRemote so the callee can
						// write into it; it is not read afterwards here.
						final int[] state = new int[1];
						StorageRegistry.downloadRemote(activity, remote, value,
								target.getParentFile(), state, runner);
						return;
					}
				}
				FilesystemFragmentV21.openWithCheck(activity,
						remote, target, false, isImg, false, runner);
				return;
			}
			Toast.makeText(activity, R.string.nofile2, Toast.LENGTH_SHORT)
					.show();
		} else if (target.isFile()) {
			openEntry(entry, target);
		} else if (target.isDirectory() && MainActivity.pager != null) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					MainActivity.pendingFile = target;
					MainActivity.pager.setCurrentItem(0);
				}
			}, 200);
		}
	}
	/**
	 * Consumes the long click during a search with a toast. A type 0 row offers delete or "move
	 * to", the latter navigating to the file in the file list. Headers 11 to 15 ask to delete
	 * every file of that category; the folder header only shows a guide. Hit rows return false so
	 * the long click is not consumed.
	 */
	private boolean onRowLongClick(final int pos, final FileEntry entry) {
		if (researchButton.getText().toString()
				.equals(activity.getString(R.string.pause))) {
			Toast.makeText(activity, R.string.aftersearch, Toast.LENGTH_SHORT)
					.show();
			return true;
		} else if (entry.getType() == 0) {
			AppUtils.vibrateShort(activity);
			final File target = entry.get();
			final boolean isFolder = target.isDirectory();
			final RemoteFile remote = StorageRegistry.findRemoteFile(activity,
					target.getAbsolutePath(), isFolder);
			String title = activity
					.getString(isFolder ? R.string.delete_folder
							: R.string.deletefile);
			new ChoiceDialog(activity, activity.getString(R.string.selectact),
					new String[] { title, activity.getString(R.string.moveto) },
					-1) {

				@Override
				public void onItemSelected() {
					// selectedPosition 0 is the delete entry and 1 the move entry, matching the
					// order of the two strings passed above.
					if (selectedPosition == 0) {
						handleFileAction(pos, target,
								remote.type() > StorageConstants.flagCompressed ? remote
										: null, 0);
					} else if (selectedPosition == 1) {
						navigateTo(remote, target, isFolder);
					}
				}
			}.show();
			return true;
		} else if (entry.getType() > 10 && entry.getType() < 100) {
			AppUtils.vibrateShort(activity);
			MainActivity a;
			ArrayList<File> fl;
			int title;
			if (entry.getType() == 11) {
				a = activity;
				fl = compressedFiles;
				title = R.string.compressed;
			} else if (entry.getType() == 12) {
				a = activity;
				fl = textFiles;
				title = R.string.texts;
			} else if (entry.getType() == 13) {
				a = activity;
				fl = imageFiles;
				title = R.string.images;
			} else if (entry.getType() == 14) {
				a = activity;
				fl = epubFiles;
				title = R.string.novels;
			} else if (entry.getType() == 15) {
				a = activity;
				fl = pdfFiles;
				title = R.string.pdfs;
			} else if (entry.getType() == 16) {
				new ShowAgainDialog(activity,
						activity.getString(R.string.guide), activity
								.getString(R.string.delete12), false, false).getIndex();
				return true;
			} else
				return true;
			// Each branch above sets fl to the category list behind the clicked header, so the
			// confirmation deletes exactly the files that header counts.
			confirmDelete(a, fl, a.getString(title));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans every entry of an archive for the query and returns one hit row per occurrence. Each
	 * hit's tag is the entry path, recordSeparator, ",line index,character index", a space and the
	 * query. Cancellation leaves both loops through the label; any exception ends the scan
	 * silently, keeping the hits found so far, and the reader is always closed.
	 */
	private ArrayList<FileEntry> searchEpubText(File entry, String query) {
		ArchiveReader reader = new ArchiveReader(entry, activity);
		ArrayList<FileEntry> results = new ArrayList<FileEntry>();
		boolean ignore = (MainActivity.searchFlags & 0x80000) != 0;
		String lq = query.toLowerCase();
		try {
			// The do-while moves through archive entries with reader.next(), re-initialising the
			// reader for each one.
			loop: do {
				reader.setPassword(null);
				reader.init();
				for (String line; (line = reader.readLine()) != null;) {
					if (searchCancelled)
						break loop;

					int start = 0;
					// Finds every occurrence in the line by resuming after the previous one: for
					// "abcabc" and "bc", hits at 1 and 4 set start to 3 then 6, and the third
					// search returns -1 and breaks. The case-insensitive search on the lowered
					// line is used only when no exact match remains and flag 0x80000 is set.
					while (true) {
						int index = line.indexOf(query, start);
						boolean exact = index >= 0;
						if (!exact) {
							if (!ignore)
								break;
							index = line.toLowerCase().indexOf(lq, start);
							if (index < 0)
								break;
						}
						String desc = line;
						int pos = index;
						// index stays relative to the full line and goes into the tag; pos is
						// searched again inside the shortened text so the highlight falls inside
						// it.
						if (line.length() > snippetLength) {
							desc = excerpt(line, query.length(), index,
									snippetLength, start);
							pos = exact ? desc.indexOf(query) : desc
									.toLowerCase().indexOf(lq);
						}
						results.add(new DefaultFileItem(entry, highlight(desc,
								query, pos), reader.getCurrentPath()
								+ TextPageView.recordSeparator + ","
								+ reader.getIndex() + "," + index + " " + query));
						start = index + query.length();
					}
				}
			} while (reader.next());
		} catch (Exception e) {
		} finally {
			reader.close();
		}
		return results;
	}
	/**
	 * Colours and bolds query.length() characters from index; index must lie inside desc with room
	 * for the whole query, or setSpan throws.
	 */
	static CharSequence highlight(String desc, String query,
			int index) {
		SpannableStringBuilder ss = new SpannableStringBuilder(desc);
		ForegroundColorSpan span1 = new ForegroundColorSpan(
				AppUtils.getHighlightColor());
		StyleSpan span2 = new StyleSpan(Typeface.BOLD);
		ss.setSpan(span1, index, index + query.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(span2, index, index + query.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return ss;
	}
	/**
	 * Same per-line scan as searchEpubText but reads chapters through ChapterReader, and lines are
	 * read only when getCount() is not 1. The reader is built inside the try, so a failing
	 * constructor just returns an empty list.
	 */
	private ArrayList<FileEntry> searchEpub(File entry, String query) {
		ArrayList<FileEntry> results = new ArrayList<FileEntry>();
		boolean ignore = (MainActivity.searchFlags & 0x80000) != 0;
		ChapterReader reader = null;
		try {
			reader = new ChapterReader(entry, activity, -1);
			String lq = query.toLowerCase();
			loop: do {
				reader.init();
				if (reader.getCount() != 1) {
					for (String line; (line = reader.readLine()) != null;) {
						if (searchCancelled)
							break loop;
						int start = 0;
						while (true) {
							int index = line.indexOf(query, start);
							boolean exact = index >= 0;
							if (!exact) {
								if (!ignore)
									break;
								index = line.toLowerCase().indexOf(lq, start);
								if (index < 0)
									break;
							}
							String desc = line;
							int pos = index;
							if (line.length() > snippetLength) {
								desc = excerpt(line, query.length(), index,
										snippetLength, start);
								pos = exact ? desc.indexOf(query) : desc
										.toLowerCase().indexOf(lq);
							}
							results.add(new DefaultFileItem(entry, highlight(
									desc, query, pos), reader.getCurrentPath()
									+ TextPageView.recordSeparator + ","
									+ reader.getIndex() + "," + index + " "
									+ query));
							start = index + query.length();
						}
					}
				}
			} while (reader.next());
		} catch (Exception e) {
		} finally {
			if (reader != null)
				reader.close();
		}
		return results;
	}
	// Cuts a long line down to about 'more' characters around the match,
	// marking the cut ends with "..."
	static String excerpt(String in, int qlen, int index, int more, int offset) {
		int tlen = index + qlen;
		if (tlen <= more) {
			return in.substring(Math.max(offset, 0), more) + "...";
		} else if (index >= in.length() - more) {
			return "..."
					+ in.substring(Math.max(offset, in.length() - more));
		} else {
			int half = (more - qlen) / 2;
			int begin = index > half ? index - half : 0;
			int end = tlen + half < in.length() ? tlen + half : in.length();
			begin = Math.max(offset, begin);
			String body = in.substring(begin, end);
			if (end < in.length())
				body = body + "...";
			return begin > 0 ? "..." + body : body;
		}
	}
	/**
	 * Same scan as the archive search over one plain text file; the tag has no path, only ",line
	 * index,character index", a space and the query.
	 */
	private ArrayList<FileEntry> searchPlainText(File entry, String query) {
		TextFileSource reader = new TextFileSource(entry);
		ArrayList<FileEntry> results = new ArrayList<FileEntry>();
		try {
			reader.selectEntry(null);
			reader.init();
			boolean ignore = (MainActivity.searchFlags & 0x80000) != 0;
			String lq = query.toLowerCase();
			for (String line; (line = reader.readLine()) != null;) {
				if (searchCancelled)
					break;

				int start = 0;
				while (true) {
					int index = line.indexOf(query, start);
					boolean exact = index >= 0;
					if (!exact) {
						if (!ignore)
							break;
						index = line.toLowerCase().indexOf(lq, start);
						if (index < 0)
							break;
					}
					String desc = line;
					int pos = index;
					if (line.length() > snippetLength) {
						desc = excerpt(line, query.length(), index,
								snippetLength, start);
						pos = exact ? desc.indexOf(query) : desc
								.toLowerCase().indexOf(lq);
					}
					results.add(new DefaultFileItem(entry, highlight(desc,
							query, pos), "," + reader.getIndex() + ","
							+ index + " " + query));
					start = index + query.length();
				}
			}
		} catch (Exception e) {
		} finally {
			reader.close();
		}
		return results;
	}
	/**
	 * Content search over the chosen folder, or over external storage, the app storage root and
	 * each storage root from getStorageRoots. Returns every hit found, while resultCount counts
	 * only the hits kept, at most MaxResult. Setting lastProgressTime to the current time enables
	 * progress text; resetting it to 0 disables it.
	 */
	int searchAll(String query, TextView descView) {
		lastProgressTime = System.currentTimeMillis();
		File root = Environment.getExternalStorageDirectory();
		resultCount = 0;
		int ret;
		if (MainActivity.searchFolder != null) {
			// Bit 0x8000 of backupFlags records that the first search has happened; it is saved
			// once, and without a chosen folder a guide dialog is also shown once on the UI
			// thread.
			if ((MainActivity.backupFlags & 0x8000) == 0) {
				MainActivity.backupFlags |= 0x8000;
				MainActivity.saveSettings(activity);
			}
			ret = searchDirectoryCount(
					new File(MainActivity.searchFolder), query, descView);
		} else {
			if ((MainActivity.backupFlags & 0x8000) == 0) {
				MainActivity.backupFlags |= 0x8000;
				MainActivity.saveSettings(activity);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new ShowAgainDialog(activity, activity
								.getString(R.string.searchfolder), activity
								.getString(R.string.searchguide), false, false)
								.getIndex();
					}
				});
			}
			ret = searchDirectoryCount(root, query, descView)
					+ searchDirectoryCount(
							new File(StorageRegistry
									.getStorageRoot(activity)), query, descView);
			DriveChooser.sdCardDirs = PathUtils
					.getStorageRoots(activity);
			// Since visitedDirs is shared across roots, a directory reachable from two roots is
			// scanned only once per run.
			for (File dir : DriveChooser.sdCardDirs) {
				ret += searchDirectoryCount(dir, query, descView);
				if (searchCancelled) {
					lastProgressTime = 0;
					return ret;
				}
			}
		}
		lastProgressTime = 0;
		visitedDirs.clear();
		return ret;
	}
	@Override
	public List<FileEntry> getSelectedFiles() {
		return displayItems;
	}
	/**
	 * Name search. Skips unreadable, non-traversable and already visited directories. A file
	 * qualifies when there is no query, its name contains the query (ignoring case with flag
	 * 0x80000), or it is an archive, whose entry names are also searched with deep flag 0x100000.
	 * Directories are listed with folder flag 0x800000 and entered unless flag 0x40000 is set;
	 * dot-directories need fileFilter 0x200000.
	 */
	void searchDirectory(File parent, String query, final TextView currentDesc) {
		if (!parent.canRead() || !parent.canExecute()
				|| visitedDirs.contains(parent))
			return;
		visitedDirs.add(parent);
		File[] files = parent.listFiles();
		boolean deep = (MainActivity.searchFlags & 0x100000) != 0;
		boolean ignore = (MainActivity.searchFlags & 0x80000) != 0;
		boolean images = (MainActivity.searchFlags & 0x200000) != 0;
		boolean fld = (MainActivity.searchFlags & 0x800000) != 0;
		if (files != null) {
			// -2: no query given; otherwise the match position in the name (-1: none)
			int index;
			String lq;
			if (query == null) {
				index = -2;
				lq = null;
			} else {
				index = -1;
				lq = query.toLowerCase();
			}
			for (final File child : files) {
				if (searchCancelled)
					return;
				String name = child.getName();
				String ext = AppUtils.getFileExtensionLower(name);

				if (query != null) {
					index = ignore ? name.toLowerCase().indexOf(lq) : name.indexOf(query);
				}

				if (child.isFile() && child.canRead()
						&& (query == null || index >= 0 || AppUtils.isArchiveExt(ext))) {
					if (AppUtils.isTextExt(ext)) {
						if (!textFiles.contains(child))
							textFiles.add(child);
					} else if (AppUtils.isImageFile(ext)) {
						if (!imageFiles.contains(child))
							imageFiles.add(child);
					} else if (AppUtils.isArchiveExt(ext)) {
						// With no query an archive is listed only outside image mode; with a query
						// only when its name matches, unless matching entries add it below.
						if ((index >= 0 || (index == -2 && !images))
								&& !compressedFiles.contains(child)) {
							compressedFiles.add(child);
						}

						// Deep mode builds a header row for the archive, highlighted when its name
						// matched, and a child row for each entry name containing the query.
						if (deep && query != null) {
							FileRow row;
							if (index >= 0) {
								CharSequence cs = highlight(name, query, index);
								row = new FileRow(child, cs, false);
							} else {
								row = new FileRow(child, name, false);
							}
							List<FileEntry> children = compressedResults
									.get(row);
							if (children == null) {
								children = new ArrayList<FileEntry>();
								compressedResults.put(row, children);
							}
							try {
								int count1 = 0;
								int count2 = 0;
								PageLoader loader = new PageLoader(child, -1,
										activity);
								// count1 counts entries of file types 1 and 4, count2 those of
								// type 2, so each child's tag starts with its position among
								// entries of its own kind: if the third type 1 entry matches, its
								// tag starts with 2. Types 1 and 4 also append the size, which
								// GridResultAdapter reads back.
								for (Object obj : loader.getEntries()) {
									String entryName;
									long size;
									if (obj instanceof org.apache.commons.compress.archivers.zip.ZipArchiveEntry) {
										org.apache.commons.compress.archivers.zip.ZipArchiveEntry ze = (org.apache.commons.compress.archivers.zip.ZipArchiveEntry) obj;
										entryName = ze.getName();
										size = ze.getSize();
									} else if (obj instanceof RarEntry) {
										RarEntry re = (RarEntry) obj;
										entryName = re.getName();
										size = re.getSize();
									} else if (obj instanceof Zip7Entry) {
										Zip7Entry e7 = (Zip7Entry) obj;
										entryName = e7.getName();
										size = e7.getSize();
									} else {
										size = 0;
										entryName = null;
									}
									if (entryName == null)
										continue;
									int type = MainActivity.getFileType(entryName);
									int found = ignore ? entryName.toLowerCase()
											.indexOf(lq) : entryName.indexOf(query);
									if (type == 1 || type == 4) {
										if (found >= 0) {
											CharSequence cs = highlight(entryName,
													query, found);
											children.add(new LabeledFileItem(child,
													cs, count1 + "\t" + entryName
															+ "\t" + size));
										}
										count1++;
									} else if (type == 2) {
										if (found >= 0) {
											CharSequence cs = highlight(entryName,
													query, found);
											children.add(new LabeledFileItem(child,
													cs, count2 + "\t" + entryName));
										}
										count2++;
									}
								}
								loader.close();
								if (children.size() > 0) {
									if (!compressedFiles.contains(child))
										compressedFiles.add(child);
									// row.index drives display and clicks: 2 lists the hits under
									// a closed-by-name archive, -1 lists them too but lets a click
									// open the archive, and 0 means no hits, so the row just
									// opens.
									if (index < 0 && !images)
										row.index = 2;
									else
										row.index = -1;
								} else {
									row.index = 0;
								}
							} catch (Exception e) {
							}
						}
					} else if ("epub".equals(ext)) {
						if (!epubFiles.contains(child))
							epubFiles.add(child);
					} else if ("pdf".equals(ext)) {
						if (!pdfFiles.contains(child))
							pdfFiles.add(child);
					}
				} else if (child.isDirectory()) {
					// A matching folder is listed unless its absolute path equals the app storage
					// root string with its name appended.
					if (fld && index >= 0) {
						String defFolder = StorageRegistry
								.getStorageRoot(activity);

						if (child.getAbsolutePath().equals(defFolder + name))
							continue;
						if (!folderFiles.contains(child))
							folderFiles.add(child);
					}
					if ((MainActivity.searchFlags & 0x40000) == 0
							&& ((MainActivity.fileFilter & 0x200000) != 0 || !name
									.startsWith(".")))
						searchDirectory(child, query, currentDesc);
				}
				// Progress text shows the current path at most about every 30 ms, and only while
				// lastProgressTime is non-zero.
				long current = System.currentTimeMillis();
				if (currentDesc != null && lastProgressTime > 0
						&& (current - lastProgressTime) > 30) {
					final File file = child;
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (activity.isFinishing())
								return;
							currentDesc.setVisibility(View.VISIBLE);
							currentDesc.setText(file.getAbsolutePath());
						}
					});
					lastProgressTime = current;
				}
			}
		}
	}

	/**
	 * Time of the last progress update; 0 outside a walk, which turns progress updates off.
	 */
	private long lastProgressTime;
	
	/**
	 * Moves focus: a View argument is focused directly; otherwise the visible row whose tag equals
	 * obj gets focus (rows are tagged with their Integer position when bound), falling back to the
	 * first visible row.
	 */
	@Override
	public void onResult(Object obj) {
		if (obj != null && obj instanceof View) {
			((View) obj).requestFocus();
			return;
		}
		int size = recyclerView.getChildCount();
		if (size > 0) {
			if (obj != null) {
				for (int i = 0; i < size; i++) {
					View v = recyclerView.getChildAt(i);
					if (obj.equals(v.getTag())) {
						v.requestFocus();
						return;
					}
				}
			}
			recyclerView.getChildAt(0).requestFocus();
		}
	}
	/**
	 * Runs a query on a worker. Position 1 of the condition spinner means content search through
	 * searchAll; other positions run a name search through searchFiles. Both expand every
	 * category, clear old results, sort the lists with pause, clear searching in a finally, and
	 * report on the UI thread. If the walk throws, searching is still cleared but the UI update is
	 * skipped.
	 */
	void startSearch(final String str) {
		searchCancelled = false;
		visitedDirs.clear();
		researchButton.setText(R.string.pause);
		descView.setText(R.string.searching);
		final String query = str == null ? null : str;
		AppUtils.executeAsync(new Runnable() {

			@Override
			public void run() {
				expandCompressed = expandTexts = expandImages = expandEpubs = expandPdfs = expandFolders = true;
				clearResults();
				if (conditionSpinner.getSelectedItemPosition() == 1) {
					int mode = 50;
					if (activity.getResources().getConfiguration().orientation ==
							Configuration.ORIENTATION_PORTRAIT &&
							activity.getWindowManager().getDefaultDisplay().getWidth() <= 720) {
						mode = 40;
					}
					snippetLength = mode;
					final int result;
					try {
						result = searchAll(query, descView);
						pause();
					} finally {
						searching = false;
					}
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (activity.isFinishing())
								return;
							// Compares kept hits with hits found: with 2500 found and 2000 kept,
							// "{0}" becomes 2000 and "{1}" 2500 in the message, and a guide dialog
							// explains the cap.
							if (result != 0) {
								int count = 0;
								for (List<FileEntry> fl : textResults.values())
									count += fl.size();
								for (List<FileEntry> fl : archiveResults
										.values())
									count += fl.size();
								for (List<FileEntry> fl : epubResults
										.values())
									count += fl.size();

								if (searchCancelled) {
									descView
											.setText(R.string.searchpause);
								} else if (result != count) {
									descView.setText(activity
											.getString(R.string.searchend2)
											.replace("{0}",
													String.valueOf(count))
											.replace(
													"{1}",
													String.valueOf(result)));
									new ShowAgainDialog(activity,
											activity.getString(R.string.guide),
											activity.getString(R.string.searchend4)
											.replace("{0}",String.valueOf(count))
													.replace("{1}",String.valueOf(result)),false,false).getIndex();
								} else {
									descView.setText(R.string.searchend);
								}
							} else {
								descView.setText(R.string.searchend);
							}

							researchButton.setText(R.string.dosearch);
							// Two seconds later resume() replaces the result message with the
							// search-folder text.
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									if (activity.isFinishing())
										return;
									resume();
								}
							}, 2 * 1000);
							setEnabledState(false);
							notifyResults();
							// Reset only after the message above has read the flag to choose
							// between the paused and finished texts.
							searchCancelled = false;
						}
					});
				} else {
					try {
						searchFiles(false, query, descView);
						pause();
					} finally {
						searching = false;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (activity.isFinishing())
								return;

							descView.setText(R.string.searchend);
							researchButton.setText(R.string.dosearch);
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									if (activity.isFinishing())
										return;
									resume();
								}
							}, 2 * 1000);
							setEnabledState(false);
							notifyResults();
							searchCancelled = false;
						}
					});
				}
			}
		}, activity);
	}
	/**
	 * Drops the given files from every category list; the result maps and displayItems are left as
	 * they are until the next rebuild.
	 */
	@Override
	public void setFiles(List<File> files) {
		compressedFiles.removeAll(files);
		imageFiles.removeAll(files);
		textFiles.removeAll(files);
		epubFiles.removeAll(files);
		pdfFiles.removeAll(files);
		folderFiles.removeAll(files);
	}
	/**
	 * Builds a DeleteConfirmDialog over the whole list with the category name substituted for
	 * "{0}", marks it destructive and then calls getIndex, the same call used to present every
	 * ShowAgainDialog in this class.
	 */
	void confirmDelete(final MainActivity activity, final List<File> files,
			String target) {
		ShowAgainDialog dlg = new DeleteConfirmDialog(this, activity,
				activity.getString(R.string.delete4), activity.getString(
						R.string.delete5).replace("{0}", target), files,
				activity);
		dlg.markDestructive();
		dlg.getIndex();
	}
	/**
	 * Holds one row's views. The grid layout leaves spaceView, spaceIcon, icon3, group and
	 * fullPath null and passes its path view as detailText, so list-only code must not run on grid
	 * rows. The last constructor argument is not stored.
	 */
	class SearchRowHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		ImageView icon2;
		ImageView icon3;
		View group;
		ImageView spaceIcon;
		View spaceView;
		TextView label;
		TextView label2;
		TextView fullPath;
		TextView detailText;

		public SearchRowHolder(View v, View spaceView, ImageView spaceIcon,
				TextView label, TextView detailText, ImageView icon, ImageView icon2,
				ImageView icon3, View group, TextView label2, TextView fullPath,
				ImageView extra) {
			super(v);
			this.spaceView = spaceView;
			this.spaceIcon = spaceIcon;
			this.fullPath = fullPath;
			this.label = label;
			this.detailText = detailText;
			this.group = group;
			this.label2 = label2;
			this.icon = icon;
			this.icon2 = icon2;
			this.icon3 = icon3;
		}
	}
	/**
	 * Rebuilds displayItems in the order folders, archives, texts, images, PDFs, EPUBs. Each
	 * category adds a TagItem header of type 11 to 16 with its file count and total size (not for
	 * folders), then its rows when expanded. In image mode (0x200000) headers are omitted and only
	 * archives and images are listed, regardless of the expand flags. Any exception stops the
	 * rebuild with an error toast.
	 */
	@Override
	public void setEnabledState(boolean clear) {
		try {
			boolean images = (MainActivity.searchFlags & 0x200000) != 0;
			boolean ignore = (MainActivity.searchFlags & 0x80000) != 0;
			// lq is set only when case is ignored; names are then highlighted at the lower-cased
			// match position, and otherwise at the exact one.
			String lq = searchText != null && ignore ? searchText.toLowerCase()
					: null;
			displayItems.clear();
			if (folderFiles.size() > 0 && !images) {
				int count = 0;
				for (File file : folderFiles) {
					// With clear set, a category is shown only if at least one of its files still
					// exists; with clear false it is shown whenever it has files.
					if (clear && file.exists()) {
						count++;
					}
				}
				if (!clear || count > 0) {
					displayItems
							.add(new FileEntry.TagItem(activity
									.getString(R.string.afolder) + "("
									+ folderFiles.size() + ")", "",
									16));
					if (expandFolders) {
						for (File f : folderFiles) {
							if (lq != null) {
								displayItems
										.add(new FileRow(
												f,
												highlight(
														f.getName(),
														searchText,
														f.getName()
																.toLowerCase()
																.indexOf(lq))));
							} else if (searchText != null) {
								displayItems
										.add(new FileRow(
												f,
												highlight(
														f.getName(),
														searchText,
														f.getName().indexOf(
																searchText))));
							} else {
								displayItems.add(new FileRow(f, f.getName()));
							}
						}
					}
				}
			}
			if (compressedFiles.size() > 0) {
				int count = 0;
				long size = 0;
				for (File file : compressedFiles) {
					if (clear && file.exists()) {
						count++;
					}
					size += file.length();
				}
				if (!clear || count > 0) {
					if (!images) {
						displayItems
								.add(new FileEntry.TagItem(activity
										.getString(R.string.compressed)
										+ "("
										+ compressedFiles.size()
										+ ")", AppUtils.formatSize(size),
										11));
					}
					if (expandCompressed || images) {
						for (File f : compressedFiles) {
							// Archives show their result-map entry when one exists:
							// compressedResults from a name search first, else archiveResults from
							// content search. A file without a matching key then adds nothing, and
							// the plain highlighted row is only built when both maps are empty.
							if (compressedResults.size() > 0) {
								for (FileEntry p : compressedResults.keySet()) {
									if (f.equals(p.get())) {
										if (!images) {
											displayItems.add(p);
										}
										// Hits from a name search are listed for index 2 or -1,
										// and always in image mode, where the archive's own row is
										// left out.
										if (((FileRow) p).index == 2
												|| ((FileRow) p).index == -1
												|| images) {
											displayItems
													.addAll(compressedResults
															.get(p));
										}
									}
								}
								continue;
							} else if (archiveResults.size() > 0) {
								for (FileEntry p : archiveResults.keySet()) {
									if (f.equals(p.get())) {
										displayItems.add(p);
										if (((FileRow) p).index == 2) {
											displayItems
													.addAll(archiveResults
															.get(p));
										}
									}
								}
								continue;
							} else if (lq != null) {
								displayItems
										.add(new FileRow(
												f,
												highlight(
														f.getName(),
														searchText,
														f.getName()
																.toLowerCase()
																.indexOf(lq))));
							} else if (searchText != null) {
								displayItems
										.add(new FileRow(
												f,
												highlight(
														f.getName(),
														searchText,
														f.getName().indexOf(
																searchText))));
							} else {
								displayItems.add(new FileRow(f, f.getName()));
							}
						}
					}
				}
			}
			if (textFiles.size() > 0 && !images) {
				int count = 0;
				long size = 0;
				for (File file : textFiles) {
					if (clear && file.exists()) {
						count++;
					}
					size += file.length();
				}
				if (!clear || count > 0) {
					displayItems
							.add(new FileEntry.TagItem(activity
									.getString(R.string.texts)
									+ "("
									+ textFiles.size()
									+ ")", AppUtils.formatSize(size),
									12));
					if (expandTexts) {
						for (File f : textFiles) {
							// A text file with content hits shows its FileRow, followed by the
							// hits when its index is 2.
							if (textResults.size() > 0) {
								for (FileEntry p : textResults.keySet()) {
									if (f.equals(p.get())) {
										displayItems.add(p);
										if (((FileRow) p).index == 2) {
											displayItems.addAll(textResults
													.get(p));
										}
									}
								}
							} else if (lq != null) {
								displayItems
										.add(new FileRow(
												f,
												highlight(
														f.getName(),
														searchText,
														f.getName()
																.toLowerCase()
																.indexOf(lq))));
							} else if (searchText != null) {
								displayItems
										.add(new FileRow(
												f,
												highlight(
														f.getName(),
														searchText,
														f.getName().indexOf(
																searchText))));
							} else {
								displayItems.add(new FileRow(f, f.getName()));
							}
						}
					}
				}
			}
			if (imageFiles.size() > 0) {
				int count = 0;
				long size = 0;
				for (File file : imageFiles) {
					if (clear && file.exists()) {
						count++;
					}
					size += file.length();
				}
				if (!clear || count > 0) {
					if (!images) {
						displayItems.add(new FileEntry.TagItem(
								activity.getString(R.string.images)
										+ "(" + imageFiles.size() + ")",
								AppUtils.formatSize(size),
								13));
					}
					if (expandImages || images) {
						for (File f : imageFiles) {
							if (lq != null) {
								FileRow fr = new FileRow(f, highlight(
										f.getName(), searchText, f.getName()
												.toLowerCase().indexOf(lq)));
								displayItems.add(fr);
							} else if (searchText != null) {
								FileRow fr = new FileRow(f, highlight(
										f.getName(), searchText, f.getName()
												.indexOf(searchText)));
								displayItems.add(fr);
							} else {
								displayItems.add(new FileRow(f, f.getName()));
							}
						}
					}
				}
			}
			if (pdfFiles.size() > 0 && !images) {
				int count = 0;
				long size = 0;
				for (File file : pdfFiles) {
					if (clear && file.exists()) {
						count++;
					}
					size += file.length();
				}
				if (!clear || count > 0) {
					displayItems
							.add(new FileEntry.TagItem(activity
									.getString(R.string.pdfs)
									+ "("
									+ pdfFiles.size()
									+ ")", AppUtils.formatSize(size),
									15));
					if (expandPdfs) {
						for (File f : pdfFiles) {
							if (lq != null) {
								displayItems
										.add(new FileRow(
												f,
												highlight(
														f.getName(),
														searchText,
														f.getName()
																.toLowerCase()
																.indexOf(lq))));
							} else if (searchText != null) {
								displayItems
										.add(new FileRow(
												f,
												highlight(
														f.getName(),
														searchText,
														f.getName().indexOf(
																searchText))));
							} else {
								displayItems.add(new FileRow(f, f.getName()));
							}
						}
					}
				}
			}
			if (epubFiles.size() > 0 && !images) {
				int count = 0;
				long size = 0;
				for (File file : epubFiles) {
					if (clear && file.exists()) {
						count++;
					}
					size += file.length();
				}
				if (!clear || count > 0) {
					displayItems
							.add(new FileEntry.TagItem(activity
									.getString(R.string.epubs)
									+ "("
									+ epubFiles.size()
									+ ")", AppUtils.formatSize(size),
									14));
					if (expandEpubs) {
						for (File f : epubFiles) {
							if (epubResults.size() > 0) {
								for (FileEntry p : epubResults.keySet()) {
									if (f.equals(p.get())) {
										displayItems.add(p);
										if (((FileRow) p).index == 2) {
											displayItems.addAll(epubResults
													.get(p));
										}
									}
								}
							} else if (lq != null) {
								displayItems
										.add(new FileRow(
												f,
												highlight(
														f.getName(),
														searchText,
														f.getName()
																.toLowerCase()
																.indexOf(lq))));
							} else if (searchText != null) {
								displayItems
										.add(new FileRow(
												f,
												highlight(
														f.getName(),
														searchText,
														f.getName().indexOf(
																searchText))));
							} else {
								displayItems.add(new FileRow(f, f.getName()));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(activity, R.string.error2, Toast.LENGTH_SHORT)
					.show();
		}
	}
	@Override
	public void onDialogResult(boolean sort, DialogInterface dlg) {
		// With no dialog there is no view to write progress into, so the walk runs without
		// progress text.
		TextView desc = dlg == null ? null:(TextView) ((Dialog) dlg).findViewById(R.id.desc);
		searchWithProgress(sort, dlg, desc);
	}
	/**
	 * Name walk with no query, which lists every file by category. sort is passed as searchFiles'
	 * clear argument, so true resets the expand flags first. The finally block dismisses the
	 * dialog and reports on the UI thread even if the walk throws.
	 */
	void searchWithProgress(final boolean sort, final DialogInterface dlg,
			final TextView desc) {
		searchCancelled = false;
		visitedDirs.clear();
		researchButton.setText(R.string.pause);
		resume();
		AppUtils.executeAsync(new Runnable() {

			@Override
			public void run() {
				try {
					clearResults();
					searchFiles(sort, null, desc);
					pause();
				} finally {
					searching = false;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dlg != null)
								AppUtils.dismissSafely(dlg);
							if (activity.isFinishing())
								return;
							descView
									.setText(searchCancelled ? R.string.searchpause
											: R.string.searchend);
							researchButton.setText(R.string.dosearch);
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									if (activity.isFinishing())
										return;
									resume();
								}
							}, 2 * 1000);
							setEnabledState(false);
							notifyResults();
						}
					});
				}
			}
		}, activity);
	}
	/**
	 * With clear set, archives start expanded only for a deep name search with a query; texts,
	 * images and EPUBs start collapsed, while PDFs and folders keep their state. Then walks the
	 * same roots as searchAll through searchDirectory.
	 */
	void searchFiles(boolean clear, String query, TextView descView) {
		if (clear) {
			expandCompressed = (MainActivity.searchFlags & 0x100000) != 0
					&& conditionSpinner.getSelectedItemPosition() == 0
					&& query != null;
			expandTexts = expandImages = expandEpubs = false;
		}
		lastProgressTime = System.currentTimeMillis();
		if (MainActivity.searchFolder != null) {
			if ((MainActivity.backupFlags & 0x8000) == 0) {
				MainActivity.backupFlags |= 0x8000;
				MainActivity.saveSettings(activity);
			}
			searchDirectory(new File(MainActivity.searchFolder), query,
					descView);
		} else {
			if ((MainActivity.backupFlags & 0x8000) == 0) {
				MainActivity.backupFlags |= 0x8000;
				MainActivity.saveSettings(activity);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new ShowAgainDialog(activity, activity
								.getString(R.string.searchfolder), activity
								.getString(R.string.searchguide), false, false)
								.getIndex();
					}
				});
			}
			searchDirectory(Environment.getExternalStorageDirectory(), query, descView);
			searchDirectory(new File(
					StorageRegistry.getStorageRoot(activity)), query,
					descView);
			DriveChooser.sdCardDirs = PathUtils.getStorageRoots(activity);
			for (File dir : DriveChooser.sdCardDirs) {
				searchDirectory(dir, query, descView);
				if (searchCancelled) {
					lastProgressTime = 0;
					return;
				}
			}
		}
		lastProgressTime = 0;
		visitedDirs.clear();
	}
	/**
	 * Directories already entered during the current walk; cleared at the start and end of every
	 * walk and checked with a linear contains.
	 */
	final ArrayList<File> visitedDirs = new ArrayList<File>();
	/**
	 * Content walk returning the number of hits in the subtree, including hits beyond the cap.
	 * Only non-empty readable files are read: texts always, archives with deep flag 0x100000 and a
	 * query, EPUBs with a query. Once resultCount reaches MaxResult, further files are neither
	 * listed nor stored. With resultCount at 1990 and a file with 25 hits, the file is listed with
	 * 10 hits, resultCount becomes 2000 and count grows by 25.
	 */
	int searchDirectoryCount(File parent, String query, final TextView currentDesc) {
		if (!parent.canRead() || !parent.canExecute()
				|| visitedDirs.contains(parent))
			return 0;
		int count = 0;
		boolean deep = (MainActivity.searchFlags & 0x100000) != 0;
		visitedDirs.add(parent);
		File[] files = parent.listFiles();
		if (files != null) {
			boolean handled;
			loop: for (final File child : files) {
				if (searchCancelled)
					break loop;
				String name = child.getName();
				if (child.isFile() && child.canRead() && child.length() > 0) {
					String ext = AppUtils.getFileExtensionLower(name);
					if (AppUtils.isTextExt(ext)) {
						ArrayList<FileEntry> results = searchPlainText(child, query);
						if (results.size() > 0) {
							count += results.size();
							if (resultCount < MaxResult) {
								textFiles.add(child);
								FileRow row = new FileRow(child, name);
								List<FileEntry> children = textResults.get(row);
								if (children == null) {
									children = new ArrayList<FileEntry>();
									// New rows start expanded (index 2) so their hits show under
									// them.
									row.index = 2;
									textResults.put(row, children);
								}
								for (FileEntry e : results) {
									if (resultCount < MaxResult) {
										children.add(e);
										resultCount++;
									} else {
										break;
									}
								}
							}
						}
						handled = true;
					} else if (deep && searchText != null && AppUtils.isArchiveExt(ext)) {
						ArrayList<FileEntry> results = searchEpubText(child, query);
						if (results.size() > 0) {
							count += results.size();
							if (resultCount < MaxResult) {
								compressedFiles.add(child);
								FileRow row = new FileRow(child, name);
								List<FileEntry> children = archiveResults
										.get(row);
								if (children == null) {
									children = new ArrayList<FileEntry>();
									row.index = 2;
									archiveResults.put(row, children);
								}
								for (FileEntry e : results) {
									if (resultCount < MaxResult) {
										children.add(e);
										resultCount++;
									} else {
										break;
									}
								}
							}
						}
						handled = true;
					} else if (searchText != null && "epub".equals(ext)) {
						ArrayList<FileEntry> results = searchEpub(child, query);
						if (results.size() > 0) {
							count += results.size();
							if (resultCount < MaxResult) {
								epubFiles.add(child);
								FileRow row = new FileRow(child, name);
								List<FileEntry> children = epubResults.get(row);
								if (children == null) {
									children = new ArrayList<FileEntry>();
									row.index = 2;
									epubResults.put(row, children);
								}
								for (FileEntry e : results) {
									if (resultCount < MaxResult) {
										children.add(e);
										resultCount++;
									} else {
										break;
									}
								}
							}
						}
						handled = true;
					} else {
						handled = false;
					}
				} else if (child.isDirectory() && child.canExecute()
						&& (MainActivity.searchFlags & 0x40000) == 0
						&& ((MainActivity.fileFilter & 0x200000) != 0 || !name
								.startsWith("."))) {
					// Directories recurse and skip the progress update below, which therefore runs
					// only after a file was considered.
					count += searchDirectoryCount(child, query, currentDesc);
					continue;
				} else {
					continue;
				}
				// At most every 200 ms a read file's path is shown; for other files the
				// "searching" text gains a dot on each side per update, e.g. "Searching" to
				// ".Searching." to "...Searching...", and starts over once it is six or more
				// characters longer.
				long current = System.currentTimeMillis();
				if (currentDesc != null && lastProgressTime > 0
						&& (current - lastProgressTime) > 200) {
					final File file = child;
					final boolean isHandled = handled;
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (activity.isFinishing())
								return;
							currentDesc.setVisibility(View.VISIBLE);
							if (isHandled)
								currentDesc.setText(file.getAbsolutePath());
							else {
								String searching = activity
										.getString(R.string.searching);
								String now = currentDesc.getText().toString();
								if (now.indexOf(searching) < 0
										|| now.length() - searching.length() >= 6)
									currentDesc.setText(searching);
								else
									currentDesc.setText("." + now + ".");
							}
						}
					});
					lastProgressTime = current;
				}
			}
		}
		return count;
	}
	/**
	 * List-mode adapter. The collapse and expand arrows come in plain and coloured variants; read
	 * state 1 picks red, 2 green, 3 blue and anything else white.
	 */
	public class ListResultAdapter extends RecyclerView.Adapter<SearchRowHolder> {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd");
		Bitmap collapsedIcon;
		Bitmap collapsedBlue;
		Bitmap collapsedRed;
		Bitmap collapsedGreen;
		Bitmap collapsedWhite;
		Bitmap expandedIcon;
		Bitmap expandedBlue;
		Bitmap expandedRed;
		Bitmap expandedGreen;
		Bitmap expandedWhite;
		/**
		 * Indent of hit rows in pixels, converted from 10 dp; headers use a fifth of it.
		 */
		int indent = AppUtils.dpToPx(activity, 10.0F);
		ListResultAdapter() {
			super();
			Resources res = getResources();
			collapsedIcon = BitmapFactory.decodeResource(res,
					R.drawable.collaps2);
			collapsedBlue = BitmapFactory.decodeResource(res,
					R.drawable.collaps2_blue);
			collapsedRed = BitmapFactory.decodeResource(res,
					R.drawable.collaps2_red);
			collapsedGreen = BitmapFactory.decodeResource(res,
					R.drawable.collaps2_green);
			collapsedWhite = BitmapFactory.decodeResource(res,
					R.drawable.collaps2_wh);
			expandedIcon = BitmapFactory
					.decodeResource(res, R.drawable.expand2);
			expandedBlue = BitmapFactory.decodeResource(res,
					R.drawable.expand2_blue);
			expandedRed = BitmapFactory.decodeResource(res,
					R.drawable.expand2_red);
			expandedGreen = BitmapFactory.decodeResource(res,
					R.drawable.expand2_green);
			expandedWhite = BitmapFactory.decodeResource(res,
					R.drawable.expand2_wh);
		}
		@Override
		public int getItemCount() {
			return displayItems.size();
		}
		void setModeIcon(ImageView iv, int index) {
			iv.setImageBitmap(index == 1 ? collapsedRed : index == 3 ?
					collapsedBlue : index == 2 ? collapsedGreen : collapsedWhite);
		}
		void setExpandIcon(ImageView iv, int index) {
			iv.setImageBitmap(index == 1 ? expandedRed : index == 3 ?
					expandedBlue : index == 2 ? expandedGreen : expandedWhite);
		}
		/**
		 * Binds three kinds of rows: headers (types 11 to 98) with category icon and arrow, file
		 * rows (type 10 or less) with read-state colours, folder and size or date, and hit rows
		 * (99 and up) with their snippet. The Integer position tag is what onResult matches when
		 * restoring focus.
		 */
		@Override
		public void onBindViewHolder(SearchRowHolder holder, int position) {
			if (position >= displayItems.size())
				return;
			FileEntry fe = displayItems.get(position);
			holder.itemView.setTag(Integer.valueOf(position));

			if (fe.getType() > 10 && fe.getType() < 99) {
				// showLast & 0xff00 == 256 selects the _white selector, the BitmapIcons set and
				// dark label colours.
				holder.itemView.setBackgroundResource((MainActivity.showLast
						& 0xff00) == 256 ?
						R.drawable.list_selector_withborder_white :
						R.drawable.list_selector_withborder);
				holder.spaceIcon.setVisibility(View.VISIBLE);
				holder.spaceView.setVisibility(View.GONE);
				if (fe.getType() == 11) {
					holder.icon.setImageBitmap((MainActivity.showLast
							& 0xff00) == 256 ? BitmapIcons
							.getZipFolderIcon(activity) : IconBitmaps.getFlippedFastSkip(activity));
					holder.spaceIcon.setImageBitmap(!expandCompressed ? collapsedIcon : expandedIcon);

				} else if (fe.getType() == 13) {
					holder.icon.setImageBitmap((MainActivity.showLast
							& 0xff00) == 256 ? BitmapIcons
							.getImageFolderIcon(activity) : IconBitmaps.getBigImg(activity));
					holder.spaceIcon.setImageBitmap(!expandImages ? collapsedIcon : expandedIcon);
				} else if (fe.getType() == 15) {
					holder.icon.setImageBitmap((MainActivity.showLast
							& 0xff00) == 256 ? BitmapIcons
							.getPdfFolderIcon(activity) : IconBitmaps.getFolderSmall(activity));
					holder.spaceIcon.setImageBitmap(!expandPdfs ? collapsedIcon : expandedIcon);
				} else if (fe.getType() == 14) {
					holder.icon.setImageBitmap((MainActivity.showLast
							& 0xff00) == 256 ? BitmapIcons
							.getEpubFolderIcon(activity) : IconBitmaps.getFolderSmall(activity));
					holder.spaceIcon.setImageBitmap(!expandEpubs ? collapsedIcon : expandedIcon);
				} else if (fe.getType() == 16) {
					holder.icon.setImageBitmap((MainActivity.showLast
							& 0xff00) == 256 ? BitmapIcons
							.getFoldersIcon(activity) : IconBitmaps.getIconFolders(activity));
					holder.spaceIcon.setImageBitmap(!expandFolders ? collapsedIcon : expandedIcon);
				} else {
					holder.icon.setImageBitmap((MainActivity.showLast
							& 0xff00) == 256 ? BitmapIcons
							.getTxtFolderIcon(activity) : IconBitmaps.getFastSkipBase(activity));
					holder.spaceIcon.setImageBitmap(!expandTexts ? collapsedIcon : expandedIcon);
				}
				holder.label.setVisibility(View.VISIBLE);
				if ((MainActivity.showLast & 0xff00) == 256) {
					holder.label.setTextColor(0xff4d4d4d);
					holder.detailText.setTextColor(0xff4d4d4d);
				} else {
					holder.label.setTextColor(0xffc0c0c0);
					holder.detailText.setTextColor(0xffc0c0c0);
				}
				holder.label.setText(fe.getTag());
				holder.detailText.setVisibility(View.VISIBLE);
				holder.label.setPadding(indent / 5, 0, 0, 0);
				holder.detailText.setText(fe.getLabel());
				holder.group.setVisibility(View.GONE);
				holder.label2.setVisibility(View.GONE);
				holder.fullPath.setVisibility(View.GONE);
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon2.setVisibility(View.GONE);
				holder.icon3.setVisibility(View.GONE);
			} else {
				File file = fe.get();
				int mode = ReadStateManager.getReadState(file.getAbsolutePath(),
						file.isFile());
				if (fe.getType() <= 10) {
					ReadStateManager.setRowBorderBackground(holder.itemView, mode);
					holder.icon.setVisibility(View.GONE);
					holder.icon2.setVisibility(View.VISIBLE);
					holder.icon3.setVisibility(View.GONE);
					holder.detailText.setVisibility(View.VISIBLE);
					holder.label.setVisibility(View.GONE);
					holder.group.setVisibility(View.VISIBLE);
					holder.label2.setVisibility(View.VISIBLE);
					// A type 0 row with a non-zero index carries hits, so it shows an arrow
					// (expand icon for 2, collapse icon otherwise) and a hit count taken from
					// whichever map holds it, e.g. "book.txt(12)".
					if (fe.getType() == 0
							&& ((FileRow) fe).index != 0) {
						holder.spaceIcon.setVisibility(View.VISIBLE);
						holder.spaceView.setVisibility(View.INVISIBLE);
						if (((FileRow) fe).index == 2) {
							setExpandIcon(holder.spaceIcon, mode);
						} else {
							setModeIcon(holder.spaceIcon, mode);
						}
						if (textResults.containsKey(fe)) {
							holder.label2.setText(fe.getLabel() + "("
									+ textResults.get(fe).size() + ")");
						} else if (archiveResults.containsKey(fe)) {
							holder.label2
									.setText(fe.getLabel()
											+ "(" + archiveResults.get(fe).size() + ")");
						} else if (compressedResults.containsKey(fe)) {
							holder.label2.setText(fe.getLabel() + "("
									+ compressedResults.get(fe).size() + ")");
						} else if (epubResults.containsKey(fe)) {
							holder.label2.setText(fe.getLabel() + "("
									+ epubResults.get(fe).size() + ")");
						} else {
							holder.label2.setText(fe.getLabel());
						}
					} else {
						holder.spaceIcon.setVisibility(View.INVISIBLE);
						holder.spaceView.setVisibility(View.INVISIBLE);
						holder.label2.setText(fe.getLabel());
					}
					holder.fullPath.setVisibility(View.VISIBLE);
					String parent = StorageRegistry.findStorageName(activity,
							file.getParent());
					// The folder line shows a storage name when findStorageName knows the parent,
					// otherwise the raw parent path.
					holder.fullPath.setText(parent == null ? file.getParent() :
							parent);
					ReadStateManager.setTextColorForState(holder.label2, mode);
					ReadStateManager.setTextColorForState(holder.fullPath, mode);
					ReadStateManager.setTextColorForState(holder.detailText, mode);
					if (!file.exists()) {
						holder.detailText.setText("-");
						holder.icon2.setImageBitmap(IconBitmaps
								.getBigComp(activity));
					} else {
						// Sort modes 4 and 5 order by time, so the date is shown instead of the
						// size.
						if (MainActivity.lastSortC == 4 ||
								MainActivity.lastSortC == 5)
							holder.detailText.setText(dateFormat.format(new Date(
									file.lastModified())));
						else
							holder.detailText.setText(AppUtils
									.formatSize(file.length()));
						if (file.isFile()) {
							ReadStateManager.setFileIcon(activity, holder.icon2,
									file.getName(), mode);
						} else {
							ReadStateManager.setRowIcon(activity, holder.icon2,
									holder.label, mode);
						}
					}
				} else {
					holder.icon.setVisibility(View.INVISIBLE);
					// Entry-name hits get the icon of the entry's file name (tokens[1] of the tag)
					// at alpha 0xbf, about 75 percent; text hits are indented by the full indent.
					if (fe.getType() == 101) {
						holder.icon3.setVisibility(View.VISIBLE);
						ReadStateManager.setFileIcon(activity, holder.icon3,
								fe.getTag().split("\t")[1], 0);
						holder.icon3.setImageAlpha(0xbf);
						holder.detailText.setVisibility(View.INVISIBLE);
						holder.label.setTextColor(0xffc0c0c0);
						holder.label.setPadding(0, 0, 0, 0);
					} else {
						holder.icon3.setVisibility(View.GONE);
						holder.detailText.setVisibility(View.GONE);
						holder.label.setTextColor(Color.WHITE);
						holder.label.setPadding(indent, 0, 0, 0);
					}
					holder.spaceIcon.setVisibility(View.INVISIBLE);
					holder.spaceView.setVisibility(View.GONE);
					holder.icon2.setVisibility(View.GONE);
					holder.label.setVisibility(View.VISIBLE);
					holder.group.setVisibility(View.GONE);
					holder.label.setText(fe.getLabel());
					holder.label2.setVisibility(View.GONE);
					holder.fullPath.setVisibility(View.GONE);
					holder.itemView.setBackgroundResource(R.drawable.list_selector_withborder);
				}
			}
			bindRowListeners(holder, position, fe);
		}
		@Override
		public SearchRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The size view is passed in the detail slot, and the extra image slot is null.
			View row = inflater.inflate(R.layout.file_row_se, parent, false);
			ImageView spaceIcon = (ImageView) row.findViewById(R.id.space1);
			View spaceView = row.findViewById(R.id.space2);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView label2 = (TextView) row.findViewById(R.id.label2);
			TextView size = (TextView) row.findViewById(R.id.size);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			ImageView icon2 = (ImageView) row.findViewById(R.id.icon2);
			ImageView icon3 = (ImageView) row.findViewById(R.id.icon3);
			View group = row.findViewById(R.id.grp);
			TextView fullPath = (TextView) row.findViewById(R.id.fullpath);
			fullPath.setSelected(true);
			row.setFocusable(true);
			return new SearchRowHolder(row, spaceView, spaceIcon, label, size,
					icon, icon2, icon3, group, label2, fullPath, null);
		}
	}

	/**
	 * Cap on content hits kept in the result maps; more are still counted.
	 */
	final static int MaxResult = 2000;
	/**
	 * Grid adapter used in image mode: one row per file with a thumbnail loaded on searchExecutor.
	 */
	public class GridResultAdapter extends RecyclerView.Adapter<SearchRowHolder> {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd");
		private float textSize = getResources().getDimension(
				R.dimen.maru_medium_text_size);
		final SearchFragment fragment = SearchFragment.this;
		int iconWidth = 0;
		int iconHeight = 0;
		public GridResultAdapter() {
			super();
			Display dpy = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			dpy.getMetrics(outMetrics);
			float mydensity = getResources().getDisplayMetrics().density;
			float dwid = Math.min(outMetrics.widthPixels / mydensity,
					outMetrics.heightPixels / mydensity);
			// icons of about 90dp across the shorter side
			int divide = (int) (dwid / 90.0F);
			iconHeight = iconWidth = (int) (dwid * mydensity / divide);
		}
		@Override
		public int getItemCount() {
			return displayItems.size();
		}
		/**
		 * Thumbnails are queued on searchExecutor; nothing is loaded while the icon size is still
		 * 0.
		 */
		void loadThumb(ImageView iv, File f, int index, 
				int pos, int type, TextView label2) {
			if (iconWidth != 0 && iconHeight != 0) {
				searchExecutor.execute(new ThumbnailLoader(this, iv, pos, f,
						type, index, label2));
			}
		}
		@Override
		public void onViewRecycled(SearchRowHolder holder) {
			super.onViewRecycled(holder);
			Drawable drawable = holder.icon.getDrawable();
			if (drawable == null)
				return;
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) drawable;
				Bitmap b = bd.getBitmap();
				if (b != null) {
					// The bitmap is passed to recycleBitmap with 70 for RGB_565, 60 for ARGB_8888
					// and 99 for other or null configs.
					int mult = 99;
					Bitmap.Config conf = b.getConfig();
					if (Bitmap.Config.RGB_565 == conf) {
						mult = 70;
					} else if (Bitmap.Config.ARGB_8888 == conf) {
						mult = 60;
					}
					BitmapLoader.recycleBitmap(((BitmapDrawable) drawable).getBitmap(), mult);
				}
			}
		}
		/**
		 * Binds a grid row. The location line is the parent folder for type 1 files and the full
		 * path for others, replaced by a storage name when one is known. For type 101 hits inside
		 * type 4 files the tag "index TAB name TAB size" gives the second line, e.g.
		 * "4\tp5.jpg\t20480" becomes the ordinal for 5 and the formatted size; otherwise
		 * modification date and size are shown.
		 */
		@Override
		public void onBindViewHolder(SearchRowHolder holder, int position) {
			if (position >= displayItems.size())
				return;
			FileEntry fe = displayItems.get(position);
			holder.itemView.setTag(Integer.valueOf(position));
			File f = fe.get();
			int type = MainActivity.getFileType(f.getName());
			int mode = ReadStateManager.getReadState(f.getAbsolutePath(),
					f.isFile());
			holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon2.setVisibility(View.GONE);
			holder.label.setTextColor(Color.WHITE);
			holder.detailText.setVisibility(View.VISIBLE);
			String path = StorageRegistry.findStorageName(activity,
					type == 1 ? f.getParent() : f.getAbsolutePath());
			if (path == null) {
				path = type == 1 ? f.getParent() : f
						.getAbsolutePath();
			}
			holder.detailText.setText(path);
			holder.label.setText(fe.getLabel());
			holder.label2.setVisibility(View.VISIBLE);
			int index = 0;
			if (fe.getType() == 101 && type == 4) {
				// A malformed tag just leaves label2 with whatever it showed before and index at
				// 0.
				try {
					String[] parts = fe.getTag().split("\t");
					index = Integer.parseInt(parts[0]);
					holder.label2.setText(AppUtils.getOrdinal(activity,index + 1) +
							" " + AppUtils.formatSize(Long.parseLong(parts[2])));
				} catch (Exception e) {
				}
			} else {
				holder.label2.setText(activity
						.getString(R.string.moddate)
						+ ":"
						+ dateFormat.format(new Date(f
								.lastModified()))
						+ " "
						+ activity
								.getString(R.string.showsize)
						+ ":"
						+ AppUtils.formatSize(f.length()));
			}
			// Read-state colours and border apply only to type 1 files; other types are drawn as
			// state 0.
			if (type == 1) {
				ReadStateManager.setRowBorderBackground(holder.itemView, mode);
				ReadStateManager.setTextColorForState(holder.label, mode);
				ReadStateManager.setRowTextColor(holder.label2, mode, Color.WHITE);
				ReadStateManager.setRowTextColor(holder.detailText, mode, Color.WHITE);
				ReadStateManager.setFileIcon(activity, holder.icon2, f.getName(),
						mode);
			} else {
				ReadStateManager.setRowBorderBackground(holder.itemView, 0);
				ReadStateManager.setTextColorForState(holder.label, 0);
				ReadStateManager.setRowTextColor(holder.label2, 0, Color.WHITE);
				ReadStateManager.setRowTextColor(holder.detailText, 0, Color.WHITE);
				ReadStateManager.setFileIcon(activity, holder.icon2, f.getName(), 0);
			}
			ReadStateManager.applyFilterIcon(holder.icon, type, mode, 255, activity);
			// The icon is tagged with its position and file name before loadThumb queues the
			// loader for it.
			holder.icon.setTag(position + "\t" + f.getName());
			loadThumb(holder.icon, f, index, position, type, holder.label2);
			bindRowListeners(holder, position, fe);
		}
		@Override
		public SearchRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View row = inflater.inflate(R.layout.file_row_se2, parent, false);
			TextView fullPath = (TextView) row.findViewById(R.id.fullpath);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView label2 = (TextView) row.findViewById(R.id.label2);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			ImageView icon2 = (ImageView) row.findViewById(R.id.chk);
			row.setFocusable(true);
			// Focus landing on the icon is passed on to the row so the row handles keys and
			// highlighting.
			icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						row.requestFocus();
					}
				}
			});
			ViewGroup.LayoutParams params = icon.getLayoutParams();
			ViewGroup.LayoutParams params2 = icon2.getLayoutParams();
			params2.width = params.width = iconWidth;
			params2.height = params.height = iconHeight;
			icon.setLayoutParams(params);
			icon2.setLayoutParams(params2);
			RecyclerView.LayoutParams params3 = (RecyclerView.LayoutParams) row
					.getLayoutParams();
			params3.height = iconHeight;
			params3.width = ViewGroup.LayoutParams.MATCH_PARENT;
			row.setLayoutParams(params3);
			return new SearchRowHolder(row, null, null, label, fullPath, icon,
					icon2, null, null, label2, null, null);
		}
	}
	/**
	 * Handler for the search button and the keyboard's search action. When the button reads
	 * "search": a worker still finishing shows the cancelling text; a blank query lists
	 * everything, one character is refused as too short, and anything longer starts a query
	 * search. When it reads "pause", the running search is told to stop.
	 */
	@Override
	public void setVisible(boolean b) {
		if (researchButton.getText().toString()
				.equals(activity.getString(R.string.dosearch))) {
			if (searching) {
				descView.setText(R.string.cnling);
				return;
			}
			searchText = null;
			String query = searchEdit.getText().toString();
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			}
			searchEdit.clearFocus();
			searching = true;
			// Only the blank check trims: "   " lists everything, while "ab " searches with its
			// trailing space.
			if (query.trim().length() == 0) {
				searchWithProgress(b, null, descView);
			} else if (query.length() == 1) {
				descView.setText(R.string.tooshort);
				searching = false;
				return;
			} else {
				searchText = query;
				startSearch(query);
			}
		} else {
			researchButton.setText(R.string.dosearch);
			descView.setText(R.string.cnling);
			searchCancelled = true;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.search_fragment, container, false);
		Button sort = (Button) v.findViewById(R.id.sort);
		researchButton = (Button) v.findViewById(R.id.research);
		View conbox = v.findViewById(R.id.conbox);
		conditionSpinner = (Spinner) conbox.findViewById(R.id.condition);
		searchEdit = (EditText) conbox.findViewById(R.id.searchtext);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					setVisible(true);
					return true;
				}
				return false;
			}
		});
		descView = (TextView) v.findViewById(R.id.desc);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				resume();
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				R.layout.simple_spinner2,
				R.id.text1,
				new String[] { activity.getString(R.string.filename),
						activity.getString(R.string.includecontent),
						activity.getString(R.string.searchimage) });
		adapter
				.setDropDownViewResource((MainActivity.showLast & 0xff00) == 256 ? R.layout.simple_spinner_dropdown2_w
						: R.layout.simple_spinner_dropdown2);
		conditionSpinner.setAdapter(adapter);
		// Spinner position 2 is image mode (flag 0x200000), 1 is content search (0x20000), 0 file
		// names; the listener below keeps the two flags mutually exclusive, e.g. choosing position
		// 1 clears 0x200000 and sets 0x20000.
		if ((MainActivity.searchFlags & 0x200000) != 0) {
			conditionSpinner.setSelection(2);
		} else if ((MainActivity.searchFlags & 0x20000) != 0) {
			conditionSpinner.setSelection(1);
		} else {
			conditionSpinner.setSelection(0);
		}
		conditionSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v,
							int position, long id) {
						MainActivity.searchFlags = position == 2 ? (MainActivity.searchFlags
								& ~0x20000 | 0x200000)
								: position == 1 ? (MainActivity.searchFlags
										& ~0x200000 | 0x20000)
										: MainActivity.searchFlags
												& ~0x20000
												& ~0x200000;
						// Results are cleared because image mode changes which adapter and which
						// rows are shown.
						clearResults();
						MainActivity.saveSettings(activity);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		refresh();
		recyclerView = (RecyclerView) v.findViewById(R.id.list);
		recyclerView.setHasFixedSize(true);
		if ((MainActivity.fileOpt2 & 0x100) != 0) {
			recyclerView.setVerticalScrollBarEnabled(true);
		} else {
			recyclerView.setVerticalScrollBarEnabled(false);
		}
		recyclerView.setHorizontalScrollBarEnabled(false);
		recyclerView.setLongClickable(true);
		RecyclerView.LayoutManager layoutManager = new FilesystemFragmentV21.MyLinearLayoutManager(
				activity);
		recyclerView.setLayoutManager(layoutManager);
		// Thumbnail executor with 2 core threads on API 23 and up, 1 below, and twice that at
		// most.
		int size = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 2 : 1;
		searchExecutor = StorageRegistry.createExecutor(size, size * 2, 100);
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		if (activity == null)
			activity = (MainActivity) getActivity();
		resume();
		// Refreshes whichever adapter matches the current mode, if it exists yet.
		RecyclerView.Adapter adapter = gridAdapter != null && (MainActivity.searchFlags & 0x200000) != 0 ?
				gridAdapter : listAdapter;
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	/**
	 * Sorts each category list with fileComparator; an exception leaves that list in walk order
	 * without stopping the others.
	 */
	@Override
	public void pause() {
		try {
			Collections.sort(compressedFiles, fileComparator);
		} catch (Exception e) {
		}
		try {
			Collections.sort(imageFiles, fileComparator);
		} catch (Exception e) {
		}
		try {
			Collections.sort(textFiles, fileComparator);
		} catch (Exception e) {
		}
		try {
			Collections.sort(epubFiles, fileComparator);
		} catch (Exception e) {
		}
		try {
			Collections.sort(pdfFiles, fileComparator);
		} catch (Exception e) {
		}
		try {
			Collections.sort(folderFiles, fileComparator);
		} catch (Exception e) {
		}
	}
	@Override
	public void resume() {
		// getString needs the fragment attached, so a detached fragment skips the update.
		if (!isAdded()) {
			return;
		}
		descView
				.setText(MainActivity.searchFolder != null ? getString(R.string.searchfolder)
						+ ": " + MainActivity.searchFolder
						: getString(R.string.searchfolder) + ": ("
								+ getString(R.string.allfolder) + ")");
	}

	/**
	 * Empties every list and map; it is also called from worker threads, so the adapter swap is
	 * posted to the UI thread.
	 */
	@Override
	public void clearResults() {
		compressedFiles.clear();
		imageFiles.clear();
		textFiles.clear();
		epubFiles.clear();
		pdfFiles.clear();
		folderFiles.clear();
		textResults.clear();
		archiveResults.clear();
		compressedResults.clear();
		epubResults.clear();
		displayItems.clear();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateAdapter(true);
			}
		});
	}

	/**
	 * Picks the grid adapter in image mode and the list adapter otherwise, creating and attaching
	 * it on first use. init reattaches an existing adapter, which is how a mode switch replaces
	 * the one on screen; otherwise it is only notified.
	 */
	public void updateAdapter(boolean init) {
		RecyclerView.Adapter adapter;
		if ((MainActivity.searchFlags & 0x200000) != 0){
			adapter = gridAdapter;
			if (adapter == null){
				gridAdapter = new GridResultAdapter();
				adapter = gridAdapter;
				recyclerView.setAdapter(gridAdapter);
				return;
			}
		}else{
			adapter = listAdapter;
			if (adapter == null){
				listAdapter = new ListResultAdapter();
				adapter = listAdapter;
				recyclerView.setAdapter(listAdapter);
				return;
			}
		}
		if (init){
			recyclerView.setAdapter(adapter);
		}else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void notifyResults() {
		updateAdapter(false);
	}
	@Override
	public void refresh() {
		// Files sort before directories. Two files or two directories compare by lastSortC: 1 name
		// reversed, 2 path, 3 path reversed, 4 time then name, 5 the same with arguments swapped,
		// anything else name. Pairs that are neither, such as vanished files, fall back to
		// File.compareTo.
		fileComparator = new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				if (file1.isDirectory() && !file2.isDirectory()) {
					return 1;
				} else if (file2.isDirectory() && !file1.isDirectory()) {
					return -1;
				} else if (file1.isFile() && file2.isFile()
						|| file1.isDirectory() && file2.isDirectory()) {
					int sort = MainActivity.lastSortC;
					if (sort == 1) {
						return AppUtils
								.compareNames(file2.getName(), file1.getName());
					} else if (sort == 2) {
						return AppUtils.compareNames(file1.getAbsolutePath(),
								file2.getAbsolutePath());
					} else if (sort == 3) {
						return AppUtils.compareNames(file2.getAbsolutePath(),
								file1.getAbsolutePath());
					} else if (sort == 4) {
						return AppUtils.compareByTimeThenName(
								file1.lastModified(), file2.lastModified(),
								file1.getName(), file2.getName());
					} else if (sort == 5) {
						return AppUtils.compareByTimeThenName(
								file2.lastModified(), file1.lastModified(),
								file2.getName(), file1.getName());
					} else {
						return AppUtils.compareNames(file1.getName(),
								file2.getName());
					}
				} else {
					return file1.compareTo(file2);
				}
			}
		};
	}
	@Override
	public boolean isActive() {
		// True while a search worker is running, from setVisible accepting it until the worker's
		// finally block.
		return searching;
	}
}
