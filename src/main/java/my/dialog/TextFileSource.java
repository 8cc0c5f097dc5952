/*
 * Presents a single text file through the ArchiveEntrySource interface so it can be read line by
 * line. selectEntry either fixes the charset from its argument or runs detection, which samples
 * the start of the file. init then reopens the file, skips any leading bytes the detector reported
 * and wraps the stream in a reader. After that, readLine streams the lines and counts them. Files
 * ending in .met are opened through a ReadableStream layer, both for detection and for reading.
 */
package my.dialog;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import cipher.stream.ReadableStream;
import cipher.stream.StreamKey;
import text.charset.detect.DetectResult;

public class TextFileSource implements ArchiveEntrySource
{
	private String encoding;
	private BufferedReader reader;
	/**
	 * Counts lines returned since the last init. getIndex reports this minus one, so it is -1
	 * before the first line and 0 after it.
	 */
	int lineNumber;
	/**
	 * Returned by getPosition: 1 when the caller named the charset, 0 when detection succeeded,
	 * and -1 when the locale charset was used instead.
	 */
	private int status;
	/**
	 * Leading bytes to skip before reading. It is set only when detection succeeds and keeps its
	 * previous value otherwise.
	 */
	private int offset = 0;
	byte[] detectedBytes;
	InputStream stream;

	// Key for decrypting .met files
	static final int[] KEY_TABLE = {
			0x00000000, 0x00000000, 0x00000000, 0x00000000};

	private File file;

	public TextFileSource(File _file)
	{
		file = _file;
		long DATA_BUFFER_SIZE = Math.min(Integer.MAX_VALUE, file.length());
	}

	/**
	 * Reads one 4-byte chunk, then up to ten 128-byte chunks, stopping early once the detector is
	 * done or the stream ends. At most 4 + 1280 = 1284 bytes are examined. The stream is closed in
	 * every case, including when a read throws.
	 */
	public static DetectResult detectEncoding(InputStream inputStream) throws IOException
	{
		try
		{
			// Feed the first bytes; return early if the detector is already done
			byte[] buffer = new byte[4];
			int length = inputStream.read(buffer);
			DetectResult detectResult = new DetectResult(null);
			detectResult.feed(buffer, 0, length);
			if (detectResult.isDone())
				return detectResult;

			// Otherwise feed up to ten more chunks
			buffer = new byte[128];
			int count = 0;
			while (!detectResult.isDone() && count < 10)
			{
				length = inputStream.read(buffer);
				if (length <= 0)
					break;
				detectResult.feed(buffer, 0, length);
				count++;
			}
			detectResult.finish();
			return detectResult;
		}
		finally
		{
			inputStream.close();
		}
	}

	static InputStream openStream(File file) throws FileNotFoundException
	{
		// Lower-cases the text after the last dot, so notes.MET matches. With no dot, lastIndexOf
		// gives -1 and the whole name is compared instead.
		int index2 = file.getName().lastIndexOf('.');
		if (file.getName().substring(index2+1).toLowerCase().equals("met"))
			return new ReadableStream(new FileInputStream(file), new StreamKey(KEY_TABLE));
		else
			return new FileInputStream(file);
	}

	private void detectFormat()
	{
		try {
			DetectResult detectResult = detectEncoding(openStream(file));
			encoding = detectResult.getCharset();
			// A detected charset is accepted only if TextViewView.charsetNames lists it. Otherwise
			// the locale charset is used and offset is left unchanged.
			if (encoding == null || !TextViewView.charsetNames.contains(encoding))
			{
				status = -1;
				encoding = AppUtils.getCharsetForLocale();
			}
			else
			{
				status = 0;
				offset = detectResult.getSkipLength();
			}
			detectedBytes = detectResult.getBytes();
		} catch (IOException e1)
		{
			status = -1;
			encoding = AppUtils.getCharsetForLocale();
		}
	}

	@Override
	public float computeScale(float scale)
	{
		return scale;
	}

	@Override
	public Uri getUri()
	{
		return Uri.fromFile(file);
	}

	@Override
	public boolean hasEntry(String _path)
	{
		return false;
	}

	@Override
	public List<String> listEntries()
	{
		return null;
	}

	@Override
	public void selectEntry(String path)
	{
		// A non-null argument is taken as a charset name, not a path, and skips detection
		// entirely.
		if (path != null)
		{
			encoding = path;
			status = 1;
		}
		else
			detectFormat();
	}

	@Override
	public String getCurrentPath()
	{
		return null;
	}

	@Override
	public boolean containsEntry(String path)
	{
		return true;
	}

	@Override
	public void close()
	{
		if (reader != null)
		{
			try
			{
				reader.close();
			} catch (IOException e)
			{
			}
			stream = null;
			reader = null;
		}
	}

	@Override
	public byte[] readBytes()
	{
		return detectedBytes;
	}

	@Override
	public int getPosition()
	{
		return status;
	}

	@Override
	public String getCharset()
	{
		return encoding;
	}

	@Override
	public ImageSource.ImageFrame getPage()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public int getIndex()
	{
		return lineNumber - 1;
	}

	@Override
	public int getCount()
	{
		return 2;
	}

	@Override
	public void init() throws IOException
	{
		// Closing first lets init be called again to restart reading from the top of the file.
		close();
		lineNumber = 0;
		stream = openStream(file);
		if (offset > 0)
			stream.skip(offset);
		reader = new BufferedReader(new InputStreamReader(stream, encoding));
	}

	@Override
	public boolean next()
	{
		return false;
	}

	@Override
	public boolean previous()
	{
		return false;
	}

	@Override
	public String readLine() throws IOException
	{
		String line = reader.readLine();
		// At end of file the reader is closed and nulled, so readLine must not be called again
		// until init reopens the file.
		if (line == null)
		{
			close();
		}
		else
			lineNumber++;
		return line;
	}
}
