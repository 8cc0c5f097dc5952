/*
 * A RemoteFile is an Entry kept on a remote store. It can be listed, streamed from an offset,
 * deleted, mapped to a local file, and queried for size, time, kind and status. Each stream from
 * openStream() is handed back through releaseStream().
 */
package my.dropbox;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface RemoteFile extends Entry {
	public File toLocalFile(Context context);
	public InputStream openStream(long from,long length);
	public List<RemoteFile> listFiles2(FileFilter2 filter);
	public void setSize(long length);
	public boolean releaseStream(InputStream in) throws IOException;
	public int getStatus();
	public void setLastModified2(long lastModified);
	public RemoteFile getParent2();
	public void close();
	public long getLastModified();
	public boolean delete();
	public String getMimeType();
	public boolean isDirectory2();
	public String getAbsolutePath();
	public long size();
}
