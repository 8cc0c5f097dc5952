/*
 * Keeps the saved remote storages as tab-separated lines in the static MainActivity.remoteInfo,
 * maps remote paths to local copy files under the cache and back, and copies remote entries to
 * those files. Every read parses remoteInfo afresh through records, and every change writes the
 * whole list back through store, so no parsed state is held between calls. storageKey is the
 * common key: it keeps only a url's storage fields, with the secret blanked. recordFor matches
 * remote paths by this key, and decodeStoragePath encodes it into the local folder name that
 * recordForLocal compares back. findRemoteFile and newRemote rebuild a child path of the right
 * RemoteFile class, and copy walks it recursively on a background thread.
 */
package my.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import my.dropbox.DriveFile;
import my.dropbox.DropboxFile;
import my.dropbox.DropboxFile2;
import my.dropbox.FileFilter2;
import my.dropbox.OneDriveFile;
import my.dropbox.RemoteFile;
import my.dropbox.RemoteFile2;
import my.dropbox.SftpFile;
import my.dropbox.StorageConstants;
import my.dropbox.StorageFile;
import my.dropbox.StubStorageEntry;
import neo.maruglobal.R;

/**
 * The saved storages and the local copies of their files.
 * <p>
 * Every storage is one line "name\turl" of MainActivity.remoteInfo, in tab order. The url is the
 * storage's root as its RemoteFile class reads it: fields split by StorageConstants.recordSeparator,
 * field 0 the scheme and place, then the account fields. The path inside the storage follows as
 * field 3 (field 5 for ftp:// and ssh://, whose field 5 in the record is the root folder). Child
 * paths carry "-" in place of the secret field (1, or 2 for smb://, ftp://, ssh://).
 * <p>
 * A remote file is copied to getStorageRoot/&lt;decodeStoragePath(url)&gt;/&lt;path in the storage&gt;.
 */
public class StorageRegistry {
	public static int RESULT_SUCCESS = 1;
	public static int RESULT_CANCELLED = 2;
	private static final int RESULT_FAILED = 3;
	/**
	 * statusOk equals RESULT_SUCCESS; because RESULT_FAILED is private, callers can only compare
	 * result[0] with RESULT_SUCCESS and RESULT_CANCELLED.
	 */
	public static int statusOk = RESULT_SUCCESS;

	public static int STATE_PENDING = 0;
	public static int STATE_UNAVAILABLE = 1;
	public static int STATE_FAILED = 2;
	public static int STATE_CANCELLED = 3;

	private static final String RS = StorageConstants.recordSeparator;

	// ---- the records ----

	private static List<String[]> records() {
		List<String[]> list = new ArrayList<>();
		// A null remoteInfo means no storages.
		if (MainActivity.remoteInfo != null)
			for (String line : MainActivity.remoteInfo.split("\n")) {
				int tab = line.indexOf('\t');
				// A line with no tab or with an empty name is skipped, so the next store drops it
				// from remoteInfo.
				if (tab > 0) list.add(new String[]{line.substring(0, tab), line.substring(tab + 1)});
			}
		return list;
	}

	private static void store(List<String[]> list) {
		StringBuilder b = new StringBuilder();
		for (String[] r : list) {
			if (b.length() > 0) b.append('\n');
			b.append(r[0]).append('\t').append(r[1]);
		}
		// An empty list is stored as null rather than an empty string, which records reads back as
		// no storages.
		MainActivity.remoteInfo = b.length() == 0 ? null : b.toString();
	}

	/**
	 * There is no check for an existing name, so a duplicate is appended, and getUrl and update
	 * then act on the first one.
	 */
	public static synchronized void add(String name, String url) {
		List<String[]> list = records();
		list.add(new String[]{name, url});
		store(list);
	}

	/** Sets the url of the named storage, adding it when missing; a null url removes it. */
	public static synchronized void update(String name, String url) {
		List<String[]> list = records();
		for (Iterator<String[]> it = list.iterator(); it.hasNext(); ) {
			String[] r = it.next();
			// Only the first record with this name is changed or removed.
			if (r[0].equals(name)) {
				if (url == null) it.remove();
				else r[1] = url;
				store(list);
				return;
			}
		}
		if (url != null) {
			list.add(new String[]{name, url});
			store(list);
		}
	}

