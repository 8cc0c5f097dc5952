/*
 * Draws one page of laid-out text from the host activity's text layout and turns touches on that
 * page into long-press actions. onDraw either fits a single-page bitmap to the view, draws a
 * status message chosen by drawState, or draws the text page through setView(Canvas), which paints
 * the background, calls drawPage and then speakCurrentLine. drawPage walks the lines from topLine,
 * moving to a second column at pageOffset, and sends image placeholder lines to drawImageLine and
 * selected lines to drawLineSegment or drawTextSegment. onTouchEvent records the down point and
 * schedules a delayed message; longPressHandler then picks an action by MainActivity.bookmarkMode.
 * The bookmark, search and editor helpers find the touched line from that same down point through
 * getRelativeLine.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import neo.maruglobal.R;

/**
 * Page state lives in topLine, pageIndex, selection and downPoint; setView(int), onTouchEvent and
 * reset change it, and every drawing and menu method reads it.
 */
public class MyView2 extends View {
    // first line shown on the current page
    int topLine;
    /**
     * Page number last passed to setView(int); topLine is derived from it, and the TTS and
     * slideshow actions receive it.
     */
    int pageIndex;
    /**
     * Loaded from resources in init; addBookmarkAtLine refuses a line whose text equals this
     * string.
     */
    String suppressImageText;
    /**
     * Read by onDraw only when ready is false: 0 or below draws the text page, and 1, 2, 3 and 4
     * each draw a different message. onDraw sets it to 1 for a single-page document that has no
     * bitmap.
     */
    int drawState;
    /**
     * While this is set and the activity's ttsActive flag is on, onTouchEvent consumes every event
     * without acting on it.
     */
    boolean touchBlocked;
    /**
     * 0 after ACTION_UP or ACTION_CANCEL, 1 while pressed in a mode that has a long-press action,
     * 2 once the finger moves past touchSlop, 4 while pressed in any other mode, 6 after the
     * long-press action has run.
     */
    int touchMode = 0;
    /**
     * Receives message 2, which ACTION_DOWN posts for the down time plus the long-press timeout
     * and which a new ACTION_DOWN or reset removes.
     */
    final Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message arrives late, so it can land after the activity is torn down; in that
            // case nothing is done.
            if (activity.destroyed)
                return;
            // The action runs only if the finger is still down and has not moved past the slop.
            // Setting touchMode to 6 makes later MOVE events leave it alone, and touchLocked stays
            // set until ACTION_UP or ACTION_CANCEL clears it.
            if (msg.what == 2 && touchMode == 1) {
                touchMode = 6;
                activity.touchLocked = true;
                // Each value maps to one action: 1 bookmark, 4 and 256 a toast, 16 search, 32 a
                // menu, 64 speech from this page, 128 the editor, 5 the slideshow dialog.
                int bookmarkMode = MainActivity.bookmarkMode;
                if (bookmarkMode == 1) {
                    AppUtils.vibrateShort(activity);
                    addBookmarkAtLine();
                } else if (bookmarkMode == 4) {
                    AppUtils.vibrateShort(activity);
                    Toast.makeText(activity, R.string.arrowwarn, Toast.LENGTH_SHORT)
                            .show();
                } else if (bookmarkMode == 16) {
                    AppUtils.vibrateShort(activity);
                    showSearchMenu(false);
                } else if (bookmarkMode == 32) {
                    AppUtils.vibrateShort(activity);
                    // Takes bits 8 to 15 of menuButton. For example, 0x0301 gives 3, which opens
                    // the tools menu; any value other than 2 or 3 opens the main menu.
                    int action = (MainActivity.menuButton >> 8) & 0xff;
                    if (action == 2 || action == 3) {
                        showToolsMenu();
                    } else {
                        showMainMenu();
                    }
                } else if (bookmarkMode == 64) {
                    AppUtils.vibrateShort(activity);
                    // Below API 15 a notice dialog is shown in place of starting speech.
                    if (Build.VERSION.SDK_INT < 15)
                        new ShowAgainDialog(activity, activity.getString(R.string.tts),
                                activity.getString(R.string.unsupport_tts), false, false).getIndex();
                    else
                        activity.startSpeakingPages(false, new int[]{pageIndex}, false);
                } else if (bookmarkMode == 128) {
                    AppUtils.vibrateShort(activity);
                    gotoPosition(false);
                } else if (bookmarkMode == 5) {// slide show
                    AppUtils.vibrateShort(activity);
                    // The slide timer is stopped before the slideshow dialog opens, so the dialog
                    // does not run while the timer keeps going.
                    if (activity.autoSlide) {
                        activity.autoSlide = false;
                        activity.stopSlideTimer();
                    }
                    new TextSlideshowDialog(MyView2.this.activity, pageIndex, R.string.slideshow_desc2)
                            .showDialog();
                } else if (bookmarkMode == 256) {
                    AppUtils.vibrateShort(activity);
                    Toast.makeText(activity, R.string.fastskip_desc2, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Set in init by casting the view's Context, so the view must be created with a
     * TextRecycleViewActivity; any other Context makes the cast throw ClassCastException.
     */
    TextRecycleViewActivity activity;
    /**
     * Reused by onDraw for each single-page bitmap; setScale replaces its earlier contents before
     * each use.
     */
    Matrix matrix = new Matrix();
    /**
     * Shared by drawImageLine calls; inSampleSize is overwritten on every decode from the
     * placeholder's cache key.
     */
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Only setViewSize assigns these, and they stay 0 until it is called; layout, column split and
     * image fitting all read them.
     */
    private int viewWidth, viewHeight;
    /**
     * drawPage resets clearPending when called with clear set, and onTouchEvent ignores touches
     * while it is set. onDraw draws the text page whenever ready is true, whatever drawState
     * holds.
     */
    private boolean clearPending, ready;
    /**
     * Shared by all instances; initPaint creates it lazily, and it is used only to draw the status
     * messages.
     */
    static Paint textPaint;
    /**
     * Scratch widths for drawJustifiedText. It grows when a line has more words than its length
     * and never shrinks.
     */
    int[] lineWidths = new int[100];
    /**
     * Scratch buffer for splitWords. It grows to the text length when the text is longer than the
     * buffer.
     */
    String[] wordBuffer = new String[500];
    /**
     * init replaces this default with 5 pixels per unit of display density.
     */
    int touchSlop = 6;
    /**
     * Lines from startLine to endLine are drawn with highlight. After clear() both are -1, so
     * every line index of 0 or more satisfies n > endLine and is drawn plainly.
     */
    SelectionRange selection = new SelectionRange();
    // touch-down point in view coordinates
    private PointF downPoint = new PointF();
    /**
     * Screen coordinates of the down event. The slop test compares raw positions, so the view's
     * own position on screen does not affect it.
     */
    private PointF rawDownPoint = new PointF();
    /**
     * Raw coordinates of the latest event, refreshed at the top of onTouchEvent before the action
     * switch.
     */
    private PointF rawPoint = new PointF();

    /**
     * All three constructors end in init, which needs getContext() to already be the activity.
     */
    public MyView2(Context context) {
        super(context);
        init();
    }

    public MyView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    private void init() {
        // setLayerType exists from API 11. Software layers are used on APIs 11 to 17 in all cases,
        // and from API 18 only when displayDensity is 2.0 or less.
        int sdk = Build.VERSION.SDK_INT;
        // software rendering on older devices or at low density
        if (sdk > 10 && (sdk < 18 || TextRecycleViewActivity.displayDensity <= 2.0F))
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        activity = (TextRecycleViewActivity) getContext();
        suppressImageText = activity.getString(R.string.surpressimage);
        // For example, density 3.0 gives a 15-pixel slop.
        touchSlop = (int) (TextRecycleViewActivity.displayDensity * 5.0F);
    }

    /**
     * Draws the pieces of text split on single spaces and puts xSpacing between pieces in place of
     * the space glyph. An empty piece from doubled spaces adds only xSpacing, and the last piece
     * adds its width but no gap. Returns the x just past the text, so callers can chain segments.
     * Example: pieces "ab", "", "cd" with spacing 10 and "ab" 20 wide advance x by 30, then 10,
     * then by the width of "cd".
     */
    private float drawSpacedText(Canvas c, String text, float x, float y, float xSpacing) {
        if (text.length() == 0)
            return x;
        String[] words = splitWords(text);
        int i = 0;
        for (String word : words) {
            if (word.length() > 0) {
                c.drawText(word, x, y, activity.paint);
                if (i + 1 < words.length)
                    x += activity.textLayout.measureWidth(word) + xSpacing;
                else if (i + 1 == words.length)
                    x += activity.textLayout.measureWidth(word);
            } else if (i + 1 < words.length)
                x += xSpacing;
            i++;
        }
        return x;
    }

    /**
     * Spreads the width left over after the words evenly across the gaps between them. With
     * several words it returns the ending x; with one word it draws it plainly and returns only
     * its width; empty text returns 0.
     */
    private float drawJustifiedText(Canvas c, String text, float x, float y, int maxSize) {
        if (text.length() == 0)
            return 0f;
        String[] words = splitWords(text);
        if (words.length > 1) {
            if (words.length > lineWidths.length)
                lineWidths = new int[words.length];
            int totalWidth = 0;
            int i = 0;
            for (String word : words) {
                if (word.length() > 0)
                    totalWidth += lineWidths[i] = activity.textLayout.measureWidth(word);
                else
                    lineWidths[i] = 0;
                i++;
            }
            // The subtraction and division are done in int before conversion to float. For
            // example, maxSize 301, words 240 wide and three words give 61 / 2 = 30 per gap. The
            // result is negative when the words are wider than maxSize.
            float xSpacing = (maxSize - totalWidth) / (words.length - 1);
            i = 0;
            for (String word : words) {
                if (word.length() > 0)
                    c.drawText(word, x, y, activity.paint);
                i++;
                if (i < words.length)
                    x += lineWidths[i-1] + xSpacing;
                else if (i == words.length)
                    x += lineWidths[i-1];
            }
            return x;
        } else {
            c.drawText(text, x, y, activity.paint);
            return activity.textLayout.measureWidth(text);
        }
    }

    /**
     * Returns the run of characters around startAt that lies between separators from
     * DialogUtils.secondaryChars or sentenceEndChars, keeping at most maxSize characters counted
     * from the run's start. Returns "" when startAt itself is a separator. startAt must be a valid
     * index into text.
     */
    private String extractWord(String text, int startAt, int maxSize) {
        int end = text.length();
        if (DialogUtils.secondaryChars.contains(text.charAt(startAt))
                || DialogUtils.sentenceEndChars.contains(text.charAt(startAt)))
            return "";

        for (int i = startAt + 1; i < end; i++) {
            char c = text.charAt(i);
            if (DialogUtils.secondaryChars.contains(c) || DialogUtils.sentenceEndChars.contains(c)) {
                end = i;
                break;
            }
        }
        int start = 0;
        for (int i = startAt - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (DialogUtils.secondaryChars.contains(c) || DialogUtils.sentenceEndChars.contains(c)) {
                start = i + 1;
                break;
            }
        }
        // For example, a run from 3 to 40 with maxSize 20 gives substring(3, 23); a run shorter
        // than maxSize is returned whole.
        return text.substring(start, start + Math.min(end - start, maxSize));
    }

    /**
     * Reconfigures the shared paint on every call, even when it already exists: 14dp text in the
     * regular typeface, slanted by a negative skew, with antialiasing.
     */
    static void initPaint(Context context) {
        if (textPaint == null)
            textPaint = new Paint();
        textPaint.setTextSize(AppUtils.dpToPx(context, 14f));
        textPaint.setTypeface(MainActivity.regularTypeface);
        textPaint.setTextSkewX(-0.25f);
        textPaint.setAntiAlias(true);
    }

    /**
     * Draws lines from topLine through endLine at baselines topMargin, topMargin + lineHeight, and
     * so on. startX is the left edge of the first column. When clear is true, clearPending is
     * reset once the page has been drawn.
     */
    private void drawPage(Canvas canvas, int topLine, boolean clear, int startX) {
        try {
            // A negative topLine draws nothing, but still releases clearPending so touches are not
            // blocked.
            if (topLine < 0) {
                if (clear)
                    clearPending = false;
                return;
            }
            // Holds the layout's monitor for the whole draw; countCharsBefore and getTextsInPage
            // lock the same object. Example endLine: with 95 lines, topLine 80 and 30 lines per
            // page, endLine = min(95, 110) - 1 = 94.
            synchronized (activity.textLayout) {
                int endLine = Math.min(activity.textLayout.getLineCount(),
                        topLine + activity.linesPerPage) - 1;
                int startY = activity.topMargin;
                int defaultColor = activity.paint.getColor();
                int secondColX = viewWidth / 2 + activity.paddingX;
                // First pass: a rule under each line in the average of text and background color;
                // black text on white gives about 127 grey.
                if (activity.underlineText) {
                    activity.paint.setColor(Color.rgb(
                            (Color.red(defaultColor) + Color.red(activity.backgroundColor)) / 2,
                            (Color.green(defaultColor) + Color.green(activity.backgroundColor)) / 2,
                            (Color.blue(defaultColor) + Color.blue(activity.backgroundColor)) / 2));
                    // The rule sits below the baseline by 4 pixels per half unit of density, at
                    // least 4. Density 3.0 gives (int)1.5 = 1, so 4; density 4.0 gives 8.
                    int density = Math.max(1, (int) (TextRecycleViewActivity.displayDensity / 2)) * 4;
                    int lineEndX = activity.twoColumn ? viewWidth / 2 - activity.paddingX
                            : viewWidth - activity.paddingX;
                    int lineStartX = startX;
                    for (int n = topLine; n <= endLine; n++) {
                        // Line pageOffset of the page is the first line of the right column, so y
                        // restarts at the top margin and x moves to the second column.
                        if (activity.twoColumn && n - topLine == activity.pageOffset) {
                            lineEndX = viewWidth - activity.paddingX;
                            startY = activity.topMargin;
                            lineStartX = secondColX;
                        }
                        canvas.drawLine(lineStartX, startY + density, lineEndX, startY + density, activity.paint);
                        startY += activity.lineHeight;
                    }
                    // The paint color is restored and y rewound so the text pass starts from the
                    // same baseline as the rules.
                    activity.paint.setColor(defaultColor);
                    startY = activity.topMargin;
                }
                // In two columns each column is (width - 4 * paddingX) / 2 wide; otherwise it is
                // width - 2 * paddingX. For example, width 1080 and paddingX 30 give 480 or 1020.
                int justifyWidth = activity.twoColumn ? (viewWidth - activity.paddingX * 4) / 2 :
                        viewWidth - activity.paddingX * 2;
                int n = topLine;
                // Holds the first token of the last image placeholder drawn, so a multi-line image
                // is drawn once and not once per line.
                String lastImgIndicator = null;
                while (n <= endLine) {
                    if (activity.twoColumn && n - topLine == activity.pageOffset) {
                        startY = activity.topMargin;
                        startX = secondColX;
                    }
                    String line = activity.textLayout.getLine(n);
                    if (line == null) {
                        startY += activity.lineHeight;
                        n++;
                        continue;
                    }
                    // Placeholder lines are split on spaces. The first token is the placeholder
                    // character plus an entry number for imageSource, the second is the decode
                    // sample size (0 draws the error text), the third is the image's line count,
                    // and the fourth is this line's position within it.
                    if (line.length() > 0 && line.charAt(0) == ChapterReader.placeholderChar) {
                        String[] arr = line.split(" ");
                        int cacheKey = Integer.parseInt(arr[1]);
                        if (cacheKey == 0) {
                            canvas.drawText(activity.getString(R.string.image_err), startX, startY,
                                    activity.paint);
                            startY += activity.lineHeight;
                            n++;
                        } else {
                            // draw the image once and skip its remaining lines
                            int imageLines = Integer.parseInt(arr[2]);
                            int currentImageLine = Integer.parseInt(arr[3]);
                            // After drawing, n and y jump past the image's remaining lines. For
                            // example, an image of 5 lines met at position 2 advances 3 lines.
                            if (!arr[0].equals(lastImgIndicator)) {
                                // Passes the top of the current line (baseline minus text size) so
                                // drawImageLine can move up to the image's first line.
                                if (!drawImageLine(canvas, Integer.parseInt(arr[0].substring(1)),
                                        currentImageLine, imageLines, startY - activity.textSize,
                                        cacheKey)) {
                                    canvas.drawText(activity.getString(R.string.image_err), startX,
                                            startY, activity.paint);
                                }
                                n += (imageLines - currentImageLine);
                                startY += (imageLines - currentImageLine) * activity.lineHeight;
                                lastImgIndicator = arr[0];
                            }
                        }
                    } else {
                        // Lines outside the selection use the paint's current color. With
                        // verticalLayout the line is trimmed and justified when the layout reports
                        // a break at it.
                        if (n < selection.startLine || n > selection.endLine) {
                            if (activity.verticalLayout) {
                                line = line.trim();
                                if (activity.textLayout.isBreakAt(n))
                                    drawJustifiedText(canvas, line, startX, startY, justifyWidth);
                                else
                                    canvas.drawText(line, startX, startY, activity.paint);
                            } else
                                canvas.drawText(line, startX, startY, activity.paint);
                        } else if (activity.verticalLayout) {
                            if (activity.textLayout.isBreakAt(n))
                                drawLineSegment(canvas, line, n, startX, startY, defaultColor,
                                        justifyWidth);
                            else
                                drawTextSegment(canvas, line, n, startX, startY, defaultColor, true);
                        } else
                            drawTextSegment(canvas, line, n, startX, startY, defaultColor, false);
                        // Only text lines step here; image lines move y and n inside their own
                        // branch.
                        startY += activity.lineHeight;
                        n++;
                    }
                }
            }
            // Reached only if the whole page drew; an exception inside the try skips this, so
            // clearPending keeps its value.
            if (clear)
                clearPending = false;
        } catch (Exception e) {
        }
    }

    /**
     * Draws a justified selected line in up to three pieces: the unselected prefix, the
     * highlighted part in the inverted color, and the unselected tail, all with one shared gap
     * width.
     */
    private void drawLineSegment(Canvas canvas, String text, int lineNo, int startX,
                                 float startY, int defaultColor, int maxWidth) {
        String s = text;
        int len = s.length();
        int trimStart = 0;
        while (trimStart < len && s.charAt(trimStart) <= ' ')
            trimStart++;
        while (trimStart < len && s.charAt(len - 1) <= ' ')
            len--;

        if (trimStart > 0 || len < s.length())
            s = s.substring(trimStart, len);
        if (s.length() == 0)
            return;
        // Selection offsets refer to the untrimmed line, so they are shifted by the trimmed
        // leading characters. For example, trimStart 2 with start 5 and end 9 gives 3 and 7. If
        // the selection began inside the trimmed lead, the start becomes 0; if it ends there too,
        // both become -1.
        int startTextSel = selection.startChar;
        int endTextSel = selection.endChar;
        if (trimStart > 0) {
            if (trimStart < startTextSel) {
                startTextSel -= trimStart;
                endTextSel -= trimStart;
            } else if (trimStart < endTextSel) {
                endTextSel -= trimStart;
                startTextSel = 0;
            } else {
                startTextSel = endTextSel = -1;
            }
        }
        String[] words = splitWords(s);
        float xSpacing = 0;
        if (words.length > 1) {
            int totalWidth = 0;
            for (String word : words) {
                if (word.length() > 0)
                    totalWidth += activity.textLayout.measureWidth(word);
            }
            // Computed once over the whole trimmed line, so the prefix, highlight and tail keep
            // the same gaps as an unselected justified line.
            xSpacing = (maxWidth - totalWidth) / (words.length - 1);
        }
        float startX2 = startX;
        // On the first selected line, the text before the selection is drawn in the default color
        // and x continues from where it ends.
        if (lineNo == selection.startLine) {

            if (startTextSel >= 0) {
                // Clamped so a selection start past the trimmed text highlights nothing on this
                // line and does not throw.
                if (startTextSel > s.length())
                    startTextSel = s.length();
                startX2 = drawSpacedText(canvas, s.substring(0, startTextSel), startX2, startY, xSpacing);
                s = s.substring(startTextSel);
            }
            // When the selection starts and ends on one line, the end is made relative to the tail
            // left after the prefix. For example, start 3 and end 7 leave 4 characters to
            // highlight.
            if (lineNo == selection.endLine)
                endTextSel -= startTextSel;
        }
        activity.paint.setColor(activity.invertedTextColor());
        // The rest is highlighted when this is not the last selected line, when there is no end,
        // or when the end falls exactly at the tail's end.
        if (lineNo != selection.endLine || endTextSel < 0 || endTextSel == s.length()) {
            drawSpacedText(canvas, s, startX2, startY, xSpacing);
            activity.paint.setColor(defaultColor);
        } else {
            if (endTextSel > s.length())
                endTextSel = s.length();
            startX2 = drawSpacedText(canvas, s.substring(0, endTextSel), startX2, startY, xSpacing);
            activity.paint.setColor(defaultColor);
            drawSpacedText(canvas, s.substring(endTextSel), startX2, startY, xSpacing);
        }
    }

    /**
     * Same three-piece highlight as drawLineSegment, but with normal glyph spacing measured by the
     * paint. Trimming and offset shifting happen only when trim is set.
     */
    private void drawTextSegment(Canvas canvas, String text, int lineNo, int startX,
                                 float startY, int defaultColor, boolean trim) {
        float startX2 = startX;
        String s1;
        String s = text;
        int startTextSel = selection.startChar;
        int endTextSel = selection.endChar;
        if (trim) {
            int len = s.length();
            int trimStart = 0;
            while (trimStart < len && s.charAt(trimStart) <= ' ')
                trimStart++;
            while (trimStart < len && s.charAt(len - 1) <= ' ')
                len--;

            if (trimStart > 0 || len < s.length())
                s = s.substring(trimStart, len);
            if (trimStart > 0) {
                if (trimStart < startTextSel) {
                    startTextSel -= trimStart;
                    endTextSel -= trimStart;
                } else if (trimStart < endTextSel) {
                    endTextSel -= trimStart;
                    startTextSel = 0;
                } else {
                    startTextSel = endTextSel = -1;
                }
            }
        }
        // Unlike drawLineSegment, the start offset is used here without clamping against the line
        // length.
        if (lineNo == selection.startLine) {
            if (startTextSel >= 0) {
                s1 = s.substring(0, startTextSel);
                canvas.drawText(s1, startX2, startY, activity.paint);
                startX2 += activity.paint.measureText(s1);
                s = s.substring(startTextSel);
            }
            if (lineNo == selection.endLine)
                endTextSel -= startTextSel;
        }
        activity.paint.setColor(activity.invertedTextColor());
        // An end at or beyond the tail length highlights the whole tail in one call.
        if (lineNo != selection.endLine || endTextSel < 0 || endTextSel >= s.length()) {
            canvas.drawText(s, startX2, startY, activity.paint);
            activity.paint.setColor(defaultColor);
        } else {
            s1 = s.substring(0, endTextSel);
            canvas.drawText(s1, startX2, startY, activity.paint);
            activity.paint.setColor(defaultColor);
            // The tail starts after the measured width of the highlighted part, so the three
            // pieces join without a gap.
            canvas.drawText(s.substring(endTextSel),
                    startX2 + activity.paint.measureText(s.substring(0, endTextSel)),
                    startY, activity.paint);
        }
    }

    /**
     * Only file-scheme URIs are edited. A path under the app cache directory, or a name without a
     * text extension, gets a warning dialog. A file on a storage volume needs writable access on
     * API 23 and later, and gets a guide dialog below that. Other files open the editor directly.
     */
    static void openEditor(final TextRecycleViewActivity activity, final int lineNo, final int index) {
        Uri uri = activity.document.getUri();
        if (!"file".equals(uri.getScheme())) {
            new ShowAgainDialog(activity, activity.getString(R.string.warning),
                    activity.getString(R.string.edittext_unsupport1), false, false).getIndex();
        } else if (uri.getPath().startsWith(activity.getCacheDir().getAbsolutePath())) {
            new ShowAgainDialog(activity, activity.getString(R.string.warning),
                    activity.getString(R.string.edittext_unsupport2), false, false).getIndex();
        } else {
            final File file = new File(uri.getPath());
            if (AppUtils.isTextExt(AppUtils.getFileExtensionLower(file.getName()))) {
                if (PathUtils.isOnStorageVolume(file.getAbsolutePath())) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        new ShowAgainDialog(activity, activity.getString(R.string.warning),
                                activity.getString(R.string.editguide2), false, false).getIndex();
                    } else {
                        PathUtils.requestWritableAccess(file, activity, new PathUtils.PermissionCallback() {
                            @Override
                            public void onWritableGranted(Uri path, String _path) {
                                startEditActivity(activity, lineNo, index, file);
                            }

                            @Override
                            public void onWritableRevoked(String _path) {
                                // If access is revoked, the dialog's action asks for a document
                                // tree with request code 42; the result goes to the activity's
                                // onActivityResult.
                                new MessageDialog(activity, R.string.cnl) {
                                    @Override
                                    public void getCurrentPath() {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        activity.startActivityForResult(intent, 42);
                                    }
                                }.getIndex();
                            }
                        });
                    }
                } else
                    startEditActivity(activity, lineNo, index, file);
            } else {
                new ShowAgainDialog(activity, activity.getString(R.string.warning),
                        activity.getString(R.string.editwarn2), false, false).getIndex();
            }
        }
    }

    /**
     * Opens EditActivity for result code 15 with the line, the character index, the caller's class
     * name, the window width and the File in the extras. CLEAR_TOP avoids stacking a second
     * editor.
     */
    private static void startEditActivity(TextRecycleViewActivity activity, int lineNo, int index, File file) {
        Intent intent = new Intent(activity, EditActivity.class);
        intent.putExtra("line", lineNo);
        intent.putExtra("index", index);
        intent.putExtra("class", "TextRecycleViewActivity");
        intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
        intent.putExtra("file", file);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, 15);
    }

