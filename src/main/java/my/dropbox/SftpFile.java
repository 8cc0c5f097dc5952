/*
 * Represents a file or directory on an SFTP server and does all remote work through JSch. Each one
 * is addressed by a record of fields joined with StorageConstants.recordSeparator, whose field 5
 * is the remote path. Every network operation first calls ensureConnected to open a session and
 * sftp channel on demand, then does one action, and then either disconnects or leaves the channel
 * open until close. Calls made on the Android main thread run on a worker thread that is joined
 * with StorageConstants.timeoutSocket as the limit. Size and modification time are cached and
 * fetched with stat only when missing, and status records the outcome of the last operation as
 * StorageConstants codes.
 */
package my.dropbox;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import my.dialog.StorageRegistry;

import neo.maruglobal.R;

public class SftpFile implements RemoteFile {
    /**
     * One JSch instance is shared by all objects. The static block makes host key fingerprints
     * come out as MD5, and getServerInfo labels its output that way.
     */
    static JSch sshClient = new JSch();
    static { JSch.setConfig("FingerprintHash", "md5"); }
    /**
     * connect adds every session it opens to this list and disconnect removes it, so disconnectAll
     * can close the ones still open.
     */
    static Vector<Session> sessions = new Vector<Session>();

    private Session session;
    private ChannelSftp sftpChannel;
    /**
     * Outcome code of the last operation: flagBuffered while connecting, flagSign once a step
     * succeeds, and other codes set or ORed in on failure.
     */
    int status = StorageConstants.flagBuffered;

    String url;
    Long cachedSize;
    Long cachedModified;

    /**
     * Time of the last connect or access, which refreshIfStale compares against
     * SystemClock.uptimeMillis.
     */
    long lastAccess;
    Boolean dirFlag;
    /**
     * True once size and time are known. The two-argument constructor leaves it false, so the
     * first size or time query fetches them.
     */
    boolean infoValid;
    /**
     * Used for entries whose metadata is already known: status 0 and infoValid true mean no stat
     * is needed.
     */
    public SftpFile(String url, long fileSize, long lastUpdate) {
        this.url = url;
        this.cachedSize = fileSize;
        this.cachedModified = lastUpdate;
        this.lastAccess = System.currentTimeMillis();
        this.dirFlag = false;
        this.infoValid = true;
        this.status =0;
    }
    /**
     * Leaves size and time null, so size() and getLastModified() stat the server on first use.
     */
    public SftpFile(String url, boolean isDir) {
        this.url = url;
        this.dirFlag = isDir;
    }

    public SftpFile(String url, boolean isDir, long fileSize, long lastUpdate) {
        this.url = url;
        this.dirFlag = isDir;
        this.cachedModified = lastUpdate;
        this.cachedSize = fileSize;
        this.infoValid = true;
        this.status = 0;
    }

    private String remotePath(String path) {
        // paths are used as they are
		return path;
    }

