/*
 * Handles a file path either directly on the filesystem or, when a DocumentFile tree root and its
 * rootPath are given, through the Storage Access Framework. In that mode each operation finds the
 * document for its own path with PathUtils.findDocumentFile and acts on it. child, getParent2 and
 * listFiles2 pass docFile, rootPath and context on, so derived files stay in the same mode.
 * forFile picks the mode from the removable storage directories.
 */
package my.dropbox;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;
import my.dialog.DriveChooser;
import my.dialog.AppUtils;
import my.dialog.PathUtils;

public class StorageFile extends File implements RemoteFile {
	/**
	 * The granted tree root; when it is non-null, every operation goes through documents.
	 */
	DocumentFile docFile;
	InputStream stream;
	/**
	 * The filesystem path the tree root stands for; document lookups resolve paths below it.
	 */
	String rootPath;
	Context context;

	public StorageFile(String path) {
		super(path);
	}

	public StorageFile(File f) {
		super(f.getAbsolutePath());
	}

	public StorageFile(String path, DocumentFile root, String rootPath, Context context) {
		super(path);
		this.docFile = root;
		this.rootPath = rootPath;
		this.context = context;
	}

	@Override
	public String name() {
		return getName();
	}

	@Override
	public boolean isDirectory2() {
		return isDirectory();
	}

	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public int type() {
		return StorageConstants.kindDefault;
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public long getLastModified() {
		return lastModified();
	}

	@Override
	public long size() {
		return length();
	}

	@Override
	public File toLocalFile(Context context) {
		return this;
	}

	@Override
	public void setSize(long size) {
		throw new RuntimeException();
	}

	@Override
	public void setLastModified2(long v) {
		setLastModified(v);
	}

	@Override
	public void close() {
		// Closes the stream kept by openStream and clears the field, so a second close does
		// nothing.
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ex) {
			}
			stream = null;
		}
	}

	/**
	 * Creates one level only and returns a plain File for the new path, or null when the parent
	 * document is missing or creation fails.
	 */
	public File createDirectory(String name) {
		if (docFile != null) {
			DocumentFile dir = PathUtils.findDocumentFile(docFile, rootPath, getAbsolutePath());
			if (dir != null) {
				dir = dir.createDirectory(name);
				if (dir != null) {
					return new File(getAbsolutePath(), name);
				}
			}
		} else {
			File f = new File(getAbsolutePath(), name);
			if (f.mkdir() == true) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Without a tree, opening and closing an output stream creates an empty file, or truncates an
	 * existing one to zero length.
	 */
	public File createFile(String name) {
		if (docFile != null) {
			DocumentFile fi = PathUtils.findDocumentFile(docFile, rootPath, getAbsolutePath());
			if (fi != null) {
				fi = fi.createFile("text/plain", name);
				if (fi != null) {
					return new File(getAbsolutePath(), name);
				}
			}
		} else {
			try {
				File out = new File(getAbsolutePath(), name);
				FileOutputStream o = new FileOutputStream(out);
				o.close();
				return out;
			} catch (java.io.IOException ex) {
				return null;
			}
		}
		return null;
	}

	public String getRootPath() {
		return rootPath != null ? rootPath : Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public boolean isSaf() {
		return docFile != null;
	}

	/**
	 * Returns a document-mode file for the first removable storage directory whose path prefixes
	 * f's path, with the tree URI built from that directory's name; returns null when none
	 * matches.
	 */
	public static StorageFile forFile(File f, Activity activity) {
		String path = f.getAbsolutePath();
		for (File dir : DriveChooser.sdCardDirs) {
			String ep = dir.getAbsolutePath();
			if (path.startsWith(ep)) {
				return new StorageFile(path, DocumentFile.fromTreeUri(activity, PathUtils.buildTreeUri(dir.getName())), ep, activity);
			}
		}
		return null;
	}


	public StorageFile child(String name) {
		if (docFile != null) {
			return new StorageFile(getAbsolutePath() + '/' + name, docFile, rootPath, context);
		} else {
			return new StorageFile(getAbsolutePath() + '/' + name);
		}
	}

	@Override
	public RemoteFile getParent2() {
		File f = getParentFile();
		if (f != null) {
			if (docFile != null) {
				return new StorageFile(f.getAbsolutePath(), docFile, rootPath, context);
			} else {
				return new StorageFile(f.getAbsolutePath());
			}
		}
		return null;
	}

	@Override
	public List<RemoteFile> listFiles2(final FileFilter2 filter) {
		File[] children = listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (filter == null) return true;
				return filter.accept(f.getName(), f.canRead(), f.isFile());
			}
		});
		// listFiles gives null when this is not a readable directory, which yields an empty list.
		// The filter receives the name, readability and whether the entry is a regular file.
		if (children == null) {
			return Collections.emptyList();
		} else {
			// Children are built through child(), so they keep docFile, rootPath and context.
			List<RemoteFile> files = new ArrayList<>();
			for (File f : children) {
				files.add(child(f.getName()));
			}
			return files;
		}
	}

	public OutputStream openOutput() {
		try {
			if (docFile != null) {
				final DocumentFile parent = PathUtils.findDocumentFile(docFile, rootPath, getParent());
				final String name = name();
				// Splits the name at its last dot for the provider, e.g. "Report.PDF" gives the
				// display name "Report" and the MIME type looked up for "pdf"; without a dot the
				// type is null. A new document is created on each call.
				int dot = name.lastIndexOf('.');
				String sname, mime;
				if (dot >= 0) {
					mime = AppUtils.getMimeType(name.substring(dot + 1).toLowerCase());
					sname = name.substring(0, dot);
				} else {
					sname = name;
					mime = null;
				}
				DocumentFile created = parent.createFile(mime, sname);
				if (created == null) {
					return null;
				}
				return context.getContentResolver().openOutputStream(created.getUri());
			} else {
				return new FileOutputStream(this);
			}
		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	public InputStream openStream(long skip, long length) {
		try {
			if (docFile != null) {
				final DocumentFile fi = PathUtils.findDocumentFile(docFile, rootPath, getAbsolutePath());
				if (fi == null) {
					return null;
				}
				stream = context.getContentResolver().openInputStream(fi.getUri());
			} else {
				stream = new FileInputStream(this);
			}
			// Only the start offset is applied and length is not used. The stream is kept so
			// close() can release it.
			if (skip > 0) {
				stream.skip(skip);
			}
			return stream;
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public boolean releaseStream(InputStream stream) {
		return true;
	}

	public boolean rename(String name) {
		if (docFile != null) {
			final DocumentFile fi = PathUtils.findDocumentFile(docFile, rootPath, getAbsolutePath());
			if (fi == null) {
				return false;
			}
			return fi.renameTo(name);
		} else {
			// Renames within the same parent, and this object keeps its old path.
			return renameTo(new File(getParent(), name));
		}
	}

	@Override
	public boolean delete() {
		if (docFile != null) {
			final DocumentFile fi = PathUtils.findDocumentFile(docFile, rootPath, getAbsolutePath());
			if (fi == null) {
				return false;
			}
			return fi.delete();
		} else {
			// A file that does not exist counts as deleted.
			if (!exists())
				return true;
			return super.delete();
		}
	}

	/**
	 * Calls run one at a time because the method is synchronized on the class. In document mode
	 * the path below rootPath is walked from the tree root, finding or creating each level. For
	 * example, rootPath "/mnt/sd" and path "/mnt/sd/a/b" give the parts "a" and "b". A path equal
	 * to rootPath has no parts and returns true.
	 */
	public static synchronized boolean ensureDirectory(StorageFile dir) {
		if (dir == null) {
			return false;
		}
		if (dir.exists()) {
			return true;
		}
		if (dir.docFile == null) {
			return dir.mkdirs();
		}
		String localPath = dir.getAbsolutePath().substring(dir.rootPath.length());
		String[] parts = null;
		if (localPath.length() > 0 && localPath.startsWith("/")) {
			parts = localPath.substring(1).split("/");
		}
		DocumentFile of;
		if (parts != null) {
			of = dir.docFile;
			for (int i = 0; i < parts.length; i++) {
				DocumentFile nf = of.findFile(parts[i]);
				if (nf == null) {
					of = of.createDirectory(parts[i]);
					if (of == null) {
						return false;
					}
				} else {
					of = nf;
				}
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || StorageFile.class != o.getClass()) return false;
		StorageFile other = (StorageFile) o;
		// Equal only for the exact same class and absolute path; hashCode comes from File, which
		// hashes the path.
		return getAbsolutePath().equals(other.getAbsolutePath());
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
