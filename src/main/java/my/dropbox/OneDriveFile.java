/*
 * Represents one entry of a Microsoft Graph drive as a RemoteFile. The entry is addressed by a
 * path string, which is split on StorageConstants.recordSeparator into fields, and the prefix of
 * the first field fixes the kind flags. Every remote call first goes through connect(), which
 * lazily gets a GraphClient from AuthManager. It then builds a GraphRequest: by path under
 * /drive/root for plain entries, or by drive and item id (found through FileIdCache and the
 * resolver) for temp and locked entries. Listing, metadata loading and deletion move onto a worker
 * thread, joined with a timeout, when called on the main looper. Outcomes are reported through the
 * shared status field, and metadata is cached in modified, size and loaded.
 */
package my.dropbox;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.User;
import com.microsoft.graph.generated.BaseDriveItemCollectionResponse;
import com.microsoft.graph.generated.BaseDriveSharedWithMeCollectionResponse;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.dialog.StorageRegistry;

public class OneDriveFile implements RemoteFile {

	/**
	 * Full record path. Field 2 is the account key for AuthManager, field 3 is the slash-led item
	 * path, and fewer than four fields means the drive root. It is also the sole identity used by
	 * equals and hashCode.
	 */
	String path;
	/**
	 * Computed once from the path prefix by parseFlags and returned unchanged by type().
	 */
	int flags;
	Activity activity;
	/**
	 * Boxed so that null can mean "not fetched yet", which differs from a real zero; size() and
	 * getLastModified() load metadata only while these are null.
	 */
	Long modified,size;
	Boolean directory;
	/**
	 * Path-only entries start as flagBuffered, while listing-built entries start at 0; every
	 * remote call overwrites this with its outcome.
	 */
	int status=StorageConstants.flagBuffered;
	/**
	 * Set lazily by connect() and reused afterwards. It doubles as the lock that serializes
	 * requests made by this object.
	 */
	GraphClient client;
	boolean loaded;
	
	/**
	 * Leaves modified and size null, so the first size() or getLastModified() call triggers a
	 * metadata fetch.
	 */
	public OneDriveFile(String absPath,boolean directory,Activity activity) {
		this.path=absPath;
		this.activity=activity;
		this.directory=directory;
		
		flags=parseFlags();
	}
	/**
	 * Used for children built from a listing: metadata is already known, so loaded is true and no
	 * later fetch happens.
	 */
	public OneDriveFile(String absPath,boolean directory, long length,long time,Activity activity) {
		this.path=absPath;
		this.directory=directory;
		this.modified=time;
		this.size=length;
		this.loaded=true;
		this.status=0;
		
		this.activity=activity;
		flags=parseFlags();
	}
	
	@Override
	public boolean releaseStream(InputStream s)
	{
		return true;
	}
	