	public static String getUrl(String name) {
		for (String[] r : records())
			if (r[0].equals(name)) return r[1];
		return null;
	}

	/** The name saved for this url, its secret field aside. */
	public static String findNameByUrl(String url) {
		if (url == null) return null;
		String key = blankSecret(url);
		// The second test ignores the secret, so a url whose secret changed or was blanked still
		// finds its name; unlike storageKey, blankSecret keeps every field, the path included.
		for (String[] r : records())
			if (r[1].equals(url) || blankSecret(r[1]).equals(key)) return r[0];
		return null;
	}

	/** Moves the storage at index from to index to. */
	public static synchronized void moveStorage(int from, int to) {
		List<String[]> list = records();
		// Out-of-range indices do nothing. Example with [A, B, C], from 0 to 2: removing A gives
		// [B, C], and inserting at 2 gives [B, C, A].
		if (from < 0 || to < 0 || from >= list.size() || to >= list.size()) return;
		list.add(to, list.remove(from));
		store(list);
	}

	/** The saved url of the storage holding this path, with its secret; null when none is saved. */
	public static String lookupEntry(String path) {
		String[] r = recordFor(path);
		return r == null ? null : r[1];
	}

	public static String stripScheme(String url) {
		int i = url.indexOf("://");
		return i < 0 ? url : url.substring(i + 3);
	}

	private static boolean longForm(String url) {
		return url.startsWith("ftp://") || url.startsWith("ssh://");
	}

	private static int secretField(String url) {
		return longForm(url) || url.startsWith("smb://") ? 2 : 1;
	}

	private static int pathField(String url) {
		return longForm(url) ? 5 : 3;
	}

	private static String blankSecret(String url) {
		String[] f = url.split(RS, -1);
		int s = secretField(url);
		// split with limit -1 keeps trailing empty fields, so the field count is preserved. A url
		// with no secret field keeps its fields as they are.
		if (f.length > s) f[s] = "-";
		return join(f, f.length);
	}

