package my.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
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

public class AddDropActivity extends Activity {

	private EditText nameInput;
	Button submitButton, cancelButton;
	TextView statusText;
	EditText folderInput;
	RadioButton privateRadio, sharedRadio, publicRadio;
	ViewGroup adContainer;
	AdBanner adManager;

	/**
	 * url is the stored connection string being edited, or empty for a new entry. folderPath is
	 * the decoded public folder it started with, or "/", and is used to detect changes. accessKey
	 * is the serialized credential with a "v2:" prefix.
	 */
	String email, url, accessKey, folderPath;
	/**
	 * authPending is true while the background account lookup runs, and saveDrop refuses to store
	 * anything until it clears.
	 */
	boolean replaceMode, editMode, authPending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, true);
		float diagonal = AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay());
		int layoutId = R.layout.remote_settings2;
		// Screens whose rounded diagonal exceeds 10 inflate the layout inline and use the adbox2
		// ad container instead of adbox.
		boolean isTablet = diagonal > 10f;
		if(isTablet){
			setContentView(ActivityBinder.inflateInline(layoutId, this));
			if(MainActivity.adMode == 1) adContainer = (ViewGroup)findViewById(R.id.adbox2);
		}else{
			setContentView(layoutId);
			if(MainActivity.adMode == 1) adContainer = (ViewGroup)findViewById(R.id.adbox);
		}

		nameInput = (EditText)findViewById(R.id.name);
		nameInput.requestFocus();
		submitButton = (Button)findViewById(R.id.bg3);
		cancelButton = (Button)findViewById(R.id.bg5);

		// One watcher serves both the name and folder inputs. It reads statusText, which is
		// assigned later, but it only fires on text changes made after that assignment.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				statusText.setText("");
				updateButtonLabel(s.toString());
			}
		};
		nameInput.addTextChangedListener(textWatcher);

		privateRadio = (RadioButton)findViewById(R.id.prv);
		sharedRadio = (RadioButton)findViewById(R.id.shared);
		publicRadio = (RadioButton)findViewById(R.id.pub);
		folderInput = (EditText)findViewById(R.id.pubaddr);
		folderInput.addTextChangedListener(textWatcher);
		folderInput.setHint("https://www.dropbox.com/...");
		statusText = (TextView)findViewById(R.id.log);

		final EditText text = (EditText) findViewById(R.id.username);

		Intent intent = getIntent();
		replaceMode = intent.getBooleanExtra("replace", false);
		final String name = intent.getStringExtra("name");
		// Edit mode follows only from a "name" extra being present, so a replace request also
		// carries the name of the entry it re-authorizes.
		editMode = name != null;
		url = ""; folderPath = "/";

		if(replaceMode){
			url = StorageRegistry.getUrl(name);
			ConnectionUrl connectionUrl = ConnectionUrl.parse(url);
			text.setText(connectionUrl.user);
			email = connectionUrl.user;
			accessKey = connectionUrl.password;
			int protocol = connectionUrl.protocol;
			// The temp flag forces the shared radio and the locked flag forces the public radio
			// with its folder. In re-authorization the other radios are disabled, so the access
			// type cannot change.
			if((protocol & StorageConstants.flagTemp) != 0) {
				privateRadio.setChecked(false); sharedRadio.setChecked(true);
				privateRadio.setEnabled(false); publicRadio.setEnabled(false);
			}else if((protocol & StorageConstants.flagLocked) != 0){
				publicRadio.setChecked(true); privateRadio.setChecked(false);
				privateRadio.setEnabled(false); sharedRadio.setEnabled(false);
				folderInput.setVisibility(View.VISIBLE);
				folderInput.setText(ActivityBinder.decodeUrl(connectionUrl.fullPath));
			}else{
				sharedRadio.setEnabled(false); publicRadio.setEnabled(false);
			}
		}else if(editMode){
			url = StorageRegistry.getUrl(name);
			ConnectionUrl connectionUrl = ConnectionUrl.parse(url);
			text.setText(connectionUrl.user);
			email = connectionUrl.user;
			accessKey = connectionUrl.password;
			int protocol = connectionUrl.protocol;
			if((protocol & StorageConstants.flagTemp) != 0){
				privateRadio.setChecked(false);
				sharedRadio.setChecked(true);
			}else if((protocol & StorageConstants.flagLocked) != 0){
				publicRadio.setChecked(true); privateRadio.setChecked(false);
				folderInput.setVisibility(View.VISIBLE);
				folderPath = ActivityBinder.decodeUrl(connectionUrl.fullPath);
				folderInput.setText(folderPath);
			}
		}else{
			email = intent.getStringExtra("email");
		}

		// Each radio unchecks the other two itself, which makes the three behave as one exclusive
		// group. Each then refreshes the submit label and the duplicate warning for the new
		// scheme.
		privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){ sharedRadio.setChecked(false); publicRadio.setChecked(false);
					folderInput.setVisibility(View.INVISIBLE); statusText.setText("");
					updateSubmitLabel(name);
					refreshStatus();
				}
			}
		});
		sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){ privateRadio.setChecked(false); publicRadio.setChecked(false);
					folderInput.setVisibility(View.INVISIBLE); statusText.setText("");
					updateSubmitLabel(name);
					refreshStatus();
				}
			}
		});
		publicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){ privateRadio.setChecked(false); sharedRadio.setChecked(false);
					folderInput.setVisibility(View.VISIBLE);
					// Choosing public clears the folder text, so a new share link must be entered.
					folderInput.setText(""); statusText.setText("");
					updateSubmitLabel(name);
					refreshStatus();
				}
			}
		});

		// The account field is display-only in every mode.
		lockField(text);
		// When bits 8 to 15 of showLast equal 1, the alternate help icon and the charcoal status
		// colour are used.
		if((MainActivity.showLast & 0xFF00) == 0x0100){
			((ImageButton)findViewById(R.id.faq)).setImageResource(R.drawable.faqx_r);
		}
		text.setTextColor(getResources().getColor(R.color.mylightgrey4));
		if(editMode || replaceMode) {
			nameInput.setTextColor(getResources().getColor(R.color.mylightgrey4));
		}
		if(adContainer != null){
			adContainer.setVisibility(View.VISIBLE);
		}
		submitButton.setBackgroundResource(AppUtils.getThemeDrawable());
		submitButton.setTextColor(AppUtils.getAccentColor());
		statusText.setTextColor(((MainActivity.showLast & 0xFF00) == 0x0100) ? getResources().getColor(R.color.mycharcol) : getResources().getColor(R.color.mylightgrey2));

		if(replaceMode) {
			((TextView)findViewById(R.id.title)).setText(getString(R.string.editdrop) + "("+getString(R.string.reauth)+")");
			lockField(nameInput); nameInput.setText(name);

			// Re-authorization stores a freshly serialized credential from the current Dropbox
			// auth result rather than the one parsed from the old URL.
			submitButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String scheme = currentScheme();
				String folderArg = "/";
				if(scheme.equals("db3://")){
					folderArg = folderInput.getText().toString();
					// Only the public scheme takes a folder, and it must be a Dropbox share link;
					// the other schemes always use "/".
					if (!folderArg.startsWith("https://www.dropbox.com/")) {
						statusText.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.folderid)));
						return;
					}
				}
				folderArg = ActivityBinder.encodeUrl(folderArg);
				String credential="v2:"+DropboxHelper.serializeCredential(com.dropbox.core.android.Auth.getDbxCredential());
				String storageUrl = saveDrop(scheme, folderArg, credential);
				if (storageUrl == null) return;
				Intent intent = new Intent();
				intent.putExtra("url", storageUrl);
				setResult(RESULT_OK, intent);
				AddDropActivity.this.finish();
			}});

			cancelButton.setText(R.string.cnl);
			cancelButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				AddDropActivity.this.finish();
			}});
			statusText.setText(R.string.reauth_desc3);
		}else if(editMode){
			((TextView)findViewById(R.id.title)).setText(R.string.editdrop);
			nameInput.setText(name);
			lockField(nameInput);
			statusText.setText(R.string.editdrop_desc);
			// Set after nameInput.setText, because that call fires the shared watcher, which would
			// otherwise leave the label at saveclose.
			submitButton.setText(R.string.listup);

			submitButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				String scheme = currentScheme();
				String folderArg = "/";
				if(scheme.equals("db3://")){
					folderArg = folderInput.getText().toString();
					if(!folderArg.startsWith("https://www.dropbox.com/")){
						statusText.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.folderid)));
						return;
					}
				}
				final String folder = folderArg;
				// When neither the scheme prefix nor the folder changed, the stored URL is
				// returned untouched. For example, a private entry resubmitted as private gives
				// folder "/", which equals the default folderPath "/".
				if (url.startsWith(scheme) && folderPath.equals(folder)) {
					Intent intent = new Intent();
					intent.putExtra("url", url);
					setResult(RESULT_OK, intent);
					AddDropActivity.this.finish();
				}else{
					// Otherwise the user is told the mode changed, and the dialog override
					// rewrites the entry.
					new ShowAgainDialog(AddDropActivity.this, getString(R.string.info), getString(R.string.modechanged).replace("{0}", name)) {
						@Override
						public void getCurrentPath() {
							// buildPath lays out scheme and folder, credential, then email, with
							// recordSeparator between them, so field 1 of the split is the stored
							// credential, which is reused without re-authorization. split treats
							// the separator as a regular expression.
							String plainCredential = url.split(StorageConstants.recordSeparator)[1];
							String connectionUrl = buildPath(scheme, ActivityBinder.encodeUrl(folder), plainCredential);
							StorageRegistry.update(name, connectionUrl);
							ActivityBinder.applyFolder(AddDropActivity.this, url);
							Intent intent = new Intent();
							intent.putExtra("url", connectionUrl);
							// The previous URL is passed as well, under "skip-history".
							intent.putExtra("skip-history", url);
							AddDropActivity.this.setResult(RESULT_OK, intent);
							AddDropActivity.this.finish();
						}
					}.getIndex();
				}
			}});

			cancelButton.setText(R.string.closefile);
			cancelButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				AddDropActivity.this.finish();
			}});

		}else{
			((TextView)findViewById(R.id.title)).setText(R.string.adddrop);
			statusText.setText(R.string.please);

			// The credential is serialized immediately, so accessKey exists before the lookup.
			// authPending blocks saving until the lookup finishes either way, because the finally
			// block clears it.
			final com.dropbox.core.oauth.DbxCredential authResult = com.dropbox.core.android.Auth.getDbxCredential();
			accessKey="v2:"+ DropboxHelper.serializeCredential(authResult);
			authPending = true;
			AppUtils.executeAsync(new Runnable() {	public void run() {
				try{
					DropboxHelper.resetClient();
					com.dropbox.core.v2.DbxClientV2Base mClient = DropboxHelper.createClient(authResult);
					// The client is rebuilt from this credential so the email comes from the newly
					// authorized account.
					email = mClient.users().getCurrentAccount().getEmail();
					runOnUiThread(new Runnable(){ public void run() { statusText.setText("");
						if (email != null) {
							text.setText(email);
							// Submit and cancel get their listeners here only after a non-null
							// email arrives, so no entry can be saved through this path without a
							// known account.
							submitButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
								String scheme = currentScheme();
								String folderArg = "/";
								if(scheme.equals("db3://")){
									folderArg = folderInput.getText().toString();
									if(!folderArg.startsWith("https://www.dropbox.com/")){
										statusText.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.folderid)));
										return;
									}
								}
								folderArg = ActivityBinder.encodeUrl(folderArg);
								String storageUrl = saveDrop(scheme, folderArg, accessKey);
								if (storageUrl == null) return;
								Intent intent = new Intent();
								intent.putExtra("url", storageUrl);
								setResult(RESULT_OK, intent);
								AddDropActivity.this.finish();
							}});
							// Cancel stores the entry the same way as submit, but finishes without
							// setting a result.
							cancelButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
								String scheme = currentScheme();
								String folderArg = "/";
								if(scheme.equals("db3://")){
									folderArg = folderInput.getText().toString();
									if(!folderArg.startsWith("https://www.dropbox.com/")){
										statusText.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.folderid)));
										return;
									}
								}
								folderArg = ActivityBinder.encodeUrl(folderArg);
								String storageUrl = saveDrop(scheme, folderArg, accessKey);
								if (storageUrl == null) return;
								AddDropActivity.this.finish();
							}});

							// Warns when this account's private root is already registered under
							// another name.
							String suggestedPath = buildPath("dbx://", "/", accessKey);
							String prevStorage = StorageRegistry.findNameByUrl(suggestedPath);
							if (!editMode && prevStorage != null) {
								statusText.setTextColor(getResources().getColor(R.color.warn_text));
								statusText.setText(getString(R.string.samestorage3).replace("{0}", prevStorage));
							} else {
								statusText.setText("");
							}
						}else{
							statusText.setTextColor(getResources().getColor(R.color.warn_text));
							statusText.setText(R.string.addnotdrop);
						}
					}});
				}catch(Exception e){
					runOnUiThread(new Runnable(){ public void run() {
						statusText.setTextColor(getResources().getColor(R.color.warn_text));
						statusText.setText(R.string.addnotdrop);
					}});
				}finally {
					authPending = false;
				}
			}}, this);
		}
	}

	/**
	 * Disables the field and hides its cursor so it only displays text.
	 */
	static void lockField(EditText field){
		field.setCursorVisible(false);
		field.setEnabled(false);
	}

	/**
	 * Only in edit mode: the label reads listup when the stored URL already uses the selected
	 * scheme, and saveclose when the change needs saving.
	 */
	private void updateSubmitLabel(String name){
		if(editMode){
			String scheme = currentScheme();
			String storageUrl = StorageRegistry.getUrl(name);
			Button button = submitButton;
			if(storageUrl != null && storageUrl.startsWith(scheme)){
				button.setText(R.string.listup);
			}else{
				button.setText(R.string.saveclose);
			}
		}
	}

	final String buildPath(String scheme, String folderArg, String credential){
		return scheme+folderArg+StorageConstants.recordSeparator+credential+StorageConstants.recordSeparator+
				email;
	}

	/**
	 * Receives the text of whichever field changed. In edit mode the name field is locked, so in
	 * practice this compares the folder text with the original folderPath.
	 */
	private void updateButtonLabel(String name){
		if(editMode&&submitButton != null){
			Button button = submitButton;
			if(!name.equals(folderPath)){
				button.setText(R.string.saveclose);
			}else{
				button.setText(R.string.listup);
			}
		}
	}

	/**
	 * Skips the check while the public folder is blank or no credential exists. Comparing against
	 * url keeps the entry being edited from being reported as a duplicate of itself.
	 */
	private void refreshStatus(){
		String folderArg = "/";
		if(currentScheme().equals("db3://")){
			folderArg = folderInput.getText().toString();
			if(folderArg.trim().length() == 0) return;
		}
		if(accessKey == null) return;
		String suggestedPath = buildPath(currentScheme(), folderArg, accessKey);
		String prevStorage = StorageRegistry.findNameByUrl(suggestedPath);
		if (prevStorage != null && !suggestedPath.equals(url)) {
			statusText.setTextColor(getResources().getColor(R.color.warn_text));
			statusText.setText(getString(R.string.samestorage3).replace("{0}", prevStorage));
		} else {
			statusText.setText("");
		}
	}

	String currentScheme(){
		String scheme;
		if(sharedRadio.isChecked()){
			scheme = "db2://";
		}else if(publicRadio.isChecked()){
			scheme = "db3://";
		}else{
			scheme = "dbx://";
		}
		return scheme;
	}

	/**
	 * Returns the stored connection string, or null after showing why nothing was saved.
	 */
	String saveDrop(String scheme, String folderArg, String credential){
		if(authPending) {
			statusText.setTextColor((MainActivity.showLast & 0xFF00) == 0x0100 ? getResources().getColor(R.color.mycharcol) : getResources().getColor(R.color.mylightgrey2));
			statusText.setText(R.string.requestingauth);
			return null;
		}
		String name = nameInput.getText().toString();
		// Names must be non-blank and at most 8 characters; the length counts untrimmed
		// characters.
		if(name.trim().length() ==0 || name.length() > 8){
			statusText.setTextColor(getResources().getColor(R.color.warn_text));
			statusText.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name)));
			return null;
		}
		// Duplicate names are rejected only when adding, because editing keeps its existing name.
		if(!editMode){
			if(StorageRegistry.getUrl(name) != null){
				statusText.setTextColor(getResources().getColor(R.color.warn_text));
				statusText.setText(getString(R.string.samestorage));
				return null;
			}
		}
		// "usb" in any letter case is rejected.
		if(name.equalsIgnoreCase("usb")){
			statusText.setTextColor(getResources().getColor(R.color.warn_text));
			statusText.setText(getString(R.string.samestorage4).replace("{0}", name));
			return null;
		}
		String connectionUrl = buildPath(scheme, folderArg, credential);
		String key, storageUrl;
		// The same connection string under another name is rejected unless editing.
		if((storageUrl=StorageRegistry.findNameByUrl(connectionUrl)) != null && !editMode){
			statusText.setTextColor(getResources().getColor(R.color.warn_text));
			statusText.setText(getString(R.string.samestorage3).replace("{0}", storageUrl));
			return null;
		}
		if(replaceMode){
			StorageRegistry.update(nameInput.getText().toString(), connectionUrl);
			// A pending entry and name pair is taken and cleared before use, so it is applied only
			// once: that entry is pointed at the new connection, and its path is handed to
			// handleRemoteItem.
			if(DropboxHelper.pendingEntry != null && DropboxHelper.pendingName != null){
				String path = DropboxHelper.pendingEntry;
				key = DropboxHelper.pendingName; DropboxHelper.pendingName = DropboxHelper.pendingEntry = null;
				StorageRegistry.update(key, connectionUrl);
				ActivityBinder.handleRemoteItem(this, path, connectionUrl, true);
			}
		}else{
			StorageRegistry.add(nameInput.getText().toString(), connectionUrl);
		}
		// Settings are saved after the registry change so the new or updated entry persists.
		MainActivity.saveSettings(this);
		return connectionUrl;
	}

	/**
	 * Works only when an ad container was found at creation. Any running banner is stopped before
	 * a new one is obtained, so only one is active.
	 */
	public void refreshAd(){
		if(adContainer == null) return;
		if(adManager != null) adManager.stop();
		if(MainActivity.adMode == 1){
			adManager = AdBanner.obtainSized(adContainer, this);
			adManager.hide();
		}
	}

	/**
	 * The banner is recreated on each focus gain, and stopped and dropped on focus loss.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			refreshAd();
		}else{
			if(adManager != null) {
				adManager.stop();
				adManager = null;
			}
		}
	}

	/**
	 * Opens the help page in a viewer activity, with no transition animation.
	 */
	public void goHelp(View v){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/guide"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
}
