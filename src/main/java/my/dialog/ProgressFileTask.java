/*
 * Contract for a task that yields a File while driving the given progress bar, label and cancel
 * box, plus stop().
 */
package my.dialog;

import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;

public interface ProgressFileTask {
	public File prepareFile(NumberProgressBar progressBar, TextView progressText, CheckBox progressCancel);
	public void stop();
}
