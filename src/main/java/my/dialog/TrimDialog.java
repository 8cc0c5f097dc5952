/*
 * Final confirmation for trimming missing files. getCurrentPath removes the bm-img- and bm-txt-
 * keys of every file in the TrimRunnable's items in a single editor and applies it. It then passes
 * the same items as trashed files to the listener's onFilesChangedWithPrefs with the edited
 * preferences and ends selection mode.
 */
package my.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

class TrimDialog extends ShowAgainDialog {
  final TrimRunnable runnable;
  TrimDialog(TrimRunnable runnable, Activity activity, CharSequence title, CharSequence message) {
    super(activity, title, message);
    this.runnable = runnable;
  }
  @Override
  public void getCurrentPath() {
    SharedPreferences prefs = runnable.activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = prefs.edit();
    for (Object o : runnable.items) {
      String f = ((File) o).getAbsolutePath();
      ed.remove("bm-img-" + f);
      ed.remove("bm-txt-" + f);
    }
    ed.apply();
    runnable.listener.onFilesChangedWithPrefs(runnable.items, null, prefs);
    runnable.activity.endActionMode();
    runnable.listener.onFilesChangedWithPrefs(runnable.items, null, prefs);
    runnable.activity.endActionMode();
  }
}