    /**
     * Deletes the contents of d depth first and then d itself. Plain entries are removed with rm.
     * Each subdirectory is first tried with rmdir, which succeeds only when it is empty, and on
     * any failure it is emptied by recursion. "." and ".." are skipped so the walk never climbs to
     * the parent or loops on itself.
     */
    private static void deleteRecursive(ChannelSftp session, String d) throws SftpException {
        Vector<ChannelSftp.LsEntry> list = session.ls(d);
        for (ChannelSftp.LsEntry entry : list) {
            if (!entry.getAttrs().isDir()) {
                session.rm(d+"/"+entry.getFilename());
            } else {
                if (".".equals(entry.getFilename()) || "..".equals(entry.getFilename())) {
                    continue; // skip special directories
                }
                try {
                    session.rmdir(d+"/"+entry.getFilename()); // delete *if empty*
                } catch (Exception e2) {
                    deleteRecursive(session, d+"/"+entry.getFilename()); // recursive delete
                }
            }
        }
        session.rmdir(d); // delete suitably-emptied directory
    }
    private void listChildren(final ArrayList<RemoteFile> collected, FileFilter2 filter) {
        // Field 5 is the directory to list, and the other fields are copied into each child's
        // record.
        String [] remote = url.split(StorageConstants.recordSeparator);

        if(!ensureConnected()) return;
        try {
            String dir;
            status = StorageConstants.flagSign;
            ArrayList<RemoteFile> _collected = collected;
            // ls() may return null
            List<ChannelSftp.LsEntry> objs =  sftpChannel.ls(remotePath(remote[5]));
            // A null or empty listing is checked with stat. If the path does not exist, status
            // becomes kindFolder; an existing empty directory leaves status at flagSign.
            if(objs == null|| objs.size()==0) {
                try {
                    sftpChannel.stat(remote[5]);
                    // exists
                } catch(SftpException ignored) {
                    status = StorageConstants.kindFolder;
                }
            } else {
                for (ChannelSftp.LsEntry lsEntry : objs) {
                    String nm = lsEntry.getFilename();
                    if (".".equals(nm) || "..".equals(nm)) continue;
                    SftpATTRS attrs = lsEntry.getAttrs();
                    boolean isDir = attrs.isDir();
                    // The filter receives the name, the constant true and whether the entry is not
                    // a directory.
                    if (filter != null && !filter.accept(nm, true, !isDir)) continue;

                    // Joins without doubling the slash: "/" plus "a" gives "/a", and "/home" plus
                    // "a" gives "/home/a".
                    if (remote[5].endsWith("/")) dir = remote[5] + nm;
                    else dir = remote[5] + "/" + nm;

                    // Each child record keeps fields 0, 1, 3 and 4, writes "-" into field 2 and
                    // puts the child path in field 5. Size and time come from the listing, with
                    // mtime seconds scaled to milliseconds, so children need no later stat.
                    _collected.add(new SftpFile(remote[0] + StorageConstants.recordSeparator + remote[1] + StorageConstants.recordSeparator + '-'
                                + StorageConstants.recordSeparator + remote[3] + StorageConstants.recordSeparator + remote[4] + StorageConstants.recordSeparator + dir,
                            isDir, attrs.getSize(), attrs.getMTime() * 1000L /*MTime is sec */));
                }
            }

        } catch(Exception e) {
            // Any failure during listing sets flagSign with kindLink. Entries added before the
            // failure stay in the list.
            status = StorageConstants.flagSign | StorageConstants.kindLink;
        }
        // Runs after both success and failure, so each listing opens and closes its own
        // connection.
        disconnect();
    }

