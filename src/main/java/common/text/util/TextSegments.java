/*
 * Counts the segments of separator-joined text as one more than the separator count.
 */
package common.text.util;

/**
 * Measures text made of segments joined by a single separator char.
 */
public class TextSegments {
	/**
	 * Returns the number of segments s holds when split at every separator, empty ones included:
	 * "a\tb\tc" with '\t' gives 3, and text without the separator is one segment.
	 */
	public static int countSegment(String s, char separator) {
		// Starting at 1 makes an empty string one empty segment, and "a\t" two segments.
		int n = 1;
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, i + 1)) {
			n++;
		}
		return n;
	}
}
