/*
 * Represents one entry of a Dropbox account as a RemoteFile. The entry is named by a record string
 * whose fields are split on StorageConstants.recordSeparator: the third field selects the stored
 * account, and the fourth is the path inside it. The scheme prefix picks one of three access modes
 * in flags: the user's own files, items shared with the user (flagTemp, resolved to ids through
 * FileIdCache and pathResolver), or a single shared link (flagLocked). Public methods call
 * connect() to get a DbxClientV2 in client, send the request, and record the outcome in status.
 * Calls made on the Android main looper run on a worker thread with a timeoutSocket wait.
 */
package my.dropbox;

import android.content.Context;
import android.os.Looper;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.DbxDownloadStyleBuilder;
import com.dropbox.core.v2.common.PathRoot;
import com.dropbox.core.v2.files.DeleteResult;
import com.dropbox.core.v2.files.DbxUserListFolderBuilder;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SharedLink;
import com.dropbox.core.v2.sharing.AccessLevel;
import com.dropbox.core.v2.sharing.DbxUserGetSharedLinkMetadataBuilder;
import com.dropbox.core.v2.sharing.FileLinkMetadata;
import com.dropbox.core.v2.sharing.GetSharedLinkFileBuilder;
import com.dropbox.core.v2.sharing.GetSharedLinkFileError;
import com.dropbox.core.v2.sharing.GetSharedLinkFileErrorException;
import com.dropbox.core.v2.sharing.SharedFileMetadata;
import com.dropbox.core.v2.sharing.SharedFolderMetadata;
import com.dropbox.core.v2.sharing.SharedLinkError;
import com.dropbox.core.v2.sharing.SharedLinkErrorException;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.sharing.UserFileMembershipInfo;
import com.dropbox.core.v2.sharing.UserMembershipInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.dialog.StorageRegistry;
import my.dialog.ActivityBinder;

public class DropboxFile implements RemoteFile {
	/**
	 * The full record string. equals and hashCode depend only on it, and every child or parent
	 * record is built from its fields.
	 */
	String path;
	/**
	 * Set by both constructors, so it is never null when isDirectory2 unboxes it. loadMetadata
	 * forces it to true for a record with fewer than four fields.
	 */
	Boolean directory;
	/**
	 * Starts as flagBuffered; the metadata constructor sets it to 0. connect, the listings and the
	 * failure paths then overwrite it with flagSign, kindLink, kindFolder or kindArchive
	 * combinations.
	 */
	int status = StorageConstants.flagBuffered;
	int flags;
	/**
	 * Null means not fetched yet, which makes getLastModified() call ensureLoaded. The same holds
	 * for size below.
	 */
	Long lastModified;
	Long size;
	/**
	 * Non-null from a successful connect() until releaseClient(). connect() reuses it if it is
	 * already set. The listing methods lock on it.
	 */
	DbxClientV2 client;
	boolean loaded;
	/**
	 * Passed to FileIdCache.resolveId for flagTemp records. It maps a top-level key such as
	 * "/Photos" to an id by searching for the name "Photos": first among shared folders, taking
	 * the shared folder id, then among received files, taking the preview URL. A match is stored
	 * in ids. No match, any exception, or a record without flagTemp yields null.
	 */
	final FileIdCache.IdResolver pathResolver = new FileIdCache.IdResolver() {
		@Override
		public String resolve(HashMap<String, String> ids, String key) {
			String id = null;
			if ((flags & StorageConstants.flagTemp) != 0) {
				String name = key.substring(1);
				try {
					List<SharedFolderMetadata> linksDb3 = client.sharing().listFolders().getEntries();
					boolean found = false;
					for (SharedFolderMetadata sharedFolder : linksDb3) {
						if (sharedFolder.getName().equals(name)) {
							found = true;
							id = sharedFolder.getSharedFolderId();
							ids.put(key, id);
							break;
						}
					}
					if (!found) {
						List<SharedFileMetadata> linksDb2 = client.sharing().listReceivedFiles().getEntries();
						for (SharedFileMetadata slm : linksDb2) {
							if (slm.getName().equals(name)) {
								id = slm.getPreviewUrl();
								ids.put(key, id);
								break;
							}
						}
					}
				} catch (Exception e) {
				}
			}
			return id;
		}
	};

	/**
	 * Turns the path "." into null before it is handed to listFolder, getMetadata, deleteV2 or
	 * download.
	 */
	private String nullIfDot(String path) {
		return ".".equals(path) ? null : path;
	}

