/*
 * Builds and runs a themed AlertDialog with two uses: renaming an existing file or directory, or
 * asking for a free-form name such as a bookmark name when no file is given. The inner
 * RenameAlertDialog inflates the layout and assigns the views to this class's fields, so the outer
 * constructor can only touch those views after creating it. The confirm panel validates the input
 * into resultFile or resultName and then dismisses. The dismiss listener then calls exactly one of
 * onFileResult, onNameResult or onCancel, which callers override. A static helper rewrites the
 * recent-files list and bookmark preferences after a rename.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.StringTokenizer;

import neo.maruglobal.R;

public class RenameDialog 
{
	/**
	 * Extra check that validateName runs after its own checks. It receives the warning view so it
	 * can show its own message, and returning false keeps the dialog open.
	 */
	interface NameValidator
	{
		boolean validate(TextView view, String name);
	}
	
	/**
	 * Characters that buildTargetFile rejects anywhere in a new file name.
	 */
	final char[] invalidChars = { '|', '\\', '?', '*', '<', '"', ':', '>', '/' };

	private TextView nameLabel;
	private TextView yesText, descView, detailView, warnView;
	private EditText nameEdit;
	private View nameBox, yesPanel, cancelPanel;
	private CheckBox setNameCheck;
	private Display display;
	Dialog dialog;
	private ViewGroup adContainer;
	private Activity activity;
	private File originalFile;
	AdBanner ad;
	/**
	 * The confirm handler sets resultFile and resultName, and the dismiss listener reads them to
	 * choose a callback. Both are cleared on cancel and at the start of each confirm.
	 */
	private File resultFile;
	private String resultName;
	/**
	 * Only the cancel panel sets this flag; the dismiss dispatch decides from the result fields
	 * instead.
	 */
	protected boolean cancelled;
	NameValidator validator;
	
	/**
	 * Rewrites each recent-files entry that names the renamed file, or, for a directory, any path
	 * beneath it, and moves that entry's bm-img- or bm-txt- preference to the new path. It returns
	 * early when the stored lastfiles preference is null or empty, but it tokenizes
	 * MainActivity.lastFiles rather than the stored string.
	 */
	static void updateRecentFiles(SharedPreferences app, File srcFile, File dstFile, boolean isDir)
	{
		String lastFilesStr = app.getString("lastfiles", null);
		if (lastFilesStr == null || lastFilesStr.length() <= 0)
			return;
		StringBuilder lst = new StringBuilder();
		SharedPreferences.Editor ed = app.edit();
		String newPath = dstFile.getAbsolutePath();
		String oldPath = srcFile.getAbsolutePath();
		// The trailing slash makes /a/b match /a/b/x but not the sibling /a/bc.
		String oldPath2 = oldPath + "/";
		
		StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
		while (st.hasMoreTokens())
		{
			String ss = st.nextToken();
		    String fields[] = null;
		    // Entries may carry a three-character version prefix; the path is the first
		    // tab-separated field after that prefix.
		    if (ss.startsWith("v2:") || ss.startsWith("v3:"))
		    	fields = ss.substring(3).split("\t");
		    else
		    	fields = ss.split("\t");
		    
		    if (new File(fields[0]).equals(srcFile) || (isDir && fields[0].startsWith(oldPath2)))
		    {
		    	lst.append('\n');
		    	// For a directory, the old prefix inside the path is replaced. For example,
		    	// renaming /s/old to /s/new turns /s/old/x.txt into /s/new/x.txt.
		    	lst.append(ss.replace(fields[0], isDir ? fields[0].replace(oldPath, newPath) : newPath));
		    	
		    	String key = "bm-img-" + fields[0];
				String svimgsz = app.getString(key, null);
				// Only one saved bookmark kind moves per entry: the text key is tried only when no
				// image key exists.
				if (svimgsz != null)
				{
					ed.remove(key);
					ed.putString("bm-img-" + (isDir ? fields[0].replace(oldPath, newPath) : newPath), svimgsz);
				}
				else {
					key = "bm-txt-" + fields[0];
					String mktxt = app.getString(key, null);
					if (mktxt != null)
					{
						ed.remove(key);
						ed.putString("bm-txt-" + (isDir ? fields[0].replace(oldPath, newPath) : newPath), mktxt);
					}
				}

		    	if (!isDir)	// single file renamed
		    		ReadStateManager.renameFileEntry(srcFile.getParentFile().getAbsolutePath(), srcFile.getName(), dstFile.getName());
		    	else		// rename root dir
		    		ReadStateManager.renameRootPath(oldPath, newPath);
		    }
		    else
		    {
		    	lst.append('\n').append(ss);
		    }
		}
		// Each kept entry was appended with a leading newline, so the first character is dropped
		// here. An empty result clears the list.
		if (lst.length() > 0)
			MainActivity.lastFiles = lst.substring(1);
		else
			MainActivity.lastFiles = null;
		// writeSettings receives the same editor, so its changes and the moved bookmark keys are
		// committed together by the single apply().
		MainActivity.writeSettings(ed);
		ed.apply();
	}

	/**
	 * These callbacks run from the dismiss listener; subclasses override the one that matches
	 * their mode.
	 */
	public void onCancel() {}

	public void onNameResult(String value) {}
	
	public void onFileResult(File value) {}

	public void setValidator(NameValidator validator)
	{
		this.validator = validator;
	}

	private void dismiss()
	{
		AppUtils.dismissSafely(dialog);
	}

	/**
	 * Rename mode for an existing file; the name field is prefilled from origFile.
	 */
	public RenameDialog(Activity context, String title, CharSequence askText, File origFile)
	{
		this(context, title, askText, origFile, null, null);
	}
	
	/**
	 * The RenameAlertDialog must be created first, because its constructor assigns nameEdit,
	 * nameBox, setNameCheck and warnView, which this constructor uses next. When origFile is null,
	 * a non-null label shows the name box directly with the given text. A null label instead shows
	 * a checkbox that toggles the name box and the warning.
	 */
	public RenameDialog(Activity context, String title, CharSequence askText, File origFile, String label, String name)
	{
		activity = context;
		originalFile = origFile;
		dialog = new RenameAlertDialog(title, askText);
		if (origFile == null)
		{
			if (label != null)	// bookmark name
			{
				nameLabel.setText(label);
				nameBox.setVisibility(View.VISIBLE);
				nameEdit.setText(name);
				try {
					// The 20-character length filter on this field can shorten the text, putting
					// name.length() past the end; the catch then leaves the cursor where it is.
					nameEdit.setSelection(name.length());
				} catch (final IndexOutOfBoundsException e) {}
			}
			else
			{
				setNameCheck.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT < 17)
				{
					setNameCheck.setPadding(AppUtils.dpToPx(context, 35), setNameCheck.getPaddingTop(), setNameCheck.getPaddingRight(), setNameCheck.getPaddingBottom());
				}
				setNameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
						View view = nameBox;
						if (isChecked)
						{
							view.setVisibility(View.VISIBLE);
							warnView.setVisibility(View.VISIBLE);
							warnView.setText("");
						}
						else {
							view.setVisibility(View.GONE);
							warnView.setVisibility(View.GONE);
						}
					}
				});
				warnView.setVisibility(View.GONE);
			}
		}
		// Any edit clears the last validation message.
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				warnView.setText("");
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	public void show()
	{
		// The dialog is displayed through ActivityBinder.resizeDialog; this class has no other
		// call that shows it.
		ActivityBinder.resizeDialog(dialog, activity);
	}

	/**
	 * Forces the name field on. The checkbox is checked and hidden, so the confirm handler treats
	 * the name as required and validates it.
	 */
	public void showNameField(String name)
	{
		setNameCheck.setChecked(true);
		setNameCheck.setVisibility(View.GONE);
		nameBox.setVisibility(View.VISIBLE);
		if (name != null)
		{
			nameEdit.setText(name);
			nameEdit.setSelection(name.length());
		}
		warnView.setVisibility(View.VISIBLE);
		warnView.setText("");
	}
	
	/**
	 * Returns the target file in the original's directory, or null after writing a warning. A null
	 * result happens when the name is blank, contains a forbidden character, or names an existing
	 * path. For a regular file the original extension is kept. Renaming report.PDF with input
	 * notes gives notes.pdf, and input notes. also gives notes.pdf. Input notes.pdf stays
	 * unchanged, because extensions are compared lower-cased.
	 */
	File buildTargetFile()
	{
		String name = nameEdit.getText().toString();
		if (name.trim().length() == 0)
		{
			warnView.setText(R.string.invalidfile);
			return null;
		}
		for (char ch : invalidChars)
		{
			if (name.indexOf(ch) >= 0)
			{
				warnView.setText(R.string.invalidfile);
				return null;
			}
		}
		File nf = new File(originalFile.getParentFile(), name);
		if (originalFile.isFile())
		{	// check extension
			String ext1 = AppUtils.getFileExtensionLower(originalFile.getName());
			if (!ext1.equals(AppUtils.getFileExtensionLower(nf.getName())))
			{
				if (name.endsWith("."))
					nf = new File(originalFile.getParentFile(), name + ext1);
				else
					nf = new File(originalFile.getParentFile(), name + "." + ext1);
			}
		}
		// This check runs after the extension is appended, so the clash test covers the final
		// name.
		if (nf.exists())
		{
			warnView.setText(R.string.invalidfile3);
			return null;
		}
		return nf;
	}
	
	public void setDetail(String detail)
	{
		detailView.setText(detail);
		detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		cancelPanel.setBackgroundResource(AppUtils.getThemeIconDrawable());
	}
	
	/**
	 * Free-text names reject blank input, commas and backslashes, and then the optional validator
	 * has the final say. On any failure it returns null, which leaves the dialog open.
	 */
	String validateName()
	{
		String name = nameEdit.getText().toString();
		if (name.trim().length() == 0 || name.indexOf(',') >= 0 || name.indexOf('\\') >= 0)
		{
			warnView.setText(R.string.invalidname);
			return null;
		}
		if (validator != null)
		{
			if (!validator.validate(warnView, name))
				return null;
		}
		return name;
	}
	
	/**
	 * Dark holo alert dialog whose constructor builds all the views and stores them in the outer
	 * instance's fields.
	 */
	class RenameAlertDialog extends AlertDialog
	{
		View content;

		RenameAlertDialog(String title, CharSequence askText)
		{
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			content = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(content);

			int ccolor = AppUtils.getThemeTextColor();

			content.findViewById(R.id.titleDivider).setBackgroundColor(ccolor);
			TextView tv = (TextView) content.findViewById(R.id.alertTitle);
			tv.setTextColor(ccolor);
			ViewGroup panel = (ViewGroup) content.findViewById(R.id.customPanel);
			View renamedlg = View.inflate(activity, R.layout.renamedialog, null);
			panel.addView(renamedlg);
		
			display = activity.getWindowManager().getDefaultDisplay();
			descView = (TextView) renamedlg.findViewById(R.id.desc);
			descView.setFocusable(false);
			nameEdit = (EditText) renamedlg.findViewById(R.id.newname);
			warnView = (TextView) renamedlg.findViewById(R.id.warntext);
			setNameCheck = (CheckBox) renamedlg.findViewById(R.id.setname);
			nameBox = renamedlg.findViewById(R.id.txtbox);
			nameLabel = (TextView) renamedlg.findViewById(R.id.txtname);

			if (title != null)
				tv.setText(title);
			else
				tv.setVisibility(View.GONE);

			descView.setText(askText);
			// For a file with an extension, only the base name is shown for editing. For example,
			// notes.txt shows notes with the cursor at 5. Directories, and names like .hidden
			// whose only dot is at index 0, are shown whole.
			if (originalFile != null)
			{
				String name = originalFile.getName();
				nameBox.setVisibility(View.VISIBLE);
				int p = name.lastIndexOf('.');
				if (originalFile.isFile() && p > 0)
				{
					nameEdit.setText(name.substring(0, p));
					try {
						nameEdit.setSelection(p);
					} catch (final IndexOutOfBoundsException e) {}
				}
				else
				{
					nameEdit.setText(name);
					try {
						nameEdit.setSelection(name.length());
					} catch (final IndexOutOfBoundsException e) {}
				}
			}
			else {
				// Free-form names are limited to 20 characters.
				nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
				((TextView) renamedlg.findViewById(R.id.txtname)).setText(activity.getString(R.string.bookmarkn) + " : ");
			}
			
			// Ads stay off in landscape on API 19 and lower.
			boolean adON = MainActivity.adMode == 1 && !(Build.VERSION.SDK_INT <= 19 && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			int h = MainActivity.adMode == 1 && adON ? AppUtils.dpToPx(activity, 50) : 0;
			// Description lines must fit in 80% of the screen height, minus 116dp of chrome and
			// the ad height, at 18dp per line, capped at 20. For example, a 1920px screen at 3x
			// density gives (1536 - 348 - 150) / 54 = 19 lines.
			int max = (int) (display.getHeight() * 0.8f - AppUtils.dpToPx(activity, 116) - h) / AppUtils.dpToPx(activity, 18);
			descView.setMaxLines(Math.min(20, max));
			
			descView.setMovementMethod(LinkMovementMethod.getInstance());
			yesPanel = renamedlg.findViewById(R.id.bg3);
			cancelPanel = renamedlg.findViewById(R.id.bg5);
			yesText = (TextView) yesPanel.findViewById(R.id.yes);
			detailView = (TextView) cancelPanel.findViewById(R.id.detail5);
			yesPanel.setBackgroundResource(AppUtils.getThemeDrawable());
			yesText.setTextColor(AppUtils.getAccentColor());
			yesPanel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					// Results are reset on every press so stale values never reach the dismiss
					// listener. When no name field is visible, confirming still counts as a
					// result: onNameResult receives an empty name.
					resultFile = null;
					resultName = null;
					if (originalFile != null)
					{
						resultFile = buildTargetFile();
						if (resultFile == null)
							return;
					}
					else if (setNameCheck.isChecked() || nameBox.getVisibility() == View.VISIBLE)
					{
						resultName = validateName();
						if (resultName == null)
							return;
					}
					else
						resultName = "";
					dismiss();
				}
			});
			cancelPanel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					cancelled = true;
					resultFile = null;
					resultName = null;
					dismiss();
				}
			});
			if (MainActivity.adMode == 1 && adON)
			{
				adContainer = (ViewGroup) renamedlg.findViewById(R.id.adbox);
				adContainer.setVisibility(View.VISIBLE);
			}
			setOnDismissListener(new OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// The file result wins in rename mode and the name result in name mode; every
					// other case is reported as a cancel.
					if (originalFile != null && resultFile != null)
						onFileResult(resultFile);
					else if (originalFile == null && resultName != null)
						onNameResult(resultName);
					else
						onCancel();
					// The banner is read into a local before it is stopped and the field is
					// cleared.
					AdBanner ad1 = ad;
					if (ad1 != null)
					{
						ad1.stop();
						ad = null;
					}
				}
			});

			// In multi-window mode the title gets a fixed 50dp height and both button panels get
			// 40dp.
			if (Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode())
			{
				int h2 = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams lp2 = tv.getLayoutParams();
				lp2.height = AppUtils.dpToPx(activity, 50);
				tv.setLayoutParams(lp2);
				lp2 = yesPanel.getLayoutParams();
				lp2.height = h2;
				yesPanel.setLayoutParams(lp2);
				lp2 = cancelPanel.getLayoutParams();
				lp2.height = h2;
				cancelPanel.setLayoutParams(lp2);
			}
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			// In full-screen mode 2, the dialog window is made not focusable and given the
			// activity's system UI visibility flags, so it matches the activity's full-screen
			// state.
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18)
			{
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			// Back dismisses through dismissSafely. No result is set at that point, so the dismiss
			// listener calls onCancel.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				AppUtils.dismissSafely(this);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			// Each time the window regains focus, the confirm panel takes focus, any held banner
			// is stopped, and a fresh one is started.
			if (hasFocus)
			{
				yesPanel.requestFocus();
				AdBanner ad1 = ad;
				if (ad1 != null)
				{
					ad1.stop();
					ad = null;
				}
				startAd();
			}
		}
	}
	
	/**
	 * Does something only when the constructor enabled the ad container. It obtains a banner if
	 * none is held, then calls hide on it.
	 */
	public void startAd()
	{
		if (MainActivity.adMode == 1 && adContainer != null)
		{
			if (ad == null)
				ad = AdBanner.obtain(activity, adContainer, true);
			ad.hide();
		}
	}
	
}
