/*
 * Searches the text already laid out in an open reader screen and lists each match as a tappable
 * snippet. The "class" intent extra picks the reader, and both readers are reached through their
 * static instance fields. searchAll checks the query and runs searchRows in the background, where
 * collectMatches appends to the shared results list; a ResultAdapter then shows that same list.
 * The list and query are handed to the reader so onResume can restore them when the screen is
 * reopened, and tapping a row closes this screen and asks the reader to jump to the match.
 */
package my.dialog;

import android.view.WindowManager;
import android.content.pm.ActivityInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import neo.maruglobal.R;

public class SearchActivity2 extends Activity {

	View header;
	ListView resultList;
	TextView descText;
	EditText searchText;
	View searchLayout;
	Button collapseButton;
	ViewGroup adBox;
	AdBanner ad;

	InputMethodManager inputMethods;
	String query;
	String sourceClass;
	CheckBox ignoreCase;

	/**
	 * Shared with the adapter and, after a search, with the reader activity as the same object, so
	 * clearing or filling it changes what both of them see.
	 */
	ArrayList<SearchResult> results = new ArrayList<>();
	ResultAdapter adapter;
	/**
	 * Counts every match found, including those past the 2000 kept in results; comparing the two
	 * tells whether the list was cut short.
	 */
	int matchCount;

	ExpandAnimation expandAnimation;

	/**
	 * Finds each occurrence of match in src from offset on and returns the position just after the
	 * last one found, or offset unchanged if none is found. searchRows passes that value back in,
	 * so a longer buffer is rescanned without recording earlier matches again. The label is
	 * page/linesPerPage + 1, then page%linesPerPage + 1; for page 57 with 20 lines per page it is
	 * "3/18".
	 */
	private int collectMatches(String src, String match, int page, int textIndex, int offset, int linesPerPage) {
		String line2 = src;
		boolean exact = ignoreCase.isChecked() == false;
		String item = match.toLowerCase();
		do {
			int index = src.indexOf(match, offset);
			boolean matched = index >= 0;
			if(!matched) {
				// When the exact-case lookup fails, the lowercase comparison is tried only while
				// exact is false; otherwise the scan stops here.
				if(exact) break;
				index = src.toLowerCase().indexOf(item, offset);
				if(index < 0) break;
			}
			// hl is the match position inside the shown text; when src is longer than the snippet
			// length the shown text is an excerpt, so the position is searched again inside it, in
			// lowercase when the match came from the case-insensitive path.
			int hl = index;
			if(src.length() > SearchFragment.snippetLength) {
				line2 = SearchFragment.excerpt(src, match.length(), index, SearchFragment.snippetLength, offset);
				hl = matched == false ? line2.toLowerCase().indexOf(item) : line2.indexOf(match);
			}
			else hl = index;

			if(matchCount < 2000) { //결과는 최대 2000개까지만 보관한다.
				results.add(new SearchResult(SearchFragment.highlight(line2, match, hl), page, textIndex, index, (page / linesPerPage + 1) + "/" + (page % linesPerPage + 1) ));
			}
			++matchCount;
			// Advancing past the whole match means overlapping occurrences are not counted.
			offset = index + match.length();
		} while(true);
		return offset;
	}

	/**
	 * Consecutive lines that share the same getLineStyle value are joined into one buffer that
	 * grows one line at a time, so a query spanning a line break is still found. Each match is
	 * tagged with the line at which it first became findable.
	 */
	private void searchRows(Paginator layout, String query, int linesPerPage) {
		try {
			int lineCount = layout.getLineCount();
			StringBuilder buf = new StringBuilder();
			for(int i = 0; i < lineCount; i++) {
				int textIndex = layout.getLineStyle(i);
				int j = i;
				buf.setLength(0);
				buf.append(layout.getLine(j));
				int offset = collectMatches(buf.toString(), query, i, textIndex, 0, linesPerPage);
				for(j = i + 1; j < lineCount; j++) {
					if(layout.getLineStyle(j) != textIndex) break;
					buf.append(layout.getLine(j));
					offset = collectMatches(buf.toString(), query, j, textIndex, offset, linesPerPage);
				}
				// Leaves i on the group's last line so the loop's increment starts the next group
				// at the first line with a different style.
				i = j - 1;
			}
		} catch(Exception ex) {
			//검색 중의 에러는 무시한다.
		}
	}

