/*
 * An Android activity that receives a view or share intent, opens its content on a background
 * thread through ImageViewActivity.openIntent, then picks a viewer activity from the viewer mode
 * and starts it for a result. When the opened content is flagged unreadable, openUri works out a
 * file name from the content provider, the mime type or the first bytes, and CacheCopyRunnable
 * copies the stream into the app cache directory with progress before calling launchViewer again
 * with the cached file in a "file" extra. When the viewer returns OK without "closed",
 * onActivityResult relaunches from the saved intent; otherwise it cleans the cache and finishes.
 * The static openState carries the open result from the background step to the UI step.
 */
package my.dialog;

import android.view.WindowManager;
import android.content.Context;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.daimajia.numberprogressbar.NumberProgressBar;

import neo.maruglobal.R;

public class ImageViewLauncher extends Activity {
    /**
     * Assigned by the first runnable handed to AppUtils.runInBackground and read by the second; an
     * exception in openIntent leaves whatever value it held before.
     */
    static ImageViewActivity.OpenState openState;
    /**
     * Captured in onCreate; supplies the "width" extra and receives the immersive system UI flags.
     */
    View decorView;
    /**
     * Clone of the starting intent, so relaunch reuses it after a viewer returns; the cache-file
     * intent built by CacheCopyRunnable is passed straight to launchViewer and is not stored here.
     */
    Intent launchIntent;
    /**
     * Set once a viewer has returned OK, after which every launched viewer gets the "unlocked"
     * extra.
     */
    boolean fromResult;

    /**
     * The copier runs through AppUtils.executeAsync and takes over the input stream, closing it on
     * finish or cancel.
     */
    static void startCopy(final Activity activity, final NumberProgressBar numberProgressBar, final Button button, final TextView txt, final String fileName, final int size, final InputStream input) {
        AppUtils.executeAsync(new CacheCopyRunnable(size, input, numberProgressBar, activity, fileName, button, txt), activity);
    }