    private boolean connect(boolean bFull) {
        // With bFull the object's own record is parsed. Otherwise the record comes from
        // StorageRegistry.lookupEntry, and a null result means no connection is attempted.
        String url= bFull ? this.url : StorageRegistry.lookupEntry(this.url);
        if (!bFull && url == null) return false;
        ConnectionUrl conn = ConnectionUrl.parse(url);
        status = StorageConstants.flagBuffered;
        try {
            // An already connected channel is kept as is. A live session without a channel only
            // gets a new channel opened on it.
            if (sftpChannel == null || !sftpChannel.isConnected()) {
                // reuse connection
                if (session == null || !session.isConnected()) {
                    Session newSession = sshClient.getSession(conn.user, conn.host, conn.port);
                    newSession.setPassword(conn.password);
                    Properties config = new Properties();
                    config.put("StrictHostKeyChecking", "no");
                    newSession.setConfig(config);
                    // Connecting waits at most 3000 ms, while the 30000 ms timeout set next
                    // applies to later socket reads.
                    newSession.connect(3000);
                    newSession.setTimeout(30000);
                    session = newSession;
                    sessions.add(newSession);
                }
                sftpChannel = (ChannelSftp) session.openChannel("sftp");
                sftpChannel.connect();
            }
            this.lastAccess = SystemClock.uptimeMillis();
            this.status = StorageConstants.flagSign;
        }
        catch (JSchException e) {
            // A JSchException whose message contains "Auth fail" sets errorAnonymous, and other
            // connect errors set kindHidden. In both cases the session is closed and false is
            // returned.
            if(e.getMessage().indexOf("Auth fail")>=0) status = StorageConstants.errorAnonymous;
            else status = StorageConstants.kindHidden;

            try {
                if(session !=null) session.disconnect();
            } catch(Exception ignored){}
            return false;
        }
        catch(Exception e) {
            status = StorageConstants.kindHidden;
            try {
                if(session !=null) session.disconnect();
            } catch(Exception ignored){}
            return false;
        }
        return true;
    }
    /**
     * Closes the channel before its session and clears both fields, so the next ensureConnected
     * opens a fresh connection. The session is also removed from the shared list.
     */
    private void disconnect() {
        if(sftpChannel != null) {
            try { sftpChannel.disconnect(); }
            catch(Exception ignored) {}
            sftpChannel = null;
        }
        if(session !=null) {
            try { session.disconnect(); }
            catch(Exception ignored) {}
            sessions.remove(session);
            session = null;
        }
    }
    /**
     * Closes every tracked session. An exception from one session ends the loop, but the list is
     * cleared either way.
     */
    public static void disconnectAll() {
        try {
            for(Session s : sessions) {
                s.disconnect();
            }
        } catch(Exception ignored) {
        }
        sessions.clear();
    }

    /**
     * Removes the file with rm, or the whole tree through deleteRecursive when dirFlag is set. An
     * SftpException from either call is caught inside, so only other failures reach the outer
     * handler and return false. The connection stays open afterwards.
     */
    private boolean deleteRemote() {
        if(!ensureConnected()) return false;
        status = StorageConstants.flagSign;
        try {
            String [] remote = url.split(StorageConstants.recordSeparator);
            try{
                if (this.dirFlag) {
                    deleteRecursive(sftpChannel, remotePath(remote[5]));
                } else {
                    sftpChannel.rm(remotePath(remote[5]));
                }
            } catch (SftpException e0) {
            }
        } catch(Exception x2) {
            status = StorageConstants.flagSign | StorageConstants.kindLink;// something wrong.
            return false;
        }
        return true;
    }

    /**
     * Stats the path in field 5 and stores its time, converted from seconds to milliseconds, and
     * its size, which is forced to 0 for directories. Only the success path disconnects.
     */
    private void refreshInfo() {
        String [] remote = url.split(StorageConstants.recordSeparator);
        if(!ensureConnected()) return;
        try {
            SftpATTRS attrs;
            String path = remotePath(remote[5]);
            attrs = sftpChannel.stat(path);
            if (path != null) {
                this.cachedModified = attrs.getMTime() * 1000L;// sec unit to ms unit
                this.cachedSize  = dirFlag? 0L : attrs.getSize();
            } else {
                this.status = StorageConstants.kindFolder;
                this.cachedModified = 0L;
                this.cachedSize = 0L;
            }
            this.infoValid = true;

            disconnect();
        } catch (SftpException x) {
            // SFTP status id 2 is the standard no-such-file code and is recorded as kindFolder,
            // while other SFTP errors give kindLink. Size and time fall back to 0.
            this.status = StorageConstants.flagSign | (2 == x.id ? StorageConstants.kindFolder : StorageConstants.kindLink);
            this.infoValid = false;
            this.cachedModified = 0L;
            this.cachedSize= 0L;
        }
        catch (Exception x) {
            this.cachedModified = 0L;
            this.cachedSize = 0L;

            this.status = StorageConstants.flagSign | StorageConstants.kindLink;
            this.infoValid = false;
        }
    }

