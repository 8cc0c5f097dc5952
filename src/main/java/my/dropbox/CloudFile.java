/*
 * Describes a remote entry only through an encoded path, whose separator-split fields are read by
 * position; field 3 is a slash path such as "/docs/a.txt". Size and date are optional and read as
 * 0 when absent. Listing, streams, deletion and the setters do nothing, so the object serves for
 * naming, moving to the parent and mapping to a local file.
 */
package my.dropbox;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import my.dialog.StorageRegistry;

public class CloudFile implements RemoteFile {
	String encodedPath;
	Long modified;
	/**
	 * Always set, since both constructors take a primitive, so isDirectory2 can unbox it.
	 */
	Boolean directory;
	Long size;
	Activity activity;

	public CloudFile(String encodedPath, boolean directory, Activity activity) {
		this.encodedPath = encodedPath;
		this.activity = activity;
		this.directory = directory;
	}

	public CloudFile(String encodedPath, boolean directory, long size, long modified, Activity activity) {
		this.encodedPath = encodedPath;
		this.directory = directory;
		this.modified = modified;
		this.size = size;
		this.activity = activity;
	}

	@Override
	public boolean isDirectory2() {
		return directory;
	}

	@Override
	public String getAbsolutePath() {
		return encodedPath;
	}

	@Override
	public String name() {
		// Takes field 3 after its last slash, e.g. "/docs/a.txt" gives "a.txt"; with fewer than
		// four fields it returns null.
		String[] a = encodedPath.split(StorageConstants.recordSeparator);
		if (a.length < 4) {
			return null;
		}
		String s = a[3];
		return s.substring(s.lastIndexOf('/') + 1);
	}

	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public int type() {
		return StorageConstants.kindArchive;
	}

	@Override
	public int getStatus() {
		return StorageConstants.kindLocal;
	}

	@Override
	public void setLastModified2(long v) {
	}

	@Override
	public long getLastModified() {
		return (modified != null) ? modified : 0;
	}

	@Override
	public long size() {
		return (size != null) ? size : 0;
	}

	@Override
	public File toLocalFile(Context context) {
		String[] a = encodedPath.split(StorageConstants.recordSeparator);
		// Field 1 is replaced by "-" before the registry lookup, the same form getParent2 builds.
		a[1] = "-";
		return StorageRegistry.getLocalFile(context, a);
	}

	@Override
	public void setSize(long size) {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof CloudFile)) {
			return false;
		}
		CloudFile other = (CloudFile) o;
		// Identity is the whole encoded path, so entries that differ only in field 1 are not
		// equal.
		return encodedPath.equals(other.encodedPath);
	}

	@Override
	public int hashCode() {
		return encodedPath.hashCode();
	}

	@Override
	public List<RemoteFile> listFiles2(FileFilter2 filter) {
		return new ArrayList<>();
	}

	@Override
	public RemoteFile getParent2() {
		String[] a = encodedPath.split(StorageConstants.recordSeparator);
		// With fewer than four fields the entry is its own parent. A slash at index 0 ("/a.txt")
		// yields the three-field root. Otherwise field 1 becomes "-" and the path is cut at its
		// last slash, so "/docs/a.txt" gives "/docs".
		if (a.length < 4) {
			return this;
		}
		int i = a[3].lastIndexOf('/');
		if (i == 0) {
			return new CloudFile(a[0] + StorageConstants.recordSeparator + a[1] + StorageConstants.recordSeparator + a[2],
				true, activity);
		}
		return new CloudFile(a[0] + StorageConstants.recordSeparator + '-' + StorageConstants.recordSeparator + a[2] +
			StorageConstants.recordSeparator + a[3].substring(0, i), true, activity);
	}

	@Override
	public InputStream openStream(long skip, long length) {
		return null;
	}

	@Override
	public boolean releaseStream(InputStream stream) {
		return true;
	}
}
