/*
 * Holds a whole text file in memory and reads it line by line in a charset that is either detected
 * from the bytes or chosen by name. The constructor buffers the stream and runs detection, which
 * sets the charset, a count of leading bytes to skip and a status. The status is 0 when detected,
 * -1 on fallback to the locale charset, and 1 once a charset is chosen through selectEntry. init
 * must be called before readLine, and again after readLine returns null, because the reader is
 * closed at end of input.
 */
package my.dialog;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class TextFileSource2 implements ArchiveEntrySource {
    String charset;
    int skipBytes;
    byte[] data;
    byte[] artwork;
    String name;
    private Uri uri;
    private BufferedReader reader;
    private int length;
    private int lineCount;
    int status;

    /**
     * Loads the whole stream into memory. The loop stops when read returns 0 or -1.
     */
    public TextFileSource2(String fileName, Uri uri, InputStream stream) throws IOException {
        this.name = fileName;
        this.uri = uri;
        // available() only sizes the buffer, with a floor of 32 bytes, and the stream is closed
        // here once fully read.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(stream.available(), 32));
        byte[] buf = new byte[8192];
        while (true) {
            int read = stream.read(buf, 0, buf.length);
            if (read <= 0)
                break;
            out.write(buf, 0, read);
        }
        stream.close();
        this.data = out.toByteArray();
        this.length = this.data.length;
        this.detectEncoding();
    }

    /**
     * artwork receives the detector's byte result whenever detection completes, whatever the
     * charset outcome. skipBytes is only updated when a charset is detected.
     */
    private void detectEncoding() {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(this.data);
            text.charset.detect.DetectResult result = TextFileSource.detectEncoding(is);
            this.charset = result.getCharset();
            if (this.charset == null) {
                this.status = -1;
                this.charset = AppUtils.getCharsetForLocale();
            } else {
                this.status = 0;
                this.skipBytes = result.getSkipLength();
            }
            this.artwork = result.getBytes();
            is.close();
        } catch (IOException e) {
            this.status = -1;
            this.charset = AppUtils.getCharsetForLocale();
        }
    }

    @Override
    public float computeScale(float scale) {
        return scale;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public boolean hasEntry(String name) {
        return false;
    }

    @Override
    public List<String> listEntries() {
        return null;
    }

    /**
     * A named charset keeps the skip count from the last detection. Null re-runs detection and
     * restores the detected charset and status.
     */
    @Override
    public void selectEntry(String name) {
        if (name != null) {
            this.charset = name;
            this.status = 1;
        } else {
            this.detectEncoding();
        }
    }

    @Override
    public String getCurrentPath() {
        return null;
    }

    @Override
    public boolean containsEntry(String name) {
        return true;
    }

    @Override
    public void close() {
        if (this.reader != null) {
            try {
                this.reader.close();
            } catch (IOException e) {

            }
            this.reader = null;
        }
    }

    @Override
    public byte[] readBytes() {
        return this.artwork;
    }

    /**
     * Reports the detection status rather than a reading position.
     */
    @Override
    public int getPosition() {
        return this.status;
    }

    @Override
    public String getCharset() {
        return this.charset;
    }

    @Override
    public ImageSource.ImageFrame getPage() {
        return null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Returns -1 until a line is read after init, then the zero-based number of the last line
     * returned.
     */
    @Override
    public int getIndex() {
        return this.lineCount - 1;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Each call restarts from the start of the data, past the skipped bytes. An unknown charset
     * name throws UnsupportedEncodingException here.
     */
    @Override
    public void init() throws UnsupportedEncodingException {
        this.lineCount = 0;
        ByteArrayInputStream arr = new ByteArrayInputStream(this.data);
        if (this.skipBytes > 0)
            arr.skip(this.skipBytes);
        this.reader = new BufferedReader(new InputStreamReader(arr, this.charset));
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
        String line = this.reader.readLine();
        if (line == null) {
            this.close();
        } else {
            this.lineCount++;
        }
        return line;
    }
}
