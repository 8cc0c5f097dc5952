/*
 * Drives a themed progress dialog whose action button's label doubles as its state. The label is
 * compared with localized strings to decide whether a click confirms stopping, opens the prepared
 * file, closes the dialog or starts work. Work runs on a new thread that passes the progress bar,
 * button and delete checkbox to the listener's prepareFile, then refreshes the pager's current
 * page on the UI thread. The inner ProgressDialog constructor fills the shared view fields, and
 * setListener must be called before a click reaches the pause or start branch.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;

import neo.maruglobal.R;

public class ProgressDialogHelper {
    Activity activity;
    Dialog dialog;
    File file;
    ProgressFileTask listener;
    TextView yesButton;
    NumberProgressBar progressBar;
    CheckBox deleteCheckBox;
    /**
     * When false, the inner dialog hides the delete checkbox as INVISIBLE, so it keeps its space.
     */
    boolean showDelete;
    ViewGroup adContainer;
    AdBanner ad;
    View backgroundView;

    public ProgressDialogHelper(Activity activity, String title, CharSequence desc,
                                boolean showDelete) {
        // activity and showDelete are set before the inner dialog is built, because its
        // constructor reads both.
        this.activity = activity;
        this.showDelete = showDelete;
        dialog = new ProgressDialog(title, desc);
    }

    public ProgressDialogHelper(Activity activity, String title, CharSequence desc) {
        // The delete checkbox is shown by default.
        this(activity, title, desc, true);
    }

    /**
     * Does nothing unless the activity is a MainActivity. It sets busy2 on the calling thread and
     * posts the actual open to the UI thread.
     */
    static void openFile(Activity activity, File file) {
        if (activity instanceof MainActivity) {
            final MainActivity main = ((MainActivity) activity);
            main.busy2 = true;
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    main.openFile(file, null,
                            false, false);
                }
            });
        }
    }

    /**
     * The banner is stopped and dropped before dismissal, so a later startAd obtains a fresh one.
     */
    public void close() {
        if (ad != null) {
            ad.stop();
            ad = null;
        }
        AppUtils.dismissSafely(dialog);
    }

    public void setListener(ProgressFileTask prop) {
        this.listener = prop;
    }

    /**
     * The button label is the state, so changing those strings or the button text elsewhere
     * changes which branch runs.
     */
    public void onButtonClick() {
        String s = yesButton.getText().toString();
        if (s.equals(activity.getString(R.string.pause))) {
            // Pause branch: this subclass's getCurrentPath stops the listener and refreshes the
            // current pager page the same way the worker thread does; getIndex is then called on
            // the new instance.
            new ShowAgainDialog(activity, activity.getString(R.string.confirmexecute), activity.getString(R.string.dostop)) {
                @Override
                public void getUri() {

                }

                @Override
                public void getCurrentPath() {
                    listener.stop();
                    if (MainActivity.pager.getCurrentItem() == 0) {
                        MainActivity.positions.put(MainActivity.currentDir, MainActivity.fileList.getTitle());
                        MainActivity.fileList.openFile(null);
                    } else if (MainActivity.pager.getCurrentItem() == 2) {
                        MainActivity.fileFragment.onDialogResult(false, null);
                    }
                }
            }.getIndex();
        } else if (s.equals(activity.getString(R.string.openfile))) {
            // Open-file branch: closes first, then opens the file that prepareFile returned; a
            // null result opens nothing.
            close();
            if (file != null) {
                openFile(activity, file);
            }
        } else if (s.equals(activity.getString(R.string.closefile))) {
            close();
        } else {
            // Any other label starts the work. prepareFile runs off the UI thread, its result is
            // kept in file for the open-file branch, and the page refresh follows on the UI thread
            // whatever it returned.
            new Thread() {
                @Override
                public void run() {
                    file = listener.prepareFile(progressBar, yesButton,
                            deleteCheckBox);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On page 0, the file list title is stored under currentDir in
                            // positions and fileList.openFile(null) is called. Page 2 passes a
                            // non-canceled result with no dialog to fileFragment, and other pages
                            // get nothing.
                            if (MainActivity.pager.getCurrentItem() == 0) {
                                MainActivity.positions.put(MainActivity.currentDir, MainActivity.fileList.getTitle());
                                MainActivity.fileList.openFile(null);
                            } else if (MainActivity.pager.getCurrentItem() == 2) {
                                MainActivity.fileFragment.onDialogResult(false, null);
                            }
                        }
                    });

                }
            }.start();
        }
    }

    public void show() {
        ActivityBinder.resizeDialog(dialog, activity);
    }

    /**
     * adContainer is assigned only in ad mode 1, so the same test guards it here; an existing
     * banner is reused and hidden.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (ad == null) {
                ad = AdBanner.obtain(activity, adContainer, true);
            }
            ad.hide();
        }
    }


    class ProgressDialog extends AlertDialog {
        View content;

        @SuppressWarnings("deprecation")
        @SuppressLint("InlinedApi")
        public ProgressDialog(String title,
                              CharSequence summary) {
            // This constructor assigns progressBar, deleteCheckBox, backgroundView, yesButton and
            // adContainer on the helper, which onButtonClick and startAd use later.
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);
            content = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(content);
            int color = AppUtils.getThemeTextColor();
            content.findViewById(R.id.titleDivider).setBackgroundColor(color);
            final TextView titleView = (TextView) content.findViewById(R.id.alertTitle);
            titleView.setTextColor(color);
            ViewGroup group = (ViewGroup) content.findViewById(R.id.customPanel);
            final View v = View.inflate(activity, R.layout.myprogressdialog,
                    null);
            group.addView(v);
            progressBar = (NumberProgressBar) v.findViewById(R.id.pro);

            titleView.setText(title);
            TextView desc = ((TextView) v.findViewById(R.id.desc));
            desc.setText(summary);
            deleteCheckBox = (CheckBox) v.findViewById(R.id.delete);
            if (!showDelete) {
                deleteCheckBox.setVisibility(View.INVISIBLE);
            }
            // Below API 17 the checkbox gets 35dp of left padding, with the other sides unchanged.
            if (Build.VERSION.SDK_INT < 17) {
                deleteCheckBox.setPadding(AppUtils.dpToPx(activity, 35),
                        deleteCheckBox.getPaddingTop(), deleteCheckBox.getPaddingRight(),
                        deleteCheckBox.getPaddingBottom());
            }
            backgroundView = v
                    .findViewById(R.id.bg3);
            yesButton = (TextView) v.findViewById(R.id.yes);
            backgroundView.setBackgroundResource(AppUtils.getThemeDrawable());
            yesButton.setTextColor(AppUtils.getAccentColor());
            // The bg3 area around the yes text takes clicks for the action button.
            backgroundView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    onButtonClick();
                }
            });
            final View bg = v.findViewById(R.id.bg5);
            // While the label reads pause, the second button leads to the stop confirmation; in
            // any other state it closes the dialog.
            bg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    String text = yesButton.getText().toString();
                    if (text.equals(getContext().getString(R.string.pause))) {
                        onButtonClick();
                    } else {
                        close();
                    }

                }
            });
            if (MainActivity.adMode == 1) {
                adContainer = (ViewGroup) v.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }
            // On API 24 and later in multi-window mode, the title is 50dp tall and both button
            // areas 40dp.
            if ((Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode())) {
                int height = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams lp = titleView.getLayoutParams();
                lp.height = AppUtils.dpToPx(activity, 50);
                titleView.setLayoutParams(lp);
                lp = backgroundView.getLayoutParams();
                lp.height = height;
                backgroundView.setLayoutParams(lp);
                lp = bg.getLayoutParams();
                lp.height = height;
                bg.setLayoutParams(lp);

            }

        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {

                // On regaining focus, the action area takes focus and the banner is replaced with
                // a fresh one via startAd.
                backgroundView.requestFocus();
                if (ad != null) {
                    ad.stop();
                    ad = null;
                }
                startAd();

            }
        }
    }
}
