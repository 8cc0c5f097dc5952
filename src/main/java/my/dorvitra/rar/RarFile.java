/*
 * Opens a RAR archive with junrar and indexes its headers by slash-separated name in a
 * LinkedHashMap, so getEntries keeps archive order while extract and getBytes find an entry by
 * name. A RarException from junrar is always rethrown as an IOException. extract and getBytes are
 * synchronized because both read through the one shared Archive, and close releases that Archive.
 */
package my.dorvitra.rar;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A RAR archive (RAR 1.5 to 4) read through junrar. The entries are listed once, when it opens;
 * entries are found again by name.
 */
public class RarFile {
    private final Archive archive;
    /**
     * Keyed by RarEntry.getName; if two headers share a name, the later one replaces the earlier
     * but keeps the earlier one's place in the order.
     */
    private final Map<String, RarEntry> entries = new LinkedHashMap<String, RarEntry>();

    public RarFile(String path) throws IOException {
        try {
            archive = new Archive(new File(path));
        } catch (RarException e) {
            throw new IOException(e);
        }
        for (FileHeader header : archive.getFileHeaders()) {
            RarEntry entry = new RarEntry(header);
            entries.put(entry.getName(), entry);
        }
    }

    /**
     * All entries in archive order; the argument is not used.
     */
    public List<RarEntry> getEntries(Object filter) {
        // A fresh list on each call, so callers can change it without touching the index.
        return new ArrayList<RarEntry>(entries.values());
    }

    private RarEntry find(String name) throws IOException {
        RarEntry entry = entries.get(name);
        // An unknown name fails as an IOException rather than giving null.
        if (entry == null)
            throw new IOException("no entry " + name);
        return entry;
    }

    /**
     * Writes the entry to dst; the last argument is not used.
     */
    public synchronized void extract(String name, File dst, Object callback) throws IOException {
        RarEntry entry = find(name);
        OutputStream out = new FileOutputStream(dst);
        try {
            archive.extractFile(entry.header, out);
        } catch (RarException e) {
            throw new IOException(e);
        } finally {
            // Closed even when extraction fails, so dst may be left partly written.
            out.close();
        }
    }

    /**
     * Reads the entry into the start of buffer, at most buffer.length bytes.
     */
    public synchronized void getBytes(String name, byte[] buffer) throws IOException {
        RarEntry entry = find(name);
        InputStream in = archive.getInputStream(entry.header);
        try {
            int done = 0;
            while (done < buffer.length) {
                int read = in.read(buffer, done, buffer.length - done);
                // A negative count means the entry ended first; the rest of buffer is left as it
                // was.
                if (read < 0)
                    break;
                done += read;
            }
        } finally {
            in.close();
        }
    }

    public void close() throws IOException {
        archive.close();
    }
}
