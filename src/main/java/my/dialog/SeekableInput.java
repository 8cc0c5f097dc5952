/*
 * Declares random-access reading of a sized byte source: seek, position, size, buffered reads and
 * close.
 */
package my.dialog;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface SeekableInput {

	void seek2(long position) throws IOException;
	long getPosition() throws IOException;
	long size();
	int read(ByteBuffer byteBuffer) throws IOException;
	void close() throws IOException;
	int readBytes(byte[] buffer, int size) throws IOException;
	
}
