/*
 * Represents a file, folder or share root on an SMB server reached through the smbj library, and
 * serves its size, date, listing, deletion and read stream through the RemoteFile interface.
 * Network operations first call ensureConnected, which reuses the static client and share while
 * they are still connected for the same first path field, and otherwise builds a new client and
 * runs connect. The path is split on StorageConstants.recordSeparator: the fourth field is the
 * path inside the share, and fewer than four fields mean the share root itself. On the Android
 * main thread, listing, deletion and attribute refresh run on a worker thread that is joined for
 * at most StorageConstants.timeoutSocket. Failures are recorded in status as StorageConstants
 * flags instead of being thrown.
 */
package my.dropbox;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb.SMB1NotSupportedException;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.ntlm.messages.WindowsVersion;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.connection.NegotiatedProtocol;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import my.dialog.StorageRegistry;

import neo.maruglobal.R;

public class RemoteFile2 implements RemoteFile{
	/**
	 * Record-separated descriptor; equals, hashCode and name all work from this string alone.
	 */
	String path;
	
	/**
	 * Set only by this instance's connect, so describeConnection on an instance that never
	 * connected falls into its catch and returns null.
	 */
	Session connection;
	/**
	 * Shared by all instances and cleared by closeAll; listings and attribute lookups lock on it.
	 */
	static DiskShare share;
	static SMBClient client;
	/** The first path field (server, port and share) that share was connected for. */
	static String shareRoot;
	
	/**
	 * Boxed so that null means not yet loaded: getLastModified and size fetch from the server only
	 * while their field is null.
	 */
	Boolean directory;
	Long fileSize;
	Long lastModified;
	long lastAccessTime;
	boolean exists;
	
	/**
	 * Starts as flagBuffered; the constructors that receive metadata set it to 0.
	 */
	int status=StorageConstants.flagBuffered;
	@Override public int getStatus(){return status;}
	
	@Override public int type(){return StorageConstants.kindNetwork;}
	@Override public String getAbsolutePath(){return path;}
	@Override public String getMimeType(){return null;}
	
	public RemoteFile2(String path,boolean directory)
	{
		this.path=path;
		this.directory=directory;
	}
	
	/**
	 * Used by listInto so that each listed child already carries size and date, and its getters
	 * never touch the network.
	 */
	public RemoteFile2(String path,boolean directory,long size,long lastModified)
	{
		this.path=path;
		this.directory=directory;
		this.lastModified=lastModified;
		this.fileSize=size;
		this.exists=true;
		status=0;
	}
	
	public RemoteFile2(String path,long size,long lastModified)
	{
		this.path=path;
		this.fileSize=size;
		this.lastModified=lastModified;
		this.lastAccessTime = System.currentTimeMillis();
		this.directory=false;
		this.exists=true;
		status=0;
	}
	
	
	/**
	 * Maps "." to null so smbj addresses the share root, and drops one leading slash, e.g.
	 * "/docs/a.txt" becomes "docs/a.txt".
	 */
	private String toSharePath(String path)
	{
		if(".".equals(path))return null;
		if(path.charAt(0)=='/')
			return path.substring(1);
		return path;
	}

	/**
	 * Follows getCause to the innermost exception, so connect can detect an
	 * SMB1NotSupportedException that is wrapped in other exceptions.
	 */
	private Throwable rootCause(Throwable t)
	{
		Throwable cause=t.getCause();
		if(cause==null)return t;
		return rootCause(cause);
	}

