/*
 * Builds a confirmation dialog with an optional title, a scrollable message with clickable links,
 * yes, no and detail click areas, an optional checkbox and, when MainActivity.adMode is 1, an ad
 * banner slot. The inner ConfirmAlertDialog's constructor fills the outer view fields
 * (showAgainBox, yesArea, detailArea, adContainer and others), so the outer constructor may touch
 * them only after creating it. A click sets one of the flags and dismisses the dialog, and the
 * dismiss listener turns the flags into a call to one of the empty hooks that subclasses override.
 * Each time the window regains focus, the ad helper is replaced through startAd.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import neo.maruglobal.R;

public class ConfirmDialog {
    /**
     * Set only by markDetail; the dismiss listener never reads it, so a subclass that needs to
     * know about a detail click must check this protected flag itself.
     */
    protected boolean detailClicked;
    private boolean yesClicked;
    private boolean noClicked;
    private Activity activity;
    Dialog dialog;
    private ViewGroup adContainer;
    private CheckBox showAgainBox;
    private TextView descView;
    private Display display;
    AdBanner adHelper;
    private TextView noView;
    private TextView yesView;
    private TextView detailView;
    View detailArea;
    View yesArea;

    public ConfirmDialog(Activity activity, CharSequence title, CharSequence message, CharSequence yesButton, CharSequence noButton, CharSequence detailButton,
                         boolean showAgain, boolean focusYes) {
        this.activity = activity;
        dialog = new ConfirmAlertDialog(title, message, yesButton, noButton, detailButton, showAgain, focusYes);
        if (showAgain) {
            showAgainBox.setVisibility(View.VISIBLE);
            // Below API 17 the checkbox gets a 35dp left padding, and its other paddings are kept
            // as they are.
            if (Build.VERSION.SDK_INT < 17) {
                showAgainBox.setPadding(AppUtils.dpToPx(activity,35), showAgainBox.getPaddingTop(),
                        showAgainBox.getPaddingRight(), showAgainBox.getPaddingBottom());
            }
        }
    }

    /**
     * Empty hooks for subclasses, called from the dismiss listener once the dialog has closed,
     * never while a click is being handled.
     */
    public void onYes() {

    }

    public void onDismissed() {
    }

    public void onDetail() {
    }

    /**
     * Weight 2 gives the detail area a larger share of its LinearLayout's spare space than
     * siblings with a lower weight; the null check makes this a no-op when the layout has no
     * detail view.
     */
    public void expandDetail() {
        if (detailArea != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) detailArea.getLayoutParams();
            lp.weight = 2;
            detailArea.setLayoutParams(lp);
        }
    }

    /**
     * The flag must be set before dismissing, because the dismiss listener reads it to pick the
     * hook.
     */
    public void markNo() {
        noClicked = true;
        AppUtils.dismissSafely(dialog);
    }

    public void markYes() {
        yesClicked = true;
        AppUtils.dismissSafely(dialog);
    }

    public void markDetail() {
        detailClicked = true;
        AppUtils.dismissSafely(dialog);
    }

    /**
     * Showing is left to ActivityBinder.resizeDialog, which is handed both the dialog and its
     * activity.
     */
    public void showDialog() {
        ActivityBinder.resizeDialog(dialog, activity);
    }

    /**
     * Returns true when the checkbox is unchecked, so callers get the negation of the box state.
     */
    public boolean isShowAgainChecked() {
        return !showAgainBox.isChecked();
    }

    /**
     * Does nothing unless adMode is 1; it creates the banner helper for adContainer only if none
     * exists, then calls hide on it.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (adHelper == null)
                adHelper = AdBanner.obtain(activity, adContainer, true);
            adHelper.hide();
        }
    }

    /**
     * Non-static so it can fill and read the outer dialog's fields; it uses the dark Holo theme.
     */
    class ConfirmAlertDialog extends AlertDialog {
        View contentView;

        ConfirmAlertDialog(CharSequence title, CharSequence message, CharSequence yesButton, CharSequence noButton, CharSequence detailButton,
                           boolean showAgain, boolean focusYes) {
            super(activity, AlertDialog.THEME_HOLO_DARK);
            // Cancelable, so a back press or outside touch closes it with no flag set, which leads
            // to onDismissed.
            setCancelable(true);

            contentView = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(contentView);

            int themeColor = AppUtils.getThemeTextColor();
            contentView.findViewById(R.id.titleDivider).setBackgroundColor(themeColor);
            TextView titleTextView = contentView.findViewById(R.id.alertTitle);
            titleTextView.setTextColor(themeColor);

            // The question layout is inflated separately and placed inside the customPanel view of
            // the frame layout.
            ViewGroup cp = contentView.findViewById(R.id.customPanel);
            View dialogView = View.inflate(activity, R.layout.questionactivity9, null);
            cp.addView(dialogView);

            display = activity.getWindowManager().getDefaultDisplay();

            descView = dialogView.findViewById(R.id.desc);
            descView.setFocusable(false);

            if (title != null) {
                titleTextView.setText(title);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
            showAgainBox = dialogView.findViewById(R.id.showagain);
            if (showAgain) showAgainBox.setVisibility(View.VISIBLE);

            descView.setText(message);
            // Caps the message at whatever fits in 80% of the display height after 116dp for the
            // chrome, 50dp for an ad when ads are on, and 18dp per line, and never more than 20
            // lines; e.g. a 1000px display at 1px per dp gives (800-116-50)/18 = 35, so 20 lines.
            int adHeight = MainActivity.adMode == 1 ? AppUtils.dpToPx(activity,50) : 0;
            int heightMax = (int) (display.getHeight()*0.8f - AppUtils.dpToPx(activity, 116) - adHeight)/AppUtils.dpToPx(activity, 18);
            descView.setMaxLines(Math.min(20, heightMax));
            descView.setMovementMethod(LinkMovementMethod.getInstance());

            yesArea = dialogView.findViewById(R.id.bg3);
            View noArea = dialogView.findViewById(R.id.bg4);
            detailArea = dialogView.findViewById(R.id.bg5);
            yesView = dialogView.findViewById(R.id.yes);
            noView = dialogView.findViewById(R.id.no);
            yesView.setTextColor(AppUtils.getAccentColor());
            noView.setTextColor(AppUtils.getAccentColor());
            if (yesButton != null) yesView.setText(yesButton);
            if (noButton != null) noView.setText(noButton);
            if (detailButton != null) {
                detailView = dialogView.findViewById(R.id.detail5);
                detailView.setText(detailButton);
                // With focusYes set, the detail area, not the yes area, gets the icon drawable
                // background; this only happens when a detail label is given.
                if (focusYes) detailArea.setBackgroundResource(AppUtils.getThemeIconDrawable());
            }

            yesArea.setBackgroundResource(AppUtils.getThemeDrawable());
            noArea.setBackgroundResource(AppUtils.getThemeDrawable());

            yesArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    markYes();
                }
            });
            noArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    markNo();
                }
            });
            detailArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    markDetail();
                }
            });

            if (MainActivity.adMode == 1) {
                adContainer = dialogView.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }

            // yesClicked is tested first and leads to onYes, noClicked leads to onDetail, and any
            // other close (back key, outside touch, detail click) leads to onDismissed; afterwards
            // the ad helper is stopped and released so it does not outlive the dialog.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (yesClicked) onYes();
                    else if (noClicked) onDetail();
                    else onDismissed();
                    if (adHelper != null) {
                        adHelper.stop();
                        adHelper = null;
                    }
                }
            });

            // isInMultiWindowMode exists only from API 24, so it is guarded by the version check;
            // in multi-window mode the title is fixed at 50dp and each button area at 40dp.
            if (Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode()) { // Multi Window mode
                int bHeight = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams lParams = titleTextView.getLayoutParams();
                lParams.height = AppUtils.dpToPx(activity, 50);
                titleTextView.setLayoutParams(lParams);

                lParams = yesArea.getLayoutParams();
                lParams.height = bHeight;
                yesArea.setLayoutParams(lParams);
                lParams = noArea.getLayoutParams();
                lParams.height = bHeight;
                noArea.setLayoutParams(lParams);
                lParams = detailArea.getLayoutParams();
                lParams.height = bHeight;
                detailArea.setLayoutParams(lParams);
            }

        }

        @Override
        @SuppressLint("NewApi")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When fullScreen is 2 on API above 18, the dialog window is made not focusable and
            // copies the activity's system UI visibility flags.
            if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The back key is consumed and closes the dialog through dismissSafely without setting
            // a flag.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissSafely(this);
                return true;
            } else
                return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // On each focus gain the yes area takes focus and any existing ad helper is stopped
            // and dropped, so startAd builds a new one.
            if (hasFocus) {
                yesArea.requestFocus();
                if (adHelper != null) {
                    adHelper.stop();
                    adHelper = null;
                }
                startAd();
            }

        }
    }

}
