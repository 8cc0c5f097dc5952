/*
 * Lets the user pick one line from a text reader's current content and open that reader's bookmark
 * dialog for it. onCreate first makes sure the needed reader activity's static instance exists,
 * then fills the list from either TextRecycleViewActivity.buildSearchList or the TextViewActivity
 * page texts. SearchResultAdapter puts a ResultViewHolder on each row as its tag, and the click
 * listener reads location, page and offset back from that tag. On a click this activity closes and
 * hands those values to TextPageView.showBookmarkDialog on the calling activity. An ad banner
 * starts when the window gains focus and stops when it loses focus or is destroyed.
 */
package my.dialog;

import android.content.pm.ActivityInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import neo.maruglobal.R;

// 원문 검색중/보던 페이지 검색 결과를 북마크로 등록할수 있는 액티비티
public class AddBookActivity extends Activity{
	/**
	 * Filled once in onCreate and shared by the adapter, which reads it by position.
	 */
	ArrayList<SearchActivity2.SearchResult> results;
	ListView listView;
	View decorView;
	
	/**
	 * callerClass decides which activity hosts the bookmark dialog. callerClass2 decides which
	 * reader supplies the list and the document.
	 */
	String callerClass, callerClass2;
	
	/**
	 * A null location marks a header row, and the click listener ignores rows whose location is
	 * null.
	 */
	class ResultViewHolder
	{
		String location;
		TextView labelView;
		TextView label2View;
		TextView titleView;
		int index;
		/**
		 * Filled from SearchResult.rowLength, not from a page field, and passed to the dialog as
		 * its page argument.
		 */
		int page;
		int offset;
		
		ResultViewHolder(TextView label, TextView label2, TextView title)
		{
			labelView=label;
			label2View=label2;
			titleView=title;
		}
	}	
	
