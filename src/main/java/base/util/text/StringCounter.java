/*
 * Counts occurrences of one char by hopping from match to match with indexOf; an empty string
 * gives 0.
 */
package base.util.text;

/**
 * Counts characters in text.
 */
public class StringCounter {
	/**
	 * Returns how many times c occurs in s: "a\tb\tc" with '\t' gives 2.
	 */
	public static int count(String s, char c) {
		int n = 0;
		for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, i + 1)) {
			n++;
		}
		return n;
	}
}