	@Override
	public int getStatus() {		
		return status;
	}
	/**
	 * Sets the second field to "-", the value every listing-built child carries, before
	 * StorageRegistry maps the fields to a local file; the path needs at least two fields.
	 */
	@Override
	public File toLocalFile(Context c) {
		
		String[] p=path.split(StorageConstants.recordSeparator);
		p[1]="-";
		return StorageRegistry.getLocalFile(c, p);
	}
	private int parseFlags()
	{
		if( path.startsWith("mso://"))
			return StorageConstants.kindWebdav;
		else if( path.startsWith("ms2://"))
			return StorageConstants.kindWebdav | StorageConstants.flagTemp;
		else if( path.startsWith("ms3://"))
			return StorageConstants.kindWebdav | StorageConstants.flagLocked;
		else if( path.startsWith("ms5://"))
			return StorageConstants.kindWebdav|StorageConstants.flagReadOnly;
		else if( path.startsWith("ms6://"))
			return StorageConstants.kindWebdav|StorageConstants.flagSystem;				
		return StorageConstants.kindWebdav;
	}
	/**
	 * Returns the download stream, or null with status explaining why. A ranged request is sent
	 * only when start>=0 and len>0: start=100, len=50 sends "bytes=100-149", and len<=0 downloads
	 * the whole item.
	 */
	@Override
	public InputStream openStream(final long start,final long len) {
		if(!connect())return null;
		status=StorageConstants.flagSign;
		try {
			String[] p=path.split(StorageConstants.recordSeparator);
			final GraphRequest r;
			synchronized (client) {
				if( (flags & StorageConstants.flagTemp)==0 && ( flags & StorageConstants.flagLocked )==0)
				{
					if( (flags & StorageConstants.flagSystem)!=0)
						return null;
					// substring(1) drops the leading slash of field 3. A root path has no field 3,
					// so this throws and ends in the catch below.
					r=new GraphRequest<InputStream>("/drive/root:/"+GraphRequest.encode(p[3].substring(1))+":/content",
						null);
				}
				else
				{
					// Ids are cached per account under the key "first field, tab, account key",
					// and a resolved id has the form "driveId\titemId".
					String id=FileIdCache.resolveId(p[0]+"\t"+p[2], p[3], resolver);
					if(id==null)
					{
						// An unresolvable id leaves kindLink without flagSign, which differs from
						// the exception case below.
						status=StorageConstants.kindLink;
						return null;
					}
					p=id.split("\t");
					r=new GraphRequest<InputStream>("/drives/"+p[0]+"/items/"+p[1]+"/content",
						null);
				}
				if(start>=0 && len>0)
					r.addHeader("Range","bytes="+start+"-"+(start+len-1));				
				return client.download(r);
			}
		} catch (Exception e) {}
		// Reached only after an exception.
		status=StorageConstants.flagSign | StorageConstants.kindLink;
		return null;
	}
	/**
	 * Dispatches three ways. A locked share at its root goes to listShare, any other temp or
	 * locked path goes to listSharedItems, and everything else goes to listFolder.
	 */
	@Override
	public List<RemoteFile> listFiles2(final FileFilter2 filter) {
		final ListingBuffer results=new ListingBuffer();
		final String[] p=path.split(StorageConstants.recordSeparator);
		// On the main looper the same dispatch runs on a worker thread. After join times out, the
		// caller gets results.copy() of whatever has arrived so far, not the buffer the thread
		// keeps filling.
		if(Looper.myLooper()==Looper.getMainLooper())
		{
			Thread t=new Thread(new Runnable()
			{				
				public void run() {
					if( p.length<4 && (flags&StorageConstants.flagLocked)!=0)
						listShare(p,results,filter);
					else if( (flags & StorageConstants.flagTemp)!=0 ||( flags & StorageConstants.flagLocked )!=0)
						listSharedItems(p,results,filter);
					else
						listFolder(p,results,filter);					
				}
			});
			try {
				t.start();
				t.join(StorageConstants.timeoutSocket);
			} catch (InterruptedException e) {}
			return results.copy();
		}
		else if( p.length<4 && (flags&StorageConstants.flagLocked)!=0)
			listShare(p,results,filter);
		else if( (flags & StorageConstants.flagTemp)!=0 ||( flags & StorageConstants.flagLocked )!=0)
			listSharedItems(p,results,filter);
		else
			listFolder(p,results,filter);		
		return results;
	}
	/**
	 * Lists the children of the drive root, or of field 3 by path. Each child path keeps fields 0
	 * and 2, puts "-" in field 1 and appends the name: with field 3 "/Docs" the child "a.txt"
	 * becomes "/Docs/a.txt", and at the root it becomes "/a.txt".
	 */
	private void listFolder(String[] p,ArrayList<RemoteFile> results,FileFilter2 filter)
	{
		if(!connect())
			return;
		GraphRequest<BaseDriveItemCollectionResponse> r;
		int s=0;
		try {
			status=StorageConstants.flagSign;
			synchronized (client) {
				if(p.length<4)
					r=new GraphRequest<BaseDriveItemCollectionResponse>("/drive/root/children",
						BaseDriveItemCollectionResponse.class);
				else
					r=new GraphRequest<BaseDriveItemCollectionResponse>("/drive/root:/"+GraphRequest.encode(p[3].substring(1))+":/children",
						BaseDriveItemCollectionResponse.class);
				// fetchAll returns a status code that is checked only when no result arrived. A
				// negative code gives kindHidden, 404 gives flagSign|kindFolder, and anything else
				// gives flagSign|kindLink.
				s=client.fetchAll(r);
			}
			if(r.getResult()!=null)
			{
				for(DriveItem e:r.getResult().value)
				{
					if(".".equals(e.name)||"..".equals(e.name))
						continue;
					boolean dir=e.folder!=null;
					boolean file=e.file!=null;
					// The filter sees the name and whether the item is a file; items that are
					// neither file nor folder pass the filter but are never added.
					if(filter==null || filter.accept(e.name, true,file ))
					{
						String nextPath=p.length<4 ? "/"+e.name: p[3]+"/"+e.name;
						if( file )
						{
							RemoteFile f=new OneDriveFile(p[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+p[2]+StorageConstants.recordSeparator+nextPath,
								false,e.size,e.lastModifiedDateTime.getTime().getTime()/1000L*1000L,activity);
							results.add(f);
						}
						else if( dir )
						{
							RemoteFile f=new OneDriveFile(p[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+p[2]+StorageConstants.recordSeparator+nextPath,
								true,0L,0L,activity);
							results.add(f);
						}	
					}
				}
			}
			else if(s<0)
			{
				status=StorageConstants.kindHidden;
			}
			else
				status=StorageConstants.flagSign | (s==404 ? StorageConstants.kindFolder : StorageConstants.kindLink);
		}
		catch(Exception e)
		{
			status=StorageConstants.flagSign | (s==404 ? StorageConstants.kindFolder : StorageConstants.kindLink);
		}
	}
	/**
	 * At the root, lists the items shared with the account and reads the file and folder facets
	 * from remoteItem. Deeper, it resolves the folder's id and lists its children by id. Each
	 * accepted entry's id is cached so later resolveId calls can skip the network.
	 */
	private void listSharedItems(String[] p,ArrayList<RemoteFile> results,FileFilter2 filter)
	{
		if(!connect())
			return;
		GraphRequest<BaseDriveSharedWithMeCollectionResponse> r;
		synchronized (client) {
			int s=0;
			try {
				status=StorageConstants.flagSign;
					
				if(p.length<4)
				{
					r=new GraphRequest<BaseDriveSharedWithMeCollectionResponse>("/drive/microsoft.graph.sharedwithme",
						BaseDriveSharedWithMeCollectionResponse.class);
					s=client.fetchAll(r);
					if(r.getResult()!=null)
					{
						for(DriveItem e:r.getResult().value)
						{
							if(".".equals(e.name)||"..".equals(e.name))
								continue;
							// Shared entries without a remoteItem carry no drive or id, so they
							// are skipped.
							if(e.remoteItem==null)
								continue;
							boolean dir=e.remoteItem.folder!=null;
							boolean file=e.remoteItem.file!=null;
							if(filter==null || filter.accept(e.name, true,file ))
							{
								String nextPath= "/"+e.name;
								if( file )
								{
									RemoteFile f=new OneDriveFile(p[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+p[2]+StorageConstants.recordSeparator+nextPath,
										false,e.remoteItem.size,e.remoteItem.lastModifiedDateTime.getTime().getTime()/1000L*1000L,activity);
									results.add(f);
								}
								else if( dir )
								{
									RemoteFile f=new OneDriveFile(p[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+p[2]+StorageConstants.recordSeparator+nextPath,
										true,0L,0L,activity);
									results.add(f);
								}
								// Caches the remote drive id and item id under the child path, so
								// opening or listing this entry later needs no walk.
								FileIdCache.putId(p[0]+"\t"+p[2], nextPath, e.remoteItem.parentReference.driveId+"\t"+e.remoteItem.id);
							}
						}
					}
					else if(s<0)
					{
						status=StorageConstants.kindHidden;
						// At the root, a failed listing also clears loaded.
						loaded=false;
					}
					else
					{
						status=StorageConstants.flagSign | (s==404 ? StorageConstants.kindFolder : StorageConstants.kindLink);
						loaded=false;
					}
				}
				else
				{
					// Deeper levels need the folder's drive and item id, which may come from the
					// cache or from the resolver's walk.
					String id=FileIdCache.resolveId(p[0]+"\t"+p[2], p[3], resolver);
					if(id==null)
					{
						status=StorageConstants.kindLink;
						return;
					}
					String[] ids=id.split("\t");
					r=new GraphRequest<BaseDriveSharedWithMeCollectionResponse>("/drives/"+ids[0]+"/items/"+ids[1]+"/children",
						BaseDriveSharedWithMeCollectionResponse.class);
					s=client.fetchAll(r);
					if(r.getResult()!=null)
					{
						for(DriveItem e:r.getResult().value)
						{
							if(".".equals(e.name)||"..".equals(e.name))
								continue;
							boolean dir=e.folder!=null;
							boolean file=e.file!=null;
							if(filter==null || filter.accept(e.name, true,file ))
							{
								String nextPath= p[3]+"/"+e.name;
								if( file )
								{
									RemoteFile f=new OneDriveFile(p[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+p[2]+StorageConstants.recordSeparator+nextPath,
										false,e.size,e.lastModifiedDateTime.getTime().getTime()/1000L*1000L,activity);
									results.add(f);
								}
								else if( dir )
								{
									RemoteFile f=new OneDriveFile(p[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+p[2]+StorageConstants.recordSeparator+nextPath,
										true,0L,0L,activity);
									results.add(f);
								}
								// Children are keyed by the full nested path, matching what the
								// resolver builds when it walks.
								FileIdCache.putId(p[0]+"\t"+p[2], nextPath, e.parentReference.driveId+"\t"+e.id);
							}
						}
					}
					else if(s<0)
					{
						status=StorageConstants.kindHidden;
					}
					else
						status=StorageConstants.flagSign | (s==404 ? StorageConstants.kindFolder : StorageConstants.kindLink);
				}
			}
			catch(Exception e)
			{
				status=StorageConstants.flagSign | (s==404 ? StorageConstants.kindFolder : StorageConstants.kindLink);
			}
		}
	}
	
	private void listShare(String[] p,ArrayList<RemoteFile> results,FileFilter2 filter)
	{
		DriveItem r;
		if(!connect())
			return;
		synchronized (client) {
			int s=0;
			try {
				status=StorageConstants.flagSign;
				String code=p[0].substring("ms3://".length());
				GraphRequest<DriveItem> req=new GraphRequest<DriveItem>("/shares/u!"+code+"/driveitem",
					DriveItem.class);
				// fetch, unlike fetchAll, returns one item in req.result.
				s=client.fetch(req);
				r=req.result;
				if(r!=null)
				{
					String e=r.name;					
					boolean dir=r.folder!=null;
					boolean file=r.file!=null;
					if(filter==null || filter.accept(e, true, file ))
					{
						String nextPath= "/"+r.name;
						if( file )
						{
							RemoteFile f=new OneDriveFile(p[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+p[2]+StorageConstants.recordSeparator+nextPath,
								false,r.size,r.lastModifiedDateTime.getTime().getTime()/1000L*1000L,activity);
							results.add(f);
						}
						else if( dir )
						{
							RemoteFile f=new OneDriveFile(p[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+p[2]+StorageConstants.recordSeparator+nextPath,
								true,0L,0L,activity);
							results.add(f);
						}
						// Caching the id here lets resolveId find "/name" for this share without
						// another request.
						FileIdCache.putId(p[0]+"\t"+p[2], nextPath, r.parentReference.driveId+"\t"+r.id);
					}
					
				}
				else if(s<0)
				{
					status=StorageConstants.kindHidden;
					loaded=false;
				}
				else
				{
					status=StorageConstants.flagSign | (s==404 ? StorageConstants.kindFolder : StorageConstants.kindLink);
					loaded=false;
				}
				
			}
			catch(Exception e)
			{
				status=StorageConstants.flagSign | (s==404 ? StorageConstants.kindFolder : StorageConstants.kindLink);
			}
		}
	}
	
	// Resolves a shared path to "driveId\titemId", walking up through the parents and caching each step
	final FileIdCache.IdResolver resolver=new FileIdCache.IdResolver() {
		@Override
		public String resolve(HashMap<String, String> idCache, String path) 
		{
			// The resolver never connects by itself, so callers must call connect() first.
			if(client==null)
				return null;
			int lastIndexOf=path.lastIndexOf('/');
			if( lastIndexOf==0)
			{
				if( (flags & StorageConstants.flagTemp)!=0)
				{
					GraphRequest<BaseDriveSharedWithMeCollectionResponse> r=new GraphRequest<BaseDriveSharedWithMeCollectionResponse>("/drive/microsoft.graph.sharedwithme",
						BaseDriveSharedWithMeCollectionResponse.class);
					int s=client.fetchAll(r);
					// s/100!=2 rejects every non-2xx code; for example 404/100 is 4.
					if(s/100!=2)
						return null;
					
					String childName=path.substring(1);
					for(DriveItem i:r.getResult().value)
					{
						if(i.name.equals(childName))
						{
							idCache.put(path, i.remoteItem.parentReference.driveId+"\t"+i.remoteItem.id);
							return i.remoteItem.parentReference.driveId+"\t"+i.remoteItem.id;
						}
					}
					return null;
				}
				else if( (flags & StorageConstants.flagLocked)!=0)
				{
					// The share code comes from this object's own path, not from the path
					// argument.
					String code=OneDriveFile.this.path.split(StorageConstants.recordSeparator)[0].substring("ms3://".length());
					GraphRequest<DriveItem> req=new GraphRequest<DriveItem>("/shares/u!"+code+"/driveitem",
						DriveItem.class);
					int s=client.fetch(req);
					if(s/100!=2)
						return null;
					if(req.result.name.equals(path.substring(1)))
					{
						idCache.put(path, req.result.parentReference.driveId+"\t"+req.result.id);
						return req.result.parentReference.driveId+"\t"+req.result.id;
					}
				}
			}
			else if( lastIndexOf>0 && ((flags & StorageConstants.flagTemp)!=0 ||( flags & StorageConstants.flagLocked )!=0))
			{
				String parentPath=path.substring(0,lastIndexOf);
				String parentid=idCache.get(parentPath);
				if(parentid==null)
				{
					parentid=resolve(idCache,parentPath);
					if(parentid==null)
						return null;
				}
				String p[]=parentid.split("\t");
				GraphRequest<BaseDriveSharedWithMeCollectionResponse> r=new GraphRequest<BaseDriveSharedWithMeCollectionResponse>("/drives/"+p[0]+"/items/"+p[1]+"/children",
					BaseDriveSharedWithMeCollectionResponse.class);
				int s=client.fetchAll(r);
				if(s/100!=2)
					return null;
				String childName=path.substring(lastIndexOf+1);
				for(DriveItem i:r.getResult().value)
				{
					if(i.name.equals(childName))
					{
						idCache.put(path, i.parentReference.driveId+"\t"+i.id);
						return i.parentReference.driveId+"\t"+i.id;
					}
				}
			}
			return null;
		}
	};
	
	@Override
	public String getAbsolutePath() {		
		return path;
	}
	
	/**
	 * Returns the cached value, otherwise loads metadata. If loading fails or times out, it
	 * returns 0.
	 */
	@Override
	public long getLastModified() {
		if(modified!=null)
			return modified;
		ensureLoaded();
		return modified!=null ? modified:0;
	}
	/**
	 * Refuses the root, which has fewer than four fields. Temp and locked entries are deleted by
	 * resolved id, and all others by their path under the drive root.
	 */
	private boolean deleteRemote()
	{		
		if(!connect())
			return false;
		status=StorageConstants.flagSign;
		try {
			String[] p=path.split(StorageConstants.recordSeparator);
			if(p.length<4)
				return false;
			GraphRequest r;				
			if( (flags & StorageConstants.flagTemp)!=0 ||( flags & StorageConstants.flagLocked )!=0)
			{
				String id=FileIdCache.resolveId(p[0]+"\t"+p[2], p[3], resolver);
				if(id==null)
				{
					status=StorageConstants.kindLink;
					return false;
				}
				p=id.split("\t");
				r=new GraphRequest<DriveItem>("/drives/"+p[0]+"/items/"+p[1],
					(Class<DriveItem>)null);
			}
			else
				r=new GraphRequest<DriveItem>("/drive/root:/"+GraphRequest.encode(p[3].substring(1)),
					DriveItem.class);
			return client.delete(r);
		}
		catch(Exception e){}
		status=StorageConstants.flagSign | StorageConstants.kindLink;
		return false;
	}
	@Override
	public boolean delete() {
		// A one-element array lets the anonymous Runnable hand back its result. If join times out,
		// the value read stays false even if the deletion later succeeds.
		final boolean[] deleted=new boolean[1];
		if(Looper.myLooper()==Looper.getMainLooper())
		{
			Thread t=new Thread(new Runnable()
			{				
				public void run() {
					deleted[0]=deleteRemote();					
				}
			});
			try {
				t.start();
				t.join(StorageConstants.timeoutSocket);
			} catch (Exception e) {}
		}
		else deleted[0]=deleteRemote();
		return deleted[0];
	}
	@Override
	public boolean isDirectory2() {
		return directory;
	}

	/**
	 * Returns the last segment of field 3, for example "a.txt" for "/Docs/a.txt", or "" at the
	 * root.
	 */
	@Override
	public String name() {
		String[] p=path.split(StorageConstants.recordSeparator);
		if(p.length<4)
			return "";
		return p[3].substring(p[3].lastIndexOf('/')+1);		
	}

	@Override
	public long size() {
		if(size!=null)
			return size;
		ensureLoaded();
		return size!=null ? size:0;				
	}
	/**
	 * Fetches at most once, until a fetch succeeds. A timed-out main-looper call returns the
	 * loaded value as it stands.
	 */
	private boolean ensureLoaded()
	{
		if(!loaded)
		{
			if(Looper.myLooper()==Looper.getMainLooper() )
			{
				Thread t=new Thread(new Runnable()
				{					
					public void run() {
						loadMetadata();						
					}
				});
				try {
					t.start();
					t.join(StorageConstants.timeoutSocket);
				} catch (Exception e) {}
			}
			else loadMetadata();
		}
		return loaded;
	}
	/**
	 * The root is marked a directory with zero size and time, without any network call. Otherwise,
	 * if the fetched item contradicts the expected kind, status records it: an expected folder
	 * that is not one gets kindFolder, and an expected file that is not one gets
	 * flagSign|kindFolder.
	 */
	private void loadMetadata()
	{
		String[] p=path.split(StorageConstants.recordSeparator);
		if(!connect())
			return;
		try {
			GraphRequest<DriveItem> r;
			if(p.length<4)
			{
				this.directory=true;
				this.modified=0L;
				this.size=0L;
				loaded=true;
			}
			else
			{
				synchronized (client) {
					// Only flagTemp and flagLocked paths are fetched by id here. Every other path
					// goes through the path-addressed form ending in ":".
					if( (flags & StorageConstants.flagTemp)!=0 ||( flags & StorageConstants.flagLocked )!=0)
					{
						String id=FileIdCache.resolveId(p[0]+"\t"+p[2], p[3], resolver);
						if(id==null)
						{
							status=StorageConstants.kindLink;
							loaded=false;
							return;
						}
						p=id.split("\t");						
						r=new GraphRequest<DriveItem>("/drives/"+p[0]+"/items/"+p[1],
							DriveItem.class);						
					}
					else
						r=new GraphRequest<DriveItem>("/drive/root:/"+GraphRequest.encode(p[3].substring(1))+":",
							DriveItem.class);
					int s=client.fetch(r);
					
					if(r.result!=null)
					{
						if(directory==true)
						{
							if(r.result.folder!=null)
							{
								this.modified=0L;
								this.size=0L;
							}
							else
							{
								status=StorageConstants.kindFolder;
								this.modified=0L;
								this.size=0L;
							}
						}
						else if(r.result.file!=null)
						{
							this.size=r.result.size;
							// Whole seconds only, matching the times that listings produce.
							this.modified=r.result.lastModifiedDateTime.getTimeInMillis()/1000L*1000L;
						}
						else
						{
							status=StorageConstants.flagSign | StorageConstants.kindFolder;
							modified=0L;
							size=0L;
						}
					}
					else if(s<0)
					{
						status=StorageConstants.kindHidden;
						loaded=false;
						return;
					}					
					else
					{
						status=StorageConstants.flagSign | (s==404 ? StorageConstants.kindFolder : StorageConstants.kindLink);
						loaded=false;
						return;
					}
				}
				// Reached only when the fetch returned an item, so failures leave loaded false and
				// a later call retries.
				loaded=true;
			}
			
		}
		catch(Exception e)
		{
			modified=0L;
			size=0L;
			status=StorageConstants.flagSign | StorageConstants.kindLink;
			loaded=false;
		}
	}
	@Override
	public int type() {
		return flags;
	}
	/**
	 * The root returns itself. A top-level "/a" returns the root, built from the first three
	 * fields with the original second field. Deeper paths drop the last segment under "-":
	 * "/Docs/a.txt" gives "/Docs".
	 */
	@Override
	public RemoteFile getParent2() {
		String[] p=path.split(StorageConstants.recordSeparator);
		if(p.length<4)
			return this;
		int i=p[3].lastIndexOf('/');
		if(i==0)
			return new OneDriveFile(p[0]+StorageConstants.recordSeparator+p[1]+StorageConstants.recordSeparator+p[2],
				true,activity);
		else
			return new OneDriveFile(p[0]+StorageConstants.recordSeparator+"-"+StorageConstants.recordSeparator+p[2]+StorageConstants.recordSeparator+p[3].substring(0, i),
				true,activity);
	}
	@Override
	public void setSize(long size) {
		this.size=size;		
	}
	@Override
	public void setLastModified2(long lastModified) {
		modified=lastModified;
	}
	@Override
	public void close() {
		
	}
	/**
	 * Returns a display name, not a MIME type. Bare kindWebdav returns the account username, temp
	 * and locked entries return the shared item's owner, and the remaining branch looks up the
	 * user by the account key.
	 */
	@Override
	public String getMimeType() {
		String[] p=path.split(StorageConstants.recordSeparator);
		if(!connect())
			return null;
		if( this.flags==StorageConstants.kindWebdav)
			return client.account.username;
		if( (flags & StorageConstants.flagTemp)!=0 ||( flags & StorageConstants.flagLocked )!=0)
		{
			String id=FileIdCache.resolveId(p[0]+"\t"+p[2], p[3], resolver);
			if(id==null)
			{
				status=StorageConstants.kindLink;
				return null;
			}
			p=id.split("\t");
			try {
				GraphRequest<DriveItem> r=new GraphRequest<DriveItem>("/drives/"+p[0]+"/items/"+p[1],
					DriveItem.class);
				client.fetch(r);
				// Any failure along the owner chain, such as an item with no shared data, ends in
				// null.
				return r.result.shared.owner.user.displayName;
			} catch (Exception e) {}			
			return null;
		}		
		else
		{
			GraphRequest<User> r=new GraphRequest<User>("/users/"+AuthManager.stripLeadingZeros(p[2]),User.class);
			client.fetch(r);
			if(r.result.displayName!=null)
				return (r.result.displayName)+"("+r.result.userPrincipalName+")";
			else
				return "("+r.result.userPrincipalName+")";
		}		
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o==null)return false;
		else if(!(o instanceof OneDriveFile))
			return false;
		else
		{
			// Two entries are equal only when their full paths match, fields 1 and 2 included.
			return this.path.equals(((OneDriveFile)o).path);
		}
	}
	
	@Override
	public int hashCode()
	{
		return path.hashCode();
	}	
	/**
	 * Read-only and system entries are refused before any client lookup, with status kindHidden.
	 * Otherwise the cached client is reused, or one is requested for the account key in field 2.
	 */
	boolean connect()
	{
		String p[]=path.split(StorageConstants.recordSeparator);
		if( (flags & StorageConstants.flagReadOnly)!=0||(flags & StorageConstants.flagSystem)!=0)
		{
			status=StorageConstants.kindHidden;
			return false;
		}
		try {		
			if(client!=null)
			{
				status=StorageConstants.flagSign;
				return true;
			}
			
			client=AuthManager.clientFor(p[2], activity);
			if(client==null)
			{
				// a retry only updates the status; this call still reports failure
				client=AuthManager.clientFor(p[2], activity);
				status=client!=null ? StorageConstants.flagSign : StorageConstants.kindHidden;
				return false;
			}
			else
				status=StorageConstants.flagSign;
		} catch (Exception e) {
			status=StorageConstants.kindHidden;
		}
		return client!=null;
	}
	
}
