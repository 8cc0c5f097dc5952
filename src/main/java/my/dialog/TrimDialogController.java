/*
 * Runs a trimming job behind a dialog with a progress bar, two option check boxes and an action
 * label. The label's text is the only state. onActionClicked compares it with the pause, open-file
 * and close-file strings, and otherwise starts the worker on a new thread, handing it the progress
 * bar, the label and both boxes. The File that runTrim returns is kept for the open-file action,
 * and the main activity's visible page is refreshed on the UI thread. setWorker must be called
 * before the action is used. An ad banner is started on each focus gain and stopped on dismiss.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;

import neo.maruglobal.R;

public class TrimDialogController
{
	TrimWorker worker;
	Dialog dialog;
	View bottomBar;
	NumberProgressBar progressBar;
	TextView confirmText;
	CheckBox deleteCheckBox, addSpaceCheckBox;
	MainActivity activity;
	ViewGroup adBox;
	AdBanner adBanner;

	/**
	 * Holds the result of runTrim. It is written on the worker thread and read on the UI thread
	 * when the open-file action runs.
	 */
	File file = null;
	/**
	 * Sets activity.busy2 before posting, then opens the file on the UI thread with the fixed
	 * flags shown.
	 */
	private void openFile(final File file, final String name)
	{
		activity.busy2 = true;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.openFile(file, null, false, false);
			}
		});
	}

	public TrimDialogController(MainActivity activity, String title, CharSequence desc)
	{
		this.activity = activity;
		dialog = new TrimAlertDialog(title, desc);
	}

	/**
	 * Stops and drops the banner first, so a later startAd obtains a new one instead of reusing a
	 * stopped one.
	 */
	public void dismiss()
	{
		if (adBanner != null)
		{
			adBanner.stop();
			adBanner = null;
		}
		AppUtils.dismissSafely(dialog);
	}

	@SuppressLint("InlinedApi")
	class TrimAlertDialog extends AlertDialog
	{
		View dialogView;

		@SuppressLint("InlinedApi")
		public TrimAlertDialog(String title, CharSequence desc)
		{
			super(activity, 2);
			setCancelable(true);
			dialogView = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(dialogView);

			int color = AppUtils.getThemeTextColor();
			dialogView.findViewById(R.id.titleDivider).setBackgroundColor(color);
			TextView textView = (TextView)dialogView.findViewById(R.id.alertTitle);
			textView.setTextColor(color);
			ViewGroup viewGroup = (ViewGroup)dialogView.findViewById(R.id.customPanel);
			final View view = View.inflate(activity, R.layout.mytrimsentence, null);
			viewGroup.addView(view);

			progressBar = (NumberProgressBar)view.findViewById(R.id.pro);
			textView.setText(title);
			((TextView)view.findViewById(R.id.desc)).setText(desc);

			deleteCheckBox = (CheckBox)view.findViewById(R.id.delete);
			addSpaceCheckBox = (CheckBox)view.findViewById(R.id.addspace);
			// Below API 17 both check boxes get a 35 dp left padding, and their other paddings are
			// kept.
			if (Build.VERSION.SDK_INT < 17)
			{
				deleteCheckBox.setPadding(AppUtils.dpToPx(activity, 35), deleteCheckBox.getPaddingTop(),
					deleteCheckBox.getPaddingRight(), deleteCheckBox.getPaddingBottom());
				addSpaceCheckBox.setPadding(AppUtils.dpToPx(activity, 35), addSpaceCheckBox.getPaddingTop(),
					addSpaceCheckBox.getPaddingRight(), addSpaceCheckBox.getPaddingBottom());
			}
			bottomBar = view.findViewById(R.id.bg3);
			confirmText = (TextView)view.findViewById(R.id.yes);
			bottomBar.setBackgroundResource(AppUtils.getThemeDrawable());
			confirmText.setTextColor(AppUtils.getAccentColor());
			bottomBar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onActionClicked();
				}
			});

			View bottomBar2 = view.findViewById(R.id.bg5);
			// The second bar cannot bypass the stop confirmation. While the label reads pause it
			// goes through onActionClicked, and otherwise it just dismisses the dialog.
			bottomBar2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TextView textView2 = confirmText;
					if (textView2.getText().toString().equals(getContext().getString(R.string.pause)))
						onActionClicked();
					else
						TrimDialogController.this.dismiss();
				}
			});

			// isInMultiWindowMode exists only from API 24, hence the version test before calling
			// it. In that mode the title gets 50 dp and both bars get 40 dp.
			if (Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode())
			{
				int height = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams params = textView.getLayoutParams();
				params.height = AppUtils.dpToPx(activity, 50);
				textView.setLayoutParams(params);
				ViewGroup.LayoutParams params2 = bottomBar.getLayoutParams();
				params2.height = height;
				bottomBar.setLayoutParams(params2);
				ViewGroup.LayoutParams params5 = bottomBar2.getLayoutParams();
				params5.height = height;
				bottomBar2.setLayoutParams(params5);
			}

			// The ad box becomes visible only when adMode is 1 and either the API is above 19 or
			// the screen is not in landscape.
			if (MainActivity.adMode == 1 && (Build.VERSION.SDK_INT > 19 ||
					activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE))
			{
				adBox = (ViewGroup)view.findViewById(R.id.adbox);
				adBox.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			// Each focus gain replaces any held banner with a fresh one through startAd.
			if (hasFocus)
			{
				bottomBar.requestFocus();
				if (adBanner != null)
				{
					adBanner.stop();
					adBanner = null;
				}
				startAd();
			}
		}
	}

	public void setWorker(TrimWorker worker)
	{
		this.worker = worker;
	}

	/**
	 * Performs the trimming work that this dialog drives.
	 */
	public interface TrimWorker
	{
		File runTrim(NumberProgressBar progressBar, TextView buttonText, CheckBox addSpaceCheckBox, CheckBox deleteCheckBox);
		String getFileName();
		void stop();
	}

	public void onActionClicked()
	{
		String string = confirmText.getText().toString();

		if (string.equals(activity.getString(R.string.pause)))
		{
			// While trimming runs, the action asks for confirmation first. The getCurrentPath
			// override stops the worker, then refreshes the visible page, first saving the list
			// title for the current folder when page 0 is showing. getIndex is then called on the
			// new dialog.
			ShowAgainDialog dialog = new ShowAgainDialog(activity,
					activity.getString(R.string.confirmexecute),
					activity.getString(R.string.dostop))
			{
				@Override
				public void getUri()
				{
				}

				@Override
				public void getCurrentPath()
				{
					worker.stop();
					if (MainActivity.pager.getCurrentItem() == 0)
					{
						MainActivity.positions.put(MainActivity.currentDir, MainActivity.fileList.getTitle());
						MainActivity.fileList.openFile(null);
					}
					else if (MainActivity.pager.getCurrentItem() == 2)
						MainActivity.fileFragment.onDialogResult(false, null);
				}
			};
			dialog.getIndex();
		}
		else if (string.equals(activity.getString(R.string.openfile)))
		{
			dismiss();
			if (file != null)
				openFile(file, worker.getFileName());
		}
		else if (string.equals(activity.getString(R.string.closefile)))
			dismiss();
		else
		{
			// Start trimming in the background
			new Thread()
			{
				public void run()
				{
					file = worker.runTrim(progressBar, confirmText, addSpaceCheckBox, deleteCheckBox);
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (MainActivity.pager.getCurrentItem() == 0)
								MainActivity.fileList.openFile(null);
							else if (MainActivity.pager.getCurrentItem() == 2)
								MainActivity.fileFragment.onDialogResult(false, null);
						}
					});
				}
			}.start();
		}
	}

	/**
	 * The constructor does not show the dialog; display goes through ActivityBinder.resizeDialog
	 * here.
	 */
	public void show()
	{
		ActivityBinder.resizeDialog(dialog, activity);
	}

	/**
	 * Obtains a banner only when none is held, then calls hide on it. Nothing happens unless
	 * adMode is 1 and the constructor made the ad box visible.
	 */
	public void startAd()
	{
		if (MainActivity.adMode == 1 && adBox != null)
		{
			if (adBanner == null)
				adBanner = AdBanner.obtain(activity, adBox, true);
			adBanner.hide();
		}
	}
}