    private boolean refreshIfStale() {
        // Refreshes when the data was never valid or when more than 118 ms have passed since
        // lastAccess.
        if(this.infoValid == false ||
                SystemClock.uptimeMillis() - this.lastAccess > 118L) {
            // On the main thread a worker runs refreshInfo and the caller waits at most
            // timeoutSocket. It then returns infoValid as it stands at that moment.
            if(Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    final Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            refreshInfo();
                        }
                    });
                    th.start();
                    th.join(StorageConstants.timeoutSocket);

                } catch(Exception x) {
                }
            } else refreshInfo();
        }
        return infoValid;
    }

    @Override
    public File toLocalFile(Context context) {
        // split returns a new array, so overwriting field 2 with "-" leaves url itself unchanged.
        String [] prefix = this.url.split(StorageConstants.recordSeparator);
        prefix[2] = "-";

        return StorageRegistry.getLocalFile(context, prefix);
    }
    @Override
    public InputStream openStream(long offset, long size) {
        this.lastAccess = SystemClock.uptimeMillis();
        if(!ensureConnected())
            return null;
        if (session == null) return null;
         try {
             status = StorageConstants.flagSign;
             // A non-positive offset or size reads the whole file. Otherwise reading starts offset
             // bytes in and runs to the end, because size is not passed on.
             if(offset <= 0 || size <= 0) {
                 return sftpChannel.get(remotePath(this.url.split(StorageConstants.recordSeparator)[5]));
             } else {
                 return sftpChannel.get(remotePath(this.url.split(StorageConstants.recordSeparator)[5]),null, offset);
             }
         } catch(SftpException x) {
             // Id 2, the no-such-file code, maps to kindFolder, the same as in refreshInfo.
             this.status = StorageConstants.flagSign | (x.id == 2 ? StorageConstants.kindFolder : StorageConstants.kindLink);
         }
         catch(Exception x) {
            this.status = StorageConstants.flagSign | StorageConstants.kindLink;
        }
        return null;
    }

    @Override
    public boolean releaseStream(InputStream inputStream) {
        // Does nothing and always reports success.
        return true;
    }


    @Override
    public String getMimeType() {
        return null;
    }



    @Override
    public boolean equals(Object obj) {

        if(obj == null) return false;
        if(!(obj instanceof SftpFile)) return false;
        // Equality and hashCode both use the full record string, so a child record with "-" in
        // field 2 differs from one for the same path that carries a password.
        return (this.url.equals(((SftpFile)obj).url));
    }

    @Override
    public int hashCode() {
        return this.url.hashCode();
    }

    @Override
    public String name() {
        String [] _url = url.split(StorageConstants.recordSeparator);
        // "/" names the root and yields "". Otherwise the text after the last '/' is returned, so
        // "/a/b.txt" gives "b.txt".
        if(_url[5].equals("/")) return "";
        return _url[5].substring(_url[5].lastIndexOf('/') + 1);
    }

    @Override
    public boolean isDirectory2() {
        return this.dirFlag;
    }

    @Override
    public String getAbsolutePath() {
        return url;
    }
    @Override
    public List<RemoteFile> listFiles2(FileFilter2 filter) {
        // From the main thread the listing runs on a worker that is joined for at most
        // timeoutSocket. The returned copy holds whatever entries were collected by then.
        final ListingBuffer list = new ListingBuffer();
        this.lastAccess = SystemClock.uptimeMillis();
        if(Looper.myLooper() == Looper.getMainLooper()) {
            try {
                final Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listChildren(list, filter);
                    }
                });
                th.start();
                th.join(StorageConstants.timeoutSocket);
            } catch(InterruptedException x) {
            }
        } else {
            listChildren(list, filter);
        }
        return list.copy();
    }

    @Override
    public long getLastModified() {
        // Works cache-first like size(): any stored time, including the 0 written after a failed
        // stat, is returned without contacting the server.
        if (this.cachedModified != null) {
            return this.cachedModified;
        }
        refreshIfStale();
        return (this.cachedModified != null)? this.cachedModified : 0L;
    }

    @Override
    public RemoteFile getParent2() {
        String [] _url = url.split(StorageConstants.recordSeparator);
        // The root returns itself, so walking up always stops at "/".
        if(_url[5].equals("/")) return this;
        String parent = _url[5];
        // A last slash at index 0 means the parent is the root: "/a" gives "/", and "/a/b" gives
        // "/a". The parent is built as a directory with unknown size and time.
        parent = parent.lastIndexOf('/') == 0 ? "/" : _url[5].substring(0, parent.lastIndexOf('/'));
        return new SftpFile(_url[0] + StorageConstants.recordSeparator + _url[1] + StorageConstants.recordSeparator + _url[2]
                + StorageConstants.recordSeparator + _url[3] + StorageConstants.recordSeparator + _url[4] + StorageConstants.recordSeparator +  parent,
                true);
    }

    @Override
    public boolean delete() {
        this.lastAccess = SystemClock.uptimeMillis();
        // The one-element array lets the worker thread hand back its result. If the join times out
        // first, the result stays false.
        final boolean[] result = new boolean[1];
        if(Looper.myLooper() == Looper.getMainLooper()) {
            try {
                final Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        result[0] = deleteRemote();
                    }
                });
                th.start();
                th.join(StorageConstants.timeoutSocket);
            }
            catch(Exception x) {}
        } else result[0] = deleteRemote();
        return result[0];
    }

    @Override
    public void setSize(long size) {
        this.cachedSize = size;
    }

    @Override
    public long size() {
        // A cached size, including one set through setSize, is returned without contacting the
        // server. refreshIfStale runs only when no size is cached.
        if (this.cachedSize != null) return this.cachedSize;
        refreshIfStale();
        return (this.cachedSize != null)? this.cachedSize : 0L;
    }

    @Override
    public int getStatus() {
        return this.status;
    }

    @Override
    public void setLastModified2(long when) {
        this.cachedModified = when;
    }

    @Override
    public int type() {
        // Always reports the same kind that ConnectionUrl.parse assigns to ssh URLs.
        return StorageConstants.kindCloud;
    }

    @Override
    public void close() {
        disconnect();
    }

    boolean ensureConnected() {
        return connectWithMessage(null, null);
    }
    boolean connectWithMessage(final TextView msg, final Activity activity) {
        // A channel that is already connected is reused without any reconnect.
        boolean fConnectedOrTimedout = (this.sftpChannel != null ? this.sftpChannel.isConnected() : false);
        if(fConnectedOrTimedout == false) {
            // A non-null msg selects the object's own record, and null selects the registry
            // lookup. After a failed attempt, R.string.connecting2 is shown on the UI thread when
            // both a view and an activity are given. Then it retries once with the same choice.
            boolean b = connect(msg != null);
            if(!b) {
                if(msg != null && activity != null) {
                    // show a message before retrying
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            msg.setText(R.string.connecting2);
                        }
                    });
                }
                // retry once
                b = this.connect(msg != null);
            }
            return b;
        }
        else return true;
    }

    String getServerInfo() {
        // Returns the server version and the MD5 fingerprint of the host key. It needs a session
        // from an earlier connect, and disconnect clears that session.
        if(session == null) return null ;
        try {
            return session.getServerVersion() + "\n" + "md5: " + session.getHostKey().getFingerPrint(sshClient);
        }
        catch(Exception x) {
            return null;
        }

    }

    /**
     * Lists "/" on the current connection and leaves that connection open. Any error gives null.
     */
    List<ChannelSftp.LsEntry> listRootEntries() {
        if(!ensureConnected()) return null;
        try {
            Vector<ChannelSftp.LsEntry> objs =  sftpChannel.ls("/");
            return objs;
        } catch(Throwable x) {
        }
        return null;
    }
}