	private static String join(String[] f, int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count && i < f.length; i++) {
			if (i > 0) b.append(RS);
			b.append(f[i]);
		}
		return b.toString();
	}

	/** The storage fields of a url or child path: all before the path, secret blanked. */
	private static String storageKey(String url) {
		String[] f = url.split(RS, -1);
		int s = secretField(url);
		if (f.length > s) f[s] = "-";
		return join(f, Math.min(f.length, longForm(url) ? 5 : 3));
	}

	/** The record of the storage serving a url or child path (for ftp/ssh the deepest root). */
	private static String[] recordFor(String path) {
		if (path == null) return null;
		String key = storageKey(path);
		String[] f = path.split(RS, -1);
		String[] best = null;
		int bestRoot = -1;
		for (String[] r : records()) {
			// Records of other storages are skipped. For any scheme but ftp and ssh, the first
			// matching record wins.
			if (!storageKey(r[1]).equals(key)) continue;
			if (!longForm(path)) return r;
			String[] rf = r[1].split(RS, -1);
			String root = rf.length > 5 ? rf[5] : "/";
			// For ftp/ssh the path's field 5 must equal the record's root folder or lie under it;
			// a record without field 5 has root "/". The deepest root wins: with roots "/" and
			// "/home/a", the path field "/home/a/x.jpg" matches both, and the "/home/a" record is
			// returned because length 7 beats 1.
			if (f.length > 5 && !f[5].equals(root) && !f[5].startsWith(root.endsWith("/") ? root : root + "/")) continue;
			if (root.length() > bestRoot) {
				best = r;
				bestRoot = root.length();
			}
		}
		return best;
	}

	// ---- local copies ----

	public static String getStorageRoot(Context context) {
		// Sits under the app cache directory, which Android may clear, so local copies can
		// disappear between runs.
		return new File(context.getCacheDir(), "remote").getAbsolutePath();
	}

	/** A file name for any text (URL-safe Base64). */
	public static String encodeStoragePath(String s) {
		// The URL-safe alphabet has no '/', and NO_WRAP keeps line breaks out, so the result is
		// always a single path segment.
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/** The folder name of a storage's local copies. */
	public static String decodeStoragePath(String url) {
		// Because it encodes the storage key, a root url and every child path of the same storage
		// get the same folder name, and a changed secret does not move the folder.
		return encodeStoragePath(storageKey(url));
	}

	public static File resolveFolder(Activity activity, Object folderName) {
		return new File(getStorageRoot(activity), String.valueOf(folderName));
	}

	public static void ensureStorage(Activity activity, String url) {
		new File(getStorageRoot(activity)).mkdirs();
	}

	public static File getLocalFile(Context context, String[] fields) {
		String path = join(fields, fields.length);
		String[] r = recordFor(path);
		// A path whose storage is not saved still gets a folder, built from its own key.
		String folder = decodeStoragePath(r != null ? r[1] : path);
		int p = pathField(path);
		// The path inside the storage, or "" when the fields stop before the path field.
		String rel = fields.length > p ? fields[p] : "";
		if (r != null && longForm(path)) {
			String[] rf = r[1].split(RS, -1);
			String root = rf.length > 5 ? rf[5] : "/";
			// For ftp/ssh the record's root folder is cut off so local copies start at the storage
			// folder: root "/home/a" turns "/home/a/x.jpg" into "/x.jpg", and root "/" turns
			// "/x.jpg" into "x.jpg".
			if (rel.startsWith(root)) rel = rel.substring(root.length());
		}
		File dir = new File(getStorageRoot(context), folder);
		// The storage root itself, "" or "/", maps to the storage folder.
		return rel.length() == 0 || rel.equals("/") ? dir : new File(dir, rel);
	}

	public static boolean isManagedPath(Context context, String path) {
		String root = getStorageRoot(context);
		// The trailing "/" means neither the root folder itself nor a sibling that only shares its
		// prefix counts as managed.
		return path != null && path.startsWith(root + "/");
	}

	/** {record, path inside the storage} for a local copy's path, or null. */
	private static String[] recordForLocal(Context context, String path) {
		if (!isManagedPath(context, path)) return null;
		// Example with root R: "R/F/a/b.jpg" gives folder F and rel "/a/b.jpg", and "R/F" gives
		// rel "/".
		String rest = path.substring(getStorageRoot(context).length() + 1);
		int slash = rest.indexOf('/');
		String folder = slash < 0 ? rest : rest.substring(0, slash);
		String rel = slash < 0 ? "/" : rest.substring(slash);
		// Each record's encoded key is compared with the folder name, so the first record with the
		// same storage key is taken.
		for (String[] r : records())
			if (decodeStoragePath(r[1]).equals(folder)) return new String[]{r[0], r[1], rel};
		return null;
	}

	/** The folder under filesDir/maru_remote holding what is kept of a local copy's folder. */
	public static File findStorageFile(Context context, String path, boolean create) {
		if (!isManagedPath(context, path)) return null;
		String rest = path.substring(getStorageRoot(context).length() + 1);
		// Every '/' below the root becomes '$', giving one flat folder, so "F/a" becomes "F$a".
		File dir = new File(new File(context.getFilesDir(), "maru_remote"), rest.replace('/', '$'));
		if (create) dir.mkdirs();
		// Without create, a missing folder gives null.
		return create || dir.exists() ? dir : null;
	}

	/** Moves the bookmarks and recent entries of paths under from to the same paths under to. */
	public static void renameStoredPath(SharedPreferences prefs, String from, String to) {
		SharedPreferences.Editor ed = prefs.edit();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			String k = e.getKey();
			for (String prefix : new String[]{"bm-img-", "bm-txt-"}) {
				// Keys are a prefix followed by a path. With from "/a" and to "/b",
				// "bm-img-/a/c.jpg" becomes "bm-img-/b/c.jpg" with the same value; only String
				// values move.
				if (k.startsWith(prefix) && underPath(k.substring(prefix.length()), from) && e.getValue() instanceof String) {
					ed.remove(k);
					ed.putString(prefix + to + k.substring(prefix.length() + from.length()), (String) e.getValue());
				}
			}
		}
		if (MainActivity.lastFiles != null) {
			StringBuilder b = new StringBuilder();
			for (String line : MainActivity.lastFiles.split("\n")) {
				// A "v2:" or "v3:" marker stays in front. The path is the first tab field of the
				// rest, and only its leading from part is replaced.
				String head = line.startsWith("v2:") || line.startsWith("v3:") ? line.substring(0, 3) : "";
				String rec = line.substring(head.length());
				if (underPath(rec.split("\t")[0], from)) rec = to + rec.substring(from.length());
				if (b.length() > 0) b.append('\n');
				b.append(head).append(rec);
			}
			MainActivity.lastFiles = b.toString();
			// The rewritten list is kept in memory and also queued under "lastfiles" in the same
			// editor that is applied below.
			ed.putString("lastfiles", MainActivity.lastFiles);
		}
		ed.apply();
	}

	private static boolean underPath(String path, String dir) {
		// Matches the folder itself or anything below it, but not a sibling that only shares the
		// prefix, such as "/a2" for "/a".
		return path.equals(dir) || path.startsWith(dir + "/");
	}

	/** "storage name/path" for a local copy's path; null for other paths. */
	public static String findStorageName(Context context, String path) {
		String[] r = recordForLocal(context, path);
		if (r == null) return null;
		// The storage root gives just the name; deeper paths give the name followed by rel, which
		// starts with "/".
		return r[2].equals("/") ? r[0] : r[0] + r[2];
	}

	public static String getDisplayPath(QuestionActivity activity, String path) {
		String name = findStorageName(activity, path);
		return name == null ? path : name;
	}

	/** Storage name or removable volume description plus the path inside it; null otherwise. */
	public static String getVolumeLabel(MainActivity activity, String path) {
		String name = findStorageName(activity, path);
		if (name != null) return name;
		if (DriveChooser.sdCardDirs != null && DriveChooser.sdCardDirs.size() > 0) {
			String[] labels = PathUtils.getVolumeDescriptions(activity, DriveChooser.sdCardDirs);
			// labels[i] is paired with the sdCardDirs entry at the same index.
			for (int i = 0; i < labels.length; i++) {
				String root = DriveChooser.sdCardDirs.get(i).getAbsolutePath();
				if (underPath(path, root)) return labels[i] + path.substring(root.length());
			}
		}
		return null;
	}

	/** True for a local copy of a saved storage's file: whether it exists is the server's matter. */
	public static boolean needsGrant(Activity activity, String path) {
		return recordForLocal(activity, path) != null;
	}

	public static boolean isEncrypted(MainActivity activity, String path, boolean dir) {
		return recordForLocal(activity, path) != null;
	}

	/** False when the path's storage is gone: a volume under /storage not mounted, or a removed storage. */
	public static boolean isStorageAvailable(Context activity, String path) {
		// A local copy counts as available only while its storage is still saved. Other paths ask
		// ActivityBinder.findMissingStorage, where null means available.
		if (isManagedPath(activity, path)) return recordForLocal(activity, path) != null;
		return ActivityBinder.findMissingStorage(path) == null;
	}

	/**
	 * The RemoteFile behind a path: for a local copy the storage's file, null when its storage was
	 * removed; any other path as a StorageFile.
	 */
	public static RemoteFile findRemoteFile(Activity activity, String path, boolean dir) {
		if (!isManagedPath(activity, path)) return new StorageFile(path);
		String[] r = recordForLocal(activity, path);
		if (r == null) return null;
		String url = r[1];
		String[] f = url.split(RS, -1);
		// The storage root returns the saved url itself, secret included, as a folder.
		if (r[2].equals("/")) return newRemote(url, true, activity);
		f[secretField(url)] = "-";
		int p = pathField(url);
		String rel = r[2];
		if (longForm(url)) {
			String root = f.length > 5 ? f[5] : "/";
			// Puts the local rel back under the record's root folder, undoing getLocalFile: root
			// "/home/a" turns "/x.jpg" into "/home/a/x.jpg", and root "/" keeps "/x.jpg".
			rel = root.endsWith("/") ? root + rel.substring(1) : root + rel;
		}
		// The first p storage fields are kept, and rel becomes the next field, so any record field
		// after the path field is dropped.
		return newRemote(join(f, p) + RS + rel, dir, activity);
	}

	private static RemoteFile newRemote(String path, boolean dir, Activity activity) {
		// The class is chosen by scheme prefix alone, and an unknown scheme gets a
		// StubStorageEntry.
		if (path.startsWith("dbx://") || path.startsWith("db2://") || path.startsWith("db3://"))
			return new DropboxFile(path, dir);
		if (path.startsWith("gdrv://") || path.startsWith("gdr2://") || path.startsWith("gdr3://"))
			return new DriveFile(path, dir, activity);
		if (path.startsWith("mso://") || path.startsWith("ms2://") || path.startsWith("ms3://")
				|| path.startsWith("ms5://") || path.startsWith("ms6://"))
			return new OneDriveFile(path, dir, activity);
		if (path.startsWith("smb://")) return new RemoteFile2(path, dir);
		if (path.startsWith("ftp://")) return new DropboxFile2(path, dir);
		if (path.startsWith("ssh://")) return new SftpFile(path, dir);
		return new StubStorageEntry(path, true, activity);
	}

	/**
	 * Accepts every name; listFiles and copy do their own filtering afterwards.
	 */
	private static final FileFilter2 ALL = new FileFilter2() {
		@Override
		public boolean accept(String name, boolean includeFiles, boolean includeDirs) {
			return true;
		}
	};

	/** The images of the remote folder whose local copy is dir, by name; empty for other folders. */
	public static List<RemoteFile> listFiles(File dir, Activity activity) {
		List<RemoteFile> list = new ArrayList<>();
		RemoteFile folder = dir == null || !isManagedPath(activity, dir.getAbsolutePath()) ? null
				: findRemoteFile(activity, dir.getAbsolutePath(), true);
		if (folder == null) return list;
		List<RemoteFile> children = folder.listFiles2(ALL);
		// A null listing gives an empty result. Folders and names without an image extension are
		// left out.
		if (children != null)
			for (RemoteFile c : children)
				if (!c.isDirectory2() && AppUtils.isImageExt(AppUtils.getFileExtensionLower(c.name()))) list.add(c);
		Collections.sort(list, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile a, RemoteFile b) {
				return AppUtils.compareNames(a.name(), b.name());
			}
		});
		return list;
	}

	/** Drops the rows whose file has the name of a deleted remote entry. */
	public static void removeFileEntries(ArrayList<FileEntry> items, List deleted) {
		for (Iterator<FileEntry> it = items.iterator(); it.hasNext(); ) {
			// Rows whose get returns null are kept.
			File f = it.next().get();
			if (f == null) continue;
			// Rows match by file name alone, so a row with that name is dropped whatever folder it
			// is in. Every element of deleted must be a RemoteFile, or the cast throws.
			for (Object o : deleted)
				if (f.getName().equals(((RemoteFile) o).name())) {
					it.remove();
					break;
				}
		}
	}

	public static boolean deleteCacheEntry(RemoteFile remote) {
		return remote.delete();
	}

	// ---- executors ----

	public static ThreadPoolExecutor createExecutor(int core, int max, int keepAliveSeconds) {
		// max is raised to core when smaller, because ThreadPoolExecutor rejects a maximum below
		// the core size.
		return new ThreadPoolExecutor(core, Math.max(core, max), keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/** At most max threads, fewer for fewer tasks. */
	public static ThreadPoolExecutor newExecutor(int max, int tasks) {
		// Example: max 4 with 10 tasks gives 4 threads, and with 2 tasks gives 2. Zero tasks still
		// gives 1, since the pool needs at least one thread.
		int n = Math.max(1, Math.min(max, tasks));
		return new ThreadPoolExecutor(n, n, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	// ---- copying remote files to local ones ----

	/**
	 * Copies remote (a folder with its contents) to target in the background behind the waiting
	 * dialog, sets result[0] to RESULT_SUCCESS or a failure value, then runs done on the UI thread.
	 */
	public static void copyInBackground(final Activity activity, final RemoteFile remote, final File target,
										 final int[] result, final Runnable done) {
		final Dialog wait = ProgressHelper.getPleaseTextDialog(activity);
		AppUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				// result is a one-element array so the background task can hand back its outcome;
				// it is written before done runs.
				result[0] = copy(remote, target) ? RESULT_SUCCESS : RESULT_FAILED;
			}
		}, new Runnable() {
			@Override
			public void run() {
				// The wait dialog may be null. ProgressHelper.dismissAll runs before done in
				// either case.
				if (wait != null) AppUtils.dismissSafely(wait);
				ProgressHelper.dismissAll();
				if (done != null) done.run();
			}
		}, activity);
	}

	private static boolean copy(RemoteFile remote, File target) {
		if (remote.isDirectory2()) {
			// An existing folder is reused, while one that cannot be made fails the whole branch.
			if (!target.isDirectory() && !target.mkdirs()) return false;
			List<RemoteFile> children = remote.listFiles2(ALL);
			if (children == null) return false;
			boolean ok = true;
			for (RemoteFile c : children) {
				String n = c.name();
				// "." and ".." entries are skipped so the walk does not copy the folder into
				// itself or climb to the parent.
				if (n.equals(".") || n.equals("..")) continue;
				// The &= keeps copying the remaining children after a failure and still reports
				// false at the end.
				ok &= copy(c, new File(target, n));
			}
			return ok;
		}
		File parent = target.getParentFile();
		if (parent != null) parent.mkdirs();
		InputStream in = remote.openStream(0L, -1L);
		if (in == null) return false;
		boolean ok = false;
		try (OutputStream out = new FileOutputStream(target)) {
			// Reads in 64 KiB chunks until read returns 0 or less.
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			ok = true;
		} catch (Exception e) {
			// A failed write deletes the partial target.
			target.delete();
		} finally {
			try {
				in.close();
				// The stream is closed and then handed to releaseStream even after a failure;
				// errors here are ignored.
				remote.releaseStream(in);
			} catch (Exception e) {
			}
		}
		// The remote modification time is copied only after a complete copy and only when it is
		// positive.
		if (ok && remote.getLastModified() > 0) target.setLastModified(remote.getLastModified());
		return ok;
	}

	/** Asks before copying a large remote entry to dest, unless silent. */
	public static void confirmLargeCopy(final MainActivity activity, final RemoteFile source, final StorageFile dest,
										final int[] result, final Runnable done, boolean silent) {
		// silent skips the question and copies at once.
		if (silent) {
			copyInBackground(activity, source, dest, result, done);
			return;
		}
		// Uses the two-button defaults and then calls getIndex. A confirmed close copies; any
		// other close, second button or Back, sets RESULT_CANCELLED and runs done without copying.
		new ShowAgainDialog(activity, activity.getString(R.string.confirmexecute),
				AppUtils.formatSize(source.size()) + "\n\n" + source.name()) {
			@Override
			public void getCurrentPath() {
				copyInBackground(activity, source, dest, result, done);
			}

			@Override
			public void getUri() {
				result[0] = RESULT_CANCELLED;
				if (done != null) done.run();
			}
		}.getIndex();
	}

	/** Copies a remote file into its local copy's folder, then runs done. */
	public static void downloadRemote(MainActivity activity, RemoteFile source, Integer position, File folder,
									  int[] result, Runnable done) {
		// The target is a file named after source inside folder.
		copyInBackground(activity, source, new File(folder, source.name()), result, done);
	}

	public static void syncRemoteFile(Activity activity, RemoteFile source, File dest, int[] result,
									  Runnable done, boolean silent) {
		// Copies straight to dest, with no question asked.
		copyInBackground(activity, source, dest, result, done);
	}
}