	/**
	 * Leaves loaded false and size and lastModified null, so the first size() or getLastModified()
	 * call fetches them from the server.
	 */
	public DropboxFile(String path, boolean dir) {
		this.path = path;
		this.directory = dir;
		this.flags = parseFlags();
	}

	/**
	 * Used for children built from listing results. The metadata is already known, so loaded is
	 * true and status is cleared to 0.
	 */
	public DropboxFile(String path, boolean dir,
			long size, long lastModified) {
		this.path = path;
		this.directory = dir;
		this.lastModified = lastModified;
		this.size = size;
		this.loaded = true;
		status = 0;
		this.flags = parseFlags();
	}

	/**
	 * Lists the user's own folder named by tokens[3], or the root when there is no fourth field.
	 * Each child record copies tokens[0] and tokens[2] and has "-" as its second field. Folders
	 * get size 0 and time 0. Files get their clientModified time truncated to whole seconds:
	 * 1700000000123 becomes 1700000000000. Entries appended before a failure stay in buffer.
	 */
	private void listFiles(final String[] tokens, final ArrayList<RemoteFile> buffer, final FileFilter2 filter) {
		try {
			ListFolderResult fileList;
			// Only the first request is made under the lock. Continuation requests in the loop
			// below run without it.
			synchronized (client) {
				if (tokens.length < 4) {
					fileList = client.files().listFolder("");
				} else {
					fileList = client.files().listFolder(nullIfDot(tokens[3]));
				}
			}
			List<Metadata> files = fileList.getEntries();
			// An empty result is flagged kindFolder only when getMetadata() returns null for the path
			// itself. An empty existing folder leaves status unchanged.
			if (files == null || files.size() == 0) {
				if (tokens.length >= 4 && client.files().getMetadata(tokens[3]) == null) {
					status = StorageConstants.kindFolder;
				}
			} else {
				// This repeats with listFolderContinue(fileList.getCursor()) until getHasMore() returns false, appending each batch.
				// Entries named "." or ".." are skipped.
				while (true) {
					for (Metadata file : files) {
						String name = file.getName();
						if (".".equals(name)) {
							continue; // skip
						}
						if ("..".equals(name)) {
							continue; // skip
						}
						boolean isFolder = file instanceof FolderMetadata;
						if (filter != null) {
							// The third argument is true for files and false for folders.
							if (!filter.accept(name, true, !isFolder)) {
								continue;
							}
						}
						String path;
						if (tokens.length < 4) {
							// At the root, a child named "a" gets the path "/a". Below "/x" it
							// gets "/x/a".
							path = "/" + file.getName();
						} else {
							path = tokens[3] + "/" + file.getName();
						}
						if (isFolder) {
							buffer.add(new DropboxFile(tokens[0] + StorageConstants.recordSeparator +
									"-" + StorageConstants.recordSeparator +
									tokens[2] +
									StorageConstants.recordSeparator + path, isFolder, 0L, 0L));
							continue; // for
						}
						FileMetadata metadata = (FileMetadata) file;
						buffer.add(new DropboxFile(tokens[0] + StorageConstants.recordSeparator +
								"-" + StorageConstants.recordSeparator +
								tokens[2] +
								StorageConstants.recordSeparator + path, isFolder,
								metadata.getSize(), metadata.getClientModified().getTime() / 1000 * 1000));
					}
					if (!fileList.getHasMore()) {
						break;
					}
					fileList = client.files().listFolderContinue(fileList.getCursor());
					files = fileList.getEntries();
				}
			}
		} catch (Exception e) {
			// Any failure, including a failed continuation part way through, marks the listing as
			// failed with flagSign|kindLink.
			status = StorageConstants.flagSign | StorageConstants.kindLink;
		}
		// Runs after success and after a caught failure alike, so the next request has to connect
		// again.
		releaseClient();
	}

