/*
 * Adds, edits or re-authorizes a Google Drive storage entry in StorageRegistry. onCreate picks the
 * mode from the launching intent: a "replace" extra means re-authorization, a "name" extra alone
 * means editing, and neither means adding. In add and replace mode a token task runs through
 * AppUtils.executeAsync, and its UI-thread callback binds the save and close listeners. The three
 * radio buttons choose the URL prefix through getPrefix, buildUrl joins that prefix with the path,
 * token and email, and saveStorage checks the name and conflicts before it writes the entry.
 * authPending blocks saving while a token request is running.
 */
package my.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import my.dialog.AdBanner;
import my.dialog.AppUtils;
import my.dialog.ActivityBinder;
import my.dialog.MainActivity;
import my.dialog.ShowAgainDialog;
import my.dialog.StorageRegistry;

import neo.maruglobal.R;

public class AddGDriveActivity extends Activity {
	private EditText nameInput;
	Button saveButton;
	Button closeButton;
	EditText addressInput;
	/**
	 * True when the intent carries a "name" extra, meaning an existing entry is opened.
	 */
	boolean editMode;
	/**
	 * Set true just before a token task starts and cleared in that task's finally block; while it
	 * is true, saveStorage refuses to save.
	 */
	boolean authPending;
	/**
	 * Taken from the "replace" extra; in this mode the existing entry is updated instead of added.
	 */
	boolean replaceMode;
	RadioButton privateRadio, sharedRadio, publicRadio;
	TextView statusText;
	/**
	 * url holds the stored URL of the opened entry, or "" when adding; initialPath holds the
	 * decoded public folder address at load time, or "/" for the other modes.
	 */
	String email, token, url, initialPath;
	AdBanner adController;
	ViewGroup adContainer;

	/**
	 * Disables the field and hides its cursor, so it still shows its value but cannot be edited.
	 */
	static void lockEditText(EditText edit) {
		edit.setCursorVisible(false);
		edit.setEnabled(false);
	}

	/**
	 * In edit mode the label is listup when the entry's stored URL already starts with the
	 * selected prefix, so the mode is unchanged, and saveclose otherwise. Replace mode always gets
	 * saveclose, and plain add mode leaves the label alone, so a null name is never looked up.
	 */
	private void updateButtonLabel(String name) {
		if (!replaceMode) {
			if (!editMode)
				return;
			String address = getPrefix();
			String name1 = StorageRegistry.getUrl(name);
			if (name1 != null && name1.startsWith(address)) {
				saveButton.setText(R.string.listup);
				return;
			}
		}
		saveButton.setText(R.string.saveclose);
	}

	// scheme + path, followed by the token and the account e-mail, joined by the record separator
	final String buildUrl(String scheme, String path, String user) {
		return scheme + path + StorageConstants.recordSeparator + user
				+ StorageConstants.recordSeparator + email;
	}

	/**
	 * Called from the shared text watcher. In edit mode it shows listup only while the edited text
	 * equals initialPath, and it returns early while saveButton is not yet bound.
	 */
	private void updateListLabel(String name) {
		if (!replaceMode) {
			if (!editMode || saveButton == null)
				return;
			if (name.equals(initialPath)) {
				saveButton.setText(R.string.listup);
				return;
			}
		}
		saveButton.setText(R.string.saveclose);
	}

	/**
	 * Builds the URL that the current selection would store and warns when the registry maps it to
	 * a name. Comparing against this.url keeps the opened entry from counting as its own
	 * duplicate.
	 */
	private void checkDuplicate() {
		String url;
		if (getPrefix().equals("gdr3://")) {
			url = addressInput.getText().toString();
			// With a blank public address there is nothing to compare, so the current status text
			// is left as it is.
			if (url.trim().length() == 0) {
				return;
			}
		} else {
			url = "/";
		}

		// No comparison is possible until the token task has filled in the token.
		if (token == null)
			return;
		String url2 = buildUrl(getPrefix(), url, token);
		String conflictEnd = StorageRegistry.findNameByUrl(url2);
		if (conflictEnd != null && !url2.equals(this.url)) {
			statusText.setTextColor(getResources().getColor(R.color.warn_text));
			statusText.setText(getString(R.string.samestorage3).replace("{0}",
					conflictEnd));
		} else {
			statusText.setText("");
		}
	}