	/**
	 * With deleteFiles set, lists the directory, skips "." and "..", deletes files and recurses
	 * into subdirectories using backslash-joined paths, then calls itself with false to remove the
	 * directory. With false, it opens the directory with delete-on-close so the server removes it
	 * when the handle closes.
	 */
	private void deletePath(String path,boolean deleteFiles) 
	{
		if(deleteFiles)
		{
			List<FileIdBothDirectoryInformation> files=share.list(path);
			for(FileIdBothDirectoryInformation file:files)
			{
				if(!file.getFileName().equals(".") && !file.getFileName().equals(".."))
				{
					String filePath=path+"\\"+file.getFileName();
					boolean isdir=EnumWithValue.EnumUtils.isSet(file.getFileAttributes(),FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
					if(!isdir)
						deleteFile(filePath);
					else
						deletePath(filePath, true);
				}
			}
			// Runs after the loop so the directory has already been emptied when its own
			// delete-on-close handle is opened.
			deletePath(path, false);
		}
		else
		{
			try(DiskEntry dir=share.open(path,
				   EnumSet.of(AccessMask.MAXIMUM_ALLOWED),
				   EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY),
				   EnumSet.of(SMB2ShareAccess.FILE_SHARE_DELETE,SMB2ShareAccess.FILE_SHARE_WRITE,SMB2ShareAccess.FILE_SHARE_READ),
				   SMB2CreateDisposition.FILE_OPEN,
				   EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE)
				   )){
			    	dir.deleteOnClose();
			    }
		}
	}

	/**
	 * Fills results with one RemoteFile2 per entry that the filter accepts. Leaves status at
	 * flagSign on success; sets kindFolder on a missing path and kindLink on other failures.
	 * Entries already added stay in results.
	 */
	private void listInto(final ArrayList<RemoteFile> results, final FileFilter2 filter) {
		String[] parts=path.split(StorageConstants.recordSeparator);
		if(!ensureConnected())return;
		
		try{
			// Set before listing so that a successful run ends with flagSign and no error bits.
			status=StorageConstants.flagSign;
			
			List<FileIdBothDirectoryInformation> files;
			synchronized (share) {
				if(parts.length<4)
					files=share.list(null); //list shares(no path)
				else
					files=share.list(toSharePath(parts[3]));
			}
			if(files==null || files.size()==0)
			{
				// An empty listing is marked kindFolder only when folderExists() rejects the directory
				// itself, so an empty existing folder keeps flagSign.
				if(parts.length>=4 && !share.folderExists(parts[3]))
					status=StorageConstants.kindFolder; 
				release();
				return;
			}

			for(FileIdBothDirectoryInformation file:files)
			{
				final String name=file.getFileName();
				
				if(".".equals(name) || "..".equals(name))continue;
				boolean directory=EnumWithValue.EnumUtils.isSet(file.getFileAttributes(),FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
				// The filter receives the name, true, and whether the entry is a file.
				if(filter!=null && !filter.accept(name,true,!directory))continue;
				String path;
				if(parts.length<4)
					path="/"+file.getFileName();
				else
					path=parts[3]+"/"+file.getFileName();
				
				// Child descriptor keeps the first two fields, puts "-" in the third and the child
				// path in the fourth. Root children get a leading slash: "x" under the root
				// becomes "/x", under "/docs" it becomes "/docs/x". The date is cut to whole
				// seconds, e.g. 98765 ms becomes 98000.
				final RemoteFile nf=new RemoteFile2(
						parts[0]+StorageConstants.recordSeparator+
						parts[1]+StorageConstants.recordSeparator+
						"-"+StorageConstants.recordSeparator+
						path,
						directory,
						file.getEndOfFile(),
						(file.getLastWriteTime().toEpochMillis()/1000)*1000L);
				results.add(nf);
			}
		}
		catch(SMBApiException exc)
		{
			if(exc.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND))
				status=StorageConstants.flagSign | StorageConstants.kindFolder; 
			else
				status=StorageConstants.flagSign | StorageConstants.kindLink; 
		}
		catch(Exception exc)
		{
			status=StorageConstants.flagSign | StorageConstants.kindLink; 
		}
		release();
	}

	/**
	 * With prompt, path itself is the connection string; otherwise
	 * StorageRegistry.lookupEntry(path) supplies it, and a missing entry returns false.
	 * Authenticates with the parsed user and password, or as guest when the URL is anonymous, then
	 * replaces the static share and records shareRoot.
	 */
	private boolean connect(boolean prompt) {
		String ncs;
		
		if(prompt)
			ncs=path;
		else
		{
			ncs=StorageRegistry.lookupEntry(path);
			if(ncs==null)return false;	
		}	
		
		final ConnectionUrl url=ConnectionUrl.parse(ncs);
		status=StorageConstants.flagBuffered;
		
		synchronized(client)
		{
			// These two flags split failures into three stages. Failing before the address call
			// sets errorSmbV1 or kindHidden, failing before authentication sets errorAnonymous,
			// and failing while opening the share sets kindHidden.
			boolean connected=false, authenticated=false;
			try {
				final Connection addr=client.connect(url.host,url.port);
				connected=true;
				if(!url.anonymous)
				{
					connection=addr.authenticate(
							new AuthenticationContext(
									url.user, url.password.toCharArray(), null)
							);
				}
				else
					connection=addr.authenticate(AuthenticationContext.guest());
				authenticated=true;
				
				share=(DiskShare)connection.connectShare(toSharePath(url.path));
				shareRoot=ncs.split(StorageConstants.recordSeparator)[0];
				// Restarts the freshness window that ensureAttributes checks.
				lastAccessTime = SystemClock.uptimeMillis();
				
				status=StorageConstants.flagSign;
				return true;
			} catch (Exception exc) {	
				Throwable t=rootCause(exc);
				
				if(connected)
				{
					if(!authenticated)
						status=StorageConstants.errorAnonymous;
					else
						status=StorageConstants.kindHidden;
				}
				else if(t.getClass().equals(SMB1NotSupportedException.class))
					status=StorageConstants.errorSmbV1;
				else 
					status=StorageConstants.kindHidden;
				
				// Errors from close are ignored, so the status chosen above is what the caller
				// sees.
				try{ client.close();} catch(Exception e) {}
			}
			return false;
		}
	}

	/**
	 * Opens the entry as a non-directory with delete-on-close. A missing file raises
	 * SMBApiException, which deleteNow treats as already deleted.
	 */
	private void deleteFile(String path) {
		try(final DiskEntry file=share.open(path,
		   EnumSet.of(AccessMask.MAXIMUM_ALLOWED),
		   EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
		   EnumSet.of(SMB2ShareAccess.FILE_SHARE_DELETE,SMB2ShareAccess.FILE_SHARE_WRITE,SMB2ShareAccess.FILE_SHARE_READ),
		   SMB2CreateDisposition.FILE_OPEN,
		   EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE))){
			file.deleteOnClose();
		}
	}

	private void release() 
	{

	}

	

	/**
	 * Close errors are ignored; with share null, the next ensureConnected builds a new client and
	 * reconnects.
	 */
	public static void closeAll()
	{
		try{ client.close(); }catch(Exception e){}
		client=null;
		share=null;
	}
	@Override public void setSize(long value)
	{
		this.fileSize=value;
	}
	@Override public void setLastModified2(long value)
	{
		this.lastModified=value;
	}
	@Override
	public RemoteFile getParent2() {
		String[] parts=path.split(StorageConstants.recordSeparator);
		if(parts.length<4)return this;
		int p;
		if((p=parts[3].lastIndexOf('/'))==0)
			return new RemoteFile2(
					parts[0]+StorageConstants.recordSeparator+
					parts[1]+StorageConstants.recordSeparator+
					parts[2],
					true);
		else
			return new RemoteFile2(
					parts[0]+StorageConstants.recordSeparator+
					parts[1]+StorageConstants.recordSeparator+
					parts[2]+StorageConstants.recordSeparator+
					parts[3].substring(0,p),
					true);
	}

	/**
	 * Returns the negotiated dialect, plus the server's NTLM revision on a second line when the
	 * server reports a Windows version. Any failure returns null.
	 */
	String describeConnection()
	{
		try{
			Connection addr=connection.getConnection();
			NegotiatedProtocol info=addr.getNegotiatedProtocol();
			WindowsVersion server=addr.getConnectionContext().getWindowsVersion();
			if(server!=null)
				return info.getDialect().toString()+"\n"+server.getNtlmRevision();
			return info.getDialect().toString();
		}
		catch(Exception exc)
		{
			return null;
		}
	}

	/**
	 * Returns null when no connection can be made; otherwise lists the share root while holding
	 * the share lock.
	 */
	List<FileIdBothDirectoryInformation> listRoot()
	{	
		if(!ensureConnected())return null;
		synchronized (share) {
			return share.list(null);
		}
	}

	

	/**
	 * Descriptors with fewer than four fields (the share root) are never deleted here and return
	 * false. A not-found error counts as success because the target is already gone.
	 */
	private boolean deleteNow() {
		if(!ensureConnected())return false;
		
		status=StorageConstants.flagSign;
		
		try{
			String[] parts=path.split(StorageConstants.recordSeparator);	
			if(parts.length<4)return false;
			if(directory)
				deletePath(toSharePath(parts[3]), true);
			else
				deleteFile(toSharePath(parts[3]));
			return true;
		}
		catch(SMBApiException exc)
		{
			if(exc.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND))
				return true;
			
			status=StorageConstants.flagSign | StorageConstants.kindLink;
			return false;
		}
		catch(Exception exc)
		{
			status=StorageConstants.flagSign | StorageConstants.kindLink;
			return false;
		}
	}

	/**
	 * Opens the entry with attribute-read access only and copies its date, cut to whole seconds,
	 * and for files its end-of-file size. Any failure sets both to 0 rather than leaving them
	 * null, so the lazy getters do not retry the server.
	 */
	private void refreshAttributes()
	{
		String[] parts=path.split(StorageConstants.recordSeparator);	
		if(!ensureConnected())return ;
		
		try{
			// The host-only item is always a directory of size 0. Its date falls back to 0 when
			// openDirectory() returns null.
			if(parts.length<4) //is host only
			{
				directory=true;
				DiskEntry share=this.share.openDirectory(null,
						EnumSet.of(
								AccessMask.FILE_READ_ATTRIBUTES,
								AccessMask.FILE_READ_EA
								),
						null,
						SMB2ShareAccess.ALL,
						SMB2CreateDisposition.FILE_OPEN,
						null
						);
				if(share!=null)
					try{
						lastModified=share.getFileInformation(FileBasicInformation.class).getLastWriteTime().toEpochMillis()/1000*1000L;
					} finally {
						share.close();
					}
				else
					lastModified=0L;
				fileSize=0L;
			}
			else
				synchronized (this.share) {
					String path=toSharePath(parts[3]);
					if(directory)
					{
						DiskEntry share=this.share.openDirectory(path,
								EnumSet.of(
										AccessMask.FILE_READ_ATTRIBUTES,
										AccessMask.FILE_READ_EA
										),
								null,
								SMB2ShareAccess.ALL,
								SMB2CreateDisposition.FILE_OPEN,
								null
								);
						if(share!=null)
							try{
								lastModified=share.getFileInformation(FileBasicInformation.class).getLastWriteTime().toEpochMillis()/1000*1000L;
							} finally {
								share.close();
							}
						else
						{
							status=StorageConstants.kindFolder;
							lastModified=0L;
						}
						fileSize=0L;
					}
					else // a file
					{
						com.hierynomus.smbj.share.File file=this.share.openFile(path,
								EnumSet.of(
										AccessMask.FILE_READ_ATTRIBUTES,
										AccessMask.FILE_READ_EA
										),
								null,
								SMB2ShareAccess.ALL,
								SMB2CreateDisposition.FILE_OPEN,
								null
								);
						if(file!=null)
						{
							try{
								lastModified=file.getFileInformation(FileBasicInformation.class).getLastWriteTime().toEpochMillis()/1000*1000L;
								fileSize=file.getFileInformation(FileStandardInformation.class).getEndOfFile();
							} finally {
								file.close();
							}
						}
						else
						{
							status=StorageConstants.flagSign | StorageConstants.kindFolder; 
							lastModified=0L;
							fileSize=0L;
						}
					}
				}
			exists=true;
			release();
		}
		catch(SMBApiException exc)
		{
			// A missing entry is marked kindFolder; other SMB errors are marked kindLink.
			if(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.equals(exc.getStatus()))
			{
				status=StorageConstants.flagSign | StorageConstants.kindFolder; 
			}
			else
				status=StorageConstants.flagSign | StorageConstants.kindLink; 
			exists=false;
			lastModified=0L;
			fileSize=0L;
		}
		catch(Exception exc)
		{
			lastModified=0L;
			fileSize=0L;
			status=StorageConstants.flagSign | StorageConstants.kindLink;
			exists=false;
		}
	}
	
	/**
	 * Skips the server when the entry is known to exist and lastAccessTime is within 118 ms of
	 * uptimeMillis. After a worker-thread join times out, this returns the current exists value,
	 * which the still-running worker may change later.
	 */
	private boolean ensureAttributes()
	{
		if(exists && SystemClock.uptimeMillis() - lastAccessTime <= 118)
			//attributes are still fresh, no need to refresh
			return exists;
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			try{
				final Thread thread=new Thread(
						new Runnable(){
							public void run() {
								refreshAttributes();
								boolean isExists=exists;
							}
						});
				thread.start();
				thread.join(StorageConstants.timeoutSocket);
			} catch (Exception e) {
			}        
		}
		else refreshAttributes();
		return exists;
	}

	@Override
	public long getLastModified() {
		// A first fetch that fails stores 0L, so later calls return 0 without going to the server
		// again.
		if(lastModified!=null)return lastModified;
		ensureAttributes();
		if(lastModified!=null)return lastModified;
		return 0;
	}
	
	
	@Override
	public long size() {
		
		if(fileSize!=null)return fileSize;
		ensureAttributes();
		if(fileSize!=null)return fileSize;
		return 0L;
	}

	
	@Override
	public boolean isDirectory2() {
		return directory;
	}
	
	/**
	 * Compares only path, matching hashCode.
	 */
	@Override public boolean equals(Object o)
	{
		if(o==null)return false;
		else
			if(!(o instanceof RemoteFile2))return false;
		return path.equals(((RemoteFile2)o).path);
	}
	
	/**
	 * Returns the text after the last '/' in the fourth field, e.g. "/docs/a.txt" gives "a.txt";
	 * the share root gives "".
	 */
	@Override
	public String name() {
		String[] parts=path.split(StorageConstants.recordSeparator);	
		if(parts.length<4)return "";
		return parts[3].substring(parts[3].lastIndexOf('/')+1);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	
	@Override
	public File toLocalFile(Context context) {
		String[] parts=path.split(StorageConstants.recordSeparator);	
		// Puts "-" in the third field, the same form listInto gives its children, before the local
		// lookup.
		parts[2]="-";
		return StorageRegistry.getLocalFile(context,parts);
	}

	
	@Override
	public boolean delete() {
		lastAccessTime = SystemClock.uptimeMillis();
		
        // The one-element array carries the worker's result out of the Runnable. If the join times
        // out, this returns false even if the deletion completes later.
        final boolean[] pub=new boolean[1];
		if(Looper.myLooper() == Looper.getMainLooper())
	        try{
		        final Thread thread=new Thread(new Runnable(){
		       	        public void run() { pub[0]=deleteNow(); }
		        	}
		        );
		        thread.start();
		        thread.join(StorageConstants.timeoutSocket);
	        } catch (Exception e) {
	        }
		else pub[0]=deleteNow();
		return pub[0];
	}
	
	@Override
	public void close() {
		release();
	}
	/**
	 * On the main thread, waits up to timeoutSocket and returns results.copy(). If interrupted, it
	 * falls through and returns the buffer itself.
	 */
	@Override public List<RemoteFile> listFiles2(final FileFilter2 filter) {
		lastAccessTime = SystemClock.uptimeMillis();
		final ListingBuffer results=new ListingBuffer();

		if(Looper.myLooper() == Looper.getMainLooper())
		{
			try{
				final Thread thread=new Thread(
						new Runnable(){
							public void run() {
								listInto(results,filter);
							}
						});
				thread.start();
				thread.join(StorageConstants.timeoutSocket);
				
				return results.copy();
			} catch (InterruptedException e) {
				//do nothing
			}        
			
		}
		else listInto(results,filter);
		
		return results;
	}
	
	/**
	 * Opens the file with read-data access and read-only sharing. Skips start bytes only when both
	 * start and size are positive; size is used only in that test. Returns null and sets status on
	 * any failure.
	 */
	@Override
	public InputStream openStream(long start,long size) {
		lastAccessTime = SystemClock.uptimeMillis();
		if(!ensureConnected())return null;
		if(share==null)return null;
		InputStream input=null;
		status=StorageConstants.flagSign;
		try{
			String[] parts=path.split(StorageConstants.recordSeparator);	
			final com.hierynomus.smbj.share.File stream=this.share.openFile(toSharePath(parts[3])
				,EnumSet.of(AccessMask.FILE_READ_DATA)
				,null
				,EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ)
				,SMB2CreateDisposition.FILE_OPEN
				,null
				);
			if(stream!=null)
			{
				if(start>0 && size>0)
				{
					input=openInput(stream);
					input.skip(start);
				}
				else input=openInput(stream);
			}
		}
		catch(SMBApiException exc)
		{
			if(exc.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND))
			{
				status=StorageConstants.flagSign | StorageConstants.kindFolder; 
				return null;
			}
			else
			{
				status=StorageConstants.flagSign | StorageConstants.kindLink; 
				return null;
			}
		}
		catch(Exception exc)
		{
			status=StorageConstants.flagSign | StorageConstants.kindLink; 
			return null;
		}
		return input;
	}

	/** The file's stream; closing it also closes the file, whose open handle would block a delete. */
	private static InputStream openInput(final com.hierynomus.smbj.share.File file) {
		return new java.io.FilterInputStream(file.getInputStream()) {
			@Override
			public void close() throws java.io.IOException {
				super.close();
				file.close();
			}
		};
	}

	/**
	 * Returns true without touching the stream; closing the stream from openInput is what releases
	 * the file handle.
	 */
	@Override public boolean releaseStream(InputStream stream) {
		return true;
	}
	
	



	/**
	 * Connects with no prompt, no status view and no encryption, so connect resolves the path
	 * through StorageRegistry.
	 */
	boolean ensureConnected()
	{
		return connectInternal(null,null,false);
	}
	
	//reconnects when the share is not connected; with a text view a second attempt is announced on it
	synchronized boolean connectInternal(final TextView tvl,final Activity activity,boolean useSMB2)
	{
		boolean connected;

		// share and client are static, so every instance shares one connection. A new client is
		// built when there is no share, it reports isConnected() as false, or it serves another share.
		if(share!=null)
			synchronized (share) {
				connected=share.isConnected() && path.split(StorageConstants.recordSeparator)[0].equals(shareRoot);
			}
		else
		{
			connected=false;
		}
		if(!connected)
		{
			final SmbConfig config;
			final SmbConfig.Builder builder;
			builder=SmbConfig.builder();
			// Timeouts: 120 s per transaction, 10 s for reads and writes, 5 s for the socket; both
			// buffers are 128 KiB.
			builder.withTransactTimeout(120, TimeUnit.SECONDS);
			builder.withWriteTimeout(10, TimeUnit.SECONDS);
			builder.withSoTimeout(5, TimeUnit.SECONDS);
			builder.withReadTimeout(10, TimeUnit.SECONDS);
			builder.withTransactBufferSize(128*1024);
			builder.withReadBufferSize(128*1024);
			if(useSMB2)
				builder.withEncryptData(true);
			
			config=builder.build();
			
			client = new SMBClient(config);
			
			// A non-null text view makes connect use path itself as the connection string. After a
			// failure, connect runs once more, and the view is updated on the UI thread because
			// this method may run on a worker.
			boolean ok=connect(tvl!=null);
			if(!ok)
			{
				if(tvl!=null && activity!=null)
					activity.runOnUiThread(new Runnable() {
						public void run() { tvl.setText(R.string.connecting2); }
				});
				ok=connect(tvl!=null);
			}
			return ok;
		}
		return true;
	}
}
