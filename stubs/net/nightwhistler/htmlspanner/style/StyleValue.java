// Stand-in for net.nightwhistler.htmlspanner.style.StyleValue (HtmlSpanner, not served): a CSS
// length such as "0", "1.5em", "12px", "80%" or "10pt".
package net.nightwhistler.htmlspanner.style;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StyleValue {
	private static final Pattern LENGTH = Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+))\\s*(px|em|%|pt|ex|rem)?",
			Pattern.CASE_INSENSITIVE);

	private final float value;

	private StyleValue(float value) {
		this.value = value;
	}

	/**
	 * The length in value, or null when value is no number with an optional unit.
	 */
	public static StyleValue parse(String value) {
		if (value == null)
			return null;
		Matcher m = LENGTH.matcher(value.trim());
		if (!m.matches())
			return null;
		return new StyleValue(Float.parseFloat(m.group(1)));
	}

	public float getFloatValue() {
		return value;
	}

}
