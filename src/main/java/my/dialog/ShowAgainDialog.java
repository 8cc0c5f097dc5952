/*
 * Builds a dark-themed AlertDialog from an outer frame layout with a question layout inserted into
 * it, and turns every way of closing it into one call of an overridable hook. The click handlers
 * only set yesClicked or noClicked and then dismiss. The single dismiss listener reads yesClicked
 * to pick the hook, so the flag must be set before dismissal starts. Key and focus handling live
 * in an anonymous AlertDialog subclass, which reads the outer fields blockVolumeKeys, focusNo and
 * noArea.
 */
package my.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import neo.maruglobal.R;

/**
 * The question dialog with a yes button, an optional second button and an optional checkbox
 * ("don't show again" unless setContent gives it another text).
 * The yes button calls getPosition, which by default closes the dialog as confirmed. On dismiss,
 * a confirmed dialog calls the positive hook getCurrentPath, any other close the closed hook getUri;
 * noClicked tells the second button from Back.
 */
public class ShowAgainDialog {
	protected boolean noClicked;
	/**
	 * Set only by getPosition. A subclass that overrides getPosition without calling it sends even
	 * a yes click to getUri.
	 */
	private boolean yesClicked;
	/**
	 * Set by markDestructive and read on every window focus gain, so calling markDestructive after
	 * construction still takes effect the next time the window gets focus.
	 */
	private boolean focusNo;
	private final boolean blockVolumeKeys;
	Activity activity;
	Dialog dialog;
	TextView yesButton;
	TextView messageView;
	private TextView noButton;
	private View yesArea;
	private View noArea;
	private CheckBox showAgainBox;

	public ShowAgainDialog(Activity activity, CharSequence title, CharSequence message) {
		this(activity, title, message, null, false, true, false, null, false);
	}

	public ShowAgainDialog(Activity activity, CharSequence title, CharSequence message, CharSequence yesText) {
		this(activity, title, message, yesText, false, true, false, null, false);
	}

	public ShowAgainDialog(Activity activity, CharSequence title, CharSequence message, CharSequence yesText, CharSequence noText) {
		this(activity, title, message, yesText, false, true, false, noText, false);
	}

	public ShowAgainDialog(Activity activity, CharSequence title, CharSequence message, boolean hasNo, boolean blockVolumeKeys) {
		this(activity, title, message, null, false, hasNo, false, null, blockVolumeKeys);
	}

	public ShowAgainDialog(Activity activity, CharSequence title, CharSequence message, CharSequence yesText, boolean hasNo, boolean blockVolumeKeys) {
		this(activity, title, message, yesText, false, hasNo, false, null, blockVolumeKeys);
	}

