/*
 * Splits text into every part between delimiter chars, walking the text with indexOf.
 */
package lib.text.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits text on a single delimiter char.
 */
public class TextSplitter {
	/**
	 * Returns every part between delimiters, empty parts included, in order. capacity is the
	 * initial size of the returned list.
	 */
	public static List<String> split(String text, char delimiter, int capacity) {
		List<String> parts = new ArrayList<String>(capacity);
		int start = 0;
		int end;
		while ((end = text.indexOf(delimiter, start)) >= 0) {
			parts.add(text.substring(start, end));
			start = end + 1;
		}
		// The part after the last delimiter is always added, so "a\t" gives "a" and "", and ""
		// gives a single empty part.
		parts.add(text.substring(start));
		return parts;
	}
}
