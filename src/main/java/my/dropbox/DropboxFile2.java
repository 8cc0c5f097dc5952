/*
 * Represents one file or folder on an FTP server through Apache Commons Net, addressed by a
 * separator-joined path that also carries the connection settings. Each instance gets an FTPClient
 * lazily through connect(). connect() keeps a pooled client when isLoggedInFor() matches its
 * server and user, and otherwise logs in with the entry that StorageRegistry holds for the path.
 * Listing, metadata refresh and deletion go to a worker thread when called on the Android main
 * looper, and they normally end with close(). close() disconnects this client and every pooled or
 * streaming client. Streams from openStream() use their own pooled client and are recorded in
 * openStreams, so releaseStream() can complete the transfer and pool or drop that client.
 */
package my.dropbox;

import static my.dropbox.StorageConstants.recordSeparator;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;

import my.dialog.StorageRegistry;

import neo.maruglobal.R;

/**
 * Path is six separator-delimited fields: 0 server prefix, 1 user, 2 password or "-", 3 flag, 4
 * compared with client.getControlEncoding(), 5 remote path. equals and hashCode use only this path.
 */
public class DropboxFile2 implements RemoteFile {
    /**
     * Holds the reply to the most recent connect by any instance, and is read by
     * getServerMessage(); it is shared across all instances.
     */
    static String serverMessage;
	
	/**
	 * Starts as flagBuffered until a constructor or a server call sets it; getStatus() reports the
	 * last outcome, e.g. kindFolder after a failed directory change.
	 */
	int status=StorageConstants.flagBuffered;
	/**
	 * Null means not known yet; getLastModified() and size() then fall back to refreshIfStale().
	 */
	Long modified,size;
	Boolean directory;
	String path;
	/**
	 * Together with lastCheck, decides in refreshIfStale() whether the cached metadata may be
	 * reused.
	 */
	boolean cacheValid;
	private FTPClient client;
	long lastCheck;
	/**
	 * Set by connect() from the server's MLSD feature, and picks mlistDir over listFiles.
	 */
	boolean useMlsd;
	
	/**
	 * Only the path and the kind are known here; the metadata stays null and cacheValid stays
	 * false, so the first size or time query goes to the server.
	 */
	public DropboxFile2(String name,boolean dir) {
		path=name;
		directory=dir;
	}
	
	/**
	 * For a plain file whose size and time are already known; it counts as freshly checked from
	 * construction on.
	 */
	public DropboxFile2(String name, long l, long m) {
		path=name;
		size=l;
		modified=m;
		lastCheck=System.currentTimeMillis();
		directory=false;
		cacheValid=true;
		status=0;
	}

	/**
	 * Builds a child from a listing entry; the timestamp is cut to whole seconds, e.g. 1234567 ms
	 * becomes 1234000.
	 */
	private DropboxFile2(final String dirPath, final FTPFile g) {
		path=dirPath;
		directory=g.isDirectory();
		modified=g.getTimestamp().getTimeInMillis()/1000*1000;
		size=g.getSize();
		cacheValid=true;
		lastCheck=System.currentTimeMillis();
		status=0;
	}

	/**
	 * Maps each client to the stream it is serving; releaseStream() looks a client up by the
	 * identity of its stream.
	 */
	public static HashMap<FTPClient,InputStream> openStreams=new HashMap<FTPClient,InputStream>();
	/**
	 * Pool that obtainClient() draws from first; it is guarded by locking the list itself.
	 */
	public static ArrayList<FTPClient> idleClients=new ArrayList<FTPClient>();
	/** The server field and user that each client last logged in with. */
	static final WeakHashMap<FTPClient,String> logins=new WeakHashMap<FTPClient,String>();

	
	/**
	 * Sets the REST offset, using 0 for zero or negative values, then retrieves field 5. A
	 * non-null stream is registered in openStreams so releaseStream() can finish it later. Returns
	 * null for a null client or when the server gives no stream.
	 */
	private static InputStream openStreamFor(FTPClient client,String[] fileInfo,long offset) throws IOException {
		if (client==null)
			return null;
		if (offset>0) {
			client.setRestartOffset(offset);
		}
		else
			client.setRestartOffset(0);
		InputStream in = client.retrieveFileStream(fileInfo[5]);
		if (in!=null) {
			synchronized (openStreams) {
				openStreams.put(client, in);
			}
		}
		return in;
	}