    /**
     * Runs after each page draw. While TTS is active and speaking, pending speechText is
     * normalized into title and spoken with QUEUE_FLUSH, which replaces anything queued; the field
     * is cleared so it is spoken once. Text that normalizes to empty runs utteranceDone on the UI
     * thread so the sequence goes on. With nothing pending and ttsState 2, speech resumes at the
     * line after the selection start.
     */
    static void speakCurrentLine(TextRecycleViewActivity activity, SelectionRange range) {
        activity.title = null;
        if (activity.ttsActive && activity.speaking) {
            String speechText = activity.speechText;
            if (speechText != null) {
                activity.title = speechText;
                activity.speechText = null;
                activity.title = TextPageView.normalizeForSpeech(activity.ttsAnnounce, activity.title);
                if (activity.title.length() == 0)
                    activity.runOnUiThread(activity.utteranceDone);
                else {
                    TextRecycleViewActivity.tts.speak(activity.title, TextToSpeech.QUEUE_FLUSH, activity.ttsParams);
                }
            } else if (activity.ttsState == 2) {
                activity.speakFrom(range.startLine + 1);
            }
        }
    }

    /**
     * Clears the highlight and drops a pending long-press message so it cannot fire after the view
     * is reused.
     */
    void reset() {
        selection.clear();
        longPressHandler.removeMessages(2);
    }