    /**
     * Returns true only when a copy was started; a null uri shows a toast and finishes the
     * activity, and IOExceptions from opening or reading the stream reach the caller.
     */
    static boolean openUri(Activity activity, NumberProgressBar pro, Button btn, TextView txt, Uri uri) throws IOException {
        if (uri == null) {
            Toast.makeText(activity, R.string.nofile, Toast.LENGTH_SHORT).show();
            activity.finish();
            return false;
        }
        ContentResolver contentResolver = activity.getContentResolver();
        Cursor cursor;
        String fileName;
        int size = 0;
        InputStream input;
        try {
            // Only the display name and size columns are asked for; without a size column, size
            // stays 0 and the copier falls back to the stream's available().
            cursor = contentResolver.query(uri, new String[]{"_display_name", "_size"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_display_name");
                if (index >= 0) {
                    fileName = cursor.getString(index);
                    int sizeIndex = cursor.getColumnIndex("_size");
                    if (sizeIndex >= 0) {
                        size = (int) cursor.getLong(sizeIndex);
                    }
                    input = contentResolver.openInputStream(uri);
                    startCopy(activity, pro, btn, txt, fileName, size, input);
                    return true;
                }
            }
            // no display name: derive a temporary file name from the mime type or the content
            String mime = contentResolver.getType(uri);
            if (mime != null) {
                fileName = null;
                if (mime.equals("application/pdf")) {
                    fileName = activity.getString(R.string.tempfile) + "-" + uri.getLastPathSegment() + ".pdf";
                } else if (mime.equals("text/plain")) {
                    fileName = activity.getString(R.string.tempfile) + "-" + uri.getLastPathSegment() + ".txt";
                } else if (mime.equals("application/zip")) {
                    fileName = activity.getString(R.string.tempfile) + "-" + uri.getLastPathSegment() + ".zip";
                } else if (mime.equals("application/x-rar-compressed")) {
                    fileName = activity.getString(R.string.tempfile) + "-" + uri.getLastPathSegment() + ".rar";
                } else if (mime.equals("application/x-7z-compressed")) {
                    fileName = activity.getString(R.string.tempfile) + "-" + uri.getLastPathSegment() + ".7z";
                } else if (AppUtils.isEpubMime(mime)) {
                    fileName = activity.getString(R.string.tempfile) + "-" + uri.getLastPathSegment() + ".epub";
                } else {
                    // Unknown mime types are sniffed from up to 16 leading bytes; read may return
                    // fewer or -1, and detectFormat gets that count, a null result meaning no copy
                    // is started.
                    input = contentResolver.openInputStream(uri);
                    byte[] bbb = new byte[16];
                    size = input.read(bbb);
                    input.close();
                    String fm = ImageViewActivity.detectFormat(bbb, size);
                    if (fm != null) {
                        fileName = activity.getString(R.string.tempfile) + "-" + uri.getLastPathSegment() + "." + fm;
                    }
                }
                if (fileName != null) {
                    input = contentResolver.openInputStream(uri);
                    // Size 0 makes the copier size its progress from available().
                    startCopy(activity, pro, btn, txt, fileName, 0, input);
                    return true;
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(activity, R.string.nofile, Toast.LENGTH_SHORT).show();
            activity.finish();
        }
        return false;
    }

    /**
     * Opens the intent off the UI thread, then either starts a copy, starts a viewer, or shows a
     * toast and finishes; forceLast only adds the "force-last" extra.
     */
    void launchViewer(final Intent intent, final boolean forceLast) {
        final TextView txt = (TextView) findViewById(R.id.txt);
        final Intent intent2 = intent;
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    openState = ImageViewActivity.openIntent(ImageViewLauncher.this, intent2, false, false);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ImageViewLauncher.this, R.string.cannotview, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // A null openState means nothing could be opened, handled by the nofile toast at
                // the end.
                if (openState != null) {
                    int size;
                    if (openState.unreadable) {
                        txt.setText(R.string.copying);
                        // Share intents carry the content in EXTRA_STREAM rather than in the data
                        // uri, so that is the fallback.
                        Uri uri = intent2.getData();
                        Bundle extras = intent2.getExtras();
                        if (uri == null && extras != null) {
                            uri = (Uri) extras.get("android.intent.extra.STREAM");
                        }
                        final NumberProgressBar pro = (NumberProgressBar) findViewById(R.id.pro);
                        final Button btn = (Button) findViewById(R.id.helpbtn);
                        pro.setVisibility(View.VISIBLE);
                        // Two-step cancel: the first tap changes the label to the closefile text,
                        // which CacheCopyRunnable checks after each read to stop and delete the
                        // partial file; a tap when the label already reads closefile finishes the
                        // activity.
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String act = getString(R.string.closefile);
                                if (act.equals(btn.getText().toString())) {
                                    finish();
                                } else {
                                    btn.setText(act);
                                }
                            }
                        });
                        btn.setVisibility(View.VISIBLE);
                        try {
                            // The boolean result is not used, and an IOException simply ends this
                            // callback with the progress views still shown.
                            openUri(ImageViewLauncher.this, pro, btn, txt, uri);
                            return;
                        } catch (IOException ignored) {
                            return;
                        }
                    }
                    size = openState.source.size();
                    Intent actIntent;
                    if (size != 0) {
                        // Only the low 8 bits of viewerMode choose the viewer: 1 or 255 give the
                        // vertical recycler, 2 the horizontal one, anything else
                        // ImageViewActivity; for example 0x102 masks to 2.
                        switch (MainActivity.viewerMode & 255) {
                            case 1:
                            case 255:
                                actIntent = new Intent(ImageViewLauncher.this, ImageRecycleViewActivity.class);
                                break;
                            case 2:
                                actIntent = new Intent(ImageViewLauncher.this, ImageRecycleViewHorizontal.class);
                                break;
                            default:
                                actIntent = new Intent(ImageViewLauncher.this, ImageViewActivity.class);
                                break;
                        }
                        actIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        actIntent.putExtra("fromlauncher", true);
                        actIntent.putExtra("fromMain", false);
                        actIntent.putExtra("width", decorView.getWidth());
                        if (forceLast) {
                            actIntent.putExtra("force-last", true);
                        }
                        if (fromResult) {
                            actIntent.putExtra("unlocked", true);
                        }
                        if (MainActivity.orientation == 0 || MainActivity.orientation == 8 || AppUtils.isDefaultOrientation(ImageViewLauncher.this)) {
                            actIntent.putExtra("landscape", true);
                        }
                        // Request code 0 is the only code onActivityResult treats as a viewer
                        // return.
                        startActivityForResult(actIntent, 0);
                        return;
                    }
                    Activity activity;
                    // The size variable is reused to hold a string resource id: a ready source
                    // with no entries shows noimage, otherwise nofile.
                    if (openState.source.isReady()) {
                        activity = ImageViewLauncher.this;
                        size = R.string.noimage;
                    } else {
                        activity = ImageViewLauncher.this;
                        size = R.string.nofile;
                    }
                    Toast.makeText(activity, size, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                ImageViewLauncher activity2 = ImageViewLauncher.this;
                Toast.makeText(activity2, R.string.nofile, Toast.LENGTH_SHORT).show();
                activity2.finish();
            }
        }, this);
    }

    /**
     * Starts from the cloned original intent, so a viewer return always reopens the content first
     * launched.
     */
    void relaunch(boolean withForce) {
        launchViewer(launchIntent, withForce);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            boolean withForce;
            // Relaunch only for request 0, a non-null intent, RESULT_OK and no true "closed"
            // extra; any other result or any exception falls through to cleanup.
            if (requestCode == 0 && intent != null && resultCode == RESULT_OK && !intent.getBooleanExtra("closed", false)) {
                fromResult = true;
                withForce = intent.getBooleanExtra("force-last", false);
                relaunch(withForce);
                return;
            }
        } catch (Exception ignored) {
        }
        // Clears the cached copies with no text view or dialog to report to, then closes the
        // launcher.
        ActivityBinder.cleanCache((Activity) this, (TextView) null, (Dialog) null);
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        MainActivity.setUsbPath(this);
        SharedPreferences sharedPreferences = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        MainActivity.initScreenSize(this);
        MainActivity.loadSettings(sharedPreferences);
        MainActivity.loadLastState(sharedPreferences, false, this);
        AppUtils.applyTheme(this, false);
        setContentView(R.layout.launcher);
        Resources resources = getResources();
        android.graphics.drawable.BitmapDrawable bitmapDrawable = new android.graphics.drawable.BitmapDrawable(resources, AppUtils.decodeRawBitmap(resources, R.drawable.pattern));
        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
        bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
        this.decorView = getWindow().getDecorView();
        if (MainActivity.fullScreen > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // SDK 19 and up is where SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists; fullScreen 2 selects
            // the immersive variant, while any positive value gets the fullscreen window flag.
            if (Build.VERSION.SDK_INT > 18 && MainActivity.fullScreen == 2) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int flags) {
                        // navigation bar came back: hide it again (immersive)
                        if ((flags & 2) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });
            }
        }
        // Cloned so later changes to the activity's intent do not alter what relaunch reopens.
        this.launchIntent = (Intent) getIntent().clone();
        // The first launch never forces the last position.
        relaunch(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whatever ImageDecoder holds open when the launcher goes away.
        ImageDecoder.closeAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Immersive flags are applied again on every resume, since the system can show the bars
        // while the activity is in the background.
        AppUtils.lockOrientation(this);
        if (Build.VERSION.SDK_INT > 18 && MainActivity.fullScreen == 2) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

/**
 * Copies one input stream into the cache directory on a worker thread; the cancel signal is the
 * shared button's label, not a flag.
 */
static final class CacheCopyRunnable implements Runnable {
    final int size;
    final InputStream input;
    final NumberProgressBar bar;
    final Activity activity;
    final String fileName;
    final Button button;
    final TextView view;

    CacheCopyRunnable(int size, InputStream input, NumberProgressBar numberProgressBar, Activity activity, String fileName, Button button, TextView view) {
        this.size = size;
        this.input = input;
        this.bar = numberProgressBar;
        this.activity = activity;
        this.fileName = fileName;
        this.button = button;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // A known size of 0 falls back to available() for the progress maximum.
            int size = this.size == 0 ? this.input.available() : Math.min(2147483647, this.size);
            // One updater object is reused for every chunk, with currentValue changed before each
            // post to the UI thread.
            DialogUtils.ProgressUpdater progress = new DialogUtils.ProgressUpdater();
            progress.progressBar = this.bar;
            progress.maxValue = size;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bar.setProgress(0);
                    bar.setMax(100);
                }
            });
            File cacheDir = this.activity.getCacheDir();
            // The name is joined to the cache directory, and any name whose canonical path falls
            // outside it (for example one containing "..") closes the stream and throws, which the
            // catch turns into the close label.
            File cache = new File(cacheDir + File.separator + this.fileName);
            if (!cache.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                this.input.close();
                throw new IOException("Invalid file name: " + this.fileName);
            }
            // Names with subdirectories get their parent directories created first.
            if (!cache.getParentFile().exists()) {
                cache.getParentFile().mkdirs();
            }
            FileOutputStream output = new FileOutputStream(cache);
            // Copies in 40960-byte chunks.
            byte[] buff = new byte[40960];
            String close = this.activity.getString(R.string.closefile);
            int currentSize = 0;
            while (true) {
                int read = this.input.read(buff);
                if (read <= 0) {
                    break;
                } else if (close.equals(this.button.getText().toString())) {
                    // the user cancelled the copy: drop the partial file
                    output.flush();
                    output.close();
                    cache.delete();
                    this.input.close();
                    return;
                } else {
                    output.write(buff, 0, read);
                    currentSize += read;
                    progress.currentValue = currentSize;
                    this.activity.runOnUiThread(progress);
                }
            }
            output.flush();
            output.close();
            this.input.close();
            // The cached copy is kept for the viewer and only marked for deletion when the process
            // exits.
            cache.deleteOnExit();
            final File finalF = cache;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bar.setVisibility(View.INVISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    view.setText(R.string.please);
                    // The finished file goes to whichever launcher started the copy:
                    // TextViewLauncher through openFile with the app preferences,
                    // ImageViewLauncher through launchViewer; any other activity gets only the
                    // "please" text.
                    if (activity instanceof TextViewLauncher) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.putExtra("file", finalF);
                                ((TextViewLauncher) activity).openFile(intent, activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
                            }
                        });
                    } else if (activity instanceof ImageViewLauncher) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.putExtra("file", finalF);
                                ((ImageViewLauncher) activity).launchViewer(intent, false);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Any failure, including a rejected name, sets the button label to closefile so the
            // next tap finishes the activity.
            this.activity.runOnUiThread(new CloseLabelRunnable(this));
        }
    }

/**
 * Posted to the UI thread because the button may only be changed there.
 */
static class CloseLabelRunnable implements Runnable {
    final CacheCopyRunnable copier;

    CloseLabelRunnable(CacheCopyRunnable copiver) {
        this.copier = copiver;
    }

    @Override
    public void run() {
        // This label is the same text the button listener compares against to decide between
        // relabelling and finishing.
        this.copier.button.setText(this.copier.activity.getString(R.string.closefile));
    }
}
}
}
