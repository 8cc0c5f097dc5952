/*
 * Shows the options dialog that comes before an image slideshow. It holds an interval seek bar in
 * seconds, one or two checkboxes and two action buttons, and keeps the choices as bit fields in
 * MainActivity.lastSortO and lastSortP. The inner ImageSlideDialog is built in the constructor and
 * fills the outer widget fields that setupSeekBar and saveSettings use later. An action button
 * sets ImageViewView.autoNextMode; finishSlideshow then raises the host's autoNext flag, saves
 * settings and dismisses. The dismiss listener then asks a recognised host activity to resume,
 * with a shorter wait when fullScreen is set. An optional banner is recreated each time the dialog
 * gains focus.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import neo.maruglobal.R;

public class ImageSlideshowDialog {

	/**
	 * Host activity. Its concrete type decides which of the three supported screens gets the
	 * resume and finish calls; any other type gets only the settings save.
	 */
	Activity 	activity;
    Dialog		dialog;
    /**
     * Set in the inner dialog's onCreate. The dismiss listener reads it to pass 200 instead of
     * 2000 to the host's wait call.
     */
    boolean		fullScreen;
    View 		nextButton;
    TextView 	detailText;
    /**
     * Assigned by the inner dialog's constructor; setupSeekBar needs both seekBar and valueText to
     * be set.
     */
    SeekBar 	seekBar;
    TextView 	valueText;
    /**
     * smoothCheck is assigned only on API levels above 20. It stays null on older platforms, and
     * saveSettings skips it then.
     */
    CheckBox 	messageCheck, smoothCheck;
    /**
     * Set only when the ad box is made visible; startAd returns early while it is null.
     */
    ViewGroup 	adContainer;
    /**
     * Current banner, or null. saveSettings and each focus gain stop it and drop the reference.
     */
    AdBanner 	ad;
    /**
     * These flags choose which byte of lastSortP the smoothCheck box maps to: byte 1 when the
     * first option is on, else byte 2 when the second is. The first wins if both are true.
     */
    boolean 	firstOptionEnabled;
	boolean 	secondOptionEnabled;

    public ImageSlideshowDialog (final Activity activity, boolean firstOption, boolean secondOption, final int messageResId, final String currentFileName) {
        this.activity = activity;
        activity.getWindowManager().getDefaultDisplay();
        // Both flags are stored before the inner dialog is created below, because its constructor
        // reads them to set up smoothCheck.
        firstOptionEnabled = firstOption;
        secondOptionEnabled = secondOption;

        dialog  = new ImageSlideDialog (messageResId, currentFileName);
        // Runs on every dismissal, including a back-key cancel, which skips saveSettings. It
        // resumes auto advance only when the host's autoNext flag is already true.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity instanceof ImageViewActivity) {
                    final ImageViewActivity cActivity = (ImageViewActivity)activity;
                    if (!cActivity.autoNext) return; // 자동 다음 재개

                    // The wait is handed to AppUtils.executeAsync together with the activity,
                    // instead of being called directly from the dismiss callback.
                    AppUtils.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                        	cActivity.waitForView(fullScreen ? 200 : 2000);
                        }
                    }, activity);

                }  else if (activity instanceof ImageRecycleViewActivity) {
                    // Both recycler-view hosts get the same delay choice, but through
                    // waitAndAutoAdvance.
                    final ImageRecycleViewActivity cActivity = (ImageRecycleViewActivity)activity;
                    if (!cActivity.autoNext) return; // 자동 다음 재개

                    AppUtils.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                        	cActivity.waitAndAutoAdvance(fullScreen ? 200 : 2000);
                        }
                    }, activity);

                }  else if (activity instanceof ImageRecycleViewHorizontal) {
                    final ImageRecycleViewHorizontal cActivity = (ImageRecycleViewHorizontal)activity;
                    if (!cActivity.autoNext) return; // 자동 다음 재개

                    AppUtils.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                            cActivity.waitAndAutoAdvance(fullScreen ? 200 : 2000);
                        }
                    }, activity);
                }

                return;
            }
        });

        return;
    }

    /**
     * autoNext is set before saveSettings dismisses the dialog, because the dismiss listener reads
     * that flag to decide whether to resume. The two recycler-view hosts also save their first
     * position at this point.
     */
    public void finishSlideshow() {
        if (activity instanceof ImageViewActivity) {
            ImageViewActivity cActivity = (ImageViewActivity)activity;
            cActivity.autoNext = true; // 자동다음 느낌표로
    	}  else if (activity instanceof ImageRecycleViewActivity) {
            ImageRecycleViewActivity cActivity = (ImageRecycleViewActivity)activity;
            cActivity.autoNext = true;
            cActivity.saveFirstPosition();
        } else if (activity instanceof ImageRecycleViewHorizontal) {
            ImageRecycleViewHorizontal cActivity = (ImageRecycleViewHorizontal) activity;
            cActivity.autoNext = true;
            cActivity.saveFirstPosition();
        }
        saveSettings();
    }

    /**
     * Stops any banner, rewrites byte 0 of lastSortP from messageCheck and one higher byte from
     * smoothCheck, persists the settings, and dismisses last.
     */
    private void saveSettings () {
        if (ad != null) {
            ad.stop();
            ad = null;
        }
        // Clears byte 0 entirely, then sets it to 1 when the message box is checked. For example,
        // 0x00010005 becomes 0x00010000, or 0x00010001 when checked.
        MainActivity.lastSortP &= 0xffffff00;
        if (messageCheck.isChecked())
            MainActivity.lastSortP |= 1;
        if (smoothCheck != null) {
            if (firstOptionEnabled) {
                // A checked box only sets bit 8 and keeps the other bits of that byte. An
                // unchecked box clears the whole byte, which matches the constructor's
                // byte-greater-than-zero test.
                if (smoothCheck.isChecked())
                    MainActivity.lastSortP |= 256;
                else
                    MainActivity.lastSortP &= 0xffff00ff;
            } else if (secondOptionEnabled) {
                // Same rule for the second option, using bit 16 and byte 2.
                if (smoothCheck.isChecked())
                    MainActivity.lastSortP |= 65536;
                else
                    MainActivity.lastSortP &= 0xff00ffff;
            }
        }

        MainActivity.saveSettings((Context) activity);

        // Dismissing fires the listener set in the constructor.
        AppUtils.dismissSafely(dialog);
    }

    /**
     * Opens a fixed guide page in whatever app handles ACTION_VIEW for it. The second button calls
     * saveSettings first, so the dialog is already gone by then.
     */
    void openBlog() {
        Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/appguide/221056456850"));
        openURL.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(openURL);
    }

    /**
     * The interval in seconds lives in the low byte of lastSortO, and progress is that value minus
     * one. A stored 5 shows 5 plus the seconds suffix at progress 4; moving to progress 9 stores
     * 10 and leaves the upper 24 bits untouched.
     */
    private void setupSeekBar() {
        valueText.setText((MainActivity.lastSortO & 0x00ff)+activity.getString(R.string.sec));
        seekBar.setProgress((MainActivity.lastSortO & 0x00ff)-1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                // Updates the shared value at once, but it is persisted only when saveSettings
                // runs.
                MainActivity.lastSortO = MainActivity.lastSortO & 0xffffff00 | (progress + 1);
                valueText.setText((MainActivity.lastSortO & 0x00ff)+activity.getString(R.string.sec));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Builds the dialog from mydialog_layout, with slideshow_dialog nested in its custom panel. It
     * wires both buttons and assigns the outer widget fields; as an inner class it reads the outer
     * activity and option flags.
     */
    @SuppressLint("InlinedApi")
    class ImageSlideDialog extends AlertDialog {
        @SuppressLint("InflateParams")
        public ImageSlideDialog (final int messageResId, final String currentFileName) {
            super (activity, AlertDialog.THEME_HOLO_DARK);

            setCancelable(true);
            String displayString = "";

            View view = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(view);

            int textColor = AppUtils.getThemeTextColor();

            View divider = view.findViewById(R.id.titleDivider);
            divider.setBackgroundColor(textColor);

            TextView tv = (TextView)view.findViewById(R.id.alertTitle);
            tv.setTextColor(textColor);
            tv.setText(R.string.slide);

            ViewGroup customPanel = (ViewGroup)view.findViewById(R.id.customPanel);

            View contentView = View.inflate(activity, R.layout.slideshow_dialog, null);
            customPanel.addView(contentView);

            TextView descText = (TextView)contentView.findViewById(R.id.desc);
            // Each {0} in the message resource is replaced with currentFileName before paragraph
            // formatting.
            displayString = activity.getString(messageResId).replace("{0}", currentFileName);
            descText.setText(AppUtils.formatParagraphs(displayString));

            seekBar = (SeekBar)contentView.findViewById(R.id.sb1);
            valueText = (TextView)contentView.findViewById(R.id.lvl1);
            nextButton = contentView.findViewById(R.id.bg3);
            detailText = (TextView) contentView.findViewById(R.id.detail4);

            nextButton.setBackgroundResource(AppUtils.getThemeDrawable());
            detailText.setTextColor(AppUtils.getAccentColor());

            messageCheck = (CheckBox)contentView.findViewById(R.id.showslidemsg);
            // Below API 17 the checkbox gets a 35 dp left padding; the other three paddings are
            // kept.
            if (android.os.Build.VERSION.SDK_INT < 17) {
                messageCheck.setPadding(AppUtils.dpToPx(activity,35), messageCheck.getPaddingTop(), messageCheck.getPaddingRight(), messageCheck.getPaddingBottom());
            }
            // A nonzero byte 0 of lastSortP means checked, mirroring the 0-or-1 value that
            // saveSettings writes.
            if ((MainActivity.lastSortP & 0x000000ff) > 0)
                messageCheck.setChecked(true);
            // If neither option flag is set, smoothCheck is looked up but not shown or changed
            // here, and saveSettings writes nothing for it.
            if (android.os.Build.VERSION.SDK_INT > 20) {
                smoothCheck = (CheckBox)contentView.findViewById(R.id.smooth);
                if (firstOptionEnabled) {
                    messageCheck.setText(R.string.showslidemsg2);
                    smoothCheck.setVisibility(View.VISIBLE);
                    if ((MainActivity.lastSortP & 0x0000ff00) <= 0)
                        smoothCheck.setChecked(false);
                    else
                        smoothCheck.setChecked(true);
                } else if (secondOptionEnabled) {
                    messageCheck.setText(R.string.showslidemsg2);
                    smoothCheck.setVisibility(View.VISIBLE);
                    // The second option reuses the same box with a different label and its own
                    // byte.
                    smoothCheck.setText(R.string.duplicate);
                    if ((MainActivity.lastSortP & 0x00ff0000) <= 0)
                        smoothCheck.setChecked(false);
                    else
                        smoothCheck.setChecked(true);
                }
            }

            // Reset when the dialog is built, so a dialog closed without a button leaves
            // autoNextMode at 0. The buttons set 3 or 4 before finishing.
            ImageViewView.autoNextMode = 0;
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageViewView.autoNextMode = 3;
                    finishSlideshow();
                }
            });

            View otherButton = contentView.findViewById(R.id.bg5);
            otherButton.setBackgroundResource(AppUtils.getThemeIconDrawable());
            View.OnClickListener otherHandler;

            // 전체 자동실행의 경우, 지우고 다음 버튼 넣기
            if (MainActivity.showDelete >= 0 || MainActivity.nextAlgorithm < 0 || MainActivity.adMode >= 2) {
                // In this case the second button saves and opens the guide page rather than
                // finishing the slideshow.
                otherHandler = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // saveSettings dismisses without touching autoNext, so the listener
                        // resumes only if the flag was already true.
                        saveSettings();
                        openBlog();
                    }
                };
            } else {
                // nextButton takes a zero-width, weight-1 share of the row, and the second button
                // becomes a bold auto-next button that sets mode 4.
                nextButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                TextView tv2 = (TextView)contentView.findViewById(R.id.detail5);
                tv2.setText(R.string.autonext);
                tv2.setTypeface(null, Typeface.BOLD);
                otherHandler = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageViewView.autoNextMode = 4;
                        finishSlideshow();
                    }
                };
            }
            otherButton.setOnClickListener(otherHandler);

            setupSeekBar();

            // The ad box is shown only for adMode 1, and in landscape only on API levels above 19.
            // Otherwise adContainer stays null, which turns startAd into a no-op.
            if (MainActivity.adMode == 1 && (android.os.Build.VERSION.SDK_INT > 19 || activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
                adContainer = (ViewGroup) contentView.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }

            // isInMultiWindowMode needs API 24, hence the version check. In split screen the title
            // is set to 50 dp high and both buttons to 40 dp.
            if (Build.VERSION.SDK_INT > 23) {
                if (activity.isInMultiWindowMode()) {
                    int tmp = AppUtils.dpToPx(activity, 40);

                    ViewGroup.LayoutParams lp = tv.getLayoutParams();
                    lp.height = AppUtils.dpToPx(activity, 50);
                    tv.setLayoutParams(lp);

                    ViewGroup.LayoutParams lp2 = nextButton.getLayoutParams();
                    lp2.height = tmp;
                    nextButton.setLayoutParams(lp2);

                    ViewGroup.LayoutParams lp4 = otherButton.getLayoutParams();
                    lp4.height = tmp;
                    otherButton.setLayoutParams(lp4);
                }
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Full-screen handling needs MainActivity.fullScreen to equal 2 and an API level above
            // 18.
            fullScreen = (MainActivity.fullScreen == 2 && android.os.Build.VERSION.SDK_INT > 18);
            if (fullScreen) {
                // The dialog window is made not focusable and copies the system UI visibility
                // flags of the activity's decor view, so it applies the same bar flags as the
                // host.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public void onWindowFocusChanged (boolean hasFocus) {
            // Every focus gain replaces the banner: any old one is stopped and released first,
            // then startAd obtains a new one when ads apply.
            if (hasFocus) {
                nextButton.requestFocus();

                if (ad != null) {
                    ad.stop();
                    ad = null;
                }

                startAd();
            }
        }
    }

    /**
     * Showing is delegated to ActivityBinder.resizeDialog with the host activity; the dialog is
     * already fully built by the constructor.
     */
    public void showDialog() {
        ActivityBinder.resizeDialog(dialog, activity);
    }

    public void startAd() {
        // No-op unless adMode is 1 and the constructor made the ad box visible.
        if (MainActivity.adMode != 1 || adContainer == null)
            return;

        if (ad == null) {
            // An existing banner is reused; hide is called on it in both cases.
            ad = AdBanner.obtain(activity, adContainer, true);
        }

        ad.hide();
    }
}