	/**
	 * yesText and noText null give the ook and cnl labels; cancelOutside lets a touch outside close
	 * the dialog; blockVolumeKeys swallows the volume keys while it shows.
	 */
	public ShowAgainDialog(Activity activity, CharSequence title, CharSequence message, CharSequence yesText, boolean cancelOutside,
						   boolean hasNo, boolean showCheckbox, CharSequence noText, boolean blockVolumeKeys) {
		this.activity = activity;
		this.blockVolumeKeys = blockVolumeKeys;
		// An anonymous subclass lets the dialog itself swallow keys and choose the focused area;
		// it reaches the outer instance through ShowAgainDialog.this.
		AlertDialog d = new AlertDialog(activity, AlertDialog.THEME_HOLO_DARK) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Both key down and key up are consumed, so neither half of a volume press reaches
				// the default handling while the flag is on.
				if (ShowAgainDialog.this.blockVolumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
					return true;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back closes through dismissSafely with yesClicked still false, so it ends in
					// getUri like the second area does; noClicked stays false, which tells the two
					// apart.
					AppUtils.dismissSafely(this);
					return true;
				}
				return super.onKeyDown(keyCode, event);
			}

			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				if (ShowAgainDialog.this.blockVolumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
					return true;
				return super.onKeyUp(keyCode, event);
			}

			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				// The second area gets focus only when markDestructive was called and the area is
				// visible; with hasNo false the yes area gets it instead.
				if (hasFocus) (focusNo && noArea.getVisibility() == View.VISIBLE ? noArea : yesArea).requestFocus();
			}
		};
		dialog = d;
		d.setCancelable(true);
		// A touch outside closes the dialog only when cancelOutside is true, and that close also
		// goes through the dismiss listener to getUri.
		d.setCanceledOnTouchOutside(cancelOutside);
		View contentView = View.inflate(activity, R.layout.mydialog_layout, null);
		d.setView(contentView);
		int themeColor = AppUtils.getThemeTextColor();
		// The title divider and the title text both take the theme text colour from AppUtils.
		contentView.findViewById(R.id.titleDivider).setBackgroundColor(themeColor);
		TextView titleView = contentView.findViewById(R.id.alertTitle);
		titleView.setTextColor(themeColor);
		// A null title hides the title view instead of leaving an empty row.
		if (title != null) titleView.setText(title);
		else titleView.setVisibility(View.GONE);
		// The question layout is added into the frame's customPanel, and all later findViewById
		// calls search this inner view.
		View view = View.inflate(activity, R.layout.questionactivity9, null);
		((android.view.ViewGroup) contentView.findViewById(R.id.customPanel)).addView(view);

		messageView = view.findViewById(R.id.desc);
		messageView.setText(message);
		// LinkMovementMethod makes links inside a Spanned message clickable.
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		showAgainBox = view.findViewById(R.id.showagain);
		showAgainBox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);

		yesArea = view.findViewById(R.id.bg3);
		noArea = view.findViewById(R.id.bg4);
		// The bg5 area of the question layout is always hidden here.
		view.findViewById(R.id.bg5).setVisibility(View.GONE);
		yesButton = view.findViewById(R.id.yes);
		noButton = view.findViewById(R.id.no);
		yesButton.setText(yesText != null ? yesText : activity.getString(R.string.ook));
		noButton.setText(noText != null ? noText : activity.getString(R.string.cnl));
		yesButton.setTextColor(AppUtils.getAccentColor());
		noButton.setTextColor(AppUtils.getAccentColor());
		yesArea.setBackgroundResource(AppUtils.getThemeDrawable());
		noArea.setBackgroundResource(AppUtils.getThemeDrawable());
		// The second area is labelled and wired even when hidden, so showNeutralButton only has to
		// change its visibility.
		noArea.setVisibility(hasNo ? View.VISIBLE : View.GONE);
		yesArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routed through getPosition so a subclass can replace what the yes area does.
				getPosition();
			}
		});
		noArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before dismissing so that getUri, run from the dismiss listener, can already
				// read it.
				noClicked = true;
				AppUtils.dismissSafely(dialog);
			}
		});
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface di) {
				// Runs for every dismissal, so exactly one hook is called per close, chosen only
				// by yesClicked.
				if (yesClicked) {
					getCurrentPath();
				} else {
					getUri();
				}
			}
		});
	}

	/** Positive hook: runs after the dialog closed through the yes button. */
	public void getCurrentPath() {
	}

	/** Closed hook: runs after any other close (second button, Back, listEntries). */
	public void getUri() {
	}

	/** The yes button; closes the dialog as confirmed unless overridden. */
	public void getPosition() {
		yesClicked = true;
		// yesClicked is set first because the dismissal runs the listener that reads it.
		AppUtils.dismissSafely(dialog);
	}

	/** Closes the dialog without confirming. */
	public void listEntries() {
		// yesClicked is left untouched, so unless getPosition ran before, this close ends in
		// getUri.
		AppUtils.dismissSafely(dialog);
	}

	public void getIndex() {
		// Hands the dialog and its activity to ActivityBinder.resizeDialog; confirmLargeCopy calls
		// this as the last step after building the dialog.
		ActivityBinder.resizeDialog(dialog, activity);
	}

	/** Puts the first focus on the second button, for questions where yes is the risky answer. */
	public void markDestructive() {
		focusNo = true;
		// Also replaces the second area's theme drawable background, set in the constructor, with
		// the theme icon drawable.
		noArea.setBackgroundResource(AppUtils.getThemeIconDrawable());
	}

	public void showNeutralButton() {
		// Shows the second area with the label chosen in the constructor; its click handler is
		// already set.
		noArea.setVisibility(View.VISIBLE);
	}

	/** True while the checkbox is not ticked. */
	public boolean isChecked() {
		return !showAgainBox.isChecked();
	}

	/** Shows the checkbox with this text and tick. */
	public void setContent(String text, boolean checked) {
		showAgainBox.setText(text);
		showAgainBox.setChecked(checked);
		// Shows the box even when the constructor hid it with showCheckbox false.
		showAgainBox.setVisibility(View.VISIBLE);
	}

	public void setShowAgainVisible(boolean visible) {
		showAgainBox.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The yes label in the given colour when on, grey while off. */
	public void setHighlight(boolean on, int color) {
		// Only the text colour changes; the yes area keeps its click handler while grey.
		yesButton.setTextColor(on ? color : Color.GRAY);
	}
}
