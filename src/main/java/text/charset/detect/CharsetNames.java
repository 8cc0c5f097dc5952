/*
 * Constant holder that maps locale groups to juniversalchardet's charset names, so fallbacks
 * compare equal to what the detector reports; it is never instantiated.
 */
package text.charset.detect;

import org.mozilla.universalchardet.Constants;

/**
 * The charset each locale group falls back to when detection gives none, under the names the
 * detector reports.
 */
public final class CharsetNames {
	public static final String JAPANESE = Constants.CHARSET_SHIFT_JIS;
	public static final String CHINESE_SIMPLIFIED = Constants.CHARSET_GB18030;
	public static final String CHINESE_TRADITIONAL = Constants.CHARSET_BIG5;
	public static final String WESTERN = Constants.CHARSET_WINDOWS_1252;
	public static final String RUSSIAN = Constants.CHARSET_WINDOWS_1251;
	public static final String KOREAN = Constants.CHARSET_EUC_KR;

	/**
	 * Private, so no instance is ever made.
	 */
	private CharsetNames() {
	}
}
