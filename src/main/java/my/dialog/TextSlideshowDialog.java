/*
 * Shows the options dialog that comes before a text slideshow: a reading-speed seek bar, a message
 * checkbox and two action buttons. Speed is stored in byte 1 of MainActivity.lastSortO and the
 * checkbox in byte 0 of lastSortP. The inner TextSlideDialog is built in the constructor and
 * assigns the outer widget fields used by setupSeekBar and saveSettings. A button sets
 * TextViewView.pageLimit and calls finishReading, which gives the host activity its start page and
 * resume flag before saveSettings dismisses. The dismiss listener then restarts the host's timed
 * advance when that flag is set, waiting less in full screen.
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

public class TextSlideshowDialog {

	/**
	 * Host. TextViewActivity and TextRecycleViewActivity each get their own flag and position
	 * fields; any other type gets only the settings save.
	 */
	Activity 	activity;
	Dialog 		dialog;
	/**
	 * Set in the inner dialog's onCreate; it picks 200 or 2000 for the host's wait call on
	 * dismiss.
	 */
	boolean 	fullScreen;

	View nextButton;
	TextView detailText;
	SeekBar seekBar;
	TextView valueText;
    /**
     * The only checkbox here; saveSettings writes byte 0 of lastSortP from it.
     */
    CheckBox	messageCheck;

	/**
	 * Zero-based page passed in. It is shown plus one in the message, and finishReading writes it
	 * back as the host's resume position.
	 */
	int 		startIndex;

	/**
	 * Non-null only when the ad box was made visible; startAd needs it.
	 */
	ViewGroup 	adContainer;
    AdBanner 	ad;

	public TextSlideshowDialog (final Activity activity, int startPage, final int messageResId) {
		this.activity = activity;
		this.startIndex = startPage;
		activity.getWindowManager().getDefaultDisplay();

		dialog  = new TextSlideDialog (startIndex, messageResId);
		// Fires on any dismissal, including a back-key cancel that skips saveSettings. Each host
		// type is checked through its own flag, autoNextReady or autoSlide.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
                if (activity instanceof TextViewActivity) {
                    final TextViewActivity cActivity = (TextViewActivity)activity;
                    if (!cActivity.autoNextReady) return; // 자동 다음 재개

                    // The wait is handed to AppUtils.executeAsync with the activity, instead of
                    // being called directly from the dismiss callback.
                    AppUtils.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                        	cActivity.waitAndStart(fullScreen ? 200 : 2000);
                        }
                    }, activity);

                }  else if (activity instanceof TextRecycleViewActivity) {
                    final TextRecycleViewActivity cActivity = (TextRecycleViewActivity)activity;
                    if (!cActivity.autoSlide) return; // 자동 다음 재개

                    AppUtils.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                        	cActivity.waitAndStartSlide(fullScreen ? 200 : 2000);
                        }
                    }, activity);
                }
			}
		});

		return;
	}

    /**
     * Raises the host's flag and sets its position to startIndex before saveSettings dismisses,
     * because the dismiss listener reads that flag.
     */
    public void finishReading() {
        if (activity instanceof TextViewActivity) {
        	TextViewActivity cActivity = (TextViewActivity)activity;
            cActivity.autoNextReady = true; // 자동다음 느낌표로
			cActivity.timerPosition = startIndex;
    	}  else if (activity instanceof TextRecycleViewActivity) {
			TextRecycleViewActivity cActivity = (TextRecycleViewActivity)activity;
			cActivity.autoSlide = true; // 자동다음 느낌표로
			cActivity.slidePage = startIndex;
        }
        saveSettings();
    }

    /**
     * Stops any banner, rewrites only byte 0 of lastSortP, persists the settings and dismisses
     * last. For example, 0x00010005 becomes 0x00010001 when checked and 0x00010000 when not.
     */
    private void saveSettings () {
        if (ad != null) {
            ad.stop();
            ad = null;
        }
        MainActivity.lastSortP &= 0xffffff00;
        if (messageCheck.isChecked())
            MainActivity.lastSortP |= 1;

        MainActivity.saveSettings((Context) activity);

        AppUtils.dismissSafely(dialog);
    }

    /**
     * Opens a fixed guide page through ACTION_VIEW. It is reached from the second button after
     * saveSettings has already dismissed the dialog.
     */
    void openBlog() {
        Intent openURL = new Intent(Intent.ACTION_VIEW, 
        		Uri.parse("https://blog.example/appguide/221747956466"));
        openURL.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(openURL);
    }

    /**
     * Speed lives in bits 8 to 15 of lastSortO and is shown times 20 characters. Progress is the
     * stored value minus 10 with a max of 190, so the stored range is 10 to 200. A stored 30 shows
     * 600 plus the suffix at progress 20; progress 190 stores 200 and shows 4000. Bits outside
     * byte 1 are kept.
     */
    private void setupSeekBar() {
        int speedControl = (MainActivity.lastSortO >> 8) & 0x00ff;
        valueText.setText(speedControl * 20 +activity.getString(R.string.chars));
        seekBar.setMax(200-10);
        seekBar.setProgress(speedControl - 10);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                MainActivity.lastSortO = (MainActivity.lastSortO & 0xffff00ff) | ((progress + 10) << 8);
                // The label is computed from the new progress directly, matching the value just
                // stored.
                valueText.setText((20) * (progress + 10)+activity.getString(R.string.chars));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Builds the dialog's views and assigns the outer widget fields; as an inner class it uses the
     * outer activity.
     */
    @SuppressLint("InlinedApi")
	class TextSlideDialog extends AlertDialog {
		public TextSlideDialog (final int startPage, final int messageResId) {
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
			// {0} becomes the one-based page, so startPage 0 shows 1.
			displayString = activity.getString(messageResId).replace("{0}", String.valueOf(startPage+1));
			descText.setText(AppUtils.formatParagraphs(displayString));

			seekBar = (SeekBar)contentView.findViewById(R.id.sb1);
            valueText = (TextView)contentView.findViewById(R.id.lvl1);
            // valueText is set to a fixed 60 dp width; the cast requires its parent in
            // slideshow_dialog to be a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) valueText.getLayoutParams();
            lp.width = AppUtils.dpToPx(activity,60);
            valueText.setLayoutParams(lp);

            nextButton = contentView.findViewById(R.id.bg3);
            detailText = (TextView) contentView.findViewById(R.id.detail4);

            nextButton.setBackgroundResource(AppUtils.getThemeDrawable());
            detailText.setTextColor(AppUtils.getAccentColor());

            messageCheck = (CheckBox)contentView.findViewById(R.id.showslidemsg);
            // Below API 17 the checkbox gets a 35 dp left padding.
            if (android.os.Build.VERSION.SDK_INT < 17) {
                messageCheck.setPadding(AppUtils.dpToPx(activity,35), messageCheck.getPaddingTop(), messageCheck.getPaddingRight(), messageCheck.getPaddingBottom());
            }
            if ((MainActivity.lastSortP & 0x000000ff) > 0)
                messageCheck.setChecked(true);

			// Reset on build, so a dialog closed without a button leaves pageLimit at 0. The
			// buttons set 5 or 6 before finishing.
			TextViewView.pageLimit = 0;
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextViewView.pageLimit = 5;
					finishReading();
				}
			});

            View otherButton = contentView.findViewById(R.id.bg5);
            otherButton.setBackgroundResource(AppUtils.getThemeIconDrawable());
            View.OnClickListener otherHandler;

            // 전체 자동실행의 경우, 지우고 다음 버튼 넣기
            if (MainActivity.showDelete >= 0 || MainActivity.nextAlgorithm < 0 || MainActivity.adMode >= 2) {
                // In this case the second button saves and opens the guide page rather than
                // finishing.
                otherHandler = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveSettings();
                        openBlog();
                    }
                };
            } else {
                // Otherwise nextButton takes a zero-width, weight-1 share of the row, and the
                // second button becomes a bold auto-next button that sets pageLimit to 6.
                nextButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                TextView tv2 = (TextView)contentView.findViewById(R.id.detail5);
                tv2.setText(R.string.autonext);
                tv2.setTypeface(null, Typeface.BOLD);
				otherHandler = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextViewView.pageLimit = 6;
						finishReading();
					}
				};
            }
            otherButton.setOnClickListener(otherHandler);

            setupSeekBar();

            // The ad box is shown only for adMode 1, and in landscape only above API 19.
            if (MainActivity.adMode == 1 && (android.os.Build.VERSION.SDK_INT > 19 || activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
                adContainer = (ViewGroup) contentView.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }

            // isInMultiWindowMode needs API 24. In split screen the title is set to 50 dp high and
            // both buttons to 40 dp.
            if (Build.VERSION.SDK_INT > 23) {
                if (activity.isInMultiWindowMode()) {
                    int tmp = AppUtils.dpToPx(activity, 40);

                    ViewGroup.LayoutParams lp2 = tv.getLayoutParams();
                    lp2.height = AppUtils.dpToPx(activity, 50);
                    tv.setLayoutParams(lp2);

                    ViewGroup.LayoutParams lp3 = nextButton.getLayoutParams();
                    lp3.height = tmp;
                    nextButton.setLayoutParams(lp3);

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
            // 18. The window is then made not focusable and takes the system UI visibility flags
            // of the activity's decor view.
            fullScreen = (MainActivity.fullScreen == 2) && (android.os.Build.VERSION.SDK_INT > 18);
            if (fullScreen) {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
		}

		@Override
        public void onWindowFocusChanged (boolean hasFocus) {
            // Each focus gain stops and drops any banner, then startAd obtains a new one when ads
            // apply.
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
	 * Delegates showing to ActivityBinder.resizeDialog; the dialog was already built in the
	 * constructor.
	 */
	public void showDialog() {
		ActivityBinder.resizeDialog(dialog, activity);
	}

    public void startAd() {
        // No-op unless adMode is 1 and the ad box was made visible. An existing banner is reused,
        // and hide is called on it either way.
        if (MainActivity.adMode != 1 || adContainer == null)
            return;

        if (ad == null) {
            ad = AdBanner.obtain(activity, adContainer, true);
        }

        ad.hide();
    }
}