	/**
	 * Lists entries shared with the user. At the top level it returns shared folders as
	 * directories and received files as files; each received file is fetched as a shared link file
	 * to read its size and time. Below that level, the first path segment is resolved to a
	 * namespace id and the rest is listed inside that namespace. A record with more than four
	 * fields adds nothing.
	 */
	private void listShared(final String[] tokens, final ArrayList<RemoteFile> buffer, final FileFilter2 filter) {
		try {
			synchronized (client) {
				if (tokens.length < 4) {
					// At the top level, each entry's id is stored in FileIdCache under "/" + its
					// getName() value. A later resolveId for a path below it then hits the cache instead
					// of pathResolver.
					for (SharedFolderMetadata link : client.sharing().listFolders().getEntries()) {
						if (filter != null) {
							if (!filter.accept(link.getName(), true, false)) {
								continue;
							}
						}
						buffer.add(new DropboxFile(tokens[0] + StorageConstants.recordSeparator +
								"-" + StorageConstants.recordSeparator +
								tokens[2] +
								StorageConstants.recordSeparator + "/" + link.getName(), true, 0L, 0L));
						// Ids are scoped by tokens[0] and tokens[2] joined by a tab, so two
						// accounts with folders of the same name do not share an entry.
						FileIdCache.putId(tokens[0] + "\t" + tokens[2], "/" + link.getName(), link.getSharedFolderId());
					}
					for (SharedFileMetadata link2 : client.sharing().listReceivedFiles().getEntries()) {
						DbxDownloader<SharedLinkMetadata> dl = client.sharing().getSharedLinkFile(link2.getPreviewUrl());
						FileLinkMetadata meta = (FileLinkMetadata) dl.getResult();
						// The downloader is closed right after its result is read. Only the
						// metadata is used here.
						dl.close();
						if (meta != null) {
							if (filter != null) {
								if (!filter.accept(meta.getName(), true, true)) {
									continue;
								}
							}
							buffer.add(new DropboxFile(tokens[0] + StorageConstants.recordSeparator +
									"-" + StorageConstants.recordSeparator +
									tokens[2] +
									StorageConstants.recordSeparator + "/" + meta.getName(), false,
									meta.getSize(), meta.getClientModified().getTime() / 1000 * 1000));
							// The cache key uses the received file's own name, while the child
							// record above uses the name from the link metadata.
							FileIdCache.putId(tokens[0] + "\t" + tokens[2], "/" + link2.getName(), link2.getPreviewUrl());
						}
					}
				} else if (tokens.length == 4) {
					// The search starts at index 1 to skip the leading slash. "/Team/docs" gives
					// ptr 5, the id of "/Team" and the inner path "/docs". "/Team" gives -1, so
					// the namespace root "" is listed.
					int ptr = tokens[3].indexOf('/', 1);
					String path = "";
					String id;
					if (ptr > 0) {
						path = tokens[3].substring(ptr);
						id = FileIdCache.resolveId(tokens[0] + "\t" + tokens[2], tokens[3].substring(0, ptr), pathResolver);
					} else {
						id = FileIdCache.resolveId(tokens[0] + "\t" + tokens[2], tokens[3], pathResolver);
					}
					if (id == null) {
						// An unresolved top-level name sets status to kindLink and returns without
						// adding entries.
						status = StorageConstants.kindLink;
						return;
					}
					// The path root is switched to the shared folder's namespace, so path is read
					// relative to that folder.
					DbxClientV2 vc = client.withPathRoot(PathRoot.namespaceId(id));
					ListFolderResult fileList = vc.files().listFolder(path);
					while (true) {
						List<Metadata> files = fileList.getEntries();
						for (Metadata file : files) {
							boolean isFile = file instanceof FileMetadata;
							if (filter != null) {
								if (!filter.accept(file.getName(), true, isFile)) {
									continue;
								}
							}
							if (!isFile) {
								buffer.add(new DropboxFile(tokens[0] + StorageConstants.recordSeparator +
										"-" + StorageConstants.recordSeparator +
										tokens[2] +
										StorageConstants.recordSeparator + tokens[3] +
										"/" + file.getName(), true, 0L, 0L));
								continue; // for
							}
							FileMetadata metadata = (FileMetadata) file;
							buffer.add(new DropboxFile(tokens[0] + StorageConstants.recordSeparator +
									"-" + StorageConstants.recordSeparator +
									tokens[2] +
									StorageConstants.recordSeparator + tokens[3] +
									"/" + file.getName(), false,
									metadata.getSize(), metadata.getClientModified().getTime() / 1000 * 1000));
						}
						if (!fileList.getHasMore()) {
							break;
						}
						fileList = vc.files().listFolderContinue(fileList.getCursor());
					}
				}
			}
		} catch (GetSharedLinkFileErrorException e)  {
			// Access denied is reported as flagSign|kindFolder. Every other link error is reported
			// as flagSign|kindLink.
			if (e.errorValue == GetSharedLinkFileError.SHARED_LINK_ACCESS_DENIED) {
				status = StorageConstants.flagSign | StorageConstants.kindFolder;
			} else {
				status = StorageConstants.flagSign | StorageConstants.kindLink;
			}
		} catch (Exception e) {
			status = StorageConstants.flagSign | StorageConstants.kindLink;
		}
		releaseClient();
	}

