/*
 * Shows a screen of image-option switches and writes each toggle straight into static fields on
 * MainActivity, then saves settings after every change. onCreate loads the stored settings, sets
 * each switch from its bit and registers the activity as the change listener. onPreferenceChange
 * works out the new value, runs a handler for that switch, and only then stores the value. A
 * handler may open a dialog or flag the open ImageViewActivity or ImageRecycleViewActivity
 * instance to redraw. Dialogs come from createDialogBuilder, which in ad mode counts open dialogs
 * so the banner held in adController restarts once the last one closes.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import neo.maruglobal.R;

/**
 * Hosts the image-option switches. Most switches map to one bit of MainActivity.keepRatio; the
 * animated GIF switch maps to bit 0x100 of MainActivity.viewerMode.
 */
@SuppressLint("NewApi")
public class ImageOptActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {
    /**
     * Value of the "class" extra from the launching intent; it is compared with
     * "ImageRecycleViewActivity" and "ImageViewActivity" to pick which viewer instance gets
     * flagged after a duplicate change.
     */
    String callerClass;
    /**
     * When true, a configuration change clears the shared AdBanner instance and starts the ad
     * again after the next layout.
     */
    boolean adVisible;
    /**
     * Found by R.id.adbox in onCreate, made visible only when adMode is 1, and handed to
     * AdBanner.obtainSized by startAd.
     */
    ViewGroup adContainer;
    /**
     * Current banner controller; stopped and set to null when focus is lost, and stopped and
     * replaced on each startAd call.
     */
    AdBanner adController;
    /**
     * Dialogs built in ad mode and not yet dismissed; the dismiss listener calls startAd only when
     * this falls back to 0, so stacked dialogs restart the ad once.
     */
    int dialogCount;


