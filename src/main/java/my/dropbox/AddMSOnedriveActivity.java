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

public class AddMSOnedriveActivity extends Activity {

   /**
    * Storage name typed by the user; locked in replace and edit modes, where it holds the existing
    * name.
    */
   private EditText nameInput;
   private EditText pubAddrInput;
   /**
    * isReplace comes from the "replace" extra; hasOriginal is true whenever a "name" extra was
    * passed, including in replace mode.
    */
   boolean isReplace, hasOriginal;
   /**
    * Empty unless editing, where it holds the registry URL of the entry being edited;
    * refreshWarning uses it so the entry is not reported as a duplicate of itself.
    */
   String originalUrl;
   /**
    * "/" by default; in edit mode with a locked (public) entry it becomes the decoded public
    * address, which the edit button compares against the typed address.
    */
   String folderPath;
   /**
    * Come from the "uid" and "token" extras, or from the user and password fields of the parsed
    * stored URL in edit mode; while token is null, refreshWarning shows nothing.
    */
   String userId, token;

   /**
    * Hides the cursor and disables the field so it shows a value that cannot be changed; used on
    * the username field always and on the name field in replace and edit modes.
    */
   static void lockEditText (EditText t) {
      t.setCursorVisible(false);
      t.setEnabled(false);
   }

   private void updateButtonLabel (String fileName) {
      if (isReplace) {
         actionButton.setText(R.string.saveclose);
      }
      else if (hasOriginal) {
         String selSch = getSelectedScheme();
         String url = StorageRegistry.getUrl(fileName);
         if (url != null && url.startsWith(selSch)) {
            actionButton.setText(R.string.listup);
         }
         else {
            actionButton.setText(R.string.saveclose);
         }
      }
   }

   private String buildUrl (String scheme, String path) {
      String url2 = scheme + path + StorageConstants.recordSeparator + token + StorageConstants.recordSeparator + userId;
      return url2;
   }

   /**
    * Called by the shared text watcher with the text of whichever field changed. In edit mode the
    * list-up label stays while the text equals folderPath, and any other text switches to
    * save-and-close.
    */
   private void updateActionButton (String fileName) {
      if (isReplace) {
         actionButton.setText(R.string.saveclose);
      }
      else if (hasOriginal && actionButton != null) {
         if (fileName.equals(folderPath)) {
            actionButton.setText(R.string.listup);
         }
         else {
            actionButton.setText(R.string.saveclose);
         }
      }
   }

   /**
    * Shows the duplicate-storage warning for the current scheme as the user switches radios. It
    * returns without touching the log if a public address is still blank or no token is known. The
    * raw typed address goes into the URL, while the save paths encode it first.
    */
   private void refreshWarning () {
      String selSch = getSelectedScheme();
      String pubAddress;
      if (selSch.equals("ms3://")) {
         pubAddress = pubAddrInput.getText().toString();
         if (pubAddress.trim().length() == 0) {
            return;
         }
      }
      else {
         pubAddress = "/";
      }
      if (token == null) {
         return;
      }
      String url = buildUrl(selSch, pubAddress);
      String plc = StorageRegistry.findNameByUrl(url);
      // A match is ignored when the built URL is the entry's own original URL, so editing an entry
      // without changes raises no warning.
      if (plc != null && !url.equals(originalUrl)) {
         logView.setTextColor(getResources().getColor(R.color.warn_text));
         logView.setText(getString(R.string.samestorage3).replace("{0}", plc));
      }
      else {
         logView.setText("");
      }
   }

   String getSelectedScheme () {
      String selSch;
      if (sharedRadio.isChecked()) {
         selSch = "ms2://";
      }
      else if (publicRadio.isChecked()) {
         selSch = "ms3://";
      }
      else {
         selSch = "mso://";
      }
      return selSch;
   }