    /**
     * Connects, changes into field 5, and lists with a filter that defers to the given one; it
     * adds a child for each entry except "." and "..". Status ends as kindFolder when the
     * directory change fails, kindShare when nothing came back with a non-positive reply, and
     * flagSign|kindLink on an exception. close() runs afterwards unless connecting failed.
     */
    private void loadChildren(List<RemoteFile> liste,final FileFilter2 filter) {

		String[] fileInfo=path.split(recordSeparator);
		if (!ensureConnected()) {
			return;
		}
		FTPFile[] files=null;
    	try {
    		status=StorageConstants.flagSign;
    		// Commands on one client are serialized by locking the client object.
    		synchronized (client) {
    			if (!client.changeWorkingDirectory(fileInfo[5])) {
    				status=StorageConstants.kindFolder;
    				files=null;
    			}
    			else {
	    			if (useMlsd) {
	    				files=client.mlistDir(null,
	    						new FTPFileFilter() {			    							
	    							@Override
	    							public boolean accept(FTPFile file) {
	    								return filter==null ? true : 
	    										filter.accept(file.getName(),true,file.isFile());
	    							}
	    						});
	        		}
	        		else {
	        			files=client.listFiles(null,
	    						new FTPFileFilter() {			    							
	    							@Override
	    							public boolean accept(FTPFile file) {
	    								return filter==null ? true : 
	    										filter.accept(file.getName(),true,file.isFile());
	    							}
	    						});
	        		}
    			}
    		}
    		if (files!=null && files.length>0)
				for (int i=0; i<files.length; i++) {
					String fileName = files[i].getName();
					if (fileName.equals("."))
						continue;
					if (fileName.equals(".."))
						continue;
					// Joins without doubling the slash: "/docs" and "a.txt" give "/docs/a.txt",
					// while "/" and "a.txt" give "/a.txt".
					final String fileName2=fileInfo[5].endsWith("/") ? fileInfo[5]+fileName :
						fileInfo[5]+"/" + fileName;
					// The password field is written as "-", so children carry no password;
					// connect() fetches the stored entry from StorageRegistry instead.
					DropboxFile2 child=new DropboxFile2(
						fileInfo[0]+recordSeparator+
						fileInfo[1]+recordSeparator+
						"-"+recordSeparator+
						fileInfo[3]+recordSeparator+
						fileInfo[4]+recordSeparator+fileName2,files[i]);
					liste.add(child);
				}
    		else if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
    			status=StorageConstants.kindShare;
    	}
    	catch (Exception ex) {
    		status=StorageConstants.flagSign | StorageConstants.kindLink;
    	}
    	
		close();
		return;
    }
    
    private static boolean login(FTPClient client,String[] foreverData,
    		int [] status,long [] lastCheck) {
		int port = 21;
		String[] serverInfo=foreverData[0].substring(6, foreverData[0].indexOf('/', 7)).split(":");
		if (serverInfo.length > 1)
			port = Integer.parseInt(serverInfo[1]);
		status[0]=StorageConstants.flagBuffered;
		synchronized (client) {
    		try {
        		String cSet=client.getControlEncoding();
        		String fSet=foreverData[4];
        		// Field 4 replaces the control encoding only when the two differ, and UTF-8
        		// autodetection is then turned off so it cannot override that choice.
        		if (!fSet.equals(cSet)) {
        			client.setControlEncoding(fSet);
        			client.setAutodetectUTF8(false);
        		}
        		client.setConnectTimeout(StorageConstants.timeoutConnect);
        		// Cleared first, so a failed connect leaves no reply from an earlier connection.
        		serverMessage=null;
        		client.connect(serverInfo[0], port);
        		serverMessage=client.getReplyString();
        		client.setSoTimeout(StorageConstants.timeoutRead);
				client.setControlKeepAliveTimeout((long) StorageConstants.delayShort);
				client.setDataTimeout(StorageConstants.timeoutRead);
        		client.setBufferSize(0x040000);
				// Field 3 equal to "true" selects passive mode.
				if ("true".equals(foreverData[3])) {
					client.enterLocalPassiveMode();
				}
        		String userName=foreverData[1];
        		String password=foreverData[2];
				// When both user and password are "-", the login is anonymous, with a generated
				// password that includes the current time.
				if ("-".equals(userName) && "-".equals(password)) {
        			password="id"+System.currentTimeMillis()+"@google.com";
        			userName = "anonymous";
        		} 
				// A refused login disconnects and reports errorAnonymous. A successful one records
				// the server field and the user in logins, so isLoggedInFor() can match this
				// client later.
				if (!client.login(userName,password)) {
					status[0]=StorageConstants.errorAnonymous;
					try { client.disconnect(); } catch (Exception e) {};
        			return false;
				}
				else {
					synchronized (logins) { logins.put(client, foreverData[0]+recordSeparator+foreverData[1]); }
					lastCheck[0]=System.currentTimeMillis();
        			status[0]=StorageConstants.flagSign;
        			return true;
        		}
			}
			catch (Exception ex) {
				// Any failure during connect or setup disconnects and reports kindHidden.
				try {
		    		client.disconnect();
		    	}
		    	catch (Exception e) {}
				status[0]=StorageConstants.kindHidden;
				return false;
			}
		}
    }

