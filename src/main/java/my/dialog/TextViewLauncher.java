/*
 * Opens the document named by this activity's starting intent on a background task, then hands it
 * to a viewer activity or, for an unreadable result, starts a copy with a progress bar. onCreate
 * loads preferences and screen settings, applies full-screen options, keeps a clone of the intent
 * and calls openLastFile. The background step stores its result in the static loadResult, and the
 * second Runnable reads it, so it must run after the first one ends. When the viewer returns
 * RESULT_OK without the "closed" extra, the same cloned intent is opened again with "unlocked"
 * set; any other return clears the cache and finishes.
 */
package my.dialog;

import android.content.Context;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import com.daimajia.numberprogressbar.NumberProgressBar;

import neo.maruglobal.R;

public class TextViewLauncher extends Activity {
    /**
     * Static, so it is shared by every instance; written by the background Runnable in openFile
     * and read by the follow-up Runnable.
     */
    static TextViewActivity.OpenResult loadResult;
    View decorView;
    /**
     * Clone of the starting intent, reused by every reopen triggered from onActivityResult.
     */
    Intent launchIntent;
    /**
     * Set once a viewer returned RESULT_OK; every later launch then carries the "unlocked" extra.
     */
    boolean fromResult;

    void openFile(final Intent intent, final SharedPreferences reg) {
        final TextView view = (TextView) findViewById(R.id.txt);
        AppUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    // Passes the "tcolor" preference, with a fixed default when it is unset, and
                    // the "archive" extra, which defaults to false.
                    loadResult = TextViewActivity.openDocument(TextViewLauncher.this, intent, reg.getInt("tcolor", -0x222223), intent.getBooleanExtra("archive", false));
                } catch (Exception e) {
                    // This catch runs on the background thread, so the toast is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TextViewLauncher.this, R.string.cannotview, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                }
            }
        }, new Runnable() {
            public void run() {
                // && binds tighter than ||, so this rejects a missing result or a readable result
                // with no source; an unreadable result goes on even when its source is null.
                if (loadResult == null || !loadResult.unreadable && loadResult.source == null) {
                    Toast.makeText(TextViewLauncher.this, R.string.nofile, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent i;
                if (loadResult.unreadable) {
                    view.setText(R.string.copying);
                    // A share intent may carry the URI in EXTRA_STREAM instead of its data, so the
                    // extras are checked when getData() is null.
                    Uri u = intent.getData();
                    Bundle b = intent.getExtras();
                    if (u == null && b != null)
                        u = (Uri) b.get(Intent.EXTRA_STREAM);

                    final NumberProgressBar pbar = (NumberProgressBar) findViewById(R.id.pro);
                    final Button button = (Button) findViewById(R.id.helpbtn);
                    pbar.setVisibility(View.VISIBLE);
                    // Two-step close: the first tap changes the label to the closefile text, and a
                    // tap while the label already matches finishes the activity.
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String text = getString(R.string.closefile);
                            if (text.equals(button.getText().toString()))
                                finish();
                            else
                                button.setText(text);
                        }
                    });
                    button.setVisibility(View.VISIBLE);
                    try {
                        // An IOException is ignored, leaving the progress bar and button on
                        // screen.
                        ImageViewLauncher.openUri(TextViewLauncher.this, pbar, button, view, u);
                    } catch (IOException e) {
                    }
                    return;
                } else {
                    // Picks TextViewActivity unless bit 0x100000 of pagingMode is set, or API
                    // level is above 20 with file type 16 and bit 0x8000 of fileOpt2 set. Example:
                    // pagingMode bit clear on API 19 always gives TextViewActivity.
                    if ((MainActivity.pagingMode & 0x100000) == 0
                            && (Build.VERSION.SDK_INT<=20
                            || MainActivity.getFileType(loadResult.source.getName()) != 16
                            || (MainActivity.fileOpt2 & 0x8000) == 0))
                        i = new Intent(TextViewLauncher.this, TextViewActivity.class);
                    else
                        i = new Intent(TextViewLauncher.this, TextRecycleViewActivity.class);
                }
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.putExtra("fromlauncher", true);
                i.putExtra("width", decorView.getWidth());
                i.putExtra("fromMain", false);
                if (fromResult)
                    i.putExtra("unlocked", true);
                // Request code 0 is the only code onActivityResult treats as a reopen.
                startActivityForResult(i, 0);
            }
        }, this);
    }

    void openLastFile(SharedPreferences reg) {
        openFile(launchIntent, reg);
    }

    /**
     * Any exception is swallowed so that finish() below still runs on every path except the
     * reopen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 0 && data != null && resultCode == RESULT_OK && !data.getBooleanExtra("closed", false)) {
                fromResult = true;
                // Uses the same preference file as onCreate so the reopen reads the same settings.
                openLastFile(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
                return;
            }
            ActivityBinder.cleanCache(this, (TextView) null, (Dialog) null);
        } catch (Exception e) {
        }
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setUsbPath(this);
        SharedPreferences reg = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        MainActivity.initScreenSize(this);
        MainActivity.loadSettings(reg);
        MainActivity.loadLastState(reg, false, this);
        AppUtils.applyTheme(this, false);
        // Settings and last state are loaded above before the layout is set and before fullScreen
        // is read below.
        setContentView(R.layout.launcher);
        Resources res = getResources();
        BitmapDrawable bg = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, R.drawable.pattern));
        bg.setTileModeX(Shader.TileMode.REPEAT);
        bg.setTileModeY(Shader.TileMode.REPEAT);
        decorView = getWindow().getDecorView();
        // fullScreen 1 only hides the status bar; 2 on API 19 or higher also re-hides the
        // navigation bar whenever it reappears.
        if (MainActivity.fullScreen > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                });
            }
        }
        // Cloned so later reopens use the starting data even if the activity's current intent
        // changes.
        launchIntent = (Intent) getIntent().clone();
        openLastFile(reg);
    }

    /**
     * Locks orientation and re-applies the immersive flags on every resume, matching the listener
     * set in onCreate.
     */
    public void onResume() {
        super.onResume();
        AppUtils.lockOrientation(this);
        if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
