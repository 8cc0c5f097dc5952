/*
 * Models one Google Drive entry addressed by a record-separated path, and reads its metadata,
 * listings and content or deletes it through the Drive files API. Each remote call first runs
 * connect to get a Drive.Files handle from DriveAuth, and release clears that handle. Results are
 * reported through the status field instead of exceptions. Relative paths in parts[3] become Drive
 * ids through FileIdCache; on a cache miss the resolver walks the path parent by parent with name
 * queries. Work started on the Android main thread runs on a worker thread joined for at most
 * StorageConstants.timeoutSocket. A 401 response evicts the account's service, reconnects and
 * retries once.
 */
package my.dropbox;

import android.content.Context;
import android.os.Looper;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.dialog.ActivityBinder;
import my.dialog.StorageRegistry;

public class DriveFile implements RemoteFile {

	String path;
	Boolean folder;
	Long size;
	Long modified;
	boolean loaded;
	/**
	 * Default for entries built from a bare path; the metadata constructor sets it to 0 instead.
	 */
	int status=StorageConstants.flagBuffered;
	/**
	 * Set by connect and nulled by release; the synchronized blocks lock on whichever instance
	 * connect last stored.
	 */
	Drive.Files files;
	/**
	 * Bits from computeType: flagTemp switches root lookups to items shared with the user, and
	 * flagLocked treats the first path part as a share link.
	 */
	int type;
	Context context;

	/**
	 * Resolves a relative path such as "/a/b" to a Drive id and stores every id it learns in map.
	 * For "/a/b" it first resolves "/a", recursively unless already cached, then asks for a child
	 * named "b" of that id. A path without a slash yields null.
	 */
	final FileIdCache.IdResolver resolver=new FileIdCache.IdResolver() {
		@Override
		public String resolve (HashMap<String,String> map, String p) throws IOException
			{
				if (files==null) return null;
				int idx=p.lastIndexOf('/');
				FileList list;

				if (idx==0) {
					if ((type & StorageConstants.flagLocked)!=0) {
						// the first path part holds an encoded share link; resolve the id it points to
						try {
							String share=path.split(StorageConstants.recordSeparator)[0].substring(7);
							share=ActivityBinder.decodeUrl(share);
							String id=extractId(share);
							com.google.api.services.drive.model.File file=files.get(id).setFields("id").execute();
							if (file!=null) {
								map.put(p,file.getId());
								return file.getId();
							}
						} catch (Exception ex) {}
						return null;
					}
					// Only the first match is taken (page size 1), so among siblings sharing a
					// name the server's first one wins. Top-level names are searched under the
					// user's root, or among shared items for flagTemp.
					String f="'root' in parents and trashed=false and name='"+quoteName(p.substring(1))+"'";
					if ((type & StorageConstants.flagTemp)!=0) f="sharedWithMe=true and trashed=false and name='"+quoteName(p.substring(1))+"'";
					list=files.list().setSpaces("drive").setQ(f).setFields("files(id)").setPageSize(1).execute();
					if (list.getFiles()==null || list.getFiles().isEmpty()) return null;
				} else if (idx > 0) {
					String parentPath=p.substring(0,idx);
					String pid=map.get(parentPath);
					if (pid==null) {
						pid=resolve(map,parentPath);
						if (pid==null) return null;
					}
					// Ids and names pass through quoteName before going inside the single-quoted
					// query literals.
					list=files.list().setSpaces("drive").setQ("'"+quoteName(pid)+"' in parents and trashed=false and name='"+quoteName(p.substring(idx+1))+"'").setFields("files(id)").setPageSize(1).execute();
					if (list.getFiles()==null || list.getFiles().isEmpty()) return null;
				} else return null;

				String id=list.getFiles().get(0).getId();
				map.put(p,id);
				return id;
			}
	};

	/**
	 * Used for entries built from a listing, whose size and time are already known, so loaded is
	 * true and the getters never refresh.
	 */
	public DriveFile (String path, boolean folder, long size, long modified, Context context) {
		this.path=path;
		this.folder=folder;
		this.modified=modified;
		this.size=size;
		this.loaded=true;
		this.status=0;
		this.context=context;
		type=computeType();
	}

	/**
	 * Leaves size and modified null, so the first size or getLastModified call triggers
	 * ensureLoaded.
	 */
	public DriveFile (String path, boolean directory, Context context) {
		this.path=path;
		this.folder=directory;
		this.context=context;
		type=computeType();
	}

