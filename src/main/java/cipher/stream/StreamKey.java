/*
 * Holds a 128-bit key as four ints and computes the XTEA encryption of a 64-bit counter block for
 * ReadableStream's key stream.
 */
package cipher.stream;

/**
 * 128-bit key of a .met text stream: four 32-bit words. It drives the XTEA block function that
 * ReadableStream runs in counter mode.
 */
public class StreamKey {
	private static final int DELTA = 0x9E3779B9;
	private static final int ROUNDS = 32;

	private final int[] words = new int[4];

	public StreamKey(int[] key) {
		// Copies the first four words, so later changes to the caller's array do not alter the
		// key; a shorter array throws.
		System.arraycopy(key, 0, words, 0, 4);
	}

	/**
	 * XTEA encryption of one 64-bit block (v0 high, v1 low) under this key.
	 */
	long encryptBlock(long block) {
		int v0 = (int) (block >>> 32);
		int v1 = (int) block;
		int sum = 0;
		for (int i = 0; i < ROUNDS; i++) {
			// Each round mixes one half with the other half and a key word; the word is picked by
			// sum & 3 before DELTA is added and by (sum >>> 11) & 3 after.
			v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + words[sum & 3]);
			sum += DELTA;
			v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + words[(sum >>> 11) & 3]);
		}
		return ((long) v0 << 32) | (v1 & 0xFFFFFFFFL);
	}
}
