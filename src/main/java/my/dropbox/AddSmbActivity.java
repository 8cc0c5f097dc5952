/*
 * Creates or edits a saved SMB storage entry from a name, a host path with a share, and either
 * credentials or an anonymous flag, and turns these into one stored URL string. buildUrl validates
 * the form and builds the URL. The save and OK buttons store it through StorageRegistry and
 * persist settings, while the test button runs checkConnection on a background task and shows the
 * string resource it returns. A "name" extra in the launching intent selects edit mode: the name
 * is then locked and the stored URL is parsed back into the fields. The enable and disable helpers
 * lock the form while a test runs and unlock it afterwards.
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

import java.util.List;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import my.dialog.AdBanner;
import my.dialog.AppUtils;
import my.dialog.ActivityBinder;
import my.dialog.AutoHideText;
import my.dialog.MainActivity;
import my.dialog.ShowAgainDialog;
import my.dialog.StorageRegistry;

import neo.maruglobal.R;

public class AddSmbActivity extends Activity {
	
	AutoHideText statusLogger;
	/**
	 * True when the activity was started with a "name" extra. It decides whether a save updates an
	 * existing entry or adds a new one, and whether the name and duplicate checks run.
	 */
	boolean editMode;
	Button saveButton, testButton, okButton;
	private EditText nameField, hostField, usernameField, passwordField;
	private CheckBox anonymousCheck, showPasswordCheck;
	private TextView logView;
	/**
	 * originalName is the entry being edited and stays null when adding. originalUrl is that
	 * entry's stored URL, read once in onCreate and compared with the new URL when saving.
	 */
	private String originalName, originalUrl;
	ViewGroup adContainer;
	AdBanner adBanner;
	
	
	
	/**
	 * Builds URL from current form values.
	 * @param checkDuplicate Whether to check for existing storage with same URL (for new entries).
	 * @return The URL string, or null if validation fails.
	 */
	private String buildUrl(boolean checkDuplicate) {
		// Validate storage name
		String name = nameField.getText().toString();
		// Name checks run only for new entries, because the name field is locked in edit mode. A
		// name is rejected when it is blank or longer than 8 characters (e.g. "officeNAS1", 10
		// characters), when it is already registered, or when it equals "usb" in any case.
		if(checkDuplicate) {
			if(name.trim().length() == 0 || name.length() > 8) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				logStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name)));
				return null;
			}
			if(originalName == null && StorageRegistry.getUrl(name) != null) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				logStatus(getString(R.string.samestorage));
				return null;
			}
			if(name.equalsIgnoreCase("usb")) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				logView.setText(getString(R.string.samestorage4).replace("{0}", name));
				return null;
			}
		}

		// Validate host
		String host = hostField.getText().toString();
		if(host.trim().length() == 0) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			logStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
			return null;
		}
		// The host must contain a share after a slash. "nas/share" gives index 3 and passes;
		// "/share" (index 0) fails as an empty server; "nas" (-1) and "nas/" (index 3, equal to
		// length-1) fail with the missing-share message.
		int slashIndex = host.indexOf('/');
		if(slashIndex == 0) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			logStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
			return null;
		}
		if(slashIndex < 0 || slashIndex == host.length() - 1) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			logStatus(getString(R.string.isempty3));
			return null;
		}

		// Build and validate URL
		String url;
		if(!anonymousCheck.isChecked()) {
			// Validate credentials
			String username = usernameField.getText().toString();
			if(username.trim().length() == 0) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				logStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_user)));
				return null;
			}
			String password = passwordField.getText().toString();
			if(password.trim().length() == 0) {
				logView.setTextColor(getResources().getColor(R.color.warn_text));
				logStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_pass)));
				return null;
			}
			url = "smb://" + host + StorageConstants.recordSeparator + username + StorageConstants.recordSeparator + password;
		} else {
			url = "smb://" + host + StorageConstants.recordSeparator + "-" + StorageConstants.recordSeparator + "-";
		}

		// Verify URL is parseable
		try {
			// This only checks that ConnectionUrl accepts the string; the parsed result is
			// discarded.
			ConnectionUrl.parse(url);
		} catch(Exception e) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			logStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
			return null;
		}

		// Check for duplicate URL
		String existingName = StorageRegistry.findNameByUrl(url);
		// The lookup runs in both modes, but a registered entry with an identical URL blocks the
		// save only when checkDuplicate is true, that is, when adding.
		if(checkDuplicate && existingName != null) {
			logView.setTextColor(getResources().getColor(R.color.warn_text));
			logStatus(getString(R.string.samestorage2).replace("{0}", existingName));
			return null;
		}

		return url;
	}
	
	private void testConnection() {
		// Passing false skips the name and duplicate checks, so a connection can be tried before a
		// valid name is typed; only the host and credential checks apply.
		String url = buildUrl(false);
		if(url == null) {
			return;
		}
		
		logView.requestFocus();
		// The colour depends on whether bits 8 to 15 of MainActivity.showLast equal 1. The same
		// test picks colours elsewhere in this class.
		logView.setTextColor(getResources().getColor((MainActivity.showLast & 0xFF00) == 256 ? R.color.mycharcol : R.color.mylightgrey2));
	    logStatus(getString(R.string.connecting));
	    
	    // Buttons and fields stay locked until onPostExecute, so the form cannot change or be
	    // submitted while the background test runs. The name field is only touched when adding,
	    // because in edit mode it stays disabled.
	    saveButton.setEnabled(false);
	    testButton.setEnabled(false);
	    okButton.setEnabled(false);
	    if (originalName == null) {
	    	disableField(nameField);
	    }
	    disableField(hostField);
	    disableField(usernameField);
	    disableField(passwordField);
	    disableCheckBox(anonymousCheck);
	    disableCheckBox(showPasswordCheck);
	    
	    // checkConnection runs on the worker thread and returns a string resource id. detail is a
	    // one-element array that it fills with a connection description on success, and
	    // onPostExecute reads it back on the UI thread.
	    new AsyncTask<String, Integer, Integer>() {
	        String[] detail = new String[1];
	                
			@Override
			protected Integer doInBackground(String... url) {
	            return checkConnection(url[0], detail);
	        }

	        @Override
	        protected void onProgressUpdate(Integer... progress) {
	        }

	        @Override
	        protected void onPostExecute(Integer result) {
	            try{
	        	saveButton.setEnabled(true);
	        	testButton.setEnabled(true);
	    	    okButton.setEnabled(true);
	            if (originalName == null) {
	            	enableField(nameField);
	            }
	    		enableField(hostField);
	    		// Username and password come back only when anonymous is unchecked, which matches
	    		// the state the anonymous listener would leave them in.
	    		if(!anonymousCheck.isChecked()) {
	    			enableField(usernameField);
	        		enableField(passwordField);
	    		}
	    		enableCheckBox(anonymousCheck);
	    		enableCheckBox(showPasswordCheck);
	    		
	            String message = getString(result);
	            int col;
	            // Only connect_read counts as success. It uses the normal text colour and, when a
	            // description was captured, shows it under the message with the first line
	            // highlighted. Every other result uses the warning colour.
	            if(result == R.string.connect_read){
					col = (MainActivity.showLast & 0xFF00) == 256 ? getResources().getColor(R.color.mycharcol) : getResources().getColor(R.color.mylightgrey2);
		            logView.setTextColor(col);
	            	if(message != null){
	            		
	            	if(detail[0] != null) {
	            		logStatus(AppUtils.highlightFirstLine(message + "\n" + detail[0], col), true);
	            		return;
	            	}
	            	
	            	logStatus(message, true);
	            	return;
	            	}
	            }else{
	            	logView.setTextColor(getResources().getColor(R.color.warn_text));
	            	if(message != null){
	            	logStatus(message, true);
	            	return;
	        		}
 	            }
	            
	            // Reached only when getString returned null.
	            logStatus("");
	        }catch(Exception e) {
	    	}
	    	}
	    }.execute(url);
	}
	
	/**
	 * Reports the outcome as a string resource id instead of throwing, so every failure maps to
	 * one of the error messages. It runs on the worker thread started by testConnection.
	 */
	int checkConnection(String url, String[] detail) {
		RemoteFile2 remote = new RemoteFile2(url, true);
		try {
			// The handle is closed before connecting and again in the finally block after the
			// listing.
			remote.close();
			if(!remote.connectInternal(logView, this, true)) {
				// Connection failed - check why
				if((remote.getStatus() & 0xffff) == StorageConstants.errorSmbV1) {
					return R.string.cannotconnect_smb1;
				}
				if((remote.getStatus() & 0xffff) == StorageConstants.errorAnonymous) {
					return R.string.cannotconnect_anonym2;
				}
				return R.string.notconnect;
			}
		} catch(Exception e) {
			// Exceptions thrown while connecting are sorted by a substring of their message. A
			// null or unmatched message falls back to notconnect.
			String error = e.getMessage();
			if(error == null) {
				return R.string.notconnect;
			}
			if(error.indexOf("Failed to connect") >= 0) {
				return R.string.cannotconnect3;
			}
			if(error.indexOf("unknown user name or bad password") >= 0) {
				return R.string.invaliduser;
			}
			if(error.indexOf("The network name cannot be found") >= 0) {
				return R.string.sharednotfound;
			}
			return R.string.notconnect;
		}
		// Connected, verify we can list root
		try {
			List<FileIdBothDirectoryInformation> files = remote.listRoot();
			// A non-empty root listing shows read access and stores a connection description for
			// the result line.
			if(files != null && files.size() != 0) {
				detail[0] = remote.describeConnection();
				return R.string.connect_read;
			}
			// Empty listing: no files, unless the URL starts or ends with a space
			if(url.charAt(0) != ' ' && url.charAt(url.length() - 1) != ' ') {
				return R.string.connect_nofile;
			}
		} catch(Exception ex) {
			return url.charAt(0) == ' ' || url.charAt(url.length() - 1) == ' '
					? R.string.cannotconnect5 : R.string.cannotconnect_anonym2;
		} finally {
			remote.close();
		}
		// Reached when the listing was null or empty and the URL starts or ends with a space.
		return R.string.cannotconnect5;
	}
	
	/**
	 * Replaces any running banner: the old one is stopped first, and a new hidden banner is
	 * created only when MainActivity.adMode is 1. adContainer is assigned only under that same
	 * condition in onCreate, so otherwise this returns at once.
	 */
	public void refreshAd(){
		if (adContainer == null) {
			return;
		}
		if (adBanner != null) {
			adBanner.stop();
		}

		if (MainActivity.adMode == 1) {
			adBanner = AdBanner.obtainSized(adContainer, this);
			adBanner.hide();
		} 
	}
	
	
	void disableCheckBox(CheckBox c){
	    c.setEnabled(false);
	    c.setTextColor( c.getContext().getResources().getColor(R.color.mydarkgrey4));
    }
	
	/**
	 * Disabling hides the cursor, turns editing off and greys the text. enableField reverses all
	 * three and restores the theme text colour, using myBaseText2 for fields and myBaseText for
	 * checkboxes.
	 */
	void disableField(EditText e){
	    e.setCursorVisible(false);
	    e.setEnabled(false);
	    e.setTextColor( e.getContext().getResources().getColor(R.color.mydarkgrey4));
    }
	
	/**
	 * Both overloads go through statusLogger, which wraps logView. The one-argument form passes
	 * false as the second flag.
	 */
	void logStatus(CharSequence t){
    	statusLogger.setTextTimed(t, false);
    }
	
	void logStatus(CharSequence t, boolean persist){
    	statusLogger.setTextTimed(t, persist);
    }
	
	void enableCheckBox(CheckBox c){
	    c.setEnabled(true);
	    c.setTextColor(AppUtils.getThemeAttributeData(c.getContext(),  R.attr.myBaseText));
    }
	
	void enableField(EditText e){
	    e.setCursorVisible(true);
	    e.setEnabled(true);
	    e.setTextColor(AppUtils.getThemeAttributeData(e.getContext(),  R.attr.myBaseText2));
    }
	
	/**
	 * Has the signature of a view click handler and opens the SMB help page in an external viewer.
	 */
	public void goHelp(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/smb-guide"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The theme is applied before any content view is set.
		AppUtils.applyTheme(this, true);
		
		this.originalName = this.getIntent().getStringExtra("name");
		// One shared watcher clears the log whenever a watched field changes, so an old validation
		// or test message does not linger after an edit.
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
		    	logView.setText("");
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
	    // Screens whose rounded diagonal is above 10 use an inline-inflated layout with its ad
	    // slot in adbox2; smaller screens use the plain layout and adbox. The container is looked
	    // up only when adMode is 1, so adContainer stays null otherwise.
	    float inc = AppUtils.getScreenDiagonalRounded(this.getWindowManager().getDefaultDisplay());
	    if(inc > 10){
	        setContentView(ActivityBinder.inflateInline(R.layout.smb_settings, this));
			if (MainActivity.adMode == 1) { adContainer = (ViewGroup) this.findViewById(R.id.adbox2); }
	        }else{
	        setContentView(R.layout.smb_settings);
			if (MainActivity.adMode == 1) { adContainer = (ViewGroup) this.findViewById(R.id.adbox); }
	        }


		nameField = (EditText) this.findViewById(R.id.name);
		hostField = (EditText) this.findViewById(R.id.host);
		usernameField = (EditText) this.findViewById(R.id.username);
	    anonymousCheck = (CheckBox) this.findViewById(R.id.anonym); 
		passwordField = (EditText) this.findViewById(R.id.passwd);
		logView = (TextView) this.findViewById(R.id.log);
    	logView.setMovementMethod(new ScrollingMovementMethod());
    	statusLogger = new AutoHideText(logView, 2000);
		showPasswordCheck = (CheckBox) this.findViewById(R.id.showpw); 
		showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton button,
					boolean isChecked) {
				// Switches between visible and hidden password input types, then moves the cursor
				// back to the end of the text.
				passwordField.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordField.setSelection(passwordField.getText().length());
			}

		});
		
		// In edit mode the stored URL is parsed back into the form. An anonymous URL ticks the
		// checkbox and disables the credential fields; otherwise the user and password are filled
		// in. The name stays locked because it is the key passed to StorageRegistry.update.
		this.editMode = originalName != null;
		if(editMode) {
			((TextView) findViewById(R.id.title)).setText(R.string.editsmb);
			nameField.setText(originalName);
			originalUrl = StorageRegistry.getUrl(originalName);
			ConnectionUrl parsed = ConnectionUrl.parse(originalUrl);
			hostField.setText(parsed.fullPath);
			if(parsed.anonymous) {
				anonymousCheck.setChecked(true);
				usernameField.setEnabled(false);
				passwordField.setEnabled(false);
			} else {
				usernameField.setText(parsed.user);
				passwordField.setText(parsed.password);
			}
			disableField(nameField);
			nameField.setTextColor(getResources().getColor((MainActivity.showLast & 0xFF00) == 256 ? R.color.mylightgrey2 : R.color.mylightgrey3));
			hostField.requestFocus();
		} else {
			// The name watcher is attached only when adding, since the name cannot change in edit
			// mode.
			nameField.addTextChangedListener(textWatcher);
			nameField.requestFocus();
		}
		hostField.addTextChangedListener(textWatcher);
		usernameField.addTextChangedListener(textWatcher);
		// Ticking anonymous locks and greys the credential fields, and unticking restores them.
		// Their text is kept, but buildUrl ignores it while anonymous is ticked.
		anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					disableField(usernameField);
					disableField(passwordField);
				} else {
					enableField(usernameField);
					enableField(passwordField);
				}
			}
		});
		passwordField.addTextChangedListener(textWatcher);
		
		if(adContainer != null) adContainer.setVisibility(View.VISIBLE);
		
		saveButton = (Button) this.findViewById(R.id.bg3);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Edit mode passes false, which skips the name and duplicate checks.
				final String url = buildUrl(!editMode);
				if(url == null) {
					return;
				}
				
				if(editMode) {
					String[] portions = originalUrl.split(StorageConstants.recordSeparator);
					String[] fieldsAfter = url.split(StorageConstants.recordSeparator);
					if(!portions[0].equals(fieldsAfter[0])) {
						new ShowAgainDialog(AddSmbActivity.this, getString(R.string.warning), getString(R.string.urlchanged).replace("{0}", originalName)) {
							@Override
							public void getCurrentPath() {
								StorageRegistry.update(originalName, url);
								ActivityBinder.handleRemoteItem(AddSmbActivity.this, originalUrl, url, false);								
							    MainActivity.saveSettings(AddSmbActivity.this);
								Intent data = new Intent();
								data.putExtra("url", url);
								data.putExtra("replaced", originalUrl);
								data.putExtra("skip-history", originalUrl);
								setResult(RESULT_OK, data);
								finish();
							}
						}.getIndex();
						return;
					}
					StorageRegistry.update(originalName, url);
					ActivityBinder.handleRemoteItem(AddSmbActivity.this, originalUrl, url, true);
				} else {
					// A new entry is added under the typed name.
					StorageRegistry.add(nameField.getText().toString(), url);
				}
				
			    // The result carries the new URL and, in edit mode, the previous one under
			    // "replaced"; in add mode "replaced" is null.
			    MainActivity.saveSettings(AddSmbActivity.this);
				Intent data = new Intent();
				data.putExtra("url", url);
				data.putExtra("replaced", originalUrl);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		testButton = (Button) this.findViewById(R.id.bg4);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testConnection();
			}
		});
		
		okButton = (Button) this.findViewById(R.id.bg5);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same validation and storage path as the save button, but this one never calls
				// ActivityBinder.handleRemoteItem and finishes without setting a result.
				final String url = buildUrl(!editMode);
				if(url == null) {
					return;
				}
				if(editMode) {
					String[] portions = originalUrl.split(StorageConstants.recordSeparator);
					String[] fieldsAfter = url.split(StorageConstants.recordSeparator);
					if(!portions[0].equals(fieldsAfter[0])) {
						new ShowAgainDialog(AddSmbActivity.this, getString(R.string.warning), getString(R.string.urlchanged).replace("{0}", originalName)) {
							@Override
							public void getCurrentPath() {
								StorageRegistry.update(originalName, url);
							    MainActivity.saveSettings(AddSmbActivity.this);
								finish();
							}
						}.getIndex();
						return;
					}
					StorageRegistry.update(originalName, url);						
				} else {
					StorageRegistry.add(nameField.getText().toString(), url);
				}
			    MainActivity.saveSettings(AddSmbActivity.this);
				finish();
			}
		});
			
		
		saveButton.setBackgroundResource(AppUtils.getThemeDrawable());
		testButton.setBackgroundResource(AppUtils.getThemeIconDrawable());
		saveButton.setTextColor(AppUtils.getAccentColor());
		testButton.setTextColor(AppUtils.getAccentColor());
		// The FAQ button swaps its image under the same showLast test used for the text colours.
		if((MainActivity.showLast & 0xFF00) == 256)   
	 		 ((ImageButton) this.findViewById(R.id.faq)).setImageResource(R.drawable.faqx_r);
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// On gaining focus, the ad is refreshed only if the display is taller than 400 dp;
		// otherwise the container is hidden. On losing focus, the banner is stopped and dropped,
		// so refreshAd builds a fresh one next time.
		if (hasFocus) {
			if(AppUtils.getDisplayHeightDp(getWindowManager().getDefaultDisplay()) > 400)
			refreshAd();
			else if (adContainer != null)
			{
				adContainer.setVisibility(View.GONE);
			}
		} else {
			if (adBanner != null) {
				adBanner.stop();
				adBanner = null;
			}
		}

	}

}