   RadioButton privateRadio, sharedRadio, publicRadio;
   /**
    * Validates the typed name and the built URL, writes the entry and persists settings. It
    * returns the URL, or null after showing the reason in the log. The checks run in order: blank
    * or over-8-character name, name already taken (only when adding), the reserved name "usb" in
    * any letter case, and URL already registered under another name (only when adding). For
    * example, "photos123" has 9 characters and is rejected before any registry lookup.
    */
   String saveStorage (String selSch, String folderName) {
      String fileName = nameInput.getText().toString();
      if (fileName.trim().length() == 0 || fileName.length() > 8) {
         logView.setTextColor(getResources().getColor(R.color.warn_text));
         String text = getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name));
         logView.setText(text);
         return null;
      }
      else if (!hasOriginal && StorageRegistry.getUrl(fileName) != null) {
         logView.setTextColor(getResources().getColor(R.color.warn_text));
         logView.setText(getString(R.string.samestorage));
         return null;
      }
      else if (fileName.equalsIgnoreCase("usb")) {
         logView.setTextColor(getResources().getColor(R.color.warn_text));
         logView.setText(getString(R.string.samestorage4).replace("{0}", fileName));
         return null;
      }
      String url = buildUrl(selSch, folderName);
      String plc = StorageRegistry.findNameByUrl(url);
      if (!hasOriginal && plc != null) {
         logView.setTextColor(getResources().getColor(R.color.warn_text));
         logView.setText(getString(R.string.samestorage3).replace("{0}", plc));
         return null;
      }
      else if (isReplace) {
         StorageRegistry.update(nameInput.getText().toString(), url);
      }
      else {
         StorageRegistry.add(nameInput.getText().toString(), url);
      }
      // Settings are saved only after the registry change, so a rejected input never triggers a
      // save.
      MainActivity.saveSettings(this);
      return url;
   }

   Button actionButton, cancelButton;

   ViewGroup adContainer;
   AdBanner adBanner;
   /**
    * Any running banner is stopped first. A new banner is created only when adMode is 1, and it
    * starts hidden. adContainer is set only when adMode was 1 during onCreate, so otherwise this
    * returns at once.
    */
   public void reloadAd () {
      if (adContainer == null) return;
      if (adBanner != null) adBanner.stop();
      if (MainActivity.adMode == 1) {
         adBanner = AdBanner.obtainSized(adContainer, this);
         adBanner.hide();
      }
   }

   TextView logView;
   public void goHelp (View view) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/onedrive"));
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
      startActivity(intent);
   }

   @Override
   public void onCreate (Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppUtils.applyTheme(this, true);
      // Screens whose rounded diagonal exceeds 10 get the inline-inflated layout and the alternate
      // ad container.
      if (AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay()) > 10) {
         setContentView(ActivityBinder.inflateInline(R.layout.remote_settings2, this));
         if (MainActivity.adMode == 1) adContainer = (ViewGroup) findViewById(R.id.adbox2);
      }
      else {
         setContentView(R.layout.remote_settings2);
         if (MainActivity.adMode == 1) adContainer = (ViewGroup) findViewById(R.id.adbox);
      }

      nameInput = ((EditText) findViewById(R.id.name));
      nameInput.requestFocus();

      actionButton = (Button) findViewById(R.id.bg3);
      cancelButton = (Button) findViewById(R.id.bg5);

      // One watcher serves both the name and public-address fields, so every edit in either field
      // clears the log and re-evaluates the action button label.
      TextWatcher textWatcher = new TextWatcher() {
         @Override
         public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) { }
         @Override
         public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) { }
         @Override
         public void afterTextChanged (Editable editable) {
            logView.setText("");
            updateActionButton(editable.toString());
         }
      };

      nameInput.addTextChangedListener(textWatcher);

      privateRadio = (RadioButton) findViewById(R.id.prv);
      sharedRadio = (RadioButton) findViewById(R.id.shared);
      publicRadio = (RadioButton) findViewById(R.id.pub);
      pubAddrInput = (EditText) findViewById(R.id.pubaddr);
      pubAddrInput.addTextChangedListener(textWatcher);
      pubAddrInput.setHint("https://1drv.ms/...");
      logView = (TextView) findViewById(R.id.log);

      EditText edName = (EditText) findViewById(R.id.username);

      // Intent extras: "replace" selects replace mode, and "name" names an existing entry.
      // Otherwise "token", "user" and "uid" describe a freshly authorised account.
      Intent intent = getIntent();
      isReplace = intent.getBooleanExtra("replace", false);
      String name = intent.getStringExtra("name");
      hasOriginal = name != null;
      originalUrl = "";
      folderPath = "/";
      final ConnectionUrl cu;
      // Edit mode: credentials are recovered from the stored URL rather than from the intent.
      if (hasOriginal && !isReplace) {
         originalUrl = StorageRegistry.getUrl(name);
         cu = ConnectionUrl.parse(originalUrl);
         userId = cu.user;
         token = cu.password;
         // The one-slot array lets the background task hand the looked-up username to the
         // follow-up runnable; a null slot, from an exception or missing account, produces the
         // not-connected warning.
         String[] result = new String[1];
         final EditText username = edName;
         AppUtils.runInBackground(new Runnable() {
             @Override
             public void run () {
                 try {
                     GraphClient client = AuthManager.clientFor(userId, AddMSOnedriveActivity.this);
                     result[0] = client.account.username;
                 } catch (Exception ex) {}
             }
         }, new Runnable() {
             @Override
             public void run () {
                 if (result[0] == null) {
                     logView.setTextColor(getResources().getColor(R.color.warn_text));
                     logView.setText(R.string.addnotoned);
                 } else {
                     username.setText(result[0]);
                 }
                 // The temp flag selects shared and the locked flag selects public. With neither
                 // flag set, the private radio stays as the layout left it.
                 if ((cu.protocol & StorageConstants.flagTemp) != 0) {
                     privateRadio.setChecked(false);
                     sharedRadio.setChecked(true);
                 } else if ((cu.protocol & StorageConstants.flagLocked) != 0) {
                     // Checking public fires its listener, which clears the address field; the
                     // stored folder is written only afterwards, so it is not wiped.
                     publicRadio.setChecked(true);
                     privateRadio.setChecked(false);
                     pubAddrInput.setVisibility(View.VISIBLE);
                     folderPath = ActivityBinder.decodeUrl(cu.fullPath);
                     pubAddrInput.setText(folderPath);
                 }
             }
         }, this);
      }
      else {
         token = intent.getStringExtra("token");
         String text = intent.getStringExtra("user");
         userId = intent.getStringExtra("uid");
         edName.setText(text);
      }

      // Each radio listener acts only on becoming checked and clears the other two itself, keeping
      // exactly one selected. Unchecking a radio does nothing, which keeps the cascaded
      // setChecked(false) calls inert.
      privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
               sharedRadio.setChecked(false);
               publicRadio.setChecked(false);
               pubAddrInput.setVisibility(View.INVISIBLE);
               logView.setText("");
               updateButtonLabel(name);
               refreshWarning();
            }
         }
      });
      sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
               privateRadio.setChecked(false);
               publicRadio.setChecked(false);
               pubAddrInput.setVisibility(View.INVISIBLE);
               logView.setText("");
               updateButtonLabel(name);
               refreshWarning();
            }
         }
      });
      publicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
               privateRadio.setChecked(false);
               sharedRadio.setChecked(false);
               pubAddrInput.setVisibility(View.VISIBLE);
               // Switching to public always starts from an empty address, which also fires the
               // text watcher.
               pubAddrInput.setText("");
               logView.setText("");
               updateButtonLabel(name);
               refreshWarning();
            }
         }
      });
      lockEditText(edName);

      // The test passes only when the second byte of showLast is exactly 1: 0x0105 masks to 0x0100
      // and matches, while 0x0205 does not.
      if ((MainActivity.showLast & 0xFF00) == 0x100) {
         ((ImageButton) this.findViewById(R.id.faq)).setImageResource(R.drawable.faqx_r);
      }

      edName.setTextColor(getResources().getColor(R.color.mylightgrey4)); //gray
      if (hasOriginal || isReplace) {
         nameInput.setTextColor(getResources().getColor(R.color.mylightgrey4));
      }

      if (adContainer != null) adContainer.setVisibility(View.VISIBLE);
      actionButton.setBackgroundResource(AppUtils.getThemeDrawable());
      actionButton.setTextColor(AppUtils.getAccentColor());
      if ((MainActivity.showLast & 0xFF00) == 0x100) {
         logView.setTextColor(getResources().getColor(R.color.mycharcol));
      }
      else {
         logView.setTextColor(getResources().getColor(R.color.mylightgrey2));
      }

      // Replace mode: the name and scheme are fixed to the private root, so only the token and
      // user id in the rebuilt URL change.
      if (isReplace) {
         ((TextView) findViewById(R.id.title)).setText(getString(R.string.editoned) + '(' + getString(R.string.reauth) + ')');
         lockEditText(nameInput);
         nameInput.setText(name);
         sharedRadio.setEnabled(false);
         publicRadio.setEnabled(false);
         actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
               String selSch = getSelectedScheme();
               // Validation failures leave the activity open with the reason shown in the log.
               String url = saveStorage(selSch, "/");
               if (null == url) {
                  return;
               }
               Intent i = new Intent();
               i.putExtra("url", url);
               setResult(RESULT_OK, i);
               finish();
            }
         });

         cancelButton.setText(R.string.cnl);
         cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
               finish();
            }
         });

         logView.setText(R.string.reauth_desc3);
      }
      else if (!hasOriginal) {
         ((TextView) findViewById(R.id.title)).setText(R.string.addoned);
         actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
               String selSch = getSelectedScheme();
               String folderName;
               if (selSch.equals("ms3://")) {
                  folderName = pubAddrInput.getText().toString();
                  // A public folder must start with the share-link prefix; anything else shows the
                  // missing-folder message and stops before saving.
                  if (!folderName.startsWith("https://1drv.ms/")) {
                     logView.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.folderid)));
                     return;
                  }
               }
               else {
                  folderName = "/";
               }

               // The folder is URL-encoded before it becomes part of the stored URL.
               String url = saveStorage(selSch, ActivityBinder.encodeUrl(folderName));
               if (null == url) {
                  return;
               }
               Intent i = new Intent();
               i.putExtra("url", url);
               setResult(RESULT_OK, i);
               finish();
            }
         });

         // Runs the same validation and save as the action button, but finishes without setting a
         // result or "url" extra.
         cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
               String selSch = getSelectedScheme();
               String folderName;
               if (selSch.equals("ms3://")) {
                  folderName = pubAddrInput.getText().toString();
                  if (!folderName.startsWith("https://1drv.ms/")) {
                     logView.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.folderid)));
                     return;
                  }
               }
               else {
                  folderName = "/";
               }

               String url = saveStorage(selSch, ActivityBinder.encodeUrl(folderName));
               if (null == url) {
                  return;
               }
               finish();
            }
         });

         // Initial check: warns at once if this account's private root is already registered under
         // another name.
         String url = buildUrl("mso://", "/");
         String plc = StorageRegistry.findNameByUrl(url);
         if (!hasOriginal && plc != null) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            logView.setText(getString(R.string.samestorage3).replace("{0}", plc));
         }
         else {
            logView.setText("");
         }
      }
      else {
         ((TextView) findViewById(R.id.title)).setText(R.string.editoned);
         nameInput.setText(name);
         lockEditText(nameInput);
         actionButton.setText(R.string.listup);
         actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
               String selSch = getSelectedScheme();
               String folderName;
               if (selSch.equals("ms3://")) {
                  folderName = pubAddrInput.getText().toString();
                  if (!folderName.startsWith("https://1drv.ms/")) {
                     logView.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.folderid)));
                     return;
                  }
               }
               else {
                  folderName = "/";
               }

               Activity a = AddMSOnedriveActivity.this;
               // The selection is unchanged when the original URL already uses the selected scheme
               // and the folder matches the decoded stored folder. In that case the original URL
               // is returned and the registry is left as it is.
               if (originalUrl.startsWith(selSch) && folderPath.equals(folderName)) {
                  Intent i = new Intent();
                  i.putExtra("url", originalUrl);
                  setResult(RESULT_OK, i);
                  finish();
               }
               else {
                  // Any change of mode or folder goes through a confirmation dialog; its
                  // getCurrentPath override does the actual update.
                  new ShowAgainDialog(a, a.getString(R.string.info), a.getString(R.string.modechanged).replace("{0}", name)) {
                     @Override
                     public void getCurrentPath () {
                        // The entry keeps its name but gets the new URL. The old URL is passed
                        // both to applyFolder and as the "skip-history" extra next to the new
                        // "url".
                        String url = buildUrl(selSch, ActivityBinder.encodeUrl(folderName));
                        StorageRegistry.update(name, url);
                        ActivityBinder.applyFolder(AddMSOnedriveActivity.this, originalUrl);
                        Intent i = new Intent();
                        i.putExtra("url", url);
                        i.putExtra("skip-history", originalUrl);
                        AddMSOnedriveActivity.this.setResult(RESULT_OK, i);
                        AddMSOnedriveActivity.this.finish();
                     }
                  }.getIndex();
               }
            }
         });

         // In edit mode the secondary button only closes, without saving.
         cancelButton.setText(R.string.closefile);
         cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
               finish();
            }
         });

         logView.setText(R.string.editone_desc);
      }
   }

   @Override
   public void onWindowFocusChanged (boolean hasFocus) {
      // Regaining focus rebuilds the banner through reloadAd. Losing focus stops the banner and
      // drops the reference, so the next reload starts fresh.
      if (hasFocus) {
         reloadAd();
      }
      else {
         if (adBanner != null) {
            adBanner.stop();
            adBanner = null;
         }
      }
   }

}