    /**
     * This is called before the caller stores keepRatio. The arrangement choice is made in the
     * dialog after this returns. With bit 0x01 clear, centerAlign is reset to 0.
     */
    private void showKeepRatioDialog(int newValue) {
        // The dialog does not block, so the caller stores keepRatio at once; centerAlign changes
        // only when a button is pressed, and dismissing without one keeps the previous value.
        if ((newValue & 0x01) != 0) {
            // When the activity is finishing, no dialog is shown and centerAlign is left
            // untouched.
            if (isFinishing()) return;
            createDialogBuilder()
                    .setTitle(R.string.keeprate)
                    .setMessage(R.string.arrangeimage_desc)
                    .setPositiveButton(R.string.arrangecenter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity.centerAlign = 1;
                        }
                    })
                    .setNegativeButton(R.string.arrangeleft, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity.centerAlign = 0;
                        }
                    })
                    .show();
            return;
        }
        MainActivity.centerAlign = 0;
    }

    /**
     * Enabling is refused while the low byte of viewerMode is non-zero or lastSortU is positive. In
     * that case it returns without setting 0x100, and OK clears the whole 0xff00 byte.
     */
    private void setAnimatedGif(boolean newvalue) {
        if (newvalue && (MainActivity.viewerMode & 0xff) != 0) {
            if (isFinishing()) return;
            createDialogBuilder()
                    .setTitle(R.string.gifani)
                    .setMessage(R.string.gifani_limit)
                    .setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity.viewerMode &= ~0xff00;
                        }
                    })
                    .show();
            return;
        }
        if(newvalue && MainActivity.lastSortU > 0){
            if (isFinishing()) return;
            createDialogBuilder()
                    .setTitle(R.string.gifani)
                    .setMessage(R.string.gifani_limit2)
                    .setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity.viewerMode &= ~0xff00;
                        }
                    })
                    .show();
            return;
        }
        // != binds tighter than ^, so this is true only when the animated state really changes;
        // e.g. viewerMode 0x0100 with newvalue false gives true ^ false, and the viewer reloads.
        if((MainActivity.viewerMode & 0xff00) != 0 ^ (newvalue)){
            ImageViewActivity activity = ImageViewActivity.instance;
            // A viewer whose source reports content type 2 is not marked as loading.
            if(activity != null && activity.view.source.getContentType() != 2)
                ImageViewActivity.instance.view.loading = true;
        }
        // The low byte is kept and everything above it becomes 0x100 or 0; e.g. 0x0203 with true
        // gives 0x0103.
        MainActivity.viewerMode = (MainActivity.viewerMode & 0xff) | (newvalue ? 0x100 : 0);
    }

    /**
     * Called with the candidate keepRatio before the caller stores it, so MainActivity.keepRatio
     * still holds the old bits. When 0x02 is turning on, a dialog asks whether to also set 0x04.
     * If 0x02 changed either way, the caller's viewer is flagged: the recycle view gets
     * needsReload, otherwise ImageViewActivity gets pendingLeftFrame.
     */
    private void handleDuplicate(int newValue) {
        boolean oldDouble = (MainActivity.keepRatio & 0x02) != 0;
        boolean oldFramed = (MainActivity.keepRatio & 0x04) != 0;
        if ((newValue & 0x02) != 0 && !oldDouble && !isFinishing()) {
            // The old 0x04 state is captured so each button flags a redraw only when its choice
            // changes 0x04: Yes when 0x04 was clear, No when it was set.
            final boolean wasDivided = oldFramed;
            createDialogBuilder()
                    .setTitle(R.string.dividedetail)
                    .setMessage(R.string.dividedetail_desc2)
                    .setNeutralButton(R.string.dividedetail_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button runs after onPreferenceChange has already stored and
                            // saved keepRatio, so it sets 0x04 on top of that value and saves
                            // again.
                            MainActivity.keepRatio |= 0x04;
                            MainActivity.saveSettings((Context) ImageOptActivity.this);
                            if (!wasDivided) {
                                if ("ImageRecycleViewActivity".equals(callerClass)) {
                                    ImageRecycleViewActivity s01 = ImageRecycleViewActivity.instance;
                                    if (s01 != null) {
                                        s01.needsReload = true;
                                        // Once the recycle view is flagged, the ImageViewActivity
                                        // check below is skipped; it runs only when that instance
                                        // is null or the caller was different.
                                        return;
                                    }
                                }
                                if ("ImageViewActivity".equals(callerClass)) {
                                    ImageViewActivity activity1 = ImageViewActivity.instance;
                                    if (activity1 != null) {
                                        activity1.pendingLeftFrame = true;
                                    }
                                }
                            }
                        }
                    })
                    .setPositiveButton(R.string.noo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.keepRatio &= ~0x04;
                            MainActivity.saveSettings((Context) ImageOptActivity.this);
                            if (wasDivided) {
                                if ("ImageRecycleViewActivity".equals(callerClass)) {
                                    ImageRecycleViewActivity s01 = ImageRecycleViewActivity.instance;
                                    if (s01 != null) {
                                        s01.needsReload = true;
                                        return;
                                    }
                                }
                                if ("ImageViewActivity".equals(callerClass)) {
                                    ImageViewActivity activity1 = ImageViewActivity.instance;
                                    if (activity1 != null) {
                                        activity1.pendingLeftFrame = true;
                                    }
                                }
                            }
                        }
                    })
                    .show();
        }
        // This runs right away, whether or not the dialog was shown or answered.
        boolean newDouble = (newValue & 0x02) != 0;
        if (oldDouble ^ newDouble) {
            if ("ImageRecycleViewActivity".equals(callerClass)) {
                ImageRecycleViewActivity s0 = ImageRecycleViewActivity.instance;
                if (s0 != null) {
                    s0.needsReload = true;
                    return;
                }
            }
            if ("ImageViewActivity".equals(callerClass)) {
                ImageViewActivity activity = ImageViewActivity.instance;
                if (activity != null)
                    activity.pendingLeftFrame = true;
            }
        }
    }

    /**
     * Only warns: turning on 0x08 while the signed low byte of division is negative shows the
     * norefinepdf message, and the change still goes through.
     */
    private void handleRefinePdf(int newValue) {
        // The byte cast keeps the low 8 bits with sign extension, so division 0x80 gives -128 and
        // triggers the warning, while 0x7f gives 127 and does not.
        int division = (byte)MainActivity.division;
        boolean newRefine = (newValue & 0x08) != 0;
        if (newRefine && division < 0 &&!isFinishing()) {
            createDialogBuilder()
                    .setTitle(R.string.refinepdf)
                    .setMessage(R.string.norefinepdf)
                    .setPositiveButton(R.string.ook, null)
                    .show();
        }
    }

    /**
     * In ad mode this returns a builder whose show attaches a dismiss listener and whose view is
     * the ad layout from ActivityBinder; otherwise it returns a plain builder. The count rises
     * when the builder is made, and falls only when a shown dialog is dismissed.
     */
    public AlertDialog.Builder createDialogBuilder() {

        if (MainActivity.adMode == 1) {

            // setView below returns this same builder, so b keeps the overridden show.
            AlertDialog.Builder b = new AlertDialog.Builder(this){
                public AlertDialog show(){
                    AlertDialog d = super.show();
                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogCount--;
                            if (dialogCount == 0)
                                startAd();
                        }
                    });
                    return d;
                }
            }.setView(ActivityBinder.createAdLayout(this));

            dialogCount++;
            return b;
        } else {
            return new AlertDialog.Builder(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this);

        // The ad is rebuilt only when adVisible is set; the restart waits for the next layout of
        // the decor view.
        if (adVisible) {
            AppUtils.runOnNextLayout(getWindow().getDecorView(), new Runnable() {
                @Override
                public void run() {
                    AdBanner.clearInstance();
                    startAd();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must come before any content is added, so it runs before
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT > 20)
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // The settings must be loaded into the MainActivity statics before the switches are set,
        // because setChecked reads those statics.
        MainActivity.initScreenSize(this);
        SharedPreferences preferences = getSharedPreferences("guelga-pref", MODE_PRIVATE);
        MainActivity.loadSettings(preferences);
        AppUtils.applyTheme(this, false);
        setContentView(R.layout.setuplayout);

        Intent intent = getIntent();
        intent.getStringExtra("popup");
        callerClass = intent.getStringExtra("class");

        if (MainActivity.fullScreen > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Preferences are inflated from XML before any findPreference call can find them.
        addPreferencesFromResource(R.xml.pref_imageopt);

        // Any failure here, such as a missing key giving a null preference, is sent through
        // sendErrorMail instead of crashing, and the switches after the failing one stay unwired.
        try {

            SwitchPreference animated = (SwitchPreference) findPreference("dorvitra_imageopt_anigif");
            animated.setChecked((MainActivity.viewerMode & 0x100) != 0);
            animated.setOnPreferenceChangeListener(this);

            SwitchPreference keepRatio = (SwitchPreference) findPreference("dorvitra_imageopt_keepratio");
            keepRatio.setChecked((MainActivity.keepRatio & 0x01) != 0);
            keepRatio.setOnPreferenceChangeListener(this);

            SwitchPreference duplicate = (SwitchPreference) findPreference("dorvitra_imageopt_duplicate");
            duplicate.setChecked((MainActivity.keepRatio & 0x02) != 0);
            duplicate.setOnPreferenceChangeListener(this);

            SwitchPreference refinepdf = (SwitchPreference) findPreference("dorvitra_imageopt_refinepdf");
            refinepdf.setChecked((MainActivity.keepRatio & 0x08) != 0);
            refinepdf.setOnPreferenceChangeListener(this);

            SwitchPreference showinner = (SwitchPreference) findPreference("dorvitra_imageopt_showinner");
            showinner.setChecked((MainActivity.keepRatio & 0x10) != 0);
            showinner.setOnPreferenceChangeListener(this);

            SwitchPreference jpgrotation = (SwitchPreference) findPreference("dorvitra_imageopt_jpgrotation");
            jpgrotation.setChecked((MainActivity.keepRatio & 0x40) != 0);
            jpgrotation.setOnPreferenceChangeListener(this);

            // Below API 24 the rotation switch is removed; below 20 the animated and refine
            // switches go too. Each was already set and given a listener, but is no longer shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                PreferenceCategory group = (PreferenceCategory) findPreference("dorvitra_imageopt_group");
                group.removePreference(jpgrotation);
                if (Build.VERSION.SDK_INT < 20) {
                    group.removePreference(animated);
                    group.removePreference(refinepdf);
                }
            }

            adContainer = (ViewGroup)findViewById(R.id.adbox);

            if (MainActivity.adMode == 1)
                adContainer.setVisibility(View.VISIBLE);

        } catch (Throwable e) {
            AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e),
                    R.string.errormail_title);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner is stopped when the activity is destroyed.
        if(adController != null)
            adController.stop();
    }


    /**
     * Each branch sets or clears one bit of orig, runs its handler while MainActivity.keepRatio
     * still holds the old value, then stores the result. Settings are saved after every branch and
     * true is returned, so the switch always takes its new state. E.g. orig 0x13 with the
     * duplicate switch turned off gives 0x11.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        int orig = MainActivity.keepRatio;
        int oldAnimated = MainActivity.viewerMode & 0x100;

        if(key.equals("dorvitra_imageopt_anigif")){
            setAnimatedGif((Boolean) newValue);
        }else if (key.equals("dorvitra_imageopt_keepratio")) {
            int keep = ((Boolean) newValue) ? orig | 0x01 : orig & ~0x01;
            showKeepRatioDialog(keep);
            MainActivity.keepRatio = keep;
        } else if (key.equals("dorvitra_imageopt_duplicate")) {
            int duplicate = ((Boolean) newValue) ? orig | 0x02 : orig & ~0x02;
            handleDuplicate(duplicate);
            MainActivity.keepRatio = duplicate;
        } else if (key.equals("dorvitra_imageopt_refinepdf")) {
            int refine = ((Boolean) newValue) ? orig | 0x08 : orig & ~0x08;
            handleRefinePdf(refine);
            // Each side tests whether 0x08 is clear, so the XOR is true only when the bit differs
            // between the stored and new value.
            boolean zoomMaxChanged = ((MainActivity.keepRatio & 0x08) == 0) ^ ((refine & 0x08) == 0);
            if(zoomMaxChanged){
                ImageViewActivity activity = ImageViewActivity.instance;
                // Only a viewer whose source reports content type 11 is touched.
                if(activity != null && activity.view.source.getContentType() == 11) {
                    if ((refine & 0x08) == 0) {
                        activity.view.clearRendered();
                        activity = ImageViewActivity.instance;
                        // When refinement is turned off, a zoom above 5.0 marks the view as
                        // loading; otherwise only pendingLeftFrame is set.
                        if(activity.view.zoom > 5.0f)
                            activity.view.loading = true;
                        else
                            activity.pendingLeftFrame = true;
                    } else {
                        activity.pendingLeftFrame = true;
                    }
                    // setZoomMax is given the whole new keepRatio value, not just the 0x08 bit.
                    ImageViewActivity.instance.view.setZoomMax(refine);
                }
            }
            MainActivity.keepRatio = refine;
        } else if (key.equals("dorvitra_imageopt_showinner")) {
            int showinner = ((Boolean) newValue) ? orig | 0x10 : orig & ~0x10;
            MainActivity.keepRatio = showinner;
        } else if (key.equals("dorvitra_imageopt_jpgrotation")) {
            int rotateImage = ((Boolean) newValue) ? orig | 0x40 : orig & ~0x40;
            // The same change test as above, applied to bit 0x40.
            boolean changed = ((MainActivity.keepRatio & 0x40) == 0) ^ ((rotateImage & 0x40) == 0);
            if(changed){
                // When rotation changes, every viewer instance that exists is flagged, whatever
                // callerClass says.
                MainActivity.busy = true;
                if(ImageViewActivity.instance != null)
                    ImageViewActivity.instance.view.loading = true;
                if(ImageRecycleViewActivity.instance != null)
                    ImageRecycleViewActivity.instance.needsReload = true;
                if(ImageRecycleViewHorizontal.currentInstance != null)
                    ImageRecycleViewHorizontal.currentInstance.helpMode = true;
            }
            MainActivity.keepRatio = rotateImage;
        }
        MainActivity.saveSettings((Context) this);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        int orientation = MainActivity.orientation;
        // setting value 4 stands for rotation by the full sensor
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        // Orientation and brightness are applied again on each resume, so values changed elsewhere
        // take effect on return.
        setRequestedOrientation(orientation);
        AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // A dialog or other window taking focus stops and drops the banner; it starts again when
        // focus comes back.
        if (hasFocus) {
            startAd();
        } else {
            if (adController != null) {
                adController.stop();
                adController = null;
            }
        }
    }
    /**
     * Any running controller is stopped before a new one is obtained, so only one runs at a time.
     * When adMode is not 1, the old controller is stopped but left in the field.
     */
    public void startAd() {
        if (adController != null)
            adController.stop();
        if (MainActivity.adMode == 1) {
            adController = AdBanner.obtainSized(adContainer, this);
            adController.hide();
        }
    }

}
