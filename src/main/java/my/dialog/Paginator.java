/*
 * Splits the lines read from an ArchiveEntrySource into display lines that fit a given width, and
 * stores each one's text, source index and hard-break flag in three parallel lists indexed by
 * output line. Callers get the instance from obtain, call setup, optionally call setImageBounds
 * for image lines, run paginate, then read results with getLineCount, getLine, getLineStyle and
 * isBreakAt. Widths are kept in hundredths of a pixel, both in the character-width cache and in
 * maxWidth. The measuring helpers pass results back through shared fields such as pos, width and
 * textLength, so one instance must not paginate two texts at the same time.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;

import util.collection.AIntToBoolList;
import util.collection.AIntToObjectList;
import util.collection.AIntToStringList;

public class Paginator {

	/**
	 * Scratch state shared by layoutLine and the fit methods: pos and width are outputs of a fit
	 * call, and textLength must be set before calling one.
	 */
	int lineStart, pos, textLength, lineLength, width, maxWidth, indent;
	char lastChar, curChar, currentChar;
	Paint paint;
	boolean keepWords, measureByChar, inUse;
	ArchiveEntrySource reader;
	ChapterReader imageSource;
	int imageMaxWidth, imageMaxHeight, imageMinHeight, imageRowHeight;

	private static Paginator instance;

	/**
	 * Parallel lists with one entry per output line at the same index: the reader index, the line
	 * text, and whether the line was cut mid-word.
	 */
	private AIntToObjectList lineStyles = new AIntToObjectList(10000);
	private AIntToStringList lineTexts = new AIntToStringList(10000);
	private AIntToBoolList lineBreakFlags = new AIntToBoolList(10000);
	/**
	 * Per-character widths in hundredths of a pixel, valid only for the current paint; reset
	 * clears them.
	 */
	@SuppressLint("UseSparseArrays")
	SparseArray<Integer> charWidths = new SparseArray<>();

	boolean lineEnded = false;
	Integer cachedWidth;
	BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
	char[] charBuffer = new char[1];

	Paginator() {}

	/**
	 * Measure and store the lines of one text line. Wrap lines at word breaks.
	 */
	private void layoutLine(String text, int index) {
		// An empty source line gives one stored empty line, because a fit length of 0 equals the
		// remaining length of 0.
		lineStart = 0;
		textLength = lineLength = text.length();

		do {
			// The fit length is the number of characters from lineStart that fit in maxWidth.
			lineLength = measureByChar ? fitLength(paint, text, lineStart) : fitLengthByChar(paint, text, lineStart);

			if (lineLength == textLength-lineStart) {
				// The image test looks at the first character of the whole source line, and only
				// when the rest of the line fits.
				if (lineLength > 0 && text.charAt(0)==ChapterReader.placeholderChar &&
						imageSource != null) // image
					addImageLine(text, index);
				else {  // store line
					lineStyles.add(index);
					lineBreakFlags.add(false);
					if (lineStart == 0)
						lineTexts.add(text);
					else
						lineTexts.add(text.substring(lineStart, textLength));
				}
				break;
			} else {
				lineEnded = false; // if line break to large text is not at word break, show to last char
				// Searches backwards from the last fitting character for a break point, so the
				// stored line ends just after it and the next one begins there.
				if (!keepWords) {
					pos = lineStart+lineLength-1;  // go back to find word break (for previous line end)
					while (pos >= lineStart) {
						lastChar = text.charAt(pos);  // back to find word break
						boolean wordBreak;
						if (lastChar == ' ' || lastChar == '\t') { // whitespace
							wordBreak = true;
						} else if (lastChar == '.' || lastChar == ',' || lastChar == ':' || lastChar == ';') {  // punctuation, no break when it's part of a number
							// A period, comma, colon or semicolon counts as a break only if it is
							// not between digits: in "3.14" the period is no break, but in "end.
							// Next" it is.
							wordBreak = !(pos-1 >= lineStart && Character.isDigit(text.charAt(pos-1))) &&
									(pos+1 > textLength-1 || !Character.isDigit(text.charAt(pos+1)));
						} else if (lastChar == '/' || lastChar == '-') { // slash or dash, no break before a number
							wordBreak = pos+1 > textLength-1 || !Character.isDigit(text.charAt(pos+1));
						} else if (lastChar >= 0x2e80 && AppUtils.isCjkChar(lastChar, true)) { // cjk char
							// A CJK character counts as a break only when the next character
							// exists and also passes isCjkChar.
							wordBreak = pos+1 <= textLength-1 && AppUtils.isCjkChar(text.charAt(pos+1), false); // next char is cjk
						} else {  // no break space
							// Any other character counts as a break only if it is one of the four
							// listed code points.
							wordBreak = lastChar == 160 || lastChar == 8194 || lastChar == 8195 || lastChar == 8201;
						}
						if (wordBreak) {
							lineStyles.add(index);  // word break, store line and stop search
							lineBreakFlags.add(false);
							lineTexts.add(text.substring(lineStart, pos+1));
							lineStart = pos+1;
							lineEnded = true;
							break;
						} else {
							pos--;  // go back
						}
					}
				}
				// With no break found, or with keepWords set, the line is cut exactly at the fit
				// length and flagged true as a mid-word break.
				if (!lineEnded) {
					lineStyles.add(index);  // word break not found, store line
					lineBreakFlags.add(true);
					lineTexts.add(text.substring(lineStart, lineStart+lineLength));
					lineStart += lineLength;
				}
			}
		} while (true);
	}

	/**
	 * Adds character widths from tLen until the total passes maxWidth; e.g. with maxWidth 1000 and
	 * widths of 300, four characters make 1200, so it returns 3, and a total exactly equal to
	 * maxWidth keeps the current character.
	 */
	private int fitLength(Paint paint, String text, int tLen) {
		width = 0;
		pos = tLen;
		while (pos < textLength) {
			curChar = text.charAt(pos);
			// Only ASCII characters, or any character while lastChar (left over from layoutLine's
			// break search) is one of the listed code points, are measured and cached.
			if (curChar >= 0 && curChar < 128 || lastChar == 160 ||
					lastChar == 8194 || lastChar == 8195 || lastChar == 8201) {  // ascii, or last break char was a no break space
				cachedWidth = charWidths.get(curChar);
				if (cachedWidth == null) {
					charBuffer[0] = curChar;
					cachedWidth = (int) (paint.measureText(charBuffer, 0, 1)*100);
					charWidths.put(curChar, cachedWidth);
				}
				width += cachedWidth;  // char width from cache
			} else {
				// Every other character gets the fixed indent value as its width.
				width += indent;  // fixed width for other chars
			}
			if (width > maxWidth) {
				return pos-tLen;//break point
			} else if (width == maxWidth) {
				return pos-tLen+1;
			} else {
				pos++;
			}
		}
		return textLength-tLen;
	}
	/**
	 * Same fitting rule as fitLength, but every character is measured and cached, so no fixed
	 * width is used.
	 */
	private int fitLengthByChar(Paint paint, String text, int tLen) {
		width = 0;
		pos = tLen;
		while (pos < textLength) {
			currentChar = text.charAt(pos);
			cachedWidth = charWidths.get(currentChar);
			if (cachedWidth == null) {
				charBuffer[0] = currentChar;
				cachedWidth = (int) (paint.measureText(charBuffer, 0, 1)*100);
				charWidths.put(currentChar, cachedWidth);
			}
			width += cachedWidth;

			if (width > maxWidth) {
				return pos-tLen;//break point
			} else if (width == maxWidth) {
				return pos-tLen+1;
			} else {
				pos++;
			}
		}
		return textLength-tLen;
	}

	/**
	 * Turns an image placeholder line into one or more lines of the form "line scale rows row";
	 * when the image cannot be opened or decoded, a single line with "0 0 0" is stored.
	 */
	private void addImageLine(String line, int chIdx) {
		boundsOptions.inJustDecodeBounds = true;
		// The text after the placeholder character is parsed as the image index given to
		// openStream.
		int imgIdx = Integer.parseInt(line.substring(1));
		InputStream is = imageSource.openStream(imgIdx);
		if (is == null) {
			lineStyles.add(chIdx);
			lineBreakFlags.add(false);
			lineTexts.add(line+" 0 0 0");
			return;
		}

		// inJustDecodeBounds makes this read only the image size into outWidth and outHeight.
		BitmapFactory.decodeStream(is, null, boundsOptions);
		if (boundsOptions.outWidth > 0 && boundsOptions.outHeight > 0) {
			int scaleRatio = 1;
			// Shrinks by the larger of the two rounded ratios; e.g. 2000x1000 with limits 800x1200
			// gives round(2.5)=3 and round(0.83)=1, so scale 3 and 666x333.
			if (boundsOptions.outWidth > imageMaxWidth || boundsOptions.outHeight > imageMaxHeight)
				scaleRatio = Math.max(Math.round(boundsOptions.outWidth*1f/imageMaxWidth),
						Math.round(boundsOptions.outHeight*1f/imageMaxHeight));
			int w = boundsOptions.outWidth, h = boundsOptions.outHeight;
			if (scaleRatio > 1) {
				w /= scaleRatio;
				h /= scaleRatio;
			} else {
				// Small images are enlarged: 200x150 with limits 800x1200 is under a third in both
				// sides, so it becomes 600x450.
				if (w < imageMaxWidth/3 && h < imageMaxHeight/3) {
					w *= 3;
					h *= 3;
				} else if (w < imageMaxWidth/2 && h < imageMaxHeight/2) {
					w *= 2;
					h *= 2;
				}
			}
			int rows = computeRows(w, h);
			for (int i = 0; i < rows; i++) {
				lineStyles.add(chIdx);  // reader index, not image index
				lineBreakFlags.add(false);
				lineTexts.add(line+" "+scaleRatio+" "+rows+" "+i);
			}
		} else {
			lineStyles.add(chIdx);
			lineBreakFlags.add(false);
			lineTexts.add(line+" 0 0 0");  // error
		}
	}

	/**
	 * Creates a new instance unless the existing one has inUse set; in that case it reuses it and
	 * clears inUse.
	 */
	static Paginator obtain() {
		if (instance == null || !instance.inUse) {
			instance  = new Paginator();
		} else {  // reuse
			instance.inUse = false;
		}
		return instance;
	}

	/**
	 * Scales the height down to imageMaxWidth if the width is too wide, then rounds up to whole
	 * rows; e.g. h 450 with row height 100 gives 4 rows plus a remainder, so 5, while any height
	 * up to imageMinHeight gives 1.
	 */
	int computeRows(int w, int h) {
		if (w > imageMaxWidth) { // scale down
			h=imageMaxWidth*h/w;
		}
		if (h <=imageMinHeight) return 1;
		int rows = h/imageRowHeight;
		if (h - rows*imageRowHeight > 0) rows++;
		return rows;
	}

	/**
	 * textLength must be set first because the fit methods read it as the end of the text; the
	 * width is converted from hundredths and truncated.
	 */
	int measureWidth(String text) {
		textLength = text.length();
		if (measureByChar)
			fitLength(paint, text, 0);
		else
			fitLengthByChar(paint, text, 0);
		return width/100;  // 100 multiple
	}

	/**
	 * Returns the first prefix length whose measured width reaches width minus margin, starting at
	 * 1 character, or the full length if none does.
	 */
	int breakIndex(String text, float width, float margin) {
		int len = text.length();
		width -= margin;
		for (int i = 1; i<len; i++) {
			float w = paint.measureText(text, 0, i);
			if (w >= width) {
				return i;
			}
		}
		return len;
	}

	/**
	 * Clears the width cache as well, since cached widths belong to the old paint.
	 */
	void reset() {
		lineStyles.clear(10000);
		lineTexts.clear(10000);
		lineBreakFlags.clear(10000);
		charWidths.clear();
	}

	/**
	 * setup must come first, because the stored reader is cast to ChapterReader here.
	 */
	void setImageBounds(int maxW, int maxH, int minH, int rowH) {
		imageSource = (ChapterReader)reader;
		imageMaxWidth = maxW;
		imageMaxHeight = maxH;
		imageMinHeight = minH;
		imageRowHeight = rowH;
	}

	void setup(ArchiveEntrySource reader, Paint paint, boolean measureByChar, int indent, int maxWidth, boolean keepWords) {
		this.reader = reader;
		this.paint = paint;
		this.measureByChar = measureByChar;
		this.indent = indent;
		// Scaled by 100 to match the hundredth-of-a-pixel widths in the cache.
		this.maxWidth = maxWidth*100;
		this.keepWords = keepWords;
	}

	boolean isBreakAt(int i) {
		return lineBreakFlags.get(i);
	}

	String getLine(int i) {
		return lineTexts.get(i);
	}

	/**
	 * Reads every source line until readLine returns null, laying each out under the reader's
	 * current index, then closes the reader; results are added to any lines left from before,
	 * unless reset is called first.
	 */
	void paginate() throws IOException {
		reader.init();
		String s;
		while ((s = reader.readLine())!=null) {
			layoutLine(s, reader.getIndex());
		}
		reader.getIndex();
		reader.close();
	}

	int getLineCount() {
		return lineStyles.size();
	}

	int getLineStyle(int lineIdx) {
		return lineStyles.get(lineIdx);
	}
}
