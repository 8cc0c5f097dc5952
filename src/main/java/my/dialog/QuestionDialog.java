/*
 * Shows a borderless question dialog with a primary button, a second button whose label and result
 * depend on rating-prompt state from AppUtils, and an optional ad banner. Each button installs its
 * own dismiss listener when clicked, so the code that runs on dismissal depends on which button
 * was pressed. The primary button calls onPrimaryClick without dismissing. The second button
 * records one of three choice flags and dismisses, and its listener then calls onFirstChoice,
 * onSecondChoice or onThirdChoice to match. The banner height is measured in the constructor and
 * used by showIfFits and startAd.
 */
package my.dialog;

import android.util.TypedValue;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import neo.maruglobal.R;

public class QuestionDialog extends Dialog {

    public QuestionDialog(final MainActivity activity) {
        super(activity);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.activity = activity;
        setContentView(R.layout.questionactivity6);
        logview = (TextView)findViewById(R.id.log);

        primaryButton = findViewById(R.id.bg3);
        final TextView yesText = (TextView)findViewById(R.id.yes);
        primaryButton.setBackgroundResource(AppUtils.getThemeDrawable());
        yesText.setTextColor(AppUtils.getAccentColor());

        primaryButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogtemp) {
                        if(adHolder != null) {
                            adHolder.stop();
                            adHolder = null;
                        }
                    }
                });
                onPrimaryClick();
            }
        });

        final View bg5 = findViewById(R.id.bg5);
        final boolean ratingPrompt = AppUtils.shouldShowRatingPrompt();
        final boolean promptRound = AppUtils.isPromptRound();
        final TextView detailText = (TextView)bg5.findViewById(R.id.detail5);
        detailText.setTextColor(AppUtils.getAccentColor());
        // The label prefers promptRound, then ratingPrompt, then the fallback text.
        detailText.setText(promptRound ? R.string.showarar : ratingPrompt ? R.string.est_close : R.string.tempopt);
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        bg5.setBackgroundResource(AppUtils.getThemeIconDrawable());
        bg5.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                // The recorded flag checks ratingPrompt first, then promptRound, so each click
                // sets exactly one flag.
                if(ratingPrompt)
                    firstChoice = true;
                else if(promptRound)
                    secondChoice = true;
                else
                    thirdChoice = true;
                setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogtemp) {
                        if(firstChoice)
                            onFirstChoice();
                        else if(secondChoice)
                            onSecondChoice();
                        else if(thirdChoice)
                            onThirdChoice();
                        else
                            cancel();
                        if(adHolder != null) {
                            adHolder.stop();
                            adHolder = null;
                        }
                    }
                });
                AppUtils.dismissSafely(QuestionDialog.this);
            }
        });
        adContainer = (ViewGroup)findViewById(R.id.adbox);

        // In ad mode 1 the container is shown and sized; otherwise only the banner height is read,
        // so showIfFits can still decide how to show the dialog.
        int h = 0;
        if(MainActivity.adMode == 1) {
            adContainer.setVisibility(View.VISIBLE);
            h = AdBanner.sizeContainer(adContainer, activity);
        }else{
            h = AdBanner.getBannerHeight(activity);
        }
        adHeight = h;
    }

    public void onPrimaryClick() {

    }

    int adHeight;

    TextView getLogView() {
        return logview;
    }

    public void onSecondChoice() {

    }

    /**
     * Empty, so paths that go through cancel(), such as a touch outside the window, leave the
     * dialog open; the back key is handled in onKeyDown instead.
     */
    @Override
    public void cancel() {

    }
    public void onFirstChoice() {

    }

    public void onThirdChoice() {

    }

    public void showIfFits() {
        // Dividing by the density converts to dp; for example, 150px at density 2 is 75, which is
        // below 90, so the dialog goes through ActivityBinder.resizeDialog instead.
        if(adHeight / AdBanner.density < 90) {
            ActivityBinder.resizeDialog(this, activity, -3);
            return;
        }

        // The window layout is set after show(), giving full width, content height and a
        // transparent background.
        show();
        final Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The banner is stopped here as well because no dismiss listener exists until a button
            // has been clicked.
            if(adHolder != null) {
                adHolder.stop();
                adHolder = null;
            }
            AppUtils.dismissSafely(this);
            return true;
        }else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            primaryButton.requestFocus();
            if(adHolder != null) {
                adHolder.stop();
                adHolder = null;
            }
            startAd();
        }
    }

    /**
     * Obtains a new holder on every call, which is why onWindowFocusChanged stops the old one
     * first.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            adHolder = AdBanner.obtainWithHeight(adContainer, activity, adHeight);
            adHolder.start(true);
        }
    }
    AdBanner adHolder;
    ViewGroup adContainer;
    View primaryButton;
    boolean firstChoice, secondChoice, thirdChoice;
    MainActivity activity;
    TextView logview;
}
