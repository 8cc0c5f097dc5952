/*
 * Wraps UniversalDetector: feed passes every chunk to handleData and, on the first chunk longer
 * than three bytes, also copies any leading UTF-8, UTF-16 or UTF-32 mark into bom. Once finish has
 * ended detection, getSkipLength gives how many leading bytes to drop. reset clears the mark for
 * new data.
 */
package text.charset.detect;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * juniversalchardet's UniversalDetector that also keeps the byte order mark it found at the start
 * of the data: getSkipLength is its length (0 without one) and getBytes its bytes (null without
 * one).
 */
public class DetectResult extends UniversalDetector {
	private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

	private boolean started;
	private byte[] bom;

	public DetectResult(CharsetListener listener) {
		super(listener);
	}

	/**
	 * The UTF-8 byte order mark, a new array on each call.
	 */
	public static byte[] getUtf8Bom() {
		return UTF8_BOM.clone();
	}

	public void feed(byte[] buf, int offset, int length) {
		// Only the first qualifying chunk is checked; a first chunk of three bytes or fewer leaves
		// started false, so the next chunk is tested instead.
		if (!started && length > 3) {
			// The same marks, checked at the same point, as UniversalDetector's own BOM test.
			started = true;
			int b1 = buf[offset] & 0xFF;
			int b2 = buf[offset + 1] & 0xFF;
			int b3 = buf[offset + 2] & 0xFF;
			int b4 = buf[offset + 3] & 0xFF;
			int len = 0;
			// For example, FF FE 41 00 gives len 2, while FF FE 00 00 gives 4.
			if (b1 == 0xEF && b2 == 0xBB && b3 == 0xBF)
				len = 3;
			else if (b1 == 0xFE && b2 == 0xFF)
				len = (b3 == 0x00 && b4 == 0x00) ? 4 : 2;
			else if (b1 == 0x00 && b2 == 0x00 && ((b3 == 0xFE && b4 == 0xFF) || (b3 == 0xFF && b4 == 0xFE)))
				len = 4;
			else if (b1 == 0xFF && b2 == 0xFE)
				len = (b3 == 0x00 && b4 == 0x00) ? 4 : 2;
			if (len > 0) {
				bom = new byte[len];
				System.arraycopy(buf, offset, bom, 0, len);
			}
		}
		handleData(buf, offset, length);
	}

	public void finish() {
		dataEnd();
	}

	public String getCharset() {
		return getDetectedCharset();
	}

	public int getSkipLength() {
		// The mark counts only once a charset has been detected; if none was, this gives 0 even
		// when bom is set.
		return bom == null || getDetectedCharset() == null ? 0 : bom.length;
	}

	public byte[] getBytes() {
		return bom;
	}

	@Override
	public void reset() {
		super.reset();
		started = false;
		bom = null;
	}
}
