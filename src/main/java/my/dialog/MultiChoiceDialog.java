/*
 * Shows a list of labelled checkboxes inside a themed AlertDialog and writes each toggle straight
 * into the boolean array the caller passed in. The constructor builds ChoiceAlertDialog at once;
 * it inflates the layout, binds ItemAdapter rows, wires the confirm and cancel buttons, and makes
 * the outer object the list's row-click listener. On dismissal, onConfirm receives the same array
 * if the confirm button set the flag, otherwise onCancel runs; both are empty here. Each time the
 * window gains focus, the list height is capped and the ad banner is restarted.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import neo.maruglobal.R;

public class MultiChoiceDialog implements AdapterView.OnItemClickListener {
    private Activity activity;
    private ViewGroup adContainer;
    my.dialog.AdBanner adBanner;

    private String[] items;
    /**
     * Holds the caller's own array, not a copy, so toggles change it immediately and cancelling
     * does not restore earlier values; its length must cover every index of items.
     */
    private boolean[] checkedStates;
    private TextView titleView;
    private View confirmButton, cancelButton;
    private ListView listView;
    private Dialog dialog;
    /**
     * Set only by the confirm button and read by the dismiss listener to choose between onConfirm
     * and onCancel.
     */
    private boolean confirmed;

    public MultiChoiceDialog(Activity activity, String title, String[] items, boolean[] checkedStates) {
        this.activity = activity;
        this.items = items;
        this.checkedStates = checkedStates;
        // Building the dialog here is what assigns titleView, both buttons, listView and, in ad
        // mode, adContainer, so they are non-null once the constructor returns.
        dialog = new ChoiceAlertDialog(title);
    }

    public void onCancel() {
    }

    public void onConfirm(boolean[] checkedStates) {

    }

    public void show() {

        ActivityBinder.resizeDialog(dialog, activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Handles taps on the row area. setChecked does not fire the checkbox's click listener, so
        // the array entry is written explicitly; for example, tapping checked row 2 sets its box
        // and checkedStates[2] to false.
        ViewHolder holder = (ViewHolder) view.getTag();
        CheckBox checkBox = holder.checkBox;
        if (checkBox.isChecked()) {
            checkBox.setChecked(false);
            checkedStates[position] = false;
        } else {
            checkBox.setChecked(true);
            checkedStates[position] = true;
        }
    }

    public void startAd() {
        // Runs only in ad mode 1, the same condition under which the constructor assigned
        // adContainer. An existing banner is reused, otherwise one is obtained for the container,
        // and hide() is then called on it.
        if (MainActivity.adMode == 1) {
            if (adBanner == null) {
                adBanner = AdBanner.obtain(activity, adContainer, true);
            }
            adBanner.hide();
        }
    }

    public class ItemAdapter extends ArrayAdapter<String> {

        /**
         * Initialised after the ArrayAdapter constructor has run, so getContext already returns
         * the context passed to ItemAdapter.
         */
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ItemAdapter(Context context) {
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CheckBox checkBox;
            final TextView label;
            final int ri;
            if (convertView == null) {
                // isInMultiWindowMode exists only from API 24, so the SDK check must come first;
                // in that mode new rows use the compact layout.
                if (Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode()) {
                    ri = R.layout.myrow2_min;
                } else {
                    ri = R.layout.myrow2;
                }
                convertView = inflater.inflate(ri, null);
                checkBox = (CheckBox) convertView.findViewById(R.id.chk);
                label = (TextView) convertView.findViewById(R.id.lbl);
                convertView.setTag(new ViewHolder(label, checkBox));
            } else {
                // A recycled row reuses the ViewHolder tag stored when it was inflated, avoiding
                // repeated findViewById calls.
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                label = viewHolder.label;
                checkBox = viewHolder.checkBox;
            }

            // Only the second-lowest byte of showLast counts: 0x0134 masks to 0x0100 and gets the
            // _w selector, while 0x0234 gets the default one.
            if ((MainActivity.showLast & 0xff00) == 0x100) {
                convertView.setBackgroundResource(R.drawable.dialog_list_selector_w);
            } else {
                convertView.setBackgroundResource(R.drawable.dialog_list_selector);
            }
            label.setText(getItem(position));
            checkBox.setChecked(checkedStates[position]);
            final CheckBox clickedBox = checkBox;
            // Replaced on every bind because a recycled checkbox would otherwise keep the listener
            // of the position it last showed; this handles taps made directly on the box.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickedBox.isChecked()) {
                        checkedStates[position] = true;
                    } else {
                        checkedStates[position] = false;
                    }
                }
            });
            return convertView;
        }
    }

    static class ViewHolder {
        TextView label;
        CheckBox checkBox;

        ViewHolder(TextView label, CheckBox checkBox) {
            this.label = label;
            this.checkBox = checkBox;
        }

    }

    class ChoiceAlertDialog extends AlertDialog {
        View contentView;

        @SuppressLint("InlinedApi")
        public ChoiceAlertDialog(String title) {
            super(activity, THEME_HOLO_DARK);
            setCancelable(true);
            contentView = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(contentView);
            int themeColor = my.dialog.AppUtils.getThemeTextColor();
            contentView.findViewById(R.id.titleDivider).setBackgroundColor(themeColor);
            titleView = (TextView) contentView.findViewById(R.id.alertTitle);
            titleView.setTextColor(themeColor);
            ViewGroup customPanel = (ViewGroup) contentView.findViewById(R.id.customPanel);
            View customView = View.inflate(activity, R.layout.questionactivity8, null);
            customPanel.addView(customView);

            titleView.setText(title);
            confirmButton = customView.findViewById(R.id.bg3);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before dismissing so the dismiss listener already sees the confirmed
                    // state.
                    confirmed = true;
                    my.dialog.AppUtils.dismissSafely(dialog);
                }
            });
            confirmButton.setBackgroundResource(my.dialog.AppUtils.getThemeDrawable());

            cancelButton = customView.findViewById(R.id.bg5);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    my.dialog.AppUtils.dismissSafely(dialog);
                }
            });

            listView = (ListView) customView.findViewById(R.id.mylist);

            listView.setOnItemClickListener(MultiChoiceDialog.this);

            ItemAdapter adapter = new ItemAdapter(activity);
            listView.setAdapter(adapter);

            // adContainer is made visible and assigned only in ad mode 1; startAd and
            // onWindowFocusChanged read it only under the same check.
            if (my.dialog.MainActivity.adMode == 1) {
                adContainer = (ViewGroup) customView.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }
            // Since the dialog is cancelable, back presses and outside touches also end here with
            // confirmed false and so reach onCancel; the banner is stopped first in every case.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (adBanner != null) {
                        adBanner.stop();
                        adBanner = null;
                    }
                    if (confirmed) {
                        onConfirm(checkedStates);
                    } else {
                        onCancel();
                    }
                }
            });
            // In multi-window mode the title is fixed at 50dp and the cancel button at 40dp,
            // leaving more room for the list.
            if (Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode()) {
                int height_40dp = my.dialog.AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams params = titleView.getLayoutParams();
                params.height = my.dialog.AppUtils.dpToPx(activity, 50);
                titleView.setLayoutParams(params);
                params = cancelButton.getLayoutParams();
                params.height = height_40dp;
                cancelButton.setLayoutParams(params);

            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only when fullScreen is 2 above API 18: the window is made not focusable and its
            // decor copies the activity decor's system UI visibility flags.
            if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
                dialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                );
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                // keep the whole dialog within 80% of the screen height
                int screenHeight = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.8f);
                // Example: a 2000px display gives 1600; minus a 150px title and 120px cancel
                // button leaves 1330, or 1230 after a 100px ad container.
                int listHeight = screenHeight - titleView.getHeight() - cancelButton.getHeight();
                if (my.dialog.MainActivity.adMode == 1) {
                    listHeight -= adContainer.getHeight();
                }
                // The list is only ever shrunk to the limit, never enlarged, and keeps its current
                // measured width.
                if (listView.getHeight() > listHeight) {
                    listView.setLayoutParams(new LinearLayout.LayoutParams(listView.getWidth(), listHeight));
                }

                // Every focus gain discards the current banner so startAd obtains a fresh one.
                if (adBanner != null) {
                    adBanner.stop();
                    adBanner = null;
                }
                startAd();

            }
        }
    }
}
