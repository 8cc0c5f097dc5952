/*
 * Adapts a read-only RandomAccessFile to SeekableInput. Every read fills the requested byte count
 * or throws, and seeking and position map directly onto the file pointer.
 */
package my.dialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class FileDataSource extends RandomAccessFile implements SeekableInput
{
	long length;

	public FileDataSource(File f) throws FileNotFoundException
	{
		super(f, "r");
		// The length is read once here, so size() keeps reporting the length the file had when it
		// was opened.
		length = f.length();
	}

	@Override
	public int readBytes(byte[] b, int len) throws IOException
	{
		this.readFully(b, 0, len);
		return len;
	}

	@Override
	public void seek2(long position) throws IOException
	{
		seek(position);
	}

	@Override
	public long getPosition() throws IOException
	{
		return getFilePointer();
	}

	@Override
	public int read(ByteBuffer dst) throws IOException
	{
		int len = dst.remaining();
		byte[] b = new byte[len];
		this.readBytes(b, len);
		dst.put(b);
		return len;
	}

	@Override
	public long size()
	{
		return length;
	}

}