	/**
	 * Shared gives gdr2, public gives gdr3, and the private choice, or no choice at all, falls
	 * back to gdrv.
	 */
	String getPrefix() {
		if (sharedRadio.isChecked())
			return "gdr2://";
		if (publicRadio.isChecked())
			return "gdr3://";
		return "gdrv://";
	}

	/**
	 * Returns the stored URL, or null after writing the reason to statusText. The checks run in
	 * order: auth pending, a name that is blank or longer than 8 characters, a name already in use
	 * (add mode only), the name "usb" in any case, and a URL already registered (add mode only).
	 */
	String saveStorage(String scheme, String pathOrId, String user) {
		if (authPending) {
			// Masks the second byte: showLast 0x0105 gives 0x0100, which is 256, so the status
			// uses the alternate theme color.
			if ((MainActivity.showLast & 0xff00) == 256) {
				statusText.setTextColor(getResources().getColor(
						R.color.mycharcol));
			} else {
				statusText.setTextColor(getResources().getColor(
						R.color.mylightgrey2));
			}
			statusText.setText(R.string.requestingauth);
			return null;
		}
		String name = nameInput.getText().toString();
		// For example "   " is rejected as blank and a 9-character name such as "MyDrive01" is
		// rejected as too long.
		if (name.trim().length() == 0 || name.length() > 8) {
			statusText.setTextColor(getResources().getColor(R.color.warn_text));
			statusText.setText(getString(R.string.isempty2).replace("{0}",
					getString(R.string.storage_name)));
			return null;
		}
		if (!editMode) {
			String name0 = StorageRegistry.getUrl(name);
			if (name0 != null) {
				statusText.setTextColor(getResources().getColor(
						R.color.warn_text));
				statusText.setText(getString(R.string.samestorage));
				return null;
			}
		}
		if (name.equalsIgnoreCase("usb")) {
			statusText.setTextColor(getResources().getColor(R.color.warn_text));
			statusText.setText(getString(R.string.samestorage4).replace("{0}",
					name));
			return null;
		}
		String url = buildUrl(scheme, pathOrId, user);
		String conflictEnd = StorageRegistry.findNameByUrl(url);
		if (!editMode && conflictEnd != null) {
			statusText.setTextColor(getResources().getColor(R.color.warn_text));
			statusText.setText(getString(R.string.samestorage3).replace("{0}",
					conflictEnd));
			return null;
		}
		// Replace mode overwrites the URL of the fixed name; the other modes add a new name.
		// Either way the settings are persisted right after.
		if (replaceMode) {
			StorageRegistry.update(nameInput.getText().toString(), url);
		} else {
			StorageRegistry.add(nameInput.getText().toString(), url);
		}
		MainActivity.saveSettings(this);
		return url;
	}

	/**
	 * Stops any running banner before obtaining a new one. adContainer is only set when adMode was
	 * 1 at creation, so without it nothing happens.
	 */
	public void refreshAd() {
		if (adContainer == null)
			return;
		if (adController != null)
			adController.stop();
		if (MainActivity.adMode == 1) {
			adController = AdBanner.obtainSized(adContainer, this);
			adController.hide();
		}
	}

