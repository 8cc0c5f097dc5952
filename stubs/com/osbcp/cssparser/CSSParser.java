// Stand-in for com.osbcp.cssparser.CSSParser (osbcp css-parser, not served): reads a style sheet
// into its rules. Comments are dropped and @-rules (@media, @font-face, @import ...) are skipped.
package com.osbcp.cssparser;

import java.util.ArrayList;
import java.util.List;

public final class CSSParser {
	private CSSParser() {
	}

	public static List<Rule> parse(String css) throws IncorrectFormatException {
		String text = css.replaceAll("(?s)/\\*.*?\\*/", "");
		List<Rule> rules = new ArrayList<Rule>();
		int pos = 0;
		int length = text.length();
		while (pos < length) {
			int open = text.indexOf('{', pos);
			int semicolon = text.indexOf(';', pos);
			String head = open < 0 ? text.substring(pos).trim() : text.substring(pos, open).trim();
			if (head.startsWith("@") && semicolon >= 0 && (open < 0 || semicolon < open)) {
				// "@import ...;" and the like: no block.
				pos = semicolon + 1;
				continue;
			}
			if (open < 0) {
				if (head.length() > 0)
					throw new IncorrectFormatException("text after the last rule: " + head);
				break;
			}
			int close = blockEnd(text, open);
			if (close < 0)
				throw new IncorrectFormatException("unclosed block after " + head);
			if (!head.startsWith("@")) {
				if (head.length() == 0)
					throw new IncorrectFormatException("block without selector at " + open);
				List<Selector> selectors = new ArrayList<Selector>();
				for (String s : head.split(","))
					if (s.trim().length() > 0)
						selectors.add(new Selector(s.trim()));
				List<PropertyValue> values = new ArrayList<PropertyValue>();
				for (String d : text.substring(open + 1, close).split(";")) {
					if (d.trim().length() == 0)
						continue;
					int colon = d.indexOf(':');
					if (colon <= 0)
						throw new IncorrectFormatException("declaration without value: " + d.trim());
					values.add(new PropertyValue(d.substring(0, colon).trim(), d.substring(colon + 1).trim()));
				}
				rules.add(new Rule(selectors, values));
			}
			pos = close + 1;
		}
		return rules;
	}

	/**
	 * Index of the brace that closes the block opened at open, nested blocks included; -1 when
	 * it is missing.
	 */
	private static int blockEnd(String text, int open) {
		int depth = 0;
		for (int i = open; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '{')
				depth++;
			else if (c == '}' && --depth == 0)
				return i;
		}
		return -1;
	}
}
