/*
 * Shows one help image, chosen by the caller through the "src" extra, full-window with a close
 * handler. onCreate loads the image, binds orientation to the viewer activity that the image
 * belongs to, and sets up full-screen mode. onResume reapplies brightness and immersive flags,
 * focus changes start or stop the ad banner, and running out of memory while loading closes the
 * activity.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import neo.maruglobal.R;

@SuppressLint("NewApi")
public class HelpActivity extends Activity {

    Bitmap bitmap;
    ViewGroup adBox;

    View decorView;
    AdBanner adBanner;
    /**
     * The drawable id from the "src" extra; it also selects which activity's orientation is
     * applied.
     */
    int image;
    /**
     * Turned off for help_main, so that image never gets the immersive navigation-bar hiding.
     */
    boolean immersive = true;

    public void closeHelp(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        AppUtils.applyNavBarColor(this);

        try {
            setContentView(R.layout.helpview);
            Bundle b = getIntent().getExtras();
            image = b.getInt("src");

            int width = b.getInt("w", 0);
            int height = b.getInt("h", 0);

            // With both "w" and "h" positive the image is decoded through BitmapFactory with
            // inScaled false, so no density scaling is applied. Otherwise the ImageView loads the
            // resource itself.
            if (width > 0 && height > 0) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.outHeight = height;
                opt.outWidth = width;
                opt.inScaled = false;
                bitmap = BitmapFactory.decodeResource(getResources(), image, opt);
                ((ImageView) findViewById(R.id.helpview)).setImageBitmap(bitmap);
            } else
                ((ImageView) findViewById(R.id.helpview)).setImageResource(image);
            if (image == R.drawable.help_main)
                immersive = false;
            // Each known help image maps to the instance of its viewer activity, and any other
            // image falls back to MainActivity.instance.
            ActivityBinder.applyOrientation(this, image == R.drawable.help_image ? ImageViewActivity.instance
                    : image == R.drawable.help_imagescroll ? ImageRecycleViewActivity.instance
                    : image == R.drawable.help_imagescroll_horizontal ? ImageRecycleViewHorizontal.currentInstance
                    : image == R.drawable.help_text ? TextViewActivity.instance
                    : image == R.drawable.help_textscroll ? TextRecycleViewActivity.instance : MainActivity.instance);
            decorView = getWindow().getDecorView();
            if (MainActivity.fullScreen > 0) {

                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (immersive && MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
                    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // hide the navigation bar again once it reappears
                            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            }
                        }
                    });
                }
            }

            adBox = (ViewGroup) findViewById(R.id.adbox);
            if (MainActivity.adMode == 1)
                adBox.setVisibility(View.VISIBLE);
        } catch (OutOfMemoryError e) {
            System.gc();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the bitmap reference before the gc request so the decoded image can be reclaimed.
        bitmap = null;
        if (adBanner != null) {
            adBanner.stop();
            adBanner = null;
        }
        System.gc();

    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
        // Only runs when immersive stayed true, matching the listener set in onCreate.
        if (immersive && MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
            startAd();
        else if (adBanner != null) {
            adBanner.stop();
            adBanner = null;
        }
    }

    /**
     * Stops any existing banner first. A sized banner for adBox is created only when adMode is 1,
     * the case in which onCreate made adBox visible.
     */
    public void startAd() {
        if (adBanner != null)
            adBanner.stop();
        if (MainActivity.adMode == 1) {
            adBanner = AdBanner.obtainSized(adBox, this);
            adBanner.hide();
        }
    }
}