	/**
	 * Disconnects every client with an open stream and every idle client, ignoring errors, and
	 * empties both collections; this affects all instances, not only the caller.
	 */
	public static void closeIdleClients() {
		synchronized (openStreams) {
			for (FTPClient client:openStreams.keySet())
				try { client.disconnect(); } catch (Exception e) {};
			openStreams.clear();
		}
		synchronized (idleClients) {
			for (FTPClient client:idleClients)
				try { client.disconnect(); } catch (Exception e) {};
			idleClients.clear();			
		}
	}

	/**
	 * Removes field 5 as a directory or as a file, according to the directory flag. Returns false
	 * when connecting fails or on an exception, which sets status kindCache|flagSign. Once
	 * connected, close() runs in finally.
	 */
	private boolean deleteRemote() {
		
		if (!ensureConnected())
			return false;
		try {
			status=StorageConstants.flagSign;
			synchronized(client) {
				if (directory) {
					String[] pathTmp=path.split(recordSeparator);
					return client.removeDirectory(pathTmp[5]);
				}
				else
					return client.deleteFile(path.split(recordSeparator)[5]);
			}
		}
		catch (Exception ex) {
			status=StorageConstants.kindCache | StorageConstants.flagSign;
			return false;
		}
		finally {
			close();
		}
	}
	
	/**
	 * Gets size and time for field 5 by listing its parent and matching the leaf name and kind.
	 * The root "/" is answered locally as a directory with zero size and time.
	 */
	private void refreshMetadata() {
		
		String[] fileInfo=path.split(recordSeparator);
		if (!ensureConnected()) {
			return;
		}
		try {
			if (fileInfo[5].equals("/")) {
				directory=true;
				modified=0L;
				size=0L;
				cacheValid=true;
			}
			else {
				synchronized (client) {
					String fileName = fileInfo[5];
					// One trailing slash is dropped, then the path splits at the last '/'.
					// "/docs/a.txt" gives directory "/docs" and leaf "a.txt"; "/a.txt" has its
					// slash at index 0 and uses "/".
					if (fileName.charAt(fileName.length()-1)=='/')
						fileName=fileName.substring(0, fileName.length()-1);
					int dIndex=fileName.lastIndexOf('/');
					final String leaf = fileName.substring(dIndex+1);
					String dirPath = dIndex>0 ? fileName.substring(0, dIndex) : "/";
					if (!client.changeWorkingDirectory(dirPath)) {
						status=StorageConstants.kindFolder | StorageConstants.flagSign;
						modified=0L;
						size=0L;
						cacheValid=false;
					}
					else {
			    		FTPFile[] files=null;
			    		if (useMlsd) {
			    			files=client.mlistDir(null,
									new FTPFileFilter() {										
										@Override
										public boolean accept(FTPFile file) {
											return directory==file.isDirectory() && file.getName().equals(leaf);
										}
									});
			    		}
			    		else {
			    			files=client.listFiles(null,
										new FTPFileFilter() {										
											@Override
											public boolean accept(FTPFile file) {
												return directory==file.isDirectory() && file.getName().equals(leaf);
											}
										});
			    		}
			    		// Exactly one match is required. Otherwise cacheValid stays false, and
			    		// status becomes kindShare on a non-positive reply, or flagSign|kindFolder
			    		// on a positive one.
			    		if (files!=null && files.length==1) {
			    			modified=files[0].getTimestamp().getTimeInMillis()/1000*1000;
			    			size=files[0].getSize();
			    			cacheValid=true;
			    		}
			    		else {
			    			if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
			    				status=StorageConstants.kindShare;
			    			else
			    				status=StorageConstants.flagSign | StorageConstants.kindFolder;
			    			modified=0L;
			    			size=0L;
			    			cacheValid=false;
			    		}
					}
				}
			}
			close();
    	}
    	catch (Exception ex) {
			status=StorageConstants.kindLink | StorageConstants.flagSign;
			cacheValid=false;  
		}
		return;
    }
    
