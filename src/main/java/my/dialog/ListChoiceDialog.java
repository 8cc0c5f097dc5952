/*
 * Shows a list of strings in a themed AlertDialog and reports which row the user taps, next to a
 * check box and three radio buttons that read and write option bits in MainActivity.fileOpt and
 * save them with MainActivity.saveSettings. The constructor builds an OptionDialog first, because
 * that inner dialog's constructor finds and assigns the shared view fields (check box, radio
 * buttons, option panel, dismiss area, FAQ button, list, ad box) that the rest of the constructor
 * then sets up. Callers then call show(). Tapping a row sets selectedIndex and dismisses, and the
 * dismiss listener turns any other dismissal into onItemChosen or onCancel, the two hooks a
 * subclass overrides.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import neo.maruglobal.R;

public class ListChoiceDialog implements AdapterView.OnItemClickListener {
	String title;
	private Activity activity;
	private Dialog dialog;
	/**
	 * Stays -1 until a row is tapped; the dismiss listener treats a negative value as "no row
	 * chosen".
	 */
	protected int selectedIndex = -1;
	private String[] items;
	private ViewGroup adContainer;
	AdBanner adBanner;
	int defaultIndex;
	/**
	 * Set by any radio listener on check or uncheck; makes a dismissal without a tapped row count
	 * as choosing defaultIndex.
	 */
	boolean optionChanged;

	protected CheckBox showAgainCheck;
	protected View optionsView, faqButton;
	private View dismissArea;
	/**
	 * Read once here, so a later rotation does not change which layout rules apply.
	 */
	boolean landscape;
	protected RadioButton first, second, third;

	public ListChoiceDialog(Activity act, String title, String[] items, int defaultIndex, boolean showagain) {
		this.activity = act;
		this.title = title;
		this.items = items;
		this.defaultIndex = defaultIndex;
		landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Must run before any line below, since OptionDialog's constructor assigns showAgainCheck,
		// optionsView, dismissArea, the radio buttons and faqButton.
		dialog = new OptionDialog(defaultIndex);

		// Called before the check box listener is attached at 91, so the initial state neither
		// changes fileOpt nor saves settings.
		showAgainCheck.setChecked(showagain);
		if (showagain) {
			optionsView.setVisibility(View.VISIBLE);
			dismissArea.setVisibility(View.GONE);
			// On small landscape screens with a low vertical dpi the FAQ button is hidden while
			// the options panel shows, presumably for room.
			if (MainActivity.screenSize < 7 && landscape && act.getResources().getDisplayMetrics().ydpi < 300) {
				faqButton.setVisibility(View.GONE);
			}
		} else {
			if (MainActivity.screenSize < 7 && landscape) dismissArea.setVisibility(View.GONE);
		}

		if (MainActivity.screenSize < 7) {
			// On small screens, labels longer than five characters are squeezed horizontally to
			// 80% width.
			if (first.getText().length() > 5) first.setTextScaleX(0.8f);
			if (second.getText().length() > 5) second.setTextScaleX(0.8f);
			if (third.getText().length() > 5) third.setTextScaleX(0.8f);
		}

		// Below API 17 the left padding of the check box and radio buttons is forced to 35dp.
		if (Build.VERSION.SDK_INT < 17) {
			showAgainCheck.setPadding(AppUtils.dpToPx(act, 35), showAgainCheck.getPaddingTop(), showAgainCheck.getPaddingRight(), showAgainCheck.getPaddingBottom());
			first.setPadding(AppUtils.dpToPx(act, 35), first.getPaddingTop(), first.getPaddingRight(), first.getPaddingBottom());
			second.setPadding(AppUtils.dpToPx(act, 35), second.getPaddingTop(), second.getPaddingRight(), second.getPaddingBottom());
			third.setPadding(AppUtils.dpToPx(act, 35), third.getPaddingTop(), third.getPaddingRight(), third.getPaddingBottom());
		}

		faqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/faq/list-choice"));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				activity.startActivity(i);
			}
		});

		// Checking shows the options panel and sets bit 0x200 in fileOpt; unchecking hides the
		// panel, clears the bit and restores the FAQ button; both save settings.
		showAgainCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton check, boolean ischecked) {
				if (ischecked) {
					// The radio listeners are attached by now, so if this checks a button that was
					// unchecked, its listener also sets optionChanged and saves.
					syncRadioButtons();
					optionsView.setVisibility(View.VISIBLE);
					dismissArea.setVisibility(View.GONE);
					MainActivity.fileOpt |= 0x200;
					if (MainActivity.screenSize < 7 && landscape && activity.getResources().getDisplayMetrics().ydpi < 300) {
						faqButton.setVisibility(View.GONE);
					}
				} else {
					optionsView.setVisibility(View.GONE);
					// Mirrors the constructor: the dismiss area stays hidden on small landscape
					// screens.
					if (MainActivity.screenSize >= 7 || !landscape) dismissArea.setVisibility(View.VISIBLE);
					MainActivity.fileOpt &= ~0x200;
					faqButton.setVisibility(View.VISIBLE);
				}
				MainActivity.saveSettings(activity);
			}
		});

		// Runs before the radio listeners below are attached, so restoring the saved choice does
		// not set optionChanged.
		syncRadioButtons();

		// Each of the three listeners clears the other two bits among 0x400, 0x800 and 0x1000
		// before setting its own, so these listeners leave at most one of them set.
		first.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				optionChanged = true;
				if (checked) {
					MainActivity.fileOpt &= ~0x800;
					MainActivity.fileOpt &= ~0x1000;
					MainActivity.fileOpt |= 0x400;
					MainActivity.saveSettings(activity);
				}
			}
		});

		second.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				optionChanged = true;
				if (checked) {
					MainActivity.fileOpt &= ~0x400;
					MainActivity.fileOpt &= ~0x1000;
					MainActivity.fileOpt |= 0x800;
					MainActivity.saveSettings(activity);
				}
			}
		});

		third.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				optionChanged = true;
				if (checked) {
					MainActivity.fileOpt &= ~0x400;
					MainActivity.fileOpt &= ~0x800;
					MainActivity.fileOpt |= 0x1000;
					MainActivity.saveSettings(activity);
				}
			}
		});
	}

	/**
	 * Caps the dialog width at 560dp: a 1600px-wide display at density 2 is 800dp, so the width
	 * becomes 1120px; at 360dp or less it stays MATCH_PARENT. Height always wraps content.
	 */
	public static WindowManager.LayoutParams createDialogParams(Activity act, Dialog d) {
    	int width = act.getWindowManager().getDefaultDisplay().getWidth();
    	float density = (act.getResources().getDisplayMetrics().density);
    	float dpWidth = width / density;

    	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    	lp.copyFrom(d.getWindow().getAttributes());
    	lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    	if (dpWidth > 560) lp.width = (int)(560 * density);
    	else lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    	return lp;
	}

	// Checks the radio button that matches the option bits stored in fileOpt.
	private void syncRadioButtons() {
		RadioButton rb;
		// Tests bits in the order 0x400, 0x800, 0x1000, so the first set bit wins; with none set,
		// no button is checked.
		if ((MainActivity.fileOpt&0x400) != 0) rb = first;
		else if ((MainActivity.fileOpt&0x800) != 0) rb = second;
		else if ((MainActivity.fileOpt&0x1000) != 0) rb = third;
		else return;
		rb.setChecked(true);
	}

	public void show() {
		// Skips showing once the activity is finishing.
		if (activity.isFinishing()) return;
		WindowManager.LayoutParams lp = null;
		// Only large screens or landscape get the width cap and transparent background; small
		// portrait screens keep the default window size.
		if (MainActivity.screenSize >= 7 || landscape) lp = createDialogParams(activity, dialog);
		try {
			// In this mode onCreate marks the window non-focusable and copies the activity's
			// system UI flags; clearing the flag right after show lets the dialog take focus and
			// key input again.
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				dialog.show();
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
			else dialog.show();
			// Applied after show, once the window exists with its final attributes; any exception
			// from showing is swallowed.
			if (lp != null) {
				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		} catch (Throwable t) {
		}
	}

	public void onCancel() {}
	public void onItemChosen() {}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedIndex = position;
		AppUtils.dismissSafely(dialog);
		onItemChosen();
	}

	/**
	 * Only runs when adMode is 1, the same case in which OptionDialog assigns adContainer.
	 */
	public void startAd() {
		if (MainActivity.adMode != 1) return;
		if (adBanner == null) adBanner = AdBanner.obtain(activity, adContainer, true);
		adBanner.hide();
	}

	/**
	 * Its own selectedIndex shadows the outer field and holds the index passed in at creation
	 * (defaultIndex), so the highlight does not follow later taps.
	 */
	public class OptionAdapter extends ArrayAdapter<String> {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private int selectedIndex;

		public OptionAdapter(Context context, String[] objects, int selectedIndex) {
			super(context, 0, objects);
			this.selectedIndex = selectedIndex;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses convertView when given; otherwise inflates the compact row layout in
				// multi-window mode (API 24 and above).
				convertView = Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode() ?
					inflater.inflate(R.layout.myrow_min, null) : inflater.inflate(R.layout.myrow, null);
			}
			TextView tv = (TextView)convertView;
			// The high byte of showLast picks the row background: for showLast 0x0105, 0x0105 &
			// 0xff00 is 0x0100 = 256, selecting the _w drawable.
			if (position == selectedIndex) tv.setBackgroundResource(AppUtils.getListSelectorDrawable());
			else if ((MainActivity.showLast & 0xff00) == 256) tv.setBackgroundResource(R.drawable.dialog_list_selector_w);
			else tv.setBackgroundResource(R.drawable.dialog_list_selector);
			tv.setText(getItem(position));

			return convertView;
		}
	}

	private ListView listView;
	private TextView titleView;

	class OptionDialog extends AlertDialog {
		View contentView;

		@SuppressLint({ "InlinedApi", "NewApi" })
		public OptionDialog(int defaultIndex) {
			// Calls setCancelable(true) so touches outside or cancel can dismiss; every dismissal
			// goes through the dismiss listener set below.
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			contentView = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(contentView);

			int clr = AppUtils.getThemeTextColor();
			contentView.findViewById(R.id.titleDivider).setBackgroundColor(clr);
			titleView = (TextView)contentView.findViewById(R.id.alertTitle);
			titleView.setTextColor(clr);
			ViewGroup customPanel = (ViewGroup) contentView.findViewById(R.id.customPanel);
			boolean mw = Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode();
			// Small landscape screens outside multi-window mode get the _w variant of the content
			// layout.
			View myView = MainActivity.screenSize < 7 && landscape && !mw ?
				View.inflate(activity, R.layout.questionactivity10_w, null) : View.inflate(activity, R.layout.questionactivity10, null);
			customPanel.addView(myView);
			titleView.setText(title);
			dismissArea = myView.findViewById(R.id.bg5);
			dismissArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { AppUtils.dismissSafely(dialog); }
			});
			showAgainCheck = (CheckBox)myView.findViewById(R.id.showagain);
			optionsView = myView.findViewById(R.id.options);
			first = (RadioButton)optionsView.findViewById(R.id.option1);
			second = (RadioButton)optionsView.findViewById(R.id.option2);
			third = (RadioButton)optionsView.findViewById(R.id.option3);
			faqButton = myView.findViewById(R.id.faq);
			if ((MainActivity.showLast&0xff00) == 256)
				((ImageButton)faqButton).setImageResource(R.drawable.faqx_r);
			listView = (ListView)myView.findViewById(R.id.mylist);
			listView.setOnItemClickListener(ListChoiceDialog.this);
			listView.setAdapter(new OptionAdapter(activity, items, defaultIndex));

			// In multi-window mode the title is fixed at 50dp and the dismiss area, options panel
			// and check row at 40dp each.
			if (mw) {
				int dpis = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams vlp = titleView.getLayoutParams();
				vlp.height = AppUtils.dpToPx(activity, 50);
				titleView.setLayoutParams(vlp);
				vlp = dismissArea.getLayoutParams();
				vlp.height = dpis;
				dismissArea.setLayoutParams(vlp);
				vlp = optionsView.getLayoutParams();
				vlp.height = dpis;
				optionsView.setLayoutParams(vlp);
				View chk = myView.findViewById(R.id.chk);
				vlp = chk.getLayoutParams();
				vlp.height = dpis;
				chk.setLayoutParams(vlp);
			}

			if (MainActivity.adMode == 1) {
				adContainer = (ViewGroup) myView.findViewById(R.id.adbox);
				adContainer.setVisibility(View.VISIBLE);
			}

			// Stops and releases any banner, then, if no row was tapped, reports defaultIndex as
			// chosen when a radio option changed, or cancellation otherwise.
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (adBanner != null) {
						adBanner.stop();
						adBanner = null;
					}
					if (selectedIndex < 0) {
						if (optionChanged) {
							selectedIndex = ListChoiceDialog.this.defaultIndex;
							onItemChosen();
						} else onCancel();
					}
				}
			});
		}

		@SuppressLint("NewApi")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);        
			// Keeps the dialog from taking focus during creation so its decor view can copy the
			// activity's system UI visibility; show() clears the flag afterwards.
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
			switch (keyCode) {
			// Back is consumed here and dismisses, so it ends in the dismiss listener like any
			// other close.
			case KeyEvent.KEYCODE_BACK:
				AppUtils.dismissSafely(dialog);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Each time focus returns, any existing banner is stopped and discarded before startAd
			// obtains a new one.
			if (hasFocus) {
				if (adBanner != null) {
					adBanner.stop();
					adBanner = null;
				}
				startAd();
			}
		}
	}
}
