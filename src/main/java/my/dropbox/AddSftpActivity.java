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

import com.jcraft.jsch.ChannelSftp;

import java.util.List;
import java.util.regex.Pattern;

import my.dialog.AdBanner;
import my.dialog.AppUtils;
import my.dialog.ActivityBinder;
import my.dialog.AutoHideText;
import my.dialog.MainActivity;
import my.dialog.ShowAgainDialog;
import my.dialog.StorageRegistry;

import neo.maruglobal.R;

public class AddSftpActivity extends Activity {
	private EditText nameField;
	private EditText hostField;
	private EditText userField;
	private EditText passwordField;
	Button saveButton, testButton, applyButton;
	private TextView logView;
	/**
	 * originalName is null in add mode; originalUrl is filled only in edit mode, from the registry
	 * entry of originalName.
	 */
	private String originalName, originalUrl;
	private CheckBox showPasswordCheck;

	AutoHideText statusLog;
	AdBanner adManager;
	/**
	 * Set once in onCreate; it is true exactly when originalName is non-null.
	 */
	boolean editMode;

	ViewGroup adContainer;

	/**
	 * Returns null after colouring the log as a warning and showing a message for the first check
	 * that fails. checkName is true when save or apply runs in add mode, and false for tests and
	 * edits. In those cases the name, duplicate-name, reserved-name and duplicate-url checks are
	 * all skipped.
	 */
	private String validateAndBuildUrl(boolean checkName) {
		String name = nameField.getText().toString();

		if (checkName) {
			// The length limit counts untrimmed characters, so a name of eight letters plus a
			// trailing space is rejected.
			if ((name.trim().length()==0) || (name.length()>8)) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				showLog(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name)));
				return null;
			}
			if (originalName == null && StorageRegistry.getUrl(name) != null) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				showLog(getString(R.string.samestorage));
				return null;
			}
			if (name.equalsIgnoreCase("usb")) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				logView.setText(getString(R.string.samestorage4).replace("{0}", name));
				return null;
			}
		}

		String host = hostField.getText().toString();
		if (host.trim().length() == 0) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			showLog(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
			return null;
		}
		
		// The whole host must match: any run of URL-style characters, then a final character from
		// a smaller set. "srv.example/data" passes, while a trailing "?" or any space fails.
		if (!Pattern.compile("^[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|:]").matcher(host).matches()) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			showLog(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
			return null;
		}

		// For "srv.example/data", rootPath becomes "/data" and host stays unchanged. For
		// "srv.example", rootPath stays "/" and host becomes "srv.example/". A slash at index 0 is
		// not taken as a path start.
		String rootPath = "/";
		int slashIndex = host.indexOf('/');
		if (slashIndex > 0) {
			rootPath = host.substring(slashIndex);
		} else {
			host += "/";
		}

		String user = userField.getText().toString();
		if (user.trim().length() == 0) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			showLog(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_user)));
			return null;
		}
		
		String passwd = passwordField.getText().toString();
		if (passwd.trim().length() == 0) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			showLog(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_pass)));
			return null;
		}
		
		// Record layout: scheme plus host-with-path, user, password, two "-" placeholders, then
		// rootPath. Each part is joined by recordSeparator, so the path appears both in the first
		// field and in the last.
		String url = "ssh://" + host + StorageConstants.recordSeparator + user + StorageConstants.recordSeparator + passwd +
				StorageConstants.recordSeparator + '-' + StorageConstants.recordSeparator + '-' + StorageConstants.recordSeparator + rootPath;

		try {
			// The parsed result is discarded; parsing serves only as a validity check, and any
			// exception is reported as a bad server entry.
			ConnectionUrl.parse(url);
		} catch (Exception e) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			showLog(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
			return null;
		}

		// Rejects a record already stored under another name. This only applies when adding,
		// because in edit mode the unchanged record would match its own entry.
		String prevName = StorageRegistry.findNameByUrl(url);
		if (checkName && prevName !=null) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			showLog(getString(R.string.samestorage2).replace("{0}", prevName));
			return null;
		}

		return url;
	}

	private void startConnectionTest() {
		final String url = validateAndBuildUrl(false);
		if (url == null) {
			return;
		}

		// Bits 8 to 15 of showLast choose between the two neutral colours, as in onPostExecute.
		logView.requestFocus();
		// Bits 8–15 of showLast equal to 1 select the alternate text colours.
		if ((MainActivity.showLast & 0xff00) == 0x100) {
			logView.setTextColor(getResources().getColor(R.color.mycharcol));
		} else {
			logView.setTextColor(getResources().getColor(R.color.mylightgrey2));
		}
		showLog(getString(R.string.connecting));

		// Locks the form so the fields cannot change while the background test runs. The name
		// field is skipped in edit mode because onCreate keeps it disabled there, and re-enabling
		// it would unlock it.
		saveButton.setEnabled(false);
		testButton.setEnabled(false);
		applyButton.setEnabled(false);
		if (originalName == null) {
			disableEditText(nameField);
		}
		disableEditText(hostField);
		disableEditText(userField);
		disableEditText(passwordField);
		disableCheckBox(showPasswordCheck);
		new AsyncTask<String, Integer, Integer>() {
			// One-slot array filled with server info on the background thread; onPostExecute reads
			// it only after doInBackground has returned.
			String[] detail = new String[1];

			@Override
			protected void onProgressUpdate(Integer... values) {
			}

			@Override
			protected Integer doInBackground(String... url) {
				return testConnection(url[0], detail);
			}

			@Override
			protected void onPostExecute(Integer stringId) {
				try {
					testButton.setEnabled(true);
					saveButton.setEnabled(true);
					applyButton.setEnabled(true);
					if (originalName == null) {
						enableEditText(nameField);
					}
					enableEditText(hostField);
					enableEditText(userField);
					enableEditText(passwordField);
					enableCheckBox(showPasswordCheck);
					final String msg = getString(stringId);
					// Only connect_read is shown in the neutral colour with the server info
					// appended under a highlighted first line; every other result id is shown as a
					// warning.
					if (stringId == R.string.connect_read) {
						int color;

						if ((MainActivity.showLast & 0xff00) == 0x100) {
							logView.setTextColor(color = getResources().getColor(R.color.mycharcol));
						} else {
							logView.setTextColor(color = getResources().getColor(R.color.mylightgrey2));
						}
						if (msg != null) {
							if (detail[0] != null) {
								showLogMessage(AppUtils.highlightFirstLine(msg + "\n" + detail[0], color), true);
							} else {
								showLogMessage(msg, true);
							}
						} else {
							showLog("");
						}
					} else {
						logView.setTextColor(getResources().getColor(R.color.warn_text));
						if (msg != null) {
							showLogMessage(msg, true);
						} else {
							showLog("");
						}
					}
				} catch (Exception e) {
				}
			}
		}.execute(url);
	}
	
	/**
	 * Returns a string resource id describing the outcome, and on success writes server info into
	 * s[0]. A failed connect maps low 16 bits of the status to specific messages, falling back to
	 * notconnect.
	 */
	int testConnection(String url, String[] s) {
		SftpFile sftp = new SftpFile(url, true);

		try {
			sftp.close();
			if (!sftp.connectWithMessage(logView, this)) {
				if ((sftp.getStatus() & 0xffff) == StorageConstants.kindHidden) {
					return R.string.cannotconnect3;
				}
				if ((sftp.getStatus() & 0xffff) == StorageConstants.errorAnonymous) {
					return R.string.cannotconnect_anonym2;
				}
				return R.string.notconnect;
			}
		} catch (Exception e) {
			return R.string.notconnect;
		}

		try {
	        // A non-empty root listing counts as success; an empty listing gives connect_nofile,
	        // or cannotconnect5 when the url starts or ends with a space.
	        List<ChannelSftp.LsEntry> list = sftp.listRootEntries();
	        if (list != null && list.size() != 0)
	        {
	        	s[0] = sftp.getServerInfo();
	        	return R.string.connect_read;
	        }
	        if (url.charAt(0) == ' ' || url.charAt(url.length() - 1) == ' ') {
	        	return R.string.cannotconnect5;
	        }
			return R.string.connect_nofile;
		} catch (Exception e) {
			if (url.charAt(0) == ' ') {
	        	return R.string.cannotconnect5;
			}
			if (url.charAt(url.length() - 1) == ' ') {
	        	return R.string.cannotconnect5;
			}
			return R.string.cannotconnect_anonym3;
		} finally {
			sftp.close();
		}
	}

	/**
	 * Stops any running banner before creating another, so at most one is active. adContainer
	 * stays null unless adMode was 1 during onCreate.
	 */
	public void refreshAd()
	{
		if (adContainer == null)
		{
			return;
		}

		if (adManager != null)
		{
			adManager.stop();
		}
		if (MainActivity.adMode == 1)
		{
			adManager = AdBanner.obtainSized(adContainer, this);
			adManager.hide();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			refreshAd();
		} else {
			if (adManager != null) {
				adManager.stop();
				adManager = null;
			}
		}
	}

	void disableCheckBox(CheckBox tv) {
		tv.setEnabled(false);
		tv.setTextColor(tv.getContext().getResources().getColor(R.color.mydarkgrey4));
	}

	/**
	 * Hides the cursor and greys the text as well as disabling, so a locked field looks inactive.
	 */
	void disableEditText(EditText tv) {
		tv.setCursorVisible(false);
		tv.setEnabled(false);
		tv.setTextColor(tv.getContext().getResources().getColor(R.color.mydarkgrey4));
	}

	/**
	 * Both helpers route through statusLog, which owns logView's timed text; showLog always passes
	 * false as the second argument.
	 */
	void showLog(CharSequence msg) {
		statusLog.setTextTimed(msg, false);
	}

	void showLogMessage(CharSequence msg, boolean condition) {
		statusLog.setTextTimed(msg, condition);
	}

	void enableCheckBox(CheckBox tv) {
		tv.setEnabled(true);
		tv.setTextColor(AppUtils.getThemeAttributeData(tv.getContext(), R.attr.myBaseText));
	}

	/**
	 * Restores the theme's text colour that disableEditText replaced with grey; edit fields use
	 * myBaseText2, while check boxes use myBaseText.
	 */
	void enableEditText(EditText tv) {
		tv.setCursorVisible(true);
		tv.setEnabled(true);
		tv.setTextColor(AppUtils.getThemeAttributeData(tv.getContext(), R.attr.myBaseText2));
	}

	public void goHelp(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/221798601085"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, true);
        originalName = getIntent().getStringExtra("name");

        // Any edit clears the status log, so a stale warning or test result does not stay next to
        // changed input.
        TextWatcher nameFieldTextWatcher = new TextWatcher() {
	        @Override
			public void afterTextChanged(Editable s) {
	        	showLog("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};

		// Screens with a diagonal above 10 get the layout through ActivityBinder and use adbox2
		// instead of adbox for ads.
		if (AppUtils.getScreenDiagonalRounded(this.getWindowManager().getDefaultDisplay()) > 10) {
			setContentView(ActivityBinder.inflateInline(R.layout.sftp_settings, this));
			if (MainActivity.adMode == 1)
	        {
				adContainer = (ViewGroup)findViewById(R.id.adbox2);
	        }
		}
		else {
			setContentView(R.layout.sftp_settings);
			if (MainActivity.adMode == 1)
	        {
				adContainer = (ViewGroup)findViewById(R.id.adbox);
	        }
		}
				
		hostField = (EditText) findViewById(R.id.host);
		userField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.passwd);
		nameField = (EditText) findViewById(R.id.name);
		logView = (TextView) findViewById(R.id.log);

		logView.setMovementMethod(new ScrollingMovementMethod());
        // logView scrolls, and statusLog is built over it with a 2000 value before any message is
        // shown.
        statusLog = new AutoHideText(logView, 2000);
        
		showPasswordCheck = (CheckBox) findViewById(R.id.showpw);

		showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switches between visible and masked password input, then moves the cursor to the
				// end of the text.
				passwordField.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordField.setSelection(passwordField.getText().length());
			}

		});

        editMode = (originalName == null) ? false : true;
		EditText focusField;
		if (editMode) {
	        TextView mainHeader;
	        
			focusField = hostField;

			mainHeader = ((TextView) findViewById(R.id.title));
			mainHeader.setText(R.string.editsftp);
			nameField.setText(originalName);
			// Reloads the stored record and fills host (its fullPath), user and password from it.
			// The name stays fixed, because entries are updated by originalName.
			originalUrl = StorageRegistry.getUrl(originalName);

			ConnectionUrl result = ConnectionUrl.parse(originalUrl);		
			hostField.setText(result.fullPath);
			userField.setText(result.user);
			passwordField.setText(result.password);

			disableEditText(nameField);
		} else {
			focusField = nameField;
			// Only the add form gets the watcher on the name, since the name field is disabled in
			// edit mode.
			nameField.addTextChangedListener(nameFieldTextWatcher);
		}

        focusField.requestFocus();

        hostField.addTextChangedListener(nameFieldTextWatcher);
        userField.addTextChangedListener(nameFieldTextWatcher);
        passwordField.addTextChangedListener(nameFieldTextWatcher);

		if (adContainer != null) {
			adContainer.setVisibility(View.VISIBLE);
		}
		
		saveButton = (Button) findViewById(R.id.bg3);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String url = validateAndBuildUrl(!editMode);
				if (url != null) {
					if (editMode) {
						String[] tokens = originalUrl.split(StorageConstants.recordSeparator);
						String[] tokens2 = url.split(StorageConstants.recordSeparator);
						if (!tokens[0].equals(tokens2[0])) {
							new ShowAgainDialog(AddSftpActivity.this, getString(R.string.warning), getString(R.string.urlchanged).replace("{0}", originalName)) {
								@Override
								public void getCurrentPath() {
									StorageRegistry.update(originalName, url);
									ActivityBinder.handleRemoteItem(AddSftpActivity.this, originalUrl, url, false);
									MainActivity.saveSettings(AddSftpActivity.this);
									Intent intent = new Intent();
									intent.putExtra("url", url);
									intent.putExtra("replaced", originalUrl);
									intent.putExtra("skip-history", originalUrl);
									AddSftpActivity.this.setResult(Activity.RESULT_OK, intent);
									AddSftpActivity.this.finish();
								}
							}.getIndex();
							return;
						} else {
							StorageRegistry.update(originalName, url);
							ActivityBinder.handleRemoteItem(AddSftpActivity.this, originalUrl, url, true);
						}
					} else {
						StorageRegistry.add(nameField.getText().toString(),  url);
					}

					MainActivity.saveSettings(AddSftpActivity.this);

					// "replaced" carries null in add mode, since originalUrl is only set when
					// editing.
					Intent intent = new Intent();
					intent.putExtra("url", url);
					intent.putExtra("replaced", originalUrl);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		testButton = (Button) findViewById(R.id.bg4);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startConnectionTest();
			}
		});

		applyButton = (Button) findViewById(R.id.bg5);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Follows the save flow without calling handleRemoteItem or setting a result. In
				// edit mode, nothing is stored when originalUrl is null.
				final String url = validateAndBuildUrl(!editMode);
				if (url != null) {
					if (editMode) {
						if (originalUrl != null) {
							String[] tokens = originalUrl.split(StorageConstants.recordSeparator);
							String[] tokens2 = url.split(StorageConstants.recordSeparator);
							if (!tokens[0].equals(tokens2[0])) {
								new ShowAgainDialog(AddSftpActivity.this, getString(R.string.warning), getString(R.string.urlchanged).replace("{0}", originalName)) {
									@Override
									public void getCurrentPath() {
										StorageRegistry.update(originalName, url);
										MainActivity.saveSettings(AddSftpActivity.this);
										AddSftpActivity.this.finish();
									}
								}.getIndex();
								return;
							} else {
								StorageRegistry.update(originalName, url);
							}
						}
					} else {
						StorageRegistry.add(nameField.getText().toString(),  url);
					}

					MainActivity.saveSettings(AddSftpActivity.this);
					finish();
				}
			}
		});

		// The same showLast bits that choose log colours also switch the help icon variant.
		if ((MainActivity.showLast & 0xff00) == 0x100) {
			((ImageButton) findViewById(R.id.faq)).setImageResource(R.drawable.faqx_r);
		}

		// font, bg clr
		saveButton.setBackgroundResource(AppUtils.getThemeDrawable());
		testButton.setBackgroundResource(AppUtils.getThemeIconDrawable());
		
		saveButton.setTextColor(AppUtils.getAccentColor());
		testButton.setTextColor(AppUtils.getAccentColor());
	}
}
