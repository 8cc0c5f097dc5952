/*
 * Shows a text, archive or chapter-based document full screen and drives paging, text-to-speech
 * and a timed slideshow from one activity. onCreate calls initView. initView loads settings, turns
 * the intent into an ArchiveEntrySource and start position through openDocument and createSource,
 * styles TextViewView, and starts a 200 ms polling thread that runs hideControlsTask until
 * finished is set. onWindowFocusChanged then runs a one-time chain of guide dialogs, whose
 * callbacks continue the chain, and afterwards starts TTS or the slideshow timer. State is shared
 * heavily through static fields of MainActivity, TextViewView and TtsOptions. onPause and
 * onDestroy save the bookmark and preferences that initView reads back.
 */
package my.dialog;

import android.content.pm.ActivityInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import neo.maruglobal.R;

@SuppressLint("NewApi")
public class TextViewActivity extends Activity
{
    /**
     * Set to the newest instance in onCreate.
     */
    static TextViewActivity instance;
    /**
     * Display density, read in initView and used to scale the TextPageView defaults.
     */
    static float density;
    TextViewView textView;
    ImageView imageView;
    View imagePanel;
    ImageButton prevButton, nextButton;
    ImageButton ttsButton;   
    ImageButton playButton;
    ImageButton menuButton, menuButton2;
    View keyboardDummy;
    View controlsView, buttons2View;
    View decorView;
    TtsOptions playbackState;    
    /**
     * fromMain and fromLauncher come from intent extras. finished stops the polling thread started
     * in initView. unlocked gates onResume and onWindowFocusChanged behind the lock screen.
     * helpShown switches resumeView to the help buttons and makes isNavHidden true.
     */
    boolean fromMain, fromLauncher, finished, unlocked, helpShown;
    boolean nextFromIntent;
    boolean restoredFromDestroy;
    boolean uiVisibilityChanged;
    /**
     * Measured with SystemClock.uptimeMillis and reset on each key, button or menu interaction;
     * hideControlsTask passes it to ImageViewActivity.isTimedOut.
     */
    long lastInteractionTime;    
    /**
     * Measured with System.currentTimeMillis, unlike lastInteractionTime; hideControlsTask dims
     * the arrows 1200 ms after this time.
     */
    long controlsShownTime;
    /**
     * Uptime of the last volume-key page turn, used for the 400 ms debounce in onKeyDown; -1 while
     * a turn is in progress.
     */
    long lastVolumeKeyTime;
    boolean windowFocused;
    boolean guideShown;
    int controlsAlpha, arrowStyle;
    boolean controlsVisible;
    String pendingText;
    boolean hasSavedPosition;    
    /**
     * slideshowActive becomes true once tickTimer runs with the timer running. autoNextReady
     * enables the slideshow. timerRunning and timerPaused drive tickTimer and toggleTimerPause.
     */
    boolean slideshowActive,  autoNextReady,  timerRunning, timerPaused;
    /**
     * An absolute end time in milliseconds while running, but the remaining milliseconds while
     * paused; toggleTimerPause converts between the two.
     */
    long timerEndTime;
    /**
     * timerPosition is the page startTimer jumps to; timerScale is the reading speed in characters
     * per minute used by resetTimer.
     */
    int timerPosition,  timerScale;
    ProgressBar timerBar;
    Speaker scheduler; 
    boolean epubWarning; 
    /**
     * Together these encode the speech state; handleSlideAction, startSpeech, onPause, the TTS
     * button and the back key move between the combinations.
     */
    boolean ttsPlaying, ttsMode, ttsSetup; 
    AdBanner adManager;
    ViewGroup adContainer;
    boolean isImageFile;
    /**
     * Interruption filter saved by ensureDoNotDisturb before it switches to alarms-only; non-null
     * means the switch was already made in this process.
     */
    static Integer savedInterruptionFilter;
    /**
     * archiveMode comes from the archive extra. rewindPending is set when the start page is
     * negative and makes the dialog chain show the rewind offer.
     */
    boolean archiveMode, rewindPending;     
    
    int savedPage=-1, savedOffset=-1;
    ArrayList<SearchActivity2.SearchResult> searchResults;
    /**
     * Set by an OK result for request 15 and consumed at the next focus gain, which lays the text
     * out again.
     */
    static boolean reloadAfterChange;
	
