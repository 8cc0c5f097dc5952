/*
 * A minimal RemoteFile that keeps only a packed path string and answers queries with empty or
 * neutral values: an empty name, size zero, no children, a null stream, and the type typeRemote.
 * Its only lookup is toLocalFile, which turns the path into a local file through StorageRegistry.
 */
package my.dropbox;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import my.dialog.StorageRegistry;

public class StubStorageEntry implements RemoteFile{

	private String path;

	/**
	 * Only the path is kept; readonly and the context are ignored.
	 */
	public StubStorageEntry(String path, boolean readonly,Context cx){
		this.path=path;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public RemoteFile getParent2() {
		// Returns itself, never null.
		return this;
	}

	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public String name() {
		return "";
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public List<RemoteFile> listFiles2(FileFilter2 ff) {
		return new ArrayList<RemoteFile>();
	}

	@Override
	public InputStream openStream(long offset,long len) {
		return null;
	}

	@Override
	public boolean releaseStream(InputStream is) {
		// Reports success without doing anything, since openStream never hands out a stream.
		return true;
	}

	@Override
	public void close() {
	}

	@Override
	public File toLocalFile(Context cx) {
	// The path must hold at least three record-separator fields, or the index assignment throws
	// ArrayIndexOutOfBoundsException. The third field, which is the password slot in URLs built by
	// AddSmbActivity, is set to "-" before StorageRegistry.getLocalFile sees the fields.
	String[] sz=	path.split(StorageConstants.recordSeparator);
	sz[2]= "-";
	File f= StorageRegistry.getLocalFile(cx, sz);
	return f;
	}

	@Override
	public boolean isDirectory2() {
		return false;
	}

	@Override
	public long getLastModified() {

		return 0;
	}

	@Override
	public void setLastModified2(long l) {
		
	}

	@Override
	public void setSize(long length) {
		
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public int type() {
		// Always reports typeRemote (4096), whatever the path holds.
		return StorageConstants.typeRemote;
	}


}