	private void listSharedLinks(final String[] tokens, final ArrayList<RemoteFile> buffer, final FileFilter2 filter) {
		try {
			synchronized (client) {
				String url = ActivityBinder.decodeUrl(tokens[0].substring(6));
				if (tokens.length < 4) {
					SharedLinkMetadata linkMetadata = client.sharing().getSharedLinkMetadata(url);
					if (linkMetadata instanceof FileLinkMetadata) {
						FileLinkMetadata fileLink = (FileLinkMetadata) linkMetadata;
						buffer.add(new DropboxFile(tokens[0] + StorageConstants.recordSeparator +
								"-" + StorageConstants.recordSeparator +
								tokens[2] +
								StorageConstants.recordSeparator + "/" + linkMetadata.getName(), false,
								fileLink.getSize(), fileLink.getClientModified().getTime() / 1000 * 1000));
					} else {
						buffer.add(new DropboxFile(tokens[0] + StorageConstants.recordSeparator +
								"-" + StorageConstants.recordSeparator +
								tokens[2] +
								StorageConstants.recordSeparator + "/" + linkMetadata.getName(), true, 0L, 0L));
					}
				} else if (tokens.length == 4) {
					int ptr = tokens[3].indexOf('/', 1);
					String fullPath = "";
					if (ptr > 0) {
						// "/Shared/sub" lists "/sub" inside the link. "/Shared" keeps fullPath as
						// "", the link's own root.
						fullPath = tokens[3].substring(ptr);
					}
					DbxUserListFolderBuilder listBuilder = client.files().listFolderBuilder(fullPath);
					listBuilder.withSharedLink(new SharedLink(url));
					ListFolderResult fileList = listBuilder.start();
					while (true) {
						List<Metadata> files = fileList.getEntries();
						for (Metadata file : files) {
							boolean isFile = file instanceof FileMetadata;
							if (filter != null) {
								if (!filter.accept(file.getName(), true, isFile)) {
									continue;
								}
							}
							if (!isFile) {
								buffer.add(new DropboxFile(tokens[0] + StorageConstants.recordSeparator +
										"-" + StorageConstants.recordSeparator +
										tokens[2] +
										StorageConstants.recordSeparator + tokens[3] +
										"/" + file.getName(), true, 0L, 0L));
								continue; // for
							}
							FileMetadata metadata = (FileMetadata) file;
							buffer.add(new DropboxFile(tokens[0] + StorageConstants.recordSeparator +
									"-" + StorageConstants.recordSeparator +
									tokens[2] +
									StorageConstants.recordSeparator + tokens[3] +
									"/" + file.getName(), false,
									metadata.getSize(), metadata.getClientModified().getTime() / 1000 * 1000));
						}
						if (!fileList.getHasMore()) {
							break;
						}
						fileList = client.files().listFolderContinue(fileList.getCursor());
					}
				}
			}
		} catch (SharedLinkErrorException e)  {
			// Access denied maps to flagSign|kindFolder, and any other link error to
			// flagSign|kindLink, as in listShared.
			if (e.errorValue == SharedLinkError.SHARED_LINK_ACCESS_DENIED) {
				status = StorageConstants.flagSign | StorageConstants.kindFolder;
			} else {
				status = StorageConstants.flagSign | StorageConstants.kindLink;
			}
		} catch (Exception e) {
			status = StorageConstants.flagSign | StorageConstants.kindLink;
		}
		releaseClient();
	}

	/**
	 * Dropping the reference makes the next connect() restore a client from the stored account
	 * entry.
	 */
	private void releaseClient() {
		client = null;
	}

