/*
 * Changes the typeface, size, line spacing, letter width, padding and colors of a text page view,
 * and formats these values as display strings. Each setter works out the new values from the
 * current paint and padding and passes them all to setTextStyle, changing only its own field. The
 * brush typeface is special: it is drawn 8 px larger with line spacing scaled by 9/10, so moving
 * onto it applies that step and moving off it reverses it through startAnimation(true). The
 * display getters undo the same offset. applyStyle sets everything at once from stored values,
 * while getLastInfo builds a tab-separated record of the open source, its position and progress.
 */
package my.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import encoding.detect.core.CharsetNames;

import neo.maruglobal.R;

public class TextViewView extends TextPageView {
    static int pageLimit;
    /**
     * On API 19 or higher ISO-8859-1 is added as a tenth entry; older levels get the nine named
     * charsets only.
     */
    public static List<String> charsetNames = Build.VERSION.SDK_INT > 18 ? Arrays.asList(CharsetNames.FIRST, CharsetNames.SECOND, CharsetNames.THIRD, CharsetNames.FOURTH, CharsetNames.FIFTH, CharsetNames.SIXTH, CharsetNames.SEVENTH, CharsetNames.EIGHTH, CharsetNames.NINTH, "ISO-8859-1") :
            Arrays.asList(CharsetNames.FIRST, CharsetNames.SECOND, CharsetNames.THIRD, CharsetNames.FOURTH, CharsetNames.FIFTH, CharsetNames.SIXTH, CharsetNames.SEVENTH, CharsetNames.EIGHTH, CharsetNames.NINTH);
    /**
     * Background color string as last applied: "hsv#" plus hex from applyHsvColor, or the text
     * given to applyColorSpec.
     */
    String colorSpec;

    /**
     * Shows the source's scaled value next to p only when they differ, e.g. p 40 scaled to 25.7
     * gives "40%/(25%)", while equal values give "40%". The cast truncates.
     */
    static String formatPercent(ArchiveEntrySource f, int p) {
        int percent = (int) f.computeScale(p);
        return percent != p ? p + "%/(" + percent + "%)" : p + "%";
    }

    public TextViewView(Context c) {
        super(c);
    }