	/**
	 * Opens the help page through ACTION_VIEW, with CLEAR_TOP and NO_ANIMATION set on the intent.
	 */
	public void goHelp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/addbook"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		callerClass=getIntent().getStringExtra("class");
		callerClass2=getIntent().getStringExtra("class2");
		if("TextRecycleViewActivity".equals(callerClass2)) {
			if(TextRecycleViewActivity.instance==null) {
				Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		else {
			if(TextViewActivity.instance==null || TextViewActivity.instance.textView==null) {
				Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		
		decorView = getWindow().getDecorView();
		// Any positive value hides the status bar. Value 2 on API 19 and above also re-applies
		// immersive sticky mode whenever the navigation bar comes back.
		if(MainActivity.fullScreen>0)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int flagList) {
						if ((flagList & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
											| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}
		// Runs before setContentView so that the layout is inflated after the theme is applied.
		AppUtils.applyTheme(this, false);
		
		setContentView(R.layout.addbookactivity);
		
		listView=(ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ResultViewHolder holder=(ResultViewHolder)view.getTag();
				if(holder==null || holder.location==null) return;

				// This activity finishes first because the dialog is shown on the caller, not
				// here.
				finish();
				Runnable completion = null;
				// With an FSTextActivity caller, the document comes from whichever reader
				// callerClass2 names, and the completion reloads FSTextActivity's bookmarks. A
				// TextViewActivity caller gets a null completion, and any unlisted caller does
				// nothing.
				if("FSTextActivity".equals(callerClass) && FSTextActivity.instance!=null)
				{
					if("TextRecycleViewActivity".equals(callerClass2))
					{
						if(TextRecycleViewActivity.instance==null) return;
						completion= new Runnable()
						{
							public void run()
							{
								FSTextActivity.instance.reloadBookmarks();
							}
						};
						TextPageView.showBookmarkDialog(FSTextActivity.instance, TextRecycleViewActivity.instance.document, holder.location, holder.page, holder.offset, completion);	
						return;
					}
					completion= new Runnable()
					{
						public void run()
						{
							FSTextActivity.instance.reloadBookmarks();
						}
					};
					TextPageView.showBookmarkDialog(FSTextActivity.instance, TextViewActivity.instance.textView.getTextInterface(), holder.location, holder.page, holder.offset, completion);
					return;
				}
				Activity context=null;
				if("TextViewActivity".equals(callerClass) && TextViewActivity.instance!=null)
				{
					TextPageView.showBookmarkDialog(TextViewActivity.instance, TextViewActivity.instance.textView.getTextInterface(), holder.location, holder.page, holder.offset, completion);
					return;
				}
				
				if("TextRecycleViewActivity".equals(callerClass))
				{
					if(TextRecycleViewActivity.instance==null) return;
					context=TextRecycleViewActivity.instance;					
				}
				else
					return;
				
				TextPageView.showBookmarkDialog(context, TextRecycleViewActivity.instance.document, holder.location, holder.page, holder.offset, completion);
			}
		});
		
		if("TextRecycleViewActivity".equals(callerClass2))
			results=TextRecycleViewActivity.instance.buildSearchList();
		else results=TextViewActivity.instance.textView.getTextsInPage();
		
		listView.setAdapter(new SearchResultAdapter());
	
		// The ad box is only made visible here. startAd fills it only under the same adMode == 1
		// condition.
		adBox = (ViewGroup) findViewById(R.id.adbox);
		if(MainActivity.adMode==1) adBox.setVisibility(View.VISIBLE);
	}
	
	public class SearchResultAdapter extends ArrayAdapter<SearchActivity2.SearchResult> 
	{
		public SearchResultAdapter() 
		{
			super(AddBookActivity.this, R.layout.search_row, results);
		}

		/**
		 * Created when the adapter is constructed, which happens inside onCreate after the
		 * activity context exists.
		 */
		LayoutInflater inflater = LayoutInflater.from(AddBookActivity.this);
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row=convertView;
			TextView labelView, label2View, titleView;
			ResultViewHolder holder;
			
			// A new row gets its views looked up once and kept in a holder. A recycled row takes
			// them back from its tag.
			if(row==null)
			{
				row = inflater.inflate(R.layout.search_row, null);
				
				labelView = (TextView)row.findViewById(R.id.label);
				label2View = (TextView)row.findViewById(R.id.label2);
				titleView = (TextView)row.findViewById(R.id.title);
				
				holder=new ResultViewHolder(labelView, label2View, titleView);
				row.setTag(holder);
			}
			else
			{
				holder=(ResultViewHolder)row.getTag();
				labelView=holder.labelView;
				label2View=holder.label2View;
				titleView=holder.titleView;
			}
			
			SearchActivity2.SearchResult item=results.get(position);
			// A non-null tag marks a header row, so only the title shows. The holder's fields are
			// reset to -1 and null because holders are reused, and otherwise a recycled header
			// would keep the previous entry's location and become clickable.
			if(item.tag!=null)
			{
				titleView.setText(item.tag);
				titleView.setVisibility(View.VISIBLE);
				labelView.setVisibility(View.GONE);
				label2View.setVisibility(View.GONE);

				holder.index=-1;
				holder.page=-1;
				holder.offset=-1;
				holder.location=null;
			}
			else
			{
				titleView.setVisibility(View.GONE);
				labelView.setVisibility(View.VISIBLE);
				label2View.setVisibility(View.VISIBLE);
				labelView.setText(item.label);
				label2View.setText(item.text);
				
				holder.index=item.row;
				holder.page=item.rowLength;
				holder.offset=item.offset;
				// The row's displayed text becomes the location passed to the bookmark dialog.
				holder.location=item.text.toString();
			}
			return row;
		}
	
	}
	
  	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Stops and drops the banner so that no ad keeps running after the activity is gone.
    	if(adManager!=null) {
			adManager.stop();
			adManager=null;
		}
    }

	@SuppressLint("NewApi")
	@Override
	public void onResume()
	{
		super.onResume();
		// Any exception here is sent through AppUtils.sendErrorMail instead of being thrown out of
		// onResume.
		try
		{
			// A fixed orientation is applied directly. The sensor setting instead locks the
			// current orientation through AppUtils.
			if(MainActivity.orientation!=ActivityInfo.SCREEN_ORIENTATION_SENSOR)
				setRequestedOrientation(MainActivity.orientation);
			else
				AppUtils.lockOrientation(this);
	
			AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
			
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				decorView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
		catch (Exception e)
		{
			String msg=AppUtils.stackTraceToString(e);
			AppUtils.sendErrorMail(this, msg, R.string.errormail_title);
		}
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
  	{
		// Gaining focus restarts the banner. Losing focus stops it and clears the reference, so
		// startAd builds a new one next time.
		if(hasFocus)
			startAd();
		else {
			if(adManager!=null) {
				adManager.stop();
				adManager=null;
			}
		}
	}
	
	ViewGroup	adBox;
	AdBanner adManager;

	/**
	 * Any existing banner is stopped before a new one is requested, so that two never run at once.
	 * The new banner is obtained for adBox and then hidden.
	 */
	public void startAd()
	{
		if(adManager!=null) adManager.stop();
		
		if(MainActivity.adMode==1)
		{
			adManager=AdBanner.obtainSized(adBox, this);
			adManager.hide();
		}
	}
}