	/**
	 * While the search panel is visible, the keyboard is hidden and the animation runs in mode 1;
	 * otherwise it runs in mode 0. onFinished then sets the button icon and text for that mode.
	 */
	public void expand(View v) {
		ExpandAnimation anim = this.expandAnimation;
		if(searchLayout.getVisibility() == View.VISIBLE) {
			searchText.clearFocus();
			inputMethods.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			anim.begin(1);
		}
		else anim.begin(0);
		searchLayout.startAnimation(anim);
	}

	public void goHelp(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/search-guide"));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, false);
		Intent intent = getIntent();
		// Decides which reader is searched and jumped into; any value other than
		// "TextRecycleViewActivity" means TextViewActivity.
		sourceClass = intent.getStringExtra("class");
		if("TextRecycleViewActivity".equals(sourceClass)) {
			if(TextRecycleViewActivity.instance == null) {
				//텍스트 화면이 없으면 검색할 수 없다.
				Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		else {
			if(TextViewActivity.instance == null || TextViewActivity.instance.textView == null) {
				//텍스트 화면이 없으면 검색할 수 없다.
				Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		if(MainActivity.fullScreen > 0) { // full screen
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.searchactivity2);
		final Activity act = this;
		inputMethods = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		final Button button = (Button)findViewById(R.id.searchall);
		header = findViewById(R.id.header);
		TextView label = (TextView)header.findViewById(R.id.label2);
		collapseButton = (Button)findViewById(R.id.collaps);
		searchLayout = findViewById(R.id.search);
		searchText = (EditText) searchLayout.findViewById(R.id.txt);
		searchText.setText(intent.getStringExtra("text"));
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchAll(null);
					return true;
				}
				return false;
			}
		});
		ignoreCase = (CheckBox)searchLayout.findViewById(R.id.ignorecase);
		// A set 0x80000 bit in fileOpt means case-sensitive search, so the box starts checked when
		// the bit is clear. The listener keeps the two in step and clears query, so the next
		// searchAll runs again even for the same text.
		if((MainActivity.fileOpt & 0x80000) == 0) ignoreCase.setChecked(true);
		ignoreCase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MainActivity.fileOpt = isChecked ? (MainActivity.fileOpt & ~0x80000) : (MainActivity.fileOpt | 0x80000);
				query = null;
				MainActivity.saveSettings(act);
			}
		});
		Configuration config = getResources().getConfiguration();
		// Snippets are 40 characters in portrait on displays up to 720 pixels wide, and 50
		// otherwise.
		SearchFragment.snippetLength = config.orientation == Configuration.ORIENTATION_PORTRAIT && getWindowManager().getDefaultDisplay().getWidth() <= 720 ? 40 : 50;
		ListView list = (ListView)findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The holder carries the style index and the in-buffer offset of the match, which
				// are the values the reader's jump methods take.
				ResultViewHolder holder = (ResultViewHolder)v.getTag();
				if(holder != null) {
					finish();
					if("TextRecycleViewActivity".equals(sourceClass)) TextRecycleViewActivity.instance.goToPage(holder.rowLength, holder.offset, query);
					else TextViewActivity.instance.textView.jumpTo(holder.rowLength, holder.offset, query);
				}
			}
		});
		resultList = list;

		button.setBackgroundResource(AppUtils.getThemeDrawable());
		button.setTextColor(AppUtils.getAccentColor());
		descText = (TextView)findViewById(R.id.desc);
		int size = (int)(getResources().getDimension(R.dimen.maru_search_condition_height));
		expandAnimation = new ExpandAnimation(searchLayout, 200, size, 0, false) {
			@Override
			public void onFinished() {
				if(this.mMode == 0) {
					collapseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.expand2, 0, 0, 0);
					collapseButton.setText(R.string.closesearch);
				} else {
					collapseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.collaps2, 0, 0, 0);
					collapseButton.setText(R.string.searchagain);
				}
				searchLayout.invalidate();
			}
		};

		adBox = (ViewGroup)findViewById(R.id.adbox);
		if(MainActivity.adMode == 1) {
			adBox.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(ad != null) {
			ad.stop();
			ad = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		try {
			if(MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) setRequestedOrientation(MainActivity.orientation);
			else AppUtils.lockOrientation(this);
			AppUtils.setBrightnessSetting(this.getWindow(), MainActivity.brightness);

			//이전기록이 있을 경우 이를 복원한다.
			if("TextRecycleViewActivity".equals(sourceClass)) {
				// Copies the reader's stored results only when they are a different list object;
				// after a search here the reader holds this very list, and clearing it before
				// addAll would empty both.
				if(TextRecycleViewActivity.instance.searchItems != null && TextRecycleViewActivity.instance.searchItems != this.results) {
					this.results.clear();
					this.results.addAll(TextRecycleViewActivity.instance.searchItems);
					query = TextRecycleViewActivity.instance.lastText;
					adapter = new ResultAdapter();
					resultList.setAdapter(adapter);
					resultList.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(TextViewActivity.instance.searchResults != null && TextViewActivity.instance.searchResults != this.results) {
					this.results.clear();
					this.results.addAll(TextViewActivity.instance.searchResults);
					query = TextViewActivity.instance.pendingText;
					adapter = new ResultAdapter();
					resultList.setAdapter(adapter);
					resultList.setVisibility(View.VISIBLE);
				}
			}
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Forces the soft keyboard open each time the screen resumes.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch(Exception ex) {
			// A failure while restoring is reported through the error mail helper.
			AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(ex), R.string.errormail_title);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The banner runs only while the window has focus, and it is stopped and dropped when
		// focus is lost.
		if(hasFocus == true) {
			startAd();
		}
		else {
			if(ad != null) {
				ad.stop();
				ad = null;
			}
		}
	}

	public void searchAll(View v) {
		searchText.clearFocus();
		inputMethods.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		String query = searchText.getText().toString();
		// Empty input just clears the message, and single characters are rejected, so every search
		// has at least two characters.
		if(query.length() == 0) {
			descText.setText("");
			return;
		}
		if(query.length() == 1) {
			descText.setText(R.string.tooshort);
			return;
		}
		// Repeating the current query does not search again while the previous run left a
		// non-empty adapter; toggling the case box clears query to force a new run.
		if(query.equals(this.query) && this.adapter != null && this.adapter.getCount() > 0) return;
		this.query = query;
		// Results and the counter are reset before the background run, and the old adapter is
		// notified and detached so stale rows are not shown in the meantime.
		this.results.clear();
		this.matchCount = 0;
		if(this.adapter != null) {
			this.adapter.notifyDataSetChanged();
			this.resultList.setAdapter(null);
			this.header.setVisibility(View.INVISIBLE);
			this.resultList.setVisibility(View.INVISIBLE);
		}
		AppUtils.runInBackground(
			new Runnable() {
				@Override
				public void run() {
					if("TextRecycleViewActivity".equals(sourceClass)) searchRows(TextRecycleViewActivity.instance.textLayout, SearchActivity2.this.query, TextRecycleViewActivity.instance.linesPerPage);
					else {
						searchRows(TextViewActivity.instance.textView.textLayout, SearchActivity2.this.query, TextViewActivity.instance.textView.linesPerPage);
					}
				}
			},
			new Runnable() {
				@Override
				public void run() {
					// When results holds fewer entries than matchCount, the 2000 cap was reached,
					// and both counts are shown along with a guide dialog. Otherwise the query and
					// count are shown, and with no match the list and header are hidden.
					if(results.size() > 0) {
						header.setVisibility(View.VISIBLE);
						resultList.setVisibility(View.VISIBLE);
						adapter = new ResultAdapter();
						resultList.setAdapter(adapter);
						if(results.size() != matchCount) {
							descText.setText(getString(R.string.searchend2).replace("{0}", String.valueOf(results.size())).replace("{1}", String.valueOf(matchCount)));
							new ShowAgainDialog(SearchActivity2.this, getString(R.string.guide), getString(R.string.searchend4).replace("{0}", String.valueOf(results.size())).replace("{1}", String.valueOf(matchCount)), false, false).getIndex();
						}
						else {
							descText.setText(getString(R.string.searchitem).replace("{0}", SearchActivity2.this.query).replace("{1}", String.valueOf(results.size())));
						}
					}
					else {
						header.setVisibility(View.INVISIBLE);
						resultList.setVisibility(View.INVISIBLE);
						descText.setText(getString(R.string.searchend3).replace("{0}", SearchActivity2.this.query));
					}
				}
			},
		this);
		// The reader gets a reference to the results list and the query right away, before the
		// background search fills the list, so it shares the list this search fills.
		if("TextRecycleViewActivity".equals(sourceClass)) {
			TextRecycleViewActivity.instance.searchItems = SearchActivity2.this.results;
			TextRecycleViewActivity.instance.lastText = SearchActivity2.this.query;
		}
		else if(TextViewActivity.instance != null) {
			TextViewActivity.instance.searchResults = SearchActivity2.this.results;
			TextViewActivity.instance.pendingText = SearchActivity2.this.query;
		}
	}

	/**
	 * Backed directly by the results list, so a new adapter over the same list is enough to show
	 * refilled results.
	 */
	public class ResultAdapter extends ArrayAdapter<SearchResult> {
		public ResultAdapter() {
			super(SearchActivity2.this, R.layout.search_row, results);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			TextView label, label2;
			ResultViewHolder holder = null;
			// Rows are inflated once and reused; the holder keeps their labels and the location of
			// the result last bound, which the click listener reads.
			if(row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.search_row, null);
				label = row.findViewById(R.id.label);
				label2 = row.findViewById(R.id.label2);
				row.setTag(holder = new ResultViewHolder(label, label2));
			}
			else {
				holder = (ResultViewHolder)row.getTag();
				label = holder.label;
				label2 = holder.label2;
			}
			SearchResult item = results.get(position);
			label.setText(item.label);
			label2.setText(item.text);
			holder.row = item.row;
			holder.rowLength = item.rowLength;
			holder.offset = item.offset;
			return row;
		}
	}

	class ResultViewHolder {
		TextView label, label2;
		int row, rowLength, offset;
		ResultViewHolder(TextView label, TextView label2) {
			this.label = label;
			this.label2 = label2;
		}
	}

	/**
	 * Stops any current banner first; a new one is obtained and hidden only when adMode is 1.
	 */
	public void startAd() {
		if(ad != null) ad.stop();
		if(MainActivity.adMode == 1) {
			ad = AdBanner.obtainSized(adBox, this);
			ad.hide();
		}
	}

	static class SearchResult {
		CharSequence text;
		int row, rowLength, offset;
		String label, tag;

		SearchResult(CharSequence text, int row, int row2, int offset, String label) {
			this.text = text;
			this.row = row;
			this.rowLength = row2;
			this.offset = offset;
			this.label = label;
		}

		SearchResult(String tag) {
			this.tag = tag;
		}

		/**
		 * Two results are equal when they share the line and the in-buffer offset, with text and
		 * label ignored; hashCode uses the same two fields.
		 */
		@Override
		public boolean equals(Object obj) {
			return this == obj ||
				 obj != null &&
				SearchResult.class == obj.getClass() &&
				this.row == ((SearchResult)obj).row &&
				this.offset == ((SearchResult)obj).offset;
		}

		@Override
		public int hashCode() {
			return this.row * 31 + this.offset;
		}
	}
}