    public TextViewView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public TextViewView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    /**
     * Switches to monoTypeface. customFontPath is cleared even when the typeface is already mono
     * and nothing else changes.
     */
    void initView() {
        customFontPath = "";
        if (textPaint.getTypeface() != monoTypeface) {
            float size;
            float space;
            if (textPaint.getTypeface() == brushTypeface) {
                // Leaving brush reverses its offset, e.g. 40 px with spacing 1.8 becomes 32 px
                // with spacing 2.0.
                size = textPaint.getTextSize() - 8;
                space = startAnimation(true);
            } else {
                size = textPaint.getTextSize();
                space = lineSpacing;
            }
            setTextStyle(monoTypeface, size, space, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
        }
    }

    /**
     * Same switch as initView, onto myeongjoTypeface.
     */
    void layoutText() {
        customFontPath = "";
        if (textPaint.getTypeface() != myeongjoTypeface) {
            float size;
            float space;
            if (textPaint.getTypeface() == brushTypeface) {
                size = textPaint.getTextSize() - 8;
                space = startAnimation(true);
            } else {
                size = textPaint.getTextSize();
                space = lineSpacing;
            }
            setTextStyle(myeongjoTypeface, size, space, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
        }
    }

    /**
     * Switches to brushTypeface. When systemFonts is false, the size gains 8 px and spacing
     * becomes lineSpacing*9/10, the inverse of the step used when leaving it.
     */
    void addBookmarkAtTouch() {
        customFontPath = "";
        if (textPaint.getTypeface() != brushTypeface) {
            float size;
            float space;
            // Example with systemFonts false: 32 px and spacing 2.0 become 40 px and 1.8. With
            // systemFonts true both carry over unchanged.
            if (!systemFonts) {
                size = textPaint.getTextSize() + 8;
                space = startAnimation(false);
            } else {
                size = textPaint.getTextSize();
                space = lineSpacing;
            }
            setTextStyle(brushTypeface, size, space, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
        }
    }

    /**
     * Same switch as initView, onto serifTypeface.
     */
    void seekToCharOffset() {
        customFontPath = "";
        if (textPaint.getTypeface() != serifTypeface) {
            float size;
            float space;
            if (textPaint.getTypeface() == brushTypeface) {
                size = textPaint.getTextSize() - 8;
                space = startAnimation(true);
            } else {
                size = textPaint.getTextSize();
                space = lineSpacing;
            }
            setTextStyle(serifTypeface, size, space, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
        }
    }

    /**
     * Same switch as initView, onto sansTypeface.
     */
    void computeLayout() {
        customFontPath = "";
        if (textPaint.getTypeface() != sansTypeface) {
            float size;
            float space;
            if (textPaint.getTypeface() == brushTypeface) {
                size = textPaint.getTextSize() - 8;
                space = startAnimation(true);
            } else {
                size = textPaint.getTextSize();
                space = lineSpacing;
            }
            setTextStyle(sansTypeface, size, space, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
        }
    }

    void adjustLetterWidth(float dx) {
        // Works in percent, clamped to 50..150, and rounds the scale and dx separately. Example:
        // scale 1.0, dx 0.05 gives 105, so 1.05; dx 0.7 would give 170, clamped to 150.
        int letterWidth = Math.max(50, Math.min(Math.round(textPaint.getTextScaleX() * 100) + Math.round(dx * 100), 150));
        setTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), lineSpacing, getPaddingLeft(), getPaddingTop(), letterWidth / 100f, true);
    }

    /**
     * With fromRgb, c1, s and l are red, green and blue, and hsl is refilled from the color.
     * Otherwise c1 is the hue in degrees and s and l are percentages, e.g. 50 becomes 0.5. Only
     * the background takes c; the text uses fontColor.
     */
    void applyHsvColor(int fontColor, int c1, int s, int l, boolean invalidate, boolean fromRgb) {
        int c;
        if (fromRgb) {
            c = Color.rgb(c1, s, l);
            Color.colorToHSV(c, hsl);
        } else {
            hsl[0] = c1;
            hsl[1] = s / 100f;
            hsl[2] = l / 100f;
            c = Color.HSVToColor(hsl);
        }
        // toHexString includes the alpha byte, so an opaque color gives eight hex digits;
        // applyColorSpec parses these back as a long.
        colorSpec = "hsv#" + Integer.toHexString(c);
        setBackgroundColor(c);
        textPaint.setColor(fontColor);
        infoTextPaint.setColor(getHeaderColor());
        updateHeaderIcon();
        if (invalidate)
            invalidate();
    }

    /**
     * Sets only the text color and passes it on to a ChapterReader source; background and
     * colorSpec stay as they are.
     */
    void applyRgbColor(int r, int g, int b, boolean invalidate) {
        int textColor = Color.rgb(r, g, b);
        textPaint.setColor(textColor);
        if (textSource != null && textSource instanceof ChapterReader)
            ((ChapterReader) textSource).setTextColor(textColor);
        if (invalidate)
            invalidate();
    }

    void applyColorValues(int n1, int n2, int n3, boolean invalidate, boolean fromRgb) {
        // Like applyRgbColor but can also take hue and percent values. It does not update a
        // ChapterReader source or colorSpec.
        int c = fromRgb ? Color.rgb(n1, n2, n3) : Color.HSVToColor(new float[]{n1, n2 / 100f, n3 / 100f});
        textPaint.setColor(c);
        if (invalidate)
            invalidate();
    }

    void applyColorSpec(int fontColor, String s, boolean invalidate) {
        colorSpec = s;
        // Skips the 4-character "hsv#" prefix, otherwise a single leading character such as "#".
        int start = s.startsWith("hsv#") ? 4 : 1;
        // Parsed as a long because eight hex digits with the top bit set, such as "ff336699",
        // exceed int range; the cast keeps the same 32 bits.
        int c = (int) Long.parseLong(s.substring(start), 16);
        setBackgroundColor(c);
        textPaint.setColor(fontColor);
        Color.colorToHSV(c, hsl);
        if (textSource != null && textSource instanceof ChapterReader)
            ((ChapterReader) textSource).setTextColor(fontColor);
        infoTextPaint.setColor(getHeaderColor());
        updateHeaderIcon();
        if (invalidate)
            invalidate();
    }

    /**
     * setup runs first and setTextStyle last, once colors, arrow icons and text effects are in
     * place. Typefaces are created on first use and cached in their fields.
     */
    void applyStyle(ArchiveEntrySource fileView, int selPosition, int fontColor, String colorSpec, float fontSize, float ls, float lineSpace, String fontFile, int padLeft, int padTop, boolean bold, boolean italic, boolean shadowDelta, boolean underLine, Window window) {
        setup(fileView, selPosition, window, fontFile);
        applyColorSpec(fontColor, colorSpec, false);
        activity.updateArrowIcons();
        setBold(bold, false);
        setItalic(italic, false);
        setShadow(shadowDelta, fontSize);
        setUnderline(underLine);
        Typeface typeface;
        // A "custom" name with no customTypeface falls through to the branches below and, matching
        // none of them, ends with sans.
        if (fontFile.startsWith("custom") && customTypeface != null)
            typeface = customTypeface;
        else if ("serif".equals(fontFile)) {
            if (serifTypeface == null)
                serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
            typeface = serifTypeface;
        } else if ("mono".equals(fontFile)) {
            if (monoTypeface == null)
                monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
            typeface = monoTypeface;
        } else if ("pen".equals(fontFile)) {
            if (brushTypeface == null) {
                brushTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumBrush.ttf");
            }
            typeface = brushTypeface;
        } else if ("hui".equals(fontFile)) {
            if (myeongjoTypeface == null) {
                myeongjoTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumMyeongjo.ttf");
            }
            typeface = myeongjoTypeface;
        } else {
            if (sansTypeface == null)
                sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            typeface = sansTypeface;
        }
        setTextStyle(typeface, fontSize, lineSpace, padLeft, padTop, ls, false);
    }

    void setFileInfo(int charIndex, String pendingText) {
        this.charIndex = charIndex;
        this.pendingText = pendingText;
    }

    void setFontFile(String path) {
        customFontPath = path;
        try {
            // An empty path selects defaultTypeface. A load failure shows a toast and also falls
            // back to it, but customFontPath keeps the failed path.
            customTypeface = customFontPath.length() > 0 ? Typeface.createFromFile(customFontPath) : defaultTypeface;
        } catch (Exception e) {
            Toast.makeText(activity, R.string.fontloadfail, Toast.LENGTH_SHORT).show();
            customTypeface = defaultTypeface;
        }
        if (textPaint.getTypeface() != customTypeface) {
            float size;
            float space;
            if (textPaint.getTypeface() == brushTypeface) {
                size = textPaint.getTextSize() - 8;
                space = startAnimation(true);
            } else {
                size = textPaint.getTextSize();
                space = lineSpacing;
            }
            setTextStyle(customTypeface, size, space, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
        }
    }

    void seekByCharCount(int delta) {
        // Shifts the left padding by delta px, clamped between 2 dp (truncated to px) and
        // padding_max. Example: density 2.0, padding 10, delta -8 gives 2, raised to 4.
        int dp = getPaddingLeft() + delta;
        dp = Math.max((int) (2 * TextViewActivity.density), Math.min(dp, activity.getResources().getDimensionPixelSize(R.dimen.padding_max)));
        setTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), lineSpacing, dp, getPaddingTop(), textPaint.getTextScaleX(), true);
    }

    void getBackMap(int delta) {
        // Same clamp as seekByCharCount, applied to the top padding.
        int dp = getPaddingTop() + delta;
        dp = Math.max((int) (2 * TextViewActivity.density), Math.min(dp, activity.getResources().getDimensionPixelSize(R.dimen.padding_max)));
        setTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), lineSpacing, getPaddingLeft(), dp, textPaint.getTextScaleX(), true);
    }