	public void goHelp(View v) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://help.example/gdrive"));
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(marketIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, true);
		// Screens whose rounded diagonal exceeds 10 get the layout inflated inline and use the
		// adbox2 container instead of adbox.
		if(AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay())>10)
		{
			setContentView(ActivityBinder.inflateInline(R.layout.remote_settings2, this));
			if (MainActivity.adMode == 1) {
				adContainer = ((ViewGroup) findViewById(R.id.adbox2));
			}
		}
		else 
		{
			setContentView(R.layout.remote_settings2);
			if (MainActivity.adMode == 1) {
				adContainer = ((ViewGroup) findViewById(R.id.adbox));
			}
		}
		nameInput = (EditText) findViewById(R.id.name);
		nameInput.requestFocus();
		// Shared by the name and address fields: every edit clears the status line and, in edit or
		// replace mode, refreshes the save label.
		TextWatcher listener1 = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				statusText.setText("");
				if (replaceMode || editMode)
					updateListLabel(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};
		saveButton = (Button) findViewById(R.id.bg3);
		closeButton = (Button) findViewById(R.id.bg5);
		nameInput.addTextChangedListener(listener1);
		privateRadio = (RadioButton) findViewById(R.id.prv);
		sharedRadio = (RadioButton) findViewById(R.id.shared);
		publicRadio = (RadioButton) findViewById(R.id.pub);
		addressInput = (EditText) findViewById(R.id.pubaddr);
		addressInput.addTextChangedListener(listener1);
		addressInput.setHint("https://drive.google.com/...");
		statusText = (TextView) findViewById(R.id.log);
		final EditText username = (EditText) findViewById(R.id.username);
		final Intent intent = getIntent();
		final String name = intent.getStringExtra("name");
		editMode = name != null;
		replaceMode = intent.getBooleanExtra("replace",false);
		url = "";
		initialPath = "/";
		ConnectionUrl url1;
		// Replace mode keeps the entry's current mode by disabling the other radios: flagTemp
		// allows shared only, flagLocked allows public with a locked address, and anything else
		// allows private only. The token is requested again.
		if(replaceMode)
		{
			email = intent.getStringExtra("email");
			url = StorageRegistry.getUrl(name);
			url1 = ConnectionUrl.parse(url);
			int protoFlags = url1.protocol;
			if((StorageConstants.flagTemp & protoFlags) != 0)
			{
				privateRadio.setEnabled(false);
				privateRadio.setChecked(false);
				sharedRadio.setChecked(true);
				publicRadio.setEnabled(false);
			}
			else if((StorageConstants.flagLocked & protoFlags) != 0)
			{
				privateRadio.setEnabled(false);
				privateRadio.setChecked(false);
				sharedRadio.setEnabled(false);
				publicRadio.setChecked(true);
				addressInput.setVisibility(View.VISIBLE);
				lockEditText(addressInput);
				// The stored path is decoded so that initialPath compares against the readable
				// address that the user sees.
				initialPath=ActivityBinder.decodeUrl(url1.fullPath);
				addressInput.setText(initialPath);	
			}
			else {
				sharedRadio.setEnabled(false);
				publicRadio.setEnabled(false);
			}
		}
		else if (!editMode) {
			email = intent.getStringExtra("email");
		} else {
			// Edit mode reads the account and token from the stored URL's user and password
			// fields. No radios are disabled, so the mode may change here.
			url = StorageRegistry.getUrl(name);
			url1 = ConnectionUrl.parse(url);
			username.setText(this.email = url1.user);
			token = url1.password;
			int protoFlags = url1.protocol;
			if((StorageConstants.flagTemp & protoFlags) != 0)
			{
				privateRadio.setChecked(false);
				sharedRadio.setChecked(true);
			}
			else if((StorageConstants.flagLocked & protoFlags) != 0)
			{
				publicRadio.setChecked(true);
				privateRadio.setChecked(false);
				addressInput.setVisibility(View.VISIBLE);
				initialPath=ActivityBinder.decodeUrl(url1.fullPath);
				addressInput.setText(initialPath);
			}
		}
		// Each radio listener unchecks the other two itself. Those unchecks call their listeners
		// with isChecked false, which do nothing, and then the label and duplicate warning are
		// refreshed.
		privateRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					sharedRadio.setChecked(false);
					publicRadio.setChecked(false);
					addressInput.setVisibility(View.INVISIBLE);
					statusText.setText("");
					updateButtonLabel(name);
					checkDuplicate();
				}
			}
		});
		sharedRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					privateRadio.setChecked(false);
					publicRadio.setChecked(false);
					addressInput.setVisibility(View.INVISIBLE);
					statusText.setText("");
					updateButtonLabel(name);
					checkDuplicate();
				}
			}
		});
		publicRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					privateRadio.setChecked(false);
					sharedRadio.setChecked(false);
					addressInput.setVisibility(View.VISIBLE);
					// Switching to public clears the address, so the folder has to be entered
					// again.
					addressInput.setText("");
					statusText.setText("");
					updateButtonLabel(name);
					checkDuplicate();
				}
			}
		});

		// The account field only displays the email that the token task or stored URL supplies.
		lockEditText(username);
		// Same second-byte check as in saveStorage, here switching the help icon to its alternate
		// image.
		if ((MainActivity.showLast & 0xff00) == 256) {
			ImageButton faqBtn = ((ImageButton) findViewById(R.id.faq));
			faqBtn.setImageResource(R.drawable.faqx_r);
		}

		username.setTextColor(getResources().getColor(R.color.mylightgrey4));
		if (editMode || replaceMode)
			nameInput.setTextColor(getResources() .getColor(R.color.mylightgrey4));
		if (adContainer != null) {
			adContainer.setVisibility(View.VISIBLE);
		}
		saveButton.setBackgroundResource(AppUtils.getThemeDrawable());
		saveButton.setTextColor(AppUtils.getAccentColor());

		if ((MainActivity.showLast & 0xff00) == 256) {
			statusText.setTextColor(getResources().getColor(R.color.mycharcol));
		} else {
			statusText.setTextColor(getResources().getColor(R.color.mylightgrey2));
		}
		if(replaceMode)
		{
			((TextView) findViewById(R.id.title)).setText(getString(R.string.editgdr)+"("+getString(R.string.reauth)+")");
			lockEditText(nameInput);
			nameInput.setText(name);
			// authPending is set before the task is queued, so a save tap during the request only
			// shows the requesting message.
			authPending = true;
			AppUtils.executeAsync(new TokenAuthTask(this,username), this);
		}
		else if (!editMode) {
			((TextView) findViewById(R.id.title)).setText(R.string.addgdr);
			statusText.setText(R.string.please);
			authPending = true;
			AppUtils.executeAsync(new TokenAuthSimpleTask(this,username), this);
		} else {
			((TextView) findViewById(R.id.title)).setText(R.string.editgdr);
			nameInput.setText(name);
			lockEditText(nameInput);
			statusText.setText(R.string.editgdr_desc);
			saveButton.setText(R.string.listup);
			saveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final String scheme = getPrefix();
					final String path;
					if (scheme.equals("gdr3://")) {
						path = addressInput.getText().toString();
						if (!path.startsWith("https://drive.google.com/")) {
							statusText.setText(getString(R.string.isempty2)
									.replace("{0}",
											getString(R.string.folderid)));
							return;
						}
					} else {
						path = "/";
					}
					// When the prefix and path are unchanged, the stored URL is returned without
					// touching the registry.
					if (url.startsWith(scheme) && initialPath.equals(path)) {
						Intent i = new Intent();
						i.putExtra("url", url);
						setResult(RESULT_OK, i);
						finish();
					} else {
						new ShowAgainDialog(AddGDriveActivity.this, getString(R.string.info),
								getString(R.string.modechanged).replace("{0}",
										name)) {
							@Override
							public void getCurrentPath() {
								// Rebuilds the entry with the new scheme and encoded path, reusing
								// the token at index 1 of the stored URL.
								String url1 = buildUrl(scheme,
										ActivityBinder.encodeUrl(path), url
												.split(StorageConstants.recordSeparator)[1]);
								StorageRegistry.update(name, url1);
								ActivityBinder.applyFolder(AddGDriveActivity.this,url);
								Intent i = new Intent();
								i.putExtra("url", url1);
								// The old URL is also returned under "skip-history" alongside the
								// new one.
								i.putExtra("skip-history", url);
								setResult(RESULT_OK, i);
								finish();
							}
						}.getIndex();
					}
				}
			});
			closeButton.setText(R.string.closefile);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * The banner runs only while the window has focus and is stopped and released when focus is
	 * lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean foreground) {
		if (foreground) {
			refreshAd();
		} else {
			if (adController != null) {
				adController.stop();
				adController = null;
			}
		}
	}
}
