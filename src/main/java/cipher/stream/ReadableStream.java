/*
 * Decrypts a .met stream on the fly. Each byte read is XORed with the key byte for its absolute
 * offset, and that offset is tracked in position by every read and skip. keyByte caches the
 * current 8-byte key block, so sequential reads call StreamKey.encryptBlock only once per eight
 * bytes.
 */
package cipher.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a .met text stream. The file holds the text bytes XORed with a key stream: byte n of the
 * file is byte n of the text XOR byte (n % 8) of the block the key encrypts from the counter n / 8
 * (XTEA counter mode, counter from 0, big-endian block bytes). The XOR is its own inverse, so the
 * same stream over plain text gives the .met bytes.
 */
public class ReadableStream extends FilterInputStream {
	private final StreamKey key;
	private long position;
	/**
	 * -1 matches no real block, so the first keyByte call always computes a block.
	 */
	private long blockIndex = -1;
	private final byte[] keyBlock = new byte[8];

	public ReadableStream(InputStream in, StreamKey key) {
		super(in);
		this.key = key;
	}

	/**
	 * Offset 19 falls in block 19 >>> 3 = 2, at byte 19 & 7 = 3. Key byte i is taken from bits
	 * 56-8i of the encrypted block, which gives big-endian order.
	 */
	private byte keyByte(long pos) {
		long block = pos >>> 3;
		if (block != blockIndex) {
			long k = key.encryptBlock(block);
			for (int i = 0; i < 8; i++)
				keyBlock[i] = (byte) (k >>> (56 - 8 * i));
			blockIndex = block;
		}
		return keyBlock[(int) (pos & 7)];
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b < 0)
			return b;
		return (b ^ keyByte(position++)) & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// At end of stream n is -1, so the loop does not run and -1 is passed on.
		int n = in.read(b, off, len);
		for (int i = 0; i < n; i++)
			b[off + i] ^= keyByte(position++);
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes still advance position, so the key stream stays aligned with the file
		// offset.
		long skipped = in.skip(n);
		if (skipped > 0)
			position += skipped;
		return skipped;
	}

	@Override
	public boolean markSupported() {
		// Rewinding the underlying stream would leave position wrong, so mark and reset are
		// refused.
		return false;
	}

	@Override
	public synchronized void mark(int readlimit) {
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}
}
