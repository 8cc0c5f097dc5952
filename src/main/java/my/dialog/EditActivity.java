/*
 * Lets the user edit a window of the text that is open in a reader screen, then writes the whole
 * file back with that window replaced. onCreate copies the line layout, encoding source, page
 * size, position and colors from the reader instance that the "class" extra selects. It joins the
 * lines from about ten pages before to ten pages after that position into one editable string.
 * Saving runs saveClose, then an optional bookmark warning, then saveFile, which runs writeEdits
 * off the UI thread behind a waiting dialog. writeEdits fills a temporary file in the same folder
 * and swaps it in for the original only after the write finishes.
 */
package my.dialog;

import android.content.pm.ActivityInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import my.dropbox.StorageFile;
import neo.maruglobal.R;

@SuppressLint("NewApi")
public class EditActivity extends Activity {
	EditText editText;
	/**
	 * Inclusive layout-line bounds of the edited window; writeEdits replaces exactly these lines
	 * with the edited text.
	 */
	int firstLine;
	int lastLine;
	/**
	 * Set by the text watcher; onBackPressed asks before leaving only when this is true.
	 */
	boolean modified;
	String className;
	File file;
	AdBanner adHolder;
	ViewGroup adBox;
	
	/**
	 * These four values are copied from the reader in onCreate, and writeEdits later relies on
	 * lines and encodingInfo.
	 */
	int linesPerPage;
	int centerLine;
	Paginator lines;
	ArchiveEntrySource encodingInfo;
	View decorView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, false);
		
		decorView = getWindow().getDecorView();
		// Any positive setting hides the status bar; setting 2 on API levels above 18 also hides
		// the navigation bar again each time it reappears.
		if (MainActivity.fullScreen > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18)
				decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) 
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
				});
		}
		setContentView(R.layout.edittext);
		editText = (EditText)findViewById(R.id.editid);
		
		Intent intent = getIntent();
		className = intent.getStringExtra("class");
		int bookmarkLine = intent.getIntExtra("line", 0);
		int bookmarkPos = intent.getIntExtra("index", 0);
		file = (File)intent.getSerializableExtra("file");
		TextView ftext = (TextView)findViewById(R.id.header1);
		TextView ftext1 = (TextView)findViewById(R.id.footer1);
		ftext.setText(file.getName());
		
		Typeface varFont = TextPageView.sansTypeface;
		if (varFont != null) editText.setTypeface(varFont);
		else editText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		int textColor, bgColor;
		float textSize;
		
		// If the reader instance is gone, the activity finishes before any of its layout is read.
		if ("TextRecycleViewActivity".equals(className)) {
			TextRecycleViewActivity textView = TextRecycleViewActivity.instance;
			if (textView == null) {
				finish();
				return;
			}
			lines = textView.textLayout;
			encodingInfo = textView.document;
			linesPerPage = textView.linesPerPage;
			centerLine = textView.pageStartChar;
			textSize = textView.paint.getTextSize();
			textColor = TextRecycleViewActivity.instance.paint.getColor();
			bgColor = TextRecycleViewActivity.instance.backgroundColor;
			
		} else {
			TextViewActivity activity = TextViewActivity.instance;
			if (activity == null) {
				finish();
				return;
			}
			TextPageView textView = activity.textView;
			if (textView == null) {
				finish();
				return;
			}
			lines = textView.textLayout;
			encodingInfo = textView.textSource;
			linesPerPage = textView.linesPerPage;
			centerLine = textView.firstLine;
			textSize = textView.textPaint.getTextSize();
			textColor = TextViewActivity.instance.textView.textPaint.getColor();
			String colorSpecString = TextViewActivity.instance.textView.colorSpec;
			// Drops the "hsv#" prefix, or otherwise the first character, and parses the rest as
			// hex; parsing as long and casting lets an eight-digit ARGB value fit, e.g.
			// "#ff202020" gives 0xff202020 as a negative int.
			String colorSpec = colorSpecString.startsWith("hsv#")
					? TextViewActivity.instance.textView.colorSpec.substring(4) 
					: TextViewActivity.instance.textView.colorSpec.substring(1);
			bgColor = (int)Long.parseLong(colorSpec, 16);
		}
		editText.setTextColor(textColor);
		editText.setBackgroundColor(bgColor);
		
		if (lines.getLineCount() > 0) {
			// The edit text is never shown smaller than 16sp, even if the reader's font is
			// smaller.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(textSize, AppUtils.spToPx(this, 16.0f)));
			// edit range: ten pages before the current line up to ten pages after its page
			firstLine = Math.max(0, centerLine - linesPerPage*10);
			// Example: linesPerPage 30 and centerLine 400 give firstLine 100 and fromPage 3,
			// lastLine min(count-1, 729) and toPage 24, so the footer reads pages 4 to 25.
			int fromPage = firstLine / linesPerPage;
			lastLine = Math.min(lines.getLineCount() - 1, centerLine + linesPerPage*11 - 1);
			int toPage = lastLine / linesPerPage;
			ftext1.setText(getString(R.string.editfromto).replace("{0}", String.valueOf(fromPage + 1)).replace("{1}", String.valueOf(toPage + 1)));
		
			// A newline is inserted only where the style value changes between neighbouring lines;
			// lines with the same style are joined with no separator, which writeEdits reverses
			// the same way.
			StringBuilder sb = new StringBuilder();
			int style = lines.getLineStyle(firstLine);
			sb.append(lines.getLine(firstLine));
			int bookmarkIndex = 0;
			
			for (int i=firstLine + 1; i<=lastLine; i++) {
				int ls = lines.getLineStyle(i);
				// The bookmark offset is taken before any newline is added for that line, so it
				// counts from where the separator goes; it stays 0 when the bookmark line is
				// firstLine or outside the window.
				if (i == bookmarkLine) bookmarkIndex = sb.length() + bookmarkPos;
				if (ls == style) sb.append(lines.getLine(i));
				else {
					sb.append('\n');
					sb.append(lines.getLine(i));
					style = ls;
				}
			}
			editText.setText(sb, TextView.BufferType.EDITABLE);
			if (sb.length() > 0) {
				// The caret is clamped to the text length, and 0 becomes 1, which is valid because
				// the text is not empty here.
				int pos = Math.min(sb.length(), bookmarkIndex);
				if (pos == 0) editText.setSelection(1);
				else editText.setSelection(pos);
			}
		} else {
			// An empty layout means a blank text is being written, so there is no page range to
			// show.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.spToPx(this, 16.0f));
			ftext1.setText(R.string.editfromto2);
		}
		
		// The watcher is added after setText, so filling the field does not mark it modified.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				modified = true;
			}
		});
		
		View cb = findViewById(R.id.close);
		((Button)cb).setTextColor(AppUtils.getAccentColor());
		cb.setBackgroundResource(AppUtils.getThemeDrawable());

		adBox = (ViewGroup)findViewById(R.id.adbox);
		if (MainActivity.adMode == 1)
			adBox.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns false if anything throws while writing, and then deletes the temporary file; the
	 * original is touched only after a complete write. The temporary name is the current
	 * millisecond count plus "_" plus the file name, in the same folder.
	 */
	private boolean writeEdits() {
		String newText = editText.getText().toString();
		File tempFile = new File(file.getParentFile(), System.currentTimeMillis() + "_" + file.getName());
		OutputStream os = null;
		Writer writer = null;
		StorageFile storageFile = null;
		
		try {
			if (PathUtils.isOnStorageVolume(file.getAbsolutePath())) {
				storageFile = StorageFile.forFile(tempFile, this);
				os = storageFile.openOutput();
			} else  os = new FileOutputStream(tempFile);
			
			// An empty layout is saved as UTF-8 with a BOM, using only the edited text.
			if (lines.getLineCount() == 0) {
				byte[] bom = text.charset.detect.DetectResult.getUtf8Bom();
				os.write(bom);
				os.flush();
				writer = new OutputStreamWriter(os, org.mozilla.universalchardet.Constants.CHARSET_UTF_8);
				writer.write(newText);
			} else {
				// Position 1 means the text is written in the source charset with no prefix bytes.
				// Otherwise the source's bytes from readBytes are written first, and UTF-8 with
				// its BOM is used if either of them is null.
				if (encodingInfo.getPosition() == 1) 
					writer = new OutputStreamWriter(os, encodingInfo.getCharset());
				else {
					String charsetName = encodingInfo.getCharset();
					byte[] bom = encodingInfo.readBytes();
					if (charsetName != null && bom != null) {
						os.write(bom);
						os.flush();
						writer = new OutputStreamWriter(os, charsetName);
					} else {
						bom = text.charset.detect.DetectResult.getUtf8Bom();
						os.write(bom);
						os.flush();
						writer = new OutputStreamWriter(os, org.mozilla.universalchardet.Constants.CHARSET_UTF_8);
					}
				}
				
				// lines outside the edited range are written unchanged, the edited text replaces the range
				int style = 0;
				// style starts at 0, so the first line written gets a leading newline when its
				// style is not 0. This matches how reading joins lines.
				int lineCount = lines.getLineCount();
				int index = 0;
				while (index < lineCount) {
					int ls = lines.getLineStyle(index);
					if (index < firstLine || index > lastLine) {
						if (ls == style) writer.write(lines.getLine(index));
						else {
							style = ls;
							writer.write((int)'\n');
							writer.write(lines.getLine(index));
						}
						index ++;
					} else if (index == firstLine) {
						if (ls != style) {
							style = ls;
							writer.write((int)'\n');
						}
						writer.write(newText);
						// After the edited text, style takes lastLine's value and index jumps past
						// the window. This makes the line after the window get the same separator
						// it had before.
						style = lines.getLineStyle(lastLine);
						index = lastLine + 1;
					}
				}
				
			}
			// The writer is closed before the rename so every byte is on disk when the temporary
			// file takes the original's name.
			writer.flush();
			writer.close();
		} catch (Throwable e) {
			try {
				if (writer != null) writer.close();
			} catch (Exception ignore) {
			}
			if (storageFile != null) 
				storageFile.delete();
			else tempFile.delete();
			return false;
		}
		
		try {
			// The original is deleted before the temporary file is renamed to its name. Any throw
			// here returns false.
			if (storageFile != null) {
				StorageFile origFile = StorageFile.forFile(this.file, this);
				origFile.delete();
				storageFile.rename(file.getName());
			} else  {
				file.delete();
				tempFile.renameTo(file);
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	public void goHelp(View view) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.naver.com/sampleuser/100000000000"));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		// When there are edits, the dialog's getUri override finishes only if noClicked is set,
		// and its getCurrentPath override runs saveClose.
		if (modified) {
			ShowAgainDialog dlg = new ShowAgainDialog(this, 
					getString(R.string.edittext),
					getString(R.string.editcomplete2),
					getString(R.string.editcomplete),
					getString(R.string.igonore)) {
				@Override
				public void getUri() {
					if (noClicked) finish();
				}
				@Override
				public void getCurrentPath() {
					saveClose(null);
				}
			};
			dlg.getIndex();
		} else super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adHolder != null) {
			adHolder.stop();
			adHolder = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// The orientation is reapplied on each resume; a sensor setting is turned into a lock
			// on the current orientation.
			if (MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
				setRequestedOrientation(MainActivity.orientation);
			else AppUtils.lockOrientation(this);
			AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
			
			// Immersive mode is set again on resume.
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18)
				decorView.setSystemUiVisibility (
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} catch (Exception e) {
			// Any failure here is reported through the error-mail helper instead of crashing the
			// screen.
			AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The ad exists only while the window has focus; startAd stops an existing holder first,
		// so at most one runs.
		if (hasFocus)
			startAd();
		else if (adHolder != null) {
			adHolder.stop();
			adHolder = null;
		}
	}

	public void saveClose(View view) {
		// Closes without writing when both the source and the edit are empty.
		if (lines.getLineCount() == 0 && editText.getText().toString().length() == 0) {
			finish();
			return;
		}
		SharedPreferences pref = getSharedPreferences("guelga-pref", MODE_PRIVATE);
		// A stored bookmark entry for this path shows a warning first, and saveFile runs only from
		// the dialog's continue callback.
		if (pref.getString("bm-txt-" + file.getAbsolutePath(), null) != null) {
			ShowAgainDialog dlg = new ShowAgainDialog(this, 
					getString(R.string.edittext),
					getString(R.string.bookmarkwarn),
					getString(R.string.cont)) {
				@Override
				public void getCurrentPath() {
					saveFile();
				}
			};
			dlg.getIndex();
			return;
		}
		saveFile();
	}
	
	private void saveFile() {
		// The write starts once the waiting dialog shows, and the finally dismisses it even if
		// writeEdits throws. The result is then handled on the UI thread: success sets RESULT_OK
		// and finishes, and failure shows an error dialog and keeps the edit screen open.
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dw) {
				Runnable target = new Runnable() {
					@Override
					public void run() {
						final boolean saved;
						try {
							saved = writeEdits();
						} finally {
							AppUtils.dismissSafely(dw);
						}
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (saved) {
									Toast.makeText(EditActivity.this, R.string.editcomplete3, Toast.LENGTH_SHORT).show();
									setResult(RESULT_OK);
									finish();
								} else {
									new ShowAgainDialog(EditActivity.this, 
											getString(R.string.edittext),
											getString(R.string.editcomplete4),
											false, false).getIndex();
								}
							}
						});
					}
				};
				AppUtils.executeAsync(target, EditActivity.this);
			}
		});
	}
	
	/**
	 * Only ad mode 1 creates a banner, and the new holder's hide is called straight away.
	 */
	public void startAd() {
		if (adHolder != null) adHolder.stop();
		if (MainActivity.adMode == 1) {
			adHolder = AdBanner.obtainSized(adBox, this);
			adHolder.hide();
		}
	}
}
