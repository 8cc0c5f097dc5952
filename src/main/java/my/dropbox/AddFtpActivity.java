/*
 * Lets the user create or edit a named FTP storage entry, check that it connects, and store it.
 * buildUrl checks the form fields and packs them into one connection string separated by record
 * separators; save, apply and test all go through it. Testing locks the form, runs testConnection
 * on a background AsyncTask, then unlocks the controls and shows a string resource on the UI
 * thread. A "name" intent extra selects edit mode, which fills the form from the stored entry and
 * locks the name field. Ad banners are refreshed or stopped as window focus and screen height
 * change.
 */
package my.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPFile;
import my.dialog.AdBanner;
import my.dialog.AutoHideText;
import my.dialog.AppUtils;
import my.dialog.ActivityBinder;
import my.dialog.ChoiceDialog;
import my.dialog.MainActivity;
import my.dialog.ShowAgainDialog;
import my.dialog.StorageRegistry;
import my.dialog.TextViewView;

import neo.maruglobal.R;

public class AddFtpActivity extends Activity {
	private EditText nameEdit;
	private CheckBox anonymCheck;
	private CheckBox passiveCheck;
	private EditText hostEdit;

	/**
	 * originalName is null when creating an entry; otherwise it is the registry key that
	 * originalUrl was loaded from in onCreate.
	 */
	private String originalName, originalUrl;
	private TextView charsetView;
	private TextView logView;
	AdBanner adManager;
	ViewGroup adContainer;
	/**
	 * Set once in onCreate to originalName != null. Save and apply pass its negation to buildUrl,
	 * so name checks run only for new entries.
	 */
	boolean editMode;
	/**
	 * Every status message goes through this writer, which wraps logView with 2000.
	 */
	AutoHideText logWriter;

	Button testButton, saveButton, applyButton;
	private EditText passEdit;
	private EditText userEdit;
	private CheckBox showPassCheck;

