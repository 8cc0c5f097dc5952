/*
 * Collects a new file or folder name from the user in a custom alert dialog and reports the
 * outcome through overridable callbacks. The constructor builds the inner NameInputDialog, whose
 * constructor fills the outer fields for the input, the warning text and the buttons, so those
 * fields are usable only after that call. Confirm runs validateFileName and dismisses only on
 * success, while cancel and the back key dismiss with selectedFile null. The single dismiss
 * listener then calls onFileSelected with the file and the checkbox state, or onCancel, and stops
 * any ad banner.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import neo.maruglobal.R;

public class FileNameDialog {
    /**
     * Characters that make a name invalid; validateFileName rejects the name if any one of them
     * appears anywhere in it.
     */
    final char[] invalidChars = {'|','\\','?','*','<','"',':','>','/'};
    String extension;
    Dialog dialog;
    private Activity activity;
    protected boolean folderMode, cancelled;
    private File directory, selectedFile;
    private Display display;
    private View confirmButton;
    private EditText nameInput;
    private CheckBox continueCheck;
    private TextView descView, confirmText, warnText;
    AdBanner adHolder;
    private ViewGroup adContainer;

    /**
     * Called from the dismiss listener with the validated file and whether the continue checkbox
     * was ticked; empty here, so a caller overrides it to act on the result.
     */
    public void onFileSelected(File pagestemp, boolean doAgain) {

    }

    /**
     * Called from the dismiss listener when no file was chosen or when directory is null; empty
     * here.
     */
    public void onCancel(){

    }
    public void setConfirmText(String temptext) {
        confirmText.setText(temptext);
    }
    public void hideContinueCheck() {
        continueCheck.setVisibility(View.GONE);
    }
    /**
     * Shows the dialog through ActivityBinder.resizeDialog rather than by calling show() directly.
     */
    public void showDialog() {
        ActivityBinder.resizeDialog(dialog, activity);
    }
    /**
     * Builds the dialog view and wires its buttons; as a side effect it assigns the outer display,
     * descView, nameInput, warnText, confirmButton, confirmText, continueCheck and adContainer
     * fields.
     */
    class NameInputDialog extends AlertDialog {
        View dialogView;
        NameInputDialog(String titletext, String initText) {
            super(activity, 2);
            setCancelable(true);
            dialogView = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(dialogView);
            int themeTextColor = AppUtils.getThemeTextColor();
            dialogView.findViewById(R.id.titleDivider).setBackgroundColor(themeTextColor);
            TextView titlev = (TextView)dialogView.findViewById(R.id.alertTitle);
            titlev.setTextColor(themeTextColor);
            ViewGroup cuspanel = (ViewGroup)dialogView.findViewById(R.id.customPanel);
            View newnameview = View.inflate(activity, R.layout.newnamedialog, null);
            cuspanel.addView(newnameview);
            display = activity.getWindowManager().getDefaultDisplay();
            descView = (TextView) newnameview.findViewById(R.id.desc);
            nameInput = (EditText) newnameview.findViewById(R.id.newname);
            warnText = (TextView) newnameview.findViewById(R.id.warntext);
            titlev.setText(titletext);
            descView.setText(initText);
            int adheight = MainActivity.adMode == 1? AppUtils.dpToPx(activity, 50) : 0;
            // Caps the description lines so the dialog fits in 80% of the screen height; for
            // example, a 1000 px display, 116 dp as 300 px, no ad and 18 dp as 45 px give (800 -
            // 300 - 0) / 45 = 11, under the cap of 20.
            int maxLines = (int)(display.getHeight() * 0.8f - AppUtils.dpToPx(activity, 116) - adheight) / AppUtils.dpToPx(activity, 18);
            descView.setMaxLines(Math.min(20, maxLines));
            descView.setMovementMethod(LinkMovementMethod.getInstance());
            confirmButton = newnameview.findViewById(R.id.bg3);
            View cancelButton = newnameview.findViewById(R.id.bg5);
            confirmText = (TextView)newnameview.findViewById(R.id.yes);
            confirmButton.setBackgroundResource(AppUtils.getThemeDrawable());
            confirmText.setTextColor(AppUtils.getAccentColor());
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    selectedFile = null;
                    // Dismisses only when validation returns a file; otherwise the warning written
                    // by validateFileName stays visible and the dialog remains open.
                    selectedFile = validateFileName();
                    if(selectedFile != null)
                        dismissDialog();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    cancelled = true;
                    // A null selectedFile makes the dismiss listener take the onCancel path.
                    selectedFile = null;
                    dismissDialog();
                }
            });
            // The ad box is shown only in ad mode 1, the same case in which 50 dp was reserved for
            // it in the line limit above.
            if(MainActivity.adMode == 1) {
                adContainer = (ViewGroup)newnameview.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }
            continueCheck = (CheckBox)newnameview.findViewById(R.id.continue_edit);
            if(Build.VERSION.SDK_INT < 17) {
                continueCheck.setPadding(AppUtils.dpToPx(activity, 35), continueCheck.getPaddingTop(), continueCheck.getPaddingRight(), continueCheck.getPaddingBottom());
            }

            // Every way of closing the dialog ends here, so this is the one place the result
            // callbacks fire; the banner is stopped and released afterwards.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogtemp) {
                    if(directory == null || selectedFile == null)
                        onCancel();
                    else
                        onFileSelected(selectedFile, continueCheck.isChecked());
                    if(adHolder != null) {
                        adHolder.stop();
                        adHolder = null;
                    }
                }
            });
            // The SDK check guards isInMultiWindowMode, which exists from API 24; in multi-window
            // mode the title gets 50 dp and both buttons 40 dp.
            if(Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode()) {
                int buttonResizedheight = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams lp = titlev.getLayoutParams();
                lp.height = AppUtils.dpToPx(activity, 50);
                titlev.setLayoutParams(lp);
                lp = confirmButton.getLayoutParams();
                lp.height = buttonResizedheight;
                confirmButton.setLayoutParams(lp);
                lp = cancelButton.getLayoutParams();
                lp.height = buttonResizedheight;
                cancelButton.setLayoutParams(lp);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs only when the dialog is shown, by which time the outer dialog field refers to
            // this instance.
            if(MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
                // keep the activity's system UI state while the dialog is shown
                dialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back closes through AppUtils.dismissSafely, so the dismiss listener still runs and
            // reports onCancel while no name has been accepted.
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                AppUtils.dismissSafely(this);
                return true;
            }else
                return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Each time the window regains focus, any running banner is stopped and released
            // before startAd sets one up again.
            if(hasFocus) {
                confirmButton.requestFocus();
                if(adHolder != null) {
                    adHolder.stop();
                    adHolder = null;
                }
                startAd();
            }
        }
    }

    public FileNameDialog(final Activity activity, String title, String size, File location, String initname, String ext, boolean folder) {
        this.activity = activity;
        directory = location;
        folderMode = folder;
        extension = ext;
        // The inner dialog must be created before nameInput and warnText are touched, because its
        // constructor assigns them.
        dialog = new NameInputDialog(title, size);
        if(initname != null)
        {
            nameInput.setText(initname);
            // Places the cursor after the initial name so typing extends it.
            nameInput.setSelection(initname.length());
        }
        nameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the previous validation warning.
                warnText.setText("");
            }
        });
    }

    private void dismissDialog() {
        AppUtils.dismissSafely(dialog);
    }

    /**
     * Returns the target file, or null after writing a warning. A name that is blank after
     * trimming, or that holds any invalid character, gets the invalid message. Otherwise the
     * untrimmed text has the extension appended as given, so "notes" with ".txt" becomes
     * directory/notes.txt, and the name is rejected with the exists message if that path already
     * exists.
     */
    File validateFileName() {
        String nametemp = nameInput.getText().toString();
        if(nametemp.trim().length() == 0) {
            warnText.setText(!folderMode? R.string.invalidfile : R.string.invalidfolder);
            return null;
        }
        for(char c : invalidChars) {
            if(nametemp.indexOf(c) >= 0) {
                warnText.setText(!folderMode? R.string.invalidfile : R.string.invalidfolder);
                return null;
            }
        }
        File check = new File(directory, nametemp + extension);
        if(check.exists()) {
            warnText.setText(folderMode? R.string.invalidfolder3 : R.string.invalidfile3);
            return null;
        }
        return check;
    }

    /**
     * In ad mode 1 it reuses an existing holder or obtains one for adContainer, then calls hide()
     * on it.
     */
    public void startAd() {
        if(MainActivity.adMode == 1) {
            if(adHolder == null)
                adHolder = AdBanner.obtain(activity, adContainer, true);
            adHolder.hide();
        }
    }
}