    // 배터리 상태를 MainActivity에 기록
    private BroadcastReceiver brightnessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
		        // Missing extras default to 0. The scale goes to lastSortM, the level to lastSortL
		        // and the status to lastSortK, and selectionMode is set true on every broadcast.
		        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		        MainActivity.lastSortM = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		        MainActivity.selectionMode = true;
		        MainActivity.lastSortL = level;
		        MainActivity.lastSortK = status;
			}
		}
	};
	
    /**
     * Lets the user pick a screen orientation, then continues the startup dialog chain. The
     * current setting is found by matching MainActivity.orientation against the orientValues
     * strings. The confirm callback and the item callback both continue with the rewind dialog,
     * the charset menu (openPopup bit 8 on a file with no saved position) or a rating prompt, so
     * the chain goes on whichever way the dialog closes.
     */
    private void showOrientationMenu() {
        final String[] items=getResources().getStringArray(R.array.orient);
    	final String[] values=getResources().getStringArray(R.array.orientValues);
    	int si=0;
		for (; si<values.length; si++)
			if (values[si].equals(String.valueOf(MainActivity.orientation)))
				break;
    	final int initialIndex=si;
		ChoiceDialog dialog=new ChoiceDialog(this,
				getString(R.string.orientation),items, si) {			
			@Override
			public void onConfirm() {
				if (rewindPending) {
					rewindPending=false;
					showRewindDialog();
				} else {
					if (!hasSavedPosition && !nextFromIntent && (MainActivity.openPopup&8)>0)
						openCharsetMenu();
					else {
						// pendingFlagK records that a rating prompt was already handled, so it is
						// tried at most once until initView clears the flag.
						if (!MainActivity.pendingFlagK)
							MainActivity.pendingFlagK=AppUtils.checkRatingPrompt(TextViewActivity.this);
					}
				}				
			}
			@Override
			public void onItemSelected() {
				// Only a changed choice is parsed and applied, so picking the current entry again
				// skips a needless orientation request.
				if (initialIndex!=selectedPosition) {
					MainActivity.orientation = Integer.parseInt(values[selectedPosition]);
					applyOrientation();
				}
				if (rewindPending) {
					rewindPending=false;
					showRewindDialog();
				} else {
					if (!hasSavedPosition && !nextFromIntent && (MainActivity.openPopup&8)>0)
						openCharsetMenu();
					else {
						if (!MainActivity.pendingFlagK)
							MainActivity.pendingFlagK=AppUtils.checkRatingPrompt(TextViewActivity.this);
					}
				}
			}
		};
		dialog.showLink("https://help.example/221056570936");
		dialog.show();
	}
    
    /**
     * Turns the intent into an ArchiveEntrySource and the position to open at. A File extra takes
     * priority over the data Uri, which takes priority over EXTRA_STREAM. A source already
     * prepared in MainActivity.pendingAction2 for the same Uri is reused and cleared. The start
     * position comes from the start extra, or else from the matching lastFiles record. Returns
     * null after a no-file toast and finishing the activity, or returns a result with unreadable
     * set and no source when createSource reached the content but rejected it.
     */
    static OpenResult openDocument(final Activity activity, Intent intent, int color, boolean archiveMode) throws IOException
    {        
        final Bundle extra = intent.getExtras();
        String intentMime = intent.getType(); 
        OpenResult result = new OpenResult();
        String charset = null;
        
        File file = null;
        String directStart = null;
        if (extra != null)
        {
            // start has the form [entry<recordSeparator>]x,page[,offset anchor], parsed further
            // below.
            file = (File) extra.get("file");
            directStart = extra.getString("start");            
        }
        Uri uri = null;
        String path = null;
        ArchiveEntrySource records = null;
        if (file == null) {
        	uri = intent.getData();            
            if (uri == null && extra != null) {
            	uri = (Uri)extra.get(Intent.EXTRA_STREAM);
            	if (uri==null) {
	                // With no stream either, a shared text starting with http is handed to a
	                // viewer; either way the activity reports no file and finishes.
	                String url = String.valueOf(extra.get(Intent.EXTRA_TEXT));
	                if (url!=null && url.startsWith("http")) {
	        		    Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        		    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        		    activity.startActivity(newIntent);
	                }			                
	            	
	            	Runnable messager=new Runnable() {	            	
		        		@Override
		        		public void run() {
		        			Toast.makeText(activity, activity.getString(R.string.nofile), Toast.LENGTH_LONG).show();	
		        		}
		            };
		            // The toast is posted through runOnUiThread, so this works from any calling
		            // thread.
		            activity.runOnUiThread(messager);
		            activity.finish();
		            return null;
            	}
			}
            // Any exception while building the source leaves path null.
            try {
            	if (MainActivity.pendingAction2!=null && uri.equals(MainActivity.pendingAction2.getUri())) {
            		records=MainActivity.pendingAction2;
            		MainActivity.pendingAction2=null;
            	} else records=createSource(result, activity,uri, intentMime, color,archiveMode);

            	if (records!=null) {
                    // path is the key compared with column 0 of the lastFiles records below: the
                    // plain path for file Uris, the whole Uri string otherwise.
                    Uri source=records.getUri();
                    if ("file".equals(source.getScheme()))
        				path=source.getPath();
                    else
                    	path = source.toString();
            	} else path = uri.toString();
            } catch (Exception e) {
            	path = null;
            }
        } else {
            // A missing file leaves records null, which ends in the no-file toast.
            if (!file.exists()) {
            	records = null;
            } else {
                path = file.getAbsolutePath();
                // A source prepared in pendingAction2 for this same file is reused and cleared.
                // Otherwise the edit extra forces plain text even for archives or epubs. Archive
                // mode or an archive MIME picks ArchiveReader; an epub extension or MIME picks
                // ChapterReader.
                if (MainActivity.pendingAction2!=null && Uri.fromFile(file).equals(MainActivity.pendingAction2.getUri())) {
            		records=MainActivity.pendingAction2;
            		MainActivity.pendingAction2=null;
            	}
                else if (intent.getBooleanExtra("edit", false)) 
                    records = new TextFileSource(file);                
                else if (archiveMode || AppUtils.isArchiveMime(intentMime)) 
                    records = new ArchiveReader(file, activity);
                else if ("epub".equals(AppUtils.getFileExtensionLower(file.getName())) || AppUtils.isEpubMime(intentMime)) 
                    records = new ChapterReader(file, activity, color);                
                else
                    records = new TextFileSource(file);
            }
        }
        
        if (records != null)
        {            
            // cpos is the page, coffs the offset (-1 meaning none) and anchor an optional target
            // inside the page.
            int cpos=0, coffs=-1;String anchor=null;
            String targetEntry=null;
            if (directStart !=null) {
            	// An entry name before the record separator selects an archive entry; dot > 0
            	// requires that name to be non-empty.
            	int dot = directStart.indexOf(TextPageView.recordSeparator);
    			if (dot > 0) {                                    
                    targetEntry = directStart.substring(0, dot);
                    directStart = directStart.substring(dot + 1);
                }
                
                // Everything up to the first comma is dropped. For example 'x,12,340 ch3' becomes
                // '12,340 ch3', giving page 12, offset 340 and anchor 'ch3'; 'x,12' gives page 12
                // with no offset. With no comma at all, indexOf returns -1 and the whole string is
                // kept.
                dot = directStart.indexOf(',');
                directStart = directStart.substring(dot + 1);
                dot = directStart.indexOf(',');
                if (dot>0) {
                    cpos = Integer.parseInt(directStart.substring(0, dot));                    
                    int spc = directStart.indexOf(' ');                        
                    // The offset and anchor are taken only when a space follows the second comma.
                    if (spc>0 && spc>dot) {
                    	anchor = directStart.substring(spc+1);
                    	coffs = Integer.parseInt(directStart.substring(dot+1, spc));
                    }
                } else
                    cpos = Integer.parseInt(directStart);
            }
            
            // lastFiles holds one record per line, with tab-separated columns: path, page or
            // page:offset, charset, and at index 4 an entry name. Only the first record for this
            // path counts.
            String lastFiles = MainActivity.lastFiles;                
            if (lastFiles != null )
            {
                StringTokenizer st = new StringTokenizer(lastFiles, "\n");
                while (st.hasMoreTokens()) {
                    String[] columns = st.nextToken().split("\t");
                    if (path.equals(columns[0])) { 
                    	// A start extra wins over the saved position, but the saved charset and
                    	// the restored flag still apply.
                    	if (directStart==null) {                        
	                        // For example, a column '5:120' gives page 5 and offset 120, while '5'
	                        // gives page 5 and keeps offset -1.
	                        int cindex = columns[1].indexOf(':');
	                        if (cindex < 0) {
	                            cpos = Integer.parseInt(columns[1]);
	                        }
	                        else {
	                            cpos = Integer.parseInt(columns[1].substring(0, cindex));
	                            coffs = Integer.parseInt(columns[1].substring(cindex + 1));
	                        }
	                        if (columns.length>4) {
		                        targetEntry=columns[4];	                        
	                        }
                    	} 
                            
                        // An empty or '-' charset column means no stored charset, so charset stays
                        // null.
                        if (columns.length>2 && columns[2].length()>0 && !columns[2].equals("-")) 
                            charset = columns[2];
                        result.restored=true;                            
                        break;
                    }
                }
            }            
            
            // If the requested entry is not in the source, the user is told and page and offset
            // reset to 0; the anchor is kept.
            if (targetEntry!=null && !records.containsEntry(targetEntry)) {
            	final String fRequest=targetEntry;
            	activity.runOnUiThread(new Runnable() {					
    				@Override
    				public void run() {
    					Toast.makeText(activity, activity.getString(R.string.fragmentfail).replace("{0}", fRequest), Toast.LENGTH_SHORT).show();
    				}
    			});
    			coffs = 0;
    			cpos = 0;
    		}
            // The stored charset, or null when none was saved, is passed to selectEntry before the
            // source is handed out.
            records.selectEntry(charset);

            result.source = records;
            result.page = cpos;
            result.offset = coffs;
            result.anchor = anchor;
            
            return result;                
        }
        // unreadable with a Uri means the content exists but could not be opened. The caller gets
        // a result with a null source, and the activity is not finished.
        if (result.unreadable && uri!=null)
        	return result;
        
        Runnable messager=new Runnable() {	            	
    		@Override
    		public void run() {
    			Toast.makeText(activity, activity.getString(R.string.nofile), Toast.LENGTH_LONG).show();	
    		}
        };            
        activity.runOnUiThread(messager);
        activity.finish();
        return null;        
    }

    /**
     * Offers a charset choice for the source and lays the text out again when it changes.
     * ChapterReader sources are refused with a warning, and null is returned. Entry 0 is always
     * the automatic option, followed by TextViewView.charsetNames. When getPosition() is 1 the
     * current charset is preselected. Otherwise entry 0 is selected and labelled with the current
     * charset in parentheses, when one is known.
     */
    static ChoiceDialog showCharsetMenu(final Activity activity, final ArchiveEntrySource source) {
    	if (source instanceof ChapterReader) {
    		Toast.makeText(activity, R.string.charsetwarn, Toast.LENGTH_SHORT).show();
    		return null;
   		}
    	final ArrayList<String> newdata=new ArrayList<String>();
    	newdata.addAll(TextViewView.charsetNames);
   		int pos=0;    		
   		if (source.getPosition()==1) {
   			newdata.add(0,activity.getString(R.string.auto2));
   			// indexOf includes the auto entry at index 0, so a charset at index 2 of charsetNames
   			// sits at 3 here; an unknown charset falls back to 0.
   			pos=newdata.indexOf(source.getCharset());
   			if (pos<0) pos=0;
   		} else {    			
   			newdata.add(0,source.getCharset()==null?activity.getString(R.string.auto2):(activity.getString(R.string.auto2)+"("+source.getCharset()+")"));
   			pos=0;
   		}
   	    			
   		String[] commands1=newdata.toArray(new String[newdata.size()]);
		final ChoiceDialog dialog=new ChoiceDialog(activity,
				activity.getString(R.string.charset2),commands1,pos) {			
			@Override
			public void onItemSelected() {
				String oldValue=source.getCharset();
				try {
					// Entry 0, the automatic option, passes null to selectEntry.
					if (selectedPosition==0)
						source.selectEntry(null);
					else source.selectEntry(newdata.get(selectedPosition));
				} catch (IOException e) {
					Toast.makeText(activity, activity.getString(R.string.charseterr), Toast.LENGTH_LONG).show();
					return;
				}
				// The layout is rebuilt only when a previous charset was known and differs from
				// the new one; with no previous charset nothing is reloaded.
				if (oldValue!=null && !oldValue.equals(source.getCharset())) {
					AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
						@Override
						public void onShow(final DialogInterface dialog) {
							// The relayout runs off the UI thread while the waiting dialog is up,
							// and the dialog is dismissed when it finishes;
							// TextRecycleViewActivity uses its position-keeping relayout instead.
							AppUtils.executeAsync(new Runnable() {
								@Override
								public void run() {
									if (activity instanceof TextViewActivity)
										((TextViewActivity)activity).textView.relayout();
									else if (activity instanceof TextRecycleViewActivity)
										((TextRecycleViewActivity)activity).relayoutKeepingPosition();
									AppUtils.dismissSafely(dialog);
								}
							}, activity);
						}
					});
				}
			}
		};						
		dialog.show();
		return dialog;
   	}	
    
    /**
     * Builds a reader for a Uri without consulting lastFiles. File Uris are opened directly when
     * the file exists and is readable. For content Uris it queries the display name and the
     * MediaStore DATA path. A readable DATA path is opened as a file; otherwise the display name
     * and an input stream build a TextFileSource2. With no cursor row, the Uri path itself is
     * treated as a file path. Returns null when nothing could be opened, and exceptions in the
     * content branch are swallowed.
     */
    static ArchiveEntrySource createSource(final OpenResult result, final Activity activity, 
    		Uri uri, final String intentMime, int forceCPG, boolean archiveMode) throws IOException
    {        
        ArchiveEntrySource records=null;
        if (uri.getScheme().equals("file"))
        {
        	File file = new File(uri.getSchemeSpecificPart());    
        	if ((file).exists() && file.canRead()) {
                // In this branch archiveMode or the MIME decides ArchiveReader; the content
                // branches below test the file extension instead of archiveMode.
                if (archiveMode || AppUtils.isArchiveMime(intentMime)) 
                    records = new ArchiveReader(file, activity);
                else if ("epub".equals(AppUtils.getFileExtensionLower(file.getName())) || AppUtils.isEpubMime(intentMime)) 
                    records = new ChapterReader(file, activity, forceCPG);                
                else
                    records = new TextFileSource(file);                	
            }
        } else {
        	try {
        		String[] filePathColumn = {OpenableColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA};
        		Cursor cursor=activity.getContentResolver().query(uri, filePathColumn,null,null,null);
        		if (cursor!=null && cursor.moveToFirst()) {
        			String displayName = null, data=null;
        			int pathIndex=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);        			
        			if (pathIndex>=0) displayName=cursor.getString(pathIndex); 
                	int dataIndex=cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                	if (dataIndex>=0)
                		data=cursor.getString(dataIndex);
                	// The cursor is closed as soon as both columns are read, before any stream is
                	// opened.
                	cursor.close();
                	boolean redirected=false;
                	if (data!=null) {
	                	File fdata=new File(data);
	                	if (fdata.exists() && fdata.canRead()) {
	                		// Reader choice for a real file: an archive extension or MIME first,
	                		// then an epub extension or MIME, else plain text.
	                		records=(AppUtils.isArchiveExt(AppUtils.getFileExtensionLower(fdata.getName())) || AppUtils.isArchiveMime(intentMime))?(new ArchiveReader(fdata, activity)):
	                    		("epub".equals(AppUtils.getFileExtensionLower(fdata.getName()))||AppUtils.isEpubMime(intentMime))?(new ChapterReader(fdata, activity, forceCPG)):(new TextFileSource(fdata));
	                		redirected=true;
	                	}
                	}
                	if (!redirected && displayName!=null) {
	        			// The display name goes through decodeMimeWord before it is used as the
	        			// source name.
	        			displayName=AppUtils.decodeMimeWord(displayName);
	        			InputStream stream = activity.getContentResolver().openInputStream(uri);
	        			// A stream that reports more than 1024 available bytes is closed and
	        			// marked unreadable instead of being wrapped.
	        			if (stream.available()>1024) {
	        				stream.close();
	        				result.unreadable=true;
	        				return null;
	        			}
	                    records=new TextFileSource2(displayName,uri,stream);
	                }		                
        		} else {
        			String scheme=uri.getPath();
        			File file;
        			// For this one provider host, paths start with '/file' and the rest is the
        			// real path, so '/file/books/a.txt' becomes '/books/a.txt'; other hosts use
        			// the Uri path unchanged.
        			if ("com.metago.astro.filecontent".equals(uri.getHost()) && scheme.startsWith("/file")) {
        				file=new File(scheme.substring(5));        				
                	} else {        				
                		file=new File(scheme);
    				}        			
    				// An unreadable path marks the result unreadable, so openDocument returns the
    				// result instead of finishing.
    				if (file.canRead()) {
    					records=(AppUtils.isArchiveExt(AppUtils.getFileExtensionLower(file.getName()))||AppUtils.isArchiveMime(intentMime))?(new ArchiveReader(file, activity)):
    		            	("epub".equals(AppUtils.getFileExtensionLower(file.getName()))||AppUtils.isEpubMime(intentMime))?(new ChapterReader(file, activity, forceCPG)):(new TextFileSource(file));
    				} else {
    					result.unreadable=true;
    					return null;
    				}
        		}
        	} catch (Exception e) {
        		// ignore
        	}
        }                
        return records;
    }

	/**
	 * Carries what openDocument resolved: the source, start page, offset (-1 for none) and anchor.
	 * restored is set when a lastFiles record matched; unreadable is set when content was reached
	 * but not opened.
	 */
	public static class OpenResult {
		boolean unreadable, restored;
		ArchiveEntrySource source;
		int page, offset;
		String anchor;
	}    
	
    /**
     * Opens the help page in a viewer activity; menu action 9 in onActivityResult calls it.
     */
    static void openHelpLink(Activity activity) {    
    	Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/221807475435"));            	            	
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	activity.startActivity(intent);
    }     
  
    /**
     * Opens the text menu as a separate activity under request code 11, and onActivityResult
     * handles the action it returns. Menu styles 0x100 and 0x300 in the second byte of
     * MainActivity.menuButton use FSTextActivity with the menu flag and the current Uri. All other
     * styles use V14MenuActivity with a top or bottom layout.
     */
    private void showTextMenu(boolean bottom) {    	    	
    	Intent intent;
    	int flags;
    	if ((MainActivity.menuButton&0xff00)==0x100 || (MainActivity.menuButton&0xff00)==0x300) {
    		intent = new Intent(this, FSTextActivity.class);
    		intent.putExtra("menu", Boolean.TRUE);
        	intent.putExtra("file", textView.textSource.getUri());
        	flags=Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
    	} else {
    		intent=new Intent(this, V14MenuActivity.class);
    		intent.putExtra("layout", bottom?R.layout.textmenu_bottom:R.layout.textmenu);
    		flags=Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
    	}
		intent.setFlags(flags);
    	intent.putExtra("class", TextViewActivity.class.getSimpleName());        	
    	intent.putExtra("width", decorView.getWidth());
    	startActivityForResult(intent, 11);	
    }    
    
    /**
     * Builds the screen and opens the document. onCreate calls it, and onResume calls it again
     * when resumeView throws a NullPointerException. Settings load before the theme and content
     * view are applied, the document opens before any view is styled, and the receiver is
     * registered last. Any Throwable is reported through sendErrorMail instead of crashing, which
     * can leave later fields unset.
     */
    private void initView() {
    	try {
	    	density=getResources().getDisplayMetrics().density;
	    	final SharedPreferences pref = getSharedPreferences("guelga-pref", MODE_PRIVATE);
	    	MainActivity.initScreenSize(this);	    	
	    	MainActivity.loadSettings(pref);
	    	
	        AppUtils.applyTheme(this,false);
	        
			setContentView(R.layout.textactivity);	
			setVolumeControlStream(AudioManager.STREAM_MUSIC);	    	
	    	String langCode = AppUtils.getAppLocale().getLanguage();
	    	// Korean and English locales use the bundled fonts; all others use system fonts, which
	    	// also changes the default font name read below.
	    	if (langCode.equals(Locale.KOREAN.getLanguage()) || langCode.equals(Locale.ENGLISH.getLanguage()))
	    		TextPageView.systemFonts = false;
	    	else TextPageView.systemFonts = true;
	        
	        Intent intent = getIntent();        
	
	        fromMain = intent.getBooleanExtra("fromMain", false);
	        nextFromIntent = intent.getBooleanExtra("next", false);
	        archiveMode = intent.getBooleanExtra("archive", false);
	        MainActivity.pendingFlagK=false;
	                	        	
	        fromLauncher = intent.getBooleanExtra("fromlauncher", false);
	        
	        // 먼저 다른 view에서 인증이 되었는지 확인.	    	 
	        if (intent.getBooleanExtra("unlocked", false)) unlocked=true; 
	        else unlocked=(MainActivity.lockPassword==null);
	        
	        // Launches that come neither from the main screen nor from the launcher load the last
	        // saved state here.
	        if (!fromMain && !fromLauncher)
	            MainActivity.loadLastState(pref, false, this);
	
	        decorView = getWindow().getDecorView();	        
	        
	        if (MainActivity.fullScreen>0) {
	        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	// In mode 2 on API 19+, immersive sticky mode is reapplied whenever the navigation
	        	// bar reappears (hide-navigation bit 0x2 cleared). uiVisibilityChanged later makes
	        	// onPause reset the view's full height.
	        	if (MainActivity.fullScreen==2 && Build.VERSION.SDK_INT>18 ) {
	        		decorView.setOnSystemUiVisibilityChangeListener
	        	    (new View.OnSystemUiVisibilityChangeListener() {
	        	        @Override
	        	        public void onSystemUiVisibilityChange(int visibility) {
		        	    	if ((visibility & 0x00000002)==0) {
		        	    		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);        	            	
		        	    	}
		        	    	uiVisibilityChanged = true;
	        	        }
	        	    });        		
	        	}
	        }
	
	        int color = pref.getInt("tcolor", 0xffdddddd);
	        String bgColor = pref.getString("bgcolor", "#ff323232");
	
	        // Defaults scale with density. At density 2 the padding is 24 px and the margin 16 px,
	        // and defaultFlags packs 20 into both the low and the high 16 bits.
	        TextPageView.defaultPadding = (int) (12*density);
	        TextPageView.defaultMargin = (int) (8*density);
	        TextPageView.defaultDpi = (int) (40*density);
	        TextPageView.defaultLines = (int) (2*density);
	        TextPageView.defaultColumns = (int) density;
	        TextPageView.defaultFlags = ((int)(10*density))|(((int)(10*density))<<16);
	        
	        int defaultSize = (int) getResources()
	                .getDimension(R.dimen.maru_textview_fontsize);
	        // Screens with screenSize 5 and up get the default font size raised by 2 dp.
	        if (MainActivity.screenSize >= 5)
	        	defaultSize+=2 * density;
	        int size = pref.getInt("tsize", defaultSize);
	        float widthScale = pref.getFloat("twidth", 1.0f);
	        // A stored width scale below 0.5 or above 1.5 is replaced by 1.0.
	        if (widthScale<0.5f || widthScale>1.5f) widthScale=1.0f;        
	        // space is stored as percent above 100, so the default 60 gives a line spacing of 1.6;
	        // savePreferences writes back lineSpace*100-100.
	        int space = pref.getInt("space", 60) + 100;
	        String font = pref.getString("font", TextPageView.systemFonts?"serif":"hui");
	        float lineSpace = space / 100.0f;
	        boolean shadowEnabled = pref.getBoolean("shadow", true), boldEnabled = pref.getBoolean("bold",false),
	            italicEnabled=pref.getBoolean("italic", false);
	        boolean underlineEnabled=pref.getBoolean("underline", false);    
	        int padding=pref.getInt("padding", TextPageView.defaultFlags);
	        // The padding preference packs the left padding in the low 16 bits and the top padding
	        // in the high 16 bits. A zero top becomes two thirds of the left, so a left of 30
	        // gives a top of 20.
	        int paddingLeft=padding&0x0000ffff, paddingTop=(padding>>16)&0x0000ffff;
	        if (paddingTop==0) paddingTop=paddingLeft*2/3;
	        arrowStyle=pref.getInt("tarrow", -1);	 	    		
	    	OpenResult initialState;
	        if (fromLauncher) {
	        	// The launcher hands over an already opened result through a static field. The
	        	// field is cleared so the result is used only once; without one the activity
	        	// finishes.
	        	initialState=TextViewLauncher.loadResult;
	        	TextViewLauncher.loadResult=null;
	        	if (initialState==null) {
	        		finish(); 
	        		return;
	        	}
	        } else {
	    		// When openDocument returns null it has already shown a toast and finished the
	    		// activity, so setup stops here before any view is wired.
	    		initialState = openDocument(this,intent, color, archiveMode);
	            if (initialState == null) {
	            	Toast.makeText(this, R.string.nofile, Toast.LENGTH_SHORT).show();
	            	return;
	            }	            
	        }    
	        hasSavedPosition=initialState.restored;
	        isImageFile=initialState.source instanceof ChapterReader;
	        // The one-time epub guide in onWindowFocusChanged is due only for ChapterReader
	        // sources, and only when neither backupFlags bit 0x100000 nor fileOpt2 bit 0x8000 is
	        // set.
	        epubWarning=isImageFile&&(MainActivity.backupFlags&0x100000)==0 && (MainActivity.fileOpt2&0x8000)==0;
	        	        	              
	        controlsView=findViewById(R.id.buttons);
	        prevButton = (ImageButton) controlsView.findViewById(R.id.prevb);
	        prevButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
					lastInteractionTime = SystemClock.uptimeMillis();
					// Taps are ignored while speech runs with ttsSkipFlag set.
					if (ttsPlaying && textView.ttsSkipFlag)
						return;
	            	if (view == prevButton) {
	            		showControls(true);
	            		textView.turnPage(false);
	            	}
	            }
	        });
	        nextButton = (ImageButton) controlsView.findViewById(R.id.nextb);
	        nextButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
					lastInteractionTime = SystemClock.uptimeMillis();
					if (ttsPlaying && textView.ttsSkipFlag)
						return;
	            	if (view == nextButton) {
	            		showControls(true);
	            		textView.turnPage(true);
	            	}
	            }
	        });
	        	        
	        buttons2View=findViewById(R.id.buttons2);
	        // The play and TTS buttons are wired only above API 20. On older versions playButton
	        // and ttsButton stay null, and onTtsState and restoreTtsUi check the same version
	        // before using them.
	        if (Build.VERSION.SDK_INT>20) {
		        playButton =(ImageButton) buttons2View.findViewById(R.id.play);
				playButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	// Recreates the Speaker callbacks, then asks handleSlideAction to resume
		            	// with action 4.
		            	setupScheduler();
		            	handleSlideAction(4);
		            }
		        });
				
		        ttsButton = (ImageButton) buttons2View.findViewById(R.id.tts);
				ttsButton.setBackgroundResource(R.drawable.tts_setupx);
		        ttsButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		           public void onClick(View view) {		            		            		            	
		            	// With ttsSetup set, the state returns to ttsPlaying and speech is
		            	// stopped, the same transition the back key makes; otherwise the TTS
		            	// options open.
		            	if (ttsSetup) {
		            		ttsPlaying=true;
		            		ttsSetup=false;
		            		textView.stopTts();		        		            		            		
		            	} else textView.showTtsOptions(true, true);
		            }
		        });
	        }
	        menuButton=(ImageButton)findViewById(R.id.menub);
			menuButton2=(ImageButton)findViewById(R.id.menub2);
	    
	        keyboardDummy = findViewById(R.id.dummy4keyboard);
	        if (!fromMain) {
	            MainActivity.lastPromptTime = System.currentTimeMillis();	            
	        }
	
	        // The autonext extra selects the automatic mode: 2 starts speech on focus, and 6
	        // enables the slideshow timer.
	        TextViewView.pageLimit = intent.getIntExtra("autonext", 0);
	        // A fresh open in these modes starts from the beginning, unless the activity is being
	        // recreated or any of bits 8 to 23 of nextAlgorithm is set.
	        if (!restoredFromDestroy && (MainActivity.nextAlgorithm&0xffff00)==0) {
		        if (nextFromIntent || TextViewView.pageLimit==2) {
		        	initialState.page=0;
		        	initialState.offset=0;
		        	initialState.anchor=null;
		        }
	        }
	        if (TextViewView.pageLimit == 2) {
	        	ttsPlaying=true;
	        	ttsSetup=false;
	        	ttsMode=false;
	        } else if (TextViewView.pageLimit == 6) 
	        	autoNextReady=true; 
	
	        textView = (TextViewView) findViewById(R.id.textview);
	        // The source and start page go to the view first; setFileInfo then supplies the offset
	        // and anchor within that page.
	        textView.applyStyle(initialState.source, initialState.page, 
	        	color, bgColor, size, widthScale, lineSpace, font, paddingLeft, paddingTop, boldEnabled, italicEnabled,
	        	shadowEnabled, underlineEnabled, getWindow());
			textView.setFileInfo(initialState.offset, initialState.anchor);
	        // A negative start page means the rewind offer is due in the dialog chain.
	        rewindPending=(initialState.page>=0)?false:true;
	        
	        // 200ms마다 UI 스레드에서 컨트롤 상태를 갱신
			new Thread () {
				@Override
				public void run() {					
					// finished is checked only after each pass, so one more tick can run after
					// onDestroy or a timeout sets it.
					do {
						runOnUiThread(hideControlsTask);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							// ignore
						}					
					} while (!finished);
				}
			}.start();
			
			adContainer=(ViewGroup)findViewById(R.id.adbox);	
			// The ad box is shown only when adMode is 0 or below, the same test startAd uses.
			if (MainActivity.adMode<=0)
				adContainer.setVisibility(View.VISIBLE);			
			reloadAfterChange=false;	    	
	        // Registered last, so an early return above leaves it unregistered; onDestroy wraps
	        // the unregister call in a try for that case.
	        registerReceiver(brightnessReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));    	
    	} catch (final Throwable e) {
    		AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);    		
    	}    	
    }
    
    /**
     * Reapplies the state needed on every resume: orientation, keep-screen-on and brightness,
     * immersive mode and the arrow controls. It uses textView and decorView, so onResume reruns
     * initView when this throws a NullPointerException. While the help screen is up, the text view
     * is hidden instead of updated.
     */
    private void resumeView() {
    	applyOrientation();
		// In TTS mode the screen-on flag is always added (initial is true), and ttsSkipFlag
		// selects the brightness call; otherwise setKeepScreenOn follows the lastSortD1 setting.
		if (ttsPlaying && ttsMode) 
			setKeepScreenOn(!textView.ttsSkipFlag, true);
		else setKeepScreenOn(true,false);
		lastInteractionTime = SystemClock.uptimeMillis();
		if (MainActivity.fullScreen==2 && Build.VERSION.SDK_INT>18 ) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		if (helpShown) {	
			findViewById(R.id.helpbtns).setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
		} else {
			if (textView != null && ttsMode) {
		        textView.lastUpdate = 0;
		        if (Build.VERSION.SDK_INT>23 && isInMultiWindowMode()) textView.invalidate();
			} 			
	        updateControls();
		}
    }   
    
    /**
     * Applies controlsAlpha to both arrow backgrounds; a button without a background is skipped.
     */
    private void applyButtonAlpha() {
    	Drawable button = prevButton.getBackground();
    	if (button != null) {
    		button.setAlpha(controlsAlpha);
    		prevButton.setBackgroundDrawable(button);
    	}
    	button = nextButton.getBackground();
    	if (button != null) {
    		button.setAlpha(controlsAlpha);
    		nextButton.setBackgroundDrawable(button);
    	}
	}

	/**
	 * Picks the arrow drawables from the low byte of MainActivity.arrowType: 1, 2 and 3 select
	 * other pairs, and any other value selects the default prev/next pair. Does nothing before the
	 * view exists.
	 */
	void updateArrowIcons() {
		if (textView==null) return;
    	int arrowIndex=MainActivity.arrowType&0xff, prevResource, nextResource;
    	if (arrowIndex==1) {
    		prevResource=R.drawable.bearfoot; 
			nextResource=R.drawable.bearfoot_r;
        } else if (arrowIndex==2) {
        	prevResource=R.drawable.clover; 
			nextResource=R.drawable.clover_r;
        } else if (arrowIndex==3) {
        	prevResource=R.drawable.circle2; 
			nextResource=R.drawable.circle2_r;
        } else {
        	prevResource=R.drawable.prev; 
			nextResource=R.drawable.next;
    	}
    	
		prevButton.setBackgroundResource(prevResource);
		nextButton.setBackgroundResource(nextResource);
	}

    /**
     * Runs on the UI thread every 200 ms, posted by the polling thread. When the view is not
     * speaking, it dims the arrows 1200 ms after they were last shown (unless arrows are being
     * adjusted) and refreshes the status. It also hides the TTS buttons in skip mode, advances the
     * slideshow timer, and finishes the activity once ImageViewActivity.isTimedOut reports the
     * idle limit passed. Exceptions are swallowed, so one failing tick does not stop the next.
     */
    final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
     	   try {
	    	   if (textView !=null) {
	    		   if (!textView.speaking) {
		               if (!textView.adjustingArrows && controlsVisible && System.currentTimeMillis() - controlsShownTime > 1200 ) {
			               showControls(false);
		               }
	               textView.updateStatus();
	    		   }
		       if (ttsPlaying && textView.ttsSkipFlag && System.currentTimeMillis() - controlsShownTime > 1200)
		    	   buttons2View.setVisibility(View.GONE);
		       
		       if (autoNextReady)
               		tickTimer();
             }
 	   
	           // finished is set together with finish, so the polling thread stops after this
	           // tick.
	           if (ImageViewActivity.isTimedOut(lastInteractionTime)) {
					Toast.makeText(TextViewActivity.this,R.string.timerfinish,Toast.LENGTH_SHORT).show();					
					finish();
					finished = true;
				}
     	   } catch (Exception e) {}
        }
    };

    /**
     * Blocking helper for a background thread. It sleeps for delay ms, then polls every 100 ms, up
     * to 30 times (about 3 s), until the window has focus, and posts startTimer to the UI thread.
     * It gives up early if the slideshow is already active, the activity finished or autoNextReady
     * was cleared. The lock on textView is the same one onWindowFocusChanged takes around its own
     * startTimer call.
     */
    void waitAndStart(int delay) {
    	try {Thread.sleep(delay);} catch (Exception e) {}
    	int count=0;
    	while (count<30 && !slideshowActive && !finished && autoNextReady) {
    		if (!windowFocused) {
    			try {
	    	   		Thread.sleep(100);
	           	} catch (Exception e) {}
    		   		count++;
    	   	} else {
    	   		synchronized(textView) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startTimer();
						}
	    	        });
    	   		}
    	   		break;
    	   	}
    	}
    }
	
    /**
     * The second byte of menuButton decides: 2 or 3 opens the style menu, anything else the touch
     * menu. Nothing happens before textView exists.
     */
    public void showMore(@SuppressWarnings("unused") View v) {
    	if (textView!=null)
    		if (((MainActivity.menuButton>>8) & 0xff)==2 || ((MainActivity.menuButton>>8) & 0xff)==3)
    			textView.showStyleMenu(false);
    		else textView.showTouchMenu(false);
    }
    
    /**
     * Does nothing while the controls view is not on screen. A requested show, or arrow adjustment
     * in progress, gives full opacity and stamps controlsShownTime, so hideControlsTask dims the
     * arrows 1200 ms later. Otherwise the arrows drop to alpha 64 of 255.
     */
    public void showControls(boolean alpha) {
    	if (!isControlsShown()) return;
    	if (alpha || textView.adjustingArrows) {
	    	controlsShownTime = System.currentTimeMillis();
	    	controlsAlpha=255;
	    	controlsVisible=true;
    	} else {
	    	controlsAlpha=64;
	    	controlsVisible=false;
    	}
    	applyButtonAlpha();
    }

    /**
     * The keep-screen-on flag is cleared only when lastSortD1 is 0 and this is not an initial
     * call; initial calls always add it. keep selects setBrightnessSetting over setBrightnessLevel
     * for MainActivity.brightness.
     */
    void setKeepScreenOn(boolean keep, boolean initial) {    	
    	if (MainActivity.lastSortD1==0 && !initial) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
    	if (keep==true) AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
    	else AppUtils.setBrightnessLevel(getWindow(), MainActivity.brightness);
    }

    /**
     * Positions the TTS button row relative to the arrows. The row is hidden when isNavHidden is
     * true, and shown again unless speech runs in skip mode.
     */
    void layoutButtons() {
		if (isNavHidden()) {
			buttons2View.setVisibility(View.GONE);
			return;
		} else if (!ttsPlaying || !textView.ttsSkipFlag) {
			ttsButton.setVisibility(View.VISIBLE);
			buttons2View.setVisibility(View.VISIBLE);
		}

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		int bottomMargin;		
		// For arrow layout 3 (third byte of arrowType) with visible arrows, the row is placed
		// relative to the arrows' bottom margin, and a zero margin returns without changing the
		// layout. Example: text height 1200, margin 100, arrows 150 high, 30 dp = 60 px at density
		// 2. Since 100 < 600, the row sits 100+150+60 = 310 px above the bottom.
		if ((MainActivity.arrowType>>16&0xff)==3 && controlsView.getVisibility()==View.VISIBLE) {
			bottomMargin=((RelativeLayout.LayoutParams) controlsView.getLayoutParams()).bottomMargin;
			if (bottomMargin==0)
				return;
			if (bottomMargin<textView.getHeight()/2) {
				bottomMargin+=controlsView.getHeight()+AppUtils.dpToPx(this,30);
			} else {
				// With the arrows in the upper half, the row goes below prevButton, and the margin
				// shrinks by the TTS button size and 30 dp.
				p.addRule(RelativeLayout.BELOW, prevButton.getId());
				bottomMargin=bottomMargin-getResources().getDimensionPixelSize(R.dimen.maru_tts_button)-AppUtils.dpToPx(this,30);
			}			
		} else bottomMargin=textView.getHeight()/3;
		p.bottomMargin=bottomMargin;
		buttons2View.setLayoutParams(p);
    }

    /**
     * Toggles speech for the caller named by action: 2 is the headset button, 4 the play button, 8
     * Ctrl+N/P and 16 the Speaker. While playing, it stores action in TtsOptions.counter, marks
     * ttsSetup, clears the autonext limit and stops speech; action 1 is refused in skip mode.
     * While not playing, it refuses during scrolling. It resumes only when the stored counter
     * equals action or both fit in the low 24 bits, and then clears the counter.
     */
    void handleSlideAction(int action) {
    	if (ttsPlaying) {
    		if (textView.ttsSkipFlag && action==1)
    			Toast.makeText(this, R.string.needstop, Toast.LENGTH_SHORT).show();
    		else {
    			ttsSetup=true;
    			TtsOptions.counter=action;
    			TextViewView.pageLimit=0;
    			textView.stopTts();
    			setKeepScreenOn(true, false);
    		}
    	} else {
    		if (textView.isScrolling()) {
    			Toast.makeText(this, R.string.needstop2, Toast.LENGTH_SHORT).show();
    			return;
    		}
    		int current=TtsOptions.counter;
    		// Example: a pause from the Speaker stored 16 and the play button sends 4. Both are
    		// below 0x1000000, so speech resumes. A counter of 0x1000000 set by startSpeech only
    		// matches that same action.
    		if (current==action || (current&~0xffffff)==0 && (action&~0xffffff)==0) {
    			if (scheduler!=null)
    				scheduler.restart();
    			textView.startTts();
    			TtsOptions.counter=0;
    		}
    	}
    }

    /**
     * Shows the arrow buttons when pagingMode has any of bits 4, 0x20, 0x100 or 0x800, and hides
     * them otherwise. Bits 0x10, 0x20, 0x40 or 0x2000 also need the scroll step set up. The view's
     * maps are invalidated on every call.
     */
    void updateControls() {
    	if (controlsView!=null && textView!=null) {
    		int mode=MainActivity.pagingMode;
    		if ((mode&4)==0 && (mode&0x20)==0 && (mode&0x100)==0 && (mode&0x800)==0) {
    			controlsVisible=false;
    			controlsView.setVisibility(View.GONE);
    		} else {
    			controlsVisible=true;
    			controlsView.setVisibility(View.VISIBLE);
    		}
    		mode=MainActivity.pagingMode;
    		if ((mode&0x20)!=0 || (mode&0x2000)!=0 || (mode&0x10)!=0 || (mode&0x40)!=0)
    			textView.setupScrollStep();
    		textView.invalidateMaps();
    	}
    }
    
    /**
     * instance is set and the viewer registered before initView runs. A saved bundle with a
     * positive destroy-temp timestamp marks recreation, which keeps the saved position in the
     * autonext modes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	restoredFromDestroy=false;
    	instance=this;
    	MainActivity.registerViewer(this);
    	if (savedInstanceState!=null)
    		restoredFromDestroy=savedInstanceState.getLong("destroy-temp", 0L)>0L;
    	initView();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * Stores a non-zero timestamp that onCreate reads back as restoredFromDestroy, and persists
     * MainActivity state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putLong("destroy-temp", System.currentTimeMillis());
    	MainActivity.persistState(this, false);		
    }
       
    /**
     * Without the unlocked flag, and when not launched from the main screen, the lock screen
     * starts first; request code 100 sets unlocked when it returns. A NullPointerException from
     * resumeView, such as after initView stopped early, triggers a full initView and a second
     * resumeView.
     */
    @Override  
    public void onResume () {
    	super.onResume();
    	if (!fromMain && !unlocked) {   		
    		AppUtils.startLockScreen(this);
    		return;
    	}
    	try {
    		resumeView();
    	} catch (NullPointerException e) {
    		initView();
        	resumeView();
    	}    	
    }
        
    /**
     * Tears down in this order: the ad view (kept when opened from the main screen), the battery
     * receiver, the Speaker, then a forced bookmark and preferences save. finished is set
     * afterwards, which stops the polling thread, and the text view is released last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    	
    	if (adManager!=null) {
    		if (!fromMain) adManager.destroyAdView();
    		adManager=null;
    	}
    	try {
			unregisterReceiver(brightnessReceiver);
		} catch (Exception e) {}
    	if (scheduler!=null) {
			scheduler.stop();
			scheduler.release();
			scheduler=null;
		}
        try {
            saveBookmark(true);						
			savePreferences();						
		} catch (Exception e) {
			AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
        MainActivity.persistState(this, false);               
	    finished = true;
	    if (textView != null)
	    	textView.release();
	    System.gc();
	}
    
    /**
     * Most work after opening runs here, on focus gain, when the window has its size. Losing focus
     * only stops the ad. On gain it handles a pending edit request, the first-run help and a
     * pending relayout after settings changed. Then, only the first time, it runs a chain in
     * priority order in which at most one guide dialog opens. Finally it starts speech or the
     * slideshow timer.
     */
    @Override    
    public void onWindowFocusChanged(boolean hasFocus) {
    	this.windowFocused = hasFocus; 
    	if (!windowFocused) {
    		if (adManager!=null) adManager.stop();
    		return;
    	}
    	
        if (!fromMain && !unlocked) 
    		return;
    	
    	if (MainActivity.keyboard>0)
    		keyboardDummy.requestFocus();

    	// The edit extra is removed, so editing starts only on the first focus gain.
    	if (getIntent().getBooleanExtra("edit", false)) {            
            getIntent().removeExtra("edit");
            textView.editText(true);
            return;
        }
    	
    	// Bit 2 of backupFlags is saved before the help opens, so the help is offered only once.
    	if ((MainActivity.backupFlags&2)==0) {
			MainActivity.backupFlags|=2;
			MainActivity.saveSettings(this);
			showHelp();
			return;
		}
    	
    	ImageViewView.layoutArrows(MainActivity.arrowType>>16&0xff, prevButton, nextButton, controlsView, this);
    	
    	startAd();
    	// After an OK from request 15, the side buttons are updated and the text is laid out again
    	// off the UI thread behind a waiting dialog.
    	if (reloadAfterChange) {
    		reloadAfterChange=false;
    		if (textView==null) return;
    		layoutButtons();
    		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {							
				@Override
				public void onShow(final DialogInterface dialog) {
					textView.updateSideButtons();
					AppUtils.executeAsync(new Runnable() {
						@Override
						public void run() {
							textView.relayout();
							AppUtils.dismissSafely(dialog);
						}
					}, TextViewActivity.this);
				}
			});
			return;
    	}
    	if (textView==null) return;
		layoutButtons();

    	// guideShown becomes true after the first pass below, so the dialog chain runs once per
    	// activity instance; most branches that open a dialog set it at once.
    	guideShown|=helpShown;
    	if (!guideShown) {
    		// An archive whose text layout is empty but that holds other files offers the image
    		// viewer. getUri finishes when noClicked is set; getCurrentPath returns the file path
    		// with force-imageviewer as the result.
    		if ((textView.textLayout==null || textView.textLayout.getLineCount()==0) 
    				&& textView.textSource instanceof ArchiveReader && ((ArchiveReader)textView.textSource).hasOtherFiles()) {
    			guideShown=true;
    			ShowAgainDialog infoDialog = new ShowAgainDialog(TextViewActivity.this,
	            		getString(R.string.guide),
	                    getString(R.string.launchasimage),
	                    getString(R.string.imageviewer),
	                    getString(R.string.closefile)) {
	                        @Override
	                        public void getUri() {
	                        	if (noClicked) {
	                        		finish();
	                        	}
	                        }
	                        @Override
	                        public void getCurrentPath() {                        	
	                        	Intent intent = new Intent();          
	                            intent.putExtra("file", textView.textSource.getUri().getPath());
	                            intent.putExtra("force-imageviewer", true);            
	                            setResult(RESULT_OK, intent);
	                            finish();                           
	                        }
	                    };
    			infoDialog.getIndex();
    		} else if ((MainActivity.openPopup&1)>0 && (MainActivity.openPopup&0x10)==0 
    				|| (MainActivity.openPopup&0x10)>0 && ModeDialog.isAdDue()) {
    			// The mode dialog opens when openPopup bit 1 is set without bit 0x10, or when bit
    			// 0x10 is set and ModeDialog.isAdDue returns true.
    			guideShown=true;
        		showGuideDialog();
	        } else if (!hasSavedPosition && !nextFromIntent && (MainActivity.openPopup&2)>0) {
	        	// The orientation menu, rewind offer and charset menu follow in the same order
	        	// that the orientation and mode dialog callbacks continue with.
	        	guideShown=true;
	        	showOrientationMenu();
	        } else if (rewindPending) {
	    		rewindPending=false;
	    		showRewindDialog();
	        } else if (!hasSavedPosition && !nextFromIntent && (MainActivity.openPopup&8)>0) {
	            guideShown = true;	        	
	            openCharsetMenu();
	        } else if ((MainActivity.backupFlags&0x4000)==0 && ( 
					   (MainActivity.pagingMode & 4) != 0
					|| (MainActivity.pagingMode & 0x20) != 0
					|| (MainActivity.pagingMode & 0x800) != 0
					|| (MainActivity.pagingMode & 0x100) != 0)) {			            	
				// The arrow guide appears once for modes with on-screen arrows; backupFlags bit
				// 0x4000 is saved before it opens.
				guideShown = true;
				MainActivity.backupFlags |= 0x4000;
				MainActivity.saveSettings(this);
				ShowAgainDialog infoDialog = new ShowAgainDialog(TextViewActivity.this,	                
	                    getString(R.string.selectact2) ,
	                	getString(R.string.guide_arrow),                              
		                getString(R.string.showsetting),
		                getString(R.string.info)) {
	                        @Override
	                        public void getUri() {
	                        	if (noClicked) {
	                        		Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/221053971554"));
	                    		    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                    		    startActivity(newIntent);	
	                        	}
	                        }
	                        @Override
	                        public void getCurrentPath() {		                        
	                        	ImageViewView.showArrowSettings(TextViewActivity.this, textView, prevButton, nextButton, controlsView);
	                        }
				};                    
				infoDialog.getIndex();

		    } else if ( (MainActivity.openPopup&8)==0 && (MainActivity.guideFlags&1)==0 && textView.textSource.getPosition()==-1 ) {            	
            	// A source whose getPosition returns -1 gets a one-time charset guide, unless the
            	// charset menu is already set to open. guideFlags bit 1 is saved first, and again
            	// in the callbacks only when the box is unchecked.
            	guideShown=true;
            	MainActivity.guideFlags|=1;
            	MainActivity.saveSettings(this);
            	ShowAgainDialog infoDialog = new ShowAgainDialog(TextViewActivity.this,
	            		getString(R.string.charset),
		                   	getString(R.string.charsetfail).replace("{0}",AppUtils.getCharsetForLocale()),
		                    getString(R.string.showsetting), false, true, false, null, false) {
		                        @Override
		                        public void getUri() {
		                        	if (!isChecked()) {
		                        		MainActivity.guideFlags|=1;
		                            	MainActivity.saveSettings(TextViewActivity.this);	
		                        	}
		                        }
		                        @Override
		                        public void getCurrentPath() {	
		                        	if (!isChecked()) {
		                        		MainActivity.guideFlags|=1;
		                            	MainActivity.saveSettings(TextViewActivity.this);	
		                        	}
		                        	openCharsetMenu();
		                        }
		                    };
		        	infoDialog.getIndex();
            } else if (!epubWarning) {
            	// On API 29+ after more than 10 runs, modes with bits 0x10, 0x20, 0x40 or 0x2000
            	// get a one-time animation guide, recorded in guideFlags bit 2.
            	if (Build.VERSION.SDK_INT>28 && MainActivity.runCount>10 
						&& (MainActivity.guideFlags & 2)==0 
						&& ((MainActivity.pagingMode & 0x10)!=0 
							|| (MainActivity.pagingMode & 0x20)!=0
							|| (MainActivity.pagingMode & 0x40)!=0
							|| (MainActivity.pagingMode & 0x2000)!=0)) {	            		
            		guideShown=true;
            		MainActivity.guideFlags|=2;
                	MainActivity.saveSettings(this);
            		
            		new ShowAgainDialog(this,
                    		getString(R.string.ani),
                           	getString(R.string.curl2guide),
                            getString(R.string.showsetting)) {
                                @Override
                                public void getCurrentPath() {
                                	Intent mIntent = new Intent(TextViewActivity.this, PrefActivity.class);
                                	mIntent.putExtra("popup", "dorvitra_ani");	   
                                	mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		                        	startActivity(mIntent);
                                }
                    	}.getIndex();
            	} else if (MainActivity.showBuyPrompt && MainActivity.runCount>49 && !Locale.KOREA.getCountry().equals(AppUtils.getAppLocale().getCountry())) {
            		// The buy prompt appears after more than 49 runs outside the Korean country
            		// setting; otherwise the rating prompt is tried, and its result also decides
            		// guideShown.
            		guideShown=true;
            		AppUtils.showBuyDialog(this);	            		
            	} else if (!MainActivity.pendingFlagK){
            		guideShown=MainActivity.pendingFlagK=AppUtils.checkRatingPrompt(this);
            	}
            } else {
    			// The epub guide shows once: bit 0x100000 is saved, so epubWarning stays false on
    			// the next open. Below API 20 a plain dialog without the settings button is used.
    			guideShown=true;
            	epubWarning=false;                 
    			MainActivity.backupFlags |= 0x100000;
    			MainActivity.saveSettings(this);
    			
    			ShowAgainDialog infoDialog=Build.VERSION.SDK_INT<20?
    					new ShowAgainDialog(this, getString(R.string.guide), 
                	    		AppUtils.highlightSpanBold(getString(R.string.epubguide)),
                		            	false, false):
    					new ShowAgainDialog(this, getString(R.string.guide), 
                        	    		AppUtils.highlightSpanBold(getString(R.string.epubguide2)),
                        		            getString(R.string.showsetting)) {
	            @Override
	            public void getCurrentPath() {
	            	Intent mIntent = new Intent(TextViewActivity.this, PrefActivity.class);
	        		mIntent.putExtra("popup", "dorvitra_textopt");
	        		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            	startActivity(mIntent);
	            	}
	            };
                infoDialog.getIndex();
            }
    		// Opening any dialog cancels autonext speech and the slideshow, so neither starts
    		// behind a dialog.
    		if (ttsPlaying && guideShown) {
    			ttsPlaying=false;
    			TextViewView.pageLimit=0;
    			TextPageView.shutdownTts();
    		}
    		if (autoNextReady && guideShown) {
    			autoNextReady=false;
    			TextViewView.pageLimit=0;
    			stopTimer();
    		}
    	}
    	guideShown=true;

    	// Speech starts only when the layout is loaded and has lines per page; otherwise, outside
    	// TTS mode, the speech state is cleared and the engine shut down.
    	if (ttsPlaying) {
    		if (textView.loaded && textView.linesPerPage>0 && !ttsMode) {
    			TextToSpeech speech = TextPageView.tts;
    			if (speech != null) {
	        		textView.collectLanguages(speech);        		
	        		textView.beginTts(textView.autoSpeak, null); 
	        		return;
    			}
        	}
    		if (!ttsMode) {
    			ttsPlaying=false;
    			TextViewView.pageLimit=0;
    			TextPageView.shutdownTts();	
    		}
    	} else if (autoNextReady) {    		
    		// The textView lock is shared with waitAndStart, and slideshowActive keeps the timer
    		// from being started twice.
    		synchronized(textView) {
				if (!slideshowActive) 		    			
	    			startTimer();
    		}
    	}
    }

	/**
	 * Shows the mode dialog. Its dismiss and preset callbacks both save the show-again choice as
	 * openPopup bit 0x10, then continue the chain with the orientation menu, rewind offer, charset
	 * menu or rating prompt.
	 */
	void showGuideDialog() {		
		new ModeDialog(this) {
			@Override
			public void onDialogDismissed() {
				MainActivity.openPopup=isShowAgainChecked()?
        				MainActivity.openPopup|0x10:
        			    MainActivity.openPopup&(~0x10);
        		MainActivity.saveSettings(TextViewActivity.this);
        		if (!hasSavedPosition && !nextFromIntent && (MainActivity.openPopup&2)>0)
		        	showOrientationMenu();
        		else if (rewindPending) {
	    			rewindPending=false;
	    			showRewindDialog();
	        	} else if (!hasSavedPosition && !nextFromIntent && (MainActivity.openPopup&8)>0)
        			openCharsetMenu();
        		else if (!MainActivity.pendingFlagK) {
					MainActivity.pendingFlagK=AppUtils.checkRatingPrompt(TextViewActivity.this);
				}
			}			
			@Override
			public void selectPreset(int index) {			
				super.selectPreset(index);
				MainActivity.openPopup=isShowAgainChecked()?
        				MainActivity.openPopup|0x10:
        			    MainActivity.openPopup&(~0x10);
        		MainActivity.saveSettings(TextViewActivity.this);
        		if (!hasSavedPosition && !nextFromIntent && (MainActivity.openPopup&2)>0)
		        	showOrientationMenu();
        		else if (rewindPending) {
	    			rewindPending=false;
	    			showRewindDialog();
	        	} else if (!hasSavedPosition && !nextFromIntent && (MainActivity.openPopup&8)>0)
        			openCharsetMenu();
        		else if (!MainActivity.pendingFlagK) {
					MainActivity.pendingFlagK=AppUtils.checkRatingPrompt(TextViewActivity.this);
				}
			}
		}.showDialog();
	}

	/**
	 * On API 23+, stops and releases any running Speaker, then creates a new one only when
	 * fileOpt2 bit 0x20000 is set, leaving scheduler null otherwise. The two callbacks map to
	 * handleSlideAction(16) and startSpeech(32).
	 */
	void setupScheduler() {
    	if (Build.VERSION.SDK_INT>22) {
    		if (scheduler!=null) {
    			scheduler.stop();
    			scheduler.release();
    			scheduler=null;
    		}
    		
	    	if ((MainActivity.fileOpt2&0x20000)!=0) {
	    		scheduler=new Speaker();
	    		scheduler.start(this,new Runnable() {
					@Override
					public void run() {
						handleSlideAction(16);
					}
				}, new Runnable() {
					@Override
					public void run() {
						startSpeech(32);
					}
				});
	    	}
    	}
    }
	
	/**
	 * Opens the charset menu for the view's current source.
	 */
	void openCharsetMenu() {
		showCharsetMenu(this, textView.getTextInterface());
	}	

	/**
	 * Offers to jump back to the start when openPopup bit 0x100 is set and the text has at least
	 * two pages, or when the view does not exist yet. Leaving the box unchecked clears the bit for
	 * later opens. Accepting opens the third tab-separated column of the first listed entry, so
	 * 'a\tb\tc' opens 'c', or page 0 when there are no entries.
	 */
	void showRewindDialog() {
    	if ((MainActivity.openPopup&0x100)!=0) {
    		if (textView==null || textView.pageCount>=2) {
		    	guideShown=true;
				new ShowAgainDialog(this,
		        		getString(R.string.guide),
		               	getString(R.string.rewindclosed),
		                getString(R.string.rewindall),
		                false, true, true, null, false) {
		                    @Override
		                    public void getUri() {
		                    	if (noClicked && !isChecked()) {
		                            MainActivity.openPopup&=~0x100;
		                            MainActivity.saveSettings(TextViewActivity.this);	
		                    	}
		                    }
		                    @Override
		                    public void getCurrentPath() {	
		                    	if (!isChecked()) {
		                        	MainActivity.openPopup&=~0x100;
		                        	MainActivity.saveSettings(TextViewActivity.this);	
		                    	}
		                    	List<String> records = textView.textSource.listEntries();
		        	    		if (records!=null && records.size()>0) {
		        	    			textView.openEntry(records.get(0).split("\t")[2]);
		        	    		} else
		        	    			textView.setView(0);
		                    }
		        }.getIndex();
    		}
    	}
	}
	
	/**
	 * Opens the help overlay only in portrait, passing the decor size; NO_HISTORY keeps it off the
	 * back stack.
	 */
	void showHelp() {		
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
        	Intent mIntent = new Intent(this,HelpActivity.class);
        	mIntent.putExtra("w", decorView.getWidth());
        	mIntent.putExtra("h", decorView.getHeight());
        	mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	mIntent.putExtra("src", R.drawable.help_text);
        	mIntent.putExtra("width", decorView.getWidth());
        	startActivity(mIntent);
        }
	}    
	
	/**
	 * SENSOR is widened to FULL_SENSOR so all four rotations are allowed; other values pass
	 * through unchanged.
	 */
	void applyOrientation() {    	
		int orientation=MainActivity.orientation;
        setRequestedOrientation(orientation==ActivityInfo.SCREEN_ORIENTATION_SENSOR?ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:orientation);
	}
      
    /**
     * True only when the controls exist and are actually on screen, so a hidden parent also counts
     * as not shown.
     */
    boolean isControlsShown() {
    	return controlsView!=null && controlsView.isShown();
	}	
    
    /**
     * Pausing stores the remaining time in timerEndTime by subtracting now; resuming adds the new
     * now back. Example: a pause 5000 ms before the end stores 5000, and resuming at time R sets
     * the end to R+5000. Resuming also recomputes timerPosition from the first visible line.
     */
    void toggleTimerPause() {
    	if (!timerPaused) {
    		timerRunning=false;
    		timerPaused=true;
    		if ((MainActivity.lastSortP&0xff)>0)
    			Toast.makeText(this, R.string.slide_pause, Toast.LENGTH_SHORT).show();
    		timerEndTime-=System.currentTimeMillis();
    	} else {
    		timerEndTime+=System.currentTimeMillis();
    		timerPosition=textView.firstLine/textView.linesPerPage;
    		timerRunning=true;
    		timerPaused=false;
    	}
    }
    
    /**
     * Counts the visible text for the slideshow timer. Characters above '/' count fully. Space,
     * control characters and punctuation up to '/' count as spaces, as does each blank line, and
     * spaces count a quarter each. Null lines are skipped. Example: 'ab c.' gives 3 letters and 2
     * others, so 3 + 2/4 = 3.
     */
    int countDisplayedChars() {
    	int total=0, space=0, lineEnd=textView.getLastLine();
    	for (int i=textView.firstLine; i<=lineEnd; i++) {
    		String line=textView.textLayout.getLine(i);
			if (line==null)
				continue;
			if (line.trim().length()==0) {
				space++;
				continue;
			}
			for (char c:line.toCharArray()) {
				if (c>'/') total++;
				else space++;
			}
		}
    	return total+space/4;
    }
    
    /**
     * Sets the time for the current page. The duration in seconds is the larger of 2 and
     * chars*60/timerScale, or just 2 when the source count is 1. With timerScale 200 and 500
     * characters that is 150 s. The bar counts in tenths of a second, so its max is 1500, and
     * tickTimer sets remaining/100.
     */
    void resetTimer() {
    	if (timerBar==null)
    		return;
    	timerBar.setVisibility(View.VISIBLE);
    	timerRunning=true;
    	timerPaused=false;
    	int duration=2;
    	if (textView.textSource.getCount()!=1)
    		duration=Math.max(2, countDisplayedChars()*60/timerScale);
    	timerEndTime=System.currentTimeMillis()+duration*1000L;		
		timerBar.setMax(duration*10);
		timerBar.setProgress(duration*10);
    }

    /**
     * timerScale is the second byte of lastSortO times 20 characters per minute, so 10 gives 200.
     * The view then moves to timerPosition.
     */
    void startTimer() {
		if (timerBar == null)
			timerBar=(ProgressBar)findViewById(R.id.timer);
		timerBar.setVisibility(View.VISIBLE);
		timerScale = ((MainActivity.lastSortO>>8)&0xff)*20;
		if ((MainActivity.lastSortP&0xff)>0) 
			Toast.makeText(this, R.string.slide_start, Toast.LENGTH_SHORT).show();
		textView.goToPage(timerPosition, false, true, false);
	}    
     
	/**
	 * Hides the bar and clears both slideshow flags. The stop toast appears only if the slideshow
	 * had actually run and the low byte of lastSortP is non-zero.
	 */
	void stopTimer() {
		if (timerBar!=null) timerBar.setVisibility(View.GONE);
		if (slideshowActive) {
			if ((MainActivity.lastSortP&0xff)>0)
				Toast.makeText(this, R.string.slide_stop, Toast.LENGTH_SHORT).show();
		}
		slideshowActive = false;
		timerRunning=false;
	}
	
    /**
     * Called every 200 ms from hideControlsTask while autoNextReady is set. On expiry it stops the
     * countdown and moves to the next page; on the last page it stops the slideshow and calls
     * onEndReached(true). Otherwise it updates the bar in tenths of a second.
     */
    void tickTimer() {	 
    	if (timerBar==null)
    		return;
    	if (!timerRunning)
    		return;
    	
    	slideshowActive=true;
    	int remaining=(int)(timerEndTime - System.currentTimeMillis());
    	if (remaining <=0) {	    					
    		timerRunning=false;
    		int currentPage=textView.currentPage;
			if (currentPage+1<textView.pageCount)
				textView.setView(currentPage+1);
			else {
				stopTimer();
				textView.onEndReached(true);
			}
    	} else timerBar.setProgress(remaining/100);	   	    
    }    
	
    /**
     * The Speaker's second callback (action 32) pauses playing speech the same way
     * handleSlideAction does, then saves the bookmark, and the preferences when a backup target
     * exists. If a pause from action 32 is already pending, action 0x1000000 replaces the stored
     * counter. After that, only that same action can resume speech in handleSlideAction.
     */
    void startSpeech(int action) {
    	if (ttsPlaying && !ttsSetup) {    	
    		ttsSetup=true;
    		TtsOptions.counter=action;
    		TextViewView.pageLimit=0;
    		textView.stopTts();		            		
    		setKeepScreenOn(true, false);
    		saveBookmark(false);
    		if (MainActivity.backupTarget!=null)
    			savePreferences();
            
    	} else if (ttsSetup && TtsOptions.counter==32 && action==0x1000000)
    		TtsOptions.counter=action;
    }
    
    /**
     * Above API 20 it switches the play icon to pause and hides the TTS button. When busy, it also
     * hides both button rows and shows a one-time notice, unless navigation is hidden or
     * recentFile bit 0x4000 is set. The orientation is locked in every case; restoreTtsUi undoes
     * this.
     */
    void onTtsState(boolean busy) {
    	if (Build.VERSION.SDK_INT>20) {
        	playButton.setBackgroundResource(R.drawable.tts_pausex);
			ttsButton.setVisibility(View.GONE);
        	if (busy) { 
        		buttons2View.setVisibility(View.GONE);
    			controlsView.setVisibility(View.GONE);
    			if (!isNavHidden() && (MainActivity.recentFile & 0x4000)==0) {
    				new ShowAgainDialog(this,
	        				getString(R.string.info),
	        				getString(R.string.hiddenbutton),
	        				getString(R.string.ook), false, false, true, null, false) {
	    	            @Override
	    	            public void getCurrentPath() {
	    	            	if (!isChecked()) {
	    	            		MainActivity.recentFile|=0x4000;
	    	            		MainActivity.saveSettings(TextViewActivity.this);
	    	            	}
	    	            }                    
	    	    	}.getIndex();
    			}
        	} 
        }
    	AppUtils.lockOrientation(this);
    }

    /**
     * Restores the play icon, and a stop or setup icon according to ttsSetup, then shows the
     * buttons and, in arrow modes, the arrows. It clears ttsSkipFlag and reapplies the chosen
     * orientation, ignoring an IllegalArgumentException.
     */
    void restoreTtsUi() {
    	if (Build.VERSION.SDK_INT>20) {
	    	playButton.setBackgroundResource(R.drawable.tts_playx);
	    	ttsButton.setBackgroundResource(ttsSetup?R.drawable.tts_stopx:R.drawable.tts_setupx);
	    	if (!isNavHidden()) {
	    		buttons2View.setVisibility(View.VISIBLE);
	        	ttsButton.setVisibility(View.VISIBLE);
	        	if ((MainActivity.pagingMode&4)!=0 || (MainActivity.pagingMode&0x20)!=0 
	        			|| (MainActivity.pagingMode&0x100)!=0 || (MainActivity.pagingMode&0x800)!=0)
	        		controlsView.setVisibility(View.VISIBLE);
	    	}
	    }
    	
		textView.ttsSkipFlag=false;
    	try {
    		applyOrientation();
    	} catch (IllegalArgumentException e) {
    		// ignore
    	}
    }
    
	/**
	 * Opens the color setup screen without history, passing the decor width.
	 */
	void showColorSetup() {
		Intent mIntent = new Intent(this,ColorSetupActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		mIntent.putExtra("width", decorView.getWidth());
		startActivity(mIntent);
	}

	void showFontSetup() {
		Intent mIntent = new Intent(this, FontSetupActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		mIntent.putExtra("width", decorView.getWidth());
		startActivity(mIntent);
	}

	/**
	 * Opens the current source in FSTextActivity; skipped when no source is loaded.
	 */
	void openFullScreenText() {
		if (textView!=null && textView.textSource!=null) {
			Intent mIntent = new Intent(this, FSTextActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mIntent.putExtra("file", textView.textSource.getUri());
			mIntent.putExtra("width", decorView.getWidth());
			startActivity(mIntent);
		}
	}
	
	/**
	 * Stops what should not keep running in the background. A pending TTS pause is turned back
	 * into the playing state before speech stops, arrow adjustment ends, and the slideshow is
	 * cancelled. The bookmark and preferences are saved with error reporting. lastInteractionTime
	 * is then cleared and the keep-screen-on flag removed, even without a textView.
	 */
	@Override
	public void onPause()
	{                
		super.onPause();
		if (textView != null) {
			textView.clearHighlight();
	        if (ttsSetup) {
	        	ttsPlaying=true;
	        	ttsSetup=false;
	        }
	        textView.stopTts();
	        if (textView.adjustingArrows)
	        	textView.endArrowAdjust(); 
	        
	        if (uiVisibilityChanged)
            	textView.resetFullHeight();

	        if (autoNextReady) {
    			autoNextReady=false;
    			stopTimer();
    		}
	        
    		try {
    			saveBookmark(false);
				savePreferences();				
			} catch (Exception e) {
				AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
			}
		}
		
		lastInteractionTime = 0;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Writes the text style back under the same keys initView reads, with the inverse encodings:
	 * space as lineSpace*100-100, and padding packed as left|top<<16. Also saves pagingMode and
	 * lastFiles. Returns false without writing when the view was never created.
	 */
	boolean savePreferences() {
		if (textView!=null) {
			SharedPreferences.Editor pref = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
	        pref.putInt("tcolor", textView.getColor());
	        pref.putString("bgcolor", textView.colorSpec);
	        pref.putInt("tsize", (int) textView.getTextSize());
	        pref.putInt("space", (int) (textView.getLineSpace() * 100) - 100);
	        // The font value is the typeface name followed by customFontPath.
	        pref.putString("font", textView.getTypeFace()+textView.customFontPath);
	        pref.putBoolean("bold", textView.isBold());
	        pref.putBoolean("shadow", textView.isShadow());
	        pref.putBoolean("italic", textView.isItalic());
	        pref.putInt("paging2", MainActivity.pagingMode);
	        pref.putFloat("twidth", textView.textPaint.getTextScaleX());
	        pref.putInt("padding", textView.getPaddingLeft()|(textView.getPaddingTop()<<16));
	        pref.putInt("tarrow", arrowStyle);
	        // The same arrowStyle is stored under both the text and the image arrow keys.
	        pref.putInt("iarrow", arrowStyle);	
	        pref.putString("lastfiles", MainActivity.lastFiles);	
	        pref.putBoolean("underline", textView.isUnderline());  
	        MainActivity.writeSettings(pref);
			pref.apply();
			return true;
		}
		return false;
	}
	
    /**
     * Every key resets the idle timer. Volume keys turn pages only in paging modes with bits 0x40,
     * 0x200, 0x1000 or 8, and in TTS mode they go to the system so volume still works. The back
     * key, the headset button and keyboard shortcuts follow.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	lastInteractionTime = SystemClock.uptimeMillis();
    	
        if ((MainActivity.pagingMode & 0x40) != 0 || (MainActivity.pagingMode & 0x200) != 0
    		||(MainActivity.pagingMode & 0x1000) != 0 || (MainActivity.pagingMode & 8) != 0)
        {
        	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { 
        		if (ttsMode)
        			return super.onKeyDown(keyCode, event);
        		// With fileOpt bit 0x2000, presses within 400 ms of the last turn are ignored.
        		// lastVolumeKeyTime is -1 while the turn runs, which also blocks re-entry.
        		if ((MainActivity.fileOpt&0x2000)!=0) {
        			if (lastVolumeKeyTime>=0 && SystemClock.uptimeMillis() - lastVolumeKeyTime > 400) {
    					lastVolumeKeyTime=-1;
    					// Volume down goes forward when fileOpt bit 0x40000000 is set or bit
    					// 0x1000000 is clear; volume up goes forward when either bit is set. So
    					// bit 0x1000000 alone swaps the two keys, and bit 0x40000000 makes both go
    					// forward.
    					if ((MainActivity.fileOpt & 0x40000000)!=0 || (MainActivity.fileOpt & 0x1000000)==0)
							textView.turnPage(true);
						else
							textView.turnPage(false);

    					lastVolumeKeyTime = SystemClock.uptimeMillis();
        			}
				} else {
					if ((MainActivity.fileOpt & 0x40000000)!=0 || (MainActivity.fileOpt & 0x1000000)==0)
						textView.turnPage(true);
					else
						textView.turnPage(false);
				}	
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            	if (ttsMode)
        			return super.onKeyDown(keyCode, event);
            	if ((MainActivity.fileOpt&0x2000)!=0) {
        			if (lastVolumeKeyTime>=0 && SystemClock.uptimeMillis() - lastVolumeKeyTime > 400) {
        				lastVolumeKeyTime=-1;
        				if ((MainActivity.fileOpt & 0x40000000)!=0 || (MainActivity.fileOpt & 0x1000000)!=0)
        					textView.turnPage(true);
        				else
        					textView.turnPage(false);
        				lastVolumeKeyTime = SystemClock.uptimeMillis();                			
        			}
        		} else {
        			if ((MainActivity.fileOpt & 0x40000000)!=0 || (MainActivity.fileOpt & 0x1000000)!=0)
        				textView.turnPage(true);
        			else
        				textView.turnPage(false);
        		}
                return true;
            }
        }

        // Back first stops speech (leaving ttsPlaying set and ttsSetup clear) or the slideshow,
        // then closes an open image panel, and only then finishes with a closed=true result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

        	if (ttsPlaying || ttsSetup) {
        		TextViewView.pageLimit=0;
        		ttsPlaying=true;
        		ttsSetup=false;
        		textView.stopTts();        			        		
         		setKeepScreenOn(true, false);
        		return true;
        	} else if (autoNextReady) {
				autoNextReady=false;
				TextViewView.pageLimit=0;
				stopTimer();
				return true;
			}

			if (imagePanel!=null && imagePanel.getVisibility() == View.VISIBLE) {		        	
            	closeImage(null);
            	return true;
        	}
        	Intent intent = new Intent();
			intent.putExtra("closed",true);
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
        }

        // The headset button toggles speech through action 2 or pauses the slideshow; with neither
        // active it falls through to the system.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
        	if (ttsPlaying || ttsSetup) {
        		handleSlideAction(2);
            	return true;
        	} else if (autoNextReady){
        		toggleTimerPause();
        		return true;
        	}
        } else {
	        // The keyboard intro dialog may consume the key; arrow and page keys turn pages only
	        // when MainActivity.keyboard is enabled.
	        if (AppUtils.showKeyboardInitDialog(this,event, R.string.keyboarddesc_viewer)) return true;
	        if (MainActivity.keyboard>0) {
	        	if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT 
	        		|| keyCode==KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_PAGE_UP) {
					textView.turnPage(false);
					return true;
				} else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT 
					|| keyCode==KeyEvent.KEYCODE_DPAD_DOWN || keyCode==KeyEvent.KEYCODE_PAGE_DOWN) {
					textView.turnPage(true);
					return true;
				}        	
			}
	        // Tab is always consumed; only Ctrl+Tab opens the menu.
	        if (keyCode == KeyEvent.KEYCODE_TAB) {
			    if (event.isCtrlPressed())
			    	showOpt(null);            
	            return true;
	        } else if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
	        	// Ctrl+N and Ctrl+P first offer the key to FileUtils.consumeShortcut. Otherwise
	        	// they pause speech, toggle the slideshow or turn the page.
	        	if (FileUtils.consumeShortcut(this))
	        		return true;
	        	if (ttsPlaying || ttsSetup)
	        		handleSlideAction(8);
	        	else if (autoNextReady)
					toggleTimerPause();            		
	        	else textView.turnPage(true);
	            
	            return true;
	        } else if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_P){
	        	if (FileUtils.consumeShortcut(this))
	        		return true;
	        	if (ttsPlaying || ttsSetup)
	        		handleSlideAction(8);
	        	else if (autoNextReady)
					toggleTimerPause();            		
	        	else textView.turnPage(false);    		
	    		return true;        	
	        }
        }
        return super.onKeyDown(keyCode, event);	
	}

    /**
     * Replaces the system options menu with the same menu activity as showTextMenu(true), using
     * the bottom layout, and returns false so no system menu appears.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {      	
    	lastInteractionTime=SystemClock.uptimeMillis(); 

    	Intent comIntent;
    	int flags;
    	if ((MainActivity.menuButton&0xff00)==0x100 || (MainActivity.menuButton&0xff00)==0x300) {
    		comIntent = new Intent(this, FSTextActivity.class);
    		comIntent.putExtra("menu", Boolean.TRUE);
        	comIntent.putExtra("file", textView.textSource.getUri());
        	flags=Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
    	} else {
    		comIntent=new Intent(this, V14MenuActivity.class);
    		comIntent.putExtra("layout", R.layout.textmenu_bottom);
    		flags=Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
    	}    	
	    comIntent.setFlags(flags);
	    comIntent.putExtra("class", TextViewActivity.class.getSimpleName());
	    comIntent.putExtra("width", decorView.getWidth());
	    startActivityForResult(comIntent, 11);
    	
    	return false;
    }
   
    /**
     * Ignored while speech runs in skip mode; showOpt2 has no such check and opens the bottom
     * layout.
     */
    public void showOpt(@SuppressWarnings("unused") View v) {    
    	lastInteractionTime=SystemClock.uptimeMillis(); 
		if (ttsPlaying && textView.ttsSkipFlag)    	
			return;		
		    	
		showTextMenu(false);		
     }
    
    public void showOpt2(@SuppressWarnings("unused") View v ) {    	
    	lastInteractionTime=SystemClock.uptimeMillis();		    	
		showTextMenu(true);		    	
     }
    
    /**
     * Clears the bitmap before hiding the panel; does nothing when no image view was set up.
     */
    public void closeImage(@SuppressWarnings("unused") View v) {
        if (imageView != null) {
            imageView.setImageBitmap(null);
            imagePanel.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Stops any current banner. With adMode 0 or below, a banner is obtained for adContainer and
	 * hidden; otherwise ads are paused for this activity.
	 */
	public void startAd() {
		if (adManager!=null) adManager.stop();
		if (MainActivity.adMode<=0) {
			adManager=AdBanner.obtain(TextViewActivity.this, adContainer, true);
			adManager.hide();
		} else AdBanner.pauseFor(this);					
	}    
	    
    /**
     * Reapplies the app locale and resets the view's state. When the window is focused, the banner
     * is rebuilt after the next layout, once the new size is known.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {   	
    	super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		if (textView!=null)
			textView.resetState();
        if (windowFocused) {
        	AppUtils.runOnNextLayout(getWindow().getDecorView(), new Runnable(){
				@Override
				public void run() {
					AdBanner.clearInstance();
	        		startAd();
				}		    		
        	});
        }
    }	

	/**
	 * Dispatches returning activities. 100 unlocks. 15 flags a relayout and resets the charset
	 * unless the position is 1. 42 grants write access to the returned Uri on API 23+. 44 deletes
	 * the file or handles a grant, then closes the file. 11 runs a menu action. Any Throwable is
	 * swallowed.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    try {
		    super.onActivityResult(requestCode, resultCode, data);
		    if (requestCode == 100) {
		    	unlocked=true;
		    } else if (requestCode==15) {
		    	if (resultCode==Activity.RESULT_OK) {
		    		// The relayout itself happens at the next focus gain in onWindowFocusChanged.
		    		reloadAfterChange=true;
		    		if (textView.textSource.getPosition()!=1)
						textView.textSource.selectEntry(null);
		    	}
		    } else if (requestCode==42) {
 			   if (data==null || resultCode!=RESULT_OK)
 				   return;
			   if (Build.VERSION.SDK_INT>22) {
				   Uri result=data.getData();
	    		   if (result!=null) {
	    			   PathUtils.grantWritable(this, result);
	    		   }
			    }
		   } else if (requestCode==44) {
			   if (Build.VERSION.SDK_INT>22 && textView!=null) {
				   final Uri uri=textView.textSource.getUri();
				   // With no data, the file is deleted directly; otherwise the grant result is
				   // handled first. Both paths close the file afterwards.
				   if (data==null) {
					   DialogUtils.deleteFiles(Collections.singletonList(new File(uri.getPath())), this, true, new Runnable() {
						@Override
						public void run() {
							textView.closeFile(uri, true);
						}
					});
				   } else {
					   PathUtils.handleGrantIntent(data, this, uri, new Runnable() {
						@Override
						public void run() {
							textView.closeFile(uri, true);
						}
					});
				   }
			   }
		   } else if (requestCode==11 && data!=null) {
			   int action=data.getIntExtra("action", 0);
			   // Menu actions: 9 help, 5 orientation, 10 more menu, 11 TTS options, 13 search, 12
			   // slideshow. TTS and search are refused for sources whose count is 1.
			   if (action==9) {
				   openHelpLink(this);	
			   } else if (action==5) {
				   V14MenuActivity.showOrientationDialog( this,new Runnable() {							
						@Override
						public void run() {
							applyOrientation();
						}
					});				
			   } else if (action==10) { 			    
				   showMore(null);
			   } else if (action==11) {
				   if (textView.textSource.getCount()==1)
					   new ShowAgainDialog(this,getString(R.string.tts),getString(R.string.notsupportimage),false,false).getIndex();
				   else textView.showTtsOptions(true, false);			   
			   } else if (action==13) {
				   if (textView.textSource.getCount()==1)
					   new ShowAgainDialog(this,getString(R.string.searchtxt),getString(R.string.notsupportimage2),false,false).getIndex();			   
				   else textView.searchText(true);			   
			   } else if (action==12) {
				   new TextSlideshowDialog(this, textView.currentPage,R.string.slideshow_desc2).showDialog();
			   }
		   }
	    } catch (Throwable e) {    	
	    }
    }   
	
    /**
     * Returns the current file path as the result and finishes.
     */
    public void reopenMe(@SuppressWarnings("unused") View view) {
    	Intent intent = new Intent();          
        intent.putExtra("file", textView.textSource.getUri().getPath());            
        setResult(RESULT_OK, intent);
        finish();
    }
   
    /**
     * Records the position only when updateCharIndex returns true or the source count is 1. force
     * is copied into textLayout.inUse before addRecentFile stores getLastInfo.
     */
    void saveBookmark(boolean force) { 
    	if (textView!=null && (textView.updateCharIndex() || textView.textSource.getCount()==1)) {
    			textView.textLayout.inUse=force;
    			ImageViewActivity.addRecentFile(textView.getLastInfo(),this);
    	}
    }
    
	/**
	 * speechInfo is colon-separated. Navigation counts as hidden below API 20, while help shows,
	 * when there are fewer than four fields, or when bit 0x100 of the fourth field is clear.
	 * Example: '1:2:3:256' keeps the buttons, and '1:2:3:0' hides them.
	 */
	boolean isNavHidden() {
    	String[] values=MainActivity.speechInfo.split(":");    	
		return Build.VERSION.SDK_INT<20 || helpShown || values.length<4 || (Integer.parseInt(values[3])&0x100)==0;
	}	

	/**
	 * On API 23+, with bit 0x200 of the fourth speechInfo field, switches notifications to
	 * alarms-only. The previous filter is saved in the static savedInterruptionFilter, so the
	 * switch happens once. Without notification policy access it shows a dialog leading to the
	 * settings screen and returns false; otherwise it returns true.
	 */
	boolean ensureDoNotDisturb() {
		if (Build.VERSION.SDK_INT>22 && savedInterruptionFilter==null) {
			String[] values=MainActivity.speechInfo.split(":");
			if (values.length>3 && ((Integer.parseInt(values[3])&0x200)!=0)) {
				final NotificationManager m=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			    if (!MainActivity.policyAccessGranted) {
			    	MainActivity.policyAccessGranted=m.isNotificationPolicyAccessGranted();
					if (!MainActivity.policyAccessGranted) {
			    		new ShowAgainDialog(this, getString(R.string.silentmode), getString(R.string.silentmodeperm_desc).replace("{0}", getString(R.string.app_name))) {
						@Override    
						public void getCurrentPath() {
							startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
						}
			    	}.getIndex();
			    		return false;
					}				    			
				}
				savedInterruptionFilter = m.getCurrentInterruptionFilter();	
				if (savedInterruptionFilter.intValue()!=NotificationManager.INTERRUPTION_FILTER_ALARMS) {
					Toast.makeText(this, R.string.toslient, Toast.LENGTH_SHORT).show();
					m.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
				}
			}
		}    	    
		return true;
	}
	
	/**
	 * A mouse wheel moved down (negative vertical axis) scrolls by minus twice flingMaxDistance
	 * when the low byte of previewFlagsX is set, or turns to the next page otherwise; moving it up
	 * does the reverse. Other events go to the default handler.
	 */
	@Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (textView!=null && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                	if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                		if ((MainActivity.previewFlagsX&0xff)>0) textView.scrollTextBy(-textView.flingMaxDistance*2); 
                		else textView.turnPage(true);
                    }
                    else {
                    	if ((MainActivity.previewFlagsX&0xff)>0) textView.scrollTextBy(textView.flingMaxDistance*2);
                    	else textView.turnPage(false);
                    }
                	return true;
            }
        }
    	return super.onGenericMotionEvent(event);
	}
}
