/*
 * Shortens text to fit a pixel width by measuring characters with a Paint, keeping the end of the
 * middle part and marking the cut with an ellipsis. Widths are kept in hundredths of a pixel.
 * ASCII characters and those the locale's matcher accepts are measured once each and cached; every
 * other character counts as one fallback width taken from a sample glyph. forLocale picks the
 * matcher and setup must supply the Paint before any measuring. ellipsize drives measureWidth and
 * truncate through shared scratch fields, so calls on one instance must not overlap.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.util.SparseArray;

import java.util.Locale;

import neo.maruglobal.R;

public class TextEllipsizer {

    Paint paint;
    int suffixWidth;
    int width;
    int ellipsisWidth;
    int spaceWidth;
    int fallbackWidth;

    /**
     * Holds per-character widths in hundredths of a pixel, keyed by char code. It is never
     * cleared, so entries measured with an earlier Paint stay in use if setup runs again.
     */
    @SuppressLint("UseSparseArrays")
    SparseArray<Integer> widthCache = new SparseArray<>();
    int length;

    char[] charBuf = new char[1];
    StringBuilder reverseBuf = new StringBuilder();
    char currentChar;
    Integer cachedWidth;
    int index;

    WideCharMatcher charMatcher;

    interface WideCharMatcher {
        boolean matches(char ch);
    }

    private TextEllipsizer(WideCharMatcher charMatcher) {
        this.charMatcher = charMatcher;
    }

    /**
     * Adds character widths until the text plus an ellipsis reaches maxSpace, then drops the
     * character that crossed the limit and appends "...". A crossing on the final character keeps
     * the whole string. A crossing on the first character returns an empty string, as does a
     * maxSpace of 0.
     */
    private String truncate(String string, int maxSpace) {
        if (maxSpace == 0)
            return "";
        width = 0;
        length = string.length();
        for (index = 0; index < length; index++) {
            currentChar = string.charAt(index);
            if (currentChar >= 0 && currentChar < 0x80 || charMatcher.matches(currentChar)) {
                cachedWidth = widthCache.get(currentChar);
                if (cachedWidth == null) {
                    charBuf[0] = currentChar;
                    cachedWidth = (int) (paint.measureText(charBuf, 0, 1) * 100);
                    widthCache.put(currentChar, cachedWidth);
                }
                width += cachedWidth;
            } else {
                width += fallbackWidth;
            }
            if (width + ellipsisWidth >= maxSpace && (length - index) > 1) {
                return index == 0 ? "": string.substring(0, index) + "...";
            }
        }
        return string;
    }

    /**
     * Chinese and Japanese get matchers for their full-width ranges and the listed Latin languages
     * get the Latin-extension matcher. Every other language measures only ASCII exactly.
     */
    static TextEllipsizer forLocale(Locale locale) {
        String lang = locale.getLanguage();
        if (lang.equals(Locale.CHINESE.getLanguage())) {
            return new TextEllipsizer(new CjkCharMatcher());
        } else if (lang.equals(Locale.JAPANESE.getLanguage())) {
            return new TextEllipsizer(new JapaneseCharMatcher());
        } else if (isLatinLanguage(lang)) {
            return new TextEllipsizer(new LatinCharMatcher());
        } else {
            return new TextEllipsizer(new NoWideCharMatcher());
        }
    }

    /**
     * Picks the sample glyph by the app locale, not by the locale given to forLocale, and uses a
     * string resource for unlisted languages. The measured width stands in for every unmatched
     * character.
     */
    static int measureFallbackWidth(Context context, Paint paint) {
        String lang = AppUtils.getAppLocale().getLanguage();
        String test;
        if (lang.equals(Locale.KOREAN.getLanguage())) {
            test = "\uAC00";
        } else if (lang.equals(Locale.ENGLISH.getLanguage())) {
            test = "\uAC00";
        } else {
            if ("TH".equalsIgnoreCase(lang)) {
                test = "\u0e01";
            } else if ("RU".equalsIgnoreCase(lang) || "vi".equalsIgnoreCase(lang)) {
                test = "\u00c9";
            } else {
                test = context.getString(R.string.a);
            }
        }
        return (int) (paint.measureText(test) * 100);
    }

    public static boolean isLatinLanguage(final String language) {
        return language.equalsIgnoreCase(Locale.ENGLISH.getLanguage())
                || language.equalsIgnoreCase("da")
                || language.equalsIgnoreCase("nl")
                || language.equalsIgnoreCase(Locale.FRENCH.getLanguage())
                || language.equalsIgnoreCase(Locale.GERMAN.getLanguage())
                || language.equalsIgnoreCase("fi")
                || language.equalsIgnoreCase("icelandic")
                || language.equalsIgnoreCase("irish")
                || language.equalsIgnoreCase(Locale.ITALIAN.getLanguage())
                || language.equalsIgnoreCase("es")
                || language.equalsIgnoreCase("no")
                || language.equalsIgnoreCase("pt");
    }

    /**
     * Uses the same accumulation as truncate without any limit, and returns the total in
     * hundredths of a pixel.
     */
    int measureWidth(String string) {
        width = 0;
        length = string.length();
        for (index = 0; index < length; index++) {
            currentChar = string.charAt(index);
            if (currentChar >= 0 && currentChar < 0x80 || charMatcher.matches(currentChar)) {
                cachedWidth = widthCache.get(currentChar);
                if (cachedWidth == null) {
                    charBuf[0] = currentChar;
                    cachedWidth = (int) (paint.measureText(charBuf, 0, 1) * 100);
                    widthCache.put(currentChar, cachedWidth);
                }
                width += cachedWidth;
            } else {
                width += fallbackWidth;
            }
        }
        return width;
    }

    // maxSpace in pixels
    String ellipsize(String prefix, String suffix, String middle, int maxSpace) {
        // Reverses middle so that truncate keeps its tail: "abcdef" reversed is "fedcba",
        // truncation may give "fed...", and reversing back yields "...def". The budget is maxSpace
        // times 100, minus the prefix plus a three-space gap, and minus the suffix width plus a
        // gap when a suffix is given. The suffix text itself is not part of the result, and a null
        // middle gives an empty string.
        if (middle == null)
            return "";
        reverseBuf.setLength(0);
        reverseBuf.append(middle);
        String rmiddle = reverseBuf.reverse().toString();
        suffixWidth = suffix == null ? 0 : measureWidth(suffix);
        maxSpace *= 100;
        int prefixWidth = prefix == null? 0: spaceWidth + measureWidth(prefix);
        middle = truncate(rmiddle, maxSpace - (prefixWidth + (suffixWidth > 0 ? suffixWidth + spaceWidth : 0)));
        reverseBuf.setLength(0);
        reverseBuf.append(middle);
        if (prefix != null) {
            return prefix + "   " + reverseBuf.reverse().toString();
        }
        return reverseBuf.reverse().toString();
    }

    /**
     * Must run before any measuring, since every width depends on this Paint. The ellipsis and the
     * three-space separator are measured once here.
     */
    void setup(Context context, Paint paint) {
        this.paint = paint;
        fallbackWidth = measureFallbackWidth(context, paint);
        ellipsisWidth = (int) (paint.measureText("...") * 100);
        spaceWidth = (int) (paint.measureText("   ") * 100);
    }

    static class NoWideCharMatcher implements WideCharMatcher {
        public boolean matches(char ch) {
            return false;
        }
    }

    /**
     * Covers the CJK Symbols and Punctuation block and the Halfwidth and Fullwidth Forms block.
     */
    static class CjkCharMatcher implements WideCharMatcher {
        public boolean matches(char ch) { return ch >= 0x3000 && ch <= 0x303f || ch >= 0xff00 && ch <= 0xffef; }
    }

    /**
     * Extends the CJK symbol range through Hiragana and Katakana, up to 0x30ff.
     */
    static class JapaneseCharMatcher implements WideCharMatcher {
        public boolean matches(char ch) { return ch >= 0x3000 && ch <= 0x30ff || ch >= 0xff00 && ch <= 0xffef; }
    }

    static class LatinCharMatcher implements WideCharMatcher {
        // Latin-1 Supplement through Latin Extended-B, plus part of Latin Extended Additional
        public boolean matches(char ch) {
            return ch >= 0xa0 && ch <= 0x24f ||
                    ch >= 0x1e02 && ch <= 0x1ef3
            ;
        }
    }
}