    /**
     * Draws the background, then the page at topLine with clear set, starting at the left padding,
     * and then lets speech advance.
     */
    private void setView(Canvas canvas) {
        canvas.save();
        canvas.drawColor(activity.backgroundColor);
        drawPage(canvas, topLine, true, activity.paddingX);
        canvas.restore();
        speakCurrentLine(activity, selection);
    }

    void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    void gotoPosition(boolean fromBookmark) {
        int q = 0, wq;
        if (activity.textLayout.getLineCount() > 0) {
            if (!fromBookmark) {
                int lineNo = getRelativeLine();
                int jumpToLine = topLine + lineNo;
                // A negative target leaves q at 0; one past the end is clamped to the last line.
                if (jumpToLine >= 0) {
                    if (jumpToLine >= activity.textLayout.getLineCount())
                        q = activity.textLayout.getLineCount() - 1;
                    else
                        q = jumpToLine;
                }
                String line = activity.textLayout.getLine(q);
                wq = activity.textLayout.breakIndex(line, downPoint.x, getPaddingLeft());
            } else {
                q = topLine;
                wq = 0;
            }
        } else
            wq = 0;
        openEditor(activity, q, wq);
    }

    /**
     * Builds the long-press menu, stopping any auto slide first. A single-page document offers
     * only slideshow and the full menu, so positions 0 and 1 are reinterpreted in the handler.
     * Text files other than "met" get an edit entry at position 4; otherwise position 4 is the
     * full menu.
     */
    void showMainMenu() {
        if (activity.autoSlide) {
            activity.autoSlide = false;
            activity.stopSlideTimer();
        }
        String ext = AppUtils.getFileExtensionLower(activity.document.getName());
        boolean isTextFile = AppUtils.isTextExt(ext) && !"met".equals(ext);
        Resources r = getResources();
        final String menuText[];
        final Bitmap[] menuIcons;
        if (activity.document.getCount() == 1) {
            menuText = new String[]{activity.getString(R.string.slide),
                    activity.getString(R.string.showmenu),
            };
            menuIcons = new Bitmap[]{
                    IconBitmaps.slideshowIcon(r),
                    IconBitmaps.menuIcon(r),
            };
        } else {
            if (isTextFile) {
                menuText = new String[]{activity.getString(R.string.selectact1),
                        activity.getString(R.string.selectact3),
                        activity.getString(R.string.tts),
                        activity.getString(R.string.slide),
                        activity.getString(R.string.edittext),
                        activity.getString(R.string.showmenu)};
                menuIcons = new Bitmap[]{IconBitmaps.bookmarkMenuIcon(r),
                        IconBitmaps.textSearchIcon(r),
                        IconBitmaps.ttsIcon(r),
                        IconBitmaps.slideshowIcon(r),
                        IconBitmaps.editIcon(r),
                        IconBitmaps.menuIcon(r),
                };
            } else {
                menuText = new String[]{activity.getString(R.string.selectact1),
                        activity.getString(R.string.selectact3),
                        activity.getString(R.string.tts),
                        activity.getString(R.string.slide),
                        activity.getString(R.string.showmenu),
                };
                menuIcons = new Bitmap[]{
                        IconBitmaps.bookmarkMenuIcon(r),
                        IconBitmaps.textSearchIcon(r),
                        IconBitmaps.ttsIcon(r),
                        IconBitmaps.slideshowIcon(r),
                        IconBitmaps.menuIcon(r),
                };
            }
        }
        // Copied to a final local so the anonymous dialog can read the value computed above.
        final boolean editable = isTextFile;
        new ChoiceDialog(activity, activity.getString(R.string.selectact), menuText, menuIcons) {
            @Override
            public void onItemSelected() {
                // Position meanings depend on which list was built; the getCount() checks repeat
                // the test used to build it.
                if (selectedPosition == 0) {
                    if (MyView2.this.activity.document.getCount() == 1) {
                        new TextSlideshowDialog(MyView2.this.activity, MyView2.this.pageIndex,
                                R.string.slideshow_desc2).showDialog();
                        return;
                    }
                    MyView2.this.addBookmarkAtLine();
                } else if (selectedPosition == 1) {
                    if (MyView2.this.activity.document.getCount() == 1) {
                        MyView2.this.activity.showOpt(null);
                        return;
                    }
                    MyView2.this.showSearchMenu(false);
                } else if (selectedPosition == 2) {
                    if (Build.VERSION.SDK_INT < 15)
                        new ShowAgainDialog(MyView2.this.activity, MyView2.this.activity.getString(R.string.tts),
                                MyView2.this.activity.getString(R.string.unsupport_tts), false, false).getIndex();
                    else
                        MyView2.this.activity.startSpeakingPages(false, new int[]{MyView2.this.pageIndex}, false);
                } else if (selectedPosition == 3) {
                    new TextSlideshowDialog(MyView2.this.activity,
                            MyView2.this.pageIndex, R.string.slideshow_desc2).showDialog();
                } else if (selectedPosition == 4) {
                    if (editable)
                        MyView2.this.gotoPosition(false);
                    else
                        MyView2.this.activity.showOpt(null);
                } else if (selectedPosition == 5) {
                    MyView2.this.activity.showOpt(null);
                }
            }
        }
                .show();
    }

