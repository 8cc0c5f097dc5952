/*
 * Shows an overlay on top of a text reader for fast page seeking, a slide-down list of bookmarks
 * or chapters, and a menu of reader actions. The "class" extra picks the reader:
 * "TextRecycleViewActivity" uses that activity's static instance, and any other value uses
 * TextViewActivity's. Every jump, page count and chapter list goes through that instance. Panel
 * state is kept in MainActivity.expandInfo: bits 8-15 hold the mode (0 closed, 0x100 bookmarks,
 * 0x200 chapters) and bits 16-23 choose basic or inner chapters. setupExpandPanel, expand, expand2
 * and refreshList all read these bits. Wheel changes are debounced by a polling loop started in
 * refreshReaderState, which ends once lastProgressTime turns negative.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.dialog.FileEntry.BookmarkEntry;
import neo.maruglobal.R;

@SuppressLint("NewApi")
public class FSTextActivity extends ListActivity {

	
	/**
	 * Holds the ad banner; it is made visible in onCreate only when MainActivity.adMode is 1.
	 */
	ViewGroup adBox;
	/**
	 * Window decor view. Used to reapply the immersive flags and to pass the current window width
	 * to AddBookActivity.
	 */
	View decorView;
	
	/**
	 * The seek bar holds a 0-based page index (0..pageCount-1). The wheel's items show pages
	 * 1..pageCount, so item index i is page i+1. pageNumber is the keypad display, and infoPage
	 * mirrors fastSeekCount in the substitute header.
	 */
	SeekBar fastSeek;
	AbstractWheel wheel;
	TextView pageNumber;
	TextView fastSeekTitle;
	TextView fastSeekCount;
	TextView infoPage;
	
	/**
	 * Document URI from the "file" extra. Its path is the key of the bookmark preference
	 * "bm-txt-<path>".
	 */
	Uri fileUri;
	/**
	 * Captured once in onCreate from the active reader. The seek controls and percentages divide
	 * by it, so every use checks for 0 first.
	 */
	int pageCount;
	/**
	 * 0-based page index waiting to be applied from the wheel; -1 means nothing is pending yet.
	 */
	int lastPosition=-1;
	/**
	 * Time of the last wheel change. 0 keeps the polling loop idle without ending it, and a
	 * negative value ends the loop.
	 */
	long lastProgressTime;
	/**
	 * Run on the UI thread by the polling loop to apply lastPosition to the reader and to the
	 * progress labels.
	 */
	Runnable updateRunnable = new Runnable() {
	    public void run() {
	    	synchronized (FSTextActivity.this) {
		    	updateProgressText(lastPosition);
			}
	    }
	};
	
	/**
	 * Spacer above the list. Its height is animated: a tall spacer pushes the list out of view,
	 * and a short one reveals it.
	 */
	View space;
	LayoutInflater inflater;
	ListView list;
	Button chapterBtn, sortBtn;
	Button collapsBtn,addbookBtn;
	RadioButton basicChapter, innerChapter;
	/**
	 * Chapter rows are tab-separated strings: a level number or "-", then a title, then an entry
	 * path (field 2, opened by openChapterItem). innerChapters is null unless the reader is a
	 * ChapterReader that builds a list.
	 */
	List<String> chapters, innerChapters;
	AdBanner adController;
	/**
	 * Value of the "class" extra. Only the exact string "TextRecycleViewActivity" routes calls to
	 * that reader.
	 */
	String useActivity;
	View noBookmark;
	View bookmarkView;
	View foot;

	View menus;
	/**
	 * From the "menu" extra. When true, the menu view replaces the bookmark header at start, and
	 * the footer is hidden when a list opens.
	 */
	boolean showMenus;

	/** 북마크 추가 */
	public void addbook(View view) {
		// Request code 0 ties the result to onActivityResult, which reloads bookmarks on
		// RESULT_OK. The window width is passed along in the "width" extra.
		Intent k = new Intent(this, AddBookActivity.class);
		if ("TextRecycleViewActivity".equals(useActivity))
			k.putExtra("class2", "TextRecycleViewActivity");
		k.putExtra("class", "FSTextActivity");
		k.putExtra("width",decorView.getWidth());
		k.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(k, 0);
	}
	
	/**
	 * Builds panelAnim only once; later calls do nothing. It also lays out the panel for the mode
	 * currently stored in expandInfo. When the status bar is shown, the open height adds the
	 * status height. Example: list height 1000 and status height 24 give a spacer of 1024 when
	 * closed and 24 when open. With a full-screen status (low byte 0), the values are 1000 and 1.
	 */
	void setupExpandPanel(){
		if(panelAnim==null){
			int expandedSpaceHeight = list.getHeight();
			int statusHeight = (int)(getResources().getDimension(R.dimen.maru_status_height));
			if((MainActivity.statusBar & 0xff)==0){//full screen
				statusHeight = 1;
			}else{
				expandedSpaceHeight += statusHeight;
			}
			
			// A saved chapter mode for a document with no chapters is reset to closed here, so the
			// checks below take the closed layout and the chapter controls stay hidden.
			if(((MainActivity.expandInfo & 0xff00)==512))
				if(chapters==null){
					MainActivity.expandInfo &= ~0xff00;
					chapterBtn.setVisibility(View.GONE);
					basicChapter.setVisibility(View.GONE);
					innerChapter.setVisibility(View.GONE);
				}
		
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)space.getLayoutParams();
			// Closed: the spacer fills the list area, both buttons point up, and tapping the
			// header closes the activity.
			if ((MainActivity.expandInfo&0xff00)==0) {
				layoutParams.height=expandedSpaceHeight;
				collapsBtn.setText(getString(R.string.bookmark2)+" \u25B2");
				collapsBtn.setBackgroundResource(AppUtils.getTriangleBgDrawable());
				if (chapters==null) {
					chapterBtn.setVisibility(View.GONE);
				} else {
					chapterBtn.setText("\u25B2 "+getString(R.string.chapters2));
					chapterBtn.setBackgroundResource(AppUtils.getTriangleBg2Drawable());					
				}
				addbookBtn.setVisibility(View.INVISIBLE);
				sortBtn.setVisibility(View.INVISIBLE);
				basicChapter.setVisibility(View.GONE);
				innerChapter.setVisibility(View.GONE);
				bookmarkView.setBackgroundColor(Color.TRANSPARENT); 
				bookmarkView.setOnClickListener(closeClickListener);
			} else if((MainActivity.expandInfo&0xff00)==256) {
				layoutParams.height=statusHeight;
				collapsBtn.setText(getString(R.string.bookmark2)+" \u25BC");
				chapterBtn.setVisibility(View.GONE);
				basicChapter.setVisibility(View.GONE);
				innerChapter.setVisibility(View.GONE);
				bookmarkView.setBackgroundColor(AppUtils.getTransparentBgColor(getResources()));
				bookmarkView.setOnClickListener(null);
				SharedPreferences pref = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
				refreshList(pref);
				if(showMenus)
					foot.setVisibility(View.GONE);
			} else if((0xff00&MainActivity.expandInfo)==512){//chapters
				layoutParams.height=statusHeight;
				collapsBtn.setVisibility(View.GONE);
				addbookBtn.setVisibility(View.INVISIBLE);
				sortBtn.setVisibility(View.INVISIBLE);
				
				if(innerChapters != null){
					basicChapter.setVisibility(View.VISIBLE);
					innerChapter.setVisibility(View.VISIBLE);
				} else {
					basicChapter.setVisibility(View.GONE);
					innerChapter.setVisibility(View.GONE);
				}
				chapterBtn.setText("\u25BC "+getString(R.string.chapters2));
				bookmarkView.setBackgroundColor(AppUtils.getTransparentBgColorAlt(getResources()));
				foot.setBackgroundColor(AppUtils.getTransparentBgColorAlt(getResources()));
				bookmarkView.setOnClickListener(null);
				
    			SharedPreferences pref = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    			refreshList(pref);
    			if(showMenus)
    				foot.setVisibility(View.GONE);
			}
			space.setLayoutParams(layoutParams);

			// expand and expand2 change expandInfo right after starting this animation, so
			// onAnimationFinished sees the new mode and sets the controls for it. Direction 0
			// opens the panel and 1 closes it.
			panelAnim = new HeightAnimation(space,300,expandedSpaceHeight,statusHeight) {
				@Override
				public void onAnimationFinished() {
					if((MainActivity.expandInfo&0xff00)==256){
						collapsBtn.setText(getString(R.string.bookmark2)+" \u25BC");
						addbookBtn.setVisibility(View.VISIBLE);
						sortBtn.setVisibility(View.VISIBLE);
						bookmarkView.setOnClickListener(null);
						basicChapter.setVisibility(View.GONE);
						innerChapter.setVisibility(View.GONE);
					} else if((MainActivity.expandInfo&0xff00)==512){//chapters
						chapterBtn.setText("\u25BC "+getString(R.string.chapters2));
						bookmarkView.setOnClickListener(null);
						if(innerChapters != null){
							basicChapter.setVisibility(View.VISIBLE);
							innerChapter.setVisibility(View.VISIBLE);
						} else {
							basicChapter.setVisibility(View.GONE);
							innerChapter.setVisibility(View.GONE);
						}
					} else {
						collapsBtn.setVisibility(View.VISIBLE);
						collapsBtn.setText(getString(R.string.bookmark2)+" \u25B2");
						collapsBtn.setBackgroundResource(AppUtils.getTriangleBgDrawable());
						basicChapter.setVisibility(View.GONE);
						innerChapter.setVisibility(View.GONE);
						if(chapters != null){
							chapterBtn.setVisibility(View.VISIBLE);
							chapterBtn.setText("\u25B2 "+getString(R.string.chapters2));
							chapterBtn.setBackgroundResource(AppUtils.getTriangleBg2Drawable());					
						}
						addbookBtn.setVisibility(View.INVISIBLE);
						sortBtn.setVisibility(View.INVISIBLE);
						bookmarkView.setBackgroundColor(Color.TRANSPARENT);
						bookmarkView.setOnClickListener(closeClickListener);
					}
					bookmarkView.invalidate();
				}
			};
		}
	}

	/**
	 * Attached to the header only while the panel is closed, so a tap outside an open list
	 * finishes the activity.
	 */
	final View.OnClickListener closeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			cls(null);
		}
	};

	/** 북마크 펼치기 */
	public void expand(View v){
		// Toggles the bookmark panel, and panelAnim must already exist. If any mode is open, it
		// animates closed and clears only bits 8-15, so 0x010200 becomes 0x010000 and the
		// inner-chapter choice is kept. Otherwise it sets 0x100, so 0x010000 becomes 0x010100, and
		// loads the list.
		if ((MainActivity.expandInfo & 0xff00)>0) {
			panelAnim.setDirection(1);
			space.startAnimation(panelAnim);
			MainActivity.expandInfo &= ~0xff00;
		} else {
			// Fixes the button's current width before its background is removed, so the text does
			// not make it shrink or grow.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)collapsBtn.getLayoutParams();  
			layoutParams.width = collapsBtn.getWidth();
			collapsBtn.setLayoutParams(layoutParams);
			collapsBtn.setBackgroundResource(0);
			chapterBtn.setVisibility(View.GONE);
			basicChapter.setVisibility(View.GONE);
			innerChapter.setVisibility(View.GONE);
			bookmarkView.setBackgroundColor(AppUtils.getTransparentBgColor(getResources()));
			foot.setBackgroundColor(AppUtils.getTransparentBgColor(getResources()));

			panelAnim.setDirection(0);
			space.startAnimation(panelAnim);
			MainActivity.expandInfo = (MainActivity.expandInfo & ~0xff00)|0x0100;
			
			reloadBookmarks();
		}
	}
	
	/** 목차 펼치기 */
	public void expand2(View v){
		// Chapter counterpart of expand. It sets mode 0x200 and sizes chapterBtn with collapsBtn's
		// layout params and width before hiding collapsBtn.
		if ((MainActivity.expandInfo & 0xff00)>0) {
			panelAnim.setDirection(1);
			space.startAnimation(panelAnim);
			MainActivity.expandInfo &= ~0xff00;
		} else {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)collapsBtn.getLayoutParams();  
			layoutParams.width = collapsBtn.getWidth();
			chapterBtn.setLayoutParams(layoutParams);
			chapterBtn.setBackgroundResource(0);
			collapsBtn.setVisibility(View.GONE);
			bookmarkView.setBackgroundColor(AppUtils.getTransparentBgColorAlt(getResources()));
			foot.setBackgroundColor(AppUtils.getTransparentBgColorAlt(getResources()));

			panelAnim.setDirection(0);
			space.startAnimation(panelAnim);
			MainActivity.expandInfo = (MainActivity.expandInfo & ~0xff00) | 0x0200; 
			
			reloadBookmarks();
		}
	}

    HeightAnimation panelAnim;
    
    /** 북마크 새로고침 */
    void reloadBookmarks(){
    	// Reloads whichever list the current mode shows, bookmarks or chapters, through
    	// refreshList.
    	SharedPreferences pref = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    	refreshList(pref);
    }
    
    /**
     * Built lazily in refreshList and reused on later reloads.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener;
    
    /**
     * Backing lists shared with the adapters. BookmarkAdapter reads bookmarks and ChapterAdapter
     * reads tmps, so the lists are changed in place and the adapter is then notified or replaced.
     */
    ArrayList<BookmarkEntry> bookmarks = new ArrayList<BookmarkEntry>();
    ArrayList<String> tmps = new ArrayList<String>();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be read before the instance checks below, because it decides which reader instance
		// has to exist.
		useActivity = getIntent().getStringExtra("class");

		MainActivity.initScreenSize(this);
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		// If the target reader is gone, the activity finishes before instance is set or any view
		// is built, since nearly every later call goes through that static instance.
		if("TextRecycleViewActivity".equals(useActivity)){
			if(TextRecycleViewActivity.instance==null){
				finish();
				return;
			}
		} else if(TextViewActivity.instance==null || TextViewActivity.instance.textView ==null){
			finish();
			return;
		}
		
		instance = this;
		
		AppUtils.applyTheme(this, true);
		
		// fileSystemType 2 selects the layout with a number keypad instead of the seek controls.
		setContentView(MainActivity.fileSystemType != 2 ? R.layout.fastseekactivity : R.layout.fastseekactivity_no);
		
		fastSeekTitle = (TextView) findViewById(R.id.fastseektitle);
		fastSeekCount = (TextView) findViewById(R.id.fastseektitle2);

		pageCount = getPageCount();
		collapsBtn = (Button) findViewById(R.id.collaps);
		chapterBtn = (Button) findViewById(R.id.collaps2);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findViewById(R.id.bookmark);
		noBookmark = findViewById(R.id.nobookmark);
		space = findViewById(R.id.space);
		bookmarkView = findViewById(R.id.bookmark_head);
		foot = findViewById(R.id.bookmark_foot);
		foot.setBackgroundColor(AppUtils.getTransparentBgColor(getResources()));
		
		addbookBtn = (Button) bookmarkView.findViewById(R.id.addbook);
		sortBtn = (Button) bookmarkView.findViewById(R.id.sortbook);
		basicChapter = (RadioButton) findViewById(R.id.basicchapter);
		innerChapter = (RadioButton) findViewById(R.id.innerchapter);
		menus = findViewById(R.id.menus);
		showMenus = getIntent().getBooleanExtra("menu", false);
		if(showMenus){
			bookmarkView.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			// Bits 8-15 of menuButton equal to 3 swap the font, colors and charset entries for
			// search, speech and slide.
			int val = (MainActivity.menuButton >> 8)&0xff;
			if(val==3){
				findViewById(R.id.fontId).setVisibility(View.GONE);
				findViewById(R.id.colorsId).setVisibility(View.GONE);
				findViewById(R.id.charsetId).setVisibility(View.GONE);
				
				findViewById(R.id.textSearchId).setVisibility(View.VISIBLE);
				findViewById(R.id.ttsId).setVisibility(View.VISIBLE);
				findViewById(R.id.slideId).setVisibility(View.VISIBLE);
			}
		}
		
		decorView = getWindow().getDecorView();
		if(MainActivity.fullScreen>0){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// The listener puts the hide-navigation and immersive-sticky flags back whenever the
			// system shows the navigation bar again.
			if(MainActivity.fullScreen==2 && Build.VERSION.SDK_INT>18){
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if((visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0)
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					}
				});
			}
		}

		fileUri = (Uri)getIntent().getParcelableExtra("file");
		list = getListView();
		adBox = (ViewGroup)findViewById(R.id.adbox);
		if(MainActivity.adMode==1)
			adBox.setVisibility(View.VISIBLE);
		
		ArchiveEntrySource reader = getActiveReader();
		// chapters comes from the reader's entry list. Inner chapters are built only when the
		// reader is a ChapterReader.
		chapters = reader.listEntries();
		if (reader instanceof ChapterReader) {
			ChapterReader chapterReader = (ChapterReader) reader;
			innerChapters = chapterReader.buildChapterList();
			if (innerChapters != null) {
				basicChapter.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Shows the basic chapter list in place. It notifies the adapter already
						// set for chapter mode and clears bits 16-23, so later reloads also pick
						// the basic list.
						tmps.clear();
						if(chapters != null){
							tmps.addAll(chapters);
						}
						((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
						if(tmps.size()>0)
							noBookmark.setVisibility(View.GONE);
						else
							noBookmark.setVisibility(View.VISIBLE);
						MainActivity.expandInfo &= ~0xff0000;
						innerChapter.setChecked(false);
					}
				});
				innerChapter.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						tmps.clear();
						if(innerChapters != null){
							tmps.addAll(innerChapters);
						}
						((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
						if(tmps.size()>0)
							noBookmark.setVisibility(View.GONE);
						else
							noBookmark.setVisibility(View.VISIBLE);
						// Sets bits 16-23 to 0x01, which refreshList reads as "show inner
						// chapters".
						MainActivity.expandInfo = (MainActivity.expandInfo & ~0xff0000) | 0x010000;
						basicChapter.setChecked(false);
					}
				});
			}
		}
	}

	/**
	 * Each label is split at its first space: the part before goes in the page field and the rest
	 * in the heading. For example, "12 Intro text" gives "12" and "Intro text". A label with no
	 * space makes substring throw; that error is caught, reported through sendErrorMail, and the
	 * row is left as it was. Type 4 rows are upright, and other types are slanted by -0.25 with
	 * dimmer colors. showLast bits 8-15 equal to 0x100 choose the white icon with dark text.
	 */
	public class BookmarkAdapter extends ArrayAdapter<BookmarkEntry> {

		public BookmarkAdapter(Context context) {
			super(context, R.layout.file_row2, bookmarks);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ViewHolder holder;
			TextView page;
			TextView head;
			ImageView icon;
			if (v == null) {
				v = inflater.inflate(R.layout.file_row2, parent, false);
				page = (TextView) v.findViewById(R.id.page);
				head = (TextView) v.findViewById(R.id.head);
				icon = (ImageView) v.findViewById(R.id.icon);
				v.setTag(new ViewHolder(icon, page, head));
			} else {
				holder = (ViewHolder) v.getTag();
				icon = holder.icon;
				page=holder.page;
				head = holder.head;
			}
			
			BookmarkEntry row = bookmarks.get(position);
			try {
				String tag = row.getLabel().toString();
				int p = tag.indexOf(' ');
				String pp = tag.substring(0, p);
				String h = tag.substring(p + 1);
				if(row.getType()==4){
					page.setText(pp);
					head.setText(h);
					head.getPaint().setTextSkewX(0);
					if((MainActivity.showLast&0xff00)==0x0100){
						icon.setImageResource(R.drawable.bookmark2white);
						head.setTextColor(0xff000000);
					}else{
						icon.setImageResource(R.drawable.bookmark2);
						head.setTextColor(0xffffffff);
					}
				} else {
					page.setText(pp);
					head.setText(h);
					head.getPaint().setTextSkewX(-0.25f);
					if((MainActivity.showLast&0xff00)==0x0100){
						icon.setImageResource(R.drawable.bookmark2white);
						head.setTextColor(0xff3f3f3f);
					}else{
						icon.setImageResource(R.drawable.bookmark2);
						head.setTextColor(0xffc0c0c0);
					}
				}
			}catch(Exception e){
				AppUtils.sendErrorMail(FSTextActivity.this, "bookmark error:"+row.getTag()+"##"+AppUtils.stackTraceToString(e),R.string.errormail_title);
			}
			
			return v;
		}
	}

	/**
	 * The two-argument constructor is used by chapter rows, which have no page field.
	 */
	static class ViewHolder {
		public ViewHolder(ImageView icon2, TextView head2) {
			icon=icon2;
			head=head2;
		}
		public ViewHolder(ImageView icon1, TextView page, TextView head2) {
			icon=icon1;
			this.page = page;
			head=head2;
		}
		ImageView icon;
		TextView page;
		TextView head;
	}

	/**
	 * Only request 0 (from addbook) with a returned intent and RESULT_OK reloads the list. Any
	 * Throwable thrown here is swallowed.
	 */
	public void onActivityResult(int r, int s, Intent j) {
		try{
			super.onActivityResult(r, s, j);
			if (r == 0 && j!=null) {
				if (s == RESULT_OK) {
					 reloadBookmarks();
				}
			}
		}catch(Throwable t){
			
		}
	}

	/**
	 * Set in onCreate only after the reader-instance checks pass.
	 */
	static FSTextActivity instance;
	
	private void refreshList(SharedPreferences pref){
		// Bookmark mode reads the saved string for this file, parses it with RecentFragment, sorts
		// it by the current sort flags, and sets a new adapter. Modes other than 0x100 and 0x200
		// change nothing.
		if((MainActivity.expandInfo&0xff00)==0x0100){
			bookmarks.clear();
			if (fileUri != null) {
				String path = AppUtils.uriToPath(fileUri);
				String b = pref.getString("bm-txt-"+path, null);
				if (b != null){
					List<BookmarkEntry> bm = RecentFragment.parseBookmarks(this,new File(path), b,false);
					RecentFragment.sortBookmarks(bm);
					bookmarks.addAll(bm);
				}
			}
			basicChapter.setVisibility(View.GONE);
			innerChapter.setVisibility(View.GONE);

			if(itemLongClickListener==null){
				itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		 			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
		 				// Type 3 entries offer "add name" and other types offer "rename". Choice
		 				// index 1 deletes after a confirmation. Both paths reload the list when
		 				// they finish.
		 				final BookmarkEntry entry = (BookmarkEntry) av.getItemAtPosition(pos);
		 				final int type = entry.getType();
		 				try{
		 					AppUtils.vibrateShort(FSTextActivity.this);
		 					String[] action = (type == 3 ?
		 							new String[] { getString(R.string.addname2bm),getString(R.string.deletebm) } :
		 								new String[] { getString(R.string.rename2bm),getString(R.string.deletebm) });
		 					ChoiceDialog d = new ChoiceDialog(FSTextActivity.this, getString(R.string.selectact), action,-1) {
		 						@Override
		 						public void onItemSelected() {
		 							File file = new File(AppUtils.uriToPath(fileUri));
	
		 							if (selectedPosition == 1) {
		 								RecentFragment.confirmDeleteBookmark(FSTextActivity.this, entry, file,type, new Runnable() {
		 									public void run() {
		 										reloadBookmarks();
		 									}
		 								});
		 							} else {
		 								RecentFragment.NameCallback ca = new RecentFragment.NameCallback() {									
		 									@Override
		 									public void onNameSet(String tag) {
		 										reloadBookmarks();
		 									}
		 								};
		 								if (type == 3) {
		 									RecentFragment.showAddBookmark(FSTextActivity.this, entry, file,type,
		 											FSTextActivity.this.getString(R.string.addname2bm),ca);
		 								} else {
		 									RecentFragment.showAddBookmark(FSTextActivity.this, entry, file,type,
		 											FSTextActivity.this.getString(R.string.rename2bm),ca);
		 								}
		 							}
		 						}
		 					};
		 					d.show();
		 				}catch(Exception e){
		 					AppUtils.sendErrorMail(FSTextActivity.this, "bookmark error:"+entry.getTag()+"##"+AppUtils.stackTraceToString(e),R.string.errormail_title);
		 				}
		 				return true;
		 			}
		 		};
			}
			list.setOnItemLongClickListener(itemLongClickListener);
			setListAdapter(new BookmarkAdapter(FSTextActivity.this));
			if(bookmarks.size()>0)
				noBookmark.setVisibility(View.GONE);
			else
				noBookmark.setVisibility(View.VISIBLE);
		}else if((MainActivity.expandInfo&0xff00)==0x0200){
			tmps.clear();
			
			// The basic/inner radio pair appears only when the inner list is non-empty. In that
			// case, bits 16-23 equal to 0x01 pick the inner list and any other value picks the
			// basic one.
			if(innerChapters != null && innerChapters.size() > 0){
				basicChapter.setVisibility(View.VISIBLE);
				innerChapter.setVisibility(View.VISIBLE);
				if((MainActivity.expandInfo & 0xff0000) == 0x010000){
					tmps.addAll(innerChapters);
					basicChapter.setChecked(false);
					innerChapter.setChecked(true);
				} else {
					if(chapters != null)
						tmps.addAll(chapters);
					basicChapter.setChecked(true);
					innerChapter.setChecked(false);
				}
			} else { 
				basicChapter.setVisibility(View.GONE);
				innerChapter.setVisibility(View.GONE);
				if(chapters != null)
					tmps.addAll(chapters);
			}
			// Chapter rows have no long-press actions, so the bookmark listener is removed.
			list.setOnItemLongClickListener(null);
			setListAdapter(new ChapterAdapter(FSTextActivity.this));
			if(tmps.size()>0)
				noBookmark.setVisibility(View.GONE);
			else
				noBookmark.setVisibility(View.VISIBLE);
		}
	}
	
	/** 펼침창/리스트 아이템 클릭시 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Dispatches on the panel mode. When the panel is closed, the click does nothing.
		if((MainActivity.expandInfo&0xff00)==0x0100){//bookmark
			openBookmarkItem(l, position);
		}else if((MainActivity.expandInfo&0xff00)==0x0200){//chapter
			openChapterItem(l, position);
		}
	}
	
	/** 북마크 선택하여 열기 */
	private void openBookmarkItem(ListView l, int position){
		// A tag may start with a file path followed by TextPageView.recordSeparator. For example,
		// "a.txt" + separator + "0,12,3 hello" sets path to "a.txt" and leaves "0,12,3 hello". A
		// separator at index 0 is not treated as a path.
		BookmarkEntry b = (BookmarkEntry) l.getItemAtPosition(position);
		String tag = b.getTag();
		
		int slash = tag.indexOf(TextPageView.recordSeparator);
		int ln = 0;
		String path = null;
		if(slash > 0){
			path = tag.substring(0, slash);
			tag = tag.substring(slash+1);
		}
		
		int c = tag.indexOf(' ');
		
		// From "0,12,3 hello", pagePart becomes "0,12,3" and then "12,3", which gives pg 12, ln 3 and
		// txt "hello". When there is no first comma, indexOf returns -1, so +1 keeps the whole
		// token.
		String pagePart = tag.substring(0, c);
		pagePart = pagePart.substring(pagePart.indexOf(',') + 1);
		int p = pagePart.indexOf(',');
		int pg;
		try {
			if (p > 0) {
				pg = Integer.parseInt(pagePart.substring(0, p));
				ln = Integer.parseInt(pagePart.substring(p + 1));
			} else {
				pg = Integer.parseInt(pagePart);
			}
		} catch (Exception e) {
			// On a parse failure, a toast is shown and the activity stays open with the poller
			// still running.
			Toast.makeText(this, R.string.bookmark_error, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// lastProgressTime -1 ends the polling loop before the activity finishes and the reader
		// jumps.
		lastProgressTime = -1;
		finish();
		String txt = tag.substring(c + 1);
		// A path switches the reader to that entry as well as the page; without one, only the
		// current document moves.
		if(path!=null){
			openPositionInFile(path, pg, ln, txt);
		}else{			
			openPosition(pg, ln, txt);
		}
	}

	private boolean checkChapterText(String txt) {
		// Asks the active reader to open the entry path. The boolean it returns decides whether
		// the overlay closes.
		if("TextRecycleViewActivity".equals(useActivity)){
			return TextRecycleViewActivity.instance.openDocumentPath(txt);
		}else{
			return TextViewActivity.instance.textView.openEntry(txt);
		}
	}
	

	/** 트리 아이템 클릭하여 열기  */
	private void openChapterItem(ListView l, int position) {
		// Field 2 is the entry path to open, and field 1 is the title put into the "{0}" slot of
		// the failure message.
		String listItem = (String) l.getItemAtPosition(position);
		String[] info = listItem.split("\t");
		if(checkChapterText(info[2])){
			lastProgressTime = -1;
			finish();
		}else{
        	Toast.makeText(this, getString(R.string.notext3).replace("{0}", info[1]), Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * Both icon bitmaps are decoded each time an adapter is made, and refreshList makes a new one
	 * on every chapter reload.
	 */
	public class ChapterAdapter extends ArrayAdapter<String> {
		Bitmap ch1, ch2;
		
		public ChapterAdapter(Context context) {
			super(context, R.layout.file_row6, tmps);
			
			Resources res = context.getResources();
			ch1 = BitmapFactory.decodeResource(res,
					R.drawable.chapter);
			ch2 = BitmapFactory.decodeResource(res,
					R.drawable.chapter2);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder = null;
			ImageView icon;
			TextView head;
			if (v == null) {
				v = inflater.inflate(R.layout.file_row6, parent, false);
				icon = (ImageView) v.findViewById(R.id.icon);
				head = (TextView) v.findViewById(R.id.head);
				v.setTag(new ViewHolder(icon, head));
			} else {
				holder = (ViewHolder) v.getTag();
				icon = holder.icon;
				head = holder.head;
			}
			
			String tag = tmps.get(position);
			String[] rec = tag.split("\t");
			
			// A "-" level gets the second icon and no indent. A numeric level is indented 15dp per
			// level and faded: 255, 191 and 153 alpha for levels 0, 1 and 2 or more. Example:
			// level 2 gives 30dp padding and color 0x99ffffff. In white-icon mode that becomes
			// 0x99000000, because the mask keeps only the alpha byte.
			if(rec[0].equals("-")) {
				v.setPadding(0, 0, 0, 0);
				icon.setColorFilter(null);
				icon.setImageBitmap(ch2);
				if((MainActivity.showLast&0xff00)==0x0100){
					head.setTextColor(0xff000000);
				}else{
					head.setTextColor(0xffffffff);
				}
			} else {
				icon.setImageBitmap(ch1);
				int color = 0xffffffff;
				int alpha = 255;
				int level = Integer.parseInt(rec[0]);
				v.setPadding(AppUtils.dpToPx(FSTextActivity.this, 15)*level, 0, 0, 0);
				switch(level){
				case 0:color = 0xffffffff;alpha=255;break;
				case 1:color = 0xbfffffff;alpha=191;break;
				default:color = 0x99ffffff;alpha=153;break;
				}
				icon.setImageAlpha(alpha);
				if((MainActivity.showLast&0xff00)==0x0100)
					color &= ~0xffffff;
				else color &= ~0;
				head.setTextColor(color);
			}
			head.setText(rec[1]);
			return v;
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Ends the polling loop, which would otherwise keep posting to a destroyed activity, and
		// stops the ad.
		lastProgressTime = -1;
		if(adController!=null){
			adController.stop();
			adController=null;
		}
	}

	/**
	 * Takes i as a 0-based page, moves the reader there, and updates both labels. The percentage
	 * is computed in integer tenths: i=4 with pageCount=7 gives 5000/7=714, shown as 71.4%. A
	 * second value from computeScale is appended only when it differs from the first.
	 */
	private void updateProgressText(int i){
		if(pageCount==0){
			fastSeekTitle.setText(getString(R.string.fastseek) + " 0%");
			fastSeekCount.setText("-/-");
		}else{
			int ii = (i+1)*1000/pageCount;
			float f = (float)ii/10;
			float s;
			/* by page number */
			if("TextRecycleViewActivity".equals(useActivity)){
				TextRecycleViewActivity.instance.goToPageIndex(i);
				s = TextRecycleViewActivity.instance.document.computeScale(f);
			}else{
				TextViewActivity.instance.textView.setView(i);
				s = TextViewActivity.instance.textView.textSource.computeScale(f);
			}
			if(s==f){
				// 100 is spelled out as "100%" because a float of 100 would otherwise print as
				// "100.0%".
				if(f==100)
					fastSeekTitle.setText(getString(R.string.fastseek) + " 100%");
				else
					fastSeekTitle.setText(getString(R.string.fastseek) + " "+f+"%");
			}else{
				fastSeekTitle.setText(buildProgressText(f,s));
			}
			fastSeekCount.setText((i+1)+"/"+pageCount);
		}
		if(infoPage!=null)
			infoPage.setText(fastSeekCount.getText());
    }
    
	private int getCurrentPage() {
		// Returns the reader's 0-based current page, used as the starting point for the seek
		// controls and the header.
		if("TextRecycleViewActivity".equals(useActivity))
			return TextRecycleViewActivity.instance.visiblePage();			
		else
			return TextViewActivity.instance.textView.getCurrentPage();
	}
	
	private void setPendingSeek(int x){
		// Only records the position and time. The polling loop applies it after the wheel has been
		// still for more than 100ms.
		lastPosition=x;
    	lastProgressTime = System.currentTimeMillis();
	}
	
	CharSequence buildProgressText(float f,float s) {
		// The span runs from the end of the label to the end of the string, so only the numbers
		// shrink to 0.9 size. Example: f=71.4 and s=70.0 give "<label> 71.4%(70.0%)", and "
		// 71.4%(70.0%)" is scaled.
		String text = getString(R.string.fastseek);
		int len = text.length();
		String s2;
		if(f==100){
			s2 = text + " 100%("+s+"%)";
		}else{
			s2 = text + " "+f+"%("+s+"%)";
		}
		int len2 = s2.length();
		Spannable sb = new SpannableString(s2);
		sb.setSpan(new RelativeSizeSpan(0.9f), len, len2,	Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	void setupWheel(int i) {
		wheel = (AbstractWheel) findViewById(R.id.fastseek2);
		wheel.setVisibility(View.VISIBLE);
		
		// Items 1..pageCount, so setCurrentItem(i) with a 0-based page shows page i+1.
		NumericWheelAdapter t = new NumericWheelAdapter(this, 1, pageCount, "%d");
		t.setItemResource(R.layout.wheel_text);
		t.setItemTextResource(R.id.text);
		t.setTextSize(18);
		
		wheel.setViewAdapter(t);
		wheel.setCurrentItem(i);
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				// Wheel moves are debounced through setPendingSeek. The seek bar is updated in
				// code, and that sets fromUser to false, so it does not apply the page a second
				// time.
				setPendingSeek(newValue);
				if(fastSeek!=null)
					fastSeek.setProgress(newValue);
			}
		});
	}

	/* seekbar ranges 0 ~ pageCount-1 */
	void setupFastSeek(int i) {
		// Seek bar drags by the user apply at once through updateProgressText, with no debounce,
		// and are mirrored into the wheel.
		fastSeek = (SeekBar) findViewById(R.id.fastseek);
		fastSeek.setVisibility(View.VISIBLE);
		fastSeek.setMax(pageCount - 1);
		fastSeek.setProgress(i);
		fastSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser){
	            	updateProgressText(progress);
	            	if(wheel!=null)
	            		wheel.setCurrentItem(progress);
				}
			}

			public void onStartTrackingTouch(SeekBar arg0) {
			}

			public void onStopTrackingTouch(SeekBar arg0) {
			}
		});
	}

	void showInfoHeader(){
		// The substitute header appears only when the low byte of statusBar is 0, where the system
		// status bar is not shown. It gives the time, page, file name and battery.
		if((MainActivity.statusBar&0xff)==0){
			View info = findViewById(R.id.ihead);
			TextView time = (TextView) info.findViewById(R.id.itime);
			infoPage = (TextView) info.findViewById(R.id.ipage);
			if(pageCount==0)
				infoPage.setText("-/-");
			else
				infoPage.setText((getCurrentPage()+1)+"/"+pageCount);
			TextView file = (TextView) info.findViewById(R.id.ifile);
			time.setText(AppUtils.createDateFormat().format(new Date()));
			file.setText(getActiveReader().getName());
			ImageView batt = (ImageView) info.findViewById(R.id.ibattery);
			Bitmap b = IconBitmaps.batteryBitmap(this);
			batt.setImageBitmap(b);
			info.setVisibility(View.VISIBLE);
		}
	}
	
	void onKeypadPress(Button button) {
		if(pageNumber!=null){
			String key = button.getText().toString();
			String digits = pageNumber.getText().toString();
			// "C" deletes the last digit. The size returns to 16dp once 7 or fewer digits remain.
			if (key.equals("C")) {
				if (digits.length() <= 0)
					return;
				if (digits.length() - 1 < 8)
					pageNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				pageNumber.setText(digits.subSequence(0, digits.length() - 1));
				return;
			}
			// "Go" or "G" jumps to a 1-based page. For example, 15 calls updateProgressText(14). A
			// number above the reader's live page count shows a toast instead. The field is
			// cleared in both cases.
			if (key.equals("Go") || key.equals("G")) {
				if (digits.length() <= 0)
					return;
				// back to fastseek,jump page
				int x = Integer.parseInt(digits.toString());
				if (x <= 0)
					return;
				if (x > getPageCount()) {
					Toast.makeText(this, R.string.outofrange,
							Toast.LENGTH_SHORT).show();
				} else {
					updateProgressText(x - 1);
				}
				pageNumber.setText("");
				return;
			}
			digits = digits.toString() + key.toString();
			// A digit is accepted only while the entry stays under 10 digits and parses above 0.
			// This rejects a leading 0, keeps the value within int range (at most 999,999,999),
			// and shrinks the text past 7 digits.
			if (digits.length() < 10 && Integer.parseInt(digits) > 0) {
				if (digits.length() > 7)
					pageNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				pageNumber.setText(digits);
			}
		}
	}
	
	/** 메뉴 숨기고 북마크 표시 */
	public void showImageSearch2(View view) {
		// Swaps the menu view for the bookmark header and footer.
		bookmarkView.setVisibility(View.VISIBLE);
		foot.setVisibility(View.VISIBLE);
		menus.setVisibility(View.GONE);
	}

	/** 검색 실행 */
	public void showTextSearch(View view) {
		// Each menu action returns a numeric "action" extra to the calling activity: 13 search, 5
		// orientation, 10 more, 11 speech and 12 slide.
		Intent k = new Intent();
		k.putExtra("action", 13);
		setResult(RESULT_OK, k);
		finish();
	}
	
	/** 정렬 설정 */
	public void sortbook(View v){
        String[] n = new String[]{
            	getString(R.string.sort_add),
            	getString(R.string.bm_pos_up2),
            	getString(R.string.bm_name_up2)
            };
        
        // The current sort choice is kept in bits 16-23 of sortFlags: 0 order added, 1 position, 2
        // name. Picking 2 when the flags are 0x00010005 stores 0x00020005. Nothing happens unless
        // the choice changes. A change reloads the list, saves the settings and, for name order,
        // sets pendingFlag.
        final int cnt = (MainActivity.sortFlags >> 16)&0xff;
        ChoiceDialog dd = new ChoiceDialog(this,getString(R.string.bmsort),n,cnt){
			public void onItemSelected(){
				if(selectedPosition != cnt){
					MainActivity.sortFlags = (MainActivity.sortFlags & ~0xff0000) | (selectedPosition << 16);
					reloadBookmarks();
					MainActivity.saveSettings(FSTextActivity.this);
					if(selectedPosition == 2 && !MainActivity.pendingFlag){
						MainActivity.pendingFlag = true;
					}
				}
			}
		};
		dd.show();
	}
	
	/** 목록 창 닫기 */
	public void cls(View v) {
		finish();
	}

	/** 글꼴 설정 */
		public void showFonts(View view) {
			// The overlay is finished before the reader opens its own setup screen. The
			// TextViewActivity path runs only if that instance still exists.
			finish();
			if ("TextRecycleViewActivity".equals(useActivity))
				TextRecycleViewActivity.instance.openFontSetup(false);
			else if (TextViewActivity.instance != null)
				TextViewActivity.instance.showFontSetup();
		}

		/** 색상 설정 */
		public void showColor(View view) {
			finish();
			if ("TextRecycleViewActivity".equals(useActivity))
				TextRecycleViewActivity.instance.openColorSetup();
			else if (TextViewActivity.instance != null)
				TextViewActivity.instance.showColorSetup();
		}

		/** 문자셋 설정 */
		public void showCharset(View view) {
			finish();
			if ("TextRecycleViewActivity".equals(useActivity))
				TextRecycleViewActivity.instance.openFileOptions();
			else if (TextViewActivity.instance != null)
				TextViewActivity.instance.openCharsetMenu();
		}


	public void goHelp(View view) {
		// Opens the help page through an ACTION_VIEW intent for any app that handles the link.
		Intent feedback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/guide"));
		feedback.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(feedback);
	}

	/** 화면 회전 */
	public void showOrient(View view) {
		Intent k = new Intent();
		k.putExtra("action", 5);
		setResult(RESULT_OK, k);
		finish();
	}

	public void startAd() {
		// Any running banner is stopped before a new one is obtained, so only one controller is
		// held at a time. The new banner starts hidden.
		if(adController!=null)
			adController.stop();
		if(MainActivity.adMode==1){
			adController = AdBanner.obtain(this, adBox,true);
			adController.hide();
		}
	}

	public void onResume(){
		super.onResume();
		// Reapplies orientation, brightness and immersive flags on every resume, then rebuilds the
		// seek controls and starts a polling loop.
		ActivityBinder.applyOrientation(this,TextViewActivity.instance);
		AppUtils.setBrightnessSetting(getWindow(),MainActivity.brightness);
		if(MainActivity.fullScreen==2 && Build.VERSION.SDK_INT>18){
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		refreshReaderState();
	}

	public void onPause(){
		super.onPause();
		// 0 leaves the polling loop running but idle until a new wheel change sets a fresh time.
		lastProgressTime = 0;
	}
	
	private void refreshReaderState() {
		// Starts from the reader's current page. The percentage math matches updateProgressText,
		// but the recycle-view reader is not moved here.
		int i = getCurrentPage();
		if(pageCount==0){
			fastSeekTitle.setText(getString(R.string.fastseek) + " 0%");
			fastSeekCount.setText("-/-");
		}else{
			int ii = (i+1)*1000/pageCount;
			float f = (float)ii/10;
			float s;
			/* by page number */
			if("TextRecycleViewActivity".equals(useActivity)){
				s = TextRecycleViewActivity.instance.document.computeScale(f);
			}else{
				TextViewActivity.instance.textView.setView(i);
				s = TextViewActivity.instance.textView.textSource.computeScale(f);
			}
			if(s==f){
				if(f==100)
					fastSeekTitle.setText(getString(R.string.fastseek) + " 100%");
				else
					fastSeekTitle.setText(getString(R.string.fastseek) + " "+f+"%");
			}else{
				fastSeekTitle.setText(buildProgressText(f,s));
			}
			fastSeekCount.setText((i+1)+"/"+pageCount);
		}

		int t = MainActivity.fileSystemType;
		// fileSystemType 2 uses the keypad, 1 only the wheel, 3 both the wheel and the seek bar,
		// and any other value only the seek bar.
		if(t == 2){
			GridView g = (GridView) findViewById(R.id.gridview2);
			FSImageActivity.NumberPadAdapter adapter = new FSImageActivity.NumberPadAdapter(this) {
				@Override
				public void onKeyPressed(Button button) {
					onKeypadPress(button);
				}
			};
			g.setAdapter(adapter);
			pageNumber = (TextView) findViewById(R.id.number);
			pageNumber.setTypeface(null, Typeface.BOLD);
		} else if(t == 1){
			setupWheel(i);
		}else{
			if(t == 3)
				setupWheel(i);
			setupFastSeek(i);
		}
	
		// polls for a pending wheel position and applies it once the wheel has rested for 100ms
		AppUtils.executeAsync(new Runnable() {
			public void run() {
				while(lastProgressTime >= 0){
					if(lastPosition < 0 || lastProgressTime == 0){
						//do nothing
					} else {
						long delta = System.currentTimeMillis() - lastProgressTime;
						// Example: a wheel change at time 1000 and a pass at 1150 give a delta of
						// 150, which is over 100, so the pending page is posted. Each later pass
						// posts again while lastPosition and lastProgressTime stay unchanged.
						if(delta>100){
							runOnUiThread(updateRunnable);
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}, this);
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		// Ads run only while the window has focus. Losing focus stops and drops the controller.
		if(hasFocus){
			startAd();
		}else{
			if(adController!=null){
				adController.stop();
				adController = null;
			}
		}
	}
	
	public void showSlide(View view) {
		Intent k = new Intent();
		k.putExtra("action", 12);
		setResult(RESULT_OK, k);
		finish();
	}

	public void showTts(View view) {
		Intent k = new Intent();
		k.putExtra("action", 11);
		setResult(RESULT_OK, k);
		finish();
	}
	
	public void showMore(View view) {
		Intent k = new Intent();
		k.putExtra("action", 10);
		setResult(RESULT_OK, k);
		finish();
	}
	
	public void showSettings(View view) {
		// Finishes first, then opens preferences with the reader name so the settings screen knows
		// which reader started it.
		finish();
		MainActivity.startPrefActivity(this,useActivity);
	}

	/**
	 * i is the page, a the line within it, and s the text that followed the position in the
	 * bookmark tag.
	 */
	void openPosition(int i, int a, String s) {
		if("TextRecycleViewActivity".equals(useActivity))
			TextRecycleViewActivity.instance.goToPage(i,a,s);
		else
			TextViewActivity.instance.textView.jumpTo(i,a,s);
	}
	
	/**
	 * Like openPosition, but first switches the reader to the entry named fname.
	 */
	void openPositionInFile(String fname,int i, int a, String s){
		if("TextRecycleViewActivity".equals(useActivity))
			TextRecycleViewActivity.instance.applyDocumentChange(fname, i,a,s);
		else
			TextViewActivity.instance.textView.jumpToEntry(fname, i,a,s);
	}
	
	/**
	 * Reads the live count from the reader on each call. The keypad range check uses this, while
	 * the other controls use the pageCount captured in onCreate.
	 */
	private int getPageCount() {
		int i;
		if("TextRecycleViewActivity".equals(useActivity)){
			i = TextRecycleViewActivity.instance.pageCount;
		} else {
			TextPageView textView= TextViewActivity.instance.textView;
			i = textView.getPageCount();
		}
		return i;
	}
	
    /**
     * Returns the reader's entry source. It supplies the chapter list and the file name in the
     * header.
     */
    private ArchiveEntrySource getActiveReader() {
    	if("TextRecycleViewActivity".equals(useActivity)){
			return  TextRecycleViewActivity.instance.document;
		} else {
			TextPageView textView= TextViewActivity.instance.textView;
			return textView.textSource;
		}
    }

}
