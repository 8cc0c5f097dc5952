/*
 * Hosts the image viewer: it turns an incoming intent (or a state handed over by
 * ImageViewLauncher) into an OpenState, chooses the starting page, and drives an ImageViewView
 * with it. openIntent resolves the input through resolveFile, resolveUri and detectFormat, then
 * scans the newline-separated MainActivity.lastFiles history to restore position, side mode and
 * crop margins. onCreate passes the result to openViewer, which opens the view, starts a 200 ms
 * loop posting tick to the UI thread and registers the battery receiver. Behaviour is steered by
 * static bit-flag settings on MainActivity, which the dialogs change and persist, and the position
 * goes back into the history through saveState.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.ZipException;

import lib.text.util.TextSplitter;
import neo.maruglobal.R;

@SuppressLint("NewApi")
public class ImageViewActivity extends Activity {
    AdBanner adManager;
    ImageButton prevButton;
    ImageButton nextButton;
    ImageButton menuButton;
    ImageButton menuButton2;
    ViewGroup adBox;
    View headView;
    View dummyKeyboardView;

    TextView timeText;
    TextView pageText;
    TextView fileText;
    ImageView batteryIcon;
    ImageViewView view;
    View buttons;
    View helpButtons;
    Button helpButton1;
    Button helpButton2;

    /**
     * Read by refreshState, which applies at most one of them per call (the right-frame flag is
     * checked first) and clears the one it applies.
     */
    boolean pendingLeftFrame;
    boolean pendingRightFrame;

    View decorView;
    /**
     * Ends the loop in openViewer that posts tick every 200 ms, and stops waitForView; set by
     * onDestroy and by tick when the idle timeout expires.
     */
    boolean finishing;
    boolean unlocked;
    /**
     * Mirrors the last onWindowFocusChanged value; waitForView polls it before starting a
     * slideshow and onConfigurationChanged only relayouts while it is true.
     */
    boolean windowFocused;
    boolean fromLauncher;
    boolean fromMain;
    boolean nextMode;

    /**
     * When true, the next focus pass shows the rewind dialog once and clears the flag, instead of
     * the later prompts in the chain.
     */
    boolean rewindPending;
    /**
     * Copied from OpenState.reopen; while true, the orientation and page-order prompts are never
     * offered on focus or after the other dialogs.
     */
    boolean reopened;
    /**
     * True only when the "autonext" extra was 4; back key, onPause, the slideshow menu action and
     * any startup prompt clear it and stop the slide.
     */
    boolean autoNext;
    boolean ready;
    /**
     * Static, so it survives this instance; the focus handler clears it and refreshes the menu
     * buttons, and while it is set the rating prompt is skipped.
     */
    static boolean needsRefresh;
    /**
     * Makes the startup prompt chain in onWindowFocusChanged run at most once: it is set to true
     * at the end of the first pass whatever was shown.
     */
    boolean dialogShown;

    /**
     * Together with lastTapTime this drives the arrow fade: tick dims the buttons once more than
     * 1200 ms have passed since they were last shown fully.
     */
    boolean buttonsVisible;
    long lastTapTime;
    /**
     * Uptime of the last debounced volume-key step, or -1 while a step is running; the initial 0
     * lets the first press through once uptime exceeds 400 ms.
     */
    long lastVolumeTime;
    /**
     * Loaded from the "iarrow" preference (default -1) in onCreate and written back by saveState.
     */
    int arrowIndex;

    /**
     * -1 means there is no saved position to offer; otherwise the page index showLastFileDialog
     * offers, and that dialog resets it to -1 so it is offered only once.
     */
    int viewerMode= -1;
    /**
     * The part belonging to viewerMode; showLastFileDialog shows its label and jumps to it.
     */
    int lastPart;

    /**
     * Uptime of the last key, touch, scroll or menu action; isTimedOut measures idle time from it,
     * and 0 (set in onPause) disables the timeout.
     */
    long lastUserTime;

    public static ImageViewActivity instance;

    /**
     * Compares the first bytes of a file against fixed signatures and returns the matching format
     * name, or null when none match. size is the number of valid bytes in header; each test first
     * requires size to exceed the highest index it reads, so a short or failed read (resolveFile
     * passes -1 for an empty file) only matches formats whose bytes were actually read. Tests run
     * in order and the first match wins. Bytes above 127 are masked with 0xff because Java bytes
     * are signed.
     */
    public static String detectFormat(byte[] header, int size)
    {
        if(size>7 && (header[0] & 0xff)==137 && header[1]=='P' && header[2]=='N' && header[3]=='G' &&
                header[4]=='\r' && header[5]=='\n' && header[6]==0x1a && header[7]=='\n')
            return "png";
        if(size>3 && header[0]=='G' && header[1]=='I' && header[2]=='F' && header[3]=='8')
            return "gif";
        // The fourth byte is accepted anywhere from 0xe0 to 0xff, so several variants share one
        // test.
        if(size>3 && (header[0] & 0xff)==0xff && (header[1] & 0xff)==0xd8 && (header[2] & 0xff)==0xff && (header[3] &
                0xff)>0xdf)
            return "jpg";
        if(size>1 && header[0]=='B' && header[1]=='M')
            return "bmp";
        if(size>11 && header[0]=='R' && header[1]=='I' && header[2]=='F' && header[3]=='F' &&
                header[8]=='W' && header[9]=='E' && header[10]=='B' && header[11]=='P')
            return "webp";
        // The four bytes are assembled big-endian into one int and compared in a single step.
        if(size>3 && ((header[0] & 0xff)<<24)+((header[1] & 0xff)<<16)+((header[2] & 0xff)<<8)+
                (header[3] & 0xff)== 0x504b0304)
            return "zip";
        if(size>6 && header[0]=='R' && header[1]=='a' && header[2]=='r' && header[3]=='!' && header[4]==0x1a &&
                header[5]==0x7 && header[6]==0)
            return "rar";
        if(size>5 && header[0]=='7' && header[1]=='z' && (header[2] & 0xff)==0xbc && (header[3] & 0xff)==0xaf &&
                header[4]=='\'' && header[5]==0x1c)
            return "7z";
        if(size>3 && header[0]=='%' && header[1]=='P' && header[2]=='D' && header[3]=='F')
            return "pdf";
        if(size>3 && ((header[0]=='I' && header[1]=='I' && header[2]==0x2a && header[3]==0x00) ||
                (header[0]=='M' && header[1]=='M' && header[2]==0x00 && header[3]==0x2a)))
            return "tif";
        return null;
    }

    /**
     * Builds the OpenState for an intent. The source comes from the "file" extra when present,
     * else from the data uri or EXTRA_STREAM. The start page comes from the "start" extra or from
     * defaults, and then the first matching lastFiles record overrides position, side mode, split
     * and crop margins. Returns null on failure, after a toast and finish when showErrors is set.
     * Returns a state with a null source when a uri resolved to something unreadable, so the
     * caller can ask for access. With exact set, only a record for the very same path is used.
     */
    static OpenState openIntent(final Activity activity, Intent intent, boolean showErrors, boolean exact) {
        Bundle extra=intent.getExtras();
        File file=null;
        String loc=null;
        OpenState openState=new OpenState();

        String type=intent.getType();

        if(extra!=null) {
            file=(File) extra.get("file");
            loc=extra.getString("start");
        }
        Uri uri=intent.getData();

        ImageSource ias=null;
        String origin=null;
        try {
            if(file!=null) {
                if(file.exists() && file.length()>0) {
                    String ext=AppUtils.getFileExtensionLower(file.getName());
                    if("pdf".equals(ext)) {
                        // Results other than 0 and 3 mark pdfFailed and leave ias null, so the
                        // generic "no file" toast below is suppressed for this case.
                        int result=MainActivity.checkPdfPlugin(activity,file,false);
                        if (result!=0 && result!=3)
                            openState.pdfFailed=true;
                        else if(Build.VERSION.SDK_INT>20) {
                            ias=ImageDecoder.openDocument(file,activity,false);
                            if(ias==null) {
                                if(showErrors) {
                                    Toast.makeText(activity, activity.getString(R.string.pdferror), Toast.LENGTH_LONG).show();
                                    activity.finish();
                                }
                                return null;
                            }
                        }
                        else
                            ias=new PdfRenderSource(file,activity);
                    }
                    else if(MainActivity.pendingSettings==null || !Uri.fromFile(file).equals(
                            MainActivity.pendingSettings.getUri())) {
                        // A low byte of 0xff in viewerMode wraps the loader in SlicedImageSource;
                        // otherwise fileOpt2 bit 0x400 routes image files that need a storage
                        // grant to FileImageSource.
                        if((MainActivity.viewerMode & 0xff)==0xff) {
                            ias=new SlicedImageSource(new BitmapLoader(file,activity,null,
                                    MainActivity.isBookmarked(file.getParentFile())));
                        } else if((MainActivity.fileOpt2 & 0x400)!=0 && AppUtils.isImageExt(ext)
                                && StorageRegistry.needsGrant(activity,file.getAbsolutePath()))
                            ias=new FileImageSource(file,activity);
                        else
                            ias=new BitmapLoader(file,activity,null,MainActivity.isBookmarked
                                    (file.getParentFile()));
                    }
                    else {
                        ias=MainActivity.pendingSettings;
                        MainActivity.pendingSettings=null;
                    }
                    origin=file.getAbsolutePath();
                }
            } else {
                // Share intents carry the uri in EXTRA_STREAM instead of the data field, so that
                // is tried when getData is null.
                if(uri==null && extra!=null) {
                    uri=(Uri)extra.get(Intent.EXTRA_STREAM);
                }
                if(uri!=null) {
                    ias=resolveUri(activity,uri,type,openState);
                    // origin is the key compared with the first field of each history record: a
                    // bare path for file uris, the full uri string otherwise, and the original uri
                    // string when nothing was resolved.
                    if(ias!=null) {
                        Uri out=ias.getUri();
                        if("file".equals(out.getScheme()))
                            origin=out.getPath();
                        else
                            origin=out.toString();
                    } else
                        origin=uri.toString();
                }
            }
        }
        catch(ZipException ee) {
            if(showErrors) {
                Toast.makeText(activity,activity.getString(R.string.ziperror),Toast.LENGTH_LONG).show();
                activity.finish();
            }
            return null;
        } catch (OpenFailedException e) {
            if(showErrors) {
                Toast.makeText(activity,activity.getString(R.string.pdferror),Toast.LENGTH_LONG).show();
                activity.finish();
            }
            return null;
        } catch(Exception ee) {
            // Clearing origin skips the history scan below; ias keeps whatever was assigned before
            // the failure, so a source built before the exception is still opened.
            origin=null;
        }
        if(ias==null) {
            if(openState.unreadable && uri!=null)
                return openState;
            if(showErrors) {
                if (!openState.pdfFailed)
                    Toast.makeText(activity, activity.getString(R.string.nofile), Toast.LENGTH_LONG).show();
                activity.finish();
            }
            return null;
        }
        // The byte cast takes the low 8 bits of division as a signed value: division 0x1203 gives
        // side mode 3, and a stored 0xff comes back as -1.
        int modeArg=(byte)MainActivity.division;
        int mode=ImageViewView.firstPart(modeArg);
        // The source's total count is the default start index, used whenever neither the "start"
        // extra nor a history record supplies one.
        int lIndex=ias.getTotalCount();
        boolean split=(ias.getContentType()==2);
        // secondIndex is only set for a single loaded source; openViewer relies on that and
        // compares saved positions against this default to decide whether to offer the last
        // position.
        if(ias.getLoadedCount()==1) {
            openState.secondIndex=new ContentPage();
            openState.secondIndex.total=ias.size();
            openState.secondIndex.index=lIndex;
            openState.secondIndex.tag=lIndex;
        }

        ContentPage result;
        // Two formats: a leading tab means the rest is parsed by ContentPage.parse; otherwise the
        // text after the first comma is "index[:part]". For "x,12:2" index is 12 and part 2;
        // without a comma indexOf gives -1 and the whole string is parsed.
        if (loc!=null) {
            if(loc.charAt(0)=='\t')
                result=ContentPage.parse(loc.substring(1),ias.size());
            else {
                loc=loc.substring(loc.indexOf(',')+1);
                String[] split2=loc.split(":");
                lIndex=AppUtils.parseIntOr(split2[0],0);
                if(split2.length>1) {
                    mode=AppUtils.parseIntOr(split2[1],0);
                    if(split)
                        openState.split=((SlicedImageSource)ias).countSlices(lIndex,false);
                }
                result=ias.positionAt(lIndex);
            }
        }
        else {
            if(split) {
                openState.secondSplit=lIndex;
                result=ias.copyPosition(lIndex);
            } else {
                result=new ContentPage();
                result.total=ias.size();
                result.index=lIndex;
            }
            // The default part is recorded only on this path, so when a "start" extra is given
            // secondPart stays 0.
            openState.secondPart=mode;
        }

        String name;
        if(MainActivity.lastFiles!=null && origin!=null) {
            String[] parts=new String[2];
            if(ias.getLoadedCount()==1) {
                // name is the folder of the opened file; records of other images in that same
                // folder are accepted as fallbacks when exact is false.
                splitPath(origin,parts);
                name=parts[0];
            }
            else
                name=null;
            // Each line is one record of tab-separated fields; a "v2:" or "v3:" prefix is
            // stripped, v2 records are converted in place by upgradeRecord, and unprefixed records
            // must pass isSupportedEntry.
            StringTokenizer tokens = new StringTokenizer(MainActivity.lastFiles, "\n");
            String token;
            while (tokens.hasMoreTokens()) {
                token = tokens.nextToken();
                try {
                    boolean v2=token.startsWith("v2:");
                    String[] values;
                    if(v2 || token.startsWith("v3:"))
                        values = token.substring(3).split("\t");
                    else {
                        values = token.split("\t");
                        if (!isSupportedEntry(values))
                            continue;
                    }
                    if(v2)
                        MainActivity.upgradeRecord(values);

                    // A record for another file is accepted only if it names an image in the same
                    // folder. The loop breaks at the first accepted record, so the order of
                    // lastFiles decides which wins; addRecentFile keeps the newest first.
                    boolean sameImage=origin.equals(values[0]);
                    if (!sameImage) {
                        if (exact || name==null)
                            continue;
                        if(!splitPath(values[0],parts))
                            continue;
                        if(!AppUtils.isImageExt(AppUtils.getFileExtensionLower(parts[1])) || !parts[0].equals(name))
                            continue;
                    }

                    // values[2] holds "sideMode[:part]" and values[1] holds
                    // "index:part:total/size1/size2[/split]", where a split of "-" means none was
                    // stored.
                    String[] elems=values[2].split(":");
                    String[] subElems=values[1].split("/");
                    if(sameImage) {
                        openState.same=true;
                        openState.exactMatch=exact;
                        // The saved position of the same file is applied only when no explicit
                        // "start" location was passed; the side mode and crop margins below are
                        // applied either way.
                        if(loc==null) {
                            String[] interp=subElems[0].split(":");
                            result.index=AppUtils.parseIntOr(interp[0],0);
                            result.part=AppUtils.parseIntOr(interp[1],0);
                            result.total=AppUtils.parseIntOr(interp[2],0);
                            // A negative saved index on a single loaded source means its last
                            // page, so it becomes size-1.
                            if(result.index<0 && ias.getLoadedCount()==1)
                                result.index=ias.size()-1;
                            if(elems.length>1)
                                mode=AppUtils.parseIntOr(elems[1],0);
                            if(split) {
                                if(subElems.length>3 && !subElems[3].equals("-"))
                                    openState.split=Integer.parseInt(subElems[3]);
                                else
                                    openState.split=((SlicedImageSource)ias).countSlicesFor(result);
                            }
                            else if(subElems.length>3 && !subElems[3].equals("-"))
                                openState.split=Integer.parseInt(subElems[3]);
                        }
                        // The two stored size values are given back to the source so layout can
                        // start before decoding.
                        if(ias.getLoadedCount()==1)
                            ias.setSize(Integer.parseInt(subElems[1]),Integer.parseInt(subElems[2]));
                    }
                    else {
                        String[] interp=subElems[0].split(":");
                        // For a sibling image only the index, split and part are kept in the prev*
                        // fields; openViewer decides later whether to jump there.
                        openState.prevIndex=AppUtils.parseIntOr(interp[0],0);
                        AppUtils.parseIntOr(interp[2],0);
                        if(openState.prevIndex<0 && ias.getLoadedCount()==1)
                            openState.prevIndex=ias.size()-1;
                        if(split) {
                            if(subElems.length>3 && !subElems[3].equals("-"))
                                openState.prevSplit=Integer.parseInt(subElems[3]);
                            else
                                openState.prevSplit=((SlicedImageSource)ias).countSlicesFor(result);
                        }
                        if(elems.length>1)
                            openState.prevPart=AppUtils.parseIntOr(elems[1],0);
                    }

                    // older entries store the side mode as a boolean
                    if(!elems[0].equals("true") && !elems[0].equals("false"))
                        modeArg=AppUtils.parseIntOr(elems[0],1);
                    else if(Boolean.parseBoolean(elems[0]))
                        modeArg=2;
                    else
                        modeArg=1;
                    // A side mode above 2 needs a part; when none was resolved the first part of
                    // that mode is used.
                    if(modeArg>2 && mode==0)
                        mode=ImageViewView.firstPart(modeArg);

                    String[] o2=null;
                    // Crop margins are copied into CropImageActivity's static fields. With four
                    // values, a record without center and fix-rate fields turns fix-rate on only
                    // when all four are equal. The two-value form mirrors left to right and top to
                    // bottom: "5:5" gives all margins 5, fixRateOn 1 and cropCenter 5, while "5:8"
                    // gives fixRateOn 0. A record with no crop field reaches the mirroring branch
                    // with whatever cropLeft and cropTop already held.
                    if(values.length>4) {
                        o2=values[4].split(":");
                        CropImageActivity.cropLeft=AppUtils.parseIntOr(o2[0],0);
                        CropImageActivity.cropTop=AppUtils.parseIntOr(o2[1],0);
                    }
                    if(o2!=null && o2.length>3) {
                        CropImageActivity.cropRight=AppUtils.parseIntOr(o2[2],0);
                        CropImageActivity.cropBottom=AppUtils.parseIntOr(o2[3],0);
                        if(o2.length>5) {
                            CropImageActivity.cropCenter=AppUtils.parseIntOr(o2[4],0);
                            CropImageActivity.fixRateOn=AppUtils.parseIntOr(o2[5],0);
                        }
                        else {
                            if(CropImageActivity.cropLeft==CropImageActivity.cropTop && CropImageActivity.cropLeft==CropImageActivity.cropRight
                                    && CropImageActivity.cropLeft==CropImageActivity.cropBottom) {
                                CropImageActivity.fixRateOn =1;
                                CropImageActivity.cropCenter =CropImageActivity.cropLeft;
                            } else {
                                CropImageActivity.fixRateOn =0;
                                CropImageActivity.cropCenter =0;
                            }
                        }
                    } else {
                        CropImageActivity.cropRight=CropImageActivity.cropLeft;
                        CropImageActivity.cropBottom=CropImageActivity.cropTop;
                        if(CropImageActivity.cropLeft==CropImageActivity.cropTop) {
                            CropImageActivity.fixRateOn =1;
                            CropImageActivity.cropCenter =CropImageActivity.cropLeft;
                        }
                        else {
                            CropImageActivity.fixRateOn =0;
                            CropImageActivity.cropCenter =0;
                        }
                    }
                    // reopen tells openViewer and the focus prompts that a history record was
                    // applied.
                    openState.reopen=true;
                    break;
                }
                catch(ArrayIndexOutOfBoundsException ee) {
                    final String c=activity.getClass().getName()+":InitResult init(...):"+ee.getClass().getSimpleName()+":"+
                            Base64.encodeToString(ActivityBinder.toUtf8Bytes(token),Base64.URL_SAFE|Base64.NO_WRAP);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            AppUtils.sendErrorMail(activity,c,R.string.errormail_title);
                        }
                    });
                }
            }
        }
        // index and part are the position to open; sideMode is the history value when a record
        // matched, else the low byte of division.
        openState.source=ias;
        openState.part=mode;
        openState.sideMode=modeArg;
        openState.index=result;
        return openState;
    }

    /**
     * Maps a uri to a source. file uris go through resolveFile. Content uris on host "mms" are
     * read directly. Other content uris are queried for a display name and a "_data" path. An
     * unreadable local path sets openState.unreadable, which openIntent turns into a state with no
     * source. Exceptions during the content lookup are swallowed, and the method returns whatever
     * was resolved before them.
     */
    static ImageSource resolveUri(Activity activity,Uri uri,String type,OpenState openState) throws IOException, OpenFailedException {
        ImageSource ret=null;
        String scheme=uri.getScheme();
        if(scheme.equals("file"))
            ret=resolveFile(activity,new File(uri.getSchemeSpecificPart()),openState);
        else if(scheme.equals("content")) {
            if (uri.getHost().equals("mms"))
                ret=new UriImageSource(uri.getPath(),uri,activity);
            else {
                try {
                    String displayName=null;
                    String realPath=null;
                    Cursor c=activity.getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME,"_data"},
                            null,null,null);
                    // With no row, the uri path itself is treated as a file path; for one provider
                    // host the leading five characters "/file" are removed first.
                    if(c==null || !c.moveToFirst()) {
                        if(c!=null)
                            c.close();
                        String path=uri.getPath();
                        File f;
                        if("com.metago.astro.filecontent".equals(uri.getHost()) && path.startsWith("/file"))
                            f=new File(path.substring(5));
                        else
                            f=new File(path);
                        if(!f.canRead())
                            openState.unreadable=true;
                        else
                            ret=resolveFile(activity,f,openState);
                    } else {
                        int idx=c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if(idx>=0)
                            displayName=c.getString(idx);

                        idx=c.getColumnIndex("_data");
                        if(idx>=0)
                            realPath=c.getString(idx);

                        c.close();

                        // A real file path is preferred over the display name, because resolveFile
                        // can then detect PDFs and archives from the file itself.
                        if(realPath!=null) {
                            File f=new File(realPath);
                            if(!f.canRead())
                                openState.unreadable=true;
                            else
                                ret=resolveFile(activity,f,openState);
                        }
                        else if(displayName!=null) {
                            displayName= AppUtils.sanitizeFileName(displayName);
                            String ext=AppUtils.getFileExtensionLower(displayName);
                            if(AppUtils.isArchiveOrPdf(ext) || AppUtils.isArchiveMime(type))
                                openState.unreadable=true;
                            else if(AppUtils.isImageExt(ext))
                                ret=new UriImageSource(displayName,uri,activity);
                        }
                    }
                } catch(Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Picks a source for a local file, by extension first and by content second. PDF needs
     * checkPdfPlugin to return exactly 0, which is stricter than openIntent, where 3 is also
     * accepted. Below API 21 a PdfRenderSource is built only when os.arch starts with "arm",
     * otherwise null is returned. Image or archive extensions get a BitmapLoader. Other files have
     * their first 16 bytes checked by detectFormat, and a detected PDF is opened the same way.
     */
    static ImageSource resolveFile(Activity activity,File file,OpenState openState) throws IOException, OpenFailedException {
        ImageSource ret=null;
        String ext=AppUtils.getFileExtensionLower(file.getName());
        if("pdf".equals(ext)) {
            if(MainActivity.checkPdfPlugin(activity,file,false)==0){
                if(Build.VERSION.SDK_INT>20)
                    ret=ImageDecoder.openDocument(file,activity,false);
                else {
                    if (System.getProperty("os.arch").toLowerCase().startsWith("arm"))
                        ret = new PdfRenderSource(file, activity);
                }
            }
            else
                openState.pdfFailed=true;
            return ret;
        }
        else if(AppUtils.isImageOrArchive(ext))
            return new BitmapLoader(file,activity);
        else {
            // Reads at most 16 bytes; a short file yields fewer or -1, and that count is what
            // detectFormat receives as size.
            InputStream in=new FileInputStream(file);
            byte[] header=new byte[16];
            int len=in.read(header);
            in.close();
            if("pdf".equals(ImageViewActivity.detectFormat(header,len))) {
                if(Build.VERSION.SDK_INT>20)
                    ret=ImageDecoder.openDocument(file,activity,false);
                else {
                    if (System.getProperty("os.arch").toLowerCase().startsWith("arm"))
                        ret=new PdfRenderSource(file,activity);
                }
                return ret;
            }
            if(AppUtils.isImageOrArchive(ext))
                return new BitmapLoader(file,activity);
        }
        return null;
    }

    /**
     * Switches the view mode from oldWay to newWay, where negative values are page-merge modes, 0
     * is none and values above 2 use parts. Crossing the 2/3 boundary takes the full applyWay
     * path, which also resets the part. Otherwise, in portrait or when both ways are the same sign
     * (except two different merge modes in landscape), only the mode and the division byte change,
     * and the layout is redone just when rotation turns on or off. Example: landscape, -1 to -3
     * fails the test and goes to applyWay.
     */
    private void applyRotation(int oldWay,int newWay) {
        if((newWay>2)!=(oldWay>2))
            saveWay(newWay);
        else if((oldWay>=0 || newWay>=0 || oldWay==newWay || view.viewWidth<=view.viewHeight)
                && ((oldWay<0)==(newWay<0) || view.viewWidth<=view.viewHeight)) {
            boolean wasRotated=view.rotationFlags(oldWay)>0;
            boolean rotated=view.rotationFlags(newWay)>0;
            view.viewMode=newWay;
            if(wasRotated && !rotated) {
                view.setView(ImageViewView.alignStep);
                view.layoutImage(true);
                Toast.makeText(this,getString(R.string.rotate_notapplied),Toast.LENGTH_SHORT).show();
            }
            else if(!wasRotated && rotated) {
                view.setView(ImageViewView.alignStep);
                view.layoutImage(true);
                Toast.makeText(this,getString(R.string.rotate_applied)
                        .replace("{0}",String.valueOf((MainActivity.colorIdx>>8 & 0xf)*90%360)),Toast.LENGTH_SHORT).show();
            }
            // Only the low byte of division is replaced, so way -1 is stored as 0xff and the byte
            // cast in openIntent restores -1.
            MainActivity.division=MainActivity.division & ~0xff | newWay & 0xff;
            MainActivity.saveSettings(this);
        }
        else
            applyWay(newWay,getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit());
    }

    /**
     * Stores way in the view and in division's low byte, writes all settings through editor, then
     * resets the part. Entering a mode above 2 picks part 2 when the view is past its centre, else
     * part 1. If a part was already set it returns to 0, remembering whether it was part 2 so the
     * view scrolls horizontally at the end. A rotation toast appears only when rotation turns on
     * or off; in that case layoutImage runs and the clamp scroll is skipped.
     */
    private void applyWay(int way,SharedPreferences.Editor editor) {
        boolean wasRotated=view.rotationFlags(view.viewMode)>0;
        view.viewMode=way;
        MainActivity.division=MainActivity.division & ~0xff | way & 0xff;
        MainActivity.writeSettings(editor);
        editor.apply();
        boolean clamp=false;
        if(view.viewMode>2) {
            if(view.part!=0) {
                clamp=view.part==2;
                view.part=0;
            }
            else if(view.pastCenter())
                view.part=2;
            else
                view.part=1;
        }
        else
            view.part=0;
        view.setView(ImageViewView.alignStep);
        boolean rotated=view.rotationFlags(way)>0;
        String msg;
        if(!wasRotated && rotated) {
            view.layoutImage(true);
            msg=getString(R.string.rotate_applied)
                    .replace("{0}",String.valueOf((MainActivity.colorIdx>>8 & 0xf)*90%360));
        }
        else if(wasRotated && !rotated) {
            view.layoutImage(true);
            msg=getString(R.string.rotate_notapplied);
        }
        else {
            if(clamp)
                view.scrollHorizontal(true);
            return;
        }
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Routes keys for onKeyDown. When paging bit 8 is set, volume keys page and are consumed even
     * while loading, so the system volume never changes. Down goes next unless fileOpt bit
     * 0x1000000 swaps it; up is the mirror; bit 0x40000000 makes both go next. With fileOpt bit
     * 0x2000 a press counts only if more than 400 ms have passed since the last counted one.
     */
    private boolean handleKey(int keyCode,KeyEvent event) {
        lastUserTime=SystemClock.uptimeMillis();
        if((MainActivity.paging & 8)!=0) {
            if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
                if(view.isLoading())
                    return true;
                if((MainActivity.fileOpt & 0x2000)!=0) {
                    // lastVolumeTime is -1 while the step runs, so a press arriving in that window
                    // is dropped; it is stamped again after the step.
                    if(lastVolumeTime>=0 && SystemClock.uptimeMillis()-lastVolumeTime>400) {
                        lastVolumeTime= -1;
                        if((MainActivity.fileOpt & 0x40000000)!=0 || (MainActivity.fileOpt & 0x1000000)==0)
                            view.next();
                        else
                            view.previous();
                        lastVolumeTime=SystemClock.uptimeMillis();
                    }
                } else if((MainActivity.fileOpt & 0x40000000)!=0 || (MainActivity.fileOpt & 0x1000000)==0)
                    view.next();
                else
                    view.previous();
                return true;
            }
            else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
                if(view.isLoading())
                    return true;
                if((MainActivity.fileOpt & 0x2000)!=0) {
                    if(lastVolumeTime>=0 && SystemClock.uptimeMillis()-lastVolumeTime>400) {
                        lastVolumeTime= -1;
                        if((MainActivity.fileOpt & 0x40000000)!=0 || (MainActivity.fileOpt & 0x1000000)!=0)
                            view.next();
                        else
                            view.previous();
                        lastVolumeTime=SystemClock.uptimeMillis();
                    }
                } else if((MainActivity.fileOpt & 0x40000000)!=0 || (MainActivity.fileOpt & 0x1000000)!=0)
                    view.next();
                else
                    view.previous();
                return true;
            }
        }
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            // While a slideshow runs, back only stops it; a second back closes the viewer.
            if(autoNext) {
                autoNext=false;
                ImageViewView.autoNextMode=0;
                view.stopSlide();
                return true;
            }
            // Content type 10 is closed explicitly before finishing; the "closed" extra tells the
            // caller the viewer was left with back.
            if(view.source!=null && view.source.getContentType()==10) {
                view.source.close();
            }
            Intent i=new Intent();
            i.putExtra("closed",true);
            setResult(RESULT_OK,i);
            finish();
            return true;
        }
        // The headset button only toggles the slideshow pause; outside a slideshow it falls
        // through to the default handling.
        if(keyCode==KeyEvent.KEYCODE_HEADSETHOOK) {
            if(autoNext) {
                view.toggleSlidePause();
                return true;
            }
        } else {
            // The first keyboard event may be taken by the keyboard introduction dialog, in which
            // case no action runs.
            if(AppUtils.showKeyboardInitDialog(this,event,R.string.keyboarddesc_viewer))
                return true;
            if(MainActivity.keyboard>0) {
                // Arrow and page keys page only when a keyboard mode is configured; left, up and
                // page-up go back.
                if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_PAGE_UP) {
                    view.previous();
                    return true;
                } else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT || keyCode==KeyEvent.KEYCODE_DPAD_DOWN || keyCode==KeyEvent.KEYCODE_PAGE_DOWN) {
                    view.next();
                    return true;
                }
            }
            // Tab is always consumed; only Ctrl+Tab opens the menu.
            if(keyCode==KeyEvent.KEYCODE_TAB) {
                if(event.isCtrlPressed())
                    showOpt(null);
                return true;
            }
            // For Ctrl+N and Ctrl+P, a pending shortcut in FileUtils takes priority, then a
            // running slideshow is paused or resumed, else the view pages.
            if(event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_N) {
                if(FileUtils.consumeShortcut(this))
                    return true;
                if(autoNext) {
                    view.toggleSlidePause();
                    return true;
                }
                view.next();
                return true;
            }
            if(event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_P) {
                if(FileUtils.consumeShortcut(this))
                    return true;
                if(autoNext) {
                    view.toggleSlidePause();
                    return true;
                }
                view.previous();
                return true;
            }
        }
        // Calls the superclass handler directly because onKeyDown in this class delegates here.
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Adds the current position to lastFiles first, so the saved "lastfiles" string includes it,
     * then writes the arrow index and all settings. Failures are ignored so lifecycle callbacks
     * never throw from here.
     */
    void saveState() {
        try {
            pushLastInfo();
            SharedPreferences.Editor edit=getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
            edit.putInt("iarrow",arrowIndex);
            edit.putInt("tarrow",arrowIndex);
            edit.putString("lastfiles",MainActivity.lastFiles);
            MainActivity.writeSettings(edit);
            edit.apply();
        } catch(Exception e) {
            ;
        }
    }

    /**
     * lastSortD1 is the idle limit in minutes and 0 disables it: with 5 the viewer times out after
     * 300000 ms. A lastTime of 0 also disables it.
     */
    static boolean isTimedOut(long lastTime) {
        return MainActivity.lastSortD1>0 &&
                lastTime>0 && SystemClock.uptimeMillis()-lastTime>MainActivity.lastSortD1*1000*60;
    }

    /**
     * Splits at the last separator: "/a/b/c.jpg" gives "/a/b" and "c.jpg" and returns true. With
     * no separator both slots get the whole path and it returns false, which makes openIntent skip
     * that record.
     */
    static boolean splitPath(String path,String[] dest) {
        int idx=path.lastIndexOf(File.separatorChar);
        if(idx<0) {
            dest[0]=path;
            dest[1]=path;
            return false;
        }
        dest[0]=path.substring(0,idx);
        dest[1]=path.substring(idx+1,path.length());
        return true;
    }

    /**
     * Rejects a record only when its first field has a document extension and its last field has a
     * text extension; any other record is accepted.
     */
    static boolean isSupportedEntry(String[] elems) {
        return !AppUtils.isDocumentExt(AppUtils.getFileExtensionLower(elems[0])) ||
                !AppUtils.isTextExt(AppUtils.getFileExtensionLower(elems[elems.length-1]));
    }

    /**
     * Offers new paging controls for way, then applies it through changeWay. Ways ±2 and ±4 are
     * the reversed group. There, one choice sets reversed controls (tap mode 4, arrowType bit
     * 0x100, drag 3), the other restores the normal ones, and dismissal keeps the current
     * controls; every path still changes the way. Other ways offer only the normal controls or
     * keeping them.
     */
    private void showDirectionDialog(final int way) {
        if(way==2 || way==4 || way==-4 || way==-2) {
            // Span offsets are the string lengths taken before each label is appended, so each
            // highlight starts right after its label.
            String s2=getString(R.string.changedirection1)+"\n\n  ";
            int start=s2.length();
            String s3=s2+getString(R.string.onetap);
            int tapStart=s3.length();
            String s4=s3+"("+getString(R.string.bothside3)+")\n  "+getString(R.string.arrow);
            int arrowStart=s4.length();
            String s5=s4+"("+getString(R.string.arrowreverse)+")\n  "+getString(R.string.drag);
            int dragStart=s5.length();
            String text=s5+"("+getString(R.string.dragerightleft)+")";
            SpannableStringBuilder ssb=new SpannableStringBuilder(text);
            int color=AppUtils.getAccentColor();
            // Each highlight ends at the next newline after its start; the last runs to the end of
            // the text. The size span covers everything after the intro.
            ssb.setSpan(new ForegroundColorSpan(color),tapStart,text.indexOf('\n',tapStart+1),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(color),arrowStart,text.indexOf('\n',arrowStart+1),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(color),dragStart,text.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new RelativeSizeSpan(0.9F),start,text.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ConfirmDialog dialog=new ConfirmDialog(this,getString(R.string.changedirection),ssb,getString(R.string.lefthand),
                    getString(R.string.righthand),getString(R.string.keepcurrent),false,true) {
                @Override
                public void onDismissed() {
                    ImageViewActivity.this.changeWay(way);
                }
                @Override
                public void onYes() {
                    MainActivity.leftRight3=4;
                    MainActivity.arrowType|=0x100;
                    MainActivity.imageOneWay=3;
                    ImageViewActivity.this.changeWay(way);
                }
                @Override
                public void onDetail() {
                    MainActivity.leftRight3=1;
                    MainActivity.arrowType&=~0xff00;
                    MainActivity.imageOneWay=0;
                    ImageViewActivity.this.changeWay(way);
                }
            };
            dialog.expandDetail();
            dialog.showDialog();
        } else {
            // The same layout without indentation or size reduction; getCurrentPath resets to the
            // normal controls before changing the way, getUri changes only the way.
            String s2=getString(R.string.changedirection2)+"\n\n"+getString(R.string.onetap);
            int tapStart=s2.length();
            String s3=s2+"("+getString(R.string.bothside)+")\n"+getString(R.string.arrow);
            int arrowStart=s3.length();
            String s4=s3+"("+getString(R.string.arrownormal)+")\n"+getString(R.string.drag);
            int dragStart=s4.length();
            String text=s4+"("+getString(R.string.drageleftright)+")";
            SpannableStringBuilder ssb=new SpannableStringBuilder(text);
            int color=AppUtils.getAccentColor();
            ssb.setSpan(new ForegroundColorSpan(color),tapStart,text.indexOf('\n',tapStart+1),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(color),arrowStart,text.indexOf('\n',arrowStart+1),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(color),dragStart,text.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ShowAgainDialog cm=new ShowAgainDialog(this,getString(R.string.changedirection),ssb,getString(R.string.righthand),
                    getString(R.string.keepcurrent)) {
                @Override
                public void getUri() {
                    ImageViewActivity.this.changeWay(way);
                }
                @Override
                public void getCurrentPath() {
                    MainActivity.leftRight3=1;
                    MainActivity.arrowType&=~0xff00;
                    MainActivity.imageOneWay=0;
                    ImageViewActivity.this.changeWay(way);
                }
            };
            cm.markDestructive();
            cm.getIndex();
        }
    }

    /**
     * Always starts from the mode the view currently shows.
     */
    private void changeWay(int way) {
        applyRotation(view.viewMode,way);
    }

    /**
     * Computes the paging controls that suit way (reversed for ±2 and ±4) and applies them
     * together with the way. A guide appears first only while shownGuides bit 0x4000000 is clear
     * and at least one control would change; otherwise everything applies at once.
     */
    private void confirmWay(final int way) {
        boolean reverse=way==2 || way==4 || way==-4 || way==-2;
        final int nav;
        final int tap;
        final int drag;
        if(reverse) {
            nav=MainActivity.arrowType|0x100;
            tap=4;
            drag=3;
        } else {
            // Clearing bits 8-15 of arrowType removes the reversed-arrow setting while keeping the
            // arrow style in the low byte.
            nav=MainActivity.arrowType&~0xff00;
            tap=1;
            drag=0;
        }
        if((MainActivity.shownGuides & 0x4000000)==0
                && (tap!=MainActivity.leftRight3 || nav!=MainActivity.arrowType || drag!=MainActivity.imageOneWay)) {
            CharSequence intro=ActivityBinder.fromHtml(getString(R.string.paging4));
            String s2="\n\n  "+getString(R.string.onetap);
            StringBuilder builder=new StringBuilder();
            int dragRes;
            if(reverse) {
                String s3=s2+"("+getString(R.string.bothside3)+")\n  "+getString(R.string.arrow);
                builder.append(s3+"("+getString(R.string.arrowreverse)+")\n  "+getString(R.string.drag));
                builder.append("(");
                dragRes=R.string.dragerightleft;
            } else {
                String s3=s2+"("+getString(R.string.bothside)+")\n  "+getString(R.string.arrow);
                builder.append(s3+"("+getString(R.string.arrownormal)+")\n  "+getString(R.string.drag));
                builder.append("(");
                dragRes=R.string.drageleftright;
            }
            String text=builder.append(getString(dragRes)).append(")").toString();
            SpannableStringBuilder ssb=new SpannableStringBuilder(text);
            ssb.setSpan(new RelativeSizeSpan(0.9F),0,text.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ShowAgainDialog cm=new ShowAgainDialog(this,getString(R.string.info),ssb.insert(0,intro),getString(R.string.ook),false,
                    true,true,getString(R.string.keepcurrent),false) {
                @Override
                public void getCurrentPath() {
                    // Leaving the checkbox unchecked sets the guide bit and saves it, so the guide
                    // is not shown again.
                    if(!isChecked()) {
                        MainActivity.shownGuides|=0x4000000;
                        MainActivity.saveSettings(ImageViewActivity.this);
                    }
                    MainActivity.leftRight3=tap;
                    MainActivity.arrowType=nav;
                    MainActivity.imageOneWay=drag;
                    ImageViewActivity.this.changeWay(way);
                }
                @Override
                public void getUri() {
                    if(!isChecked()) {
                        MainActivity.shownGuides|=0x4000000;
                        MainActivity.saveSettings(ImageViewActivity.this);
                    }
                    // The negative choice keeps the controls but still changes the way. It also
                    // switches page-order handling from the 0x400 and 0x800 modes to 0x1000, so
                    // later page-order picks apply directly without dialogs.
                    if(noClicked) {
                        MainActivity.fileOpt=MainActivity.fileOpt & ~0x400 & ~0x800;
                        MainActivity.fileOpt|=0x1000;
                        ImageViewActivity.this.changeWay(way);
                    }
                }
            };
            cm.markDestructive();
            cm.getIndex();
        } else {
            MainActivity.leftRight3=tap;
            MainActivity.arrowType=nav;
            MainActivity.imageOneWay=drag;
            changeWay(way);
        }
    }

    private void saveWay(int way) {
        applyWay(way,getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit());
    }

    /**
     * Settings load before the theme and layout because both read them. Launch flags come from the
     * intent extras. The viewer counts as unlocked when the "unlocked" extra is set or no password
     * exists. The last state is loaded only when launched neither from MainActivity nor from the
     * launcher. Everything runs inside a catch that mails the stack trace instead of crashing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            instance=this;
            MainActivity.setUsbPath(this);
            SharedPreferences sp=getSharedPreferences("guelga-pref", MODE_PRIVATE);
            MainActivity.initScreenSize(this);
            MainActivity.loadSettings(sp);
            AppUtils.applyTheme(this,false);

            Intent intent=getIntent();
            setContentView(R.layout.imageactivity);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            fromMain=intent.getBooleanExtra("fromMain",false);
            fromLauncher = intent.getBooleanExtra("fromlauncher",false);
            nextMode=intent.getBooleanExtra("next",false);
            MainActivity.pendingFlagK = false;
            ImageViewView.autoNextMode=intent.getIntExtra("autonext",0);
            autoNext=ImageViewView.autoNextMode ==4;
            if(intent.getBooleanExtra("unlocked",false))
                unlocked=true;
            else
                unlocked = MainActivity.lockPassword == null;
            if(!fromMain && !fromLauncher) {
                MainActivity.loadLastState(sp, false, this);
            }

            decorView=getWindow().getDecorView();
            // Full-screen mode 2 on API 19+ re-hides the navigation bar with sticky immersive
            // flags whenever the system shows it again.
            if(MainActivity.fullScreen>0) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                        .FLAG_FULLSCREEN);
                if(MainActivity.fullScreen==2 && Build.VERSION.SDK_INT>18) {
                    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if((visibility& View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0)
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    });
                }
            }

            arrowIndex=sp.getInt("iarrow",-1);

            headView=findViewById(R.id.ihead);
            dummyKeyboardView=findViewById(R.id.dummy4keyboard);
            // Adds 12 dp horizontal padding to the header when hasBrightnessIssue reports true.
            if(AppUtils.hasBrightnessIssue()) {
                headView.setPadding(AppUtils.dpToPx(this,12.0F),headView.getPaddingTop(),
                        AppUtils.dpToPx(this,12.0F),headView.getPaddingBottom());
            }
            timeText =(TextView)findViewById(R.id.itime);
            pageText =(TextView)findViewById(R.id.ipage);
            fileText =(TextView)findViewById(R.id.ifile);
            batteryIcon=(ImageView)findViewById(R.id.ibattery);
            // Needs headView and the three text views found above, so it must stay after those
            // lookups.
            updatePageIndicator();

            view=(ImageViewView)findViewById(R.id.curlview);
            buttons=findViewById(R.id.buttons);
            prevButton =(ImageButton)buttons.findViewById(R.id.prevb2);
            // A nonzero arrowType bits 8-15 swaps what the arrow buttons do. A click always
            // refreshes the fade and idle timers but does nothing while the view is loading.
            prevButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View originalView)
                {
                    lastUserTime=SystemClock.uptimeMillis();
                    if(originalView == prevButton) {
                        setButtonsVisible(true);
                        if(view.isLoading())
                            return;
                        if(((MainActivity.arrowType >>8)&0xff)==0)
                            view.previous();
                        else
                            view.next();
                    }
                }
            });
            nextButton =(ImageButton)buttons.findViewById(R.id.nextb2);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View originalView) {
                    lastUserTime=SystemClock.uptimeMillis();
                    if(originalView == nextButton) {
                        setButtonsVisible(true);
                        if(view.isLoading())
                            return;
                        if(((MainActivity.arrowType >>8)&0xff)==0)
                            view.next();
                        else
                            view.previous();
                    }
                }
            });

            menuButton=(ImageButton)findViewById(R.id.menub);
            menuButton2=(ImageButton)findViewById(R.id.menub2);
            helpButtons=findViewById(R.id.helpbtns);
            helpButton1=(Button)helpButtons.findViewById(R.id.helpbtns1);
            helpButton2=(Button)helpButtons.findViewById(R.id.helpbtns2);
            adBox=(ViewGroup)findViewById(R.id.adbox);
            // The ad container is shown only when adFreeLevel is 0 or less; startAd fills it later
            // on focus.
            if(MainActivity.adFreeLevel <=0)
                adBox.setVisibility(View.VISIBLE);

            OpenState openState;
            // The launcher passes its state through a static field, which is cleared at once so a
            // later launch cannot reuse it; a missing state finishes the activity.
            if(fromLauncher) {
                openState = ImageViewLauncher.openState;
                ImageViewLauncher.openState=null;
                if(openState==null) {
                    finish();
                    return;
                }
            }
            else {
                // On null, openIntent has already finished the activity when it reported an error;
                // returning leaves the view unopened.
                openState=openIntent(this,intent,true,intent.getBooleanExtra("match-exact",false));
                if(openState==null)
                {
                    Toast.makeText(this, R.string.nofile,Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // "destroy-temp" is written by onSaveInstanceState, so it is only present when the
            // activity is recreated. In that case, or when nextAlgorithm bits 8-23 are set, next
            // and slideshow launches keep the restored position. Otherwise they start at index 0
            // with the first part of the side mode.
            boolean hasTempBitmap=savedInstanceState!=null && savedInstanceState.getLong("destroy-temp",0)>0;
            if(!hasTempBitmap && (MainActivity.nextAlgorithm & 0xffff00)==0) {
                if(nextMode || autoNext) {
                    openState.exactMatch = true;
                    openState.index.index = 0;
                    openState.index.part = 0;
                    openState.part = ImageViewView.firstPart(openState.sideMode);
                }
            }
            reopened=openState.reopen;
            openViewer(openState,hasTempBitmap);
        } catch(Throwable e) {
            AppUtils.sendErrorMail(this,AppUtils.stackTraceToString(e),R.string.errormail_title);
        }
    }

    /**
     * Does nothing unless the arrow bar and all its ancestors are visible. Showing (or moving the
     * arrows) sets full alpha and restarts the fade timer; hiding dims to alpha 64. The background
     * is set again after each alpha change.
     */
    public void setButtonsVisible(boolean visible)
    {
        if(isButtonsShown()==false)
            return;
        Drawable d2;
        if(visible || view.movingArrows) {
            lastTapTime=System.currentTimeMillis();
            buttonsVisible=true;
            if((d2 =prevButton.getBackground())!=null) {
                d2.setAlpha(255);
                prevButton.setBackgroundDrawable(d2);
            }
            if((d2=nextButton.getBackground())!=null) {
                d2.setAlpha(255);
                nextButton.setBackgroundDrawable(d2);
            }
        } else {
            buttonsVisible=false;
            if((d2 =prevButton.getBackground())!=null) {
                d2.setAlpha(64);
                prevButton.setBackgroundDrawable(d2);
            }
            if((d2=nextButton.getBackground())!=null) {
                d2.setAlpha(64);
                nextButton.setBackgroundDrawable(d2);
            }
        }
    }

    /**
     * Posted to the UI thread every 200 ms by the loop started in openViewer. It dims the arrows
     * after 1200 ms without a tap, refreshes the status, advances the slideshow unless view.mode
     * is 7, and finishes the activity once the idle timeout has passed. Setting finishing ends the
     * posting loop.
     */
    final Runnable tick=new Runnable()
    {
        @Override
        public void run() {
            // runs on a timer thread; errors must not close the viewer
            try {
                if (view == null)
                    return;
                if (!view.movingArrows && buttonsVisible) {
                    if (System.currentTimeMillis() - lastTapTime > 1200)
                        setButtonsVisible(false);
                }
                view.updateStatus();
                if (autoNext && view.mode != 7)
                    view.tickSlide();

                if (isTimedOut(lastUserTime)) {
                    Toast.makeText(ImageViewActivity.this, R.string.timerfinish, Toast.LENGTH_SHORT).show();
                    finish();
                    finishing = true;
                }
            }
            catch(Exception ee) {
            }
        }
    };

    /**
     * Sleeps wait ms, then starts the slideshow on the UI thread as soon as the window has focus.
     * While unfocused it polls every 100 ms, at most 30 times, so the extra wait is about 3000 ms.
     * It gives up early once ready, finishing or a stopped slideshow is seen.
     */
    void waitForView(int wait) {
        try {
            Thread.sleep(wait);
        } catch(Exception e) {
            ;
        }
        for(int i=0;i<30;i++) {
            if(ready || finishing || !autoNext)
                break;
            if(!windowFocused) {
                try {
                    Thread.sleep(100);
                } catch(Exception e) {
                    ;
                }
            } else {
                synchronized(view) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.startSlide();
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastUserTime=SystemClock.uptimeMillis();
        return super.onTouchEvent(event);
    }

    /**
     * Opens the source at the chosen page. The history-based choice applies only to a single
     * loaded source that was not forced to its last page, not from the camera folder, not an exact
     * match and not recreated. With a matched record and loadLast (openPopup bit 0x20, or any
     * launcher start), the view opens at the default position and a saved position that differs
     * from it is kept in viewerMode for showLastFileDialog. Example: saved index 7 against default
     * 0 opens at 0 and offers 7.
     */
    void openViewer(OpenState openState,boolean instanceChanged) {
        Intent intent=getIntent();
        boolean forceLast=intent.getBooleanExtra("force-last",false);
        boolean fromDcim=intent.getBooleanExtra("dcim",false);
        boolean loadLast=(MainActivity.openPopup &0x20)!=0;
        if(!loadLast && fromLauncher)
            loadLast=true;
        viewerMode= -1;
        ImageSource ias=openState.source;
        if(ias.getLoadedCount()==1 && !forceLast && !fromDcim && !openState.exactMatch && !instanceChanged) {
            if(openState.reopen && loadLast) {
                // For side modes above 2 a differing part alone also counts as a different
                // position; indexes beyond the source size are never offered.
                if (openState.same && openState.index.index < ias.size() &&
                        (openState.index.index != openState.secondIndex.index ||
                        (openState.sideMode > 2 && openState.part != openState.secondPart))) {
                    viewerMode = openState.index.index;
                    lastPart=openState.part;
                } else if (!openState.same && openState.prevIndex < ias.size() &&
                        (openState.prevIndex != openState.secondIndex.index ||
                        (openState.sideMode > 2 && openState.prevPart != openState.secondPart))) {
                        viewerMode = openState.prevIndex;
                        lastPart=openState.prevPart;
                }
                showPage(ias,openState.sideMode,openState.secondIndex,openState.secondPart);
            } else if((MainActivity.openPopup &0x80)==0) {
                if(openState.prevIndex >=0) {
                    // Part 2 with side mode 2 or less means the joined layout, as in showPage.
                    boolean joined=openState.prevPart==2 && openState.sideMode <=2;
                    ContentPage pp2=new ContentPage();
                    pp2.total=ias.size();
                    pp2.tag=pp2.index= openState.prevIndex;
                    view.open(ias, pp2, openState.sideMode, openState.prevPart, joined);
                }
                else
                    showPage(ias, openState.sideMode, openState.index, openState.part);
            }
            else
                showPage(ias,openState.sideMode,openState.secondIndex,openState.secondPart);
        } else
            showPage(ias, openState.sideMode, openState.index, openState.part);
        if(!fromMain) {
            MainActivity.lastPromptTime=System.currentTimeMillis();
        }
        // A new thread is started on every call, and each one runs until finishing turns true.
        new Thread()
        {
            @Override
            public void run()
            {
                do {
                    runOnUiThread(tick);
                    try {
                        Thread.sleep(200);
                    }
                    catch(InterruptedException ee) {
                    }
                } while (finishing == false);
            }
        }.start();
        // onDestroy unregisters this receiver and ignores the failure raised when openViewer never
        // ran.
        registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Part 2 is only real for side modes above 2; for the others it becomes the join flag with
     * part 0, so part 2 in side mode 1 opens joined at part 0.
     */
    private void showPage(ImageSource source,int sideMode,ContentPage position,int part) {
        boolean join=false;
        if(part==2 && sideMode<=2) {
            join=true;
            part=0;
        }
        view.open(source,position,sideMode,part,join);
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Request 44 is handled only on API 23+: with no result data the file is deleted after
            // a confirmation; with data the returned grant is applied. Both then close the file in
            // the view.
            if (requestCode == 44) {
                if (Build.VERSION.SDK_INT > 22) {
                    final Uri orig=view.source.getUri();
                    if (data == null) {
                        DialogUtils.deleteFiles(Collections.singletonList(new File(orig.getPath())),this,true,new Runnable() {
                            @Override
                            public void run() {
                                view.closeFile(orig,true);
                            }
                        });
                    } else {
                        PathUtils.handleGrantIntent(data,this,orig,new Runnable() {
                            @Override
                            public void run() {
                                view.closeFile(orig,true);
                            }
                        });
                    }
                }
            } else if(requestCode==12)
                view.layoutImage(true);
            else if (requestCode==11) {
                // Request 11 is the menu launched by showMenu; its "action" extra picks the
                // follow-up, and unknown codes do nothing.
                if (data!=null) {
                    int action = data.getIntExtra("action", 0);
                    if (action==1)
                        showFullScreenView();
                    else if (action==2)
                        openCropActivity();
                    else if (action==3)
                        showColorSettings();
                    else if (action==4)
                        showPageOrderMenu();
                    else if(action==9)
                        openBlogLink(this);
                    else if(action==5) {
                        V14MenuActivity.showOrientationDialog(this, new Runnable() {
                            @Override
                            public void run() {
                                if(MainActivity.orientation==ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                else
                                    setRequestedOrientation(MainActivity.orientation);
                            }
                        });
                    } else if(action==10)
                        showMore(null);
                    else if(action==12) {
                        // The slideshow is stopped before its settings dialog opens, so the dialog
                        // changes settings of a stopped show.
                        if(autoNext) {
                            autoNext=false;
                            view.stopSlide();
                        }
                        new ImageSlideshowDialog(this,false,false,R.string.slide_desc,view.getPageLabel()).showDialog();
                    }
                }
            }
            else if(requestCode==100) {
                // Request 100 returns from the lock screen and marks the viewer unlocked, so
                // onResume stops redirecting.
                unlocked=true;
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Copies battery level, scale and status into MainActivity statics, each defaulting to 0 when
     * missing, and sets selectionMode true.
     */
    private BroadcastReceiver batteryReceiver=new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            if(intent!=null) {
                int level=intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                MainActivity.lastSortM=intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                int status=intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                MainActivity.selectionMode =true;
                MainActivity.lastSortL=level;
                MainActivity.lastSortK=status;
            }
        }
    };

    /**
     * A vertical scroll with a negative axis value pages forward; zero or positive values page
     * back. Only pointer-class sources are handled.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if(view!=null && (event.getSource() &InputDevice.SOURCE_CLASS_POINTER)!=0) {
            if(event.getAction()==MotionEvent.ACTION_SCROLL) {
                if(event.getAxisValue(MotionEvent.AXIS_VSCROLL)<0.0f)
                    view.next();
                else
                    view.previous();
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * A null pointer during key handling is mailed as an error report and the key then gets
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        try {
            return handleKey(keyCode,event);
        } catch(NullPointerException ee) {
            AppUtils.sendErrorMail(this,AppUtils.stackTraceToString(ee),R.string.errormail_title);
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * On gaining focus, when the viewer may be shown, the very first focus ever only shows the
     * help image and sets guide bit 1. Later gains place the arrows, restart the ad and run the
     * startup prompt chain once, showing only the first prompt that applies. Losing focus stops
     * the ad.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused=hasFocus;
        if(hasFocus) {
            if(fromMain || unlocked) {
                if(MainActivity.keyboard >0)
                    dummyKeyboardView.requestFocus();
                if((MainActivity.shownGuides &1)==0){
                    showHelpImage();
                    MainActivity.shownGuides |=1;
                    MainActivity.saveSettings(this);
                } else {
                    ImageViewView.layoutArrows((MainActivity.arrowType >>16)&0xff,prevButton,nextButton,buttons,this);
                    startAd();

                    if(view!=null) {
                        ImageSource ias=view.source;
                        if(ias!=null) {
                            // If the view is still loading at the first focus, the flag is set and
                            // the prompt chain is skipped for this file.
                            dialogShown|=view.loading;
                            if(!dialogShown) {
                                ShowAgainDialog cm=null;
                                // An empty but ready source, not from the launcher, offers the
                                // text viewer. Accepting returns the file path with
                                // "force-textviewer" as the result; the other button finishes only
                                // when it was explicitly pressed.
                                if(ias.size()==0 && view.source.isReady() && !fromLauncher) {
                                    dialogShown=true;
                                    cm=new ShowAgainDialog(this,getString(R.string.guide),
                                            getString(R.string.launchastext),getString(R.string.textviewer),
                                            getString(R.string.closefile)) {
                                        @Override
                                        public void getUri() {
                                            if(noClicked)
                                                ImageViewActivity.this.finish();
                                        }
                                        @Override
                                        public void getCurrentPath() {
                                            Intent i=new Intent();
                                            i.putExtra("file",view.source.getUri().getPath());
                                            i.putExtra("force-textviewer",true);
                                            ImageViewActivity.this.setResult(RESULT_OK,i);
                                            ImageViewActivity.this.finish();
                                        }
                                    };
                                    cm.getIndex();
                                }
                                else if(((MainActivity.openPopup &1)>0 && (MainActivity.openPopup &0x10)==0) ||
                                        ((MainActivity.openPopup &0x10)>0 && ModeDialog.isAdDue())) {
                                    dialogShown=true;
                                    showLayoutMenu();
                                }
                                else if(!reopened && !nextMode && (MainActivity.openPopup &2)>0) {
                                    dialogShown=true;
                                    showOrientationDialog();
                                }
                                else if(rewindPending) {
                                    rewindPending=false;
                                    showRewindDialog();
                                }
                                else if(!reopened && !nextMode && (MainActivity.openPopup &4)>0) {
                                    dialogShown=true;
                                    if(view.source.size()>0)
                                        showPageOrderMenu();
                                }
                                else if(viewerMode>=0) {
                                    dialogShown=true;
                                    showLastFileDialog();
                                } else if((MainActivity.shownGuides &0x80)==0 &&
                                        ((view.frame.width*3<view.frame.height) ||
                                                (view.frame.height*3<view.frame.width))) {
                                    dialogShown=true;
                                    MainActivity.shownGuides |=0x80;
                                    MainActivity.saveSettings(this);
                                    cm=new ShowAgainDialog(this,getString(R.string.setminsize_title),
                                            getString(R.string.longimage5),getString(R.string.showsetting),
                                            false,true,false,null,false) {
                                        @Override
                                        public void getCurrentPath() {
                                            Intent intent = new Intent(ImageViewActivity.this, PrefActivity.class);
                                            intent.putExtra("class", "ImageViewActivity");
                                            intent.putExtra("popup", "dorvitra_setminsize");
                                            intent.putExtra("width",decorView.getWidth());
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            ImageViewActivity.this.startActivity(intent);
                                        }
                                    };
                                    cm.getIndex();
                                }
                                else if(MainActivity.showMagnifier && MainActivity.longClickMenu ==1 && Build
                                        .VERSION.SDK_INT >10
                                        && Build.VERSION.SDK_INT <18) {
                                    dialogShown=true;
                                    cm=new ShowAgainDialog(this,getString(R.string.showmag_title),
                                            getString(R.string.warncircle),null,false,false,true,null,false){
                                        @Override
                                        public void getCurrentPath() {
                                            MainActivity.showMagnifier =isChecked();
                                            MainActivity.saveSettings(ImageViewActivity.this);
                                        }
                                    };
                                    cm.getIndex();
                                }
                                else if((MainActivity.shownGuides &0x4000)==0 && (MainActivity.paging &4)!=0) {
                                    dialogShown=true;
                                    MainActivity.shownGuides |=0x4000;
                                    MainActivity.saveSettings(this);
                                    cm=new ShowAgainDialog(this,getString(R.string.selectact2),
                                            getString(R.string.guide_arrow),getString(R.string.showsetting),
                                            getString(R.string.info)) {
                                        @Override
                                        public void getUri() {
                                            if(noClicked) {
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse
                                                        ("https://blog.naver.com/sampleauthor/221053971554"));
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
                                                        .FLAG_ACTIVITY_NO_ANIMATION);
                                                ImageViewActivity.this.startActivity(i);
                                            }
                                        }
                                        @Override
                                        public void getCurrentPath() {
                                            ImageViewView.showArrowSettings(ImageViewActivity.this,view,prevButton,nextButton,buttons);
                                        }
                                    };
                                    cm.getIndex();
                                }
                                else if(MainActivity.showBuyPrompt&& MainActivity.runCount >49 &&
                                        !Locale.KOREA.getCountry().equals(AppUtils.getAppLocale().getCountry())) {
                                    dialogShown=true;
                                    AppUtils.showBuyDialog(this);
                                }
                                else if(!ImageViewActivity.needsRefresh && !MainActivity.pendingFlagK)
                                    dialogShown=MainActivity.pendingFlagK=AppUtils.checkRatingPrompt(this);
                                // Any startup prompt stops the slideshow so it does not page
                                // behind the dialog; the flag is then forced true so the chain
                                // never repeats.
                                if(autoNext && dialogShown) {
                                    autoNext=false;
                                    ImageViewView.autoNextMode=0;
                                    view.stopSlide();
                                }
                                dialogShown=true;
                            }
                            // Checked on every focus gain, not only the first, so menu buttons
                            // refresh after returning from other screens.
                            if(ImageViewActivity.needsRefresh) {
                                ImageViewActivity.needsRefresh=false;
                                view.updateMenuButtons();
                            }
                            if(autoNext) {
                                // the view is also used while the file is being opened
                                synchronized(view) {
                                    if(!ready)
                                        view.startSlide();
                                }
                            }
                        }
                    }
                }
            }
        } else if(adManager!=null) {
            adManager.stop();
        }
    }

    /**
     * While locked, the lock screen is started and nothing else runs. SENSOR orientation is
     * widened to FULL_SENSOR. The screen stays on only while an idle timeout is configured, and
     * the idle clock restarts here. An animated frame paused in onPause is restarted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!fromMain && !unlocked) {
            AppUtils.startLockScreen(this);
            return;
        }
        try {
            if(MainActivity.orientation==ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            else
                setRequestedOrientation(MainActivity.orientation);

            AppUtils.setBrightnessSetting(getWindow(),MainActivity.brightness);
            if(Build.VERSION.SDK_INT>18)
                if(MainActivity.fullScreen==2)
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if(MainActivity.lastSortD1!=0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                lastUserTime=SystemClock.uptimeMillis();
            }
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            refreshState();
            if(view.frame.isAnimated())
            {
                view.frame.start();
                view.frame.recycled=false;
                view.invalidate();
            }
        }
        catch(Exception ee) {
            AppUtils.sendErrorMail(this,AppUtils.stackTraceToString(ee),R.string.errormail_title);
        }
    }

    /**
     * Stops the slideshow, marks the frame recycled so onResume restarts it, saves the position,
     * and ends arrow dragging. Zeroing lastUserTime keeps the idle timeout from firing while
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(autoNext) {
            autoNext=false;
            view.stopSlide();
        }
        view.frame.recycled=true;
        saveState();
        if(view!=null && view.movingArrows)
            view.finishMovingArrows();
        lastUserTime=0;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate reads this timestamp to tell a recreation from a fresh launch.
        outState.putLong("destroy-temp",System.currentTimeMillis());
        MainActivity.persistState(this, false);
    }

    /**
     * The ad view is destroyed only when not opened from MainActivity. State is saved again, the
     * tick loop is stopped through finishing, and the view's resources are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(adManager!=null) {
            if(!fromMain)
                adManager.destroyAdView();
            adManager=null;
        }
        try {
            unregisterReceiver(batteryReceiver);
        } catch(Exception e) {
            ;
        }
        saveState();
        MainActivity.persistState(this, false);
        finishing=true;
        if(view!=null)
            view.release();
        System.gc();
    }

    /**
     * Shown only in portrait; in landscape nothing happens, yet the caller still sets the
     * shown-guide bit.
     */
    void showHelpImage() {
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            View decorView= getWindow().getDecorView();
            Intent intent=new Intent(this,HelpActivity.class);
            if(decorView!=null) {
                intent.putExtra("w",decorView.getWidth());
                intent.putExtra("h",decorView.getHeight());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("src", R.drawable.help_image);
            intent.putExtra("width",this.decorView.getWidth());
            startActivity(intent);
        }
    }

    /**
     * Arrow styles 1 to 3 in the low byte of arrowType have their own images; otherwise
     * invertMode's low byte picks the inverted or plain pair.
     */
    void updateBackgrounds()
    {
        if(view==null)
            return;
        int res;
        int res2;
        if((MainActivity.arrowType &0xff)==1) {
            res=R.drawable.bearfoot;
            res2=R.drawable.bearfoot_r;
        }
        else if((MainActivity.arrowType &0xff)==2) {
            res=R.drawable.clover;
            res2=R.drawable.clover_r;
        }
        else if((MainActivity.arrowType &0xff)==3) {
            res=R.drawable.circle2;
            res2=R.drawable.circle2_r;
        }
        else if((MainActivity.invertMode &0xff)==1) {
            res=R.drawable.prev2;
            res2=R.drawable.next2;
        } else {
            res=R.drawable.prev;
            res2=R.drawable.next;
        }
        prevButton.setBackgroundResource(res);
        nextButton.setBackgroundResource(res2);
    }

    /**
     * With status-bar low byte 0 the header is hidden, with 4 only the time is hidden, from 1 to 3
     * the file name is invisible but keeps its space, and above 4 everything shows.
     */
    void updatePageIndicator()
    {
        int k=MainActivity.statusBar &0xff;
        if(k==0)
            headView.setVisibility(View.GONE);
        else {
            headView.setVisibility(View.VISIBLE);
            if(k==4)
                timeText.setVisibility(View.GONE);
            else {
                timeText.setVisibility(View.VISIBLE);
                if(k<4)
                    fileText.setVisibility(View.INVISIBLE);
                else
                    fileText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Offers the saved position held in viewerMode, titled with the page title and part label. If
     * the checkbox is left unchecked, declining sets openPopup bit 0x80 so later opens start at
     * the default page, while accepting sets 0x40 so later opens jump straight to the saved page;
     * both clear 0x20. Either answer then continues with the orientation or page-order prompt, or
     * the rating prompt.
     */
    void showLastFileDialog() {
        final int index= viewerMode;
        // Cleared before the dialog is built so no other path in the prompt chain offers it again.
        viewerMode= -1;
        ImageSource ias=view.source;
        ContentPage pp=ias.positionAt(index);
        String largeType=ias.getPageTitle(pp);
        if(lastPart!=0) {
            largeType=largeType+"("+ImageViewView.partLabel(lastPart)+")";
        }
        ShowAgainDialog cm=new ShowAgainDialog(this, getString(R.string.lastfile2),
                getString(R.string.showreopen).replace("{0}",largeType),
                getString(R.string.movelast),false,true,!fromLauncher,getString(R.string.noo),false) {
            @Override
            public void getUri() {
                if(!isChecked()) {
                    MainActivity.openPopup=MainActivity.openPopup & ~0x20 & ~0x40 | 0x80;
                    MainActivity.saveSettings(ImageViewActivity.this);
                }
                if(!reopened && !nextMode && (MainActivity.openPopup &2)>0)
                    showOrientationDialog();
                else if(!reopened && !nextMode && (MainActivity.openPopup &4)>0)
                    showPageOrderMenu();
                else if(!MainActivity.pendingFlagK)
                    MainActivity.pendingFlagK=AppUtils.checkRatingPrompt(ImageViewActivity.this);
            }
            @Override
            public void getCurrentPath() {
                if(!isChecked()) {
                    MainActivity.openPopup=MainActivity.openPopup & ~0x20 & ~0x80 | 0x40;
                    MainActivity.saveSettings(ImageViewActivity.this);
                }
                boolean cut=false;
                int splitMode=lastPart;
                // Part 2 in a mode of 2 or less is shown as part 0 followed by a horizontal
                // scroll, matching the join used by showPage.
                if(splitMode==2 && view.viewMode <=2) {
                    cut=true;
                    splitMode=0;
                }
                view.goToPart(index,splitMode);
                if(cut)
                    view.scrollHorizontal(true);
                // A source of content type 100 is cast to FileImageSource and restarts loading
                // from the restored index.
                if(view.source.getContentType()==100)
                    ((FileImageSource)view.source).restartLoading(index);
                if(!reopened && !nextMode && (MainActivity.openPopup &2)>0)
                    showOrientationDialog();
                else if(!reopened && !nextMode && (MainActivity.openPopup &4)>0)
                    showPageOrderMenu();
                else if(!MainActivity.pendingFlagK)
                    MainActivity.pendingFlagK=AppUtils.checkRatingPrompt(ImageViewActivity.this);
            }
        };
        cm.markDestructive();
        cm.getIndex();
    }

    void showRewindDialog() {
        // Offered only with openPopup bit 0x100 and at least two pages; rewinding goes to page 0
        // at the first part of the current division mode.
        if((MainActivity.openPopup &0x100)!=0 && (view==null || view.source.size()>=2)) {
            dialogShown=true;
            ShowAgainDialog c=new ShowAgainDialog(this,getString(R.string.guide),
                    getString(R.string.rewindclosed),
                    getString(R.string.rewindall),false,true,true,null,
                    false) {
                @Override
                public void getUri() {
                    if(noClicked && !isChecked()) {
                        MainActivity.openPopup&=~0x100;
                        MainActivity.saveSettings(ImageViewActivity.this);
                    }
                }
                @Override
                public void getCurrentPath() {
                    if(!isChecked()) {
                        MainActivity.openPopup&=~0x100;
                        MainActivity.saveSettings(ImageViewActivity.this);
                    }
                    view.goToPart(0,ImageViewView.firstPart((byte) MainActivity.division));
                }
            };
            c.getIndex();
        }
    }

    /**
     * Opens one preferences popup keyed by "popup" and sized by the window width; the cache,
     * acceleration, resolution and file-option launchers below work the same way with other keys.
     */
    void openAnimationPrefs() {
        Intent intent=new Intent(this,PrefActivity.class);
        intent.putExtra("class","ImageViewActivity");
        intent.putExtra("popup","dorvitra_ani2");
        intent.putExtra("width",decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    void openCachePrefs() {
        Intent intent=new Intent(this,PrefActivity.class);
        intent.putExtra("class","ImageViewActivity");
        intent.putExtra("popup","dorvitra_cache");
        intent.putExtra("width",decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    void openBlogPage() {
        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse
                ("http://blog.naver.com/sampleauthor/221306968249"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    void openSoftAccPrefs()  {
        Intent intent=new Intent(this,PrefActivity.class);
        intent.putExtra("class","ImageViewActivity");
        intent.putExtra("popup","dorvitra_softacc");
        intent.putExtra("width",decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    void openResolutionPrefs() {
        Intent intent=new Intent(this,PrefActivity.class);
        intent.putExtra("class","ImageViewActivity");
        intent.putExtra("popup","dorvitra_reslvl");
        intent.putExtra("width",decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Shows the arrow bar only when paging bit 4 is set. A loading view drops its saved position
     * and re-places its arrows. Otherwise one pending frame alignment is applied, the right
     * alignment first.
     */
    void refreshState() {
        if(view==null)
            return;
        if(buttons!=null) {
            if((MainActivity.paging &4)!=0) {
                buttons.setVisibility(View.VISIBLE);
                buttonsVisible=true;
            } else {
                buttons.setVisibility(View.GONE);
                buttonsVisible=false;
            }
        }
        if(view.loading) {
            view.clearSavedPosition();
            view.placeArrows(true);
        }
        else if(pendingRightFrame) {
            view.setView(ImageViewView.alignStep);
            pendingRightFrame=false;
        }
        else if(pendingLeftFrame) {
            view.setView(ImageViewView.stayStep);
            pendingLeftFrame=false;
        }
    }

    boolean isButtonsShown() {
        return buttons!=null && buttons.isShown();
    }

    /**
     * The crop screen gets the current mode, page index and part; its result, request 12,
     * relayouts the image.
     */
    void openCropActivity() {
        Intent intent=new Intent(this,CropImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("class","ImageViewActivity");
        intent.putExtra("way", view.viewMode);
        intent.putExtra("pos",view.source.indexOf(view.position));
        intent.putExtra("part", view.part);
        intent.putExtra("width", decorView.getWidth());
        startActivityForResult(intent,12);
    }

    void openFileOptPrefs() {
        Intent intent=new Intent(this,PrefActivity.class);
        intent.putExtra("class","ImageViewActivity");
        intent.putExtra("popup","dorvitra_fileopt2_imagefile");
        intent.putExtra("width",decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Preselects the entry whose value equals the current orientation; with no match sel ends at
     * vals.length. A different choice is applied at once (SENSOR widened to FULL_SENSOR). Both
     * selecting and confirming continue with the page-order, last-position or rating prompt.
     */
    void showOrientationDialog() {
        String [] items=getResources().getStringArray(R.array.orient);
        String[] vals=getResources().getStringArray(R.array.orientValues);
        int sel=0;
        for(;sel<vals.length;sel++) {
            if(vals[sel].equals(String.valueOf(MainActivity.orientation)))
                break;
        }
        final String[] orient=vals;
        final int temp=sel;
        ChoiceDialog dg=new ChoiceDialog(this,getString(R.string.orientation),items,sel) {
            void handleNext() {
                if(!reopened && !nextMode && (MainActivity.openPopup &4)>0)
                    showPageOrderMenu();
                else if(viewerMode>=0)
                    showLastFileDialog();
                else if(!MainActivity.pendingFlagK)
                    MainActivity.pendingFlagK=AppUtils.checkRatingPrompt(ImageViewActivity.this);
            }
            @Override
            public void onConfirm() {
                handleNext();
            }
            @Override
            public void onItemSelected() {
                if(temp!=selectedPosition) {
                    MainActivity.orientation=Integer.parseInt(orient[selectedPosition]);
                    if(MainActivity.orientation==ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                        ImageViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    else
                        ImageViewActivity.this.setRequestedOrientation(MainActivity.orientation);
                }
                handleNext();
            }
        };
        dg.showLink("https://blog.naver.com/sampleauthor/221056570936");
        dg.show();
    }

    /**
     * Any running banner is stopped first. Without ad-free status a banner is obtained and kept
     * hidden; otherwise ads are paused.
     */
    public void startAd()
    {
        if(adManager!=null)
            adManager.stop();
        if(MainActivity.adFreeLevel <=0) {
            adManager = AdBanner.obtain(this,adBox,true);
            adManager.hide();
        }
        else
            AdBanner.pauseFor(this);
    }

    /**
     * Skipped for camera-folder launches and while the view needs a reopen, so those positions
     * never enter the history.
     */
    void pushLastInfo() {
        if(view==null || getIntent().getBooleanExtra("dcim",false) || view.needReopen)
            return;
        String lastInfo=view.getLastInfo();
        if(lastInfo!=null)
            addRecentFile(lastInfo,this);
    }

    /**
     * Puts info at the head of lastFiles and drops older records for the same path, compared
     * without "v2:" or "v3:" prefixes. The counter starts at 1 for the new record, so with a cap
     * of 50 the list keeps the new record plus at most 49 older ones. The record is then marked
     * read.
     */
    static void addRecentFile(String info,Context context) {
        if(info==null)
            return;
        String oldTmp;
        if((oldTmp=MainActivity.lastFiles)==null)
            MainActivity.lastFiles = info;
        else {
            String objClasses=info;
            List<String> parts=TextSplitter.split(oldTmp,'\n',100);
            StringBuilder tmpStr=new StringBuilder(objClasses);
            objClasses = objClasses.split("\t")[0];
            if(objClasses.startsWith("v2:") || objClasses.startsWith("v3:"))
                objClasses = objClasses.substring(3);
            int thread=1;
            for(String str : parts) {
                String clz=str.split("\t")[0];
                if(clz.startsWith("v2:") || clz.startsWith("v3:"))
                    clz = clz.substring(3);
                if(!objClasses.equals(clz) && thread<getMaxPageMerge()) {
                    tmpStr.append('\n').append(str);
                    thread++;
                }
            }
            MainActivity.lastFiles = tmpStr.toString();
        }
        ReadStateManager.markRead(info,context);
    }

    /**
     * 200 records when fileOpt bit 0x10 is set, else 100 on API 23+ and 50 below.
     */
    static int getMaxPageMerge() {
        return (MainActivity.fileOpt & 0x10)!=0 ? 200 :
                Build.VERSION.SDK_INT > 22 ? 100 : 50;
    }

    /**
     * The locale is reapplied on every change. Only while focused is the ad rebuilt after the next
     * layout, the frame reset in portrait and the arrows re-placed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this);
        if(windowFocused) {
            AppUtils.runOnNextLayout(getWindow().getDecorView(), new Runnable() {
                @Override
                public void run() {
                    AdBanner.clearInstance();
                    startAd();
                }
            });
            if(view!=null) {
                if(newConfig.orientation== Configuration.ORIENTATION_PORTRAIT) {
                    view.frameRequest.clear(true);
                    view.frame.reset();
                }
                view.clearSavedPosition();
                view.placeArrows(true);
            }
        }
    }

    /**
     * Returning false keeps the system menu hidden; the hardware menu key opens this viewer's own
     * menu instead.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        lastUserTime=SystemClock.uptimeMillis();
        showMenu(true);
        return false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        return true;
    }
    /**
     * menuButton bits 8-15 equal to 1 or 3 open the full-screen activity in menu mode; other
     * values open the menu activity with the bottom or top layout chosen by h. Both report back
     * with request 11.
     */
    private void showMenu(boolean h) {
        Intent i;
        int flags;
        if((MainActivity.menuButton &0xff00)==0x100 || (MainActivity.menuButton &0xff00)==0x300) {
            i=new Intent(this,FSImageActivity.class);
            i.putExtra("menu",Boolean.TRUE);
            i.putExtra("file",view.source.getUri());
            flags=Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        } else {
            i=new Intent(this,V14MenuActivity.class);
            i.putExtra("layout",h ?
                    R.layout.imagemenu_bottom :
                    R.layout.imagemenu);
            flags=Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        }

        i.setFlags(flags);
        i.putExtra("class","ImageViewActivity");
        i.putExtra("width",decorView.getWidth());
        startActivityForResult(i,11);
    }
    public void showOpt2(View currentView) {
        lastUserTime=SystemClock.uptimeMillis();
        showMenu(true);
    }
    public void showOpt(View currentView) {
        lastUserTime=SystemClock.uptimeMillis();
        showMenu(false);
    }

    public void showMore(View currentView) {
        if(view !=null)
            view.showActionMenu(false);
    }
    static void openBlogLink(final Activity activity) {
        Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse
                ("http://blog.naver.com/sampleauthor/221807471784"));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(i);
    }
    /**
     * API 19+ opens the color setup screen. Older releases get a two-item chooser: border color,
     * set to white or black and saved, or invert.
     */
    void showColorSettings() {
        if(Build.VERSION.SDK_INT>18) {
            Intent intent = new Intent(this, ColorSetupActivity2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("width", decorView.getWidth());
            startActivity(intent);
        } else {
            String[] colorItems= {
                    getString(R.string.invert),
                    getString(R.string.bordercolor)
            };
            ChoiceDialog dialog=new ChoiceDialog(this,getString(R.string.colorsettings),colorItems,0) {
                @Override
                public void onItemSelected() {
                    if(selectedPosition==1) {
                        int index= MainActivity.borderColor ==0xffffffff ? 1 : 0;
                        new ChoiceDialog(ImageViewActivity.this,ImageViewActivity.this.getString(R.string.bordercolor),
                                ImageViewActivity.this.getResources().getStringArray(R.array.bordercolor),index) {
                            @Override
                            public void onItemSelected() {
                                MainActivity.borderColor = selectedPosition == 1 ? 0xffffffff : 0xff000000;
                                view.invalidate();
                                MainActivity.saveSettings(ImageViewActivity.this);
                            }
                        }.show();
                    }
                    else
                        toggleInvert();
                }
            };
            dialog.show();
        }
    }
    /**
     * Flips the low byte of invertMode between 0 and 1; higher bits are dropped. Arrow dragging
     * ends before the color filter is reapplied.
     */
    void toggleInvert() {
        MainActivity.invertMode = ((MainActivity.invertMode &0xff)==0) ? 1:0;
        view.finishMovingArrows();
        view.applyColorFilter();
        view.invalidate();
        MainActivity.saveSettings(this);
    }
    /**
     * Preselects 1 for merge modes, 0 for none, and n+1 for mode n. Choosing index 0 means way 0,
     * index 1 opens the merge submenu, and higher indexes mean way index-1, so index 3 gives way
     * 2. fileOpt picks how the change is applied: 0x800 asks about controls, 0x400 shows the
     * guide, 0x1000 applies directly. With none of these bits set, the choice is ignored.
     */
    void showPageOrderMenu() {
        int temp=0;
        if(view.viewMode <0)
            temp=1;
        else if(view.viewMode >0)
            temp=view.viewMode +1;
        final int t=temp;
        String [] segments=new String[]{
                getString(R.string.pageorder_none),
                getString(R.string.pagemerge),
                getString(R.string.left_right),
                getString(R.string.right_left),
                getString(R.string.left_right_crop),
                getString(R.string.right_left_crop)
        };
        ListChoiceDialog dg=new ListChoiceDialog(this,getString(R.string.pageorder2),segments,t,(MainActivity.fileOpt & 0x200)!=0) {
            @Override
            public void onItemChosen() {
                int opt=MainActivity.fileOpt;
                if((opt & 0x800)!=0) {
                    if (selectedIndex == 0) {
                        showDirectionDialog(0);
                        return;
                    }
                    if (selectedIndex != 1) {
                        showDirectionDialog(selectedIndex - 1);
                        return;
                    }
                }
                else if((opt & 0x400)!=0) {
                    if (selectedIndex == 0) {
                        confirmWay(0);
                        return;
                    }
                    if (selectedIndex != 1) {
                        confirmWay(selectedIndex - 1);
                        return;
                    }
                }
                else {
                    if((opt & 0x1000)==0)
                        return;
                    if (selectedIndex == 0) {
                        changeWay(0);
                        return;
                    }
                    if (selectedIndex != 1) {
                        changeWay(selectedIndex - 1);
                        return;
                    }
                }
                showPageMergeMenu();
            }
        };
        dg.show();
    }
    /**
     * For a current merge mode -k, entry k-1 is preselected. Coming from a non-merge mode, the
     * view switches to -1 and division is saved before the list appears. Choice i means way
     * -(i+1), so the third entry gives -3. The original oldWay is still passed to applyRotation.
     */
    void showPageMergeMenu() {
        final int oldWay=view.viewMode;
        int temp2;
        if(oldWay<0)
            temp2=-oldWay-1;
        else {
            view.viewMode =-1;
            MainActivity.division = (MainActivity.division&0xffffff00)|0xff;
            MainActivity.saveSettings(ImageViewActivity.this);
            temp2=0;
        }
        String [] segments=new String[]{
                getString(R.string.pagemerge_1_23_45),
                getString(R.string.pagemerge_1_32_54),
                getString(R.string.pagemerge_12_34),
                getString(R.string.pagemerge_21_43)
        };
        ListChoiceDialog dg=new ListChoiceDialog(this,getString(R.string.pageorder3),segments,temp2,(MainActivity.fileOpt & 0x200)!=0) {
            @Override
            public void onItemChosen() {
                int temp=-(selectedIndex+1);
                if((MainActivity.fileOpt & 0x800)!=0)
                    showDirectionDialog(temp);
                else {
                    // In guide mode the controls are set without asking: -2 and -4 get the
                    // reversed set, the others the normal set.
                    if((MainActivity.fileOpt & 0x400)!=0) {
                        if(temp==-4 || temp==-2) {
                            MainActivity.leftRight3 =4;
                            MainActivity.arrowType |=0x100;
                            MainActivity.imageOneWay =3;
                        } else {
                            MainActivity.leftRight3 =1;
                            MainActivity.arrowType &=0xffff00ff;
                            MainActivity.imageOneWay =0;
                        }
                    }
                    applyRotation(oldWay,temp);
                }
            }
        };
        dg.show();
    }
    /**
     * The show-again checkbox sets or clears openPopup bit 0x10 whether a preset is chosen or the
     * dialog dismissed, and both continue the prompt chain.
     */
    void showLayoutMenu() {
        new ModeDialog(this) {
            void handleNext() {
                if(!reopened && !nextMode && (MainActivity.openPopup &2)>0)
                    showOrientationDialog();
                else if(!reopened && !nextMode && (MainActivity.openPopup &4)>0)
                    showPageOrderMenu();
                else if(viewerMode>=0)
                    showLastFileDialog();
                else if(!MainActivity.pendingFlagK)
                    MainActivity.pendingFlagK=AppUtils.checkRatingPrompt(ImageViewActivity.this);
            }
            @Override
            public void selectPreset(int phase) {
                super.selectPreset(phase);
                MainActivity.openPopup=isShowAgainChecked() ?
                        MainActivity.openPopup |0x10:
                        MainActivity.openPopup &~0x10;
                MainActivity.saveSettings(ImageViewActivity.this);
                handleNext();
            }
            @Override
            public void onDialogDismissed() {
                MainActivity.openPopup=isShowAgainChecked() ?
                        MainActivity.openPopup |0x10:
                        MainActivity.openPopup &~0x10;
                MainActivity.saveSettings(ImageViewActivity.this);
                handleNext();
            }
        }.showDialog();
    }

    public void showFullScreenView()
    {
        Intent intent=new Intent(this,FSImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("width",decorView.getWidth());
        intent.putExtra("file",view.source.getUri());
        startActivity(intent);
    }

    /**
     * Result of openIntent consumed by openViewer. index and part are the position to open; prev*
     * come from a record for a sibling image; second* hold the defaults computed before history
     * was read; split values are -1 when none was stored. unreadable with a null source means
     * access must be requested.
     */
    static class OpenState {
        boolean pdfFailed;
        boolean unreadable;
        boolean reopen;
        boolean same;
        boolean exactMatch;
        ImageSource source;
        int part;
        int sideMode;
        int prevPart;
        int split;
        int secondPart;
        ContentPage index;
        ContentPage secondIndex;
        int prevIndex=-1;
        int prevSplit=-1;
        int secondSplit=-1;
        /**
         * One-line summary of every field; it requires a non-null source.
         */
        @Override
        public String toString() {
            return source.getClass().getSimpleName()+":same="+same+",reopen="+reopen+",idx="+index+",part="+part+",split="+split+",pIdx="+prevIndex+",pPart="+prevPart+",pSplit="+prevSplit+",sIdx="+secondIndex+",sPart="+secondPart+",sSplit="+secondSplit;
        }
    }
}