	private String buildUrl(boolean checkName) {
		String name = nameEdit.getText().toString();
		if (checkName) {
			// Name must have a non-space character and at most 8 characters: "   " fails the trim
			// test and "abcdefghi" (9) fails the length test.
			if (name.trim().length() == 0 || name.length() > 8) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				appendLog(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name)));
				return null;
			}
			// Only for new entries, because an edited entry already owns its name in the registry.
			if (originalName == null && StorageRegistry.getUrl(name) != null) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				appendLog(getString(R.string.samestorage));
				return null;
			}
			if (name.equalsIgnoreCase("usb")) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				// This case writes straight to logView rather than through logWriter.
				logView.setText(getString(R.string.samestorage4).replace("{0}", name));
				return null;
			}
		}
		String host = hostEdit.getText().toString();
		if (host.trim().length() == 0) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			appendLog(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
			return null;
		}
		// The whole host must use these URL characters and must end in a character from the second
		// class. So "myhost." or "myhost?" fails, while "myhost/dir" passes.
		if (!Pattern.compile("^[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]").matcher(host).matches()) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			appendLog(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
			return null;
		}

		String url;
		// The charset label has the form "<label> <charset> >", so element 1 is the charset name
		// as long as the label has no space.
		String[] charsetchk = charsetView.getText().toString().split(" ");
		// For "myhost/pub/files", i is 6, so path becomes "/pub/files" and host is unchanged. For
		// "myhost", path stays "/" and host becomes "myhost/". A leading '/' gives i of 0, so it
		// is treated as having no path.
		int i = host.indexOf('/');
		String path = "/";
		if (i > 0)
			path = host.substring(i);
		else
			host += "/";
		if (!anonymCheck.isChecked()) {
			String user = userEdit.getText().toString();

			if (user.trim().length() == 0) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				appendLog(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_user)));
				return null;
			}
			String pass = passEdit.getText().toString();
			if (pass.trim().length() == 0) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				appendLog(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_pass)));
				return null;
			}
			url = "ftp://" + host + StorageConstants.recordSeparator + user + StorageConstants.recordSeparator + pass
					+ StorageConstants.recordSeparator + passiveCheck.isChecked() + StorageConstants.recordSeparator + charsetchk[1]
					+ StorageConstants.recordSeparator + path;
		} else
			url = "ftp://" + host + StorageConstants.recordSeparator + "-" + StorageConstants.recordSeparator + "-"
					+ StorageConstants.recordSeparator + passiveCheck.isChecked() + StorageConstants.recordSeparator + charsetchk[1]
					+ StorageConstants.recordSeparator + path;

		try {
			// Used only as a check; the parsed result is discarded and any exception is reported
			// as a bad server entry.
			ConnectionUrl.parse(url);

		} catch (Exception e) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			appendLog(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
			return null;
		}
		// findNameByUrl is passed the full string and its result fills {0} in the message; a match
		// blocks only the creation of a new entry.
		String oldUrl = StorageRegistry.findNameByUrl(url);
		if (checkName && oldUrl != null) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			appendLog(getString(R.string.samestorage2).replace("{0}", oldUrl));
			return null;
		}
		return url;
	}

	/**
	 * Checks the fields without name rules, so a server can be tested before it is named. All
	 * inputs and buttons stay locked until onPostExecute runs.
	 */
	private void connect() {
		final String url = buildUrl(false);
		if (url == null)
			return;
		logView.requestFocus();
		// The low byte is masked off and the high byte compared with 1 to pick between two colour
		// sets; enableTextView, onPostExecute and onCreate use the same test.
		if ((MainActivity.showLast & 0xff00) == 256)
			logView.setTextColor(getResources().getColor(R.color.mycharcol));
		else
			logView.setTextColor(getResources().getColor(R.color.mylightgrey2));
		appendLog(getString(R.string.connecting));
		saveButton.setEnabled(false);
		testButton.setEnabled(false);
		applyButton.setEnabled(false);
		// In edit mode the name stays locked throughout, matching the enable step in
		// onPostExecute.
		if (originalName == null)
			disableEditText(nameEdit);
		disableEditText(hostEdit);
		disableEditText(userEdit);
		disableEditText(passEdit);
		disableTextView(charsetView);
		disableCheckBox(anonymCheck);
		disableCheckBox(passiveCheck);
		disableCheckBox(showPassCheck);

		AsyncTask<String, Integer, Integer> at = new AsyncTask<String, Integer, Integer>() {
			// A one-element array lets the worker thread hand the server message to onPostExecute;
			// testConnection fills it only when the listing succeeds.
			String[] messageHolder = new String[1];

			@Override
			protected Integer doInBackground(String... arg0) {
				// Runs on a worker thread and returns a string resource id that describes the
				// result.
				return testConnection(arg0[0], messageHolder);
			}

			@Override
			protected void onPostExecute(Integer arg0) {
				// Runs on the UI thread and re-enables what connect disabled, except that user and
				// password stay locked while anonymous is checked.
				try {
					testButton.setEnabled(true);
					saveButton.setEnabled(true);
					applyButton.setEnabled(true);
					if (originalName == null)
						enableEditText(nameEdit);
					enableEditText(hostEdit);
					if (!anonymCheck.isChecked()) {
						enableEditText(userEdit);
						enableEditText(passEdit);
					}
					enableTextView(charsetView);
					enableCheckBox(anonymCheck);
					enableCheckBox(passiveCheck);
					enableCheckBox(showPassCheck);
					String c2 = getString(arg0);

					// On success the result text is shown in the normal colour, with any server
					// message appended and the first line highlighted. Every other id is shown in
					// warn_text.
					if (arg0 == R.string.connect_read) {
						int textcolor;
						if ((MainActivity.showLast & 0xff00) == 256)
							textcolor = getResources().getColor(R.color.mycharcol);
						else
							textcolor = getResources().getColor(R.color.mylightgrey2);

						logView.setTextColor(textcolor);
						if (c2 != null) {
							if (messageHolder[0] != null)
								appendLog(AppUtils.highlightFirstLine(c2 + '\n' + messageHolder[0], textcolor), true);
							else
								appendLog(c2, true);
							return;
						}
					} else {
						logView.setTextColor(getResources().getColor(R.color.warn_text));
						if (c2 != null) {
							appendLog(c2, true);
							return;
						}
					}
					// Reached only when c2 is null; it shows empty text.
					appendLog("");
				} catch (Exception e) {
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {

			}
		};
		// The string becomes arg0[0] in doInBackground.
		at.execute(url);
	}

	// Returns the string resource describing the connection result
	int testConnection(String url, String[] messageHolder) {
		// Maps the outcome to a string id in two stages. First, connect fails by status code, or
		// throws, and the exception message is matched by substring. Second, the remote listing is
		// checked for errors or an empty result.
		DropboxFile2 f = new DropboxFile2(url, true);
		try {
			f.close();
			if (!f.connect(logView, this)) {
				// Only the low 16 bits of the status are compared with kindHidden and
				// errorAnonymous.
				if ((f.getStatus() & 0xffff) == StorageConstants.kindHidden) {
					return R.string.cannotconnect3;
				}
				if ((f.getStatus() & 0xffff) == StorageConstants.errorAnonymous) {
					return R.string.cannotconnect_anonym2;
				}
				return R.string.notconnect;
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			// With no message there is nothing to match, so the generic notconnect is returned.
			if (msg == null) {
				return R.string.notconnect;
			}
			if (msg.indexOf("Failed to connect") >= 0) {
				return R.string.cannotconnect3;
			}
			if (msg.indexOf("unknown user name or bad password") >= 0) {
				return R.string.invaliduser;
			}
			if (msg.indexOf("The network name cannot be found") >= 0) {
				return R.string.sharednotfound;
			}
			return R.string.notconnect;
		}
		try {
			FTPFile[] children = f.listRemote();
			if (children == null || (children.length == 0)) {
				// An empty listing is split three ways: status kindShare, a leading or trailing
				// space in the string, or a plain empty folder.
				if (f.status == StorageConstants.kindShare)
					return R.string.cannotconnect_anonym3;
				if (url.charAt(0) == ' ' || url.charAt(url.length() - 1) == ' ')
					return R.string.cannotconnect5;
				else
					return R.string.connect_nofile;
			}
			// The server message is kept only when the listing has entries, and is shown under
			// connect_read.
			messageHolder[0] = f.getServerMessage();
			return R.string.connect_read;

		} catch (Exception e) {
			// Listing exceptions return cannotconnect5 for a space at either end of the string,
			// and cannotconnect_anonym3 otherwise.
			if (url.charAt(0) == ' ')
				return R.string.cannotconnect5;
			if (url.charAt(url.length() - 1) == ' ')
				return R.string.cannotconnect5;
			return R.string.cannotconnect_anonym3;
		} finally {
			f.close();
		}
	}

	/**
	 * Selects the locale's charset if it appears in charsetNames, or the first entry otherwise. It
	 * writes the "<label> <charset> >" form that buildUrl and showCharsetDialog split on spaces.
	 */
	void initCharset() {
		String c = AppUtils.getCharsetForLocale();
		String c2 = null;
		for (String str : TextViewView.charsetNames) {
			if (str.equals(c)) {
				c2 = str;
				break;
			}
		}
		if (c2 != null)
			charsetView.setText(getString(R.string.charset) + " " + c2 + " >");
		else
			charsetView.setText(getString(R.string.charset) + " " + TextViewView.charsetNames.get(0) + " >");
	}

	/**
	 * The disable helpers grey controls with mydarkgrey4, and the matching enable helpers restore
	 * theme colours. connect, onPostExecute and the anonymous listener call them in pairs.
	 */
	void disableCheckBox(CheckBox cb) {
		cb.setEnabled(false);
		cb.setTextColor(cb.getContext().getResources().getColor(R.color.mydarkgrey4));
	}

	void disableEditText(EditText editText) {
		editText.setCursorVisible(false);
		editText.setEnabled(false);
		editText.setTextColor(editText.getContext().getResources().getColor(R.color.mydarkgrey4));
	}

	void disableTextView(TextView textview) {
		textview.setEnabled(false);
		textview.setTextColor(textview.getContext().getResources().getColor(R.color.mydarkgrey4));
	}

	/**
	 * Passes false as the second argument of setTextTimed; the two-argument form below passes the
	 * caller's flag.
	 */
	void appendLog(CharSequence str) {
		logWriter.setTextTimed(str, false);
	}

	void appendLog(CharSequence str, boolean b) {
		logWriter.setTextTimed(str, b);

	}

	/**
	 * Preselects the current charset by splitting the label; indexOf gives -1 if it is not in the
	 * list. A choice rewrites the label in the same form.
	 */
	void showCharsetDialog() {
		ArrayList<String> charsets = new ArrayList<String>();
		charsets.addAll(TextViewView.charsetNames);
		String[] str = charsetView.getText().toString().split(" ");

		new ChoiceDialog(AddFtpActivity.this, getString(R.string.charset), charsets.toArray(new String[charsets.size()]),
				charsets.indexOf(str[1])) {
			@Override
			public void onItemSelected() {
				charsetView.setText(getString(R.string.charset) + " " + charsets.get(selectedPosition) + " >");
			}
		}.show();
	}

	void enableCheckBox(CheckBox anonymCheck) {
		anonymCheck.setEnabled(true);
		anonymCheck.setTextColor(AppUtils.getThemeAttributeData(anonymCheck.getContext(), R.attr.myBaseText));
	}

	void enableEditText(EditText editText) {
		editText.setCursorVisible(true);
		editText.setEnabled(true);
		editText.setTextColor(AppUtils.getThemeAttributeData(editText.getContext(), R.attr.myBaseText2));
	}

	/**
	 * Uses the same theme test as connect to pick one of two colour state lists.
	 */
	void enableTextView(TextView charsetView) {
		charsetView.setEnabled(true);
		if ((MainActivity.showLast & 0xff00) == 256)
			charsetView.setTextColor(getResources().getColorStateList(R.color.textcolor_maincolor_r));
		else
			charsetView.setTextColor(getResources().getColorStateList(R.color.textcolor_maincolor));
	}

	/**
	 * Does nothing when onCreate found no container, that is when adMode was not 1. The old banner
	 * is stopped before a new one is obtained, and the new one starts hidden.
	 */
	public void updateAd() {
		if (adContainer == null) {
			return;
		}
		if (adManager != null) {
			adManager.stop();
		}
		if (MainActivity.adMode == 1) {
			adManager = AdBanner.obtainSized(adContainer, this);
			adManager.hide();
		}
	}

	public void goHelp(View str) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/help/ftp"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.applyTheme(this, true);
		// A non-null "name" extra switches the screen into edit mode.
		originalName = this.getIntent().getStringExtra("name");
		// Clears the log whenever name (for new entries only), host, user or password text
		// changes, so an old test result is not left showing.
		TextWatcher updateAction = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				logView.setText("");
			}
		};

		// Screens with a rounded diagonal over 10 use the inline-inflated layout and adbox2,
		// others use adbox. The container is looked up only when adMode is 1.
		float screen = AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay());
		if (screen > 10) {
			setContentView(ActivityBinder.inflateInline(R.layout.ftp_settings, this));
			if (MainActivity.adMode == 1)
				adContainer = (ViewGroup) findViewById(R.id.adbox2);
		} else {
			setContentView(R.layout.ftp_settings);
			if (MainActivity.adMode == 1)
				adContainer = (ViewGroup) findViewById(R.id.adbox);
		}
		nameEdit = (EditText) findViewById(R.id.name);
		hostEdit = (EditText) findViewById(R.id.host);
		userEdit = (EditText) findViewById(R.id.username);

		passiveCheck = (CheckBox) findViewById(R.id.passiv);
		anonymCheck = (CheckBox) findViewById(R.id.anonym);
		passEdit = (EditText) findViewById(R.id.passwd);
		charsetView = (TextView) findViewById(R.id.charset);

		logView = (TextView) findViewById(R.id.log);
		logView.setMovementMethod(new ScrollingMovementMethod());
		logWriter = new AutoHideText(logView, 2000);
		showPassCheck = (CheckBox) findViewById(R.id.showpw);
		showPassCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switches between visible and masked password input, then puts the cursor at the
				// end of the text.
				passEdit.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passEdit.setSelection(passEdit.getText().length());
			}

		});
		if ((MainActivity.showLast & 0xff00) == 256) {

			((ImageButton) findViewById(R.id.faq)).setImageResource(R.drawable.faqx_r);
			charsetView.setTextColor(getResources().getColorStateList(R.color.textcolor_maincolor_r));
		}

		editMode = originalName != null;
		if (editMode) {
			((TextView) findViewById(R.id.title)).setText(R.string.editftp);
			nameEdit.setText(originalName);
			originalUrl = StorageRegistry.getUrl(originalName);
			// The stored string is parsed back into the form. fullPath fills the host field, the
			// secure flag sets the passive box and extra fills the charset label. For anonymous
			// entries, user and password are only setEnabled(false), not greyed.
			ConnectionUrl cu = ConnectionUrl.parse(originalUrl);
			hostEdit.setText(cu.fullPath);
			if (cu.anonymous) {
				anonymCheck.setChecked(true);
				userEdit.setEnabled(false);
				passEdit.setEnabled(false);
			} else {
				userEdit.setText(cu.user);
				passEdit.setText(cu.password);
			}
			passiveCheck.setChecked(cu.secure);
			charsetView.setText(getString(R.string.charset) + " " + cu.extra + " >");
			// Editing keeps the name, so the field is locked.
			disableEditText(nameEdit);
			hostEdit.requestFocus();
		} else {
			nameEdit.addTextChangedListener(updateAction);
			nameEdit.requestFocus();
			initCharset();
		}
		hostEdit.addTextChangedListener(updateAction);
		userEdit.addTextChangedListener(updateAction);

		// Checking anonymous locks and greys user and password; unchecking restores them.
		anonymCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					disableEditText(userEdit);
					disableEditText(passEdit);
				} else {
					enableEditText(userEdit);
					enableEditText(passEdit);
				}

			}
		});

		passEdit.addTextChangedListener(updateAction);

		if (adContainer != null) {
			adContainer.setVisibility(View.VISIBLE);
		}
		charsetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCharsetDialog();
			}
		});
		saveButton = (Button) findViewById(R.id.bg3);

		// Saves with name checks only for new entries. In edit mode a changed element 0 puts the
		// update into the ShowAgainDialog's getCurrentPath override; otherwise the registry is
		// updated at once and handleRemoteItem gets true. The result intent carries url and
		// replaced, which is null for a new entry.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String url = buildUrl(!editMode);
				if (url == null)
					return;
				if (editMode) {
					String[] url0 = originalUrl.split(StorageConstants.recordSeparator);
					String[] url1 = url.split(StorageConstants.recordSeparator);
					if (!url0[0].equals(url1[0])) {
						new ShowAgainDialog(AddFtpActivity.this, getString(R.string.warning), getString(R.string.urlchanged).replace(
								"{0}", originalName)) {
							@Override
							public void getCurrentPath() {
								StorageRegistry.update(originalName, url);
								ActivityBinder.handleRemoteItem(AddFtpActivity.this, originalUrl, url, false);
								MainActivity.saveSettings(AddFtpActivity.this);
								final Intent ret = new Intent();
								ret.putExtra("url", url);
								ret.putExtra("replaced", originalUrl);
								// Only the changed-server path adds skip-history, and it passes
								// false to handleRemoteItem.
								ret.putExtra("skip-history", originalUrl);
								setResult(Activity.RESULT_OK, ret);
								AddFtpActivity.this.finish();
							}
						}.getIndex();
						return;
					}
					StorageRegistry.update(originalName, url);
					ActivityBinder.handleRemoteItem(AddFtpActivity.this, originalUrl, url, true);

				} else
					StorageRegistry.add(nameEdit.getText().toString(), url);
				MainActivity.saveSettings(AddFtpActivity.this);
				final Intent ret = new Intent();
				ret.putExtra("url", url);
				ret.putExtra("replaced", originalUrl);
				setResult(Activity.RESULT_OK, ret);
				AddFtpActivity.this.finish();
			}
		});
		testButton = (Button) findViewById(R.id.bg4);

		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect();
			}
		});
		applyButton = (Button) findViewById(R.id.bg5);

		// Validates like save, but only updates or adds the registry entry and saves settings. It
		// neither calls handleRemoteItem nor sets a result before finishing.
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final String url = buildUrl(!editMode);
				if (url == null)
					return;
				if (editMode) {
					String[] url0 = originalUrl.split(StorageConstants.recordSeparator);
					String[] url1 = url.split(StorageConstants.recordSeparator);
					if (!url0[0].equals(url1[0])) {
						new ShowAgainDialog(AddFtpActivity.this, getString(R.string.warning), getString(R.string.urlchanged).replace(
								"{0}", originalName)) {

							@Override
							public void getCurrentPath() {
								StorageRegistry.update(originalName, url);
								MainActivity.saveSettings(AddFtpActivity.this);
								AddFtpActivity.this.finish();
							}
						}.getIndex();
						return;
					}
					StorageRegistry.update(originalName, url);
				} else
					StorageRegistry.add(nameEdit.getText().toString(), url);
				MainActivity.saveSettings(AddFtpActivity.this);

				AddFtpActivity.this.finish();
			}
		});

		// Only save and test get the theme background and accent colour; the apply button keeps
		// its layout styling.
		saveButton.setBackgroundResource(AppUtils.getThemeDrawable());
		testButton.setBackgroundResource(AppUtils.getThemeIconDrawable());
		saveButton.setTextColor(AppUtils.getAccentColor());
		testButton.setTextColor(AppUtils.getAccentColor());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			int height = AppUtils.getDisplayHeightDp(getWindowManager().getDefaultDisplay());
			if (height > 400) {
				updateAd();
			} else if (adContainer != null)
				// If the screen is small enough, the ad area is hidden to give more
				// room for the actual content
				adContainer.setVisibility(View.GONE);
		} else {
			if (adManager != null) {
				adManager.stop();
				adManager = null;
			}
		}
	}

}
