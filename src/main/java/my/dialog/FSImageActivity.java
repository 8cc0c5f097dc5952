/*
 * Runs a fast-seek screen on top of the running image viewer, working directly on the viewer's
 * view taken from ImageViewActivity.instance. It shows the current position as a percentage and a
 * page count, and lets the user pick a page with a seek bar, a spinner wheel or a numeric keypad,
 * depending on MainActivity.fileSystemType. Seek-bar and wheel moves only record a position and a
 * time. A background loop started in refreshView hands that position to seekToPage on the UI
 * thread once it has settled, and setting lastSeekTime to -1 ends the loop. Bookmarks for the open
 * file are read from shared preferences, listed through BookmarkAdapter and previewed in an
 * FSImageView. Menu buttons return an action code in the result intent and finish.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.dialog.FileEntry.BookmarkEntry;
import my.dialog.RecentFragment.NameCallback;
import neo.maruglobal.R;

@SuppressLint("NewApi")
public class FSImageActivity extends ListActivity {
	/**
	 * Shows the selected bookmark's page; loadBookmarks moves it only once it has been laid out
	 * with a nonzero size.
	 */
	FSImageView preview;
	/**
	 * The viewer's own view object, so goToPart calls made here move the page in the viewer
	 * itself.
	 */
	ImageViewView imageView;
	/**
	 * targetPage is the zero-based page of the selected bookmark, or -1 when none is selected.
	 * seekPosition is the pending seek index, in half-page steps when viewMode is above 2.
	 * lastPosition is the last index seekToPage applied.
	 */
	int targetPage = -1, seekPosition = -1, lastPosition = -1;
	Uri fileUri;
	/**
	 * pageCount is the number of seek steps: the source size, doubled when viewMode is above 2.
	 * bookmarkIndex is the highlighted row in bookmarks.
	 */
	int pageCount, bookmarkIndex;
	/**
	 * Milliseconds of the last seek input. 0 means idle (set on pause), and -1 tells the polling
	 * loop to stop.
	 */
	long lastSeekTime;
	ArrayList<BookmarkEntry> bookmarks;
	/**
	 * Part number taken from a bookmark tag's ":sub" suffix, or 0 when the tag has none.
	 */
	int subIndex;
	
	TextView seekTitle, seekSubtitle, detailName;
	AbstractWheel wheel;
	View bookmarkHead, bookmarkFoot, spaceView, decorView, menusView;
	Button collapseButton, addBookButton, sortButton;
	TextView numberDisplay, pageInfo;
	SeekBar seekBar;
	ViewGroup adBox;
	AdBanner adController;
	antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter wheelAdapter;
	HeightAnimation expandAnimation;
	
    /**
     * Set from the boolean "menu" intent extra; when true, the menu panel replaces the bookmark
     * header.
     */
    boolean  menuMode;
	/**
	 * A name just set in the name dialog. The next loadBookmarks selects the bookmark whose tag
	 * starts with that name and a comma, then clears this field.
	 */
	String pendingBookmark;
	
	// tag is "page" or "page:sub"
	final static String formatBookmark(Context context, String tag, int num)
	{
		// Adds num to the page number before the colon, renders the sum with AppUtils.getOrdinal,
		// and appends ImageViewView.partLabel of the sub number if there is one. For example, tag
		// "12:1" with num 0 gives the ordinal of 12 followed by the label for part 1. A
		// non-numeric page makes Integer.parseInt throw.
		String[] parts = tag.split(":");
		String str = AppUtils.getOrdinal(context, Integer.parseInt(parts[0])+num);
		if (parts.length > 1)
			str += ImageViewView.partLabel(Integer.parseInt(parts[1]));
		return str;
	}
	
	/**
	 * Rebuilds bookmarks from the preference keyed "bm-img-" plus the file path. It sorts them,
	 * picks the selected entry, parses its page and part into targetPage and subIndex, then
	 * refreshes the list and the preview. It is called on create and after every add, rename,
	 * delete or resort.
	 */
	private void loadBookmarks(SharedPreferences pref) {
		String comment=null, name;
		// Clearing rather than replacing keeps the adapter's backing list the same object, so
		// notifyDataSetChanged below sees the new contents.
		bookmarks.clear();
		
		if (fileUri != null) {
			File file = new File(name = AppUtils.uriToPath(fileUri));
			comment = pref.getString("bm-img-"+name, null);
			// Reset so that goTo does nothing when the file has no stored bookmarks.
			targetPage = -1;
			
			if (comment != null) {
				List<BookmarkEntry>  branch = RecentFragment.parseBookmarks(this, file, comment, true);
				int  i;
				String stub;
				String[] parts;
				
				// Sorting comes before the pending-name search and before bookmarkIndex is used,
				// so the index always refers to the sorted order.
				RecentFragment.sortBookmarks(branch);
				if (pendingBookmark != null) {
					stub = pendingBookmark+","; pendingBookmark = null;
					// The scan runs from the end, so when several tags start with the same name,
					// the last one in sorted order is selected.
					for (i=branch.size()-1; i>=0; i--)  if (branch.get(i).getTag().startsWith(stub)) {bookmarkIndex = i; break;}
				}
				// tag is "[name,]page[:sub]"
				stub = branch.get(bookmarkIndex).getTag(); name = stub.substring(stub.indexOf(',')+1);
				// For example, tag "Intro,15:2" leaves name as "15:2", giving targetPage 14 and
				// subIndex 2; tag "15" gives targetPage 14 and subIndex 0. When there is no comma,
				// indexOf returns -1, substring starts at 0 and the whole tag is used.
				parts = name.split(":"); targetPage = Integer.parseInt(parts[0])-1;
				subIndex = (parts.length > 1)? Integer.parseInt(parts[1]) : 0;
				bookmarks.addAll(branch);
			}
		}
		
		// The adapter wraps the bookmarks list itself, so after the first load a change notice is
		// enough.
		if (getListAdapter() == null) setListAdapter(new BookmarkAdapter(this));
		else ((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
    	
		// Before layout the preview has zero size and is left untouched.
		if (preview.getWidth() > 0 && preview.getHeight() > 0) {
	    	if (bookmarks.size() == 0)  preview.reset();
	    	else preview.setPosition(targetPage, subIndex);
		}
    }
    
	/**
	 * Attached to the bookmark header while the list is collapsed, so tapping the header closes
	 * the screen through cls.
	 */
	final View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)  {
			 cls(null);
		}
	};

    /**
     * Restores the unselected icon, colour and regular typeface on each visible row except view,
     * which onListItemClick then styles as selected. Rows off screen are styled again by getView
     * when they are reused.
     */
    private void resetRowStyles(ListView l, View view) {
    	View v;
		ViewHolder holder;
		
    	for (int i=0; i<l.getChildCount(); i++)  if ((v = l.getChildAt(i)) != view) {
    		holder = (ViewHolder)v.getTag();
            // When the second byte of MainActivity.showLast is 0x100, the light-theme drawables
            // with black text are used; any other value gives the dark-theme drawables with white
            // text.
            if ((MainActivity.showLast&0xFF00) == 0x100)  {
                holder.icon.setImageResource(R.drawable.bookmark2white);
                holder.label.setTextColor(0xff000000);
            }
            else  {
                holder.icon.setImageResource(R.drawable.bookmark2);
                holder.label.setTextColor(0xffffffff);
            }
    		holder.label.setTypeface(MainActivity.regularTypeface);
    	}
    	
    }
    
	/**
	 * Lists bookmarks with the file_row4 layout and highlights the row at bookmarkIndex with the
	 * active icon and bold text.
	 */
	public class BookmarkAdapter extends ArrayAdapter<BookmarkEntry> {
		private final Context context;

		public BookmarkAdapter(Context context) {
			super(context, R.layout.file_row4, bookmarks);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String s, s1;
			TextView label;
			ImageView icon;
			ViewHolder holder;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			// New rows store their icon and label in a ViewHolder tag so reused rows skip
			// findViewById. resetRowStyles and onListItemClick read the same tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_row4, parent, false);
				icon = (ImageView) convertView.findViewById(R.id.icon);
				label = (TextView) convertView.findViewById(R.id.fileno);
				label.setTextScaleX(0.8f);
				convertView.setTag(holder = new ViewHolder(icon, label));
			}
			else {
				holder = (ViewHolder) convertView.getTag();
				icon = holder.icon;
				label = holder.label;
			}
			// Both branches set the icon, colour and typeface, so a reused row never keeps the
			// highlight of its earlier position.
			if (position == bookmarkIndex)  {
                if ((MainActivity.showLast&0xFF00) == 0x100)  {
                    icon.setImageResource(R.drawable.bookmark_act_black);
                    label.setTextColor(0xff000000);
                }
                else  {
                    icon.setImageResource(R.drawable.bookmark_act);
                    label.setTextColor(0xffffd387);
                }
				label.setTypeface(MainActivity.boldTypeface);
			}
			else  {
                if ((MainActivity.showLast&0xFF00) == 0x100)  {
                    icon.setImageResource(R.drawable.bookmark2white);
                    label.setTextColor(0xff000000);
                }
                else  {
                    icon.setImageResource(R.drawable.bookmark2);
                    label.setTextColor(0xffffffff);
                }
				label.setTypeface(MainActivity.regularTypeface);
			}
			// After this line, position holds the comma index. Above 0, the name before the comma
			// is shown. Exactly 0 means an empty name, so the text after the comma is formatted as
			// a page. -1 formats the whole tag. So "Intro,15" shows "Intro", while ",15" and "15"
			// both show the ordinal of 15.
			s = bookmarks.get(position).getTag();
			// a named bookmark shows its name, otherwise the page
			if ((position = s.indexOf(',')) > 0) s1 = s.substring(0, position);
			else s1 = formatBookmark(FSImageActivity.this, (position == 0)? s.substring(1) : s, 0);
			label.setText(s1);
			
			return convertView;
		}
	}

	/**
	 * Moves the viewer to seek index position. When viewMode is above 2, each source page has two
	 * indices, so the page is position/2 and the part comes from getPageSpan; otherwise the part
	 * is 0.
	 */
	private synchronized void seekToPage(int position) {
		int	sub2;
		ContentPage entry;
		
		sub2 = (imageView.viewMode>2)? getPageSpan(position) : 0;
		// Skips the jump when this index and part are already shown. The polling loop calls this
		// every 100 ms while a position stays set.
		if (lastPosition == position && imageView.part == sub2)  return;
		if (imageView.viewMode>2)  imageView.goToPart(position/2, sub2); else imageView.goToPart(position, sub2);
		updatePageLabels(position);
		// getCurrentPageItem can return null, and then the title is left as it was.
		if ((entry = getCurrentPageItem()) != null)  detailName.setText(imageView.source.getPageTitle(entry)); 
		lastPosition = position;
	}

	private void updatePageLabels(int p) {
		boolean  left;
		
		// Progress uses integer math to one decimal: p=4 with pageCount 30 gives 1000*5/30=166,
		// shown as 16.6%. The last index shows exactly 100%, and zero pages shows 0%.
		seekTitle.setText((pageCount == 0)? getString(R.string.fastseek)+" 0%" : (p+1 != pageCount)? 
				getString(R.string.fastseek)+" "+(float)(1000*(p+1)/pageCount)/10+"%" : getString(R.string.fastseek)+" 100%");
		// In two-page modes the subtitle shows the spread number with an L or R side; mode 3 marks
		// odd indices R and mode 4 marks them L. With fileSystemType 2 the one-based index comes
		// first, so p=5 in mode 3 gives "6(3R)/" followed by pageCount.
		if (imageView.viewMode>2)  {
			left =  (p % 2 > 0);
			if (MainActivity.fileSystemType==2)
				seekSubtitle.setText((p+1)+"("+(p/2+1)+((imageView.viewMode==3)?(left)?"R)/":"L)/":(left)?"L)/":"R)/")+pageCount);
			else
				seekSubtitle.setText(p/2+1+((imageView.viewMode==3)?(left)?"R/":"L/":(left)?"L/":"R/")+pageCount/2);
		}
		else  seekSubtitle.setText((p+1)+"/"+pageCount);
		// pageInfo is set only when setupInfoHeader filled the info header, and it mirrors the
		// subtitle.
		if (pageInfo!=null)  pageInfo.setText(seekSubtitle.getText());
	}
	
	/**
	 * Only records the request and its time. The loop started in refreshView applies it once it
	 * has stayed unchanged for over 100 ms.
	 */
	private synchronized void setSeekPosition(int p) {
		seekPosition = p;
		lastSeekTime = System.currentTimeMillis();
	}

	/**
	 * The polling loop posts this to the UI thread, because seekToPage changes views.
	 */
	final Runnable seekUpdater = new Runnable() {
		public void run() {
			seekToPage(seekPosition);
		}
	};
	
	/**
	 * In a negative viewMode with a view no taller than it is wide, two frames are shown. The
	 * reference page is then the frame request's head once it has loaded, or its tail before that.
	 * In every other case it is the viewer's single position.
	 */
	private ContentPage getCurrentPageItem() {
		return (imageView.viewMode<0 && imageView.viewHeight<=imageView.viewWidth)? (imageView.frameRequest.loaded)?
				imageView.frameRequest.headPosition : imageView.frameRequest.tailPosition : imageView.position;
	}
	
	/**
	 * Called from onResume. It recomputes seekPosition and pageCount from the viewer, updates the
	 * labels, builds the input control for the current fileSystemType and starts the polling loop.
	 * Without an open source it only shows a toast.
	 */
	private void refreshView() {
		ContentPage  entry;
		
		if (imageView.source == null) {
			Toast.makeText(this, getString(R.string.nofile), Toast.LENGTH_LONG).show();
			return;
		}
		entry = getCurrentPageItem();
		seekPosition = imageView.source.indexOf(entry);
		pageCount = imageView.source.size();
		// Doubling turns source indices into half-page steps, and the second half is picked when
		// the viewer shows part 2 in mode 3 or part 1 in mode 4. Page index 7 in mode 3 at part 2
		// gives seekPosition 15.
		if (imageView.viewMode>2)  { pageCount *= 2; seekPosition *= 2; 
			if ((imageView.viewMode==3 && imageView.part==2) || (imageView.viewMode==4 && imageView.part==1)) seekPosition++;
		}

		imageView.setView(ImageViewView.reloadStep);
		updatePageLabels(seekPosition);
		detailName.setText(imageView.source.getPageTitle(entry));
		
		// Type 2 uses the keypad grid, type 1 the wheel, type 3 the wheel plus the seek bar, and
		// any other value only the seek bar. These are built after pageCount is set, so their
		// ranges match it.
		if (MainActivity.fileSystemType==2)  {
			((GridView)findViewById(R.id.gridview2)).setAdapter(new NumberPadAdapter(this) {
				@Override
				public void onKeyPressed(Button b)  {
					handleKeypad(b);
				}
			});

			numberDisplay = (TextView)findViewById(R.id.number);
			numberDisplay.setTypeface(null, Typeface.BOLD);
		}
		else if (MainActivity.fileSystemType==1)  {
				setupWheel();
		} else {
			if(MainActivity.fileSystemType==3) setupWheel();
			setupSeekBar();
		}
		// applies the latest seek position once it has been stable for 100 ms
		if (MainActivity.fileSystemType != 2)  AppUtils.executeAsync(new Runnable() {
			@Override
			public void run() {
				// Runs until lastSeekTime turns negative, which cls, goTo and onDestroy set. A
				// time of 0, set by onPause, keeps the loop running but fails the check below.
				while (lastSeekTime >= 0) {
					if (seekPosition >= 0 && lastSeekTime > 0 && System.currentTimeMillis() - lastSeekTime > 100) {
						runOnUiThread(seekUpdater);
					}
					try { Thread.sleep(100); } catch (InterruptedException e) {}
				}
			}
		}, this );
	}
    
	/**
	 * Creates the slide animation once. When the list is collapsed (low byte of
	 * MainActivity.expandInfo is 0), spaceView takes the preview height plus the status bar
	 * height; when expanded, it takes the status bar height. It then prepares a 300 ms
	 * HeightAnimation between those two heights, which expand needs to exist before it runs.
	 */
	void setupSlidePanel()  {
		ViewGroup.LayoutParams params;
		int	h;
		
		if (expandAnimation == null) {
			h = preview.getHeight();
			int statusBarHeight =  (int)getResources().getDimension(R.dimen.maru_status_height);
			// With the status bar off, the expanded height is 1 and the collapsed height is the
			// preview height alone.
			if ((MainActivity.statusBar&0xff) == 0) statusBarHeight = 1;
			else h += statusBarHeight;
			params = spaceView.getLayoutParams();
			if ((MainActivity.expandInfo&0xff) == 0)  {params.height = h; addBookButton.setVisibility(View.INVISIBLE); sortButton.setVisibility(View.INVISIBLE); collapseButton.setText(getString(R.string.bookmark2)+" \u25B2"); collapseButton.setBackgroundResource(AppUtils.getTriangleBgDrawable()); bookmarkHead.setBackgroundColor(0);  bookmarkHead.setOnClickListener(closeListener);}
			else {params.height = statusBarHeight; collapseButton.setText(getString(R.string.bookmark2)+" \u25BC");  bookmarkHead.setBackgroundColor(AppUtils.getTransparentBgColor(getResources())); bookmarkHead.setOnClickListener(null); if (menuMode)  bookmarkFoot.setVisibility(View.GONE);}
			spaceView.setLayoutParams(params);
			expandAnimation = new HeightAnimation(spaceView, 300, h, statusBarHeight) {
				@Override
				public void onAnimationFinished() {
					// Brings the arrow text, buttons, background and header listener in line with
					// expandInfo, which expand has already flipped before starting the animation.
					if ((MainActivity.expandInfo&0xff) > 0) {collapseButton.setText(getString(R.string.bookmark2)+" \u25BC"); addBookButton.setVisibility(View.VISIBLE); sortButton.setVisibility(View.VISIBLE); bookmarkHead.setOnClickListener(null);}
					else {collapseButton.setText(getString(R.string.bookmark2)+" \u25B2"); collapseButton.setBackgroundResource(AppUtils.getTriangleBgDrawable()); bookmarkHead.setBackgroundColor(0); addBookButton.setVisibility(View.INVISIBLE); sortButton.setVisibility(View.INVISIBLE); bookmarkHead.setOnClickListener(closeListener);}
					bookmarkHead.invalidate();
				}
			};
		}
	}
	
	/**
	 * Edits the number in numberDisplay from keypad presses: "C" removes the last digit, "Go" or
	 * "G" seeks, and any other key appends its digit.
	 */
	void handleKeypad(Button b) {
		if (numberDisplay == null) return;
		String s = b.getText().toString(), s1 = numberDisplay.getText().toString();
		int sel;
		Toast toast;

		if (s.equals("C")) {
			if (s1.length() <= 0) return;
			// Dropping back below 8 characters restores the 16dip text size that was shrunk to
			// 13dip once the entry passed 7 digits.
			if (s1.length()-1 < 8) numberDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			numberDisplay.setText(s1.subSequence(0, s1.length()-1));
		}
		else if (s.equals("Go") || s.equals("G")) {
			if (s1.length() <= 0)  return;
			if ((sel = Integer.parseInt(s1.toString())) <= 0 )  return;
			// The number is one-based. 0 is ignored, and a value above pageCount shows a toast
			// instead of seeking; the display is cleared in both cases.
			if (sel > pageCount) {
				toast = Toast.makeText(this, R.string.outofrange, Toast.LENGTH_SHORT);
				toast.show();
			}
			else {
				seekToPage(sel-1);
			}
			numberDisplay.setText("");
		}
		else {
			s1 = s1.toString() + s.toString();
			// A digit is kept only while the number stays under 10 digits and positive. This
			// refuses a leading 0 and keeps the value within int range, at most 999999999.
			if (s1.length() < 10 && Integer.parseInt(s1) > 0) {
				if (s1.length() > 7) numberDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				numberDisplay.setText(s1);
			}
		}
	}
	
    /**
     * Offers two actions for a bookmark: "add name" for type 1, "rename" for other types. Choice 1
     * deletes after confirmation and reloads with the first row selected. Choice 0 opens the name
     * dialog, and once a name is set it reloads with that bookmark selected through
     * pendingBookmark.
     */
    void showBookmarkMenu(final BookmarkEntry entry)
    {
    	final int  type = entry.getType();
    	
    	AppUtils.vibrateShort(this);
    	new ChoiceDialog(this, getString(R.string.selectact), (type == 1)? new String[]{
				getString(R.string.addname2bm), getString(R.string.deletebm)
			} : new String[]{
				getString(R.string.rename2bm), getString(R.string.deletebm)
			}, -1) {
    		@Override
            public void onItemSelected() {
    			File file;
    			
    			file = new File(AppUtils.uriToPath(fileUri));
    			if (selectedPosition == 1) {
    				RecentFragment.confirmDeleteBookmark(FSImageActivity.this, entry, file, type, new Runnable() {
    					@Override
    					public void run() {
				    		bookmarkIndex = 0;
				    		loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
    					}
    				});
        		} else {
        			NameCallback callback = new NameCallback() {
						@Override
						public void onNameSet(String comment) {
							pendingBookmark = comment;
							loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
						}
					};
        			RecentFragment.showAddBookmark(FSImageActivity.this, entry, file, type,getString((type==1)? R.string.addname2bm : R.string.rename2bm), callback);
        		} 
            }
		}.show();
    }

    /**
     * Only when the status bar is off, fills the in-layout info header with the time, page text,
     * file name and battery icon. It also sets pageInfo so that updatePageLabels keeps the
     * header's page text current.
     */
    void setupInfoHeader() {
    	View  infoHead;
    	TextView time, file;
    	ImageView  battery;
    	
    	if ((MainActivity.statusBar&0xff) == 0) {
    		infoHead = findViewById(R.id.ihead);
    		time = (TextView) infoHead.findViewById(R.id.itime);
    		pageInfo = (TextView) infoHead.findViewById(R.id.ipage);
    		pageInfo.setText(imageView.buildPageText(0x08));
    		file = (TextView) infoHead.findViewById(R.id.ifile);
            time.setText(AppUtils.createDateFormat().format(new Date()));
            file.setText(imageView.source.getName());
            battery = (ImageView) infoHead.findViewById(R.id.ibattery);
    		battery.setImageBitmap(IconBitmaps.batteryBitmap(this));
            infoHead.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * A twelve-key grid whose labels depend on orientation. Each button's click listener passes
     * the button to onKeyPressed, which subclasses supply.
     */
    abstract static class NumberPadAdapter extends BaseAdapter {
    	NumberPadAdapter(Activity activity) {
			this.activity = activity;
		}

		Activity activity;
		
		@Override
		public int getCount() {
			return 12;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Portrait mapping: positions 0 to 2 read 1 to 3, 3 reads 0, 4 to 6 read 4 to 6, 7 is C, 8
		 * to 10 read 7 to 9, and 11 is the go key.
		 */
		public View buildPortraitKey(int position, View convertView, boolean h) {
			Button button;
			String s;  
    		int resource = -1, txColor = 0xFF101010;
			
			 if (convertView == null) {
			    	// Background, text style and listener are set only on new buttons; a reused
			    	// button keeps them and only its label is set again below.
			    	convertView = button = new Button(activity);
			    	if ((MainActivity.showLast&0xFF00) == 0x100)  {
                        if (position==7) resource=R.drawable.q_dark_w;
                        else if (position==11) {resource = R.drawable.q_go_w; txColor=0xFF332000;}
                        else resource = R.drawable.q_grey2_w;
                    }
			    	else  {
                        if (position==7) { resource=R.drawable.q_dark; txColor=0xFFA0A0A0;}
                        else if (position==11) resource=R.drawable.q_go;
                        else { resource=R.drawable.q_grey2; txColor=0xFFE0E0E0;}
                    }
                    button.setBackgroundResource(resource);
			    	button.setTextColor(txColor);
			    	button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			    	if (h) {
			    		button.setPadding(button.getPaddingLeft(), 0, button.getPaddingRight(), 0);
			    		// When h is true (screenSize below 7), keys get no vertical padding and a
			    		// fixed 36dp height.
			    		button.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 36)));
			    	}
			    	button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onKeyPressed((Button) v);
						}
					});
			    }
			    else button = (Button)convertView;
				
				if (position == 7) s = "C";
				else if (position == 3) s = "0";
				else if (position == 11) {
					// Above API 23 in multi-window mode the go key is shortened to "G", which
					// handleKeypad accepts like "Go".
					s = (Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode())? "G" : "Go"; 	
				}
				else {
					if (position < 3) position++; else if (position >= 7) position--;
					s = String.valueOf(position);
				}
				
				button.setText(s);
				
				return convertView;
		}
		
		/**
		 * Landscape mapping: positions 0 to 4 read 1 to 5, 5 is C, 6 to 9 read 6 to 9, 10 reads 0,
		 * and 11 is the go key.
		 */
		public View buildLandscapeKey(int position, View convertView, boolean h) {
			Button button;
			String s;  
    		int resource = -1, txColor = 0xFF101010;
			
			 if (convertView == null) {
			    	convertView = button = new Button(activity);
			    	if ((MainActivity.showLast&0xFF00) == 0x100)  {
                        if (position==5) resource=R.drawable.q_dark_w;
                        else if (position==11) {resource = R.drawable.q_go_w; txColor=0xFF332000;}
                        else resource = R.drawable.q_grey2_w;
                    }
			    	else  {
                        if (position==5) { resource=R.drawable.q_dark; txColor=0xFFA0A0A0;}
                        else if (position==11) resource=R.drawable.q_go;
                        else { resource=R.drawable.q_grey2; txColor=0xFFE0E0E0;}
                    }
                    button.setBackgroundResource(resource);
                    	button.setTextColor(txColor);
                    	button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		if (h) {
			    		button.setPadding(button.getPaddingLeft(), 0, button.getPaddingRight(), 0);
			    		button.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 36)));
			    	}
			    	button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onKeyPressed((Button) v);
						}
					});
			    }
			    else button = (Button)convertView;
				
				if (position == 5) s = "C";
				else if (position == 10) s = "0";
				else if (position == 11) {
					s = (Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode())? "G" : "Go"; 	
				}
				else s = String.valueOf((position < 5)? ++position : position);
				
				button.setText(s);
				
				return convertView;
		}

		public abstract void onKeyPressed(Button b);
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Portrait or landscape picks the key order, and a screenSize below 7 picks the
			// compact key height.
			if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				if (MainActivity.screenSize < 7) {
					return buildPortraitKey(position, convertView, true);
				}
				return buildPortraitKey(position, convertView, false);
			} else {
				if (MainActivity.screenSize < 7) {
					return buildLandscapeKey(position, convertView, true);
				}
				return buildLandscapeKey(position, convertView, false);
			}
		}
    }

    static class ViewHolder {
		ImageView icon;
		TextView label;
	
		public ViewHolder(ImageView icon, TextView label) {
			this.icon = icon;
			this.label = label;
		}
	}
    
	/**
	 * Returns part 2 for odd indices in mode 3 and for even indices in mode 4, otherwise part 1.
	 * Index 5 in mode 3 gives 2 and index 4 gives 1, matching the half-page doubling in
	 * refreshView.
	 */
	int getPageSpan(int position) {
		boolean 	backside = (position % 2 > 0);
		return ((backside && imageView.viewMode == 3) || (!backside && imageView.viewMode == 4))?2:1;
	}
	
	/**
	 * In modes 3 and 4 the wheel lists pageCount/2 spreads, each with L and R sides in the order
	 * that mode uses; other modes list numbers 1 to pageCount. A turn records the new index and
	 * keeps the seek bar, if present, in step.
	 */
	void setupWheel() {
		wheel = (AbstractWheel) findViewById(R.id.fastseek2);
		wheel.setVisibility(View.VISIBLE);
		if (imageView.viewMode == 3) {
			wheelAdapter = new antistatic.spinnerwheel.adapters.ArrayWheelAdapter(this, 1, pageCount/2, new String[]{"L","R"});
		} else if (imageView.viewMode == 4) {
			wheelAdapter = new antistatic.spinnerwheel.adapters.ArrayWheelAdapter(this, 1, pageCount/2, new String[]{"R","L"});
		}
		else  {
			wheelAdapter = new antistatic.spinnerwheel.adapters.NumericWheelAdapter(this, 1, pageCount);
		}
		wheelAdapter.setItemResource(R.layout.wheel_text);
		wheelAdapter.setTextSize(18);
		wheelAdapter.setItemTextResource(R.id.text);
		wheel.setViewAdapter(wheelAdapter);
		// The wheel takes seekPosition directly as its item index, in the same units as the seek
		// bar.
		wheel.setCurrentItem(seekPosition);
		wheel.addChangingListener(new antistatic.spinnerwheel.OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldp, int newp) {
				// Locks the activity, the same monitor that seekToPage and setSeekPosition use.
				synchronized(FSImageActivity.this){
					setSeekPosition(newp);
					if (seekBar != null) seekBar.setProgress(newp);
				}
			}
		});
	}

	/**
	 * Setting lastSeekTime to -1 before finishing stops the polling loop.
	 */
	public void cls(View v) {
		lastSeekTime = -1;
		finish();
	}
	
	/**
	 * Jumps only when a bookmark is selected, since targetPage stays -1 otherwise; it also stops
	 * the polling loop before closing.
	 */
	public void goTo(View v)  {
		if (targetPage >= 0)  {
			lastSeekTime = -1;
			imageView.goToPart(targetPage, subIndex);
			finish();
		}
	}
	
	/**
	 * Opens the action menu for the selected bookmark, or shows a toast when there are none. The
	 * bounds check skips an index beyond the list.
	 */
	void openCurrentBookmark()  {
	
		if (bookmarks.size() == 0) {
    		Toast.makeText(this, R.string.nobookmark, Toast.LENGTH_SHORT).show();
    		return;
    	}
		if (bookmarkIndex < bookmarks.size()) showBookmarkMenu(bookmarks.get(bookmarkIndex));
	}
	
	/**
	 * Starts the banner when the window gains focus, and stops and drops it when focus is lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			startAd();
		} else {
			if (adController != null) {
				adController.stop();
				adController = null;
			}
		}
	}
	
	 @Override
    public void onDestroy()
    {
    	super.onDestroy();
		// Also ends the polling loop when the activity is destroyed without cls or goTo.
		lastSeekTime = -1;
    	if  (adController != null)   {  adController.stop();   adController = null;  }
    }

	@Override
    protected void onListItemClick(ListView l, View view, int position,  long id) {
		String s;
		String[] parts;
		int  t;
		
		if (bookmarkIndex == position) goTo(null);
		else {
			resetRowStyles(l, view);
			s = ((BookmarkEntry)l.getItemAtPosition(position)).getTag();
			t = s.indexOf(',');
			s = s.substring(t+1);
			bookmarkIndex = position;
			parts = s.split(":"); targetPage = Integer.parseInt(parts[0])-1;
			subIndex = (parts.length > 1)? Integer.parseInt(parts[1]) : 0;
			final View itemView = view;

			// The highlight and preview move are posted to run after the click handling returns.
			// handler runs on the UI thread, so runOnUiThread runs its task at once.
			handler.post(new Runnable() {
				public void run() {
					runOnUiThread (new Runnable() {
						public void run() {
							ViewHolder holder = (ViewHolder)itemView.getTag();

				            if ((MainActivity.showLast&0xFF00) == 0x100) {
				                holder.icon.setImageResource(R.drawable.bookmark_act_black);
				    			holder.label.setTextColor(0xff000000);
				            }
				            else {
	                            holder.icon.setImageResource(R.drawable.bookmark_act);
	                            holder.label.setTextColor(0xffffd387);
				            }
                            holder.label.setTypeface(MainActivity.boldTypeface);
                            preview.setPosition(targetPage, subIndex);
						}
					});
				}
	      });
		}		
    }
	
	/**
	 * Created during construction on the main thread, so its posts run on the UI thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Its range 0 to pageCount-1 uses the same index units as seekPosition. Only user changes are
	 * handled, so wheel-driven setProgress calls don't echo back.
	 */
	void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.fastseek);
		seekBar.setVisibility(View.VISIBLE); seekBar.setMax(pageCount-1); seekBar.setProgress(seekPosition);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)  {
				if (fromUser) {
					setSeekPosition(progress);
					if (wheel != null) wheel.setCurrentItem(progress);
				}
			}
			@Override	public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override	public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}
	
    /**
     * Closes at once if the image viewer or its view is missing, since every part of this screen
     * works on that view. The layout chosen for fileSystemType 2 is the keypad one.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	MainActivity.initScreenSize(this);
    	MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		if (ImageViewActivity.instance == null || ImageViewActivity.instance.view == null) {
			finish();
			return;
		}
    	AppUtils.applyTheme(this, true);
    	setContentView((MainActivity.fileSystemType != 2)? R.layout.fastseekactivity2 : R.layout.fastseekactivity2_no);
    	preview = (FSImageView)findViewById(R.id.preview);
    	imageView = ImageViewActivity.instance.view;
    	bookmarks = new ArrayList<BookmarkEntry>();
    	seekTitle = (TextView) findViewById(R.id.fastseektitle); seekSubtitle = (TextView) findViewById(R.id.fastseektitle2); detailName = (TextView) findViewById(R.id.detailname);
    	bookmarkHead = findViewById(R.id.bookmark_head); bookmarkFoot = findViewById(R.id.bookmark_foot); bookmarkFoot.setBackgroundColor(AppUtils.getTransparentBgColor(getResources()));
    	collapseButton = (Button) bookmarkHead.findViewById(R.id.collaps); addBookButton = (Button) bookmarkHead.findViewById(R.id.addbook); sortButton = (Button) bookmarkHead.findViewById(R.id.sortbook);
    	findViewById(R.id.bookmark);  spaceView = findViewById(R.id.space); menusView = findViewById(R.id.menus); menuMode = getIntent().getBooleanExtra("menu", false);

        if (menuMode)  {
            bookmarkHead.setVisibility(View.GONE); menusView.setVisibility(View.VISIBLE);
            // When the second byte of MainActivity.menuButton is 3, the invert entry is hidden and
            // the slide entry shown.
            if (((MainActivity.menuButton>>8)&0xff) == 3)  {findViewById(R.id.invertId).setVisibility(View.GONE); findViewById(R.id.slideId).setVisibility(View.VISIBLE);}
        }
		decorView = getWindow().getDecorView();
		if (MainActivity.fullScreen > 0) {
	        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// With fullScreen 2 on API above 18, immersive sticky mode is set again whenever
				// the navigation bar reappears.
				if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
					decorView.setOnSystemUiVisibilityChangeListener(
							new View.OnSystemUiVisibilityChangeListener() {
								@Override
								public void onSystemUiVisibilityChange(int visibility) {
									if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
										decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
									}
								}
							});
				}
		}
		adBox = (ViewGroup)findViewById(R.id.adbox); if (MainActivity.adMode == 1) adBox.setVisibility(View.VISIBLE);

    	// Read before loadBookmarks; a null Uri leaves the bookmark list empty.
    	fileUri = (Uri) getIntent().getParcelableExtra("file");
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	public boolean onItemLongClick(AdapterView<?> l, View v, int pos, long id) {
                showBookmarkMenu((BookmarkEntry) l.getItemAtPosition(pos));
                return true;
            }
        });
		loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		// 0 keeps the polling loop alive but stops it applying positions until a new seek input
		// records a fresh time.
		lastSeekTime = 0;
    }
    
    @Override
    public void onResume() {
    	// Orientation, brightness and immersive mode are applied before refreshView. Any exception
    	// is sent through AppUtils.sendErrorMail and not rethrown.
    	super.onResume();
    	try  { 
    		ActivityBinder.applyOrientation(this, ImageViewActivity.instance);
    		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
    		if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
    			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);}
    		refreshView();
    	}
    	catch(Exception e)  {
    		AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
    	}
    }

	/**
	 * Stops any running banner first so only one runs, and creates a hidden one only when adMode
	 * is 1.
	 */
	public void startAd() {
		if (adController != null) {
			adController.stop();
		}
		if (MainActivity.adMode == 1) {
			adController = AdBanner.obtain(this, adBox, true);
			adController.hide();
		}
	}
	
    /**
     * Only archive or PDF sources accept bookmarks; others get an info dialog. With a loaded
     * two-page frame, a dialog offers both pages: getCurrentPath bookmarks the tail page, and
     * getUri bookmarks the head page when noClicked is set. Otherwise the current page and part
     * are bookmarked. Each path reloads the list through runnable.
     */
    public void addbook(View view) {
    	ContentPage  entry;
    	ImageViewView   view1;
    	ImageSource  archive;
    	int  current, p, r;
    	
    	view1 = ImageViewActivity.instance.view;
    	archive = view1.source;
        if (!AppUtils.isArchiveOrPdf(AppUtils.getFileExtensionLower(archive.getName()))) {
        	new ShowAgainDialog(this, getString(R.string.info), getString(R.string.notzip), false, false).getIndex();
            return;
        }
    	entry = view1.position;
    	current = archive.indexOf(entry);
    	// An index at or beyond size is not a real page, so nothing is bookmarked.
    	if (current >= archive.size()) { Toast.makeText(this, getString(R.string.nocontent), Toast.LENGTH_SHORT).show(); return; }
        Runnable  runnable = new Runnable() {
			@Override
			public void run() {
				loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
			}
		};
    	if ((view1.isPaired()) && view1.frameRequest.loaded) {
    		p = archive.indexOf(view1.frameRequest.tailPosition);
    		r = archive.indexOf(ImageViewActivity.instance.view.frameRequest.headPosition);
    		ShowAgainDialog e = new ShowAgainDialog(this, getString(R.string.bookmark),
    				getString(R.string.addbookmark4),
    				AppUtils.getOrdinal(this, p + 1), AppUtils.getOrdinal(this, r + 1)) {
				@Override
				public void getCurrentPath() {
		    		ImageViewView.showBookmarkDialog(FSImageActivity.this,
		    				archive.getUri(), archive.getPageTitle(ImageViewActivity.instance.view.frameRequest.tailPosition), p, 0, runnable);
				}
				@Override
				public void getUri() {
					if (noClicked)  ImageViewView.showBookmarkDialog(FSImageActivity.this, archive.getUri(), archive.getPageTitle(ImageViewActivity.instance.view.frameRequest.headPosition), r, 0, runnable);
			    }
    		};
    		e.showNeutralButton(); e.getIndex();
    	}
    	else
    		ImageViewView.showBookmarkDialog(this, archive.getUri(), archive.getPageTitle(view1.position), current, view1.part, runnable);
    }

    /**
     * The sort mode lives in bits 16 to 23 of MainActivity.showProgress. Choosing a different mode
     * stores it, reloads the list and saves settings. Choosing 2 when showProgress is 0x00010005
     * gives 0x00020005.
     */
    public void sortbook(View view) {
    	final String[] menus = {
    			getString(R.string.sort_add), getString(R.string.bm_pos_up2), getString(R.string.bm_name_up2),
    		};
    	final int sortMode = (MainActivity.showProgress>>>16)&0xff;
    	
    	new ChoiceDialog(this, getString(R.string.bmsort), menus, sortMode) {
    		@Override
            public void onItemSelected() {
                if (selectedPosition  != sortMode) {
                	MainActivity.showProgress = ((selectedPosition )<<16)|(MainActivity.showProgress&~0xff0000);
    				loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
    				MainActivity.saveSettings(FSImageActivity.this);
                    if (selectedPosition  == 2) {
                    	if (!MainActivity.pendingFlag)  MainActivity.pendingFlag = true;
                    }
                }
            }
		}.show();
	}

    /**
     * Returns action code 2 in the result intent and closes; the show methods below follow the
     * same pattern with their own codes.
     */
    public void showCropImage(View view) {
        Intent intent = new Intent();
        intent.putExtra("action", 2);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Switches from the menu panel back to the bookmark header and footer.
     */
    public void showImageSearch2(View view) {
    	bookmarkHead.setVisibility(View.VISIBLE); bookmarkFoot.setVisibility(View.VISIBLE); menusView.setVisibility(View.GONE);
    }
    
    public void showInvert(View view) {
        Intent intent = new Intent();
      	intent.putExtra("action", 3);
      	setResult(RESULT_OK, intent);
      	finish();
    }
    
    public void showMore(View v) {
    	Intent intent = new Intent();
    	intent.putExtra("action", 10);
    	setResult(RESULT_OK, intent);
    	finish();
    }
    
    public void showOrient(View view) {
    	Intent  intent = new Intent();
    	intent.putExtra("action", 5);
    	setResult(Activity.RESULT_OK, intent);
    	finish();
    }
    
    public void showPageOrder(View v) {
    	Intent  intent = new Intent();
    	intent.putExtra("action", 4);
    	setResult(Activity.RESULT_OK, intent);
    	finish();
    }
    
    /**
     * Closes this screen before opening the preferences screen for the viewer.
     */
    public void showSettings(View view) {
    	finish();
    	MainActivity.startPrefActivity(this, "ImageViewActivity");
    }
    
    public void showSlide(View v) {
    	Intent intent = new Intent();
    	intent.putExtra("action", 12);
    	setResult(RESULT_OK, intent);
    	finish();
    }

	/**
	 * Flips the low byte of expandInfo and runs expandAnimation, with direction 1 when currently
	 * expanded and 0 when collapsed. Before expanding, it pins the collapse button to its current
	 * width and removes its background. It relies on setupSlidePanel having created
	 * expandAnimation.
	 */
	public void expand(View view) {
		LinearLayout.LayoutParams params;
		
		if ((MainActivity.expandInfo&0xff) > 0) {
			expandAnimation.setDirection(1);
			spaceView.startAnimation(expandAnimation);
			MainActivity.expandInfo &= 0xffffff00;
		}
		else
		{
			params = (LinearLayout.LayoutParams)collapseButton.getLayoutParams();
			params.width = collapseButton.getWidth();
			collapseButton.setLayoutParams(params);
			collapseButton.setBackgroundResource(0);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentBgColor(getResources()));
			expandAnimation.setDirection(0);
		 	spaceView.startAnimation(expandAnimation);
			MainActivity.expandInfo = (MainActivity.expandInfo&0xffffff00)|1;
		}
	}

	public void goHelp(View view)  {
		// Opens the help page with ACTION_VIEW, and the flags clear activities above it and turn
		// off the transition animation.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/fastseek-help"));

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
}