    /**
     * Same pattern as showMainMenu but with font, color and charset entries. A single-page
     * document gets only a notice whose action opens the full menu.
     */
    void showToolsMenu() {
        if (activity.autoSlide) {
            activity.autoSlide = false;
            activity.stopSlideTimer();
        }
        if (activity.document.getCount() == 1) {
            new ShowAgainDialog(activity, activity.getString(R.string.warning),
                    activity.getString(R.string.nomoremenu),
                    activity.getString(R.string.showmenu)) {
                @Override
                public void getCurrentPath() {
                    MyView2.this.activity.showOpt(null);
                }
            }.getIndex();
            return;
        }
        String ext = AppUtils.getFileExtensionLower(activity.document.getName());
        boolean isTextFile = AppUtils.isTextExt(ext) && !"met".equals(ext);
        Resources r = getResources();
        final String menuText[];
        final Bitmap[] menuIcons;
        if (isTextFile) {
            menuText = new String[]{activity.getString(R.string.selectact1),
                    activity.getString(R.string.font_effect),
                    activity.getString(R.string.colorsettings),
                    activity.getString(R.string.charset),
                    activity.getString(R.string.edittext),
                    activity.getString(R.string.showmenu)};
            menuIcons = new Bitmap[]{IconBitmaps.bookmarkMenuIcon(r),
                    IconBitmaps.setupIcon(r),
                    IconBitmaps.colorIcon(r),
                    IconBitmaps.encodingIcon(r),
                    IconBitmaps.editIcon(r),
                    IconBitmaps.menuIcon(r),
            };
        } else {
            menuText = new String[]{activity.getString(R.string.selectact1),
                    activity.getString(R.string.font_effect),
                    activity.getString(R.string.colorsettings),
                    activity.getString(R.string.charset),
                    activity.getString(R.string.showmenu)};
            menuIcons = new Bitmap[]{IconBitmaps.bookmarkMenuIcon(r),
                    IconBitmaps.setupIcon(r),
                    IconBitmaps.colorIcon(r),
                    IconBitmaps.encodingIcon(r),
                    IconBitmaps.menuIcon(r),
            };
        }
        final boolean editable = isTextFile;
        new ChoiceDialog(activity, activity.getString(R.string.selectact), menuText, menuIcons) {
            @Override
            public void onItemSelected() {
                if (selectedPosition == 0)
                    MyView2.this.addBookmarkAtLine();
                else if (selectedPosition == 1)
                    MyView2.this.activity.openFontSetup(false);
                else if (selectedPosition == 2)
                    MyView2.this.activity.openColorSetup();
                else if (selectedPosition == 3)
                    MyView2.this.activity.openFileOptions();
                else if (selectedPosition == 4) {
                    if (editable)
                        MyView2.this.gotoPosition(false);
                    else
                        MyView2.this.activity.showOpt(null);
                } else if (selectedPosition == 5) {
                    MyView2.this.activity.showOpt(null);
                }
            }
        }
                .show();
    }