	/**
	 * Backslashes are doubled before quotes are escaped; the reverse order would double the
	 * backslash just added before each quote. Example: a'b becomes a\'b.
	 */
	private static String quoteName (String s) {
		return s.replace("\\","\\\\").replace("'","\\'");
	}

	/**
	 * A missing size maps to 0.
	 */
	private long fileSize (com.google.api.services.drive.model.File file) {
		Long size=file.getSize();
		if (size==null) return 0l;
		return size.longValue();
	}

	/**
	 * Returns null and marks the entry unloaded when the path no longer resolves, and returns null
	 * on a 404. A 401 drops the cached service for the account, reconnects and retries once; other
	 * errors are thrown.
	 */
	private com.google.api.services.drive.model.File fetchFile (String[] parts, String fields) throws IOException {
		com.google.api.services.drive.model.File res=null;
		try {
			// The cache key joins parts[0] and parts[2] with a tab, the same key addChildren and
			// addFile write under.
			String id=FileIdCache.resolveId(parts[0]+'\t'+parts[2],parts[3],resolver);
			if (id==null) {
				modified=0l; size=0l;
				status=StorageConstants.errorSmbV1;
				loaded=false;
				return null;
			}
			res=files.get(id).setFields(fields).execute();
		} catch (Exception ex) {
			String msg=ex.getMessage();
			// The 401 is detected from the message text, in any letter case.
			if (msg.toLowerCase().indexOf("401 unauthorized")>=0) {
				DriveAuth.evictService(parts[2]);
				if (!connect()) return null;
				String id=FileIdCache.resolveId(parts[0]+'\t'+parts[2],parts[3],resolver);
				if (id==null) {
					modified=0l; size=0l;
					status=StorageConstants.errorSmbV1;
					loaded=false;
					return null;
				}
				res=files.get(id).setFields(fields).execute();
			} else if (!(ex instanceof HttpResponseException && ((HttpResponseException) ex).getStatusCode()==404)) throw new IOException(ex);
		}
		return res;
	}

	/**
	 * Returns the id segment of a share link, or the input unchanged when neither "folders/" nor
	 * "/file/d/" occurs. Both markers are eight characters long, so s1+=8 lands on the id, which
	 * ends at the next '/' or, failing that, '?'. Example: "x/file/d/ABC/view" and
	 * "x/folders/ABC?u=1" both give "ABC".
	 */
	private String extractId (String s) {
		int s1=s.indexOf("folders/");
		if (s1<0) s1=s.indexOf("/file/d/");
		if (s1<0) return s;
		s1+=8;
		int s2=s.indexOf('/',s1);
		if (s2<0) s2=s.indexOf('?',s1);
		if (s2<0) return s.substring(s1);
		return s.substring(s1,s2);
	}

