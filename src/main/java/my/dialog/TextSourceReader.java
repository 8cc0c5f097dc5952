/*
 * Wraps one text source as an ArchiveEntrySource that is read line by line instead of by entries.
 * selectEntry fixes the charset: a non-null name is used as given, while null runs detection,
 * which also records how many leading bytes to skip and keeps the bytes that readBytes returns.
 * init then reopens the source, skips those bytes and builds a reader in that charset. readLine
 * hands out lines until the end, where it closes itself, and the entry and page methods return
 * fixed values.
 */
package my.dialog;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.List;

import text.charset.detect.DetectResult;

/**
 * 라인읽기를 지원하는 순수 텍스트 입력 스트림.
 */
public class TextSourceReader implements ArchiveEntrySource {
    private BufferedReader reader;
    /**
     * -1 when the locale charset is used because detection failed or was rejected, 0 when the
     * detected charset is used, 1 when the charset was set by name in selectEntry; getPosition
     * reports it.
     */
    private int state;
    private String charset;
    ArchiveEntrySource.EntryStream source;
    /**
     * Lines returned since the last init; getIndex reports it minus one, so -1 before the first
     * line.
     */
    int lineNumber;
    /**
     * Bytes skipped at the start of the stream in init; only a successful detection sets it.
     */
    private int startOffset=0;
    InputStream stream;
    byte [] data;
    public TextSourceReader(ArchiveEntrySource.EntryStream source) {
        this.source=source;
        source.length();
    }
    private void detectEncoding(){
        try {
            InputStream stream = source.get();
            if(stream==null) {
                state = -1;
                charset = AppUtils.getCharsetForLocale();
            }
            else {
                DetectResult result=TextFileSource.detectEncoding(stream);
                charset = result.getCharset();
                // A detected name is kept only if TextViewView.charsetNames lists it; otherwise
                // the locale charset replaces it.
                if (charset == null || !TextViewView.charsetNames.contains(charset)) {
                    state = -1;
                    charset = AppUtils.getCharsetForLocale();
                } else {
                    state = 0;
                    startOffset=result.getSkipLength();
                }
                // Set in both branches, so readBytes returns the detector's bytes even when its
                // charset was rejected.
                data=result.getBytes();
            }
        } catch (IOException e) {
            state=-1;
            charset=AppUtils.getCharsetForLocale();
        }
    }

    @Override
    public float computeScale(float current) {
        return current;
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(source.getUri());
    }

    @Override
    public boolean hasEntry(String file) {
        return false;
    }

    @Override
    public List<String> listEntries() {
        return null;
    }

    @Override
    public void selectEntry(String entryName) {
        if(entryName!=null){
            charset=entryName;
            state=1;
        }
        else detectEncoding();
    }

    @Override
    public String getCurrentPath() {
        return null;
    }

    @Override
    public boolean containsEntry(String file) {
        return true;
    }

    @Override
    public void close(){
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            reader = null;
            // The cached stream's buffer goes into BitmapLoader.softRefs behind a soft reference,
            // so it can still be reclaimed under memory pressure.
            if(stream instanceof CachedByteStream)
                BitmapLoader.softRefs.add(new SoftReference<byte[]>(((CachedByteStream) stream).getBuffer()));
            stream=null;
        }
    }

    @Override
    public byte[] readBytes() {
        return data;
    }

    public static class CachedByteStream extends ByteArrayInputStream {
        public CachedByteStream(byte[] buf, int length) {
            super(buf, 0, length);
        }
        public byte[] getBuffer() {
            return buf;
        }
    }

    @Override
    public int getPosition() {
        return state;
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public ImageSource.ImageFrame getPage() {
        return null;
    }

    @Override
    public String getName() {
        return source.name();
    }

    @Override
    public int getIndex() {
        return lineNumber-1;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public void init() throws IOException {
        // Drops any reader from an earlier pass, so init can be called again to restart from the
        // first line.
        close();
        lineNumber = 0;
        stream = source.get();
        if(stream==null) return;
        if(startOffset>0)stream.skip(startOffset);
        // charset must already be set through selectEntry, since InputStreamReader rejects a null
        // charset name.
        reader = new BufferedReader(new InputStreamReader(stream, charset));
    }

    @Override
    public boolean next() {
        return false;
    }

    @Override
    public boolean previous() {
        return false;
    }

    @Override
    public String readLine() throws IOException {
        if (reader == null) return null;
        String line = reader.readLine();
        // End of text closes the reader, so later calls return null through the check above.
        if (line == null) {
            close();
        } else lineNumber++;
        return line;
    }
}