	/** Whether client is logged in for path's server and user; one logged in elsewhere is disconnected. */
	private static boolean isLoggedInFor(FTPClient client,String path) {
		String[] fields=path.split(recordSeparator);
		synchronized (logins) {
			// A client that never logged in has no logins entry, so the comparison fails and the
			// client is disconnected, with any error ignored.
			if ((fields[0]+recordSeparator+fields[1]).equals(logins.get(client)))
				return client.isConnected();
		}
		try { client.disconnect(); } catch (Exception e) {}
		return false;
	}

	/**
	 * Takes the oldest idle client if there is one, otherwise a new, unconnected client.
	 */
	private static FTPClient obtainClient() {
		synchronized (idleClients) {
			if (idleClients.size()>0)
				return idleClients.remove(0);
		}
		return new FTPClient();
	}

	@Override
	public File toLocalFile(Context context) {
		// Field 2 is replaced by "-" before the lookup, so no password is passed to
		// StorageRegistry.getLocalFile().
		String params[]=path.split(recordSeparator);
		params[2]="-";
		return StorageRegistry.getLocalFile(context,params);
	}
	
	@Override
	public InputStream openStream(long from,long length) {
		
		String[] fileInfo=path.split(recordSeparator);
		// Uses a pooled client of its own, separate from this.client.
		FTPClient client=obtainClient();
		try {
			boolean connected=isLoggedInFor(client,path);
			if (connected) {
				// A resume offset applies only when from and length are both positive; e.g. from
				// 500 with length 0 starts at 0.
				long resume=0;
				if (from>0) {
					if (length>0)
						resume=from;
				}
				return openStreamFor(client, fileInfo, resume);
			}
			else {
				int[] status = new int[1];
				long[] lastCheck = new long[1];
				// The path holds "-" as its password, so field 2 of the stored entry is put in
				// before logging in; a missing entry throws, and the method returns null.
				String foreverData = StorageRegistry.lookupEntry(path);
				fileInfo[2] = foreverData.split(recordSeparator)[2];
				if (login(client, fileInfo, status, lastCheck)) {
					this.lastCheck=lastCheck[0];
					this.status=status[0];
					long resume=0;
					// Binary mode is set only after a fresh login here; a reused client keeps the
					// mode it already had.
					client.setFileType(FTP.BINARY_FILE_TYPE);
					if (length>0) {
						if (from>0)
							resume=from;
					}
					return openStreamFor(client, fileInfo, resume);
				}
				this.lastCheck=lastCheck[0];
				this.status=status[0];
			}
		} catch (Exception e) {}
		return null;
	}
	
	@Override
	public List<RemoteFile> listFiles2(final FileFilter2 filter) {
		final ListingBuffer liste=new ListingBuffer();
		if (Looper.myLooper()==Looper.getMainLooper()) {
			try {
				Thread thread=new Thread(new Runnable(){
					@Override
					public void run() {
						loadChildren(liste,filter);
					}
				});
				thread.start();
				thread.join(StorageConstants.timeoutSocket);
			} catch (InterruptedException e) {}
			return liste.copy();
		}
		else
			loadChildren(liste,filter);
		return liste;
	}
	
	
	@Override
	public void setSize(long length) {
		size=length;
	}
	
