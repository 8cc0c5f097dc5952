/*
 * Asks the user how to close a viewed file through a three-button dialog, then routes the answer
 * into overridable hooks. Each button sets one flag and dismisses; the dismiss listener reads the
 * flags, calls onDeleteConfirmed, onPositiveChosen or onCloseRequested, then stops the ad banner.
 * onPositiveChosen branches on MainActivity.showDelete: 1 leads to a delete confirmation, first
 * asking for write access on removable storage where needed, and 2 leads to onRewindRequested. The
 * static showCloseOptions lets the user change showDelete and then closes the calling viewer.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;

import neo.maruglobal.R;

public class FileDeleteHelper {
	/**
	 * Set by the button listeners and read once in the dismiss listener, where delete wins over OK
	 * and OK wins over cancel; a dismissal with none of them set counts as a plain close.
	 */
	private boolean deleteClicked;
	private boolean okClicked, cancelClicked;
	File file;
	ViewGroup adContainer;
	private View deleteButton;
	Activity activity;
	private boolean blockVolumeKeys;

	public FileDeleteHelper(Activity ctx, File file, boolean blockVolumeKeys) {
		activity = ctx;
		this.blockVolumeKeys = blockVolumeKeys;
		this.file = file;
		// A null title and message make the dialog use the fileclose title and the layout's own
		// text.
		dialog = new FileCloseDialog(null, null);
	}

	/**
	 * Declared after the constructor but assigned in it; FileCloseDialog.onCreate reads it to
	 * reach its own window.
	 */
	private Dialog dialog;
	AdBanner ad;

	/**
	 * These hooks are empty here; the dismiss listener and the delete dialogs call them, so a
	 * subclass overrides them to act on the choice.
	 */
	public void onDeleteConfirmed() {
	}

	public void onCloseRequested(boolean cancelClicked) {
	}

	public void onCancelled() {
	}

	public void onPositiveChosen() {
		if (MainActivity.showDelete == 1) {
			// The confirm label follows the keyboard setting: keyboard 1 gives ook2, and keyboard
			// 0 gives ook.
			int label = MainActivity.keyboard > 0 ? R.string.ook2 : R.string.ook;
			if (DriveChooser.sdCardDirs != null && DriveChooser.sdCardDirs.size() > 0) {
				// write access to external storage may have to be requested first
				if (Build.VERSION.SDK_INT > 22 && PathUtils.requestWritableAccess(file, activity,new DeleteCallback(this,label)) > 1) {
					// When requestWritableAccess returns more than 1, the flow stops here and any
					// further step comes from the DeleteCallback passed to it; any other result,
					// or no known SD card dirs, falls through to the confirmation.
					return;
				}
			}
			showDeleteConfirm(label);
		} else if (MainActivity.showDelete == 2) {
			// Any showDelete value other than 1 or 2 leaves onPositiveChosen doing nothing.
			onRewindRequested();
		} 
	}

	
	public void onRewindRequested() {
	}

	/**
	 * The confirmation's getUri calls onDeleteConfirmed and its getCurrentPath calls onCancelled;
	 * it is marked destructive before getIndex is called on it.
	 */
	void showDeleteConfirm(int stringId) {
		ShowAgainDialog dialog = new ShowAgainDialog(activity, activity.getString(R.string.deletefile3),
				AppUtils.formatParagraphs(activity.getString(R.string.delete) + "\n\n" + file.getName()),
				activity.getString(stringId), false, true, false, null, false) {
			@Override
			public void getUri() {
				onDeleteConfirmed();
			}

			@Override
			public void getCurrentPath() {
				onCancelled();
			}
		};
		dialog.markDestructive();
		dialog.getIndex();
	}

	/**
	 * The list position and showDelete differ by 2: position p is shown as current when showDelete
	 * is p − 2, and picking p stores p − 2, so picking 3 sets showDelete to 1.
	 */
	public static void showCloseOptions(Activity activity, boolean warnUser) {
		String[] value = activity.getResources().getStringArray(R.array.closebutton);
		ChoiceDialog dialog = new ChoiceDialog(activity, activity.getString(R.string.showdelete), value,
				MainActivity.showDelete + 2) {
			@Override
			public void onItemSelected() {
				MainActivity.showDelete = selectedPosition - 2;
				// Choosing 1 with warnUser set first shows the nodeletebutton notice, and either
				// of its callbacks closes the viewer; otherwise the viewer closes at once.
				if (MainActivity.showDelete == 1 && warnUser) {
					new ShowAgainDialog(activity, activity.getString(R.string.info),
							activity.getString(R.string.nodeletebutton), false, false) {
						@Override
						public void getUri() {
							if (activity instanceof ImageViewActivity) {
								((ImageViewActivity) activity).view.confirmClose(false, null);
							} else if (activity instanceof TextViewActivity) {
								((TextViewActivity) activity).textView.onEndReached(false);
							} else if (activity instanceof ImageRecycleViewActivity) {
								((ImageRecycleViewActivity) activity).requestClose(false, null);
							} 
						}

						@Override
						public void getCurrentPath() {
							if (activity instanceof ImageViewActivity) {
								((ImageViewActivity) activity).view.confirmClose(false, null);
							} else if (activity instanceof TextViewActivity) {
								((TextViewActivity) activity).textView.onEndReached(false);
							} else if (activity instanceof ImageRecycleViewActivity) {
								((ImageRecycleViewActivity) activity).requestClose(false, null);
							} 
						}
					}.getIndex();
				} else {
					if (activity instanceof ImageViewActivity) {
						((ImageViewActivity) activity).view.confirmClose(false, null);
					} else if (activity instanceof TextViewActivity) {
						((TextViewActivity) activity).textView.onEndReached(false);
					} else if (activity instanceof ImageRecycleViewActivity) {
						((ImageRecycleViewActivity) activity).requestClose(false, null);
					} 
				}
			}

			@Override
			public void onConfirm() {
				if (activity instanceof ImageViewActivity) {
					((ImageViewActivity) activity).view.confirmClose(false, null);
				} else if (activity instanceof TextViewActivity) {
					((TextViewActivity) activity).textView.onEndReached(false);
				} else if (activity instanceof ImageRecycleViewActivity) {
					((ImageRecycleViewActivity) activity).requestClose(false, null);
				}
			}
		};
		dialog.show();
	}

	
	/**
	 * Builds the close dialog from mydialog_layout with questionactivity3 in its custom panel, and
	 * wires the three buttons to the outer flags.
	 */
	class FileCloseDialog extends AlertDialog {
		View contentView;

		@SuppressLint("InlinedApi")
		public FileCloseDialog(String title, String msg) {
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);

			contentView = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(contentView);
			int color = AppUtils.getThemeTextColor();
			contentView.findViewById(R.id.titleDivider).setBackgroundColor(color);

			TextView titleView = ((TextView) contentView.findViewById(R.id.alertTitle));
			titleView.setTextColor(color);
			ViewGroup fl = (ViewGroup) contentView.findViewById(R.id.customPanel);
			final View view = View.inflate(activity, R.layout.questionactivity3, null);
			fl.addView(view);
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setText(R.string.fileclose);
			}
			TextView txtMain = ((TextView) view.findViewById(R.id.detail1));
			txtMain.setFocusable(false);
			TextView detail3 = ((TextView) view.findViewById(R.id.detail3));
			View replaceButton = view.findViewById(R.id.bg4);
			TextView replaceTxt = ((TextView) view.findViewById(R.id.detail4));
			TextView cancelTxt = ((TextView) view.findViewById(R.id.detail5));
			View cancelButton = view.findViewById(R.id.bg5);
			deleteButton = view.findViewById(R.id.bg3);
			if (msg != null) {
				txtMain.setText(msg);
			}
			cancelButton.setBackgroundResource(AppUtils.getThemeIconDrawable());
			if (MainActivity.keyboard > 0) {
				detail3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				replaceTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				// The length test reads the layout's original cancel text, since setup2 is applied
				// only afterwards.
				if (cancelTxt.getText().length() > 3)
					cancelTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				else
					cancelTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				detail3.setText(R.string.closefile2);
				// A showDelete of 2 labels the OK button as rewind; in this branch any other value
				// gives yes_delete2.
				replaceTxt.setText(MainActivity.showDelete == 2 ? R.string.yes_rewind2 : R.string.yes_delete2);
				cancelTxt.setText(R.string.setup2);
			} else {
				if (MainActivity.showDelete == 2) {
					replaceTxt.setText(R.string.yes_rewind);
				}
				if (cancelTxt.getText().length() > 3)
					cancelTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			replaceButton.setBackgroundResource(AppUtils.getThemeDrawable());
			replaceTxt.setTextColor(AppUtils.getAccentColor());
			replaceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					okClicked = true;
					AppUtils.dismissSafely(FileCloseDialog.this);
				}
			});
			deleteButton.setBackgroundResource(AppUtils.getThemeDrawable());
			detail3.setTextColor(AppUtils.getAccentColor());
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteClicked = true;
					AppUtils.dismissSafely(FileCloseDialog.this);
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelClicked = true;
					AppUtils.dismissSafely(FileCloseDialog.this);
				}
			});
			// Runs for every way the dialog closes, so exactly one hook fires per dismissal.
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (deleteClicked) {
						onDeleteConfirmed();
					} else if (okClicked) {
						onPositiveChosen();
					} else {
						onCloseRequested(cancelClicked);
					}
					if (ad != null) {
						ad.stop();
						ad = null;
					}
				}
			});
			// Displays narrower than 500 px get smaller sizes in sp; this runs after the keyboard
			// branch, so it overrides the sizes set there.
			if (activity.getWindowManager().getDefaultDisplay().getWidth() < 500) {
				txtMain.setTextSize(16);
				detail3.setTextSize(16);
				replaceTxt.setTextSize(16);
				cancelTxt = ((TextView) view.findViewById(R.id.detail5));
				cancelTxt.setTextSize(12);
			}
			if (MainActivity.adMode == 1) {
				adContainer = (ViewGroup) view.findViewById(R.id.adbox);
				adContainer.setVisibility(View.VISIBLE);
				}
			// From API 24 in multi-window mode, the title is held at 50 dp and all three buttons
			// at 40 dp.
			if (Build.VERSION.SDK_INT > 23&&activity.isInMultiWindowMode()) {
			int bh=AppUtils.dpToPx(activity,40);
			ViewGroup.LayoutParams lp= titleView.getLayoutParams();
			lp.height=AppUtils.dpToPx(activity,50);
			titleView.setLayoutParams(lp);
			lp= deleteButton.getLayoutParams();lp.height=bh;deleteButton.setLayoutParams(lp);
			lp=replaceButton.getLayoutParams();lp.height=bh;replaceButton.setLayoutParams(lp);
			lp=cancelButton.getLayoutParams();lp.height=bh;cancelButton.setLayoutParams(lp);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// With fullScreen 2 on API 19 and up, the window is made non-focusable and copies the
			// activity's system UI flags, so the dialog shows the same bar state.
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView()
						.setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The volume keys are swallowed on both down and up. Back dismisses with no flag set,
			// so onCloseRequested(false) runs.
			if (blockVolumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
				return true;
			} else {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					AppUtils.dismissSafely(this);
					return true;
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (blockVolumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
				return true;
			}
			return super.onKeyUp(keyCode, event);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Each focus gain moves focus to the delete button and swaps any running banner for a
			// new one.
			if (hasFocus) {
				deleteButton.requestFocus();
				if (ad != null) {
					ad.stop();
					ad = null;
				}
				startAd();
			}
		}
	}

	public void resizeDialog() {
		ActivityBinder.resizeDialog(dialog, activity);
	}

	public void startAd() {
		if (MainActivity.adMode == 1) {
			if (ad == null)
				ad = AdBanner.obtain(activity, adContainer, true);
			ad.hide();
		}
	}
}
