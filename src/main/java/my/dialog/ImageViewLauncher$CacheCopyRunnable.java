package my.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import my.dorvitra.ext.NumberProgressBar;

import neo.maruglobal.R;

/**
 * Copies a content stream into the cache directory, then opens the copy in the launching activity.
 * The button label doubles as the cancel flag.
 */
final class ImageViewLauncher$CacheCopyRunnable implements Runnable {
    final int size;
    final InputStream input;
    final NumberProgressBar bar;
    final Activity activity;
    final String fileName;
    final Button button;
    final TextView view;

    ImageViewLauncher$CacheCopyRunnable(int size, InputStream input, NumberProgressBar numberProgressBar, Activity activity, String fileName, Button button, TextView view) {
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
            // A size of 0 means unknown, so available() is used as the progress total.
            int size = this.size == 0 ? this.input.available() : Math.min(2147483647, this.size);
            ProgressUpdater progress = new ProgressUpdater();
            progress.progressBar = this.bar;
            progress.maxValue = size;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bar is reset to 0 of 100 before copying starts.
                    bar.setProgress(0);
                    bar.setMax(100);
                }
            });
            File cacheDir = this.activity.getCacheDir();
            File cache = new File(cacheDir + File.separator + this.fileName);
            // Rejects names resolving outside the cache directory, e.g. one containing "../"; the
            // input is closed first, and the catch sets the close label.
            if (!cache.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                this.input.close();
                throw new IOException("Invalid file name: " + this.fileName);
            }
            if (!cache.getParentFile().exists()) {
                cache.getParentFile().mkdirs();
            }
            FileOutputStream output = new FileOutputStream(cache);
            // Cancellation is checked once per 40960-byte chunk by comparing the button text with
            // the close label its click sets.
            byte[] buff = new byte[40960];
            String close = this.activity.getString(R.string.closefile);
            int currentSize = 0;
            while (true) {
                int read = this.input.read(buff);
                // read returns -1 at end of stream; 0 also ends the loop.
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
                    // One ProgressUpdater is reposted per chunk, so it may read a currentValue
                    // from a later chunk.
                    this.activity.runOnUiThread(progress);
                }
            }
            output.flush();
            output.close();
            this.input.close();
            // The copy is removed only when the VM exits normally.
            cache.deleteOnExit();
            final File finalF = cache;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bar.setVisibility(View.INVISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    view.setText(R.string.please);
                    // Only TextViewLauncher and ImageViewLauncher open the copy; other activities
                    // just show the please message.
                    if (activity instanceof TextViewLauncher) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.putExtra("file", finalF);
                                ((TextViewLauncher) activity).openFile(intent, activity.getSharedPreferences("guelga-pref", 0));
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
            // Any failure, including a rejected name, sets the close label so the next click
            // finishes.
            this.activity.runOnUiThread(new ImageViewLauncher$CacheCopyRunnable$CloseLabelRunnable(this));
        }
    }
}