	/**
	 * Connects using the credentials looked up in StorageRegistry, without any UI feedback.
	 */
	boolean ensureConnected() {
		return connect(null,null);
	}
	
	/**
	 * Creates this instance's client once and also places it in idleClients. With a null label,
	 * the path is swapped for its StorageRegistry entry, and the method returns false if there is
	 * none; with a label, the path's own fields are used. A failed login shows connecting2 on the
	 * UI thread and is tried once more. Each login attempt is followed by setting binary mode and
	 * reading the MLSD feature.
	 */
	boolean connect(final TextView label,Activity activity) {
		if (client==null) {
			client=obtainClient();
			synchronized (idleClients) {
				idleClients.add(client);
			}
		}
		boolean ok=isLoggedInFor(client,path);
		String params=path;
		if (label==null) {
			params=StorageRegistry.lookupEntry(params);
			if (params==null)
				return false;
		}
		String[] fileInfo=params.split(recordSeparator);
		int[] status=new int[1];
		long[] lastCheck=new long[1];
		// A client that is already logged in skips both login and setup, so useMlsd and the file
		// type keep their current values.
		if (!ok) {
			ok=login(client,fileInfo,status,lastCheck);
    		this.status=status[0];
    		this.lastCheck=lastCheck[0];
    		if (!ok) {
    			if (label!=null && activity!=null) {
	    			activity.runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    					label.setText(R.string.connecting2);
	    				}
	    			});
    			}
    			ok=login(client,fileInfo,status,lastCheck);
	    		this.status=status[0];
	    		this.lastCheck=lastCheck[0];
	    		try {
	    			client.setFileType(FTP.BINARY_FILE_TYPE);
	    			useMlsd=client.hasFeature("MLSD");
	    		}
	    		catch (Exception ex) {}
    		}
    		else {
	    		try {
	    			client.setFileType(FTP.BINARY_FILE_TYPE);
	    			useMlsd=client.hasFeature("MLSD");
	    		}
	    		catch (Exception ex) {
	    			// setup failed on this connection, log in again and retry once
	    			ok=login(client,fileInfo,status,lastCheck);
		    		this.status=status[0];
		    		this.lastCheck=lastCheck[0];
		    		try {
		    			client.setFileType(FTP.BINARY_FILE_TYPE);
		    			useMlsd=client.hasFeature("MLSD");
		    		}
		    		catch (Exception ex2) {}
	    		}
    		}
		}
		return ok;
	}
	
	@Override
	public boolean releaseStream(InputStream in) throws IOException {
		// Matches by identity. A client whose completePendingCommand() is true goes back to the idle pool, otherwise it
		// is closed. Always returns true.
		if (in!=null) {
			FTPClient client=null;
			synchronized (openStreams) {
				Iterator<FTPClient> it=openStreams.keySet().iterator();
				while (it.hasNext()) {
					FTPClient clt=it.next();
					InputStream is2=openStreams.get(clt);
					if (in == is2) {
						client=clt;
						it.remove();
						break;
					}
				}
			}
			if (client!=null) {
				// completePendingCommand() reads the final reply of the transfer, which the client
				// needs before it can take another command.
				if (client.completePendingCommand()) {
					synchronized (idleClients) {
						idleClients.add(client);
					}
				}
				else {
					try {
						client.disconnect();
					} catch (Exception e) {};
				}
			}
		}
		return true;
	}
	
	@Override
	public int getStatus() {
		return status;
	}
	
	@Override
	public void setLastModified2(long modified) {
		this.modified=modified;
	}
	
	/**
	 * The parent is everything before the last '/', or "/" when that slash is at index 0: "/a/b"
	 * gives "/a" and "/a" gives "/". The root returns itself. Unlike the children from
	 * loadChildren(), the parent keeps the password field.
	 */
	@Override
	public RemoteFile getParent2() {
		String[] fileInfo=path.split(recordSeparator);
		if (fileInfo[5].equals("/"))
			return this;
		int index=fileInfo[5].lastIndexOf('/');
		String folder="/";
		if (index!=0)
			folder=fileInfo[5].substring(0, index);
		return new DropboxFile2(fileInfo[0]+recordSeparator
				+fileInfo[1]+recordSeparator
				+fileInfo[2]+recordSeparator
				+fileInfo[3]+recordSeparator
				+fileInfo[4]+recordSeparator
				+folder,true);
	}

	/**
	 * Disconnects this instance's client, then calls closeIdleClients(), which also ends the
	 * pooled clients and open streams of other instances. With a null client, the resulting
	 * exception is swallowed.
	 */
	@Override
	public void close() {
		try {
			synchronized (client) {
				client.disconnect();
			}
		} catch (Exception e) {};
		closeIdleClients();
	}

	/**
	 * Returns the cached time when it is set; otherwise it refreshes and falls back to 0.
	 */
	@Override
	public long getLastModified() {
		if (modified!=null)
			return modified;
		refreshIfStale();
		return modified!=null ? modified : 0;
	}
	
	@Override
	public boolean delete() {
		final boolean result[] = new boolean[1];
		if (Looper.myLooper()==Looper.getMainLooper()) {
			try {
				Thread thread=new Thread(new Runnable(){
					@Override
					public void run() {
						result[0]=deleteRemote();
					}
				});
				thread.start();
				thread.join(StorageConstants.timeoutSocket);
			} catch (Exception e) {}
		}
		else
			result[0]=deleteRemote();
		return result[0];
	}
		
	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (o==null)
			return false;
		if (o instanceof DropboxFile2) {
			DropboxFile2 other=(DropboxFile2)o;
			return path.equals(other.path);
		}
		return false;
	}

	@Override
	public boolean isDirectory2() {
		// Only when the kind is unknown does this refresh; a resulting status of exactly
		// kindFolder then reports false.
		if (directory!=null)
			return directory;
		refreshIfStale();
		if (status==StorageConstants.kindFolder)
			return false;
		return directory;
	}

	/**
	 * Joins the system type and the stored reply with a newline, or returns whichever of the two
	 * is non-null. When both are null, trim() throws and null is returned.
	 */
	String getServerMessage() {
		if (client==null)
			return null;
		try {
			String clientMessage = client.getSystemType(); 
			if (clientMessage==null) {
				if (serverMessage!=null)
					return serverMessage;
			}
			else if (serverMessage==null)
				return clientMessage;
			return clientMessage+"\n"+serverMessage.trim();
		}
		catch (Exception ex) { return null; }
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	boolean refreshIfStale() {
		// Refreshes when cacheValid is false or more than 10*60*1000 = 600000 ms have passed since
		// lastCheck. On the main looper the worker is joined for at most timeoutSocket ms, so the
		// returned flag may come from before the refresh.
		if (!cacheValid || System.currentTimeMillis()-lastCheck>10*60*1000) {
			if (Looper.myLooper()==Looper.getMainLooper()) {
				// remote connection to main thread is not allowed.
				try {
					Thread thread=new Thread(new Runnable(){
						@Override
						public void run() {
							refreshMetadata();
							boolean tmp = cacheValid;
						}
					});
					thread.start();
					thread.join(StorageConstants.timeoutSocket);
				} catch (Exception e) {}
			}
			else {
				refreshMetadata();
			}
		}
		return cacheValid;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	/**
	 * Expects a connected client. Returns null and sets status kindFolder when changeWorkingDirectory() fails for the
	 * path.
	 */
	FTPFile[] listRemote() throws IOException {
		String[] params = path.split(recordSeparator);
		if (!client.changeWorkingDirectory(params[5])) {
			status=StorageConstants.kindFolder;
			return null;
		}
		synchronized (client) {
			FTPFile[] files;
			if (useMlsd) {
				files=client.mlistDir(null);
			}
			else {
				files=client.listFiles(null);
			}
			// A non-positive reply sets status kindShare, but the listing is still returned.
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				status=StorageConstants.kindShare;
			}
			return files;
		}
	}

	@Override
	public String name() {
		String[] fileInfo=path.split(recordSeparator);
		if (fileInfo[5].equals("/"))
			return "";
		else
			return fileInfo[5].substring(fileInfo[5].lastIndexOf('/')+1);
	}

	@Override
	public long size() {
		// Like getLastModified(): a cached value is returned, otherwise it refreshes and falls
		// back to 0.
		if (size!=null)
			return size;
		refreshIfStale();
		return size!=null ? size : 0;
	}

	@Override
	public int type() {
		return StorageConstants.kindCache;
	}

}
