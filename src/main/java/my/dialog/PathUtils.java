/*
 * Copies, moves, renames and deletes files across local, removable and remote storage, finds the
 * mounted storage volumes, and gets write access to removable volumes through the storage access
 * framework. A transfer starts in startTransfer, which checks the destination and then runs
 * prepareTransfer off the UI thread. prepareTransfer builds two parallel lists, with source i
 * going to destination i, checks name clashes and free space, and passes on to an overwrite or
 * confirmation runnable or straight to finishMove. finishMove then renames in place or runs
 * runCopyOrMoveTask or runParallelTask; each of these watches a one-slot status array that its
 * cancel button sets to RESULT_CANCELLED. Volume roots from getStorageRoots feed
 * isOnStorageVolume, requestWritableAccess and the SAF helpers, while deletion goes through an
 * instance that records per-entry results in deletedEntries.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadPoolExecutor;

import androidx.documentfile.provider.DocumentFile;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.dropbox.FileFilter2;
import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;
import my.dropbox.StorageFile;

import neo.maruglobal.R;

@SuppressLint("NewApi")
public class PathUtils {

	/**
	 * Result codes that are written into the status arrays and returned by the copy worker.
	 * RESULT_CANCELLED is also set from the cancel buttons, and the worker loops poll for it
	 * between steps. onPostExecute maps each failure code to a title string.
	 */
	public static int RESULT_OK = 1;
	public static int RESULT_CANCELLED = -1;
	public static int RESULT_NOT_FOUND = -5;
	public static int RESULT_ERROR = -6;
	public static int RESULT_FAILED = -9;
	public static int RESULT_NO_PERMISSION = -10;
	public static int RESULT_EXISTS = -11;
	public static int RESULT_MOVE_FAILED = -12;
	public static int RESULT_SKIPPED = -13;
	/**
	 * Tree URIs whose persistable read and write permission was taken in this process;
	 * requestWritableAccess checks it so it does not take the permission again. Entries are only
	 * ever added in this class, and the map is static, so all instances share it.
	 */
	static HashMap<Uri, Boolean> grantedUris = new HashMap<>();

	/**
	 * Used by the instance deletion methods to reach the content resolver; the static helpers take
	 * their own activity argument.
	 */
	Activity activity;
	public PathUtils(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Receives the outcome of requestWritableAccess: either a granted tree URI with the volume
	 * root path, or the root path whose permission was refused.
	 */
	public interface PermissionCallback {
		void onWritableGranted(Uri treeUri, String rootPath);
		void onWritableRevoked(String rootPath);
	}

	/**
	 * Finds the storage root that the file's path starts with, filling DriveChooser.sdCardDirs
	 * from getStorageRoots on first use. It then takes read and write permission on the tree URI
	 * built from that root's folder name. It returns 0 when no root matches, 2 after
	 * onWritableGranted, 3 after onWritableRevoked when the platform throws SecurityException, and
	 * 1 on any other exception, with no callback. Only the first matching root is tried, so a file
	 * under /storage/1234-ABCD maps to the tree of document id 1234-ABCD.
	 */
	public static int requestWritableAccess(File file, Activity activity, PermissionCallback callback) {
		String filePath = file.getAbsolutePath();
		if (DriveChooser.sdCardDirs == null)
			DriveChooser.sdCardDirs = getStorageRoots(activity);
		for (File sdCardDir : DriveChooser.sdCardDirs) {
			String rootPath = sdCardDir.getAbsolutePath();
			if (filePath.startsWith(rootPath)) {
				Uri treeUri = buildTreeUri(sdCardDir.getName());
				try {
					// The platform call is skipped for URIs already recorded, but the granted
					// callback still runs.
					if (!grantedUris.containsKey(treeUri)) {
						activity.getContentResolver().takePersistableUriPermission
								(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						grantedUris.put(treeUri, true);
					}
					callback.onWritableGranted(treeUri, rootPath);
					return 2;
				} catch (SecurityException e) {
					callback.onWritableRevoked(rootPath);
					return 3;
				} catch (Exception e) {
					return 1;
				}
			}
		}
		return 0;
	}

	// Returns 1 when a folder meets an existing file, -1 when a file meets an existing folder
	static int collectTransferItems(RemoteFile source, ArrayList<RemoteFile> remoteItems,
									StorageFile dest, ArrayList<StorageFile> localItems,
									ArrayList<RemoteFile> conflictList, int[] fileCount) {
		// Walks the source tree depth-first, appending each child to remoteItems and its
		// destination to localItems at the same index, with each folder placed before its
		// contents. Files are counted in fileCount[0], and files already present at the
		// destination go to conflictList; both of these may be null. The walk stops at the first
		// type clash and leaves the lists partly filled. An empty folder returns 0 at once.
		List<RemoteFile> children = source.listFiles2((FileFilter2) null);
		if (children.size() == 0) {
			return 0;
		}
		for (RemoteFile child : children) {
			RemoteFile actualChild;
			// For local sources the child is rebuilt through the parent's child(), so items added
			// for local trees come from StorageFile.child rather than straight from the listing.
			if (source.type() == StorageConstants.kindDefault)
				actualChild = ((StorageFile) source).child(child.name());
			else
				actualChild = child;
			remoteItems.add(actualChild);
			StorageFile destChild = dest.child(child.name());
			localItems.add(destChild);
			if (child.isDirectory2()) {
				// A folder may merge into an existing folder; only an existing file with that name
				// counts as a clash.
				if (destChild.exists())
					if (destChild.isFile())
						return 1;
				// A nonzero result from a deeper level is passed straight up, so the first clash
				// anywhere ends the whole walk.
				int subResult = collectTransferItems(actualChild, remoteItems, destChild,
						localItems, conflictList, fileCount);
				if (subResult != 0)
					return subResult;
			} else {
				if (fileCount != null)
					fileCount[0]++;
				if (destChild.exists())
					if (destChild.isDirectory())
						return -1;
					else if (conflictList != null)
						conflictList.add(child);
			}
		}
		return 0;
	}

	/**
	 * Walks down from the tree's document, one findFile call per path segment below rootPath.
	 * targetPath must equal rootPath or begin with rootPath plus "/". For example, root
	 * /storage/ABCD with target /storage/ABCD/a/b.txt gives the segments a and b.txt, so the
	 * result is file b.txt inside folder a.
	 */
	public static DocumentFile findDocumentFile(DocumentFile parent, String rootPath, String targetPath) {
		if (targetPath.equals(rootPath))
			return parent;

		DocumentFile document = parent;
		// The extra 1 skips the slash after the root.
		String relativePath = targetPath.substring(rootPath.length() + 1);
		String[] pathSegments = relativePath.split("/");
		int i = 0;
		// The assignment in the condition moves down one level per pass; when a segment is
		// missing, findFile yields null, the loop stops and null is returned.
		while (i < pathSegments.length
				&& (document = document.findFile(pathSegments[i])) != null)
			i++;
		return document;
	}

	/**
	 * Takes the last segment of the URI's decoded path and drops one trailing colon, which gives
	 * the document id of a tree root. For example, the URI from buildTreeUri("1234-ABCD") has the
	 * path /tree/1234-ABCD: and yields 1234-ABCD, so the two methods round-trip for a volume root.
	 */
	static String getDocumentName(Uri uri) {
		String documentId = uri.getPath();
		String[] pathSegments = documentId.split("/");
		documentId = pathSegments[pathSegments.length - 1];
		if (documentId.endsWith(":"))
			documentId = documentId.substring(0, documentId.length() - 1);
		return documentId;
	}

	/**
	 * Returns the first root whose absolute path is a string prefix of filePath, or null when none
	 * matches; the order of sdCardDirs decides which root wins.
	 */
	static String findStorageRoot(String filePath, List<File> sdCardDirs) {
		String rootPath = null;
		for (File sdCardDir : sdCardDirs) {
			String candidateRoot = sdCardDir.getAbsolutePath();
			if (filePath.startsWith(candidateRoot)) {
				rootPath = candidateRoot;
				break;
			}
		}
		return rootPath;
	}

	/**
	 * Runs df and returns its lines with the header dropped, tabs turned into spaces and runs of
	 * spaces collapsed, so fillUsedSpace can split columns on single spaces. Any failure is
	 * swallowed, and the lines read so far are returned, possibly none.
	 */
	private static List<String> readDfOutput() {
		ArrayList<String> result = new ArrayList<>();
		try {
			Process dfProcess = Runtime.getRuntime().exec("df -k");
			InputStream dfStream = dfProcess.getInputStream();
			// Falls back to plain df when df -k has no bytes ready right after it starts;
			// available() only counts bytes that can be read without blocking.
			if (dfStream.available() == 0) {
				dfProcess = Runtime.getRuntime().exec("df");
				dfStream = dfProcess.getInputStream();
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(dfStream));
			while (true) {
				String line = reader.readLine();
				if (line != null) {
					if (!line.startsWith("Filesystem")) // skip title for df -k
						result.add(collapseSpaces(line.replace('\t', ' ')));
				} else
					break;
			}
			reader.close();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Gathers the secondary storage folders in three steps: below Android M from the
	 * SECONDARY_STORAGE variable, then from the folders under /storage, then above Android Q from
	 * the storage manager's non-primary volumes. Each step skips folders already listed. An
	 * exception in any step ends the gathering, and the list built so far is returned.
	 */
	public static List<File> getStorageRoots(Context context) {
		ArrayList<File> storageDirs = new ArrayList<>();
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				addSecondaryStorage(storageDirs);
			addStorageVolumes(storageDirs);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && context != null)
				addSdCardVolumes(context, storageDirs);
		} catch (Exception e) {
		}
		return storageDirs;
	}

	/**
	 * Takes persistable read and write permission on the picked tree, records it in grantedUris
	 * and shows a toast naming the volume. On a SecurityException it shows the refusal toast
	 * instead and records nothing.
	 */
	static void grantWritable(Activity activity, Uri treeUri) {
		try {
			activity.getContentResolver().takePersistableUriPermission
					(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			grantedUris.put(treeUri, true);
			Toast.makeText(activity, activity.getString(R.string.addwritable).replace
							("{0}", getDocumentName(treeUri)),
					Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(activity, activity.getString(R.string.notwritable).replace
							("{0}", getDocumentName(treeUri)),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows a deletion prompt naming the file, or its full path when showPath is set, with folder
	 * or file wording chosen by isDirectory. The getCurrentPath override deletes the file through
	 * the SAF tree rooted at treeUri, clearing the app's cached copy on success or toasting on
	 * failure, while getUri only runs afterDelete. afterDelete runs after both overrides,
	 * including when no matching document is found.
	 */
	static void confirmDelete(final Activity activity, final File fileToDelete, boolean showPath,
							  final Uri treeUri, final String rootPath, final Runnable afterDelete) {
		int confirmButtonText = MainActivity.keyboard > 0 ? R.string.ook2 : R.string.ook;
		String pathText = activity.getString(fileToDelete.isDirectory() ? R.string.delete3 : R.string.delete);
		String nameOrPath = showPath ? fileToDelete.getAbsolutePath() : fileToDelete.getName();
		ShowAgainDialog dialog = new ShowAgainDialog(activity,
				activity.getString(R.string.deletefile3),
				AppUtils.formatParagraphs(pathText + "\n\n" + nameOrPath),
				activity.getString(confirmButtonText), false, true, false, null, false) {
			@Override
			public void getCurrentPath() {
				DocumentFile tree = DocumentFile.fromTreeUri(activity, treeUri);
				DocumentFile documentFile = PathUtils.findDocumentFile(tree, rootPath,
						fileToDelete.getAbsolutePath());
				if (documentFile != null) {
					if (documentFile.delete())
						AppUtils.clearFileCache(fileToDelete, activity);
					else
						Toast.makeText(activity, R.string.notdeleted, Toast.LENGTH_SHORT).show();
				}
				if (afterDelete != null)
					afterDelete.run();
			}

			@Override
			public void getUri() {
				if (afterDelete != null)
					afterDelete.run();
			}
		};
		dialog.markDestructive();
		dialog.getIndex();
	}

	static void startTransferTask(final Activity activity, final List<RemoteFile> fileList, final long totalSize,
								  final List<StorageFile> destFiles, final int copyMode, final boolean delete,
								  final Runnable done) {
		// The parameters are handed unchanged to RunOnUiThreadRunnable, which
		// AppUtils.executeAsync runs.
		AppUtils.executeAsync(new RunOnUiThreadRunnable(activity, fileList, totalSize, destFiles, copyMode, delete, done), activity);
	}
	/**
	 * Asks the media scanner to index one file by broadcasting its file URI.
	 */
	static void scanMediaFile(Context context, File file) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(file));
		context.sendBroadcast(scanIntent);
	}

	/**
	 * Adds /storage/<uuid> for each non-primary volume that reports a uuid. The folder is built
	 * from the uuid rather than read from the volume, and folders already listed are not added
	 * again.
	 */
	static void addSdCardVolumes(Context context, List<File> sdCardDirs) {
		StorageManager storageManager = context.getSystemService(StorageManager.class);
		for (StorageVolume volume : storageManager.getStorageVolumes()) {
			String uuid = volume.getUuid();
			if (uuid != null && !volume.isPrimary()) {
				File volumeDir = new File("/storage", uuid);
				if (!sdCardDirs.contains(volumeDir))
					sdCardDirs.add(volumeDir);
			}
		}
	}

	/**
	 * Handles the result of a tree-picking request, and does nothing, not even run done, when data
	 * or its URI is null. When treeUri's path has no storage root, or the picked tree is not that
	 * root, done runs. Otherwise write access is taken and a delete prompt follows for the file at
	 * treeUri's path, and that prompt runs done later.
	 */
	static void handleGrantIntent(Intent data, Activity activity, Uri treeUri, Runnable done) {
		if (data == null) {
			return;
		}
		Uri grantedUri = data.getData();
		if (grantedUri != null) {
			String filePath = treeUri.getPath();
			String rootPath = PathUtils.findStorageRoot(filePath, DriveChooser.sdCardDirs);
			if (rootPath == null || !PathUtils.checkPermissionPath(activity, grantedUri, rootPath))
					done.run();
			else {
				PathUtils.grantWritable(activity, grantedUri);
				PathUtils.confirmDelete(activity, new File(filePath), true, grantedUri, rootPath, done);
			}
		}
	}

	/**
	 * Moves the bookmark stored under the text key for oldPath to newPath. Only when there is no
	 * text bookmark does it move an image bookmark, so a path holding both keys keeps its image
	 * key. The changes go into the editor and take effect when the caller applies it.
	 */
	private static void moveBookmarkKey(SharedPreferences prefs, SharedPreferences.Editor editor, String oldPath, String newPath) {
		String bookmarkValue = prefs.getString("bm-txt-" + oldPath, null);
		if (bookmarkValue != null) {
			editor.remove("bm-txt-" + oldPath);
			editor.putString("bm-txt-" + newPath, bookmarkValue);
		} else {
			String imgBookmarkValue = prefs.getString("bm-img-" + oldPath, null);
			if (imgBookmarkValue != null) {
				editor.remove("bm-img-" + oldPath);
				editor.putString("bm-img-" + newPath, imgBookmarkValue);
			}
		}
	}

	/**
	 * Rewrites the recent-files list and the bookmark keys after items moved into parentPath.
	 * isDirectory is indexed like renamedFiles, and each new path is parentPath plus the item's
	 * name. The list is split on newlines, edited in place by updateBookmarkEntry, joined back
	 * with newlines and written in one apply together with the bookmark changes. Nothing happens
	 * when the list is null or empty.
	 */
	public static void updateBookmarks(SharedPreferences prefs,
									   List<RemoteFile> renamedFiles, boolean[] isDirectory, String parentPath) {
		if (MainActivity.lastFiles != null && MainActivity.lastFiles.length() > 0) {
			List<String> lastFileEntries = lib.text.util.TextSplitter.split(MainActivity.lastFiles, '\n', 100);
			SharedPreferences.Editor editor = prefs.edit();
			for (int i = renamedFiles.size() - 1; i >= 0; i--) {
				RemoteFile renamedFile = renamedFiles.get(i);
				String newPath = parentPath + "/" + renamedFile.name();
				updateBookmarkEntry(renamedFile, isDirectory[i], newPath, lastFileEntries, prefs, editor);
			}
			StringBuilder newLastFiles = new StringBuilder();
			for (String entry : lastFileEntries) {
				newLastFiles.append('\n').append(entry);
			}
			// Each entry was appended with a newline in front, so substring(1) drops only the
			// leading one.
			MainActivity.lastFiles = newLastFiles.substring(1);
			MainActivity.writeSettings(editor);
			editor.apply();
		}
	}

	/**
	 * Splits SECONDARY_STORAGE on colons and keeps each path that exists, is executable, is not
	 * hidden and is not already listed.
	 */
	static void addSecondaryStorage(List<File> storageDirs) {
		String secondaryStorage = System.getenv("SECONDARY_STORAGE");
		if (secondaryStorage == null)
			return;
		StringTokenizer st = new StringTokenizer(secondaryStorage, ":");
		while (st.hasMoreTokens()) {
			File f = new File(st.nextToken());
			if (f.exists() && f.canExecute() && !f.isHidden() && !storageDirs.contains(f))
				storageDirs.add(f);
		}
	}

	/**
	 * Ends a transfer that prepareTransfer accepted. In rename mode each source is renamed to its
	 * destination in reverse list order, so entries added after their parent folder are handled
	 * before it, and done runs on the calling thread. Otherwise the last destination is saved and
	 * a worker is chosen on the UI thread. Both workers get true for their delete flag; in
	 * runCopyOrMoveTask that makes existing destination files be replaced rather than skipped.
	 */
	static void finishMove(MainActivity activity, boolean renameOnly, String path, MainActivity.FileSelection selection, List<RemoteFile> fileList, long totalSize, List<StorageFile> destFiles, Runnable done) {

		if (renameOnly) {
			for (int i = fileList.size() - 1; i >= 0; --i)
				((StorageFile) fileList.get(i)).renameTo(destFiles.get(i));
			MainActivity.lastDest = path;
			MainActivity.saveSettings((Context) activity);
			done.run();
			ProgressHelper.dismissAll();
		} else {
			MainActivity.lastDest = path;
			MainActivity.saveSettings((Context) activity);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// With more than one item, the parallel task runs when the total exceeds 1
					// MiB, or when the first source is a remote type and option bit 0x200 is set;
					// otherwise the sequential task runs. For example, three local files of 2 MiB
					// in all go parallel, while a single 50 MiB file goes sequential.
					if (fileList.size() > 1
							&& (fileList.get(0).type() > StorageConstants.flagCompressed
							&& (MainActivity.fileOpt2 & 0x200) != 0
							|| totalSize > 1024 * 1024)) {
						runParallelTask(activity, fileList, destFiles, selection.index, true, totalSize, done);
					} else {
						runCopyOrMoveTask(activity, fileList, destFiles, selection.index, true, totalSize, done);
					}
				}
			});
		}

	}

	/**
	 * Rewrites the recent-file entries touched by one moved item. An entry may start with a v2: or
	 * v3: marker, which is kept; its first tab-separated column is the path, and the other columns
	 * are copied unchanged. A file changes only the first entry equal to its old path. A folder
	 * changes every entry under oldPath plus "/" by replacing that prefix, so /a/dir/x.txt with
	 * oldPath /a/dir and newPath /b/dir becomes /b/dir/x.txt. Bookmark keys move along with each
	 * rewritten path.
	 */
	private static void updateBookmarkEntry(RemoteFile renamedFile, boolean isDirectory, String newPath, List<String> lastFileEntries, SharedPreferences prefs, SharedPreferences.Editor editor) {
		String oldPath = renamedFile.getAbsolutePath();
		for (int i = 0; i < lastFileEntries.size(); ++i) {
			String fileEntry = lastFileEntries.get(i);
			String[] parts;
			String prefix;
			if (fileEntry.startsWith("v2:") || fileEntry.startsWith("v3:")) {
				prefix = fileEntry.substring(0, 3);
				parts = fileEntry.substring(3).split("\t");
			} else {
				prefix = "";
				parts = fileEntry.split("\t");
			}
			if (!isDirectory && parts[0].equals(oldPath)) {
				StringBuilder newLine = new StringBuilder(prefix).append(newPath);
				moveBookmarkKey(prefs, editor, parts[0], newPath);
				for (int j = 1; j < parts.length; ++j) {
					newLine.append('\t').append(parts[j]);
				}
				lastFileEntries.set(i, newLine.toString());
				break;
			}
			if (parts[0].startsWith(oldPath + "/") & isDirectory) {
				StringBuilder newLine = new StringBuilder(prefix);
				String newEntryPath = newPath + parts[0].substring(oldPath.length());
				newLine.append(newEntryPath);
				moveBookmarkKey(prefs, editor, parts[0], newEntryPath);
				for (int j = 1; j < parts.length; ++j) {
					newLine.append('\t').append(parts[j]);
				}
				lastFileEntries.set(i, newLine.toString());
				continue;
			}
		}
	}

	/**
	 * Fills details[i] with used and total space for storageDirs[i], taken from the first df line
	 * that contains the folder's name. After collapseSpaces, column 1 is read as the size and
	 * column 2 as the used amount, both in KiB; any decimal part is cut off and the values are
	 * scaled by 1024. For example, "/dev/x 1000 400 600 40% /storage/ABCD" gives 409600 used of
	 * 1024000 bytes. If parsing fails the raw column text is shown; any other exception stops the
	 * fill and leaves later entries unchanged.
	 */
	private static void fillUsedSpace(String[] details, List<File> storageDirs, Context context) {
		List<String> dfOutput = readDfOutput();
		try {
			for (int i = 0; i < details.length; ++i) {
				File sdCardDir = storageDirs.get(i);
				String sdCardName = sdCardDir.getName();
				for (String entry : dfOutput) {
					if (entry.contains(sdCardName)) {
						String[] columns = entry.split(" ");
						if (entry.length() > 2) {
							try {
								int dotIndex;
								dotIndex = columns[1].indexOf('.');
								if (dotIndex > 0)
									columns[1] = columns[1].substring(0, dotIndex);
								dotIndex = columns[2].indexOf('.');
								if (dotIndex > 0)
									columns[2] = columns[2].substring(0, dotIndex);
								long totalSpace = Long.parseLong(columns[1]) * 1024;
								long usedSpace = Long.parseLong(columns[2]) * 1024;
								details[i] = context.getString(R.string.totalused) + ": " + AppUtils.formatSize(usedSpace) + "/" + AppUtils.formatSize(totalSpace);
							} catch (Exception e) {
								details[i] = context.getString(R.string.totalused) + ": " + columns[2] + "/" + columns[1];
							}
						}
						break;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * True for exactly kindNetwork, or for any type with the kindWebdav bit set.
	 */
	public static boolean isFolderType(int type) {
		return type == StorageConstants.kindNetwork || (type & StorageConstants.kindWebdav) != 0;
	}

	/**
	 * Accepts the picked tree only when its document id equals the last folder name of rootPath;
	 * for example, rootPath /storage/1234-ABCD needs the id 1234-ABCD. On a mismatch it toasts
	 * both names and returns false.
	 */
	static boolean checkPermissionPath(Activity activity, Uri treeUri, String rootPath) {
		boolean validTreeUri;
		String docId = getDocumentName(treeUri);
		String[] pathSegments = rootPath.split("/");
		String rootName = pathSegments[pathSegments.length - 1];
		validTreeUri = docId.equals(rootName);
		if (!validTreeUri) {
			Toast.makeText(activity,
					activity.getString(R.string.invalidperm).replace
							("{0}", docId).replace("{1}", rootName),
					Toast.LENGTH_SHORT).show();
		}
		return validTreeUri;
	}

	/**
	 * Tests whether the path starts with any storage root, returning false for null. The roots are
	 * rebuilt on every call, which lists /storage each time, using MainActivity.instance as the
	 * context.
	 */
	public static boolean isOnStorageVolume(String path) {
		if (path == null) {
			return false;
		}
		boolean isVolume = false;
		for (File sdCardDir : getStorageRoots(MainActivity.instance)) {
			String sdCardPath = sdCardDir.getAbsolutePath();
			if (path.startsWith(sdCardPath)) {
				isVolume = true;
				break;
			}
		}
		return isVolume;
	}

	/**
	 * Runs on a worker thread started by startTransfer. It pairs each selected item, and the whole
	 * contents of each selected folder, with a destination under destDir in two parallel lists,
	 * collects destination files that already exist, and counts files. Each rejection posts a
	 * warning to the UI thread, which first runs done and dismisses the progress dialogs, and then
	 * returns false. An accepted transfer continues to an overwrite prompt, a confirmation, a
	 * large-copy warning or finishMove, and returns true.
	 */
	private static boolean prepareTransfer(final MainActivity activity, final MainActivity.FileSelection selection,
										   final File destDir, boolean confirm,
										   final boolean openFirst, final Runnable done) {
		final ArrayList<RemoteFile> fileList = new ArrayList<>();
		final ArrayList<StorageFile> destFiles = new ArrayList<>();
		final ArrayList<RemoteFile> existingFiles = new ArrayList<>();
		int[] fileCount = new int[1];
		// Indexed by position in the selection, not in the expanded fileList, because
		// updateBookmarks pairs it with selection.fileList.
		final boolean[] isDirectory = new boolean[selection.fileList.size()];
		boolean renameOnly = false;
		StorageFile root;
		final String path = destDir.getAbsolutePath();
		// A destination on a storage volume goes through StorageFile.forFile; elsewhere a plain
		// StorageFile is used, and selection index 3 with a local non-SAF first source then
		// becomes a rename.
		if (isOnStorageVolume(path)) {
			root = StorageFile.forFile(destDir, activity);
		} else {
			root = new StorageFile(path);
			RemoteFile first = selection.fileList.get(0);
			if (first.type() == StorageConstants.kindDefault && !((StorageFile) first).isSaf() &&
					selection.index == 3)
				renameOnly = true;
		}
		int fileIndex = 0;
		for (final RemoteFile file : selection.fileList) {
			fileList.add(file);
			StorageFile destFile = root.child(file.name());
			destFiles.add(destFile);
			if (!file.isDirectory2()) {
				isDirectory[fileIndex] = false;
				fileCount[0]++;
				if (destFile.exists()) {
					if (!destFile.isFile()) {
						final String name = file.name();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (done != null)
									done.run();
								ProgressHelper.dismissAll();
								new ShowAgainDialog(activity, activity.getString(R.string.warning),
										AppUtils.formatParagraphs(activity.getString(R.string.sameexist4)
												+ "\n\n" + name
												+ " (" + activity.getString(R.string.file2folder) + ")"),
										false, false).getIndex();
							}
						});
						return false;
					} else
						existingFiles.add(destFile);
				}
			} else {
				isDirectory[fileIndex] = true;
				// A folder cannot go into itself or into any folder below it; the "/" suffix stops
				// /a/dir2 from counting as inside /a/dir.
				if (path.equals(file.getAbsolutePath())
						|| path.startsWith(file.getAbsolutePath() + "/"))
				{
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (done != null)
								done.run();
							ProgressHelper.dismissAll();
							new ShowAgainDialog(activity, activity.getString(R.string.warning),
									activity.getString(R.string.copyerror2),
									false, false).getIndex();
						}
					});
					return false;
				}
				if (destFile.exists() && destFile.isFile()) {
					final String name = file.name();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (done != null)
								done.run();
							ProgressHelper.dismissAll();
							new ShowAgainDialog(activity, activity.getString(R.string.warning),
									AppUtils.formatParagraphs(activity.getString(R.string.sameexist4)
											+ "\n\n" + name
											+ " (" + activity.getString(R.string.folder2file) + ")"),
									false, false).getIndex();
						}
					});
					return false;
				}
				// Adds the folder's contents after the folder itself, in the same two lists.
				int conflictStatus = PathUtils.collectTransferItems
						(file, fileList, destFile, destFiles, existingFiles, fileCount);
				if (conflictStatus > 0) {
					final String name = file.name();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (done != null)
								done.run();
							ProgressHelper.dismissAll();
							new ShowAgainDialog(activity, activity.getString(R.string.warning),
									AppUtils.formatParagraphs(activity.getString(R.string.sameexist4)
											+ "\n\n" + name
											+ " (" + activity.getString(R.string.folder2file) + ")"),
									false, false).getIndex();
						}
					});
					return false;
				} else if (conflictStatus < 0) {
					final String name = file.name();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (done != null)
								done.run();
							ProgressHelper.dismissAll();
							new ShowAgainDialog(activity, activity.getString(R.string.warning),
									AppUtils.formatParagraphs(activity.getString(R.string.sameexist4)
											+ "\n\n" + name
											+ " (" + activity.getString(R.string.file2folder) + ")"),
									false, false).getIndex();
						}
					});
					return false;
				}
			}
			++fileIndex;
		}
		// The free-space check uses the volume of the first destination for the whole list.
		long totalSize = PathUtils.checkFreeSpace(activity, fileList, done, destFiles.get(0));
		if (totalSize < 0)
			return false;
		// Set for a single remote item; afterTransfer may then open it.
		final boolean openAfterTransfer = fileList.size() == 1 && fileList.get(0).type() > StorageConstants.flagCompressed;
		final StorageFile rootFile = root;
		// Runs after the transfer finishes. It marks the first name for selection, rewrites
		// bookmarks and reloads read state for index 3, and reopens the destination listing. It
		// also opens the first destination when openFirst is set, or when a single remote item was
		// moved and option bit 0x40000 is set.
		Runnable afterTransfer = new Runnable() {
			public void run() {
				FilesystemFragmentV21.selectName = fileList.get(0).name();
				if (selection.index == 3) {
					updateBookmarks(activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE),
							selection.fileList, isDirectory, path);
					ReadStateManager.reloadReadState((Context) activity);
				}
				MainActivity.fileList.openFile(rootFile);
				if (openFirst || (openAfterTransfer &&
						(MainActivity.fileOpt2 & 0x40000) != 0)) {
					openFirstItem(activity, destFiles);
				}
			}
		};
		if (existingFiles.size() > 0) {
			// allDown is true when every counted file already exists at the destination.
			boolean allDown = fileCount[0] == existingFiles.size();
			final String lastDownloaded = existingFiles.get(0).name();
			activity.runOnUiThread(new OverwriteMoveRunnable(allDown, selection, activity, existingFiles, fileCount, lastDownloaded, path, openAfterTransfer, fileList, destFiles, afterTransfer, totalSize));
		} else if (confirm) {
			activity.runOnUiThread(new CopyConfirmRunnable(
					selection, activity, fileCount, totalSize, openAfterTransfer,
					fileList, destFiles, path, afterTransfer, renameOnly));
		} else {
			if (fileList.size() == 1) {
				final RemoteFile single = fileList.get(0);
				// A single item whose type passes isFolderType, is larger than 8 MiB and goes
				// outside the storage volumes is sent to StorageRegistry.confirmLargeCopy with a
				// skipped initial status instead of to finishMove. The last destination is saved
				// first.
				if (PathUtils.isFolderType(single.type())
						&& single.size() > 8 * 1024 * 1024
						&& !PathUtils.isOnStorageVolume(destFiles.get(0).getAbsolutePath()))
				{
					Runnable warnAndCopy = new Runnable() {
						@Override
						public void run() {
							MainActivity.lastDest = path;
							MainActivity.saveSettings((Context) activity);
							int[] status = new int[] {PathUtils.RESULT_SKIPPED};
							StorageRegistry.confirmLargeCopy(activity, single, destFiles.get(0),
									status, afterTransfer, false);
						}
					};
					activity.runOnUiThread(warnAndCopy);
					return true;
				}
			}
			finishMove(activity, renameOnly, path, selection, fileList, totalSize, destFiles, afterTransfer);
		}
		return true;
	}

	/**
	 * Returns the total size in bytes, or -1 after posting a warning. Both warning branches run
	 * done.
	 */
	static long checkFreeSpace(final Activity activity, List<RemoteFile> fileList, final Runnable done, StorageFile rootFile) {

		// Sums the file sizes and counts each folder as one byte, so two files of 300 and 700
		// bytes plus one folder give 1001. The sum is checked first against a fixed upper limit
		// and then against the bytes StatFs reports as available at rootFile's root path. It is
		// kept in a one-slot array so the posted runnables can read it, and only the free-space
		// warning also dismisses the progress dialogs.
		final long[] totalSize = new long[1];
		for (RemoteFile file : fileList)
			if (!file.isDirectory2())
				totalSize[0] += file.size();
			else
				totalSize[0] += 1;
		if (totalSize[0] > 2199023254528L) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (done != null)
						done.run();
					new ShowAgainDialog(activity, activity.getString(R.string.warning),
							activity.getString(R.string.toobig).
									replace("{0}", AppUtils.formatSize(totalSize[0])),
							false, false).getIndex();
				}
			});
			return -1;
		}
		String rootPath = rootFile.getRootPath();
		long freeSpace = new StatFs(rootPath).getAvailableBytes();
		if (totalSize[0] > freeSpace) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (done != null)
						done.run();
					ProgressHelper.dismissAll();
					new ShowAgainDialog(activity, activity.getString(R.string.warning),
							activity.getString(R.string.nospace).replace("{0}", AppUtils.formatSize(totalSize[0]))
									.replace("{1}", AppUtils.formatSize(freeSpace)),
							false, false).getIndex();
				}
			});
			return -1;
		}
		return totalSize[0];
	}

	/**
	 * Builds an external-storage documents tree URI by adding the colon that marks a volume root
	 * and percent-encoding the whole id, so getDocumentName can recover the id.
	 */
	public static Uri buildTreeUri(String docId) {
		return Uri.parse("content://com.android.externalstorage.documents/tree/"
				+ Uri.encode(docId + ":"));
	}

	/**
	 * Adds each executable folder under /storage except emulated, enc_emulated, self and any name
	 * starting with sdcard; nothing is added when /storage cannot be listed.
	 */
	static void addStorageVolumes(List<File> storageDirs) {
		File mntPath = new File("/storage");
		File[] files = mntPath.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (file.isDirectory() && file.canExecute()) {
				String filename = file.getName();
				if (filename.equals("emulated") || filename.equals("enc_emulated")
						|| filename.equals("self") || filename.startsWith("sdcard")) {
					continue;
				}
				if (!storageDirs.contains(file))
					storageDirs.add(file);
			}
		}
	}

	/**
	 * Sorts the caller's destination list in place by AppUtils.compareNames, then opens the first
	 * entry on the UI thread if it is readable as a plain File.
	 */
	private static void openFirstItem(final MainActivity activity, final List<StorageFile> fileList) {
		if (fileList.size() > 1) {
			fileList.sort(new Comparator<StorageFile>() {
				@Override
				public int compare(StorageFile fileA, StorageFile fileB) {
					return AppUtils.compareNames(fileA.getName(), fileB.getName());
				}
			});
		}
		final File file = new File(fileList.get(0).getAbsolutePath());
		if (file.canRead()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.openFile(file, null, false, false);
				}
			});
		}
	}

	/**
	 * Gives one description per storage folder, starting from the nodetail text. Above Android M,
	 * a non-primary volume whose uuid equals a folder's name gives that folder its description,
	 * and the method returns without running df. If that lookup throws, or on older versions,
	 * fillUsedSpace fills entries from df and leaves unmatched entries as they were.
	 */
	static String[] getVolumeDescriptions(Context context, List<File> storageDirs) {
		String[] details = new String[storageDirs.size()];
		for (int i = 0; i < details.length; ++i)
			details[i] = context.getString(R.string.nodetail);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			try {
				StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				List<StorageVolume> volumes = sm.getStorageVolumes();
				for (StorageVolume volume : volumes) {
					if (!volume.isPrimary())
						for (int i = 0; i < details.length; ++i) {
							if (volume.getUuid().equals(storageDirs.get(i).getName())) {
								details[i] = volume.getDescription(context);
								break;
							}
						}
				}
				return details;
			} catch (Exception e) {
			}
		}
		fillUsedSpace(details, storageDirs, context);
		return details;
	}

	/**
	 * Collapses each run of spaces into one space; other characters, including a single leading
	 * space, pass through, so "a   b" becomes "a b".
	 */
	private static String collapseSpaces(String argStr) {
		char last = 'a', current;
		char[] argArray = argStr.toCharArray();
		StringBuffer buffer = new StringBuffer();

		for (char c : argArray) {
			current = c;
			if (last != ' ' || current != ' ') {
				buffer.append(current);
			}
			last = current;
		}

		return buffer.toString();
	}

	/**
	 * Copies or moves the paired lists one item at a time in an AsyncTask behind a progress
	 * dialog. The cancel button only sets status[0]; the worker checks it between chunks and
	 * items, then deletes the partly written file. With deleteSources false an existing
	 * destination file is skipped and its size still counted, and with it true the file is
	 * replaced. copyMode 3 deletes each source after it is copied, and then deletes the emptied
	 * source folders.
	 */
	static void runCopyOrMoveTask(final Activity activity, final List<RemoteFile> fileList,
								  final List<StorageFile> destFiles,
								  final int copyMode, final boolean deleteSources, final long total,
								  final Runnable done) {
		final Dialog dialog = ProgressHelper.getReadyDialog(activity);
		final int[] status = new int[1];
		final NumberProgressBar progressBar = (NumberProgressBar) dialog.findViewById(R.id.prog);
		final TextView title = (TextView) dialog.findViewById(R.id.txt);
		final TextView summary = (TextView) dialog.findViewById(R.id.desc);
		final Button button = (Button) dialog.findViewById(R.id.cnl);
		title.setText(R.string.getready);
		final boolean isNetwork = fileList.get(0).type() > StorageConstants.flagCompressed;
		final boolean largeSize = total > Integer.MAX_VALUE;
		// The progress bar takes an int maximum, so totals above Integer.MAX_VALUE are shown in
		// KiB; 3 GiB sets the maximum to 3145728, and progress is divided the same way.
		progressBar.setMax(largeSize ? (int) (total / 1024) : (int) total);
		summary.setText("...");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status[0] = PathUtils.RESULT_CANCELLED;
				button.setEnabled(false);
				button.setText(R.string.cnling);
			}
		});
		new AsyncTask<Dialog, Long, Integer>() {
			long[] startTime = new long[1];
			final long[] progress = new long[2];

			// progress[0] is everything processed so far, progress[1] counts only the bytes
			// actually copied and is used for the transfer speed
			@Override
			protected Integer doInBackground(Dialog... dialog) {
				byte[] buffer = new byte[128 * 1024];
				long[] lastUpdateTime = new long[1];
				ArrayList<String> skippedList = new ArrayList<>();
				ArrayList<RemoteFile> remoteDirList = new ArrayList<>();
				// onProgressUpdate reads this start time to compute the speed.
				startTime[0] = SystemClock.uptimeMillis();
				OutputStream out = null;
				InputStream in = null;
				for (int i = 0; i < fileList.size(); ++i) {
					RemoteFile srcFile = fileList.get(i);
					StorageFile destFile = destFiles.get(i);
					if (srcFile.isDirectory2()) {
						if (!StorageFile.ensureDirectory(destFile))
							return status[0] = PathUtils.RESULT_NO_PERMISSION;
						synchronized (progress) {
							progress[0]++;
							// Progress is published at most once per 100 ms, and the lock keeps
							// the counters consistent with the UI thread reading them.
							if (SystemClock.uptimeMillis() - lastUpdateTime[0] > 100) {
								publishProgress(progress[0]);
								lastUpdateTime[0] = SystemClock.uptimeMillis();
							}
						}
						// Source folders are removed only after all files have moved, because they
						// must be empty by then.
						if (copyMode == 3)
							remoteDirList.add(srcFile);
						if (status[0] == PathUtils.RESULT_CANCELLED)
							return PathUtils.RESULT_CANCELLED;
						continue;
					}
					if (destFile.exists() && destFile.isDirectory())
						return status[0] = PathUtils.RESULT_EXISTS;
					if (!StorageFile.ensureDirectory((StorageFile) destFile.getParent2()))
						return status[0] = PathUtils.RESULT_NO_PERMISSION;
					if (destFile.exists()) {
						if (!deleteSources) {
							synchronized (progress) {
								progress[0] += srcFile.size();
								if (SystemClock.uptimeMillis() - lastUpdateTime[0] > 100) {
									publishProgress(progress[0]);
									lastUpdateTime[0] = SystemClock.uptimeMillis();
								}
							}
							skippedList.add(srcFile.name());
							if (status[0] == PathUtils.RESULT_CANCELLED)
								return PathUtils.RESULT_CANCELLED;
							continue;
						} else
							destFile.delete();
					}
					long size = srcFile.size();
					if (size != 0) {
						try {
							in = srcFile.openStream(0, -1);
							// A null stream means the source could not be opened. The destination
							// is removed, and unless the user already cancelled, the status is
							// not-found when the source's flagSign bit is set and failed
							// otherwise.
							if (in == null) {
								if (out != null) {
									try {
										out.close();
									} catch (Exception e) {
									}
								}
								if (!destFile.delete())
									return status[0] = PathUtils.RESULT_NO_PERMISSION;
								if (status[0] != PathUtils.RESULT_CANCELLED) {
									if ((srcFile.getStatus() & StorageConstants.flagSign) != 0)
										status[0] = PathUtils.RESULT_NOT_FOUND;
									else
										status[0] = PathUtils.RESULT_FAILED;
								}
								return status[0];
							}
							out = destFile.openOutput();
							if (out == null)
								return status[0] = PathUtils.RESULT_NO_PERMISSION;
							long count = 0;
							// Reads in 128 KiB chunks until size bytes have arrived, the stream
							// ends or cancel is set. A stream that ends short without a cancel is
							// turned into an IOException, so the catch removes the incomplete
							// file.
							while (status[0] != PathUtils.RESULT_CANCELLED && count < size) {
								int readBytes = in.read(buffer);
								if (readBytes <= 0)
									break;
								count += readBytes;
								synchronized (progress) {
									progress[0] += (readBytes);
									progress[1] += (readBytes);
									if (SystemClock.uptimeMillis() - lastUpdateTime[0] > 100) {
										publishProgress(progress[0]);
										lastUpdateTime[0] = SystemClock.uptimeMillis();
									}
								}
								out.write(buffer, 0, readBytes);
							}
							if (status[0] != PathUtils.RESULT_CANCELLED && count < size)
								throw new IOException();
							out.close();
						} catch (Exception e) {
							if (out != null) {
								try {
									out.close();
								} catch (Exception e1) {
								}
							}
							destFile.delete();
							if (status[0] != PathUtils.RESULT_CANCELLED)
								status[0] = PathUtils.RESULT_FAILED;
							return status[0];
						} finally {
							// A return inside this finally replaces any return already under way
							// in the try or catch, so a cancel or a refused releaseStream decides
							// the result here; exceptions while closing are ignored.
							if (in != null) {
								try {
									in.close();
									if (status[0] == PathUtils.RESULT_CANCELLED) {
										destFile.delete();
										return PathUtils.RESULT_CANCELLED;
									} else if (!srcFile.releaseStream(in)) {
										destFile.delete();
										if (status[0] != PathUtils.RESULT_CANCELLED)
											status[0] = PathUtils.RESULT_FAILED;
										return status[0];
									}
								} catch (Exception e) {
								}
							}
						}
						// A cancel seen after the copy finishes still deletes the copy and ends
						// the task.
						if (status[0] == PathUtils.RESULT_CANCELLED) {
							destFile.delete();
							return PathUtils.RESULT_CANCELLED;
						}
						if (copyMode == 3 && !srcFile.delete()) {
							if (status[0] != PathUtils.RESULT_CANCELLED)
								status[0] = PathUtils.RESULT_FAILED;
							return status[0];
						}
					} else {
						// A zero-byte source only creates an empty destination, ignoring errors,
						// and is never opened for reading.
						try {
							out = destFile.openOutput();
							out.close();
						} catch (Exception e) {
						}
						if (copyMode == 3 && !srcFile.delete()) {
							if (status[0] != PathUtils.RESULT_CANCELLED)
								status[0] = PathUtils.RESULT_FAILED;
							return status[0];
						}
					}
				}
				if (status[0] == PathUtils.RESULT_CANCELLED) {
					return PathUtils.RESULT_CANCELLED;
				}
				// Source folders are deleted deepest first, ordered by path segment count, so
				// /a/b/c goes before /a/b. Any folder that still has entries or refuses deletion
				// ends the task with RESULT_MOVE_FAILED.
				if (copyMode == 3 && remoteDirList.size() > 0) {
					remoteDirList.sort(new Comparator<RemoteFile>() {
						@Override
						public int compare(RemoteFile fileA, RemoteFile fileB) {
							return fileB.getAbsolutePath().split("/").length -
									fileA.getAbsolutePath().split("/").length;
						}
					});
					for (RemoteFile file : remoteDirList) {
						if (file.listFiles2((FileFilter2) null).size() > 0 || !file.delete()) {
							status[0] = PathUtils.RESULT_MOVE_FAILED;
							return status[0];
						}
					}
				}
				return status[0] = PathUtils.RESULT_OK;
			}
			// Shows the amount processed, the total and the speed, which is the bytes copied times
			// 1000 divided by the elapsed milliseconds; 5,000,000 bytes in 2000 ms gives 2,500,000
			// bytes per second. Any exception sets RESULT_ERROR, and every later update then
			// returns at once.
			protected void onProgressUpdate(Long... progress) {
				if (status[0] == PathUtils.RESULT_ERROR)
					return;
				try {
					if (isNetwork)
						title.setText(R.string.downloading);
					else if (copyMode == 3)
						title.setText(R.string.moving);
					else
						title.setText(R.string.copying);
					synchronized (this.progress) {
						summary.setText(AppUtils.formatSize(this.progress[0]) + "/" + AppUtils.formatSize(total) + " ("
								+ AppUtils.formatSize(this.progress[1] * 1000L / (SystemClock.uptimeMillis() - startTime[0])) + "/s)");
						progressBar.setProgress(largeSize ? (int) (this.progress[0] / 1024) :
								(int) this.progress[0]);
					}
				} catch (Exception e) {
					status[0] = PathUtils.RESULT_ERROR;
				}
			}

			// When done runs, it is started on a new thread rather than the UI thread. A cancel
			// closes the dialogs at once, while a failure shows a warning title and colour for one
			// second before the dialogs close and done starts.
			protected void onPostExecute(Integer result) {
				if (result == PathUtils.RESULT_CANCELLED) {
					ProgressHelper.dismissAll();
					if (done != null)
						new Thread(done).start();
					return;
				}
				if (result != PathUtils.RESULT_OK) {
					try {
						if (result == PathUtils.RESULT_NOT_FOUND)
							title.setText(R.string.notfound);
						else if (result == PathUtils.RESULT_NO_PERMISSION)
							title.setText(R.string.noperm);
						else if (result == PathUtils.RESULT_EXISTS)
							title.setText(R.string.sameexist4);
						else if (result == PathUtils.RESULT_MOVE_FAILED)
							title.setText(R.string.movefail);
						else
							title.setText(R.string.err);
						title.setTextColor(activity.getResources().getColor(R.color.warn_text));
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								ProgressHelper.dismissAll();
								if (done != null)
									new Thread(done).start();
							}
						}, 1000);
					} catch (Exception e) {
						status[0] = PathUtils.RESULT_ERROR;
						ProgressHelper.dismissAll();
					}
					return;
				}
				try {
					if (isNetwork)
						title.setText(R.string.downloadend);
					else if (copyMode == 3)
						summary.setText(R.string.moveend);
					else
						summary.setText(R.string.copyend);
					ProgressHelper.dismissAll();
					if (done != null)
						new Thread(done).start();
					return;
				} catch (Exception e) {
					status[0] = PathUtils.RESULT_ERROR;
					ProgressHelper.dismissAll();
				}
			}
		}.execute();
	}

	/**
	 * Removes a local file or folder tree, children first, ignoring failed deletes and skipping
	 * paths that are neither files nor folders. deleteEntry uses it to drop the local entry after
	 * a remote delete succeeds.
	 */
	private void deleteTree(File path) {
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files != null)
				for (File file : files)
					deleteTree(file);
		} else if (!path.isFile())
			return;
		path.delete();
	}

	/**
	 * Starts a transfer of the selection into dest. When dest is the first item's own parent, a
	 * single local item with index 2 opens a rename dialog, and every other case shows a warning
	 * and runs done. Otherwise a please-wait dialog appears and prepareTransfer runs through
	 * AppUtils.executeAsync.
	 */
	static void startTransfer(final MainActivity activity, final MainActivity.FileSelection selection, final File dest,
							  final boolean confirm, final boolean openAfterTransfer, final Runnable done) {
		RemoteFile firstFile = selection.fileList.get(0);
		if (dest.getAbsolutePath().equals(firstFile.getParent2().getAbsolutePath())) {
			if (selection.fileList.size() == 1
					&& firstFile.type() == StorageConstants.kindDefault
					&& selection.index == 2) {
				boolean isFolder = firstFile.isDirectory2();
				String baseName = firstFile.name();
				String message = activity.getString(R.string.copyerror4);
				String extension = "";
				// For a file the name is split at its last dot so the dialog edits only the base
				// name, e.g. photo.jpg gives photo and .jpg. A name without a dot keeps an empty
				// extension, and .bashrc gives an empty base name.
				if (!isFolder) {
					int dotIndex = baseName.lastIndexOf('.');
					if (dotIndex >= 0) {
						extension = baseName.substring(dotIndex);
						baseName = baseName.substring(0, dotIndex);
					}
					message += activity.getString(R.string.extadding);
				}
				FileNameDialog dialog = new RenameTransferTask(activity, activity.getString(R.string.movefile4),
						message, ((StorageFile) firstFile).getParentFile(), baseName, extension,
						isFolder, dest, activity, firstFile, isFolder, done, selection);
				dialog.hideContinueCheck();
				dialog.setConfirmText(activity.getString(R.string.execute));
				dialog.showDialog();
				return;
			}
			ShowAgainDialog dialog =
					selection.index == 3 ?
							new ShowAgainDialog(activity, activity.getString(R.string.warning),
									activity.getString(R.string.copyerror1), false, false) :
							new ShowAgainDialog(activity, activity.getString(R.string.warning),
									activity.getString(R.string.copyerror5), false, false);
			dialog.getIndex();
			if (done != null)
				done.run();
			return;
		}
		ProgressHelper.getPleaseTextDialog(activity);

		Runnable transferTask = new Runnable() {

			@Override
			public void run() {
				prepareTransfer(activity, selection, dest, confirm, openAfterTransfer, done);
			}
		};

		AppUtils.executeAsync(transferTask, activity);
	}

	/**
	 * Uses the same progress dialog as runCopyOrMoveTask, but TransferTask does the work on a pool
	 * from StorageRegistry.newExecutor. Cancelling calls shutdownNow, which interrupts running
	 * tasks, and posts done 200 ms later on a Handler created in the click listener.
	 */
	static void runParallelTask(final Activity activity, final List<RemoteFile> fileList,
								final List<StorageFile> destFiles,
								int copyMode, final boolean delete, final long totalSize, final Runnable done) {
		Dialog dialog = ProgressHelper.getReadyDialog(activity);
		final int[] status = new int[1];
		final NumberProgressBar progressBar = (NumberProgressBar) dialog.findViewById(R.id.prog);
		final TextView title = (TextView) dialog.findViewById(R.id.txt);
		final TextView summary = (TextView) dialog.findViewById(R.id.desc);
		final Button button = (Button) dialog.findViewById(R.id.cnl);
		title.setText(R.string.getready);
		summary.setText("...");
		final boolean isRemote = fileList.get(0).type() > StorageConstants.flagCompressed;
		final boolean largeSize = totalSize > Integer.MAX_VALUE;
		progressBar.setMax(largeSize ? (int) (totalSize / 1024) : (int) (totalSize));
		final ThreadPoolExecutor pool = StorageRegistry.newExecutor(5, fileList.size());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status[0] = PathUtils.RESULT_CANCELLED;
				button.setEnabled(false);
				button.setText(R.string.cnling);
				pool.shutdownNow();
				if (done != null) {
					Handler handler = new Handler();
					handler.postDelayed(done, 200);
				}
			}
		});
		new TransferTask(fileList, destFiles, pool, status, copyMode, delete,
				isRemote, title, summary, totalSize, largeSize, progressBar, done,
				activity).execute();
	}

	/**
	 * Tries a plain delete first. Above API 18, for a path on a storage volume, it falls back to
	 * deleteViaMediaStore, where any exception counts as a failure.
	 */
	private boolean deleteFile(File path) {
		if (path.delete())
			return true;
		else if (Build.VERSION.SDK_INT > 18 && PathUtils.isOnStorageVolume(path.getAbsolutePath())) {
			try {
				return deleteViaMediaStore(path);
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	// Removes the file through the media provider when a direct delete is not allowed
	private boolean deleteViaMediaStore(File file) {
		// A file that does not exist counts as deleted.
		if (!file.exists()) return true;
		String absPath = file.getAbsolutePath();
		String[] selArgs = new String[]{absPath};
		ContentResolver contentResolver = activity.getContentResolver();
		Uri fileUri = MediaStore.Files.getContentUri("external");
		Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor c = contentResolver.query(fileUri, new String[]{MediaStore.Images.ImageColumns.DATA},
				MediaStore.Images.ImageColumns.DATA + "=?", selArgs, null);
		try {
			if (c != null) {
				// With exactly one matching row, the row is deleted through the provider and the
				// file checked; if the file remains, the insert route below is tried. More than
				// one row returns false with nothing changed.
				if (c.getCount() == 1) {
					contentResolver.delete(fileUri, MediaStore.Images.ImageColumns.DATA + "=?", selArgs);
					if (!file.exists())
						return true;
				} else if (c.getCount() > 1)
					return false;
			}
			// The path is registered as a new video row. If the path then matches exactly one row,
			// that row is retyped as a playlist and deleted through the files URI. The result
			// depends only on whether the file is gone.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.DATA, absPath);
			contentResolver.insert(videoUri, values);
			c = contentResolver.query(fileUri, new String[]{MediaStore.Images.ImageColumns.DATA},
					MediaStore.Images.ImageColumns.DATA + "=?", selArgs, null);
			if (c != null && c.getCount() == 1) {
				values.clear();
				values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST);
				if (contentResolver.update(videoUri, values,
						MediaStore.Images.ImageColumns.DATA + "=?", selArgs) == 1)
					contentResolver.delete(fileUri, MediaStore.Images.ImageColumns.DATA + "=?", selArgs);
			}
			return !file.exists();
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Deletes depth-first and records true in deletedEntries for each entry actually removed;
	 * failures record nothing. Files go through deleteFile and its media store fallback, while
	 * folders get a plain delete after their contents.
	 */
	void deleteAndRecord(File path) {
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files != null)
				for (File file : files)
					deleteAndRecord(file);
			if (!path.delete())
				return;
		} else if (!path.isFile())
			return;
		else if (!deleteFile(path))
			return;
		deletedEntries.put(path, true);
	}

	/**
	 * Results of the latest deleteEntry call. The map is reused, so a caller holding the returned
	 * map sees it cleared and refilled by the next call.
	 */
	HashMap<File, Boolean> deletedEntries = new HashMap<>();

	/**
	 * Deletes one entry and returns the shared result map. For types above flagCompressed the
	 * remote delete is used, and on success the local entry at that path is removed too. A failed
	 * remote delete still counts as done when the item has size 0 and its status is exactly
	 * flagSign combined with kindFolder. Local entries are removed recursively, recording only
	 * what was deleted.
	 */
	HashMap<File, Boolean> deleteEntry(File file) {
		deletedEntries.clear();
		RemoteFile remoteFile = StorageRegistry.findRemoteFile(activity, file.getAbsolutePath(), file.isDirectory());
		if (remoteFile.type() > StorageConstants.flagCompressed) {
			if (remoteFile.delete()) {
				deletedEntries.put(file, true);
				deleteTree(file);
			} else {
				int status = remoteFile.getStatus();
				if (remoteFile.size() == 0
						&& status == (StorageConstants.flagSign | StorageConstants.kindFolder))
					deletedEntries.put(file, true);
				else
					deletedEntries.put(file, false);
			}
		} else {
			deleteAndRecord(file);
		}
		return deletedEntries;
	}

}