    /**
     * Bookmarks the touched text line, naming its position as a section (the layout's line style)
     * and a character count within that section. Blank lines, the suppressed-image text and image
     * placeholders are refused with a toast.
     */
    void addBookmarkAtLine() {
        if (activity.textLayout.getLineCount() == 0) {
            Toast.makeText(activity, activity.getString(R.string.notext), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        int lineNo = getRelativeLine();
        int jumpToLine = topLine + lineNo;
        if (jumpToLine < 0 || jumpToLine > activity.textLayout.getLineCount()) {
            Toast.makeText(activity, activity.getString(R.string.nocontent), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        int offset = 0;
        // In two-column mode a touch in the right half maps to the right column. For example,
        // pageOffset 20 and touched row 3 give topLine + 23.
        if (activity.twoColumn && isRightHalf()) {
            offset = activity.pageOffset;
            jumpToLine += offset;
        }
        String line = activity.textLayout.getLine(jumpToLine);
        if (line == null || line.trim().length() == 0 ||
                suppressImageText.equals(line) || line.startsWith(ChapterReader.placeholder)) {
            Toast.makeText(activity, activity.getString(R.string.notext), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        int section = activity.textLayout.getLineStyle(jumpToLine);
        int index = countCharsBefore(section, jumpToLine);
        showBookmarkDialog(activity, activity.document, line, section, index, null);
    }

    /**
     * Walks back from the line before jumpToLine and stops at the first line with a different
     * style, adding each line's length. For example, two earlier lines of 40 and 35 characters in
     * the same section give 75. The lock is reentrant, so getTextsInPage can call this while
     * holding it.
     */
    int countCharsBefore(int currentSection, int jumpToLine) {
        int index = 0;
        synchronized (activity.textLayout) {
            for (int i = jumpToLine - 1; i >= 0; --i) {
                if (currentSection != activity.textLayout.getLineStyle(i))
                    break;
                index += activity.textLayout.getLine(i).replace('\t', ' ').length();
            }
            return index;
        }
    }

    /**
     * Stores bookmarks in the "guelga-pref" preferences under "bm-txt-" plus the document path, as
     * a tab-separated list. Each entry is an optional name, then section and index after commas, a
     * space, and the line text, with the current path and TextPageView.recordSeparator in front
     * when a path exists.
     */
    void showBookmarkDialog(final Activity activity, final ArchiveEntrySource document,
                            String lineText, final int section, final int index,
                            final Runnable callback) {
        // Tabs become spaces so the line text cannot split the tab-separated list.
        lineText = lineText.replace('\t', ' ');
        lineText = lineText.replace((char) 0x1e, ' ');
        final String lt = lineText;
        String text = activity.getString(R.string.addbookmark);
        text += "\n\n" + activity.getString(R.string.lineno) + " " + section + "," + index + "\n"
                + activity.getString(R.string.content) + " " + lineText;
        String s = AppUtils.uriToPath(document.getUri());
        final String key = "bm-txt-" + s;
        final SharedPreferences preferences = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        final String values = preferences.getString(key, null);
        final String path = document.getCurrentPath();
        final RenameDialog verifyDialog = new RenameDialog(activity, activity.getString(R.string.bookmark),
                AppUtils.formatParagraphs(text), null) {
            @Override
            public void onNameResult(String mark) {
                String key2;
                if (mark == null || mark.length() == 0)
                    key2 = "," + section + "," + index + " " + lt;
                else
                    key2 = mark + "," + section + "," + index + " " + lt;
                if (path != null)
                    key2 = path + TextPageView.recordSeparator + key2;
                String value;
                if (values != null) {
                    String[] arr = values.split("\t");
                    // The new entry is merged into the existing entries through
                    // AppUtils.updateRecentList; with no saved list it becomes the only entry.
                    value = AppUtils.updateRecentList(arr, key2, true);
                } else
                    value = key2;
                SharedPreferences.Editor editPref = preferences.edit();
                editPref.putString(key, value);
                editPref.apply();
                // A caller-supplied callback replaces the confirmation toast.
                if (callback != null)
                    callback.run();
                else
                    Toast.makeText(activity, R.string.bookmarkadded, Toast.LENGTH_SHORT).show();
            }
        };
        verifyDialog.setValidator(new RenameDialog.NameValidator() {
            @Override
            public boolean validate(TextView errorText, String text) {
                // A null name is accepted, and the entry is then saved with an empty name.
                if (text == null)
                    return true;
                // Spaces and commas are refused because an entry's name ends at its first comma
                // and its text starts after the following space.
                if (text.indexOf(' ') >= 0) {
                    errorText.setText(R.string.invalidname5);
                    return false;
                }
                if (text.indexOf(',') >= 0) {
                    errorText.setText(R.string.invalidname6);
                    return false;
                }
                if (values == null)
                    return true;

                for (String item : values.split("\t")) {
                    // The name is everything before the first comma, with any path prefix up to
                    // recordSeparator removed, so duplicate names are compared without the path.
                    String bookmarkName = item.substring(0, item.indexOf(','));
                    int slash = bookmarkName.indexOf(TextPageView.recordSeparator);
                    if (slash > 0)
                        bookmarkName = bookmarkName.substring(slash + 1);
                    if (text.equals(bookmarkName)) {
                        errorText.setText(R.string.invalidname2);
                        return false;
                    }
                }
                return true;
            }
        });
        verifyDialog.show();
    }

    /**
     * searchType 1 opens SearchActivity, and 2 opens SearchActivity2 with a result list. Any other
     * value asks first, and when isChecked() is false the answer is saved to searchType so later
     * calls skip the dialog.
     */
    void showSearchMenu(final boolean useLastText) {
        if (activity.textLayout.getLineCount() == 0)
            Toast.makeText(activity, activity.getString(R.string.notext), Toast.LENGTH_SHORT).show();
        else {
            int searchType = MainActivity.searchType;
            if (searchType == 1)
                startSearch(false, useLastText);
            else if (searchType == 2)
                startSearch(true, useLastText);
            else {
                ShowAgainDialog dialog = new ShowAgainDialog(activity, activity.getString(R.string.selectact3),
                        activity.getString(R.string.searchtext_desc),
                        activity.getString(R.string.searchtype1), false, true,
                        true, activity.getString(R.string.searchtype2), false) {
                    @Override
                    public void getUri() {
                        if (noClicked) {
                            if (!isChecked()) {
                                MainActivity.searchType = 2;
                                MainActivity.saveSettings(MyView2.this.activity);
                            }
                            MyView2.this.startSearch(true, useLastText);
                        }
                    }

                    @Override
                    public void getCurrentPath() {
                        if (!isChecked()) {
                            MainActivity.searchType = 1;
                            MainActivity.saveSettings(MyView2.this.activity);
                        }
                        MyView2.this.startSearch(false, useLastText);
                    }
                };
                dialog.markDestructive();
                dialog.getIndex();
            }
        }
    }

    /**
     * Seeds the search with the word under the touch unless the last search text is reused; a
     * fresh search also clears earlier results. The activity's selection is cleared before the
     * search screen opens.
     */
    private void startSearch(boolean openResultList, boolean useLastText) {
        Intent intent;
        int lineNo = 0;
        String searchText = "";
        if (useLastText) {
            if (activity.lastText != null)
                searchText = activity.lastText;
        } else {
            lineNo = getRelativeLine();
            float posX = downPoint.x;
            if (topLine + lineNo >= 0 && topLine + lineNo < activity.textLayout.getLineCount()) {
                String line = activity.textLayout.getLine(topLine + lineNo).trim();
                int size = line.length();
                if (size > 0) {
                    int px = activity.paddingX;
                    // Finds the first prefix whose drawn width plus padding reaches the touch x,
                    // then takes up to 20 characters of the word around the character before it.
                    // For example, paddingX 30 and touch x 100 stop at the first prefix 70 or more
                    // pixels wide.
                    for (int i = 1; i < size; i++) {
                        if (px + activity.paint.measureText(line, 0, i) >= posX) {
                            searchText = extractWord(line, i - 1, 20);
                            break;
                        }
                    }
                }
            }
            if (activity.searchItems != null)
                activity.searchItems.clear();
        }
        activity.selection.clear();
        if (openResultList)
            intent = new Intent(activity, SearchActivity2.class);
        else
            intent = new Intent(activity, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("class", "TextRecycleViewActivity");
        intent.putExtra("text", searchText);
        // The absolute line, topLine plus the touched row, or just topLine when the last text is
        // reused.
        intent.putExtra("line", topLine + lineNo);
        intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
        activity.startActivity(intent);
    }

    boolean isRightHalf() {
        // Integer half of the width, so on an odd width the middle pixel counts as the left half.
        return downPoint.x > viewWidth / 2;
    }

    /**
     * Maps the touch y to a row on the page, clamped to 0 through linesPerPage - 1. For example,
     * topMargin 40, lineHeight 50 and y 160 give ceil(2.4) = 3.
     */
    int getRelativeLine() {
        return Math.max(0, Math.min(activity.linesPerPage - 1,
                (int) Math.ceil((downPoint.y - activity.topMargin) / activity.lineHeight)));
    }

    /**
     * Builds one search result per non-blank line on the page, labeled with its 1-based row. Blank
     * rows still advance the row count, so the labels match screen positions.
     */
    ArrayList<SearchActivity2.SearchResult> getTextsInPage() {
        ArrayList<SearchActivity2.SearchResult> items = new ArrayList<>();
        synchronized (activity.textLayout) {
            int endLine = Math.min(activity.textLayout.getLineCount(), topLine +
                    activity.linesPerPage) - 1;
            int index = 0;
            for (int n = topLine; n <= endLine; n++) {
                String line = activity.textLayout.getLine(n);
                if (line != null && line.trim().length() > 0) {
                    int section = activity.textLayout.getLineStyle(n);
                    items.add(new SearchActivity2.SearchResult(line, n, section,
                            countCharsBefore(section, topLine + index),
                            String.valueOf(index + 1)));
                }
                ++index;
            }
        }
        return items;
    }

    boolean drawImageLine(Canvas canvas, int imageEntry, int lineIndex, int lines, float startY,
                          int cacheKey) {

        // Decodes the entry at the sample size taken from the placeholder, in RGB_565. Returns
        // false when decoding yields no bitmap, and drawPage then draws the error text.
        InputStream inputStream = activity.textLayout.imageSource.openStream(imageEntry);
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inSampleSize = cacheKey;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
        if (bitmap != null) {
            int viewWidth2 = viewWidth - activity.paddingX * 2;

            // Moves from the current line's top up by lineIndex rows to the top of the image's
            // line band.
            startY = lineIndex * -1 * activity.lineHeight + startY;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float scale = 1;
            // Small images are enlarged: 3x when both sides are under a third of the usable area,
            // otherwise 2x when under half.
            if (bitmapWidth < viewWidth2 / 3 && bitmapHeight < viewHeight / 3)
                scale = 3;
            else if (bitmapWidth < viewWidth2 / 2 && bitmapHeight < viewHeight / 2)
                scale = 2;
            float scaledHeight = bitmapHeight * scale;

            // Centers the image vertically in its band. For example, 6 lines of 50 pixels and a
            // scaled height of 240 leave 30 above. Horizontally it is centered on the full view
            // width.
            float yOffsetTop = (activity.lineHeight * lines - scaledHeight) / 2f;
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((viewWidth - bitmapWidth * scale) / 2f, startY + yOffsetTop);
            canvas.drawBitmap(bitmap, matrix, activity.paint);
            return true;
        } else
            return false;
    }

    /**
     * Splits on every single space and keeps an empty string for each extra space, so "a  b" gives
     * "a", "", "b" and a trailing space gives a final "". Empty text gives one empty piece.
     */
    String[] splitWords(String text) {
        if (text.length() == 0)
            return new String[]{""};
        if (text.length() > wordBuffer.length)
            wordBuffer = new String[text.length()];
        int wordIdx = 0, i = 0, x;

        while (true) {
            x = text.indexOf(' ', i);
            if (x == i)
                wordBuffer[wordIdx++] = "";
            else if (x > i)
                wordBuffer[wordIdx++] = text.substring(i, x);
            else {
                wordBuffer[wordIdx++] = text.substring(i);
                String[] words = new String[wordIdx];
                System.arraycopy(wordBuffer, 0, words, 0, wordIdx);
                return words;
            }
            i = x + 1;
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // A single-page document is drawn as a bitmap scaled to fit and centered. For example, a
        // 540x540 bitmap in a 1080x1920 view scales by 2 with a 420-pixel top offset.
        if (activity.document.getCount() == 1) {
            ImageSource.ImageFrame frame = activity.document.getPage();
            if (frame != null && frame.bitmap != null) {
                canvas.save();
                canvas.drawColor(activity.backgroundColor);
                float scale = Math.min(viewWidth * 1f / frame.bitmap.getWidth(),
                        viewHeight * 1f / frame.bitmap.getHeight());
                matrix.setScale(scale, scale);
                float matchWidth = viewWidth - frame.bitmap.getWidth() * scale;
                float matchHeight = viewHeight - frame.bitmap.getHeight() * scale;
                matrix.postTranslate(matchWidth / 2, matchHeight / 2);
                canvas.drawBitmap(frame.bitmap, matrix, activity.paint);
                canvas.restore();
                return;
            }
            // No bitmap yet, so the invalid-image message for drawState 1 is drawn.
            ready = false;
            drawState = 1;
        }
        if (ready || drawState <= 0)
            setView(canvas);
        else {
            if (textPaint == null)
                initPaint(activity);
            canvas.drawColor(AppUtils.getDefaultBgColor());
            if (drawState == 3)
                ImageViewView.drawMessage(activity, activity.document.getName(), textPaint, canvas,
                        viewWidth, viewHeight, activity.getString(R.string.notext), null);
            else if (drawState == 2) // file too big, split
                ImageViewView.drawMessage(activity, activity.document.getName(), textPaint, canvas,
                        viewWidth, viewHeight, activity.getString(R.string.toobigfile),
                        activity.getString(R.string.usesplit));
            else if (drawState == 4) // invalid image
                ImageViewView.drawMessage(activity, activity.document.getName(), textPaint, canvas,
                        viewWidth, viewHeight, activity.getString(R.string.invalidimage4),
                        null);
            else if (drawState == 1) // invalid image
                ImageViewView.drawMessage(activity, activity.document.getName(), textPaint, canvas,
                        viewWidth, viewHeight, activity.getString(R.string.invalidimage3),
                        null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // The touch time is recorded even when the event is then ignored, and every event is
        // consumed.
        activity.lastTouchTime = SystemClock.uptimeMillis();
        if (clearPending || (activity.ttsActive && touchBlocked))
            return true;
        rawPoint.set(evt.getRawX(), evt.getRawY());
        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
                rawDownPoint.set(evt.getRawX(), evt.getRawY());
                downPoint.set(evt.getX(), evt.getY());
                longPressHandler.removeMessages(2);
                int bookmarkMode = MainActivity.bookmarkMode;
                // Only modes that have a long-press action schedule the message; all other modes
                // just record the down point with touchMode 4.
                if (bookmarkMode != 1
                        && bookmarkMode != 16
                        && bookmarkMode != 32
                        && bookmarkMode != 64
                        && bookmarkMode != 128
                        && bookmarkMode != 5
                        && bookmarkMode != 256)
                    touchMode = 4;
                else {
                    touchMode = 1;
                    // schedule the long press action
                    longPressHandler.sendEmptyMessageAtTime(2, evt
                            .getDownTime() + TextPageView.longPressTimeout);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 6)
                    break;
                // Once the slop is exceeded, touchMode leaves 1 and the pending message does
                // nothing when it arrives.
                if (Math.abs(rawPoint.x - rawDownPoint.x) > touchSlop ||
                        Math.abs(rawPoint.y - rawDownPoint.y) > touchSlop)
                    touchMode = 2;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The pending message is not removed here; with touchMode back at 0 it does
                // nothing when it arrives.
                touchMode = 0;
                activity.touchLocked = false;
                break;
        }
        return true;
    }

    void setView(int page) {
        pageIndex = page;
        topLine = pageIndex * activity.linesPerPage;
        invalidate();
    }

    /**
     * A character range across lines; startChar applies to startLine and endChar to endLine, in
     * untrimmed line offsets.
     */
    static class SelectionRange {
        int startLine, endLine, startChar, endChar;
        int oldStartLine, oldEndLine, oldStartChar, oldEndChar;

        void clear() {
            // -1 in every field means no selection, and drawPage then draws all lines plainly.
            startChar = endChar = oldStartLine = oldEndLine = oldStartChar = oldEndChar =
                    startLine = endLine = -1;
        }

        /**
         * Copies all eight fields into the given range, overwriting whatever it held.
         */
        public void copyTo(SelectionRange selection) {
            selection.startLine = startLine;
            selection.endLine = endLine;
            selection.startChar = startChar;
            selection.endChar = endChar;
            selection.oldStartLine = oldStartLine;
            selection.oldEndLine = oldEndLine;
            selection.oldStartChar = oldStartChar;
            selection.oldEndChar = oldEndChar;
        }
    }
}
