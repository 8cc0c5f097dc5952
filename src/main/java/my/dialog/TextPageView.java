/*
 * Shows a text entry from an ArchiveEntrySource as fixed pages. layoutText has the Paginator break
 * the text into lines, measurePage derives line height, lines per page and page count from the
 * view size, and firstLine, currentPage and currentCharOffset together hold the reading position;
 * every locate, scroll, search and page-turn method updates them and then invalidates. onDraw
 * either draws the still page through setView and drawLines or runs a slide or curl animation,
 * paced by two Handlers, that moves the position at its start or end. Touches become long-press
 * actions, drags with fling, tap or swipe page turns and fast skipping, tracked in touchState.
 * Speech runs as a loop: startSpeech configures the shared static engine, speakNext collects the
 * next sentence into pendingSpeech and highlights it, the next draw speaks it in speakPending, and
 * the engine's onDone posts nextLineRunnable, which moves on or turns the page.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import neo.maruglobal.R;

public class TextPageView extends View {
    /**
     * One speech engine is shared by every instance through this static field; shutdownTts stops
     * it and always leaves it null, and startSpeech dismisses its dialog and returns while it is
     * null.
     */
    static TextToSpeech tts;
    /**
     * beginTts divides the current music-stream volume by its maximum through this manager, so it
     * must be set before speech is started.
     */
    static AudioManager audioManager;
    /**
     * Chooses the font set loadFonts prepares: true builds serif and monospace system typefaces,
     * false loads the two asset fonts. layoutText also uses it to pick how the per-character width
     * is measured.
     */
    static boolean systemFonts;
    /**
     * Paint for the full-view load messages drawn by onDraw; initMessagePaint creates it on first
     * use and gives it 14 dp slanted text.
     */
    static Paint messagePaint;
    /**
     * Largest height onSizeChanged has seen the view grow to; isFullHeight compares the view
     * against it, and resetFullHeight sets it back to 0 so the next growth records a new value.
     */
    static int fullHeight;
    /**
     * Holds at most one page-turn sample (one stream); loadPageSound replaces it and release frees
     * it, both leaving null when sound is off.
     */
    private static SoundPool soundPool;
    /**
     * Stays 0 from each load request until the load listener reports the sample id; turnPage plays
     * nothing while it is 0, so a turn right after loading can be silent.
     */
    private static int soundId;
    static int defaultPadding = 160;
    static int defaultMargin = 8;
    static int defaultDpi = 20;
    static int defaultLines = 3;
    static int defaultColumns = 1;
    static int defaultFlags = 1310740;
    /**
     * Created once from assets by loadFonts and replaced by defaultTypeface if that throws;
     * getTypeFace and setShadow compare the paint's typeface with it by reference, and setShadow
     * subtracts 8 from the size for it.
     */
    static Typeface brushTypeface;
    /**
     * Loaded the same way as brushTypeface; layoutText counts it among the typefaces that get a
     * measured per-character width.
     */
    static Typeface myeongjoTypeface;
    /**
     * Set by setup from the path that follows the "custom" prefix of the font string, or to
     * defaultTypeface when that path is empty or cannot be loaded.
     */
    static Typeface customTypeface;
    static Typeface serifTypeface;
    static Typeface monoTypeface;
    /**
     * Separates an entry's container path from the rest of a bookmark record; the name validator
     * cuts everything up to it before comparing names.
     */
    static final String recordSeparator = String.valueOf('\u001e');
    /**
     * init rewrites it to 8 dp in pixels, so the last view constructed sets it for all; setShadow
     * divides by it to scale the shadow with text size.
     */
    static float baseTextSize = 24.0F;
    /**
     * Milliseconds between animation frames for both Handlers; setupScrollStep sets 70 and
     * setupCachedScrollStep 24, whichever onSizeChanged chose last.
     */
    static int frameInterval = 70;
    /**
     * Also the status-bar face set in setup; layoutText gives text in it the measured
     * per-character width, like the serif, monospace and myeongjo faces.
     */
    static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
    static Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
    /**
     * Long-press delay: the message with what 2 is posted for the down time plus this many
     * milliseconds, and it does nothing once a move has changed touchState away from 1.
     */
    static long longPressTimeout = 800L;
    static StringBuilder sharedBuilder = new StringBuilder();

    /**
     * True from the moment a sentence is queued in pendingSpeech until the engine reports done,
     * stop or error, speakPending finds nothing to say, or stopTts runs.
     */
    boolean speaking;
    /**
     * Part of a line the text is scrolled by, in pixels; scrollText keeps it in the range
     * (-lineHeight, 0], so the top line is shifted up by that amount. getVisibleFirst reads it.
     */
    float scrollOffset;
    /**
     * getCount() of 2 makes the entry paginated text; with 1, onDraw draws the bitmap from
     * getPage() instead, and turnPage moves between entries with next and previous.
     */
    ArchiveEntrySource textSource;
    /**
     * Fling speed in pixels per second, signed like the drag; continueFling moves the text by it
     * and brings it flingThreshold closer to zero on each call.
     */
    int flingVelocity;
    /**
     * The getLineStyle value of the top line. Lines with equal values form one group, and a
     * position is kept as this group value plus a character count inside the group (charIndex),
     * which survives a new pagination. A negative value makes measurePage take the last page's
     * group.
     */
    int currentCharOffset;
    private boolean boldEnabled;
    private boolean shadowEnabled;
    /**
     * Passed to normalizeForSpeech as keepSymbols; startSpeech sets it from the third field of
     * speechInfo, true when that field is missing or positive.
     */
    private boolean speakEnabled;
    long lastScrollTime;
    /**
     * From bit 1 of the fourth speechInfo field. While speech plays it makes onTouchEvent only
     * reveal the button bar, and startSpeech passes its inverse to setKeepScreenOn.
     */
    boolean ttsSkipFlag;
    /**
     * Set in onSizeChanged. Lines are then laid out in two columns of halfLines lines each,
     * layoutText halves the line width, and drag moves are ignored.
     */
    boolean twoPageMode;
    /**
     * Makes the two-page vertical-swipe hint toast appear only once per view.
     */
    boolean wideWarned;
    /**
     * Once closeFile sets it, getFileLine reports the group as -1.
     */
    protected boolean fileRemoved;
    protected boolean pendingRefresh;
    /**
     * True while a slide or curl turn is running; startSlide and turnPage set it, and drawSlide or
     * stepCurl clear it once the page is fully across. updateStatus refuses to change the status
     * text meanwhile.
     */
    boolean animating;
    TextViewActivity activity;
    /**
     * Pixels the animation moves per frame, computed in onSizeChanged by one of the two
     * scroll-step methods.
     */
    int scrollStep;
    /**
     * Direction of the running turn, true toward the next page; stepCurl, drawSlide and the draw
     * helpers all read it.
     */
    boolean forward;
    /**
     * Bitmap from renderBattery drawn at the left of the status bar; updateHeaderIcon rebuilds it
     * when the icon flag is raised.
     */
    Bitmap headerIcon;
    private boolean underline;
    private SimpleDateFormat timeFormat;
    /**
     * Left-hand status text built by updateStatus; comparing against it lets updateStatus skip
     * redraws when nothing changed.
     */
    private String statusText;
    /**
     * Bitmap cache of the current page used by cached curl drawing. Its alpha field holds the
     * first line it was drawn for and pending is true once it is drawn; getForeMap clears pending
     * when firstLine differs.
     */
    BitmapCanvas foreMap;
    /**
     * Cache of the page revealed under the curl, keyed the same way by getBackMap. After a forward
     * curl the two caches swap, so the page already drawn here becomes the current one without
     * redrawing.
     */
    BitmapCanvas backMap;
    /**
     * Created in setup; stepCurl asks it for each next frame, so setup must have run before any
     * curl.
     */
    private PageTurnHandler animHandler;
    /**
     * False until drawCurl's first call resets the curl points; resetState clears it to force that
     * again.
     */
    boolean layoutDone;
    /**
     * Keeps onEndReached from running again while its end-of-file handling is pending; the close
     * dialog's callbacks reset it.
     */
    boolean endReached;
    /**
     * Set by turnPage; drawLines clears it when it draws the settled page (isBG), and onTouchEvent
     * swallows every event meanwhile.
     */
    private boolean turning;
    /**
     * Set when a drag hits the first or last position so the rest of that gesture cannot change
     * entries again; cleared on the next down or up.
     */
    private boolean scrollLocked;
    /**
     * Background colour as last set; drawMargins paints with it and the underline colour is
     * averaged with it.
     */
    private int bgColor;
    /**
     * Path of the custom font, empty when none is in use.
     */
    String customFontPath;
    /**
     * Baseline of the first line when nothing is scrolled, computed by measurePage; textY returns
     * to it after every page change.
     */
    private float textBaseY;
    /**
     * Leftover height below the last full line plus the extra spacing of one line; two fifths of
     * it go above the first line, and drawMargins and getLineTop use the same share.
     */
    private float lineOffset;
    /**
     * True after a successful layout; onDraw shows a load message instead of text while it is
     * false and loadState is positive.
     */
    boolean loaded;
    /**
     * Set once onSizeChanged has laid out the entry; updateCharIndex does nothing before that.
     */
    boolean ready;
    /**
     * When set, onSizeChanged places the view on this text via locateText, starting at charIndex,
     * instead of just opening at charIndex.
     */
    String pendingText;
    /**
     * Baseline of the first drawn line: textBaseY plus scrollOffset while scrolled.
     */
    private float textY;
    /**
     * Horizontal shift of the sliding page, running from 0 toward minus or plus viewWidth.
     */
    private int slideOffset;
    /**
     * Pixel height of one line, lineSpacing times the text size, truncated.
     */
    int lineHeight;
    /**
     * Characters from the start of the top line's group up to the top line; updateCharIndex
     * computes it and relayout reloads at it.
     */
    int charIndex;
    /**
     * Lines on one screen; in two-page mode this counts both columns.
     */
    int linesPerPage;
    /**
     * Left inset of the status text and of the header icon; the page label keeps the same distance
     * from the right edge.
     */
    int marginLeft;
    /**
     * In two-page mode, lines per column; the second column begins at firstLine plus this.
     */
    int halfLines;
    int marginTop;
    /**
     * Reason shown when loading fails: 1 IOException or no bitmap, 2 out of memory, 3 no lines, 4
     * archive status 2; 0 once loading succeeds.
     */
    int loadState;
    /**
     * Set by layoutText when bits 8 to 15 of previewFlagsX equal 2; drawLines then stretches lines
     * flagged by isBreakAt to the column width.
     */
    boolean justified;
    long lastUpdate;
    boolean adjustingArrows;
    /**
     * Pages for the current line count, rounding a partial last page up.
     */
    int pageCount;
    /**
     * First line of the last page; scrolling and nextPageStart never place firstLine beyond it.
     */
    int lastPageStart;
    /**
     * Created by startFastSkip; turns one page in turnForward's direction without restarting the
     * auto timer.
     */
    Runnable nextPageRunnable;
    /**
     * Created by startFastSkip; sleeps 150 ms and is handed to runInBackground ahead of
     * nextPageRunnable to pace fast skipping.
     */
    Runnable sleepRunnable;
    /**
     * Direction of fast skipping, chosen from the touch position by startFastSkip.
     */
    boolean turnForward;
    private int viewHeight;
    /**
     * Overlay image shown during fast skipping; looked up from the activity on first use.
     */
    ImageView fastSkipView;
    private int viewWidth;
    /**
     * Page index of firstLine, firstLine divided by linesPerPage.
     */
    int currentPage;
    /**
     * Speech page state: 0 while reading sentences on the page, 1 once collectSpeech has reached
     * the page's last line, and 2 when nextLineRunnable has asked for the next page, which then
     * starts from its top after being drawn.
     */
    int ttsState;
    /**
     * Index of the top drawn line; page turns keep it a multiple of linesPerPage, while scrolling
     * can leave it on any line.
     */
    int firstLine;
    /**
     * Set by beginTts so a second start is refused; cleared when speakNext begins and by stopTts.
     */
    boolean ttsStarted;
    /**
     * Start line of the highlighted span, either the spoken sentence or a search match; -1 means
     * no highlight.
     */
    int highlightLine;
    /**
     * When true, beginTts starts at firstLine instead of at the touched line.
     */
    boolean autoSpeak;
    /**
     * Character index in highlightLine where the highlight starts.
     */
    int highlightCharStart;
    /**
     * Resource text for a suppressed image line; speech skips lines equal to it and bookmarks
     * refuse them.
     */
    String suppressedText;
    /**
     * Last line of the highlighted span, or -1.
     */
    int highlightLineEnd;
    /**
     * Next sentence to speak. speakNext fills it and invalidates; speakPending speaks and clears
     * it during the following draw, so speech starts only after its page is shown.
     */
    String pendingSpeech;
    /**
     * Character index in highlightLineEnd just past the highlight, or -1.
     */
    int highlightCharEnd;
    int lastSpokenLine;
    /**
     * Paint for body text: typeface, size, width scale, bold, skew and shadow all live here. The
     * highlight helpers switch its colour and put textColor back before they return.
     */
    final Paint textPaint = new Paint();
    /**
     * Paint for the status bar text, sized from a dimension resource.
     */
    final Paint infoTextPaint = new Paint();
    /**
     * Fills the curl flap; setBackgroundColor derives its colour from the background.
     */
    private final Paint shadowPaint = new Paint();
    /**
     * Fills the top and bottom margin bands in drawMargins with the background colour.
     */
    private final Paint dividerPaint = new Paint();
    protected float lineSpacing = 1.6F;
    /**
     * Hue, saturation and value of the background from Color.colorToHSV, with value multiplied by
     * 0.9; getHeaderColor and getYellowColor derive their colours from it.
     */
    float[] hsl = new float[3];
    /**
     * Line, start and end of the last search match; search resumes from here, and every page
     * change clears them to -1.
     */
    int searchLine = -1;
    int searchCharStart = -1;
    int searchCharEnd = -1;
    /**
     * Curl geometry. dragPoint.x is how far the corner has been pulled in from the right edge;
     * computeCurl derives the other points from it, and the path builders join them into polygons.
     */
    PagePoint dragPoint = new PagePoint();
    PagePoint cornerPoint = new PagePoint();
    PagePoint edgePoint = new PagePoint();
    PagePoint curlStart = new PagePoint();
    PagePoint curlEnd = new PagePoint();
    PagePoint foldPoint = new PagePoint();
    PagePoint curlEdge = new PagePoint();
    /**
     * Gesture state: 0 idle, 1 pressed with a long press armed, 2 dragging, 3 turning a page, 4
     * pressed or moved without dragging, 5 flinging, 6 long press handled, 7 down during a fling,
     * 8 fast skipping.
     */
    int touchState = 0;
    /**
     * Labels of available engine languages in a fixed order; startSpeech indexes it with
     * MainActivity.lastLang, and both it and collectLanguages lock on the list.
     */
    ArrayList<String> ttsLanguages = new ArrayList<>();
    /**
     * Receives the long-press message (what 2), posted in onTouchEvent on down and removed on the
     * next down and in release.
     */
    final Handler pageHandler = new Handler() {
        // A finished activity ignores the message.
        @Override
        public void handleMessage(Message message) {
            if (activity.finished) {
                return;
            }

            // The action fires only if nothing has changed touchState since the down; it then
            // becomes 6 so the lift is ignored.
            if (message.what == 2 && touchState == 1) {
                touchState = 6;
                // bookmarkMode picks the action: 1 bookmark, 16 search, 32 menu, 64 speech
                // options, 128 editor, 5 slideshow at the touched page, 256 fast skip. Mode 4, or
                // any mode but 1 while arrows are adjusted, goes to the arrow settings; other
                // values do nothing.
                int mode = MainActivity.bookmarkMode;

                if (mode == 1) {
                    AppUtils.vibrateShort(activity);
                    addBookmarkAtTouch();
                } else if (mode != 4 && !adjustingArrows) {
                    if (mode == 16) {
                        AppUtils.vibrateShort(activity);
                        searchText(false);
                    } else if (mode == 32) {
                        AppUtils.vibrateShort(activity);
                        int menu = MainActivity.menuButton;

                        // Bits 8 to 15 of menuButton equal to 2 or 3 choose the style menu instead
                        // of the touch menu.
                        if ((menu >> 8 & 0xff) != 2 && (menu >> 8 & 0xff) != 3)
                            showTouchMenu(true);
                        else
                            showStyleMenu(true);
                    } else if (mode == 64) {
                        AppUtils.vibrateShort(activity);

                        // Below API 15 only an unsupported-speech notice is shown.
                        if (Build.VERSION.SDK_INT < 15)
                            new ShowAgainDialog(activity, activity.getString(R.string.tts),
                                    activity.getString(R.string.unsupport_tts), false, false).getIndex();
                        else
                            showTtsOptions(false, false);
                    } else if (mode == 128) {
                        AppUtils.vibrateShort(activity);
                        editText(false);
                    } else if (mode == 5) {
                        AppUtils.vibrateShort(activity);

                        // An active auto-next timer is stopped before the slideshow dialog opens.
                        if (activity.autoNextReady) {
                            activity.autoNextReady = false;
                            activity.stopTimer();
                        }

                        // Touched row: for downPoint.y 330, textBaseY 200 and lineHeight 64,
                        // ceil(130 / 64) is 3, clamped to 0 .. linesPerPage - 1, and touches above
                        // the first baseline give row 0. The slideshow starts at the page holding
                        // that row.
                        int max = Math.max(0, Math.min(linesPerPage - 1,
                                (int) Math.ceil((downPoint.y - textBaseY) / lineHeight)));
                        int row = max < 0 ? 0 : max;
                        new TextSlideshowDialog(activity, (row + firstLine) / linesPerPage,
                                R.string.slideshow_desc2).showDialog();
                    } else if (mode == 256) {
                        AppUtils.vibrateShort(activity);

                        // Before pages start flipping, playing speech goes to
                        // activity.startSpeech(1), otherwise a running auto-next timer is paused.
                        if (activity.ttsPlaying)
                            activity.startSpeech(1);
                        else if (activity.autoNextReady && !activity.timerPaused)
                            activity.toggleTimerPause();

                        // startFastSkip picks the direction and shows the overlay, and
                        // continueFastSkip(false) schedules the first turn; later turns are
                        // scheduled from onDraw while touchState stays 8.
                        startFastSkip();
                        continueFastSkip(false);
                    }
                } else {
                    AppUtils.vibrateShort(activity);

                    // With controls visible the long press toggles arrow adjustment; without them
                    // a dialog offers the arrow settings.
                    if (activity.isControlsShown()) {
                        if (!adjustingArrows)
                            ImageViewView.showArrowSettings(activity, TextPageView.this, activity.prevButton,
                                    activity.nextButton, activity.controlsView);
                        else
                            endArrowAdjust();
                    } else
                        showArrowSettingDialog();
                }
            }
        }
    };
    /**
     * Parameters for every speak call; startSpeech puts the music stream and an utterance id in
     * it, and the id is what lets the progress listener report each utterance.
     */
    HashMap<String, String> ttsParams = new HashMap<>();
    /**
     * Runs on the UI thread after each utterance. ttsState 1 means the sentence reached the page's
     * last line, so the next page is shown with highlights kept and state 2, or onEndReached runs
     * on the last page; otherwise the next sentence is collected.
     */
    Runnable nextLineRunnable = new Runnable() {
        @Override
        public void run() {
            highlightLine = highlightLineEnd;
            highlightCharStart = highlightCharEnd;
            highlightCharEnd = -1;
            highlightLineEnd = -1;

            if (ttsState == 1) {
                ttsState = 2;

                if (currentPage + 1 < pageCount)
                    goToPage(currentPage + 1, true, false, false);
                else
                    onEndReached(true);
            } else
                speakNext();
        }
    };
    /**
     * Reused by onDraw to fit and centre the entry bitmap; setScale replaces any earlier transform
     * each frame.
     */
    Matrix imageMatrix = new Matrix();
    /**
     * Counts scrollText calls in the current gesture, reset on down. At the very top only a first
     * call (0) may open the previous entry, and at the end only a gesture with no prior call may
     * run onEndReached.
     */
    int zeroState = 0;
    /**
     * Recent drag speeds in pixels per second, at most five; the lift picks a fling speed from the
     * last ones.
     */
    final ArrayList<Integer> velocitySamples = new ArrayList<>(5);
    /**
     * Speed at or below which a fling stops, and the amount it slows by per step; onSizeChanged
     * sets it to at least 25 px.
     */
    int flingThreshold = 50;
    /**
     * Speed a fling from one or two samples must exceed; init sets it to five times
     * flingThreshold.
     */
    int flingMaxDistance = flingThreshold * 5;
    /**
     * Widths of the words of a justified line, grown when a line has more words.
     */
    int[] wordWidths = new int[100];
    /**
     * Scratch array for splitWords, grown to the text length when needed.
     */
    String[] wordBuffer = new String[500];
    /**
     * Where the current page is drawn; the slide moves it sideways, and setView and onSizeChanged
     * reset it to the full view.
     */
    private final Rect pageRect = new Rect();
    /**
     * Area of the page behind the moving one; its size also sets the size of the back bitmap.
     */
    private final Rect backRect = new Rect();
    /**
     * Rectangle reused by drawMargins for the top and bottom bands.
     */
    private final Rect shadowRect = new Rect();
    /**
     * A lift within this many pixels of the down point on both axes counts as a tap; init sets 30
     * dp.
     */
    int tapSlop = 60;
    /**
     * Moves smaller than this (5 dp after init) neither start a drag nor pause the auto timer.
     */
    int moveSlop = 5;
    private Date now = new Date();
    /**
     * Where the last down happened, moved along with each drag step; menus and long-press actions
     * use its y to find the touched row.
     */
    private PointF downPoint = new PointF();
    /**
     * Latest touch position, updated on every event.
     */
    private PointF touchPoint = new PointF();
    /**
     * Time of the previous drag step, used to turn distance into speed.
     */
    long lastMoveTime = 0L;
    long lastEventTime = 0L;
    /**
     * Paginated lines of the current entry with their group values and break flags; every method
     * that indexes lines reads it.
     */
    Paginator textLayout = Paginator.obtain();
    /**
     * Measures and shortens status text; drawStatusBar divides its widths by 100.
     */
    TextEllipsizer textMeasurer = TextEllipsizer.forLocale(AppUtils.getAppLocale());
    private Path pagePath = new Path();
    private Path curlPath = new Path();
    /**
     * Paces slide frames by invalidating at most once per frameInterval.
     */
    RedrawHandler redrawHandler = new RedrawHandler(this);
    private Path shadowPath = new Path();

    public TextPageView(Context context) {
        super(context);
        init();
    }

    public TextPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared setup for all three constructors: converts the pixel thresholds to the screen density
     * and sets the status text size.
     */
    @SuppressLint("NewApi")
    private void init() {
        int sdk = Build.VERSION.SDK_INT;

        // Software rendering is used from API 11 through 17, and on later versions when density is
        // 2 or less; API 28 at density 3 keeps hardware layers.
        if (sdk > 10 && (sdk < 18 || TextViewActivity.density <= 2.0F))
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The context must be a TextViewActivity; any other throws ClassCastException here.
        activity = (TextViewActivity) this.getContext();
        suppressedText = activity.getString(R.string.surpressimage);
        tapSlop = (int) (30f * TextViewActivity.density);
        moveSlop = (int) (5f * TextViewActivity.density);
        // The status inset is 15 dp on devices flagged by hasBrightnessIssue and 3 dp otherwise.
        marginLeft = (int) ((AppUtils.hasBrightnessIssue() ? 15f :
                3f) * TextViewActivity.density);
        marginTop = (int) (2f * TextViewActivity.density);
        infoTextPaint.setTextSize(getResources().getDimension(R.dimen.maru_small_text_size));
        baseTextSize = 8f * TextViewActivity.density;
        // flingThreshold starts at 10 dp and flingMaxDistance at five times that; onSizeChanged
        // later resets flingThreshold only.
        flingThreshold = (int) (10f * TextViewActivity.density);
        flingMaxDistance = flingThreshold * 5;
    }

    /**
     * Rebuilds textLayout for the current source, paint and width and reports whether there is
     * text to show. Callers run measurePage only on true; a missing source returns false with
     * loadState untouched, while the other false results set loadState or finish the activity.
     */
    private boolean layoutText() {
        if (textSource == null)
            return false;

        // Usable line width: a single column is the view minus padding on both sides, 1080 - 2 x
        // 40 = 1000; in two-page mode each column gets (1080 - 4 x 40) / 2 = 460.
        int width = this.twoPageMode ? (this.viewWidth - this.getPaddingLeft() * 4) / 2 : this.viewWidth - this.getPaddingLeft() * 2;

        Typeface tf = this.textPaint.getTypeface();
        // Only these four typefaces get a measured per-character width; the brush and custom fonts
        // are left to the Paginator.
        boolean hasHangul = tf == myeongjoTypeface || tf == sansTypeface || tf == serifTypeface || tf == monoTypeface;
        int hangulCharWidth = 0;

        if (hasHangul) {
            if (systemFonts)
                hangulCharWidth = TextEllipsizer.measureFallbackWidth(activity, textPaint);
            else
                hangulCharWidth = (int) (textPaint.measureText("\uAC00") * 100);
        }

        textLayout.reset();
        // Bits 8 to 15 of previewFlagsX: 2 turns justification on, and any nonzero value sets the
        // last setup argument.
        justified = (MainActivity.previewFlagsX >> 8 & 0xFF) == 2;
        textLayout.setup(textSource, this.textPaint, hasHangul, hangulCharWidth,
                width, (MainActivity.previewFlagsX >> 8 & 0xFF) > 0);

        // A source whose ArchiveReader status is 2 is reported as loadState 4, which onDraw shows
        // as a message, and is not paginated.
        if ((this.textSource instanceof ArchiveReader)
                && ((ArchiveReader) this.textSource).status == 2) {
            this.loadState = 4;
            return false;
        }

        // Any exception while paginating empties the layout, posts a toast through runOnUiThread
        // and closes the activity.
        try {
            this.textLayout.paginate();
        } catch (Exception e) {
            this.textLayout.reset();
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.cannotexpress), Toast.LENGTH_LONG).show();
                }
            });
            this.activity.finish();
            return false;
        }

        // An entry with no lines sets loadState 3, drawn as the no-text message.
        if (this.textLayout.getLineCount() == 0) {
            this.loadState = 3;
            return false;
        }

        return true;
    }

    /**
     * Opens the bookmark dialog for the line under the last down, with its group value and the
     * characters before it in that group; empty, blank or suppressed lines only get a toast.
     */
    private void addBookmarkAtTouch() {
        if (this.textLayout.getLineCount() == 0) {
            Toast.makeText(this.activity, this.activity.getString(R.string.notext), Toast.LENGTH_SHORT).show();
            return;
        }

        // Row under the touch, computed as in the long-press slideshow and clamped to the page.
        int row = Math.max(0, Math.min(this.linesPerPage - 1,
                (int) Math.ceil((downPoint.y - this.textBaseY) / this.lineHeight)));

        if (this.firstLine + row < 0 || this.firstLine + row > this.textLayout.getLineCount()) {
            Toast.makeText(this.activity, this.activity.getString(R.string.nocontent), Toast.LENGTH_SHORT).show();
            return;
        }

        int base;

        if (this.twoPageMode && downPoint.x > this.viewWidth / 2) {
            base = this.firstLine + row;
            row = this.halfLines;
        } else
            base = this.firstLine;

        int lineIndex = base + row;
        String text = this.textLayout.getLine(lineIndex);

        // Empty, blank and suppressed-image lines cannot be bookmarked.
        if (text != null && text.trim().length() != 0 && !this.suppressedText.equals(text)) {
            int styleIndex = this.textLayout.getLineStyle(lineIndex);
            // The bookmark stores the line's group value and the characters of its group that come
            // before it.
            int charOffset = countPrecedingChars(this.textLayout, styleIndex, lineIndex);
            showBookmarkDialog(this.activity, this.getTextInterface(), text, styleIndex, charOffset, null);
            return;
        }

        Toast.makeText(this.activity, this.activity.getString(R.string.notext), Toast.LENGTH_SHORT).show();
    }

    private void locateFirstLine() {
        this.firstLine = 0;
        int verticalPosition = 0;

        if (this.currentCharOffset > 0)
            for (int i = 0; i < this.textLayout.getLineCount(); ++i) {
                if ((i % this.linesPerPage) == 0)
                    verticalPosition = i;

                if (this.textLayout.getLineStyle(i) > this.currentCharOffset)
                    break;
            }

        this.firstLine = verticalPosition;

        this.currentPage = this.firstLine / this.linesPerPage;
    }

    /**
     * Derives line height, lines per page, page count and the baselines from the text size and
     * view height. It needs a laid-out textLayout and must run before any locate method, since
     * they divide by linesPerPage. Example: size 40 and spacing 1.6 give lineHeight 64.
     */
    private void measurePage() {
        float currentTextSize = textPaint.getTextSize();
        lineHeight = (int) (this.lineSpacing * currentTextSize);
        int lineCount = textLayout.getLineCount();

        // Vertical room for text: the view height minus twice the top padding and the status bar's
        // space; a 2000 px view with 50 px padding and a 60 px status bar leaves 1840 px, room for
        // 28 lines.
        float remaining = viewHeight - (getPaddingTop() * 2 + getStatusBarPos());

        linesPerPage = (int) (remaining / lineHeight);

        // In two-page mode each column holds the computed lines, so a page doubles to both
        // columns; in one-page mode halfLines is half a page.
        if (twoPageMode) {
            halfLines = linesPerPage;
            linesPerPage = halfLines * 2;
        } else halfLines = linesPerPage / 2;

        // Pages round up: 100 lines at 28 per page give 3 full pages plus one partial, 4 in all.
        this.pageCount = lineCount / this.linesPerPage;

        if ((lineCount % this.linesPerPage) > 0) ++this.pageCount;

        this.lastPageStart = (this.linesPerPage * (this.pageCount - 1));

        // A negative offset asks for the end of the entry, so it takes the group of the last
        // page's first line.
        if (this.currentCharOffset < 0) this.currentCharOffset = this.textLayout.getLineStyle(this.lastPageStart);

        // With the example above, 1840 % 64 = 48 leftover pixels plus (1.6 - 1) x 40 = 24 gives
        // lineOffset 72; the first baseline is then 50 + 60 + 28.8 + 40 = 178.8.
        lineOffset = remaining % lineHeight + Math.max(0F, (this.lineSpacing - 1f) * currentTextSize);
        textY = textBaseY = getPaddingTop() + getStatusBarPos() + lineOffset * 2.0F / 5.0F + currentTextSize;
    }

    /**
     * Polygon from the curl corner along the bottom and right edges to curlEnd: the area beyond
     * the fold, where the next page shows through during a curl.
     */
    private Path buildPagePath() {
        this.pagePath.reset();
        this.pagePath.moveTo(this.cornerPoint.x, this.cornerPoint.y);
        this.pagePath.lineTo(this.edgePoint.x, this.edgePoint.y);
        this.pagePath.lineTo(this.curlStart.x, this.curlStart.y);
        this.pagePath.lineTo(this.curlEnd.x, this.curlEnd.y);
        this.pagePath.lineTo(this.cornerPoint.x, this.cornerPoint.y);

        return this.pagePath;
    }

    /**
     * Flap polygon through corner, curlEnd, foldPoint and curlEdge; drawCurlShadow fills it with
     * shadowPaint over both pages.
     */
    private Path buildCurlPath() {
        this.curlPath.reset();
        this.curlPath.moveTo(this.cornerPoint.x, this.cornerPoint.y);
        this.curlPath.lineTo(this.curlEnd.x, this.curlEnd.y);
        this.curlPath.lineTo(this.foldPoint.x, this.foldPoint.y);
        this.curlPath.lineTo(this.curlEdge.x, this.curlEdge.y);
        this.curlPath.lineTo(this.cornerPoint.x, this.cornerPoint.y);

        return this.curlPath;
    }

    /**
     * Area right of pageRect, where a slide shows the page behind. In the pagingMode bits 32768,
     * 1024, 2048 or 4096 it extends a full view width past pageRect.right, since the back page
     * moves along with the front one there.
     */
    private Path buildBackPath() {
        this.shadowPath.reset();

        if ((MainActivity.pagingMode & 32768) != 0 || (MainActivity.pagingMode & 1024) != 0
                || (MainActivity.pagingMode & 2048) != 0 || (MainActivity.pagingMode & 4096) != 0) {
            this.shadowPath.moveTo(this.pageRect.right, 0.0F);
            this.shadowPath.lineTo(this.pageRect.right + this.viewWidth, 0.0F);
            this.shadowPath.lineTo(this.pageRect.right + this.viewWidth, this.viewHeight);
        } else {
            this.shadowPath.moveTo(this.pageRect.right, 0.0F);
            this.shadowPath.lineTo(this.viewWidth, 0.0F);
            this.shadowPath.lineTo(this.viewWidth, this.viewHeight);
        }

        this.shadowPath.lineTo(this.pageRect.right, this.viewHeight);
        this.shadowPath.lineTo(this.pageRect.right, 0.0F);
        return this.shadowPath;
    }

    /**
     * One curl frame: moves the drag point, recomputes the geometry and either schedules the next
     * frame or, once the corner reaches an edge, finishes the turn. Highlights and search marks
     * are cleared on every frame.
     */
    private void stepCurl() {
        if (!this.animating) return;

        // The corner travels left for a forward turn and right for a backward one, by scrollStep
        // pixels per frame.
        float f = this.scrollStep;

        if (!this.forward)
            f = f * -1.0F;

        this.dragPoint.x += f;
        this.computeCurl();

        float cornerX = this.cornerPoint.x;

        // Frames continue while the corner is at least 1 px inside both edges.
        if (!(cornerX < 1.0F) && !(cornerX > this.viewWidth - 1)) {
            this.animHandler.scheduleStep();
        } else {
            this.textY = this.textBaseY;

            // Only a forward turn moves the position at the end, since prepareCurl has already
            // moved it for a backward one. The two caches then swap, and the old current page, now
            // behind, is marked for redraw.
            if (this.forward) {
                this.advancePage();

                BitmapCanvas back = this.backMap;

                if (back != null) {
                    BitmapCanvas fore = this.foreMap;

                    if (fore != null) {
                        this.foreMap = back;
                        this.backMap = fore;
                        this.backMap.pending = false;
                    }
                }
            }

            // The geometry returns to its start so the next still draw shows a flat page.
            resetCurlPoints();
            this.computeCurl();
            this.animating = false;
            this.turning = false;
        }

        this.highlightLineEnd = -1;
        this.highlightLine = -1;
        this.searchCharEnd = -1;
        this.searchCharStart = -1;
        this.searchLine = -1;
        this.invalidate();
    }

    /**
     * Places the folded corner for the current drag. Example: width 1000, height 1600 and drag 200
     * put cornerX at 800, past the middle, so curlEnd is (1000, 1600 - 200 x 1600 / 800) = (1000,
     * 1200).
     */
    private void computeCurl() {
        this.cornerPoint.x = this.viewWidth - this.dragPoint.x;
        this.cornerPoint.y = this.viewHeight;
        this.curlEnd.x = 0.0F;
        this.curlEnd.y = 0.0F;
        float endY = 0.0F;

        if (this.cornerPoint.x > this.viewWidth / 2) {
            this.curlEnd.x = this.viewWidth;
            // With the corner right of the middle the fold meets the right edge; otherwise it
            // meets the top at twice cornerX.
            endY = this.viewHeight - (this.viewWidth - this.cornerPoint.x) * this.viewHeight / this.cornerPoint.x;
        } else
            this.curlEnd.x = this.cornerPoint.x * 2.0F;

        this.curlEnd.y = endY;

        // Twice the fold line's angle: in the example atan(400 / 200) doubled, whose cosine is
        // -0.6 and sine 0.8.
        double d = Math.atan((this.viewHeight - this.curlEnd.y) / (this.curlEnd.x + this.dragPoint.x - this.viewWidth)) * 2.0D;
        double cos = Math.cos(d);
        double sin = Math.sin(d);

        // The flap's far corner: (800 + 200 x -0.6, 1600 - 200 x 0.8) = (680, 1440) in the
        // example.
        this.curlEdge.x = (float) ((double) (this.viewWidth - this.dragPoint.x) + (double) this.dragPoint.x * cos);
        this.curlEdge.y = (float) ((double) this.viewHeight - (double) this.dragPoint.x * sin);

        // When the fold meets the right edge foldPoint coincides with curlEnd; otherwise it is
        // placed from curlEnd by the doubled angle.
        if (this.cornerPoint.x > (this.viewWidth / 2)) {
            this.foldPoint.x = this.curlEnd.x;
            this.foldPoint.y = this.curlEnd.y;
        } else {
            this.foldPoint.x = (float) ((double) this.curlEnd.x + cos * (double) (this.viewWidth - this.curlEnd.x));
            this.foldPoint.y = (float) -(sin * (double) (this.viewWidth - this.curlEnd.x));
        }
    }

    private void hideSideButtons() {
        this.activity.menuButton.setVisibility(View.GONE);
        this.activity.menuButton2.setVisibility(View.GONE);
    }

    /**
     * Enters fast skipping (touchState 8): picks the direction from the touch and
     * MainActivity.oneWay, shows the direction overlay, and creates the two runnables that pace
     * one turn at a time.
     */
    private void startFastSkip() {
        touchState = 8;
        int oneWay = MainActivity.oneWay;

        // oneWay: 1 always forward, 2 forward in the lower half, 4 forward in the upper half, 3
        // forward in the left half, and 0 or any other value forward in the right half.
        if (oneWay == 1)
            turnForward = true;
        else if (oneWay == 2)
            turnForward = touchPoint.y > (this.viewHeight / 2);
        else if (oneWay == 4)
            turnForward = touchPoint.y < (this.viewHeight / 2);
        else if (oneWay == 0)
            turnForward = touchPoint.x > (this.viewWidth / 2);
        else if (oneWay == 3)
            turnForward = touchPoint.x < (this.viewWidth / 2);
        else
            turnForward = touchPoint.x > (this.viewWidth / 2);

        if (this.fastSkipView == null)
            this.fastSkipView = (ImageView) this.activity.findViewById(R.id.fastskip);

        this.fastSkipView.setVisibility(View.VISIBLE);

        // The overlay image depends on the direction and on whether bits 8 to 15 of showLast equal
        // 1.
        if (this.turnForward) {
            if ((MainActivity.showLast & 0xFF00) == 256)
                this.fastSkipView.setImageBitmap(BitmapIcons.getGrayscaleNewFileIcon(this.activity));
            else
                this.fastSkipView.setImageBitmap(IconBitmaps.getFastSkipBase(this.activity));
        } else if ((MainActivity.showLast & 0xFF00) == 256)
            this.fastSkipView.setImageBitmap(BitmapIcons.getMirroredGrayNewFileIcon(this.activity));
        else
            this.fastSkipView.setImageBitmap(IconBitmaps.getFlippedFastSkip(this.activity));

        // Handed to runInBackground first, ahead of nextPageRunnable, so each turn waits 150 ms.
        if (this.sleepRunnable == null)
            this.sleepRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(150L);
                    } catch (Exception e) {
                    }
                }
            };

        // Turns by one page with forceStatus true, so goToPage leaves the auto timer alone;
        // continueFastSkip deals with it when skipping stops.
        if (this.nextPageRunnable == null)
            this.nextPageRunnable = new Runnable() {
                @Override
                public void run() {
                    TextPageView.this.goToPage(TextPageView.this.turnForward ?
                            TextPageView.this.currentPage + 1 : TextPageView.this.currentPage - 1, false, false, true);
                }
            };
    }

    /**
     * True for auto-next speech: pageLimit 2 with a negative showDelete. stopTts then keeps the
     * engine alive.
     */
    private boolean isAutoNextTts() {
        return TextViewView.pageLimit == 2 && MainActivity.showDelete < 0;
    }

    /**
     * Moves to the next page start; nothing happens on the last page.
     */
    private void advancePage() {
        int fl = this.nextPageStart(true);

        if (fl < 0 || fl >= this.textLayout.getLineCount())
            return;

        this.firstLine = fl;
        this.currentPage = this.firstLine / this.linesPerPage;
        this.currentCharOffset = this.textLayout.getLineStyle(this.firstLine);
    }

    /**
     * Restores the starting curl geometry.
     */
    private void resetCurl() {
        resetCurlPoints();
        computeCurl();
    }

    /**
     * Start geometry for a curl; computeCurl overwrites every point except dragPoint, edgePoint
     * and curlStart, and the last two fix the page's right edge for buildPagePath.
     */
    private void resetCurlPoints() {
        if (this.forward) dragPoint.x = 20F;
        else dragPoint.y = viewWidth;

        cornerPoint.set(20f, 0f);
        edgePoint.set(viewWidth, getHeight());
        curlStart.set(viewWidth, 0f);
        curlEnd.set(0f, 0f);
        foldPoint.set(0f, 0f);
        curlEdge.set(0f, 0f);
    }

    /**
     * Dialog telling the user to configure arrows. With noClicked set, getUri opens a help page in
     * a viewer; getCurrentPath opens PrefActivity on the paging popup with the window width.
     */
    private void showArrowSettingDialog() {
        ShowAgainDialog sdialog = new ShowAgainDialog(activity, activity.getString(R.string.arrowsetting),
                activity.getString(R.string.needarrow_t), activity.getString(R.string.showsetting), activity.getString(R.string.info)) {
            @Override
            public void getUri() {
                if (this.noClicked) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/guide/arrows"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    TextPageView.this.activity.startActivity(intent);
                }
            }

            @Override
            public void getCurrentPath() {
                Intent intent = new Intent(TextPageView.this.activity, PrefActivity.class);
                intent.putExtra("popup", "dorvitra_paging2");
                intent.putExtra("class", "TextViewActivity");
                intent.putExtra("width", TextPageView.this.activity.decorView.getWidth());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                TextPageView.this.activity.startActivity(intent);
            }
        };

        sdialog.getIndex();
    }

    /**
     * Shows the top menu button just below the status bar, 5 dp further down.
     */
    private void showTopButtons() {
        activity.menuButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.menuButton.getLayoutParams();
        lp.topMargin = (int) Math.ceil(getStatusBarPos()) + AppUtils.dpToPx(activity, 5f);
        activity.menuButton.setLayoutParams(lp);
    }

    /**
     * Shows the bottom button 20 dp above the edge when adMode is 1, otherwise 70 dp.
     */
    private void showBottomButtons() {
        activity.menuButton2.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.menuButton2.getLayoutParams();

        if (MainActivity.adMode == 1)
            lp.bottomMargin = AppUtils.dpToPx(activity, 20f);
        else
            lp.bottomMargin = AppUtils.dpToPx(activity, 70.0F);

        activity.menuButton2.setLayoutParams(lp);
    }

    /**
     * Stops and shuts down the shared engine; errors are ignored and the field is null afterwards
     * in every case.
     */
    static void shutdownTts() {
        if (TextPageView.tts != null) {
            try {
                TextPageView.tts.stop();
                TextPageView.tts.shutdown();
            } catch (Exception e) {
            } finally {
                TextPageView.tts = null;
            }
        }
    }

    /**
     * Speaks the sentence speakNext queued. It runs from setView, so speech begins only after the
     * page with its highlight has been drawn, and it does nothing unless speech is both playing
     * and in ttsMode.
     */
    private void speakPending() {
        if (!this.activity.ttsPlaying || !this.activity.ttsMode) return;

        if (this.pendingSpeech != null) {
            String text = this.pendingSpeech;
            this.pendingSpeech = null;
            text = normalizeForSpeech(speakEnabled, text);

            // A sentence that normalizes to nothing, such as one made only of symbols, is treated
            // as spoken by posting nextLineRunnable; otherwise it is queued with mode 0,
            // TextToSpeech.QUEUE_FLUSH, which drops anything still queued.
            if (text.length() == 0) {
                this.speaking = false;
                this.activity.runOnUiThread(this.nextLineRunnable);
            } else if (TextPageView.tts != null)
                TextPageView.tts.speak(text, 0, this.ttsParams);
        } else {
            // Nothing queued: after a page turn (state 2) speech restarts at the new top line.
            this.speaking = false;

            if (this.ttsState == 2)
                speakFrom(this.firstLine);
        }
    }

    /**
     * Draws words left to right with spaceWidth between them and returns the x after the last
     * word; empty pieces from repeated spaces advance by one spaceWidth only, so "ab  cd" is drawn
     * as "ab", a two-space gap, then "cd".
     */
    private float drawWords(Canvas canvas, String source, float startX, float startY, float spaceWidth) {
        if (source.length() == 0)
            return startX;

        String[] words = splitWords(source);
        int itemCount = 0;

        for (String word : words) {
            if (word.length() > 0) {
                canvas.drawText(word, startX, startY, this.textPaint);

                if (itemCount + 1 < words.length)
                    startX += this.textLayout.measureWidth(word) + spaceWidth;
                else if (itemCount + 1 == words.length)
                    startX += this.textLayout.measureWidth(word);
            } else if (itemCount + 1 < words.length) startX += spaceWidth;

            ++itemCount;
        }

        return startX;
    }

    /**
     * Draws a line stretched to width by spreading the leftover space evenly over the gaps; a
     * one-word line is drawn as is and its width returned.
     */
    private float drawJustified(Canvas canvas, String source, float startX, float startY, int width) {
        if (source.length() == 0)
            return 0f;

        String[] words = splitWords(source);

        if (words.length > 1) {
            // The width array grows to the word count and is then reused.
            if (words.length > this.wordWidths.length)
                this.wordWidths = new int[words.length];

            int totalWidth = 0;
            int itemCount = 0;

            for (String word : words)
                if (word.length() > 0)
                    totalWidth += (this.wordWidths[itemCount++] = this.textLayout.measureWidth(word));
                else
                    this.wordWidths[itemCount++] = 0;

            // Integer division: width 1000, words totalling 877 px and 5 words give (1000 - 877) /
            // 4 = 30 rather than 30.75, so a stretched line can end a few pixels short.
            float spaceWidth = (width - totalWidth) / (words.length - 1);
            itemCount = 0;

            for (String word : words) {
                if (word.length() > 0)
                    canvas.drawText(word, startX, startY, this.textPaint);

                if (itemCount + 1 < words.length)
                    startX += this.wordWidths[itemCount] + spaceWidth;
                else if (itemCount + 1 == words.length)
                    startX += this.wordWidths[itemCount];

                ++itemCount;
            }

            return startX;
        }

        canvas.drawText(source, startX, startY, this.textPaint);
        return this.textLayout.measureWidth(source);
    }

    static int countPrecedingChars(Paginator layout, int styleIndex, int lineNumber) {
        int charCount = 0;

        for (int i = lineNumber - 1; i >= 0 && styleIndex == layout.getLineStyle(i); i--)
            charCount += layout.getLine(i).replace('\t', ' ').length();

        return charCount;
    }

    /**
     * Collects text from startLine at charOffset toward endLine until a sentence ends and records
     * that end in highlightLineEnd and highlightCharEnd. Returns null if a line is missing;
     * reaching endLine without an end returns everything and sets ttsState 1.
     */
    private String collectSpeech(int startLine, int charOffset, int endLine) {
        StringBuilder sb = new StringBuilder();
        String line = null;
        String lastLine = null;
        char lastChar = 0;

        for (int i = startLine; i <= endLine; ++i) {
            line = this.textLayout.getLine(i);

            if (line == null)
                return null;

            if (this.suppressedText.equals(line))
                continue;

            int length = line.length();
            // Each line adds a leading space, so words at line breaks stay apart.
            sb.append(' ');
            // Only the first line starts at charOffset; later lines start at 0.
            int j = i == startLine ? charOffset : 0;

            while (true) {
                if (j < length) {
                    char c = line.charAt(j);
                    sb.append(c);
                    int next;

                    // keeps decimal numbers such as 3.5 together
                    if (c == '.' && lastChar > '/' && lastChar < ':' && (next = j + 1) < length
                            && (lastChar = line.charAt(next)) > '/' && lastChar < ':') {
                        sb.append(lastChar);
                        j = next + 1;
                        continue;
                    }

                    // Characters other than sentence ends are added and scanning goes on; once
                    // more than 1000 characters are collected, a space also ends the sentence,
                    // which keeps each utterance bounded.
                    if (!DialogUtils.sentenceEndChars.contains(c) && (sb.length() <= 1000 || c != ' ')) {
                        lastChar = c;
                        j++;
                        continue;
                    }

                    // The end is recorded just past the ending character.
                    this.highlightLineEnd = i;
                    j++;
                } else {
                    // At a line end scanning moves on to the next line unless nothing but
                    // whitespace was added since the previous line end, so a blank line ends the
                    // sentence there.
                    if (lastLine == null || !sb.toString().trim().equals(lastLine.trim())) {
                        lastLine = sb.toString();
                        break;
                    }

                    this.highlightLineEnd = i;
                }

                this.highlightCharEnd = j;
                return sb.toString();
            }
        }

        // All lines were used without a sentence end: the highlight runs to the end of endLine and
        // the page is marked as finished (ttsState 1).
        if (line == null) return null;

        this.highlightLineEnd = endLine;
        this.highlightCharEnd = line.length();
        this.ttsState = 1;
        return sb.toString();
    }

    /**
     * Returns the run around charOffset bounded by DialogUtils symbols or delimiters, cut to
     * maxLength characters from its start. Returns "" when the character at charOffset is itself a
     * symbol or delimiter, and throws if charOffset is outside the line.
     */
    private String extractWord(String line, int charOffset, int maxLength) {
        int start = 0;
        int end = line.length();
        char lastChar = line.charAt(charOffset);

        if (DialogUtils.secondaryChars.contains(lastChar)
                || DialogUtils.tertiaryChars.contains(lastChar))
            return "";

        // Scans right for the first boundary character, which ends the run.
        for (int i = charOffset + 1; i < end; ++i) {
            lastChar = line.charAt(i);

            if (DialogUtils.secondaryChars.contains(lastChar)
                    || DialogUtils.tertiaryChars.contains(lastChar)) {
                end = i;
                break;
            }
        }

        // Scans left for the nearest boundary; the run begins just after it.
        for (int j = charOffset - 1; j >= 0; --j) {
            lastChar = line.charAt(j);

            if (DialogUtils.secondaryChars.contains(lastChar)
                    || DialogUtils.tertiaryChars.contains(lastChar)) {
                start = j + 1;
                break;
            }
        }

        // Cut to at most maxLength: a run from 4 to 30 with maxLength 20 gives substring(4, 24).
        return line.substring(start, Math.min(end - start, maxLength) + start);
    }

    /**
     * Creates the shared typefaces once per process: two asset fonts when systemFonts is false,
     * serif and monospace otherwise. A font that fails to load falls back to defaultTypeface.
     */
    static void loadFonts(Activity activity) {
        if (!TextPageView.systemFonts) {
            try {
                if (TextPageView.brushTypeface == null)
                    TextPageView.brushTypeface = Typeface.createFromAsset(
                            activity.getAssets(), "fonts/NanumBrush.ttf");
            } catch (Throwable e) {
                TextPageView.brushTypeface = TextPageView.defaultTypeface;
            }

            try {
                if (TextPageView.myeongjoTypeface == null)
                    TextPageView.myeongjoTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumMyeongjo.ttf");
            } catch (Throwable e) {
                TextPageView.myeongjoTypeface = TextPageView.defaultTypeface;
            }
        } else {
            if (TextPageView.serifTypeface == null)
                TextPageView.serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);

            if (TextPageView.monoTypeface == null)
                TextPageView.monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        }
    }

    /**
     * Asks for a bookmark name and, on a result, stores the record under the entry's key in shared
     * preferences. A record reads [container + separator] name,line,offset content, so
     * "intro,12,30 Once upon" stores name intro, group 12 and offset 30.
     */
    static void showBookmarkDialog(final Activity activity, final ArchiveEntrySource source, final String entry,
                                   final int lineNo, final int charOffset, final Runnable onCompleted) {
        // Tabs and record separators in the content become spaces, since stored records are split
        // on tabs and prefixed with the separator.
        final String maskedContent = entry.replace('\t', ' ').replace('\u001e', ' ');
        final StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.addbookmark)).append("\n\n");
        sb.append(activity.getString(R.string.lineno)).append(' ').append(lineNo).append(',').append(charOffset).append('\n');
        sb.append(activity.getString(R.string.content)).append(' ').append(maskedContent);

        // One preference key per file, built from the path of the source's URI.
        final String targetId = "bm-txt-" + AppUtils.uriToPath(source.getUri());
        final SharedPreferences sp = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);

        // Read when the dialog opens; both the result handler and the validator work from this
        // snapshot.
        final String snapshot = sp.getString(targetId, null);
        // Non-null for an entry inside a container; it then prefixes the record, followed by the
        // separator.
        final String containerId = source.getCurrentPath();

        RenameDialog mdialog = new RenameDialog(activity, activity.getString(R.string.bookmark), AppUtils.formatParagraphs(sb.toString()), null) {
            @Override
            public void onNameResult(String newContent) {
                String newEntry;

                // An empty name leaves the record starting with the comma.
                if (newContent == null || newContent.length() == 0)
                    newEntry = "," + lineNo + "," + charOffset + ' ' + maskedContent;
                else
                    newEntry = newContent + "," + lineNo + "," + charOffset + ' ' + maskedContent;

                if (containerId != null)
                    newEntry = containerId + recordSeparator + newEntry;

                String data;

                // The first bookmark is stored alone; later ones go through updateRecentList
                // together with the existing tab-separated records.
                if (snapshot == null)
                    data = newEntry;
                else
                    data = AppUtils.updateRecentList(snapshot.split("\t"), newEntry, true);

                SharedPreferences.Editor edit = sp.edit();
                edit.putString(targetId, data);
                edit.apply();

                // A caller's callback replaces the confirmation toast.
                if (onCompleted != null)
                    onCompleted.run();
                else
                    Toast.makeText(activity, R.string.bookmarkadded, Toast.LENGTH_SHORT).show();
            }
        };

        mdialog.setValidator(new RenameDialog.NameValidator() {
            @Override
            public boolean validate(TextView display, String name) {
                // Spaces and commas are refused because a record's name ends at its first comma
                // and its content starts after a space. Once bookmarks exist, a name already used
                // by a record, with any entry prefix stripped, is refused too.
                if (name == null) return true;

                if (name.indexOf(' ') >= 0) display.setText(R.string.invalidname5);
                else if (name.indexOf(',') >= 0) display.setText(R.string.invalidname6);
                else {
                    if (snapshot == null) return true;
                    String[] items = snapshot.split("\t");

                    for (String element : items) {
                        // A record's name is the text before its first comma; when the separator
                        // appears after position 0 the container prefix is dropped before
                        // comparing.
                        String value = element.substring(0, element.indexOf(','));
                        int index = value.indexOf(TextPageView.recordSeparator);

                        if (index > 0)
                            value = value.substring(index + 1);

                        if (name.equals(value)) {
                            display.setText(R.string.invalidname2);
                            return false;
                        }
                    }

                    return true;
                }

                return false;
            }
        });

        mdialog.show();
    }

    /**
     * Sets up the message paint: 14 dp text in the regular face, slanted by a -0.25 skew.
     */
    static void initMessagePaint(Context context) {
        if (messagePaint == null)
            messagePaint = new Paint();

        messagePaint.setTextSize(AppUtils.dpToPx(context, 14f));
        messagePaint.setTypeface(MainActivity.regularTypeface);
        messagePaint.setTextSkewX(-0.25F);
        messagePaint.setAntiAlias(true);
    }

    /**
     * Uncached curl: draws the page under the fold, background and lines, clipped to the area
     * beyond the fold.
     */
    private void drawTurnedPage(Canvas canvas) {
        Path path = buildPagePath();
        canvas.save();
        canvas.clipPath(path);
        Drawable bgDrawable = this.getBackground();
        bgDrawable.setBounds(this.pageRect);
        bgDrawable.draw(canvas);
        // nextPageStart(true) is the page under the fold; for a backward turn prepareCurl has
        // already moved firstLine back, so it is the page being covered again, drawn with textY.
        drawLines(canvas, nextPageStart(true), false, this.getPaddingLeft(), !this.forward);
        canvas.restore();
    }

    /**
     * Draws the status bar: header icon and statusText at the left and the page label
     * right-aligned, all on the status baseline.
     */
    private void drawStatusBar(Canvas canvas, int lineNumber) {
        // Page of the given line, 0 when no layout has been measured yet.
        int pn = this.linesPerPage == 0 ? 0 : lineNumber / this.linesPerPage;
        String pageInfo = formatPageInfo(pn);
        // measureWidth is divided by 100 to get pixels; the page label ends marginLeft from the
        // right edge.
        float textWidth = this.textMeasurer.measureWidth(pageInfo) / 100F;
        float textY = getStatusBarPos();
        float startX = viewWidth - textWidth - marginLeft;

        // With an icon the status text starts 5 dp past the icon's right edge.
        if (headerIcon != null) {
            canvas.drawBitmap(headerIcon, marginLeft, marginTop, infoTextPaint);

            if (statusText != null)
                canvas.drawText(statusText, marginLeft + TextViewActivity.density * 5f
                        + headerIcon.getWidth(), textY, infoTextPaint);
        } else if (statusText != null)
            canvas.drawText(statusText, marginLeft, textY, infoTextPaint);

        canvas.drawText(pageInfo, startX, textY, infoTextPaint);
    }

    /**
     * Justified highlight drawing: trims the line as drawJustified sees it, shifts the highlight
     * indices to match, and draws the parts before, inside and after the span in turn, only the
     * middle in the highlight colour.
     */
    private void drawHighlightedJustified(Canvas canvas, int lineIndex, int offset, float startY, int textColor, int width) {
        String line = this.textLayout.getLine(lineIndex);
        if (line == null) return;

        // Counts leading and trailing characters up to space so the highlight indices can be moved
        // by the trimmed amount.
        int i = 0;
        int count = line.length();

        while (i < count && line.charAt(i) <= ' ') ++i;

        while (i < count && line.charAt(count - 1) <= ' ') --count;

        if (i > 0 || count < line.length())
            line = line.substring(i, count);

        if (line.length() == 0) return;

        int start = this.highlightCharStart;
        int end = this.highlightCharEnd;

        // Trimming 2 leading spaces turns a span 4 to 9 into 2 to 7; a span starting inside the
        // trimmed part starts at 0, and one ending inside it disappears (-1).
        if (i > 0) {
            if (i < start) {
                start -= i;
                end -= i;
            } else if (i < end) {
                end -= i;
                start = 0;
            } else {
                start = -1;
                end = -1;
            }
        }

        String[] words = splitWords(line);
        float spaceWidth;

        // Gap width uses the same integer division as drawJustified, so highlighted and plain
        // lines line up.
        if (words.length > 1) {
            int totalWidth = 0;

            for (String word : words)
                if (word.length() > 0)
                    totalWidth += this.textLayout.measureWidth(word);

            spaceWidth = (width - totalWidth) / (words.length - 1);
        } else
            spaceWidth = 0F;

        float startX = offset;

        // On the span's first line the text before the start is drawn normally and the rest
        // continues; if the span also ends here, end becomes relative to what remains, so 2 to 7
        // leaves the first 5 characters of the remainder.
        if (lineIndex == this.highlightLine) {
            if (start >= 0) {
                start = start > line.length() ? line.length() : start;
                startX = drawWords(canvas, line.substring(0, start), startX, startY, spaceWidth);
                line = line.substring(start);
            }

            // Lines strictly inside the span keep end unchanged and are drawn entirely in the
            // highlight colour.
            if (lineIndex == this.highlightLineEnd)
                end -= start;
        }

        this.textPaint.setColor(this.getYellowColor());

        // With the span ending inside this line, the text after it is drawn in the text colour
        // again; an end of 0 falls through and the whole remainder stays highlighted.
        if (lineIndex == this.highlightLineEnd && end >= 0 && end != line.length()) {
            if (end > line.length())
                end = line.length();

            startX = drawWords(canvas, line.substring(0, end), startX, startY, spaceWidth);
            this.textPaint.setColor(textColor);
            drawWords(canvas, line.substring(end), startX, startY, spaceWidth);
            return;
        }

        drawWords(canvas, line, startX, startY, spaceWidth);
        this.textPaint.setColor(textColor);
    }

    /**
     * Plain highlight drawing with canvas.drawText and measureText; with align set it trims the
     * line first and shifts the indices as the justified version does.
     */
    private void drawHighlightedLine(Canvas canvas, int lineIndex, int offset, float startY, int textColor, boolean align) {
        String line = this.textLayout.getLine(lineIndex);
        if (line == null) return;

        float startX = offset;
        int start = this.highlightCharStart;
        int end = this.highlightCharEnd;

        if (align) {
            int i = 0;
            int count = line.length();

            while (i < count && line.charAt(i) <= ' ') ++i;

            while (i < count && line.charAt(count - 1) <= ' ') --count;

            if (i > 0 || count < line.length())
                line = line.substring(i, count);

            if (i > 0) {
                if (i < start) {
                    start -= i;
                    end -= i;
                } else if (i < end) {
                    end -= i;
                    start = 0;
                } else {
                    start = -1;
                    end = -1;
                }
            }
        }

        // Same rule as the justified version: on the first line, end becomes relative to the text
        // left after the start.
        if (lineIndex == this.highlightLine) {
            if (start >= 0) {
                String text = line.substring(0, start);
                canvas.drawText(text, startX, startY, this.textPaint);
                startX += this.textPaint.measureText(text);
                line = line.substring(start);
            }

            if (lineIndex == this.highlightLineEnd)
                end -= start;
        }

        this.textPaint.setColor(this.getYellowColor());

        // An end at or past the line's length paints the whole remainder highlighted.
        if (lineIndex == this.highlightLineEnd && end >= 0 && end < line.length()) {
            canvas.drawText(line.substring(0, end), startX, startY, this.textPaint);
            this.textPaint.setColor(textColor);
            canvas.drawText(line.substring(end), startX + this.textPaint.measureText(line.substring(0, end)), startY, this.textPaint);
            return;
        }

        canvas.drawText(line, startX, startY, this.textPaint);
        this.textPaint.setColor(textColor);
    }

    /**
     * Draws one screen of lines starting at offset, with underlines and highlights. isForward
     * chooses textY (scrolled) over textBaseY and adds the line that scrolls in at the bottom;
     * isBG marks the settled page and clears turning. A negative offset draws nothing.
     */
    private void drawLines(Canvas canvas, int offset, boolean isBG, int startX, boolean isForward) {
        if (offset < 0) {
            if (isBG) this.turning = false;
            return;
        }

        if (offset > 0) this.lastSpokenLine = -1;

        int lastLine = Math.min(this.textLayout.getLineCount(), this.linesPerPage + offset) - 1;
        float baseY = isForward ? this.textY : this.textBaseY;

        if (isForward && lastLine < this.textLayout.getLineCount() - 1)
            lastLine++;

        // Left edge of the second column in two-page mode.
        int rightStart = (this.viewWidth / 2) + this.getPaddingLeft();
        int textColor = this.textPaint.getColor();

        if (this.underline) {
            // Underlines use the per-channel average of text and background colours; black on
            // white gives (127, 127, 127).
            int lineColor = Color.rgb((Color.red(textColor) + Color.red(bgColor))
                            / 2, (Color.green(textColor) + Color.green(bgColor)) / 2,
                    (Color.blue(textColor) + Color.blue(bgColor)) / 2
            );
            this.textPaint.setColor(lineColor);
            // Underlines sit this far below the baseline: 4 px at density 3, since half of 3
            // truncates to 1, and 8 px at density 4.
            int lineThickness = Math.max(1, (int) (TextViewActivity.density / 2f)) * 4;

            int stopX = (this.twoPageMode ? this.viewWidth / 2 : this.viewWidth)
                    - this.getPaddingLeft();
            int x = startX;
            float y = baseY;

            for (int j = offset; j <= lastLine; ++j) {
                // The second column restarts at the top and its underlines run to the right
                // padding.
                if (this.twoPageMode && j - offset == this.halfLines) {
                    stopX = this.viewWidth - this.getPaddingLeft();
                    y = baseY;
                    x = rightStart;
                }

                float lineY = y + lineThickness;
                canvas.drawLine(x, lineY, stopX, lineY, this.textPaint);
                y += this.lineHeight;
            }

            this.textPaint.setColor(textColor);
        }

        // Column width handed to the justified helpers.
        int spaceWidth = this.twoPageMode ? (this.viewWidth - this.getPaddingLeft() * 4) / 2 : this.viewWidth - this.getPaddingLeft() * 2;
        float startY = baseY;

        for (int i = offset; i <= lastLine; ++i) {
            if (this.twoPageMode && i - offset == this.halfLines) {
                startY = baseY;
                startX = rightStart;
            }

            // Lines inside the highlighted span go to the highlight helpers.
            if (i >= this.highlightLine && i <= this.highlightLineEnd) {
                if (this.justified) {
                    // In justified mode only lines marked by isBreakAt are stretched; others are
                    // drawn trimmed at their natural width.
                    if (this.textLayout.isBreakAt(i))
                        this.drawHighlightedJustified(canvas, i, startX, startY, textColor, spaceWidth);
                    else this.drawHighlightedLine(canvas, i, startX, startY, textColor, true);
                } else this.drawHighlightedLine(canvas, i, startX, startY, textColor, false);
            } else {
                String line = this.textLayout.getLine(i);

                if (line != null) {
                    if (this.justified) {
                        // Justified lines are trimmed before drawing, matching the trimming in the
                        // highlight helpers.
                        line = line.trim();

                        if (this.textLayout.isBreakAt(i))
                            this.drawJustified(canvas, line, startX, startY, spaceWidth);
                        else
                            canvas.drawText(line, startX, startY, this.textPaint);
                    } else canvas.drawText(line, startX, startY, this.textPaint);
                }
            }

            // Lines are spaced by lineHeight from the first baseline.
            startY += lineHeight;
        }

        // With isForward the top and bottom bands are repainted over partly scrolled lines; the
        // status bar is drawn last.
        drawMargins(canvas, isForward, offset);
        if (isBG) this.turning = false;

        if (offset == 0 && baseY == this.textBaseY)
            this.lastSpokenLine = offset;
    }

    /**
     * When isBG is set, paints background over the band above the first line's text and the band
     * below the last, then draws the status bar when one is enabled.
     */
    private void drawMargins(Canvas canvas, boolean isBG, int offset) {
        if (isBG) {
            this.shadowRect.left = 0;
            this.shadowRect.right = this.viewWidth;
            this.shadowRect.top = 0;
            // The top band ends one text size above the first baseline.
            this.shadowRect.bottom = (int) (this.textBaseY - this.textPaint.getTextSize());
            this.dividerPaint.setColor(this.bgColor);
            canvas.drawRect(this.shadowRect, this.dividerPaint);
            // The bottom band is as tall as the top padding plus two fifths of lineOffset.
            this.shadowRect.top = (int) ((this.viewHeight) - (getPaddingTop() + this.lineOffset * 2.0F / 5.0F));
            this.shadowRect.bottom = this.viewHeight;
            canvas.drawRect(this.shadowRect, this.dividerPaint);
        }

        if ((MainActivity.statusBar & 0xFF) != 0) drawStatusBar(canvas, offset);
    }

    /**
     * Sets the drag start for a curl. A forward turn starts with the corner pulled 20 px; a
     * backward turn first moves the position to target and starts fully pulled, so the curl runs
     * back to flat over the previous page. Does nothing while an animation runs.
     */
    private void prepareCurl(boolean p, int target) {
        if (this.animating) return;

        if (p) {
            dragPoint.x = 20.0F;
        } else {
            this.firstLine = target;
            this.currentPage = this.firstLine / this.linesPerPage;
            this.currentCharOffset = this.textLayout.getLineStyle(this.firstLine);
            dragPoint.x = this.viewWidth;
        }

        dragPoint.y = 20.0F;
    }

    /**
     * Opens the editor for file at the line and character under the last touch, or at the top line
     * when fromTop, with request code 15.
     */
    private void openEditor(boolean fromTop, File file) {
        int lineCount = this.textLayout.getLineCount();
        int line = 0;
        int index;

        if (lineCount > 0) {
            if (!fromTop) {
                // Touched row, clamped to the last line of the entry; breakIndex turns the touch x
                // into a character index in that line.
                int row = Math.max(0, Math.min(this.linesPerPage - 1,
                        (int) Math.ceil((downPoint.y - this.textBaseY) / this.lineHeight)));
                int target = this.firstLine + row;

                if (target >= 0) {
                    if (target >= this.textLayout.getLineCount())
                        line = this.textLayout.getLineCount() - 1;
                    else
                        line = target;
                }

                String text = this.textLayout.getLine(line);
                index = this.textLayout.breakIndex(text, downPoint.x, getPaddingLeft());
            } else {
                line = this.firstLine;
                index = 0;
            }
        } else
            index = 0;

        Intent intent = new Intent(this.activity, EditActivity.class);
        intent.putExtra("line", line);
        intent.putExtra("index", index);
        intent.putExtra("file", file);
        intent.putExtra("width", this.activity.decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.activity.startActivityForResult(intent, 15);
    }

    /**
     * Switches the source to another entry and shows a waiting dialog whose listener reloads it;
     * if selecting throws, nothing happens and the view stays as it was.
     */
    private void reloadEntry(final boolean p, final String currentEntryId) {
        try {
            textSource.selectEntry(currentEntryId);
            AppUtils.showWaitingDialog(this.activity, new ConfirmDialogShowListener(this, p));
        } catch (Exception e) {
        }
    }

    /**
     * Looks for text in one line and, on a match, moves to its page and sets both the highlight
     * and the search marks. Forward searches from charOffset; backward searches the whole line for
     * -1, otherwise only the part before charOffset, so a match must end before it.
     */
    private boolean findInLine(boolean forward, int lineIndex, int charOffset, String text) {
        String line = textLayout.getLine(lineIndex);
        if (line == null) return false;

        int start;
        // Bit 0x80000 of searchFlags ignores case by lowercasing both line and text.
        boolean ignoreCase = (MainActivity.searchFlags & 0x80000) != 0;

        if (forward) start = ignoreCase ? line.toLowerCase().indexOf(text.toLowerCase(), charOffset) : line.indexOf(text, charOffset);
        else if (charOffset < 0)
            start = ignoreCase ? line.toLowerCase().lastIndexOf(text.toLowerCase()) : line.lastIndexOf(text);
        else {
            line = line.substring(0, charOffset);
            start = ignoreCase ? line.toLowerCase().lastIndexOf(text.toLowerCase()) : line.lastIndexOf(text);
        }

        if (start >= 0) {
            this.currentPage = lineIndex / this.linesPerPage;
            this.firstLine = Math.min(this.currentPage * this.linesPerPage, this.textLayout.getLineCount() - 1);
            this.currentCharOffset = this.textLayout.getLineStyle(lineIndex);
            this.textY = this.textBaseY;
            this.highlightLine = this.highlightLineEnd = this.searchLine = lineIndex;
            this.highlightCharStart = this.searchCharStart = start;
            this.highlightCharEnd = this.searchCharEnd = start + text.length();
            return true;
        }

        return false;
    }

    /**
     * Prepares text for the speech engine. The static sharedBuilder is reused, so calls must not
     * overlap. Flag 0x4000 of fileOpt2 turns skippable characters into spaces, and the three
     * degree characters become °C, °F and °. Without keepSymbols, symbols become spaces except
     * where they belong to a number: '.' between digits, '%' after a digit, and '$', '+' or '-'
     * before a digit. If isSymbol counts these, "-3.5%" stays whole.
     */
    static String normalizeForSpeech(boolean keepSymbols, String line) {
        // The result is trimmed, so spaces left by replaced characters at either end disappear.
        StringBuilder sb = TextPageView.sharedBuilder;
        sb.setLength(0);
        char[] chars = line.toCharArray();
        char lastChar = 0;
        int counter = 0;

        while (counter < chars.length) {
            char c = chars[counter];

            if ((MainActivity.fileOpt2 & 0x4000) != 0 && ActivityBinder.isCjkChar(c))
                sb.append(' ');
            else if (c == '\u2103') sb.append("\u00b0C");
            else if (c == '\u2109') sb.append("\u00b0F");
            else if (c == '\u00ba') sb.append('\u00b0');
            else if (!keepSymbols && ActivityBinder.isSymbolChar(c)) {
                if (c == '.' && lastChar > '/' && lastChar < ':') {
                    if (counter + 1 < chars.length) {
                        lastChar = chars[counter + 1];

                        if (lastChar > '/' && lastChar < ':') {
                            sb.append(c);
                            sb.append(lastChar);
                            counter += 2;
                            continue;
                        }
                    }
                } else {
                    if (c == '%' && lastChar > '/' && lastChar < ':') {
                        sb.append(c);
                        ++counter;
                        continue;
                    }

                    // "a+b" becomes "a b", since the '+' is not followed by a digit.
                    if ((c == '$' || c == '+' || c == '-') && counter + 1 < chars.length) {
                        lastChar = chars[counter + 1];

                        if (lastChar > '/' && lastChar < ':') {
                            sb.append(c);
                            sb.append(lastChar);
                            counter += 2;
                            continue;
                        }
                    }
                }

                sb.append(' ');
            } else sb.append(c);

            lastChar = c;
            ++counter;
        }

        return sb.toString().trim();
    }

    /**
     * Used when the view is scrolled: collects the sentence first, then moves to page with
     * highlights kept (skipInit) and state 2, and the draw after the move speaks it.
     */
    private void speakFromPage(int page, int lineNo, int end) {
        this.highlightLine = lineNo;
        this.highlightCharStart = 0;
        this.highlightCharEnd = -1;
        this.highlightLineEnd = -1;
        this.ttsState = 2;
        this.pendingSpeech = this.collectSpeech(this.highlightLine, this.highlightCharStart, end);
        this.speaking = true;
        this.goToPage(page, true, false, false);
    }

    private void locateText(int start, String text) {
        this.firstLine = 0;
        this.highlightCharEnd = -1;
        this.highlightCharStart = -1;
        this.highlightLineEnd = -1;
        this.highlightLine = -1;
        this.searchCharEnd = -1;
        this.searchCharStart = -1;
        this.searchLine = -1;
        int marker = 0;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < this.textLayout.getLineCount(); ++i) {
            if ((i % this.linesPerPage) == 0)
                marker = i;

            int charOffset = this.textLayout.getLineStyle(i);

            if (charOffset == this.currentCharOffset) {
                firstLine = marker;
                String line = this.textLayout.getLine(i).replace('\t', ' ');
                sb.append(line);

                // highlightCharStart is start minus the characters of earlier lines, 5 - (10 - 7)
                // = 2, and the builder restarts with this line alone.
                if (this.highlightLine < 0 && start < sb.length()) {
                    this.highlightLine = i;
                    this.highlightCharStart = line.length() - (sb.length() - start);
                    sb = new StringBuilder(line);
                }

                // The search continues across later lines of the group; a match spanning a line
                // break gets its end in the line where it finishes.
                if (this.highlightLine >= 0) {
                    this.highlightLineEnd = i;
                    int index = this.highlightCharStart > 0 ? sb.indexOf(
                            text, this.highlightCharStart)
                            : sb.indexOf(text);

                    if (index >= 0) {
                        // End index within the current line: 5 - (5 - (2 + 2)) = 4 in the example.
                        this.highlightCharEnd = line.length() - (sb.length() - (index + text.length()));
                        break;
                    }
                }
            } else if (charOffset > this.currentCharOffset) {
                // Past the group: if nothing placed the view yet and the offset is positive, the
                // page containing this later line is used.
                if (this.currentCharOffset > 0 && this.firstLine == 0)
                    this.firstLine = marker;

                break;
            }
        }

        this.currentPage = this.firstLine / this.linesPerPage;
    }

    /**
     * Rebuilds the page-turn sound for the current animation; with sound off it only releases the
     * old pool.
     */
    static void loadPageSound(Context context) {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if (MainActivity.aniSound) {
            String ani = PrefActivity.getAniValueFromFlags(MainActivity.pagingMode);

            if (soundPool == null) {
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool msoundPool, int sampleId,
                                               int status) {
                        TextPageView.soundId = sampleId;
                    }
                });
            }

            // Zero until the new sample reports loaded, so a turn meanwhile plays nothing.
            soundId = 0;

            // getAniValueFromFlags maps pagingMode to an animation name; only the curl, slide and
            // push names have a sample.
            if ("curl".equals(ani) || "curl2".equals(ani))
                soundPool.load(context, R.raw.flip, 1);
            else if ("slide".equals(ani))
                soundPool.load(context, R.raw.slide, 1);
            else if ("push".equals(ani))
                soundPool.load(context, R.raw.door, 1);
        }
    }

    /**
     * Draws the page behind the slide, clipped to buildBackPath: forward shows the next page
     * unscrolled, backward shows the current page with its scroll.
     */
    private void drawSlideBack(Canvas canvas) {
        canvas.save();
        canvas.clipPath(buildBackPath());

        Drawable bgDrawable = this.getBackground();
        bgDrawable.setBounds(this.backRect);
        bgDrawable.draw(canvas);

        int offset;
        int startX = this.getPaddingLeft();
        boolean isForward;

        if (this.forward) {
            offset = this.nextPageStart(true);
            isForward = false;
        } else {
            offset = this.firstLine;
            isForward = true;
        }

        // In the moving-back modes the lines shift right with pageRect.right so they travel with
        // the back page.
        if ((MainActivity.pagingMode & 32768) != 0 || (MainActivity.pagingMode & 1024) != 0
                || (MainActivity.pagingMode & 2048) != 0 || (MainActivity.pagingMode & 4096) != 0)
            startX += this.pageRect.right;

        this.drawLines(canvas, offset, false, startX, isForward);
        canvas.restore();
    }

    /**
     * Cached curl: draws the page under the fold into backMap once per target line and blits it
     * clipped to the area beyond the fold.
     */
    private void drawCachedNextPage(Canvas canvas) {
        int line = nextPageStart(true);
        BitmapCanvas bmc = getBackMap(line);

        // pending means the bitmap already holds this page; getBackMap clears it when the line
        // changes.
        if (!bmc.pending) {
            Drawable bgDrawable = this.getBackground();
            bgDrawable.setBounds(this.pageRect);
            bgDrawable.draw(bmc.canvas);

            drawLines(bmc.canvas, line, false, getPaddingLeft(), !forward);
            bmc.pending = true;
        }

        canvas.save();
        canvas.clipPath(buildPagePath());
        canvas.drawBitmap(bmc.bitmap, null, pageRect, null);
        canvas.restore();
    }

    /**
     * Curl frame: resets the curl geometry on the very first call, draws both pages and finally
     * the flap on top.
     */
    private void drawCurl(Canvas canvas) {
        if (!this.layoutDone) {
            this.layoutDone = true;
            this.resetCurl();
        }

        // Bitmap-cached drawing is used on API 21 and up when recentFile bit 0x100 is set;
        // onSizeChanged picks the matching scroll step.
        if (Build.VERSION.SDK_INT > 20 && (MainActivity.recentFile & 0x100) != 0) {
            this.drawCachedCurrentPage(canvas);
            this.drawCachedNextPage(canvas);
        } else {
            this.drawCurrentPage(canvas);
            this.drawTurnedPage(canvas);
        }

        this.drawCurlShadow(canvas);
    }

    /**
     * Opens search with either the pending text or the word under the last touch, starting at the
     * touched line; activateSearch picks SearchActivity2 over SearchActivity.
     */
    private void openSearch(boolean activateSearch, boolean fromPending) {
        String selectedText = "";
        int idx = 0;

        if (fromPending) {
            String pending = activity.pendingText;

            if (pending != null)
                selectedText = pending;
        } else {
            // Touched row as elsewhere; the word is found by measuring growing prefixes of the
            // trimmed line until one reaches the touch x.
            idx = Math.max(0, Math.min(linesPerPage - 1,
                    (int) Math.ceil((downPoint.y - textBaseY) / lineHeight)));
            float x = downPoint.x;

            if (this.firstLine + idx >= 0 && this.firstLine + idx < this.textLayout.getLineCount()) {
                String line = this.textLayout.getLine(this.firstLine + idx).trim();

                int lineLength = line.length();

                if (lineLength > 0) {
                    int startX = getPaddingLeft();

                    // With padding 40 and a touch at x 200, the first prefix at least 160 px wide
                    // ends at character i, and extractWord takes up to 20 characters around
                    // character i - 1.
                    for (int i = 1; i < lineLength; ++i) {
                        if (startX + textPaint.measureText(line, 0, i) >= x) {
                            selectedText = extractWord(line, i - 1, 20);
                            break;
                        }
                    }
                }
            }

            // A search from a touch starts without earlier results.
            if (activity.searchResults != null)
                activity.searchResults.clear();
        }

        Intent intent;

        if (activateSearch)
            intent = new Intent(activity, SearchActivity2.class);
        else
            intent = new Intent(activity, SearchActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("text", selectedText);
        intent.putExtra("line", this.firstLine + idx);
        intent.putExtra("width", this.activity.decorView.getWidth());
        activity.startActivity(intent);
    }

    private void drawCurlShadow(Canvas canvas) {
        canvas.drawPath(buildCurlPath(), shadowPaint);
    }

    private void locateCharIndex(int idx) {
        firstLine = 0;
        int i = 0, cnt = 0, offset2 = 0;

        highlightCharEnd = highlightCharStart = highlightLineEnd = highlightLine
                = searchCharEnd = searchCharStart = searchLine = -1;

        while (i < this.textLayout.getLineCount()) {
            if ((i % this.linesPerPage) == 0)
                offset2 = i;

            int charOffset = this.textLayout.getLineStyle(i);

            if (charOffset == currentCharOffset) {
                this.firstLine = offset2;
                cnt += this.textLayout.getLine(i).length();

                if (cnt > idx) break;
            } else if (charOffset > this.currentCharOffset) {
                if (this.currentCharOffset > 0 && this.firstLine == 0) this.firstLine = offset2;
                break;
            }

            ++i;
        }

        this.currentPage = this.firstLine / this.linesPerPage;
    }

    private void drawCurrentPage(Canvas canvas) {
        canvas.save();

        Drawable bgDrawable = getBackground();
        bgDrawable.setBounds(pageRect);
        bgDrawable.draw(canvas);

        drawLines(canvas, firstLine, false, getPaddingLeft(), forward);

        canvas.restore();
    }

    private BitmapCanvas getBackMap(int topOffset) {
        if (backMap == null) {
            backMap = new BitmapCanvas(backRect.width(), backRect.height(), topOffset);
        } else if (backMap.alpha != topOffset) {
            backMap.alpha = topOffset;
            backMap.pending = false;
        }

        return backMap;
    }

    private void drawCachedCurrentPage(Canvas canvas) {
        BitmapCanvas bmc = getForeMap();

        if (!bmc.pending) {
            Drawable bgDrawable = getBackground();
            bgDrawable.setBounds(pageRect);
            bgDrawable.draw(bmc.canvas);

            drawLines(bmc.canvas, firstLine, false, getPaddingLeft(), forward);

            bmc.pending = true;
        }

        canvas.save();
        canvas.drawBitmap(bmc.bitmap, null, pageRect, null);
        canvas.restore();
    }

    private String getElapsed() {
        long diff = System.currentTimeMillis() - MainActivity.sessionStart;

        if (diff >= 3600000L) {
            long h = diff / 3600000L;
            long m = diff % 3600000L / 60000L;
            return (h > 9 ? h : "0" + h) + ":" + (m > 9 ? m : "0" + m);
        } else if (diff >= 60000L)
            return (diff / 60000L) + activity.getString(R.string.minute);
        else
            return null;
    }

    private BitmapCanvas getForeMap() {
        if (foreMap == null) {
            foreMap = new BitmapCanvas(pageRect.width(), pageRect.height(), firstLine);
        } else if (foreMap.alpha != firstLine) {
            foreMap.alpha = firstLine;
            foreMap.pending = false;
        }

        return foreMap;
    }

    private String getMaxSuffix() {
        return (MainActivity.statusBar & 0xFF) == 4 ? "99.9%"
                : pageCount + "/" + pageCount;
    }

    private float getStatusBarPos() {
        return (MainActivity.statusBar & 0xff) == 0 ? 0
                : this.marginTop + infoTextPaint.getTextSize();
    }

    private String formatPageInfo(int pn) {
        if ((MainActivity.statusBar & 0xFF) == 4) {
            if (pageCount == 0) return "0%";

            return ++pn == pageCount ? "100%" : (1000 * pn / pageCount / 10F) + "%";
        } else
            return (pn + 1) + "/" + pageCount;
    }

    private void drawSlideFront(Canvas canvas) {
        canvas.save();

        int offset;
        int startX;
        boolean isForward;
        Drawable bgDrawable = this.getBackground();
        bgDrawable.setBounds(this.pageRect);
        bgDrawable.draw(canvas);

        if (this.forward) {
            offset = this.firstLine;
            isForward = true;
            startX = this.pageRect.left + this.getPaddingLeft();
        } else {
            offset = this.nextPageStart(false);
            isForward = false;
            startX = this.pageRect.left + this.getPaddingLeft();
        }

        drawLines(canvas, offset, false, startX, isForward);

        canvas.restore();
    }

    private void drawSlide(Canvas canvas) {
        if (!this.animating) {
            this.setView(canvas);
            return;
        }

        if (this.forward) {
            this.slideOffset -= this.scrollStep * 4 / 3;
            this.slideOffset = Math.max(this.slideOffset, -this.viewWidth);
            this.pageRect.left = this.slideOffset;
            this.pageRect.right = this.pageRect.left + this.viewWidth;

            if ((MainActivity.pagingMode & 32768) != 0 || (MainActivity.pagingMode & 1024) != 0
                    || (MainActivity.pagingMode & 2048) != 0 || (MainActivity.pagingMode & 4096) != 0) {
                this.backRect.left = this.slideOffset + this.viewWidth;
                this.backRect.right = this.slideOffset + this.viewWidth * 2;
            }
        } else {
            this.slideOffset += (this.scrollStep * 4) / 3;
            this.slideOffset = Math.min(this.slideOffset, this.viewWidth);
            this.pageRect.left = this.slideOffset - this.viewWidth;
            this.pageRect.right = this.slideOffset;

            if ((MainActivity.pagingMode & 32768) != 0 || (MainActivity.pagingMode & 1024) != 0
                    || (MainActivity.pagingMode & 2048) != 0 || (MainActivity.pagingMode & 4096) != 0) {
                this.backRect.left = this.slideOffset;
                this.backRect.right = this.slideOffset + this.viewWidth;
            }
        }

        this.drawSlideFront(canvas);
        this.drawSlideBack(canvas);

        if ((this.forward && -this.slideOffset >= this.viewWidth) || (!this.forward && this.slideOffset >= this.viewWidth)) {
            this.textY = this.textBaseY;
            this.animating = false;
            this.slideOffset = 0;
            this.pageRect.left = 0;
            this.pageRect.right = this.viewWidth;

            if (this.forward)
                this.advancePage();
            else
                this.retreatPage();

            this.highlightLineEnd = -1;
            this.highlightLine = -1;
            this.searchCharEnd = -1;
            this.searchCharStart = -1;
            this.searchLine = -1;
            this.invalidate();
        } else
            this.redrawHandler.scheduleRedraw();
    }

    private boolean startFling(int flingVel) {
        if (Math.abs(flingVel) > this.flingMaxDistance) {
            this.flingVelocity = flingVel;
            this.velocitySamples.clear();

            if (this.continueFling(true))
                return true;

            this.touchState = 0;
            return true;
        }

        return false;
    }

    private void startSlide(boolean p) {
        if (this.animating) return;

        this.forward = p;
        this.animating = true;
        this.slideOffset = 0;

        if (this.forward) {
            this.pageRect.left = 0;
            this.pageRect.right = this.viewWidth;

            if ((MainActivity.pagingMode & 16384) != 0 || (MainActivity.pagingMode & 128) != 0
                    || (MainActivity.pagingMode & 256) != 0 || (MainActivity.pagingMode & 512) != 0) {
                this.backRect.left = 0;
                this.backRect.right = this.viewWidth;
            } else if ((MainActivity.pagingMode & 32768) != 0 || (MainActivity.pagingMode & 1024) != 0
                    || (MainActivity.pagingMode & 2048) != 0 || (MainActivity.pagingMode & 4096) != 0) {
                this.backRect.left = this.viewWidth;
                this.backRect.right = this.viewWidth * 2;
            }
        } else {
            this.pageRect.left = -this.viewWidth;
            this.pageRect.right = 0;

            if ((MainActivity.pagingMode & 16384) != 0 || (MainActivity.pagingMode & 128) != 0
                    || (MainActivity.pagingMode & 256) != 0 || (MainActivity.pagingMode & 512) != 0
                    || (MainActivity.pagingMode & 32768) != 0 || (MainActivity.pagingMode & 1024) != 0
                    || (MainActivity.pagingMode & 2048) != 0 || (MainActivity.pagingMode & 4096) != 0) {
                this.backRect.left = 0;
                this.backRect.right = this.viewWidth;
            }
        }

        this.pageRect.top = 0;
        this.pageRect.bottom = this.viewHeight;
        this.invalidate();
    }

    private void continueFastSkip(boolean active) {
        if (!active && ((this.turnForward && this.currentPage < this.pageCount - 1) || (!this.turnForward && this.currentPage != 0))) {
            AppUtils.runInBackground(this.sleepRunnable, this.nextPageRunnable, this.activity);
            return;
        }

        this.touchState = 0;
        this.fastSkipView.setVisibility(View.GONE);

        if (this.activity.ttsSetup)
            this.activity.handleSlideAction(1);
        else if (this.activity.autoNextReady && this.activity.timerPaused) {
            if (this.currentPage >= this.pageCount - 1) {
                this.activity.autoNextReady = false;
                this.activity.stopTimer();
            } else
                this.activity.resetTimer();
        }
    }

    private void setView(Canvas canvas) {
        pageRect.left = 0;
        pageRect.right = viewWidth;
        pageRect.top = 0;
        pageRect.bottom = viewHeight;
        Drawable bgDrawable = this.getBackground();
        bgDrawable.setBounds(this.pageRect);
        bgDrawable.draw(canvas);

        this.drawLines(canvas, this.firstLine, true, this.getPaddingLeft(), true);

        speakPending();
    }

    int search(String text, boolean forward, int startLine) {
        int line = searchLine;

        if (line < 0) {
            if (startLine < 0)
                if (forward) startLine = firstLine;
                else startLine = Math.min(this.textLayout.getLineCount(), this.firstLine + this.linesPerPage) - 1;
        } else if (forward) {
            if (this.findInLine(true, line, this.searchCharEnd, text)) {
                invalidate();
                return getLineTop(line);
            } else
                startLine = line + 1;
        } else {
            if (this.findInLine(false, line, this.searchCharStart, text)) {
                invalidate();
                return getLineTop(line);
            } else
                startLine = line - 1;
        }

        if (forward) {
            for (int i = startLine; i < this.textLayout.getLineCount(); ++i) {
                if (this.findInLine(true, i, 0, text)) {
                    invalidate();
                    return getLineTop(i);
                }
            }
        } else {
            for (int i = startLine; i >= 0; --i) {
                if (this.findInLine(false, i, -1, text)) {
                    invalidate();
                    return getLineTop(i);
                }
            }
        }

        return -1;
    }

    synchronized void scrollText(float dist, boolean p) {
        if (touchState != 2 && touchState != 5) return;

        lastScrollTime = SystemClock.uptimeMillis();
        int offset = 0;

        if (this.firstLine == 0 && dist > 0F && this.lastSpokenLine == 0) {
            if (zeroState == 0) {
                zeroState = -1;
                String cid = null;

                if (textSource.getPosition() == 1)
                    cid = textSource.getCharset();

                if (textSource.previous())
                    reloadEntry(false, cid);
            } else {
                scrollLocked = true;
                this.touchState = 0;
            }

            return;
        }

        if (this.firstLine == this.lastPageStart && dist < 0F) {
            if ((int) this.textY <= (int) this.textBaseY && MainActivity.showDelete >= 0) {
                scrollLocked = true;
                touchState = 0;
                stopTts();

                if (p && zeroState == 0)
                    onEndReached(true);
            }

            return;
        }

        stopTts();
        int lines = (int) ((this.scrollOffset + dist) / this.lineHeight);
        this.scrollOffset = (this.scrollOffset + dist) % this.lineHeight;

        if (this.scrollOffset > 0F) {
            this.scrollOffset -= this.lineHeight;
            ++lines;
        }

        int target = Math.max(0, Math.min(this.lastPageStart, this.firstLine - lines));

        if (this.scrollOffset + dist >= 0F && target == 0) {
            this.textY = this.textBaseY;
        } else if (!(this.scrollOffset + dist <= 0F) || target != this.lastPageStart) {
            this.textY = this.textBaseY + this.scrollOffset;
            offset = target;
        } else {
            offset = this.lastPageStart;
            this.textY = this.textBaseY;
        }

        if (offset <= this.firstLine + this.linesPerPage && (this.firstLine <= this.linesPerPage || offset >= this.firstLine - this.linesPerPage))
            this.firstLine = offset;
        else if (dist < 0F)
            ++this.firstLine;
        else
            this.firstLine--;

        this.currentCharOffset = this.textLayout.getLineStyle(this.firstLine);
        this.currentPage = this.firstLine / this.linesPerPage;
        this.highlightLineEnd = -1;
        this.highlightLine = -1;
        this.searchCharEnd = -1;
        this.searchCharStart = -1;
        this.searchLine = -1;
        this.activity.savedPage = -1;
        this.activity.savedOffset = -1;
        this.zeroState++;
        invalidate();
    }

    void moveArrowButtons(int lineNo) {
        int height = activity.controlsView.getHeight();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.controlsView.getLayoutParams();
        int y = Math.max(10, Math.min(viewHeight - (height + 10),
                viewHeight - (lineNo + height / 2)));

        if (this.activity.adManager != null)
            y += this.activity.adManager.getContainerHeight();

        lp.bottomMargin = y;
        activity.controlsView.setLayoutParams(lp);
        activity.arrowStyle = y * 10000 / viewHeight;
        activity.savePreferences();
    }

    void startSpeech(int start, int offset, final DialogInterface d) {
        if (TextPageView.tts == null) {
            AppUtils.dismissSafely(d);
            return;
        }

        this.ttsState = 0;
        this.ttsParams.put("streamType",
                String.valueOf(AudioManager.STREAM_MUSIC));
        this.ttsParams.put("utteranceId",
                this.getClass().getCanonicalName());

        if (MainActivity.lastLang < 0) {
            MainActivity.lastLang = TtsOptions.indexOfLanguage(this.ttsLanguages,
                    this.activity);

            if (MainActivity.lastLang < 0) {
                AppUtils.dismissSafely(d);
                return;
            }
        }

        String lang;

        synchronized (this.ttsLanguages) {
            if (MainActivity.lastLang < this.ttsLanguages.size())
                lang = this.ttsLanguages.get(MainActivity.lastLang);
            else
                lang = "";
        }

        try {
            if (lang.equals(this.activity.getString(R.string.korean)))
                TextPageView.tts.setLanguage(Locale.KOREAN);
            else if (lang.equals(this.activity.getString(R.string.english)))
                TextPageView.tts.setLanguage(Locale.ENGLISH);
            else if (lang.equals(this.activity.getString(R.string.japanese)))
                TextPageView.tts.setLanguage(Locale.JAPANESE);
            else if (lang.equals(this.activity.getString(R.string.chinese)))
                TextPageView.tts.setLanguage(Locale.CHINESE);
            else
                TextPageView.tts.setLanguage(AppUtils.getAppLocale());
        } catch (IllegalArgumentException e) {
            AppUtils.dismissSafely(d);
            this.ttsStarted = false;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityBinder.showTtsError(TextPageView.this.activity);
                }
            });

            return;
        }

        String[] options = MainActivity.speechInfo.split(":");
        int speed = Integer.parseInt(options[0]);
        TextPageView.tts.setSpeechRate((speed + 2) / 5.0F);
        this.highlightLine = start;
        this.highlightCharStart = offset;
        this.speakEnabled = options.length < 3 || Integer.parseInt(options[2]) > 0;
        this.ttsSkipFlag = options.length > 3 && (Integer.parseInt(options[3]) & 1) != 0;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextPageView.this.activity.setKeepScreenOn(!TextPageView.this.ttsSkipFlag, true);
            }
        });
        TextPageView.tts
                .setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onDone(String utteranceId) {
                        TextPageView.this.speaking = false;
                        TextPageView.this.activity.runOnUiThread(TextPageView.this.nextLineRunnable);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        TextPageView.this.speaking = false;
                    }

                    @Override
                    public void onError(String utteranceId, final int errorCode) {
                        TextPageView.this.speaking = false;
                        TextPageView.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextPageView.this.stopTts();
                                ShowAgainDialog sdialog = new ShowAgainDialog(TextPageView.this.activity,
                                        TextPageView.this.activity.getString(R.string.err) + "("
                                                + TextPageView.this.activity.getString(R.string.errcode) + ":"
                                                + errorCode + ")", TextPageView.this.activity.getString(R.string.ttserror),
                                        TextPageView.this.activity.getString(R.string.info)) {
                                    @Override
                                    public void getCurrentPath() {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/guide/tts-error"));
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        TextPageView.this.activity.startActivity(i);
                                    }
                                };

                                sdialog.getIndex();
                            }
                        });
                    }

                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted) {
                        TextPageView.this.speaking = false;
                    }
                });
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.dismissSafely(d);
                TextPageView.this.activity.onTtsState(TextPageView.this.ttsSkipFlag);
                TextPageView.this.speakNext();
            }
        });
    }

    void jumpTo(int firstLine, int charIndex, String query) {
        this.currentCharOffset = firstLine;
        textY = textBaseY;

        if (query == null)
            locateCharIndex(charIndex);
        else
            locateText(charIndex, query);

        invalidate();
    }

    void load(int newOffset, String query) {
        try {
            if (this.textLayout != null)
                this.textLayout.reset();

            if (this.textSource.getCount() == 2) {
                this.loaded = this.layoutText();

                if (!this.loaded) {
                    if (this.loadState > 0)
                        this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextPageView.this.invalidate();
                            }
                        });

                    if (activity.ttsPlaying)
                        stopTts();

                    return;
                }

                this.loadState = 0;

                this.measurePage();

                if (newOffset < 0) {
                    this.firstLine = this.lastPageStart;
                    this.updateCharIndex();
                    newOffset = this.charIndex;
                }

                if (query == null) {
                    if (newOffset < 0) this.locateFirstLine();
                    else this.locateCharIndex(newOffset);
                } else
                    this.locateText(newOffset, query);
            } else {
                loaded = true;
                loadState = 0;
                pageCount = 1;
                currentPage = 0;
            }
        } catch (OutOfMemoryError e) {
            this.loaded = false;
            this.loadState = 2;

            if (this.activity.ttsPlaying)
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextPageView.this.stopTts();
                    }
                });

            return;
        } catch (Throwable e) {
            if (e instanceof IOException) {
                this.loaded = false;
                this.loadState = 1;

                if (this.activity.ttsPlaying)
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextPageView.this.stopTts();
                        }
                    });
            } else {
                final String trace = AppUtils.stackTraceToString(e);
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextPageView.this.activity.ttsPlaying)
                            TextPageView.this.stopTts();

                        AppUtils.sendErrorMail(TextPageView.this.activity, trace, R.string.errormail_title);
                    }
                });

                return;
            }
        }

        this.activity.runOnUiThread(
                activity.ttsPlaying ? new Runnable() {
                    @Override
                    public void run() {
                        TextPageView.this.updateStatus();

                        if (TextPageView.this.textSource.getCount() == 2) {
                            TextPageView.this.speakFrom(TextPageView.this.firstLine);
                        } else {
                            TextPageView.this.invalidate();
                        }
                    }
                } : activity.autoNextReady ? new Runnable() {
                    @Override
                    public void run() {
                        activity.timerPosition = currentPage;
                        TextPageView.this.goToPage(activity.timerPosition, false, true, false);
                        activity.resetTimer();
                    }
                } : new Runnable() {
                    @Override
                    public void run() {
                        TextPageView.this.invalidate();
                    }
                }
        );
    }

    void goToPage(int nextPage, boolean skipInit, boolean strict, boolean forceStatus) {
        pageTurnBlock:
        {
            if (currentPage == nextPage && (linesPerPage == 0 || !strict
                    || (firstLine % linesPerPage) == 0)) break pageTurnBlock;

            currentPage = nextPage;
            firstLine = Math.min(currentPage * linesPerPage, this.textLayout.getLineCount() - 1);
            currentCharOffset = this.textLayout.getLineStyle(firstLine);

            if (!skipInit) highlightLineEnd = highlightLine = -1;

            searchCharEnd = searchCharStart = searchLine = -1;
            textY = textBaseY;
        }

        boolean refresh = updateStatus();

        if (!refresh) invalidate();

        if (!forceStatus && activity.autoNextReady)
            activity.resetTimer();
    }

    void loadTtsLanguages(Activity activity, TtsOptions.LineListener listener, Runnable failureHandler) {
        new Thread(new TtsStarter(this, activity, listener, failureHandler)).start();
    }

    void setTextStyle(Typeface tf, float textSize, float lineSpace, int paddingX, int paddingY,
                      float widthScale, boolean relayout) {
        if (textPaint.getTypeface() == tf && lineSpacing == lineSpace
                && textPaint.getTextSize() == textSize
                && paddingX == getPaddingLeft() && paddingY == getPaddingTop()
                && widthScale == textPaint.getTextScaleX()) return;

        setPadding(paddingX, paddingY, paddingX, paddingY);
        textPaint.setTypeface(tf);
        textPaint.setTextSize(textSize);
        textPaint.setTextScaleX(widthScale);
        textMeasurer.setup(activity, infoTextPaint);
        lineSpacing = lineSpace;

        if (relayout) relayout();
    }

    void closeFile(Uri target, boolean isLast) {
        if (isLast) this.fileRemoved = true;

        Intent intent2 = new Intent();
        intent2.putExtra("file", target.getPath());
        intent2.putExtra("viewer", "text");
        intent2.putExtra("closed", true);

        int tlimit = TextViewView.pageLimit;
        if (tlimit == 2 || tlimit == 6)
            intent2.putExtra("autonext", TextViewView.pageLimit);

        activity.setResult(Activity.RESULT_OK, intent2);
        activity.finish();

        if (isLast)
            ActivityBinder.deleteFileFromUri(target, activity);
    }

    void collectLanguages(TextToSpeech tt) {
        synchronized (this.ttsLanguages) {
            this.ttsLanguages.clear();

            if (tt.isLanguageAvailable(Locale.KOREAN) == 0)
                this.ttsLanguages.add(this.activity.getString(R.string.korean));

            if (tt.isLanguageAvailable(Locale.ENGLISH) == 0)
                this.ttsLanguages.add(this.activity.getString(R.string.english));

            if (tt.isLanguageAvailable(Locale.JAPANESE) == 0)
                this.ttsLanguages.add(this.activity.getString(R.string.japanese));

            if (tt.isLanguageAvailable(Locale.CHINESE) == 0)
                this.ttsLanguages.add(this.activity.getString(R.string.chinese));
        }
    }

    void jumpToEntry(final String entryName, final int firstLine, final int charOffset, final String toSearch) {
        if (entryName != null && !entryName.equals(this.textSource.getCurrentPath())) {
            String cid = null;

            if (this.textSource.getPosition() == 1)
                cid = this.textSource.getCharset();

            this.textSource.containsEntry(entryName);

            try {
                this.textSource.selectEntry(cid);
            } catch (Exception e) {
                return;
            }

            AppUtils.showWaitingDialog(this.activity, new InitDialogShowListener(this, firstLine, charOffset, toSearch));
        } else {
            this.jumpTo(firstLine, charOffset, toSearch);
        }
    }

    void setup(ArchiveEntrySource source, int charOffset, Window window, String font) {
        customFontPath = "";

        if (sansTypeface == null)
            sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);

        if (defaultTypeface == null)
            defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);

        loadFonts(activity);

        fontSetup:
        {
            if (font.startsWith("custom")) {
                customFontPath = font.substring(6);

                if (customFontPath != null && customFontPath.length() > 0) {
                    try {
                        customTypeface = null;
                        customTypeface = Typeface.createFromFile(customFontPath);
                        break fontSetup;
                    } catch (Exception e) {
                        Toast.makeText(activity, activity.getString(R.string.nocustom2), Toast.LENGTH_LONG).show();
                        customFontPath = "";
                    }
                }

                customTypeface = defaultTypeface;
            }
        }

        textSource = source;
        currentCharOffset = charOffset;
        infoTextPaint.setAntiAlias(true);
        infoTextPaint.setTypeface(sansTypeface);
        updateAntiAlias();
        animHandler = new PageTurnHandler(this);
        loadPageSound(activity);
    }

    void onEndReached(boolean p) {
        if (endReached) return;

        String currentEntryId = null;

        if (textSource.getPosition() == 1)
            currentEntryId = textSource.getCharset();

        if (textSource.next()) {
            reloadEntry(true, currentEntryId);
            return;
        }

        endReached = true;

        if (activity.ttsMode) {
            stopTts();

            if (ttsSkipFlag && MainActivity.showDelete >= 0)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextPageView.this.activity.setKeepScreenOn(true, true);
                    }
                });
        }

        if (activity.autoNextReady) {
            activity.autoNextReady = false;
            activity.stopTimer();
        }

        final Uri target = textSource.getUri();
        int deleteMode = MainActivity.showDelete;

        if (deleteMode < 0) {
            if (p) {
                if (deleteMode == -2) {
                    firstLine = 0;
                    currentPage = 0;
                    closeFile(target, false);
                } else
                    closeFile(target, true);
            }

            return;
        }

        final boolean tempMode = (MainActivity.pagingMode & 64) != 0
                || (MainActivity.pagingMode & 512) != 0 || (MainActivity.pagingMode & 4096) != 0 || (MainActivity.pagingMode & 8) != 0;

        if ("file".equalsIgnoreCase(target.getScheme()) && MainActivity.showDelete > 0) {
            String path = target.getPath();
            File file = new File(path);

            new DeleteOperation(this, activity, file, tempMode, target, file).resizeDialog();
        } else {
            int setupMsg, titleMsg;

            if (MainActivity.fileOpt > 0) {
                titleMsg = R.string.closefile2;
                setupMsg = R.string.setup2;
            } else {
                titleMsg = R.string.closefile;
                setupMsg = R.string.setup;
            }

            ShowAgainDialog sdialog = new ShowAgainDialog(activity, activity.getString(R.string.fileclose),
                    activity.getString(R.string.islast),
                    activity.getString(titleMsg), false, true, false, activity.getString(setupMsg), tempMode) {
                @Override
                public void getUri() {
                    if (this.noClicked)
                        FileDeleteHelper.showCloseOptions(TextPageView.this.activity, false);

                    TextPageView.this.endReached = false;
                }

                @Override
                public void getCurrentPath() {
                    TextPageView.this.closeFile(target, true);
                    TextPageView.this.endReached = false;
                }
            };

            sdialog.getIndex();
        }
    }

    void setShadow(boolean spr, float size) {
        if (spr) {
            float actual = size < 0F ? textPaint.getTextSize()
                    : size;
            float factor = (textPaint.getTypeface() == brushTypeface ?
                    actual - 8 : actual) * 3 / 4 / baseTextSize;

            textPaint.setShadowLayer(
                    factor, factor, factor, textPaint.getColor() == Color.BLACK ? 0xff202020 : Color.BLACK
            );
        } else textPaint.setShadowLayer(0F, 0F, 0F, Color.TRANSPARENT);

        if (shadowEnabled != spr) {
            shadowEnabled = spr;
            invalidate();
        }
    }

    void beginTts(boolean fromTop, final DialogInterface d) {
        if (ttsStarted || this.activity.ttsMode) {
            AppUtils.dismissSafely(d);
            return;
        }

        this.ttsStarted = true;
        this.autoSpeak = fromTop;
        int lineNo;
        int offset = 0;

        if (this.activity.savedPage >= 0 && this.activity.savedOffset >= 0) {
            if (this.activity.savedPage >= this.firstLine && this.activity.savedPage < (Math.min(this.textLayout.getLineCount(), this.firstLine + this.linesPerPage) - 1)) {
                lineNo = this.activity.savedPage;
                offset = this.activity.savedOffset;
                this.activity.savedPage = -1;
                this.activity.savedOffset = -1;
            } else
                lineNo = this.firstLine;
        } else {
            lineNo = this.firstLine;

            if (!this.autoSpeak) {
                int idx = Math.max(0, Math.min(this.linesPerPage - 1,
                        (int) Math.ceil((this.downPoint.y - this.textBaseY) / this.lineHeight)));

                if ((this.firstLine + idx) < 0 || (this.firstLine + idx) > this.textLayout.getLineCount()) {
                    AppUtils.dismissSafely(d);
                    Toast.makeText(this.activity, this.activity
                            .getString(R.string.nocontent), Toast.LENGTH_SHORT)
                            .show();
                    this.activity.ttsPlaying = false;
                    return;
                }

                if (this.twoPageMode && this.downPoint.x > (this.viewWidth / 2)) {
                    lineNo += idx + this.halfLines;
                } else
                    lineNo += idx;
            }
        }

        if (TextPageView.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                * 100
                / TextPageView.audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC) < 20)
            Toast.makeText(this.activity, R.string.lowvolume, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this.activity, R.string.ttsstart, Toast.LENGTH_SHORT).show();

        final int start = lineNo;
        final int end = offset;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextPageView.this.startSpeech(start, end, d);
                } catch (NullPointerException e) {
                }
            }
        }).start();
    }

    void setBold(boolean b, boolean c) {
        this.textPaint.setFakeBoldText(b);

        if (this.boldEnabled != b) {
            this.boldEnabled = b;

            if (c) relayout();

            this.invalidate();
        }
    }

    boolean updateCharIndex() {
        boolean result = false;

        if (this.textLayout != null && this.ready) {
            result = true;
            this.charIndex = 0;
            this.currentCharOffset = this.textLayout.getLineStyle(this.firstLine);

            for (int i = this.firstLine - 1; i > -1; --i)
                if (this.textLayout.getLineStyle(i) == this.currentCharOffset) {
                    String line = this.textLayout.getLine(i);

                    if (line != null)
                        this.charIndex += line.length();
                }
        }

        return result;
    }

    boolean openEntry(String key) {
        String currentEntryId = null;

        if (textSource.getPosition() == 1)
            currentEntryId = textSource.getCharset();

        if (!textSource.hasEntry(key)) return false;

        try {
            textSource.selectEntry(currentEntryId);
        } catch (Exception e) {
            return false;
        }

        currentCharOffset = 0;
        textY = textBaseY;

        AppUtils.showWaitingDialog(this.activity, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface d) {
                AppUtils.executeAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            textSource.init();
                        } catch (Exception e) {
                            AppUtils.dismissSafely(d);
                            return;
                        }

                        relayout();
                        AppUtils.dismissSafely(d);
                    }
                }, activity);
            }
        });

        return true;
    }

    int getLineTop(int offset) {
        return (int) (getPaddingTop() + getStatusBarPos()
                + this.lineOffset * 2.0F / 5.0F + (offset - firstLine) * lineHeight);
    }

    void setupScrollStep() {
        float multiplier;

        if ((MainActivity.pagingMode & 8192) != 0 || (MainActivity.pagingMode & 16) != 0
                || (MainActivity.pagingMode & 32) != 0 || (MainActivity.pagingMode & 64) != 0) {
            multiplier = TextViewActivity.density;
        } else {
            multiplier = TextViewActivity.density > 3F ? TextViewActivity.density * 2F : TextViewActivity.density;
        }

        this.scrollStep = (int) (25F * multiplier);

        if (MainActivity.screenSize >= 7)
            this.scrollStep = this.scrollStep * MainActivity.screenSize / 4;

        if (this.viewWidth > this.viewHeight)
            this.scrollStep = this.scrollStep * this.viewWidth / this.viewHeight;

        TextPageView.frameInterval = 70;
    }

    void turnPage(boolean p) {
        if (textSource == null) return;

        if (textSource.getCount() == 1) {
            if (p)
                onEndReached(true);
            else {
                String currentEntryId = null;

                if (textSource.getPosition() == 1)
                    currentEntryId = textSource.getCharset();

                if (textSource.previous())
                    reloadEntry(false, currentEntryId);
            }

            return;
        }

        if (!animating && !turning && !adjustingArrows) {
            stopTts();
            touchState = 3;
            forward = p;
            turning = true;
            int offset = nextPageStart(p);

            if (MainActivity.pagingMode >= 16) {
                if (offset < 0) {
                    if (p) {
                        onEndReached(true);
                        turning = false;
                    } else {
                        String currentEntryId = null;

                        turning = false;

                        if (textSource.getPosition() == 1)
                            currentEntryId = textSource.getCharset();

                        if (textSource.previous())
                            reloadEntry(false, currentEntryId);
                    }

                    return;
                }

                if ((MainActivity.pagingMode & 8192) == 0 && (MainActivity.pagingMode & 16) == 0
                        && (MainActivity.pagingMode & 32) == 0 && (MainActivity.pagingMode & 64) == 0) {
                    if (soundPool != null && soundId != 0)
                        soundPool.play(soundId, 1.0F, 1.0F, 1, 0, 1.0F);

                    startSlide(p);
                } else {
                    prepareCurl(p, offset);
                    animating = true;

                    if (soundPool != null && soundId != 0)
                        soundPool.play(soundId, 1.0F, 1.0F, 1, 0, 1.0F);

                    stepCurl();
                }
            } else {
                if (p) {
                    if (offset < 0) {
                        onEndReached(true);
                        return;
                    }
                } else if (offset < 0) {
                    String currentEntryId = null;
                    turning = false;

                    if (textSource.getPosition() == 1)
                        currentEntryId = textSource.getCharset();

                    if (textSource.previous())
                        reloadEntry(false, currentEntryId);

                    return;
                }

                firstLine = offset;
                currentPage = firstLine / linesPerPage;
                textY = textBaseY;
                currentCharOffset = textLayout.getLineStyle(firstLine);
                invalidate();
            }

            if (activity.autoNextReady)
                activity.resetTimer();
        }
    }

    void setItalic(boolean p, boolean c) {
        if (p && !isItalic()) {
            textPaint.setTextSkewX(-0.25f);
            if (c)
                relayout();
        } else if (!p && isItalic()) {
            textPaint.setTextSkewX(0.0f);
            if (c)
                relayout();
        } else
            return;

        invalidate();
    }

    String[] splitWords(String text) {
        if (text.length() == 0)
            return new String[] { "" };

        if (text.length() > wordBuffer.length)
            wordBuffer = new String[text.length()];

        int start = 0;
        int count = 0;

        while (true) {
            int space = text.indexOf(' ', start);

            if (space == start)
                wordBuffer[count] = "";
            else {
                if (space <= start) {
                    wordBuffer[count] = text.substring(start);
                    int size = count + 1;
                    String[] words = new String[size];
                    System.arraycopy(wordBuffer, 0, words, 0, size);
                    return words;
                }

                wordBuffer[count] = text.substring(start, space);
            }

            start = space + 1;
            count++;
        }
    }

    int nextPageStart(boolean p) {
        if (p) {
            if (firstLine >= lastPageStart)
                return -1;
            else
                return Math.min(lastPageStart, firstLine + linesPerPage);
        } else {
            if (firstLine == 0)
                return -1;
            else
                return Math.max(0, firstLine - linesPerPage);
        }
    }

    /**
     * Cached drawing uses smaller steps at a 24 ms frame: recentFile bit 1024 gives 18 dp, bit
     * 512 gives 16 dp, otherwise 12 dp, which is 36 px at density 3. The result is scaled by
     * screen size (over 6) and the landscape ratio.
     */
    @TargetApi(28)
    void setupCachedScrollStep() {
        float scroll = (MainActivity.recentFile & 1024) != 0 ? 18f
                : (MainActivity.recentFile & 512) != 0 ? 16f : 12f;
        scrollStep = (int) (scroll * TextViewActivity.density);

        if (MainActivity.screenSize >= 7)
            scrollStep = scrollStep * MainActivity.screenSize / 6;

        if (viewWidth > viewHeight)
            scrollStep = scrollStep * viewWidth / viewHeight;

        frameInterval = 24;
    }

    void speakFrom(int lineNo) {
        this.ttsState = 0;
        this.highlightLine = lineNo;
        this.highlightCharStart = 0;
        this.speakNext();
    }

    void showTtsOptions(boolean fromBeginning, boolean playOkSound) {
        if (this.textLayout.getLineCount() == 0) {
            Toast.makeText(this.activity, this.activity.getString(R.string.notext), Toast.LENGTH_SHORT).show();
            return;
        }

        TextViewView.pageLimit = 0;
        this.stopTts();
        this.activity.savedPage = -1;
        this.activity.savedOffset = -1;

        if (this.getVisibleFirst() == this.firstLine)
            this.activity.playbackState = new TtsOptions(this.activity, this.textLayout.reader.getName(), fromBeginning,
                    new int[] { this.currentPage }, playOkSound, this.activity.uiVisibilityChanged);
        else
            this.activity.playbackState = new TtsOptions(this.activity, this.textLayout.reader.getName(), fromBeginning,
                    new int[0], playOkSound, this.activity.uiVisibilityChanged);

        this.activity.playbackState.updateDialogSize();
    }

    void endArrowAdjust() {
        adjustingArrows = false;
        this.activity.updateArrowIcons();
        this.activity.showControls(true);
        this.activity.layoutButtons();
    }

    void scrollTextBy(int distance) {
        touchState = 2;
        zeroState = 0;

        if (activity.ttsPlaying) {
            activity.ttsSetup = false;
            stopTts();
        }

        if (activity.autoNextReady)
            activity.stopTimer();

        scrollText(distance, true);
        touchState = 0;
    }

    void searchText(final boolean fromPending) {
        if (this.textLayout.getLineCount() == 0) {
            Toast.makeText(this.activity, this.activity.getString(R.string.notext), Toast.LENGTH_SHORT).show();
            return;
        }

        if (MainActivity.searchType == 1)
            openSearch(false, fromPending);
        else if (MainActivity.searchType == 2)
            openSearch(true, fromPending);
        else {
            ShowAgainDialog sdialog = new ShowAgainDialog(activity,
                    activity.getString(R.string.selectact3),
                    activity.getString(R.string.searchtext_desc),
                    activity.getString(R.string.searchtype1),
                    false, true, true, activity.getString(R.string.searchtype2), false) {
                @Override
                public void getUri() {
                    if (this.noClicked) {
                        if (!isChecked()) {
                            MainActivity.searchType = 2;
                            MainActivity.saveSettings(TextPageView.this.activity);
                        }

                        openSearch(true, fromPending);
                    }
                }

                @Override
                public void getCurrentPath() {
                    if (!isChecked()) {
                        MainActivity.searchType = 1;
                        MainActivity.saveSettings(TextPageView.this.activity);
                    }

                    openSearch(false, fromPending);
                }
            };

            sdialog.getIndex();
            sdialog.getIndex();
        }
    }

    void updateHeaderIcon() {
        headerIcon = IconBitmaps.renderBattery(activity, getHeaderColor() == 0xFF333333 ? 0xFFEFEFEF
                : 0xFFFFD387);
    }

    void placeArrowButtons(boolean p) {
        if (activity.isControlsShown() || p) {
            int y;

            if (activity.arrowStyle < 0) {
                y = viewHeight / 2;
                activity.arrowStyle = y * 10000 / viewHeight;
            } else
                y = activity.arrowStyle * viewHeight / 10000;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.controlsView.getLayoutParams();
            lp.bottomMargin = y;
            activity.controlsView.setLayoutParams(lp);
        }

        activity.layoutButtons();
    }

    void release() {
        this.pageHandler.removeMessages(2);

        if (TextPageView.soundPool != null) {
            TextPageView.soundPool.release();
            TextPageView.soundPool = null;
        }

        if (this.activity.ttsPlaying)
            this.stopTts();

        if (this.foreMap != null)
            BitmapCanvas.recycle(this.foreMap.bitmap);

        if (this.backMap != null)
            BitmapCanvas.recycle(this.backMap.bitmap);
    }

    boolean continueFling(boolean userRequested) {
        if (Math.abs(flingVelocity) > flingThreshold && lastScrollTime != 0) {
            touchState = 5;
            long timeMillis = SystemClock.uptimeMillis();
            long duration = timeMillis - lastScrollTime;
            scrollText(flingVelocity * duration / 1000L, userRequested);
            int tf = flingVelocity;

            if (tf > 0) flingVelocity = tf - flingThreshold;
            else flingVelocity = tf + flingThreshold;

            return true;
        } else {
            flingVelocity = 0;
            lastScrollTime = lastMoveTime = lastEventTime = 0;

            synchronized (velocitySamples) {
                velocitySamples.clear();
            }

            this.touchState = 0;
            return false;
        }
    }

    /**
     * Repagination keeps the position by reloading at charIndex, taken from the page shown.
     */
    void relayout() {
        updateCharIndex();
        load(this.charIndex, null);
    }

    void editText(final boolean fromTop) {
        Uri target = getTextInterface().getUri();
        ShowAgainDialog dialog;

        if (!"file".equals(target.getScheme())) {
            dialog = new ShowAgainDialog(activity,
                    activity.getString(R.string.warning),
                    activity.getString(R.string.edittext_unsupport1),
                    false, false);
        } else if (target.getPath().startsWith(activity.getCacheDir().getAbsolutePath())) {
            dialog = new ShowAgainDialog(activity,
                    activity.getString(R.string.warning),
                    activity.getString(R.string.edittext_unsupport2),
                    false, false);
        } else {
            final File file = new File(target.getPath());

            if (AppUtils.isTextExt(AppUtils.getFileExtensionLower(file.getName()))) {
                if (PathUtils.isOnStorageVolume(file.getAbsolutePath())) {
                    if (Build.VERSION.SDK_INT < 23)
                        new ShowAgainDialog(activity,
                                activity.getString(R.string.warning),
                                activity.getString(R.string.editguide2), false, false).getIndex();
                    else {
                        PathUtils.requestWritableAccess(file, activity, new PathUtils.PermissionCallback() {
                            @Override
                            public void onWritableGranted(Uri volumeTree, String result) {
                                TextPageView.this.openEditor(fromTop, file);
                            }

                            @Override
                            public void onWritableRevoked(String result) {
                                new MessageDialog(TextPageView.this.activity, R.string.cnl) {
                                    @Override
                                    public void getCurrentPath() {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        TextPageView.this.activity.startActivityForResult(intent, 42);
                                    }
                                }.getIndex();
                            }
                        });
                    }

                    return;
                }

                openEditor(fromTop, file);
                return;
            }

            dialog = new ShowAgainDialog(activity,
                    activity.getString(R.string.warning),
                    activity.getString(R.string.editwarn2),
                    false, false);
        }

        dialog.getIndex();
    }

    int getBGColor() {
        return this.bgColor;
    }

    int getColor() {
        return this.textPaint.getColor();
    }

    int getCurrentPage() {
        return this.currentPage;
    }

    String getFileLine() {
        if (this.textLayout == null || this.firstLine >= this.textLayout.getLineCount())
            return "0:0";

        return (this.fileRemoved ? "-1:" : this.currentCharOffset + ":") + this.charIndex;
    }

    int getHeaderColor() {
        if (hsl[2] > 0.6f && (hsl[0] < 200 || hsl[0] > 280 || hsl[1] < 0.4f))
            return 0xFF333333;
        else
            return 0xFFFFD387;
    }

    int getLastLine() {
        int maxLine;

        if ((this.firstLine % this.linesPerPage) != 0)
            maxLine = Math.min(this.textLayout.getLineCount() - 1, (this.firstLine / this.linesPerPage + 1)
                    * this.linesPerPage - 1);
        else
            maxLine = Math.min(this.textLayout.getLineCount() - 1, this.firstLine
                    + this.linesPerPage - 1);

        return maxLine;
    }

    float getLineSpace() {
        return this.lineSpacing;
    }

    int getPageCount() {
        return this.pageCount;
    }

    ArchiveEntrySource getTextInterface() {
        return this.textSource;
    }

    float getTextSize() {
        return this.textPaint.getTextSize();
    }

    ArrayList<SearchActivity2.SearchResult> getTextsInPage() {
        ArrayList<SearchActivity2.SearchResult> lines = new ArrayList<SearchActivity2.SearchResult>();
        int end = Math.min(this.textLayout.getLineCount(), this.firstLine + this.linesPerPage) - 1;
        int counter = 0;

        for (int i = this.firstLine; i <= end; ++i) {
            String line = this.textLayout.getLine(i);

            if (line != null && line.trim().length() > 0) {
                int charOffset = this.textLayout.getLineStyle(i);
                lines.add(new SearchActivity2.SearchResult(line, i, charOffset, countPrecedingChars(this.textLayout, charOffset,
                        this.firstLine + counter), String.valueOf((counter + 1))));
            }

            ++counter;
        }

        return lines;
    }

    String getTypeFace() {
        Typeface tf = this.textPaint.getTypeface();

        if (tf == TextPageView.brushTypeface)
            return "pen";

        if (tf == TextPageView.myeongjoTypeface)
            return "hui";

        if (tf == TextPageView.sansTypeface)
            return "sans-serif";

        if (tf == TextPageView.monoTypeface)
            return "mono";

        if (tf == TextPageView.serifTypeface)
            return "serif";

        return "custom";
    }

    int getVisibleFirst() {
        int vf = this.firstLine;
        return -this.scrollOffset > this.lineHeight / 4 ? vf + 1 : vf;
    }

    int getYellowColor() {
        if (this.getHeaderColor() == 0xFFFFD387)
            return 0xFFFFD387;

        float[] lineHSV = new float[3];

        lineHSV[0] = ((int) hsl[0] + 180) % 360;
        lineHSV[1] = ((int) (hsl[1] * 100) + 80) % 100 / 100F;
        lineHSV[2] = ((int) (hsl[2] * 100) + 80) % 100 / 100F;
        return Color.HSVToColor(lineHSV);
    }

    int goToLastPage() {
        if (this.pageCount > 0) {
            this.setView(this.pageCount - 1);
            return this.textLayout.getLineCount() - 1;
        } else return 0;
    }

    void showTouchMenu(final boolean fromTouch) {
        if (this.activity.autoNextReady) {
            this.activity.autoNextReady = false;
            this.activity.stopTimer();
        }

        String[] items;
        Bitmap[] images;
        Resources res = this.activity.getResources();

        String ext = AppUtils.getFileExtensionLower(this.textSource.getName());
        boolean ci = this.textSource.getCount() == 1;
        boolean canEdit = AppUtils.isTextExt(ext) && !"met".equals(ext);

        if (ci) {
            if (fromTouch) {
                items = new String[] { this.activity.getString(R.string.selectact2),
                        this.activity.getString(R.string.slide), this.activity.getString(R.string.showmenu) };

                images = new Bitmap[] { IconBitmaps.arrowsIcon(res), IconBitmaps.slideshowIcon(res),
                        IconBitmaps.menuIcon(res) };
            } else {
                items = new String[] { this.activity.getString(R.string.selectact2),
                        this.activity.getString(R.string.slide), this.activity.getString(R.string.info) };

                images = new Bitmap[] { IconBitmaps.arrowsIcon(res), IconBitmaps.slideshowIcon(res),
                        IconBitmaps.helpIcon(res) };
            }
        } else if (fromTouch && canEdit) {
            items = new String[] { this.activity.getString(R.string.selectact1),
                    this.activity.getString(R.string.selectact2),
                    this.activity.getString(R.string.selectact3),
                    this.activity.getString(R.string.tts),
                    this.activity.getString(R.string.slide),
                    this.activity.getString(R.string.edittext),
                    this.activity.getString(R.string.showmenu) };

            images = new Bitmap[] { IconBitmaps.bookmarkMenuIcon(res),
                    IconBitmaps.arrowsIcon(res),
                    IconBitmaps.textSearchIcon(res),
                    IconBitmaps.ttsIcon(res),
                    IconBitmaps.slideshowIcon(res),
                    IconBitmaps.editIcon(res),
                    IconBitmaps.menuIcon(res) };
        } else if (fromTouch) {
            items = new String[] { this.activity.getString(R.string.selectact1),
                    this.activity.getString(R.string.selectact2),
                    this.activity.getString(R.string.selectact3),
                    this.activity.getString(R.string.tts),
                    this.activity.getString(R.string.slide),
                    this.activity.getString(R.string.showmenu) };

            images = new Bitmap[] { IconBitmaps.bookmarkMenuIcon(res),
                    IconBitmaps.arrowsIcon(res),
                    IconBitmaps.textSearchIcon(res),
                    IconBitmaps.ttsIcon(res),
                    IconBitmaps.slideshowIcon(res),
                    IconBitmaps.menuIcon(res) };
        } else if (canEdit) {
            items = new String[] { this.activity.getString(R.string.selectact1),
                    this.activity.getString(R.string.selectact2),
                    this.activity.getString(R.string.selectact3),
                    this.activity.getString(R.string.tts),
                    this.activity.getString(R.string.slide),
                    this.activity.getString(R.string.edittext),
                    this.activity.getString(R.string.info) };

            images = new Bitmap[] { IconBitmaps.bookmarkMenuIcon(res),
                    IconBitmaps.arrowsIcon(res),
                    IconBitmaps.textSearchIcon(res),
                    IconBitmaps.ttsIcon(res),
                    IconBitmaps.slideshowIcon(res),
                    IconBitmaps.editIcon(res),
                    IconBitmaps.helpIcon(res) };
        } else {
            items = new String[] { this.activity.getString(R.string.selectact1),
                    this.activity.getString(R.string.selectact2),
                    this.activity.getString(R.string.selectact3),
                    this.activity.getString(R.string.tts),
                    this.activity.getString(R.string.slide),
                    this.activity.getString(R.string.info) };

            images = new Bitmap[] { IconBitmaps.bookmarkMenuIcon(res),
                    IconBitmaps.arrowsIcon(res),
                    IconBitmaps.textSearchIcon(res),
                    IconBitmaps.ttsIcon(res),
                    IconBitmaps.slideshowIcon(res),
                    IconBitmaps.helpIcon(res) };
        }

        final boolean imageMode = ci;
        final boolean editable = canEdit;

        new ChoiceDialog(this.activity, this.activity.getString(R.string.selectact), items, images) {
            @Override
            public void onItemSelected() {
                TextPageView view = TextPageView.this;
                TextViewActivity host = view.activity;
                int selected = selectedPosition;

                if (selected == 0) {
                    if (!imageMode) {
                        if (fromTouch) {
                            view.addBookmarkAtTouch();
                            return;
                        }

                        Intent intent = new Intent(host, AddBookActivity.class);
                        intent.putExtra("class", "TextViewActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("width", host.getWindow().getDecorView().getWidth());
                        host.startActivityForResult(intent, 10);
                        return;
                    }
                } else if (selected == 1) {
                    if (imageMode) {
                        new TextSlideshowDialog(host, view.currentPage, R.string.slideshow_desc2).showDialog();
                        return;
                    }
                } else {
                    if (selected == 2) {
                        if (!imageMode) {
                            view.searchText(!fromTouch);
                            return;
                        }

                        if (fromTouch)
                            host.showOpt(null);
                        else
                            TextViewActivity.openHelpLink(host);

                        return;
                    }

                    if (selected == 3) {
                        if (Build.VERSION.SDK_INT < 15) {
                            new ShowAgainDialog(host, host.getString(R.string.tts),
                                    host.getString(R.string.unsupport_tts), false, false).getIndex();
                            return;
                        }

                        view.showTtsOptions(!fromTouch, false);
                        return;
                    }

                    if (selected == 5) {
                        if (editable) {
                            view.editText(!fromTouch);
                            return;
                        }

                        if (fromTouch)
                            host.showOpt(null);
                        else
                            TextViewActivity.openHelpLink(host);

                        return;
                    }

                    if (selected == 6) {
                        if (fromTouch)
                            host.showOpt(null);
                        else
                            TextViewActivity.openHelpLink(host);

                        return;
                    }

                    if (selected != 4)
                        return;

                    if (fromTouch) {
                        int max = Math.max(0,
                                Math.min(view.linesPerPage - 1, (int) Math.ceil((view.downPoint.y - view.textBaseY) / view.lineHeight)));
                        int row = max < 0 ? 0 : max;
                        new TextSlideshowDialog(host, (row + view.firstLine) / view.linesPerPage, R.string.slideshow_desc2).showDialog();
                        return;
                    }

                    new TextSlideshowDialog(host, view.currentPage, R.string.slideshow_desc2).showDialog();
                    return;
                }

                if (host.isControlsShown()) {
                    if (!view.adjustingArrows)
                        ImageViewView.showArrowSettings(host, view, host.prevButton, host.nextButton, host.controlsView);
                    else
                        view.endArrowAdjust();

                    return;
                }

                view.showArrowSettingDialog();
            }
        }.show();
    }

    void updateAntiAlias() {
        textPaint.setAntiAlias(TextViewActivity.density <= 3f
                || MainActivity.pagingMode < 16);
    }

    void showStyleMenu(final boolean fromTouch) {
        if (this.activity.autoNextReady) {
            this.activity.autoNextReady = false;
            this.activity.stopTimer();
        }

        String[] items;
        Bitmap[] images;
        Resources res = this.activity.getResources();

        String ext = AppUtils.getFileExtensionLower(this.textSource.getName());
        boolean ci = this.textSource.getCount() == 1;
        boolean canEdit = AppUtils.isTextExt(ext) && !"met".equals(ext);

        if (ci) {
            if (fromTouch) {
                items = new String[] { this.activity.getString(R.string.selectact2),
                        this.activity.getString(R.string.showmenu) };
                images = new Bitmap[] { IconBitmaps.arrowsIcon(res), IconBitmaps.menuIcon(res) };
            } else {
                items = new String[] { this.activity.getString(R.string.selectact2),
                        this.activity.getString(R.string.info) };
                images = new Bitmap[] { IconBitmaps.arrowsIcon(res), IconBitmaps.helpIcon(res) };
            }
        } else if (fromTouch && canEdit) {
            items = new String[] { this.activity.getString(R.string.selectact1),
                    this.activity.getString(R.string.selectact2),
                    this.activity.getString(R.string.font_effect),
                    this.activity.getString(R.string.colorsettings),
                    this.activity.getString(R.string.charset),
                    this.activity.getString(R.string.edittext),
                    this.activity.getString(R.string.showmenu) };

            images = new Bitmap[] { IconBitmaps.bookmarkMenuIcon(res),
                    IconBitmaps.arrowsIcon(res),
                    IconBitmaps.setupIcon(res),
                    IconBitmaps.colorIcon(res),
                    IconBitmaps.encodingIcon(res),
                    IconBitmaps.editIcon(res),
                    IconBitmaps.menuIcon(res) };
        } else if (fromTouch) {
            items = new String[] { this.activity.getString(R.string.selectact1),
                    this.activity.getString(R.string.selectact2),
                    this.activity.getString(R.string.font_effect),
                    this.activity.getString(R.string.colorsettings),
                    this.activity.getString(R.string.charset),
                    this.activity.getString(R.string.showmenu) };

            images = new Bitmap[] { IconBitmaps.bookmarkMenuIcon(res),
                    IconBitmaps.arrowsIcon(res),
                    IconBitmaps.setupIcon(res),
                    IconBitmaps.colorIcon(res),
                    IconBitmaps.encodingIcon(res),
                    IconBitmaps.menuIcon(res) };
        } else if (canEdit) {
            items = new String[] { this.activity.getString(R.string.selectact1),
                    this.activity.getString(R.string.selectact2),
                    this.activity.getString(R.string.font_effect),
                    this.activity.getString(R.string.colorsettings),
                    this.activity.getString(R.string.charset),
                    this.activity.getString(R.string.edittext),
                    this.activity.getString(R.string.info) };

            images = new Bitmap[] { IconBitmaps.bookmarkMenuIcon(res),
                    IconBitmaps.arrowsIcon(res),
                    IconBitmaps.setupIcon(res),
                    IconBitmaps.colorIcon(res),
                    IconBitmaps.encodingIcon(res),
                    IconBitmaps.editIcon(res),
                    IconBitmaps.helpIcon(res) };
        } else {
            items = new String[] { this.activity.getString(R.string.selectact1),
                    this.activity.getString(R.string.selectact2),
                    this.activity.getString(R.string.font_effect),
                    this.activity.getString(R.string.colorsettings),
                    this.activity.getString(R.string.charset),
                    this.activity.getString(R.string.info) };

            images = new Bitmap[] { IconBitmaps.bookmarkMenuIcon(res),
                    IconBitmaps.arrowsIcon(res),
                    IconBitmaps.setupIcon(res),
                    IconBitmaps.colorIcon(res),
                    IconBitmaps.encodingIcon(res),
                    IconBitmaps.helpIcon(res) };
        }

        final boolean imageMode = ci;
        final boolean editable = canEdit;

        new ChoiceDialog(this.activity, this.activity.getString(R.string.selectact), items, images) {
            @Override
            public void onItemSelected() {
                TextPageView view = TextPageView.this;
                TextViewActivity host = view.activity;
                int selected = selectedPosition;

                if (selected == 0) {
                    if (!imageMode) {
                        if (fromTouch) {
                            view.addBookmarkAtTouch();
                            return;
                        }

                        Intent intent = new Intent(host, AddBookActivity.class);
                        intent.putExtra("class", "TextViewActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("width", host.getWindow().getDecorView().getWidth());
                        host.startActivityForResult(intent, 10);
                        return;
                    }
                } else if (selected == 1) {
                    if (imageMode) {
                        if (fromTouch)
                            host.showOpt(null);
                        else
                            TextViewActivity.openHelpLink(host);

                        return;
                    }
                } else {
                    if (selected == 2) {
                        host.showFontSetup();
                        return;
                    }

                    if (selected == 3) {
                        host.showColorSetup();
                        return;
                    }

                    if (selected == 5) {
                        if (editable) {
                            view.editText(!fromTouch);
                            return;
                        }

                        if (fromTouch) {
                            host.showOpt(null);
                            return;
                        }
                    } else {
                        if (selected != 6) {
                            if (selected == 4)
                                host.openCharsetMenu();

                            return;
                        }

                        if (fromTouch) {
                            host.showOpt(null);
                            return;
                        }
                    }

                    TextViewActivity.openHelpLink(host);
                    return;
                }

                if (host.isControlsShown()) {
                    if (!view.adjustingArrows)
                        ImageViewView.showArrowSettings(host, view, host.prevButton, host.nextButton, host.controlsView);
                    else
                        view.endArrowAdjust();

                    return;
                }

                view.showArrowSettingDialog();
            }
        }.show();
    }

    /**
     * Order: stop any speech, let the activity prepare, wait for the full-height layout after a
     * rotation on a worker, collect engine languages on a worker, then beginTts.
     */
    void startTts() {
        if (this.textLayout.getLineCount() == 0) {
            Toast.makeText(this.activity, this.activity.getString(
                    R.string.notext), Toast.LENGTH_SHORT).show();
            return;
        }

        stopTts();
        if (!this.activity.ensureDoNotDisturb())
            return;

        // After a rotation, a worker waits up to 5 s (50 x 100 ms) until onSizeChanged, on the UI
        // thread, reports the full height, so speech positions use the final page layout.
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
        if (activity.uiVisibilityChanged)
            for (int i = 0; i < 50; ++i) {
                if (isFullHeight())
                    break;

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            }
        }, new Runnable() {
            @Override
            public void run() {
        AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                loadTtsLanguages(activity, new TtsOptions.LineListener() {
                    @Override
                    public void onLinesLoaded(ArrayList<String> lines) {
                        synchronized (lines) {
                            if (lines.size() == 0) {
                                AppUtils.dismissSafely(dialog);
                                ActivityBinder.showTtsError(activity);
                                return;
                            }
                        }

                        activity.ttsPlaying = true;
                        activity.ttsSetup = false;

                        if (activity.savedPage < 0) {
                            activity.savedPage = getVisibleFirst();
                            activity.savedOffset = 0;
                        }

                        TextViewView.pageLimit = 2;
                        TextPageView.this.beginTts(false, dialog);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.dismissSafely(dialog);
                    }
                });
            }
        });
            }
        }, this.activity);
    }

    boolean isBold() {
        return this.boldEnabled;
    }

    boolean isFullHeight() {
        return TextPageView.fullHeight > 0 && TextPageView.fullHeight == this.viewHeight;
    }

    boolean isItalic() {
        return textPaint.getTextSkewX() != 0F;
    }

    boolean isScrolling() {
        return touchState == 2 || (touchState == 5 && flingVelocity != 0);
    }

    boolean isShadow() {
        return this.shadowEnabled;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        if (textSource == null)
            return;

        if (this.textSource.getCount() == 1) {
            ImageSource.ImageFrame frame = textSource.getPage();

            if (frame != null && frame.bitmap != null) {
                canvas.save();
                canvas.drawColor(bgColor);

                float ltop = getStatusBarPos() + AppUtils.dpToPx(activity, 5f);
                float resizeScale = Math.min(viewWidth * 1F / frame.bitmap.getWidth(),
                        (viewHeight - ltop) * 1F / frame.bitmap.getHeight());

                imageMatrix.setScale(resizeScale, resizeScale);
                float width = viewWidth - frame.bitmap.getWidth() * resizeScale;
                float height = viewHeight - ltop - resizeScale * frame.bitmap.getHeight();
                imageMatrix.postTranslate(width / 2F, height / 2F + ltop);
                canvas.drawBitmap(frame.bitmap, imageMatrix, this.textPaint);
                canvas.restore();

                if ((MainActivity.statusBar & 0xFF) != 0)
                    drawStatusBar(canvas, 0);

                return;
            }

            loaded = false;
            this.loadState = 1;
        }

        if (!loaded && this.loadState > 0) {
            if (messagePaint == null)
                initMessagePaint(activity);

            canvas.drawColor(AppUtils.getDefaultBgColor());

            if (this.loadState == 3)
                ImageViewView.drawMessage(this.activity,
                        this.textSource.getName(), messagePaint, canvas, this.viewWidth,
                        this.viewHeight, this.activity.getString(R.string.notext), null);
            else if (this.loadState == 2)
                ImageViewView.drawMessage(this.activity, this.textSource
                                .getName(), messagePaint, canvas, this.viewWidth, this.viewHeight,
                        this.activity.getString(R.string.toobigfile),
                        this.activity.getString(R.string.usesplit));
            else if (this.loadState == 4)
                ImageViewView.drawMessage(this.activity, this.textSource
                                .getName(), messagePaint, canvas, this.viewWidth, this.viewHeight,
                        this.activity.getString(R.string.invalidimage4), null);
            else if (this.loadState == 1)
                ImageViewView.drawMessage(this.activity, this.textSource
                                .getName(), messagePaint, canvas, this.viewWidth, this.viewHeight,
                        this.activity.getString(R.string.invalidimage3), null);

            return;
        }

        if (this.touchState == 3 && MainActivity.pagingMode >= 16 && !activity.ttsPlaying) {
            try {
                if ((MainActivity.pagingMode & 8192) == 0 && (MainActivity.pagingMode & 16) == 0
                        && (MainActivity.pagingMode & 32) == 0 && (MainActivity.pagingMode & 64) == 0)
                    this.drawSlide(canvas);
                else
                    this.drawCurl(canvas);
            } catch (UnsupportedOperationException e) {
                Toast.makeText(this.activity, R.string.cannotani, Toast.LENGTH_SHORT).show();
                this.setView(canvas);
            }

            return;
        }

        this.setView(canvas);

        if (this.touchState == 5)
            this.continueFling(false);
        else if (this.touchState == 8)
            this.continueFastSkip(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (h > 0 && h > oldh) TextPageView.fullHeight = h;

        this.backRect.left = this.pageRect.left = 0;
        this.backRect.top = this.pageRect.top = 0;
        this.viewWidth = w;
        this.backRect.right = this.pageRect.right = w;
        this.viewHeight = h;
        this.backRect.bottom = this.pageRect.bottom = h;
        // Two-page mode needs fileOpt2 bit 0x20 and is off in multi-window mode on API 24 and up.
        twoPageMode = (MainActivity.fileOpt2 & 0x20) != 0
                && (Build.VERSION.SDK_INT < 24 || !this.activity.isInMultiWindowMode());

        this.flingThreshold = Math.max(25, Math.min(viewWidth, viewHeight) * 50 / 1080);

        if (Build.VERSION.SDK_INT > 20
                && (MainActivity.recentFile & 0x100) != 0)
            this.setupCachedScrollStep();
        else
            this.setupScrollStep();

        this.setMeasuredDimension(viewWidth, viewHeight);

        try {
            if (!this.loaded || oldw != w || oldh != h) {
                this.loadState = 0;

                if (this.textSource == null)
                    return;

                if (this.textSource.getCount() == 2) {
                    this.loaded = this.layoutText();

                    if (!this.loaded) {
                        if (this.loadState > 0)
                            this.invalidate();

                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                TextPageView.this.placeArrowButtons(false);
                                TextPageView.this.updateSideButtons();
                            }
                        });

                        return;
                    }

                    this.measurePage();

                    if (this.pendingText == null) {
                        if (this.charIndex < 0)
                            this.locateFirstLine();
                        else
                            this.locateCharIndex(this.charIndex);
                    } else
                        this.locateText(this.charIndex, this.pendingText);

                    this.ready = true;
                } else {
                    this.loaded = true;
                    this.ready = true;
                    this.loadState = 0;
                    this.pageCount = 1;
                    this.currentPage = 0;
                }

                this.activity.savedPage = -1;
                this.activity.savedOffset = -1;
            }
        } catch (OutOfMemoryError e) {
            this.loaded = false;
            this.loadState = 2;
        } catch (Throwable e) {
            if (e instanceof IOException) {
                this.loaded = false;
                this.loadState = 1;
            } else {
                final String trace = AppUtils.stackTraceToString(e);
                AppUtils.sendErrorMail(activity, trace, R.string.errormail_title);

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        TextPageView.this.placeArrowButtons(false);
                        TextPageView.this.updateSideButtons();
                    }
                });

                return;
            }
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                TextPageView.this.placeArrowButtons(false);
                TextPageView.this.updateSideButtons();
                TextPageView.this.activity.layoutButtons();

                TtsOptions options = TextPageView.this.activity.playbackState;

                if (options != null)
                    options.restartAt(TextPageView.this.currentPage);
            }
        });

        this.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.activity.lastInteractionTime = SystemClock.uptimeMillis();

        if (this.turning) return true;

        boolean right = false;

        if (this.activity.ttsPlaying && this.ttsSkipFlag) {
            if (!activity.controlsVisible) {
                activity.buttons2View.setVisibility(View.VISIBLE);
                activity.controlsShownTime = System.currentTimeMillis();
            }

            return true;
        }

        this.activity.showControls(true);
        this.touchPoint.set(event.getX(), event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrollLocked = false;
                zeroState = 0;
                downPoint.set(event.getX(), event.getY());
                pageHandler.removeMessages(2);

                if (touchState == 5) touchState = 7;
                else if (MainActivity.bookmarkMode == 1
                        || MainActivity.bookmarkMode == 4
                        || MainActivity.bookmarkMode == 16
                        || MainActivity.bookmarkMode == 32
                        || MainActivity.bookmarkMode == 64
                        || MainActivity.bookmarkMode == 128
                        || MainActivity.bookmarkMode == 5
                        || MainActivity.bookmarkMode == 256) {
                    touchState = 1;
                    pageHandler.sendEmptyMessageAtTime(2, event.getDownTime() + TextPageView.longPressTimeout);
                } else touchState = 4;

                flingVelocity = 0;
                lastScrollTime = lastEventTime = 0;
                lastMoveTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.touchState == 6 || this.touchState == 8 || this.twoPageMode) return true;

                float touchDx = this.touchPoint.x - this.downPoint.x;
                float touchDy = this.touchPoint.y - this.downPoint.y;

                if (activity.autoNextReady && !activity.timerPaused
                        && (Math.abs(touchDx) > this.moveSlop || Math.abs(touchDy) > this.moveSlop)) {
                    this.activity.toggleTimerPause();
                    this.touchState = 0;
                    return true;
                }

                if (this.touchState != 2
                        && ((MainActivity.previewFlagsX & 0xff) <= 0 || !(Math.abs(touchDy) > Math.abs(touchDx)) || !(Math.abs(touchDy) > this.moveSlop))) {
                    if ((Math.abs(touchDy) > this.moveSlop || Math.abs(touchDx) > this.moveSlop) && this.touchState != 2)
                        this.touchState = 4;
                } else {
                    if (this.scrollLocked) return true;

                    this.touchState = 2;
                    this.lastEventTime = SystemClock.uptimeMillis();

                    if ((MainActivity.previewFlagsX & 0xFF) == 2 && this.lastMoveTime > 0) {
                        int vel = Math.round((this.touchPoint.y - this.downPoint.y) * 1000.0F
                                / (this.lastEventTime - this.lastMoveTime));

                        if (vel != 0)
                            synchronized (this.velocitySamples) {
                                if (this.velocitySamples.size() == 5)
                                    this.velocitySamples.remove(0);

                                this.velocitySamples.add(vel);
                            }
                    }

                    this.downPoint.x = this.touchPoint.x;
                    this.downPoint.y = this.touchPoint.y;
                    this.lastMoveTime = this.lastEventTime;
                    this.scrollText(touchDy, true);
                }

                break;
            case MotionEvent.ACTION_UP:
                this.scrollLocked = false;

                if (this.adjustingArrows) {
                    this.touchState = 0;
                    this.moveArrowButtons((int) this.touchPoint.y);
                    return true;
                }

                if (this.touchState == 6 || this.touchState == 7) {
                    this.touchState = 0;
                    return true;
                } else if (this.touchState == 2) {
                    if ((MainActivity.previewFlagsX & 0xFF) == 2)
                        synchronized (this.velocitySamples) {
                            if (this.velocitySamples.size() > 2) {
                                this.velocitySamples.remove(this.velocitySamples.size() - 1);
                                int v = this.velocitySamples.get(this.velocitySamples.size() - 1);
                                int ov = this.velocitySamples.get(this.velocitySamples.size() - 2);

                                if (Math.abs(v) > this.flingMaxDistance || v == ov
                                        || (v > 0 && v > ov) || (v < 0 && v < ov)) {
                                    this.flingVelocity = (v + ov) / 2;
                                    this.velocitySamples.clear();

                                    if (continueFling(true))
                                        return true;

                                    this.touchState = 0;
                                    return true;
                                }
                            } else if (this.velocitySamples.size() > 1) {
                                this.velocitySamples.remove(this.velocitySamples.size() - 1);
                                if (startFling(this.velocitySamples.get(this.velocitySamples.size() - 1)))
                                    return true;
                            } else if (this.velocitySamples.size() > 0) {
                                if (startFling(this.velocitySamples.get(this.velocitySamples.size() - 1)))
                                    return true;
                            }

                            this.velocitySamples.clear();
                        }

                    this.touchState = 0;
                    return true;
                } else if (this.touchState == 8) {
                    this.continueFastSkip(true);
                    return true;
                } else if (this.touchState == 0) return true;

                int dx = (int) Math.abs(this.touchPoint.x - this.downPoint.x);
                int dy = (int) Math.abs(this.touchPoint.y - this.downPoint.y);

                if (dx < this.tapSlop && dy < this.tapSlop) {
                    if (this.activity.autoNextReady) {
                        this.activity.toggleTimerPause();
                        this.touchState = 0;
                        return true;
                    }

                    if ((this.touchState == 4 || this.touchState == 1)
                            && (MainActivity.menuButton & 0xFF) == 4
                            && this.touchPoint.y >= this.viewHeight / 3
                            && this.touchPoint.y <= this.viewHeight * 2 / 3
                            && this.touchPoint.x >= this.viewWidth / 3
                            && this.touchPoint.x <= this.viewWidth * 2 / 3) {
                        this.activity.showOpt(null);
                        this.touchState = 0;
                        return true;
                    }

                    this.touchState = 0;
                    if ((MainActivity.pagingMode & 1) == 0
                            && (MainActivity.pagingMode & 8192) == 0
                            && (MainActivity.pagingMode & 16384) == 0
                            && (MainActivity.pagingMode & 32768) == 0)
                        return true;

                    int oneWay = MainActivity.oneWay;

                    if (oneWay == 1)
                        right = true;
                    else if (oneWay == 2)
                        right = touchPoint.y > this.viewHeight / 2;
                    else if (oneWay == 4)
                        right = touchPoint.y < this.viewHeight / 2;
                    else if (oneWay == 0)
                        right = touchPoint.x > this.viewWidth / 2;
                    else if (oneWay == 3)
                        right = touchPoint.x < this.viewWidth / 2;
                    else return true;

                    turnPage(right);
                    return true;
                }

                this.touchState = 0;

                if (this.twoPageMode && (dx < dy) && (MainActivity.previewFlagsX & 0xff) > 0 && !wideWarned) {
                    this.wideWarned = true;
                    Toast.makeText(this.activity, R.string.widewarn, Toast.LENGTH_SHORT).show();
                }

                if ((MainActivity.pagingMode & 2) != 0
                        || (MainActivity.pagingMode & 16) != 0
                        || (MainActivity.pagingMode & 128) != 0
                        || (MainActivity.pagingMode & 1024) != 0) {
                    if (dx < dy && (MainActivity.leftRight & 2) != 0) {
                        if (this.touchPoint.y > 50F && this.downPoint.y > 50F)
                            right = this.downPoint.y > this.touchPoint.y;
                        else return true;
                    } else if (dx >= dy && (MainActivity.leftRight & 1) != 0)
                        right = this.downPoint.x > this.touchPoint.x;
                    else return true;

                    this.turnPage(right);
                    return true;
                }

                break;
        }

        return true;
    }

    boolean isUnderline() {
        return this.underline;
    }

    @SuppressLint("NewApi")
    void updateSideButtons() {
        int buttonMode = 0xFF & MainActivity.menuButton;

        if (buttonMode == 1) {
            activity.menuButton2.setVisibility(View.GONE);
            showTopButtons();
        } else if (buttonMode == 2 || buttonMode == 4)
            this.hideSideButtons();
        else if (buttonMode == 3) {
            this.activity.menuButton.setVisibility(View.GONE);
            showBottomButtons();
        }
    }

    void retreatPage() {
        int fl = this.nextPageStart(false);

        if (fl < 0 || fl >= this.textLayout.getLineCount())
            return;

        this.firstLine = fl;
        this.currentPage = this.firstLine / this.linesPerPage;
        this.currentCharOffset = this.textLayout.getLineStyle(this.firstLine);
    }

    void clearHighlight() {
        this.searchCharEnd = -1;
        this.searchCharStart = -1;
        this.searchLine = -1;
        this.highlightLineEnd = -1;
        this.highlightLine = -1;
        this.invalidateMaps();
        this.invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        this.bgColor = color;

        if (color != Color.BLACK) {
            Color.colorToHSV(color, this.hsl);
            this.hsl[2] = this.hsl[2] * 9.0F / 10.0F;
            this.shadowPaint.setColor(Color.HSVToColor(this.hsl));
        } else this.shadowPaint.setColor(0xff202020);
    }

    void setUnderline(boolean visible) {
        this.underline = visible;
        this.invalidate();
    }

    void setView(int nextPage) {
        this.goToPage(nextPage, false, false, false);
    }

    void resetState() {
        this.layoutDone = false;
        this.loaded = false;
        this.touchState = 0;

        if (this.foreMap != null && this.foreMap.bitmap != null)
            this.foreMap.bitmap.recycle();

        this.foreMap = null;

        if (this.backMap != null && this.backMap.bitmap != null)
            this.backMap.bitmap.recycle();

        this.backMap = null;
    }

    void resetPageCurl() {
        this.resetCurl();
    }

    void resetFullHeight() {
        TextPageView.fullHeight = 0;
    }

    void invalidateMaps() {
        if (this.foreMap != null)
            this.foreMap.resetDrawn();

        if (this.backMap != null)
            this.backMap.resetDrawn();
    }

    void speakNext() {
        if (!this.activity.ttsPlaying) return;

        if (this.highlightLine > this.textLayout.getLineCount() - 1) {
            this.stopTts();

            if (this.currentPage + 1 >= this.pageCount)
                this.onEndReached(true);

            return;
        } else if (this.highlightLine == this.textLayout.getLineCount() - 1 && this.highlightCharStart >= this.textLayout.getLine(this.highlightLine).length()) {
            if (this.currentPage + 1 >= this.pageCount)
                this.onEndReached(true);

            return;
        }

        this.activity.ttsMode = true;
        this.ttsStarted = false;

        if (this.highlightLine < 0) return;

        int endLine = Math.min(this.textLayout.getLineCount(), this.firstLine + this.linesPerPage) - 1;

        if ((this.highlightLine / this.linesPerPage) < (endLine / this.linesPerPage))
            endLine = ((this.highlightLine / this.linesPerPage) + 1) * this.linesPerPage - 1;
        else if ((this.firstLine % this.linesPerPage) != 0) {
            this.speakFromPage(this.highlightLine / this.linesPerPage, this.highlightLine, endLine);
            return;
        }

        String text = this.collectSpeech(this.highlightLine, this.highlightCharStart, endLine);

        if (text == null)
            this.stopTts();
        else {
            this.pendingSpeech = text;
            this.speaking = true;
            this.invalidate();
        }
    }

    boolean updateStatus() {
        if (this.animating) return false;

        int sbLocal = (MainActivity.statusBar & 0xFF);
        if (sbLocal == 0) return false;

        String time = null;

        if (sbLocal == 1 || sbLocal == 8) {
            this.now.setTime(System.currentTimeMillis());

            if (this.timeFormat == null)
                this.timeFormat = AppUtils.createDateFormat();

            time = this.timeFormat.format(this.now);
        } else if (sbLocal == 2 || sbLocal == 16) {
            String elapsedTime = this.getElapsed();

            if (elapsedTime == null)
                time = this.activity.getString(R.string.below1m);
            else
                time = elapsedTime + " " + activity.getString(R.string.using);
        }

        if (sbLocal >= 4) {
            String name = this.textSource.getName();
            String entryName = this.textSource.getCurrentPath();

            if (entryName != null && !entryName.equals(name))
                name = name + "#" + entryName;

            if (this.headerIcon != null) {
                int infoMargin = AppUtils.dpToPx(activity, 5f) + this.headerIcon.getWidth();
                time = this.textMeasurer.ellipsize(time, this.getMaxSuffix(), name, this.viewWidth - (marginLeft * 2 + infoMargin));
            } else
                time = this.textMeasurer.ellipsize(time, this.getMaxSuffix(), name,
                        this.viewWidth - marginLeft);
        } else if (time == null) time = "";

        // The iconChanged flag forces one refresh and a new header icon.
        if (time.equals(this.statusText) && !MainActivity.iconChanged) return false;

        if (MainActivity.iconChanged) {
            MainActivity.iconChanged = false;
            this.updateHeaderIcon();
        }

        this.statusText = time;

        if (foreMap != null)
            foreMap.pending = false;

        this.invalidate();
        return true;
    }

    void stopTts() {
        this.ttsStarted = false;

        if (this.activity.ttsPlaying) {
            if (TextPageView.tts != null)
                TextPageView.tts.stop();

            this.activity.ttsPlaying = false;
            this.activity.ttsMode = false;
            this.speaking = false;
            this.activity.savedPage = this.highlightLine;
            this.activity.savedOffset = this.highlightCharStart;
            this.highlightLineEnd = -1;
            this.highlightLine = -1;
            this.highlightCharEnd = -1;
            this.highlightCharStart = -1;
            this.pendingSpeech = null;

            if (this.activity.ttsSetup) {
                Toast.makeText(this.activity, R.string.ttspaused, Toast.LENGTH_SHORT).show();

                if (this.activity.scheduler != null)
                    this.activity.scheduler.pause();
            } else {
                Toast.makeText(this.activity, R.string.ttsstop, Toast.LENGTH_SHORT).show();

                if (this.activity.scheduler != null) {
                    this.activity.scheduler.stop();
                    this.activity.scheduler.release();
                    this.activity.scheduler = null;
                }
            }

            this.invalidate();

            if (TextViewActivity.savedInterruptionFilter != null) {
                if (TextViewActivity.savedInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALARMS
                        && Build.VERSION.SDK_INT > 22) {
                    NotificationManager mNotificationManager = (NotificationManager) this.activity
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.setInterruptionFilter(TextViewActivity.savedInterruptionFilter);
                }

                TextViewActivity.savedInterruptionFilter = null;
            }
        }

        this.activity.restoreTtsUi();

        if (!this.isAutoNextTts())
            TextPageView.shutdownTts();
    }

    private class PagePoint {
        float x, y;

        public PagePoint() {
        }

        void set(float x0, float y0) {
            this.x = x0;
            this.y = y0;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof PagePoint) && ((PagePoint) o).x == this.x && ((PagePoint) o).y == this.y;
        }

        @Override
        public String toString() {
            return "(" + this.x + "," + this.y + ")";
        }
    }

    private static class PageTurnHandler extends Handler {
        private long lastTime;
        TextPageView owner;

        PageTurnHandler(TextPageView v) {
            this.owner = v;
        }

        void scheduleStep() {
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - this.lastTime;
            long delay = TextPageView.frameInterval;
            this.lastTime = currentTime;
            this.removeMessages(0);

            if (elapsedTime < delay)
                this.sendMessageDelayed(obtainMessage(0), TextPageView.frameInterval - (currentTime - this.lastTime));
            else
                this.sendMessage(obtainMessage(0));
        }

        @Override
        public void handleMessage(Message msg) {
            this.owner.stepCurl();
        }
    }

    private static class RedrawHandler extends Handler {
        long lastTime;
        TextPageView owner;

        RedrawHandler(TextPageView v) {
            this.owner = v;
        }

        void scheduleRedraw() {
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - this.lastTime;
            long frameDelay = TextPageView.frameInterval;
            this.lastTime = currentTime;
            removeMessages(0);

            if (elapsedTime < frameDelay)
                this.sendMessageDelayed(obtainMessage(0), TextPageView.frameInterval - (currentTime - this.lastTime));
            else
                this.sendMessage(obtainMessage(0));
        }

        @Override
        public void handleMessage(Message msg) {
            this.owner.invalidate();
        }
    }
}