    String getHPadding() {
        // Top padding in dp, with "+" only when positive, e.g. 24 px at density 2.0 gives "+12",
        // and 0 gives "0".
        int dp = (int) (getPaddingTop() / TextViewActivity.density);
        return dp > 0 ? "+" + dp : String.valueOf(dp);
    }

    /**
     * Builds a tab-separated record: path, last line, charset or "-", progress, and entry.
     * Returns null when there is no source or URI, or when a missing file's storage is
     * unavailable. It also returns null when pendingRefresh is set, after dropping that path's
     * bookmarks.
     */
    String getLastInfo() {
        if (textSource != null) {
            Uri u = textSource.getUri();
            String lastPage = getFileLine();
            if (u != null) {
                String path;
                String s = u.getScheme();
                // Only file URIs are checked on disk; other schemes record the whole URI string.
                if ("file".equals(s)) {
                    path = u.getPath();
                    File f = new File(path);
                    if (!f.exists()) {
                        if (!StorageRegistry.isStorageAvailable(activity, path))
                            return null;
                        if (pendingRefresh) {
                            MainActivity.removeBookmarks(activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE), path, false);
                            return null;
                        }
                    }
                } else
                    path = u.toString();
                String info;
                String entry = textSource.getCurrentPath();
                // View mode 1 always reports 100 and always appends the entry.
                if (textSource.getCount() == 1)
                    info = path + "\t" + lastPage + "\t-\t" + formatPercent(textSource, 100) + "\t" + entry;
                else {
                    int pc = getPageCount();
                    int pn = getCurrentPage() + 1;
                    // A page count of 0 gives "0". Example: 200 pages with current index 49 gives
                    // pn 50, so 50*100/200 = 25 goes to formatPercent.
                    String prog = String.valueOf(pc == 0 ? 0 : formatPercent(textSource, pn * 100 / pc));
                    // The charset is recorded only when the source's position is 1; otherwise the
                    // field is "-".
                    if (textSource.getPosition() == 1)
                        info = path + "\t" + lastPage + "\t" + textSource.getCharset() + "\t" + prog;
                    else
                        info = path + "\t" + lastPage + "\t-\t" + prog;
                    if (entry != null)
                        info += "\t" + entry;
                }
                return info;
            }
        }
        return null;
    }

    String getMyFontSize() {
        int sizeInt = (int) textPaint.getTextSize();
        if (textPaint.getTypeface() == brushTypeface)
            sizeInt -= 8;
        // Example, if defaultLines were 4: size 30 gives x 7 and y 2, then 2*10/4 = 5, so "+7.5";
        // a remainder of 0 gives "+7".
        int x = sizeInt / defaultLines;
        int y = sizeInt % defaultLines;
        return y > 0 ? "+" + x + "." + y * 10 / defaultLines : "+" + x;
    }

    String getMyLetterWidth() {
        return Math.round(textPaint.getTextScaleX() * 100) + "%";
    }

    String getMyLineSpace() {
        float space = textPaint.getTypeface() == brushTypeface ? startAnimation(true) : lineSpacing;
        // Equals (space - 1) * 100 rounded, e.g. 1.5 gives "50%". Brush spacing is first scaled
        // back by 10/9.
        return Math.round((space * 1000 - 1000) / 10f) + "%";
    }

    String getMyPadding() {
        // Left padding in dp, formatted like getHPadding.
        int dp = (int) (getPaddingLeft() / TextViewActivity.density);
        return dp > 0 ? "+" + dp : String.valueOf(dp);
    }

    void formatPageNumber(int indices) {
        // Steps the size by indices * defaultColumns, clamped between defaultMargin and
        // defaultDpi.
        float textSize = Math.max(defaultMargin, Math.min(textPaint.getTextSize() + indices * defaultColumns, defaultDpi));
        setTextStyle(textPaint.getTypeface(), textSize, lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
    }

    float startAnimation(boolean fix) {
        // true undoes the brush scaling (×10/9, 1.8 → 2.0); false applies it (×9/10, 2.0 → 1.8).
        return fix ? lineSpacing * 10 / 9 : lineSpacing * 9 / 10;
    }

    void finishPageTurn(boolean incFlag) {
        // Works in hundredths. Brush steps by 9 within 90..315, which is 9/10 of the 10-step
        // 100..350 range used for the others. Example: 1.5 increased gives 160, so 1.6.
        float space = Math.round(100 * lineSpacing);
        if (textPaint.getTypeface() == brushTypeface)
            space = Math.max(90, Math.min(space + (incFlag ? 9 : -9), 315));
        else
            space = Math.max(100, Math.min(space + (incFlag ? 10 : -10), 350));
        space = space / 100f;
        setTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), space, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
    }
}
