/*
 * Builds and drives a brightness dialog whose content is inflated into an AlertDialog subclass.
 * The constructor reads a comma-separated preset string from MainActivity to choose between preset
 * mode and slider mode, and the inner dialog's constructor wires the option rows to selectPreset
 * or applyBrightness. Both record selectedIndex before closing, so the dismiss listener can tell a
 * chosen option from a plain dismissal and calls onDialogDismissed only for the latter. The static
 * lastShownTime, stamped in showDialog and cleared on dismiss when show-again is unchecked, feeds
 * isAdDue, while an optional ad banner is started on window focus and stopped when the dialog
 * closes.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import neo.maruglobal.R;

public class ModeDialog {
    SeekBar seekBar;
    TextView levelText;
    CheckBox autoCheckBox, showAgainCheckBox;
    View sliderView, brightnessOption;
    AdBanner ad; ViewGroup adContainer;
    boolean fullscreen, presetsEnabled;
    Activity activity;
    /**
     * Shared by all instances; 0 means no recent showing, which makes isAdDue return true.
     */
    static long lastShownTime;
    Dialog dialog;
    /**
     * Stays -1 until an option is chosen; selectPreset stores its preset index and applyBrightness
     * stores 0, and any value of 0 or more suppresses onDialogDismissed.
     */
    private int selectedIndex = -1;

    public ModeDialog(Activity context) {
        activity = context;
        // Preset mode needs the string to start with "1,", so "1,40,80" enables it while null or
        // "0,40,80" falls back to the slider.
        presetsEnabled = MainActivity.brightSet != null &&
                MainActivity.brightSet.startsWith("1,");
        context.getWindowManager().getDefaultDisplay();

        // Constructing the inner dialog assigns seekBar, showAgainCheckBox and the other view
        // fields, so it must run before the listener or any other method reads them.
        dialog = new BrightnessDialog();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (ad != null) {
                    ad.stop();
                    ad = null;
                }
                // Unchecking show-again resets the timestamp to 0, so the next isAdDue call
                // returns true.
                if (!showAgainCheckBox.isChecked())
                    lastShownTime = 0;
                // dismissed without taking action
                if (selectedIndex < 0)
                    onDialogDismissed();
            }
        });
    }

    /**
     * Empty hook run only when the dialog closes without an option chosen; a subclass can override
     * it.
     */
    public void onDialogDismissed() {}

    /**
     * Index 0 of the split string is the "1" flag, so 1 and 2 pick the first and second preset
     * values; with "1,40,80", selectPreset(2) parses "80". The string must hold at least i+1
     * entries.
     */
    public void selectPreset(int i) {
        selectedIndex = i;
        if (presetsEnabled) {
            String[] presets = MainActivity.brightSet.split(",");
            int brightness = Integer.parseInt(presets[i]);
            AppUtils.setBrightnessSetting(activity.getWindow(), brightness);
            MainActivity.brightness = brightness;
        }
        // Settings are saved in slider mode too, where this method leaves the brightness
        // unchanged.
        MainActivity.saveSettings((Context) activity);
        // selectedIndex is already set here, so the dismiss listener sees a choice and skips
        // onDialogDismissed.
        closeDialog();
    }

    public void applyBrightness() {
        selectedIndex = 0;
        closeDialog();
        // The seek bar is assigned in both modes, even when hidden, so its progress is always
        // readable here.
        new my.dialog.BrightnessDialog(activity, seekBar.getProgress()).closeDialog();
    }

    public void showDialog() {
        ActivityBinder.resizeDialog(dialog, activity);
        // Stamped after the dialog is handed to ActivityBinder.resizeDialog; isAdDue measures the
        // hour from this moment.
        lastShownTime = System.currentTimeMillis();
    }

    public boolean isShowAgainChecked() { return showAgainCheckBox.isChecked(); }

    private void closeDialog() {
        // The ad is stopped and cleared first, so the dismiss listener that follows finds it null
        // and does not stop it twice.
        if (ad != null) {
            ad.stop();
            ad = null;
        }
        AppUtils.dismissSafely(dialog);
    }

    // more than an hour since the dialog was last shown
    public static boolean isAdDue() {
        // 3600000 ms is 60 × 60 × 1000, one hour; with lastShownTime at 0 the difference is the
        // whole epoch time, so the result is true.
        return System.currentTimeMillis() -
                lastShownTime > 3600000L;
    }

    /**
     * Non-static, so its constructor fills the outer class's view fields and its callbacks call
     * the outer methods.
     */
    class BrightnessDialog extends AlertDialog {
        View dialogView;

        @SuppressLint("InlinedApi")
        public BrightnessDialog() {
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);

            dialogView = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(dialogView);
            int color = AppUtils.getThemeTextColor();

            View seperator = dialogView.findViewById(R.id.titleDivider);
            seperator.setBackgroundColor(color);
            TextView textView = dialogView.findViewById(R.id.alertTitle);
            textView.setTextColor(color);
            textView.setText(R.string.bright);

            ViewGroup frame = dialogView.findViewById(R.id.customPanel);

            // The brightness layout is added into the generic dialog layout's customPanel.
            View inflater = View.inflate(activity, R.layout.brightness, null);
            frame.addView(inflater);
            sliderView = inflater.findViewById(R.id.sb);
            seekBar = inflater.findViewById(R.id.sb1);
            brightnessOption = inflater.findViewById(R.id.bg3);
            brightnessOption.setBackgroundResource(AppUtils.getThemeDrawable());
            TextView detail3 = brightnessOption.findViewById(R.id.detail3);
            detail3.setTextColor(AppUtils.getAccentColor());
            View setting4opt = inflater.findViewById(R.id.bg4);
            View setting5opt = inflater.findViewById(R.id.bg5);
            setting5opt.setBackgroundResource(AppUtils.getThemeIconDrawable());
            showAgainCheckBox = inflater.findViewById(R.id.showagain);
            // Below API 17 only the left padding is widened to 35dp; the other three sides keep
            // their values.
            if (Build.VERSION.SDK_INT < 17) {
                showAgainCheckBox.setPadding(AppUtils.dpToPx(activity, 35.0F),
                        showAgainCheckBox.getPaddingTop(), showAgainCheckBox.getPaddingRight(),
                        showAgainCheckBox.getPaddingBottom());
            }
            // Bit 0x10 of openPopup pre-checks show-again.
            if ((MainActivity.openPopup & 0x10) != 0) {
                showAgainCheckBox.setChecked(true);
            }

            // Preset mode hides the slider and shows the bg4 row, which picks preset 2; the bg3
            // row picks preset 1 in both modes.
            if (presetsEnabled) {
                TextView desc = inflater.findViewById(R.id.desc);
                desc.setMinHeight(AppUtils.dpToPx(activity, 100.0F));
                sliderView.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                detail3.setText(R.string.daytime);
                setting4opt.setVisibility(View.VISIBLE);
                setting4opt.setBackgroundResource(AppUtils.getThemeDrawable());
                setting4opt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPreset(2);
                    }
                });
            } else {
                // Slider mode only: levelText and autoCheckBox stay null in preset mode, so
                // bindControls must not run there.
                levelText = sliderView.findViewById(R.id.lvl1);
                autoCheckBox = sliderView.findViewById(R.id.auto);
                if (Build.VERSION.SDK_INT < 17) {
                    autoCheckBox.setPadding(AppUtils.dpToPx(activity, 35.0F),
                            autoCheckBox.getPaddingTop(), autoCheckBox.getPaddingRight(),
                            autoCheckBox.getPaddingBottom());
                }
                bindControls();
            }

            TextView detail5 = setting5opt.findViewById(R.id.detail5);
            // Labels longer than 3 characters are shrunk to 16sp.
            if (detail5.getText().length() > 3) {
                detail5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            brightnessOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPreset(1);
                }
            });

            setting5opt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyBrightness();
                }
            });

            // adContainer is only assigned when adMode is 1, and startAd checks the same condition
            // before using it.
            if (MainActivity.adMode == 1) {
                adContainer = inflater.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }

            // isInMultiWindowMode needs API 24, hence the check above 23; the title is set to 50dp
            // and the three option rows to 40dp.
            if (Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode()) {
                int n = AppUtils.dpToPx(activity, 40.0F);
                ViewGroup.LayoutParams p = textView.getLayoutParams();
                p.height = AppUtils.dpToPx(activity, 50.0F);
                textView.setLayoutParams(p);
                p = brightnessOption.getLayoutParams();
                p.height = n;
                brightnessOption.setLayoutParams(p);
                p = setting4opt.getLayoutParams();
                p.height = n;
                setting4opt.setLayoutParams(p);
                p = setting5opt.getLayoutParams();
                p.height = n;
                setting5opt.setLayoutParams(p);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // pass full screen setting to alert dialog
            fullscreen = MainActivity.fullScreen == 2 &&
                    Build.VERSION.SDK_INT > 18;
            if (fullscreen) {
                // The dialog is made not focusable and then takes the activity decor's system UI
                // visibility flags.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                int visibility = activity.getWindow()
                        .getDecorView().getSystemUiVisibility();
                dialog.getWindow().getDecorView().setSystemUiVisibility(visibility);
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back dismisses the dialog and consumes the key, so the default cancel handling does
            // not run.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissSafely(this);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Each focus gain stops any existing banner and obtains a new one, so regaining focus
            // replaces the ad.
            if (hasFocus) {
                // move focus onto the first option
                brightnessOption.requestFocus();
                if (ad != null) {
                    ad.stop();
                    ad = null;
                }
                startAd();
            }
        }
    }

    private void bindControls() {
        // Bit 0x100 of the stored brightness marks automatic mode.
        autoCheckBox.setChecked((MainActivity.brightness & 0x100) != 0);
        autoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling auto replaces the stored value with the system brightness times 100,
                // truncated; 0.42 becomes 42, which also clears the 0x100 bit.
                MainActivity.brightness = (int)(100f * AppUtils.getSystemBrightness(activity.getWindow()));
                SeekbarPreference.applyBrightness(activity, seekBar, levelText, isChecked);
            }
        });

        SeekbarPreference.applyBrightness(activity, seekBar, levelText,
                (MainActivity.brightness & 0x100) != 0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                boolean isAuto = autoCheckBox.isChecked();
                // Each progress change is applied straight away, passing the current auto state.
                SeekbarPreference.applyBrightnessValue(activity, levelText, progress, isAuto);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
   }

    public void startAd() {
        if (MainActivity.adMode == 1) {
            // A banner is only obtained when none is held; it is then hidden.
            if (ad == null)
                ad = AdBanner.obtain(activity, adContainer, true);
            ad.hide();
        }
    }
}
