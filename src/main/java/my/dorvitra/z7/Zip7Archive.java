/*
 * Lists an archive's entries and extracts chosen entries through native calls in the loaded
 * library, then serves the extracted files from disk. The constructor lists the entries once.
 * extractAll writes the entries that still need extracting into a directory, by default the
 * per-archive cache directory. getFile and extractMem then find those files by the cache path
 * AppUtils computes from the archive path and entry name.
 */
package my.dorvitra.z7;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.dialog.AppUtils;
import my.dialog.FileHandle;

public class Zip7Archive implements FileHandle {

    static {System.loadLibrary("dorvitra_mod2");}

    private String _file;
    /**
     * Stays an empty list when the native listing returns null; otherwise it becomes a fixed-size
     * view over the returned array.
     */
    private List<Zip7Entry> _list = new ArrayList<Zip7Entry>();

    private native Zip7Entry[] list7z(String file);
    private native void extractAll(String src, String dst, Zip7Callback callback, int[] entries);

    /**
     * Throws an unchecked exception with no message when the file is missing or unreadable, before
     * any native call is made.
     */
    public Zip7Archive(File file) {
        _file = file.getAbsolutePath();
        if(!file.exists()||!file.canRead())
            throw new RuntimeException();
        Zip7Entry[] list = list7z(_file);
        if(list != null)
            _list = Arrays.asList(list);
    }

    @Override
    public String getFile() {
        return _file;
    }

    public List<Zip7Entry> getList() {
        return _list;
    }

    public void extractAll(Context context, List<Zip7Entry> entries, Zip7Callback callback) {
        File file = AppUtils.getCacheDirFor(_file, context);
        // Creates the cache directory first so the destination already exists for the native
        // extraction.
        if(!file.exists()) file.mkdirs();
        extractAll(file.getAbsolutePath(), entries, callback);
    }

    /**
     * Only entries whose sanitized file is unreadable or has a different size are passed to the
     * native call, by archive index. For example, with three entries where the second is already
     * present at full size, indices becomes [index0, index2] and is trimmed to length 2.
     */
    public void extractAll(String dstDirPath, List<Zip7Entry> entries, Zip7Callback callback) {
        // handle and filter out mismatched entries
        int length = entries.size();
        int[] indices = new int[length];
        Zip7Entry entry; File extractedFile;
        int pendingCount = 0;
        for(int i=0; i<length; i++) {
            entry = entries.get(i);
            extractedFile = new File(dstDirPath, AppUtils.sanitizeFileName(entry.getName()));
            if(extractedFile.canRead() && extractedFile.length() == entry.getSize())
                continue;
            indices[pendingCount] = entry.getIndex();
            pendingCount++;
        }
        if(pendingCount > 0) // skip extraction if pendingCount == 0
            extractAll(_file, dstDirPath, callback, Arrays.copyOf(indices, pendingCount));
    }

    /**
     * Extracts nothing itself: it copies an already cached file into outbuf. It returns the byte
     * count, or 0 when the file exceeds the buffer or cannot be read; a missing file also ends as
     * 0.
     */
    public int extractMem(Zip7Entry entry, byte[] outbuf, Context context) {
        File extracted = AppUtils.getCacheFileFor(_file, entry.getName(), context);
        int length = (int)extracted.length();
        if(length > outbuf.length) return 0; // file too big
        int amount = 0;
        try {
            FileInputStream fis = new FileInputStream(extracted);
            AppUtils.readFully(fis, outbuf, 0, length);
            fis.close();
            amount = length;
        } catch (Exception e) {
            return 0;
        }
        return amount;
    }

    public File getFile(Zip7Entry entry, Context context) {
        return AppUtils.getCacheFileFor(_file, entry.getName(), context);
    }


    /**
     * Only the path and entry list are held on the Java side, so nothing is released here.
     */
    @Override
    public void close() {}
}
