/*
 * Names the nine charsets offered for reading text, in menu order, using the chardet library's own
 * constant strings.
 */
package encoding.detect.core;

import org.mozilla.universalchardet.Constants;

/**
 * The charsets a text may be read in (the detector's names), in menu order.
 */
public final class CharsetNames {
	public static final String FIRST = Constants.CHARSET_UTF_8;
	public static final String SECOND = Constants.CHARSET_EUC_KR;
	public static final String THIRD = Constants.CHARSET_SHIFT_JIS;
	public static final String FOURTH = Constants.CHARSET_GB18030;
	public static final String FIFTH = Constants.CHARSET_BIG5;
	public static final String SIXTH = Constants.CHARSET_WINDOWS_1252;
	public static final String SEVENTH = Constants.CHARSET_WINDOWS_1251;
	public static final String EIGHTH = Constants.CHARSET_UTF_16LE;
	public static final String NINTH = Constants.CHARSET_UTF_16BE;

	/**
	 * Holds constants only, so no instances are made.
	 */
	private CharsetNames() {
	}
}