	/**
	 * Returns true at once, with status flagSign, when a client is held. Otherwise it looks up the
	 * account from the third record field. No entry gives false with flagSign. A V2 entry is
	 * restored, with one retry; if both attempts fail it returns false and leaves status as it
	 * was. Any other entry sets kindArchive and returns false.
	 */
	boolean connect() {
		if ((client != null)) {
			status = StorageConstants.flagSign;
			return true;
		}
		String tokens[] = DropboxHelper.findEntry(path.split(StorageConstants.recordSeparator)[2]);
		if (tokens == null) {
			status = StorageConstants.flagSign;
			return false;
		}
		if (DropboxHelper.isV2Entry(tokens[1])) {
			client = DropboxHelper.restoreClient(tokens);
			boolean connected = (client != null);
			if (!connected) {
				// retry once
				client = DropboxHelper.restoreClient(tokens);
				connected = (client != null);
				if (!connected) {
					return connected;
				}
			}
			status = StorageConstants.flagSign;
			return connected;
		}
		status = StorageConstants.kindArchive;
		return false;
	}

	/**
	 * Deletes the entry on the server. Only a directory whose deleted metadata is FolderMetadata,
	 * or a file whose deleted metadata is FileMetadata, counts as deleted. Records with fewer than
	 * four fields or with flagLocked are never deleted.
	 */
	private boolean deleteRemote() {
		if (!connect()) {
			return false;
		}
		status = StorageConstants.flagSign;
		try {
			String tokens[] = path.split(StorageConstants.recordSeparator);
			if (tokens.length < 4) {
				return false;
			}
			if ((flags & StorageConstants.flagLocked) != 0) {
				return false;
			}
			DeleteResult deleteResult;
			// A shared entry can be deleted only below its top-level item. A path without a second
			// segment, such as "/Team", gives ptr -1 and returns false.
			if ((flags & StorageConstants.flagTemp) != 0) {
				int ptr = tokens[3].indexOf('/', 1);
				if (ptr <= 0) {
					return false;
				}
				String path = tokens[3].substring(ptr);
				String id = FileIdCache.resolveId(tokens[0] + "\t" + tokens[2], tokens[3].substring(0, ptr), pathResolver);
				if (id == null) {
					status = StorageConstants.kindLink;
					return false;
				}
				DbxClientV2 vc = client.withPathRoot(PathRoot.namespaceId(id));
				deleteResult = vc.files().deleteV2(path);
			} else {
				// For the user's own files the fourth field is the server path, with "." turned
				// into null.
				deleteResult = client.files().deleteV2(nullIfDot(tokens[3]));
			}
			if (deleteResult != null) {
				if (directory) {
					if (deleteResult.getMetadata() instanceof FolderMetadata) {
						return true;
					}
				} else {
					if (deleteResult.getMetadata() instanceof FileMetadata) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			status = StorageConstants.flagSign | StorageConstants.kindLink;
			return false;
		}
	}

	/**
	 * Fetches size and time for this record and sets loaded. A record without a path is treated as
	 * the account root directory. A flagLocked record asks the link for metadata, optionally for a
	 * path inside it. A flagTemp record resolves its top-level name to an id first. Other records
	 * use plain getMetadata. On success the client is released; the early returns and the catch
	 * blocks keep it.
	 */
	private void loadMetadata() {
		String tokens[] = path.split(StorageConstants.recordSeparator);
		if (!connect()) {
			return;
		}
		try {
			if (tokens.length < 4) {
				directory = true;
				lastModified = 0L;
				size = 0L;
			} else {
				synchronized (client) {
					String path = nullIfDot(tokens[3]);
					if ((flags & StorageConstants.flagLocked) != 0) {
						String url = ActivityBinder.decodeUrl(StorageRegistry.stripScheme(tokens[0]));
						DbxUserGetSharedLinkMetadataBuilder linkBuilder;
						int ptr = tokens[3].indexOf('/', 1);
						if (ptr > 0) {
							// The part after the first segment addresses an item inside the linked
							// folder. Without it the link's own target is described.
							linkBuilder = client.sharing().getSharedLinkMetadataBuilder(url);
							linkBuilder.withPath(tokens[3].substring(ptr));
						} else {
							linkBuilder = client.sharing().getSharedLinkMetadataBuilder(url);
						}
						SharedLinkMetadata linkMetadata = linkBuilder.start();
						if (linkMetadata instanceof FileLinkMetadata) {
							FileLinkMetadata fileLink = (FileLinkMetadata) linkMetadata;
							lastModified = fileLink.getClientModified().getTime() / 1000 * 1000;
							size = fileLink.getSize();
						} else {
							lastModified = 0L;
							size = 0L;
						}
					} else {
						Metadata metadata;
						if ((flags & StorageConstants.flagTemp) != 0) {
							int ptr = tokens[3].indexOf('/', 1);
							if (ptr <= 0) {
								// A top-level shared file resolves to the preview URL stored by
								// pathResolver or listShared, and that value is then used as a
								// shared link.
								String id = FileIdCache.resolveId(tokens[0] + "\t" + tokens[2], tokens[3], pathResolver);
								if (id == null) {
									status = StorageConstants.kindLink;
									loaded = false;
									return;
								}
								DbxUserGetSharedLinkMetadataBuilder linkBuilder = client.sharing().getSharedLinkMetadataBuilder(id);
								SharedLinkMetadata linkMetadata = linkBuilder.start();
								if (linkMetadata instanceof FileLinkMetadata) {
									FileLinkMetadata fileLink = (FileLinkMetadata) linkMetadata;
									lastModified = fileLink.getClientModified().getTime() / 1000 * 1000;
									size = fileLink.getSize();
									loaded = true;
								} else {
									// A top-level shared item whose link is not a file link is
									// reported as kindLink and stays unloaded.
									status = StorageConstants.kindLink;
									loaded = false;
								}
								return;
							}
							String path2 = tokens[3].substring(ptr);
							String id = FileIdCache.resolveId(tokens[0] + "\t" + tokens[2], tokens[3].substring(0, ptr), pathResolver);
							if (id == null) {
								status = StorageConstants.kindLink;
								loaded = false;
								return;
							}
							DbxClientV2 vc = client.withPathRoot(PathRoot.namespaceId(id));
							metadata = vc.files().getMetadata(path2);
						} else {
							metadata = client.files().getMetadata(path);
						}
						if (directory) {
							// The cast follows the directory flag. A server item of the other kind
							// throws ClassCastException, which the generic catch turns into
							// flagSign|kindLink.
							FolderMetadata folderMetadata = (FolderMetadata) metadata;
							if (folderMetadata != null) {
								lastModified = 0L;
								size = 0L;
							} else {
								// A null folder result sets kindFolder without flagSign. A null
								// file result sets flagSign|kindFolder.
								status = StorageConstants.kindFolder;
								lastModified = 0L;
								size = 0L;
							}
						} else {
							FileMetadata fileMetadata = (FileMetadata) metadata;
							if (fileMetadata != null) {
								lastModified = fileMetadata.getClientModified().getTime() / 1000 * 1000;
								size = fileMetadata.getSize();
							} else {
								status = StorageConstants.flagSign | StorageConstants.kindFolder;
								lastModified = 0L;
								size = 0L;
							}
						}
					}
				}
			}
			loaded = true;
			releaseClient();
		} catch (GetMetadataErrorException e) {
			lastModified = 0L;
			size = 0L ;
			status = StorageConstants.flagSign | StorageConstants.kindFolder;
			loaded = false;
		} catch (Exception e) {
			lastModified = 0L;
			size = 0L;
			status = StorageConstants.flagSign | StorageConstants.kindLink;
			loaded = false;
		}
	}

	@Override
	public String name() {
		String parts[] = path.split(StorageConstants.recordSeparator);
		if (parts.length < 4) {
			return "";
		}
		return parts[3].substring(parts[3].lastIndexOf('/') + 1);
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	private int parseFlags() {
		if (path.startsWith("dbx://")) {
			return StorageConstants.kindSecure;
		} else if (path.startsWith("db2://")) {
			return StorageConstants.kindSecure | StorageConstants.flagTemp;
		} else if (path.startsWith("db3://")) {
			return StorageConstants.kindSecure | StorageConstants.flagLocked;
		} else {
			return StorageConstants.kindSecure;
		}
	}

	/**
	 * Off the main looper the metadata is loaded inline. On it, a worker loads it and the caller
	 * waits at most timeoutSocket. If the wait runs out, false is returned while the worker keeps
	 * running and may fill the fields later.
	 */
	private boolean ensureLoaded() {
		if (!loaded) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				loadMetadata();
			} else {
				try {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							loadMetadata();
							boolean result = loaded;
						}
					});
					t.start();
					t.join(StorageConstants.timeoutSocket);
				} catch (Exception e) {
				}
			}
		}
		return loaded;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DropboxFile)) {
			return false;
		}
		return path.equals(((DropboxFile) obj).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public long size() {
		Long l = size;
		if (l != null) {
			return l.longValue();
		}
		ensureLoaded();
		l = size;
		if (l != null) {
			return l.longValue();
		}
		return 0L;
	}

	@Override
	public long getLastModified() {
		Long l = lastModified;
		if (l != null) {
			return l.longValue();
		}
		ensureLoaded();
		l = lastModified;
		if (l != null) {
			return l.longValue();
		}
		return 0L;
	}

	@Override
	public boolean isDirectory2() {
		return directory;
	}

	@Override
	public int type() {
		return flags;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setLastModified2(long l) {
		lastModified = l;
	}

	@Override
	public void setSize(long l) {
		size = l;
	}

	@Override
	public boolean delete() {
		final boolean result[] = new boolean[1];
		if (Looper.myLooper() != Looper.getMainLooper()) {
			result[0] = deleteRemote();
		} else {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						result[0] = deleteRemote();
					}
				});
				t.start();
				t.join(StorageConstants.timeoutSocket);
			} catch (Exception ie) {
			}
		}
		return result[0];
	}

	@Override
	public InputStream openStream(long offs, long size) {
		if (!connect()) {
			return null;
		}
		if (client == null) {
			return null;
		}
		status = StorageConstants.flagSign;
		String tokens[] = path.split(StorageConstants.recordSeparator);
		try {
			if ((flags & StorageConstants.flagTemp) != 0) {
				int ptr = tokens[3].indexOf('/', 1);
				if (ptr > 0) {
					String id = FileIdCache.resolveId(tokens[0] + "\t" + tokens[2], tokens[3].substring(0, ptr), pathResolver);
					if (id == null) {
						status = StorageConstants.kindLink;
						return null;
					}
					if (offs >= 0 && size > 0) {
						DbxClientV2 vc = client.withPathRoot(PathRoot.namespaceId(id));
						DbxDownloadStyleBuilder<FileMetadata> downloadBuilder = vc.files().downloadBuilder(tokens[3].substring(ptr));
						downloadBuilder.range(offs, size);
						return downloadBuilder.start().getInputStream();
					}
					DbxClientV2 vc = client.withPathRoot(PathRoot.namespaceId(id));
					return vc.files().download(tokens[3].substring(ptr)).getInputStream();
				}
				String id = FileIdCache.resolveId(tokens[0] + "\t" + tokens[2], tokens[3], pathResolver);
				if (id == null) {
					status = StorageConstants.kindLink;
					return null;
				}
				// A top-level shared file is downloaded through its preview URL as a shared link.
				GetSharedLinkFileBuilder linkDld = client.sharing().getSharedLinkFileBuilder(id);
				if (offs >= 0 && size > 0) {
					linkDld.range(offs, size);
					return linkDld.start().getInputStream();
				}
				return linkDld.start().getInputStream();
			}
			if ((flags & StorageConstants.flagLocked) != 0) {
				String url = ActivityBinder.decodeUrl(StorageRegistry.stripScheme(tokens[0]));
				GetSharedLinkFileBuilder linkDld;
				int ptr = tokens[3].indexOf('/', 1);
				if (ptr > 0) {
					linkDld = client.sharing().getSharedLinkFileBuilder(url);
					linkDld.withPath(tokens[3].substring(ptr));
				} else {
					linkDld = client.sharing().getSharedLinkFileBuilder(url);
				}
				if (offs >= 0 && size > 0) {
					linkDld.range(offs, size);
					return linkDld.start().getInputStream();
				}
				return linkDld.start().getInputStream();
			}
			if (offs >= 0 && size > 0) {
				DbxDownloadStyleBuilder<FileMetadata> downloadBuilder = client.files().downloadBuilder(nullIfDot(tokens[3]));
				downloadBuilder.range(offs, size);
				return downloadBuilder.start().getInputStream();
			}
			return client.files().download(nullIfDot(tokens[3])).getInputStream();
		} catch (Exception e) {
			status = StorageConstants.flagSign | StorageConstants.kindLink;
		}
		return null;
	}

	@Override
	public boolean releaseStream(InputStream is) {
		return true;
	}

	@Override
	public List<RemoteFile> listFiles2(final FileFilter2 filter) {
		final ListingBuffer buffer = new ListingBuffer();
		final String[] tokens = path.split(StorageConstants.recordSeparator);
		// This follows the same threading rule as ensureLoaded. Off the main looper the listing
		// runs inline. On it, a worker fills buffer, and a copy of what buffer holds when the
		// timeoutSocket wait ends is returned.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			if (!connect()) {
				return buffer;
			}
			status = StorageConstants.flagSign;
			// flagTemp is tested first. parseFlags never sets both flags, so the order matters
			// only for flags set some other way.
			if ((flags & StorageConstants.flagTemp) != 0) {
				listShared(tokens, buffer, filter);
			} else if ((flags & StorageConstants.flagLocked) != 0) {
				listSharedLinks(tokens, buffer, filter);
			} else {
				listFiles(tokens, buffer, filter);
			}
		} else {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						if (!connect()) {
							return;
						}
						status = StorageConstants.flagSign;
						if ((flags & StorageConstants.flagTemp) != 0) {
							listShared(tokens, buffer, filter);
						} else if ((flags & StorageConstants.flagLocked) != 0) {
							listSharedLinks(tokens, buffer, filter);
						} else {
							listFiles(tokens, buffer, filter);
						}
					}
				});
				t.start();
				t.join(StorageConstants.timeoutSocket);
			} catch (InterruptedException e) {
			}
			// The copy is taken because the worker may still be appending to buffer after the wait
			// ends.
			return buffer.copy();
		}
		return buffer;
	}

	@Override
	public RemoteFile getParent2() {
		String parts[] = path.split(StorageConstants.recordSeparator);
		if (parts.length < 4) {
			return this;
		}
		int idx = parts[3].lastIndexOf('/');
		if (idx == 0) {
			return new DropboxFile(parts[0] + StorageConstants.recordSeparator +
					parts[1] + StorageConstants.recordSeparator +
					parts[2], true);
		}
		return new DropboxFile(parts[0] + StorageConstants.recordSeparator +
				"-" + StorageConstants.recordSeparator +
				parts[2] + StorageConstants.recordSeparator + parts[3].substring(0, idx), true);
	}

	@Override
	public String getMimeType() {
		String tokens[] = path.split(StorageConstants.recordSeparator);
		if (flags ==  StorageConstants.kindSecure) {
			return tokens[2];
		}
		if (!connect()) {
			return null;
		}
		if ((flags & StorageConstants.flagTemp) != 0) {
			String id;
			int ptr = tokens[3].indexOf('/', 1);
			if (ptr > 0) {
				id = FileIdCache.resolveId(tokens[0] + "\t" + tokens[2], tokens[3].substring(0, ptr), pathResolver);
			} else {
				id = FileIdCache.resolveId(tokens[0] + "\t" + tokens[2], tokens[3], pathResolver);
			}
			if (id == null) {
				status = StorageConstants.kindLink;
				return null;
			}
			try {
				if (directory || ptr > 0) {
					List<UserMembershipInfo> members = client.sharing().listFolderMembers(id).getUsers();
					StringBuilder buffer = new StringBuilder();
					for (UserMembershipInfo member : members) {
						if (member.getAccessType() == AccessLevel.OWNER) {
							buffer.append('\n');
							buffer.append(member.getUser().getDisplayName());
							buffer.append('(');
							buffer.append(member.getUser().getEmail());
							buffer.append(')');
						}
					}
					if (buffer.length() > 0) {
						// Each owner is written with a leading newline, so substring(1) drops only
						// the first one.
						return buffer.substring(1);
					}
				} else {
					SharedLinkMetadata linkMd = client.sharing().getSharedLinkMetadata(id);
					if (linkMd != null) {
						List<UserFileMembershipInfo> members = client.sharing().listFileMembers(linkMd.getId()).getUsers();
						StringBuilder buffer = new StringBuilder();
						for (UserFileMembershipInfo member : members) {
							if (member.getAccessType() == AccessLevel.OWNER) {
								buffer.append('\n');
								buffer.append(member.getUser().getDisplayName());
								buffer.append('(');
								buffer.append(member.getUser().getEmail());
								buffer.append(')');
							}
						}
						if (buffer.length() > 0) {
							return buffer.substring(1);
						}
					}
				}
			} catch (Exception e) {
			}
		} else if ((flags & StorageConstants.flagLocked) != 0) {
		}
		return null;
	}

	@Override
	public File toLocalFile(Context context) {
		String tokens[] = path.split(StorageConstants.recordSeparator);
		tokens[1] = "-";
		return StorageRegistry.getLocalFile(context, tokens);
	}

	@Override
	public void close() {
		releaseClient();
	}
}