	/**
	 * Appends one DriveFile per listed item that passes filter and seeds FileIdCache with its id,
	 * so later operations on the children skip the name query. The filter receives the bare name
	 * here.
	 */
	private void addChildren (String[] parts, FileList list, FileFilter2 filter, ArrayList<RemoteFile> res)
		{
			for (com.google.api.services.drive.model.File file : list.getFiles()) {
				String name=file.getName();
				if (".".equals(name) || "..".equals(name)) continue;
				boolean dir="application/vnd.google-apps.folder".equals(file.getMimeType());
				if (filter!=null && !filter.accept(name,true,!dir)) continue;

				String child;
				// At the root the child path is "/name"; below it, parts[3] plus "/name", e.g.
				// "/a" and "b" give "/a/b".
				if (parts.length<4) child=new StringBuilder().append("/").append(file.getName()).toString();
				else child=new StringBuilder().append(parts[3]).append("/").append(file.getName()).toString();
				// The new path keeps parts[0] and parts[2], puts "-" in the second slot, and
				// truncates the time to whole seconds, e.g. 12345 ms becomes 12000.
				res.add(new DriveFile (
					parts[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+
					parts[2]+StorageConstants.recordSeparator+child,dir,fileSize(file),1000l*(fileModified(file)/1000l),
					context
				));
				FileIdCache.putId(parts[0]+'\t'+parts[2],child,file.getId());
			}
		}

	private void listChildren (String[] parts, ArrayList<RemoteFile> res, FileFilter2 filter)
		{
			if (!connect()) return;
			try {
				status=StorageConstants.flagSign;
				String query;
				// The query is built while holding the handle's lock, and the id lookup inside may
				// run the resolver's network queries.
				synchronized (files) {
				if (parts.length<4) {
					// Without a relative path the listing is the root, or the items shared with
					// the user when flagTemp is set.
					if ((type & StorageConstants.flagTemp)!=0) query="sharedWithMe=true and trashed=false";
					else query="'root' in parents and trashed=false";
				} else {
					String id=FileIdCache.resolveId(parts[0]+'\t'+parts[2],parts[3],resolver);
					if (id==null) {
						status=StorageConstants.errorSmbV1;
						return;
					}
					query="'"+quoteName(id)+"' in parents and trashed=false";
				}
				}
				FileList list;
				try {
					list=files.list().setSpaces("drive").setQ(query).setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, trashed)").setPageSize(1000).execute();
				} catch (Exception ex) {
					String msg=ex.getMessage();
					if (msg.toLowerCase().indexOf("401 unauthorized")>=0) {
						DriveAuth.evictService(parts[2]);
						if (!connect()) return;
						status=StorageConstants.flagSign;
						synchronized (files) {
							list=files.list().setSpaces("drive").setQ(query).setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, trashed)").setPageSize(1000).execute();
						}
					} else if (parts.length<4) throw ex;
					else list=null;
				}
				// An empty result alone is no error: status stays flagSign for an existing empty
				// folder, becomes errorSmbV1 when the path no longer resolves, and kindFolder when
				// the folder is trashed.
				if (list==null || list.getFiles()==null || list.getFiles().isEmpty()) {
					if (parts.length>=4) {
						String id=FileIdCache.resolveId(parts[0]+'\t'+parts[2],parts[3],resolver);
						if (id==null) status=StorageConstants.errorSmbV1;
						else {
							com.google.api.services.drive.model.File file=files.get(id).setFields("id, name, size, modifiedTime, mimeType, trashed").execute();
							if (file==null || file.getTrashed()) status=StorageConstants.kindFolder;
						}
					}
				} else {
				addChildren(parts,list,filter,res);
				// Follows nextPageToken for at most 1000 further pages of up to 1000 items each,
				// stopping early on a null token or an empty page.
				for (int i=0; i<1000; i++) {
					String next=list.getNextPageToken();
					if (next==null) break;
					list=files.list().setSpaces("drive").setQ(query).setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, trashed)").setPageSize(1000).setPageToken(next).execute();
					if (list==null || list.size()<=0) break;
					addChildren(parts,list,filter,res);
				}
				}
			} catch (Exception ex) {
				status=StorageConstants.flagSign|StorageConstants.errorSmbV1;
			}
			release();
		}

	private long fileModified (com.google.api.services.drive.model.File file)
		{
			DateTime time=file.getModifiedTime();
			if (time!=null) return time.getValue();
			return 0l;
		}

	/**
	 * Lists a flagLocked root: the share link in parts[0] names a single item, which is fetched by
	 * id and added through addFile. If the fetch fails for a reason other than 401, status becomes
	 * kindFolder.
	 */
	private void listSingle (String[] parts, ArrayList<RemoteFile> res, FileFilter2 filter)
		{
			if (!connect()) return;
			try {
				status=StorageConstants.flagSign;
				String path=parts[0].substring(7);
				path=ActivityBinder.decodeUrl(path);
				path=extractId(path);
				com.google.api.services.drive.model.File file;
				try {
					file=files.get(path).setFields("id, name, size, modifiedTime, mimeType, trashed").execute();
				} catch (Exception ex) {
					String msg=ex.getMessage();
					if (msg.toLowerCase().indexOf("401 unauthorized")>=0) {
						DriveAuth.evictService(parts[2]);
						if (!connect()) return;
						status=StorageConstants.flagSign;
						synchronized (files) {
							file=files.get(path).setFields("id, name, size, modifiedTime, mimeType, trashed").execute();
						}
					} else file=null;
				}
				if (file==null) status=StorageConstants.kindFolder;
				else addFile(parts,file,filter,res);
			} catch (Exception ex) {
				status=StorageConstants.flagSign|StorageConstants.errorSmbV1;
			}
			release();
		}

	private void release ()
		{
			files=null;
		}

	/**
	 * Deletes through files.delete, which in the Drive API removes the item outright rather than
	 * moving it to trash. A root path (fewer than four parts) is refused with false.
	 */
	private boolean removeRemote ()
		{
			if (!connect()) return false;
			status=StorageConstants.flagSign;
			String[] parts=path.split(StorageConstants.recordSeparator);
			if (parts.length<4) return false;
			try {
				String id=FileIdCache.resolveId(parts[0]+'\t'+parts[2],parts[3],resolver);
				if (id==null) {
					status=StorageConstants.errorSmbV1;
					return false;
				}
				files.delete(id).execute();
				return true;
			} catch (Exception ex) {
				String msg=ex.getMessage();
				if (msg.toLowerCase().indexOf("401 unauthorized")>=0) {
					DriveAuth.evictService(parts[2]);
					if (!connect()) return false;
					status=StorageConstants.flagSign;
					try {
						String id=FileIdCache.resolveId(parts[0]+'\t'+parts[2],parts[3],resolver);
						if (id==null) {
							status=StorageConstants.errorSmbV1;
							return false;
						}
						files.delete(id).execute();
						return true;
					} catch (Exception ex2) {}
				}
				status=StorageConstants.flagSign|StorageConstants.errorSmbV1;
				return false;
			}
		}

	/**
	 * Reloads size and time for a bare-path entry. Folders end with size and time 0; files get the
	 * seconds-truncated time and size. A missing or trashed item sets status to kindFolder for
	 * folders or flagSign|kindFolder for files. Any exception marks the entry unloaded with the
	 * error status.
	 */
	private void refresh ()
		{
			String path[]=this.path.split(StorageConstants.recordSeparator);
			if (!connect()) return;
			try {
			if (path.length<4) {
				modified=0l; size=0l;
				folder=true;
			} else {
				synchronized (files) {
					com.google.api.services.drive.model.File file=fetchFile(path,"id, name, size, modifiedTime, mimeType, trashed");
					if (folder) {
						if (file==null || file.getTrashed()) {
							status=StorageConstants.kindFolder;
							modified=0l; size=0l;
						} else {
							modified=0l; size=0l;
						}
					} else {
						if (file==null || file.getTrashed()) {
							status=StorageConstants.flagSign|StorageConstants.kindFolder;
							modified=0l; size=0l;
						} else {
							modified=1000l*(fileModified(file)/1000l);
							size=fileSize(file);
						}
					}
				}
			}
			// loaded becomes true even when the item was missing, so later getters return the
			// zeros instead of asking again.
			loaded=true;
			release();
			} catch (Exception ex) {
				modified=0l; size=0l;
				status=StorageConstants.flagSign|StorageConstants.errorSmbV1;
				loaded=false;
			}
		}

	private int computeType ()
		{
			if (path.startsWith("gdrv://")) return StorageConstants.kindEncrypted;
			if (path.startsWith("gdr2://"))
				return StorageConstants.kindEncrypted|StorageConstants.flagTemp;
			if (path.startsWith("gdr3://"))
				return StorageConstants.kindEncrypted|StorageConstants.flagLocked;
			return StorageConstants.kindEncrypted;
		}

	/**
	 * On the main thread, refresh runs on a worker joined for at most timeoutSocket, keeping
	 * network I/O off the Android main thread. After a timeout this returns false, while the
	 * worker may still finish and set the fields later.
	 */
	private boolean ensureLoaded ()
		{
			if (!loaded) {
				if (Looper.myLooper()==Looper.getMainLooper()) {
					try {
						Thread worker=new Thread(new Runnable() {
								@Override
								public void run ()
									{
										refresh();
									}
							});
						worker.start();
						worker.join(StorageConstants.timeoutSocket);
					} catch (Exception ex) {}
				} else refresh();
			}
			return loaded;
		}

	@Override
	public java.io.File toLocalFile (Context context)
		{
			String[] parts=path.split(StorageConstants.recordSeparator);
			// The second slot is normalized to "-", matching the paths built for listed children,
			// before the local path is looked up.
			parts[1]="-";
			return StorageRegistry.getLocalFile(context,parts);
		}

	@Override
	public InputStream openStream (long offset, long length)
		{
			if (!connect()) return null;
			if (files==null) return null;
			status=StorageConstants.flagSign;
			String[] parts=path.split(StorageConstants.recordSeparator);
			try {
				String id=FileIdCache.resolveId(parts[0]+'\t'+parts[2],parts[3],resolver);
				if (id==null) {
					status=StorageConstants.errorSmbV1;
					return null;
				}
				// A positive length requests a byte range; e.g. offset 100 and length 50 send
				// "bytes=100-149". Otherwise the whole content is streamed.
				if (offset>=0l && length>0l) {
					Drive.Files.Get get=files.get(id);
					HttpHeaders h=new HttpHeaders();
					h.setRange(new StringBuilder().append("bytes=").append(offset).
						append('-').append(offset+length-1).toString());
					get.setRequestHeaders(h);
					return get.executeMediaAsInputStream();
				}
				return files.get(id).executeMediaAsInputStream();
			} catch (Exception ex) {
				String msg=ex.getMessage();
				if (msg.toLowerCase().indexOf("401 unauthorized")>=0) {
					DriveAuth.evictService(parts[2]);
					if (!connect()) return null;
					status=StorageConstants.flagSign;
					try {
						String id=FileIdCache.resolveId(parts[0]+'\t'+parts[2],parts[3],resolver);
						if (id==null) {
							status=StorageConstants.errorSmbV1;
							return null;
						}
						if (offset>=0l && length>0l) {
							Drive.Files.Get get=files.get(id);
							HttpHeaders h=new HttpHeaders();
							h.setRange(new StringBuilder().append("bytes=").append(offset).
								append('-').append(offset+length-1).toString());
							get.setRequestHeaders(h);
							return get.executeMediaAsInputStream();
						}
						return files.get(id).executeMediaAsInputStream();
					} catch (Exception exx) {}
				}
				status=StorageConstants.flagSign|StorageConstants.errorSmbV1;
				return null;
			}
		}

	@Override
	public boolean releaseStream (InputStream in)
		{
			return true;
		}

	@Override
	public List<RemoteFile> listFiles2 (final FileFilter2 filter)
		{
			// The worker fills res; if the join times out, the main-thread caller gets res.copy()
			// while the worker may keep adding to res itself.
			final ListingBuffer res=new ListingBuffer();
			final String[] parts=path.split(StorageConstants.recordSeparator);
			if (Looper.myLooper()==Looper.getMainLooper()) {
				try {
					Thread worker=new Thread(new Runnable() {
						@Override
						public void run ()
							{
								// A flagLocked root is a single shared item rather than a folder,
								// so it is listed through listSingle.
								if (parts.length<4 && (type & StorageConstants.flagLocked)!=0)
									listSingle(parts,res,filter);
								else listChildren(parts,res,filter);
							}
					});
					worker.start();
					worker.join(StorageConstants.timeoutSocket);
				} catch (InterruptedException ex) {}
				return res.copy();
			} else {
				if (parts.length<4 && (type & StorageConstants.flagLocked)!=0)
					listSingle(parts,res,filter);
				else listChildren(parts,res,filter);
			}
			return res;
		}

	@Override
	public void setSize (long time)
		{
			size=time;
		}

	public void addFile (String[] parts, com.google.api.services.drive.model.File file, FileFilter2 filter, ArrayList<RemoteFile> res)
		{
			// The item is placed at the top level, "/name", under the current root.
			String child="/"+file.getName();
			boolean dir="application/vnd.google-apps.folder".equals(file.getMimeType());
			// the filter gets the path with its leading slash here
			if (filter==null || filter.accept(child,true,!dir)) {
				res.add(new DriveFile (
					parts[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+
					parts[2]+StorageConstants.recordSeparator+child,dir,fileSize(file),fileModified(file)/1000l*1000l,
					context
				));
				// Seeds the id so the new entry's later operations resolve "/name" without a name
				// query.
				FileIdCache.putId(parts[0]+'\t'+parts[2],child,file.getId());
			}
		}

	/**
	 * On failure, status takes the error code from DriveAuth.getDrive. On success it is
	 * flagSign.
	 */
	boolean connect ()
		{
			boolean ok=true;
			int[] err=new int[1];
			Drive drive=DriveAuth.getDrive(path,context,err);
			if (drive==null) {
				status=err[0];
				return false;
			}
			files=drive.files();
			if (files==null) ok=false;
			// A Drive whose files() is null counts as failure, with status kindLink.
			status=!ok ? StorageConstants.kindLink : StorageConstants.flagSign;
			return ok;
		}

	@Override
	public int getStatus ()
		{
			return status;
		}

	@Override
	public void setLastModified2 (long time)
		{
			modified=time;
		}

	@Override
	public RemoteFile getParent2 ()
		{
			String[] parts=path.split(StorageConstants.recordSeparator);
			// A root entry is its own parent.
			if (parts.length<4) return this;
			int idx=parts[3].lastIndexOf('/');
			// A top-level item's parent is the root entry, which keeps the original second slot;
			// deeper items get the trimmed path, e.g. "/a/b" gives "/a".
			if (idx==0) {
				return new DriveFile(parts[0]+StorageConstants.recordSeparator+parts[1]+
					StorageConstants.recordSeparator+parts[2],true,context);
			} else return new DriveFile(parts[0]+StorageConstants.recordSeparator+
				"-"+StorageConstants.recordSeparator+
				parts[2]+StorageConstants.recordSeparator+parts[3].substring(0,idx),
				true,context);
		}

	@Override
	public void close ()
		{
			release();
		}

	@Override
	public long getLastModified ()
		{
			// A null time means a bare-path entry not yet loaded; if the load sets nothing, 0 is
			// returned and the next call tries again.
			Long res=modified;
			if (res!=null) return res.longValue();
			ensureLoaded();
			res=modified;
			if (res!=null) return res.longValue();
			return 0l;
		}

	@Override
	public boolean delete ()
		{
			final boolean res[]=new boolean[1];
			// Waits at most timeoutSocket; if the worker has not finished, false is returned even
			// though the deletion may still complete.
			if (Looper.myLooper()==Looper.getMainLooper()) {
				try {
					Thread worker=new Thread(new Runnable() {
						@Override
						public void run ()
							{
								res[0]=removeRemote();
							}
					});
					worker.start();
					worker.join(StorageConstants.timeoutSocket);
				} catch (Exception ex) {}
			} else res[0]=removeRemote();

			return res[0];
		}

	@Override
	public String getMimeType ()
		{
			String[] parts=path.split(StorageConstants.recordSeparator);
			// When type is exactly kindEncrypted, the third path part is returned without a
			// request. Otherwise the owners are fetched and joined, e.g. owners A with a and B
			// with b give "A(a)\nB(b)".
			if (type==StorageConstants.kindEncrypted) return parts[2];
			if (!connect()) return null;
			com.google.api.services.drive.model.File file;
			synchronized (files) {
				try {
					file=fetchFile(parts,"owners(displayName,emailAddress)");
				} catch (Exception ex) {
					modified=0l; size=0l;
					status=StorageConstants.flagSign|StorageConstants.errorSmbV1;
					loaded=false;
					return null;
				}
			}
			if (file==null) return null;
			List<User> owners=file.getOwners();
			if (owners!=null && owners.size()>0) {
				StringBuilder res=new StringBuilder();
				for (User u : owners)
					res.append('\n').append(u.getDisplayName()).
						append('(').append(u.getEmailAddress()).append(')');
				// Drops the newline placed before the first owner.
				return res.substring(1);
			}
			return null;
		}

	@Override
	public boolean equals (Object file)
		{
			// Equality and hashCode both use only the path string, so entries built by either
			// constructor for the same path are equal.
			if (file==null) return false;
			if (!(file instanceof DriveFile)) return false;
			return path.equals(((DriveFile)file).path);
		}

	@Override
	public boolean isDirectory2 ()
		{
			return folder;
		}

	@Override
	public String getAbsolutePath ()
		{
			return path;
		}

	@Override
	public int hashCode ()
		{
			return path.hashCode();
		}

	@Override
	public String name ()
		{
			String[] parts=path.split(StorageConstants.recordSeparator);
			if (parts.length<4) return "";
			// Returns the segment after the last '/', e.g. "b" for "/a/b", and "" for the root.
			return parts[3].substring(parts[3].lastIndexOf('/')+1);
		}

	@Override
	public long size ()
		{
			// Failure paths in refresh store 0 rather than null, so once a load has run, later
			// calls read the stored value without reloading.
			Long res=size;
			if (res!=null) return res.longValue();
			ensureLoaded();
			res=size;
			if (res!=null) return res.longValue();
			return 0l;
		}

	@Override
	public int type ()
		{
			return type;
		}

}
