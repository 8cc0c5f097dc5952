/*
 * Shows a themed single-choice list in an AlertDialog and reports how it closed through
 * overridable hooks. The constructor stores the activity and items, then builds the inner
 * ChoiceAlertDialog. That inner constructor fills the shared view fields (title, list, ok and
 * cancel views, checkbox, ad box) and picks one of three row adapters. A row tap stores the
 * position, dismisses the dialog and calls onItemSelected. On dismissal the listener stops the ad
 * and calls onConfirm when no position was stored. All three adapters draw rows listed in
 * selectedItems faded and struck through.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import neo.maruglobal.R;

public class ChoiceDialog implements AdapterView.OnItemClickListener {
    /**
     * Optional action run by the cancel view after it dismisses the dialog; null means nothing
     * runs. The back key does not run it.
     */
    Runnable onCancelAction;

    public ChoiceDialog(Activity activity, String title, String[] items, int highlightIndex) {
        this(activity, title, items, highlightIndex, null, false, false, null);
    }

    public ChoiceDialog(Activity activity, String title, String[] items, int highlightIndex,
                        String showAgain, boolean b, boolean twoLine) {
        this(activity, title, items, highlightIndex, showAgain, b, twoLine, null);
    }

    public ChoiceDialog(Activity activity, String title, String[] items, Bitmap[] bitmaps) {
        this(activity, title, items, -1, null, false, false, bitmaps);
    }

    /**
     * The public constructors all funnel here. A highlightIndex of -1 highlights no row, since
     * positions start at 0. A null bitmaps means no icon list.
     */
    private ChoiceDialog(Activity activity, String title, String[] items, int highlightIndex,
                         String showAgain, boolean b, boolean twoLine, Bitmap[] bitmaps) {
        // The activity and items must be stored before the inner dialog is built, because its
        // constructor uses both to create the window, inflate views and build the adapter.
        this.activity = activity;
        this.items = items;
        dialog = new ChoiceAlertDialog(title, highlightIndex, showAgain, twoLine, bitmaps);
        // The inner constructor assigns showAgainCheckBox only when showAgain is non-null, hence
        // the null check; b sets its initial checked state.
        if (showAgainCheckBox != null) {
            showAgainCheckBox.setChecked(b);
        }
        // A non-null showAgain makes the checkbox visible. Below API 17 it also gets 35dp of left
        // padding, with the other sides kept as they are.
        if (showAgain != null) {
            showAgainCheckBox.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT < 17) {
                showAgainCheckBox.setPadding(AppUtils.dpToPx(activity, 35),
                        showAgainCheckBox.getPaddingTop(), showAgainCheckBox.getPaddingRight(),
                        showAgainCheckBox.getPaddingBottom());
            }
        }
        // Runs after every view field is assigned, so overrides can use listView, okView and the
        // other fields.
        setupLayout();
        // In landscape with MainActivity.screenSize under 7, the cancel view is removed from the
        // layout, and showLink returns early under the same test.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                MainActivity.screenSize < 7) {
            cancelView.setVisibility(View.GONE);
        }
    }

    AdBanner ad;
    /**
     * Row positions that the adapters draw faded and struck through. contains(position) autoboxes
     * the int and compares by value, and the adapters read this list only when a row is bound.
     */
    ArrayList<Integer> selectedItems = new ArrayList<>();
    /**
     * Stays -1 until a row is tapped; the dismiss listener reads it to decide whether to call
     * onConfirm.
     */
    protected int selectedPosition = -1;
    protected ListView listView;
    private Activity activity;
    private String[] items;
    protected CheckBox showAgainCheckBox;
    private ChoiceAlertDialog dialog;
    private ViewGroup adBox;
    private TextView titleView;
    private View okView;
    private View cancelView;

    // Called when the dialog is dismissed without any item having been picked.
    public void onConfirm() {

    }

    // Hook for subclasses, run at the end of construction.
    protected void setupLayout() {
    }

    /**
     * Turns the ok view into a link button: a click dismisses the dialog, then opens link with an
     * ACTION_VIEW intent. The string is parsed with Uri.parse at click time, not up front.
     */
    public void showLink(final String link) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                MainActivity.screenSize < 7) {
            return;
        }
        // On API 24 and later in multi-window mode, the ok view is fixed at 40dp tall, matching
        // the cancel view's height set in the inner constructor.
        if ((Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode())) {
            int height = AppUtils.dpToPx(activity, 40);
            ViewGroup.LayoutParams lp = okView.getLayoutParams();
            lp.height = height;
            okView.setLayoutParams(lp);

        }
        okView.setVisibility(View.VISIBLE);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.dismissSafely(dialog);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // setFlags replaces any flags the intent already held with CLEAR_TOP and
                // NO_ANIMATION.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);

            }
        });
    }

    public void dismiss() {
        AppUtils.dismissSafely(dialog);
    }

    public void onItemSelected() {

    }

    public void show() {
        ActivityBinder.resizeDialog(dialog, activity);
    }

    /**
     * Stores the position before dismissing, so the dismiss listener sees a non-negative value and
     * skips onConfirm; onItemSelected can then read selectedPosition. Tapping row 2 leaves
     * selectedPosition at 2, and only onItemSelected runs.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        selectedPosition = i;
        AppUtils.dismissSafely(dialog);
        onItemSelected();

    }

    /**
     * Acts only in ad mode 1, where the inner constructor has already assigned adBox. An existing
     * banner is reused rather than obtained again, and hide is called either way.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (ad == null) {
                ad = AdBanner.obtain(activity, adBox, true);
            }
            ad.hide();
        }
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById. Image rows leave
     * subtitleText null, and two-line rows leave iconView null.
     */
    class ViewHolder {
        ViewHolder(TextView lbl, TextView lbl2, ImageView icon) {
            titleText = lbl;
            subtitleText = lbl2;
            iconView = icon;
        }

        TextView titleText;
        TextView subtitleText;
        ImageView iconView;
    }

    /**
     * Rows with a label and an icon. icons is indexed by row position, so it needs at least as
     * many entries as items.
     */
    public class ImageListAdapter extends ArrayAdapter<String> {
        LayoutInflater inflater;
        private int highlightIndex;
        Bitmap[] icons;

        public ImageListAdapter(Context context, String[] items,
                                int highlightIndex, Bitmap[] icons) {
            super(context, 0, items);
            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.highlightIndex = highlightIndex;
            this.icons = icons;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            TextView lbl;
            ImageView icon;
            if (view == null) {
                view = inflater.inflate(R.layout.drive_row2, null);
                lbl = (TextView) view.findViewById(R.id.label);
                icon = (ImageView) view.findViewById(R.id.icon);
                view.setTag(new ViewHolder(lbl, null, icon));
            } else {
                ViewHolder vh = (ViewHolder) view.getTag();
                lbl = vh.titleText;
                icon = vh.iconView;
            }
            // The highlighted row gets the theme drawable. Other rows get the _w selector when
            // bits 8 to 15 of MainActivity.showLast equal 1 (0x0103 & 0xff00 = 0x0100 = 256), and
            // the plain selector otherwise (0x0203 gives 512).
            view.setBackgroundResource(position != highlightIndex ? (MainActivity.showLast & 0xff00) == 256 ?
                            R.drawable.dialog_list_selector_w :
                            R.drawable.dialog_list_selector
                    : AppUtils.getThemeDrawable());
            lbl.setText(getItem(position));
            icon.setImageBitmap(icons[position]);
            // flag starts at 0, so unselected rows clear every paint flag, including a
            // strike-through left on a recycled row. Selected rows add strike-through to the
            // label's current flags.
            int flag = 0;
            if (selectedItems.contains(position)) {
                // 115 out of 255 is about 45%, matching the label's 0.45 alpha.
                icon.setImageAlpha(115);
                lbl.setAlpha(0.45f);
                flag = lbl.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;


            } else {
                icon.setImageAlpha(255);
                lbl.setAlpha(1.0f);

            }
            lbl.setPaintFlags(flag);


            return view;
        }
    }

    public class TwoLineListAdapter extends ArrayAdapter<String> {
        LayoutInflater inflater;
        private int highlightIndex;

        public TwoLineListAdapter(Context context, String[] items,
                                  int highlightIndex) {
            super(context, 0, items);
            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.highlightIndex = highlightIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            TextView lbl;
            TextView lbl2;
            if (view == null) {
                // The layout is chosen only when a row is inflated, so a recycled row keeps the
                // layout it was created with even if multi-window mode changes.
                if (Build.VERSION.SDK_INT > 23 &&
                        activity.isInMultiWindowMode()) {
                    view = inflater.inflate(R.layout.myrow3_min, null);

                } else {
                    view = inflater.inflate(R.layout.myrow3, null);

                }

                lbl = (TextView) view.findViewById(R.id.lbl);
                lbl2 = (TextView) view.findViewById(R.id.lbl2);
                view.setTag(new ViewHolder(lbl, lbl2, null));
            } else {
                ViewHolder vh = (ViewHolder) view.getTag();
                lbl = vh.titleText;
                lbl2 = vh.subtitleText;
            }
            view.setBackgroundResource(position != highlightIndex ? (MainActivity.showLast & 0xff00) == 256 ?
                            R.drawable.dialog_list_selector_w :
                            R.drawable.dialog_list_selector
                    : AppUtils.getThemeDrawable());
            String item = getItem(position);
            // Each item must contain a tab: the text before it fills the first line and the text
            // after it the second, so "Report<tab>Today" shows Report above Today. Without a tab,
            // data has one element and data[1] throws; text after a second tab is dropped.
            String[] data = item.split("\t");
            lbl.setText(data[0]);
            lbl2.setText(data[1]);
            if (selectedItems.contains(position)) {
                lbl.setAlpha(0.45f);
                lbl2.setAlpha(0.45f);
                lbl.setPaintFlags(lbl.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                lbl2.setPaintFlags(lbl2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            } else {
                lbl.setAlpha(1.0f);
                lbl2.setAlpha(1.0f);
                lbl.setPaintFlags(0);
                lbl2.setPaintFlags(0);

            }


            return view;
        }
    }

    public class TextListAdapter extends ArrayAdapter<String> {
        LayoutInflater inflater;
        private int highlightIndex;

        public TextListAdapter(Context context, String[] items,
                               int highlightIndex) {
            super(context, 0, items);
            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.highlightIndex = highlightIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;


            // Plain rows have no holder because the inflated layout's root is itself cast to
            // TextView below, so that root must be a TextView.
            if (view == null) {
                if (Build.VERSION.SDK_INT > 23 &&
                        activity.isInMultiWindowMode()) {
                    view = inflater.inflate(R.layout.myrow_min,
                            null);
                } else {
                    view = inflater.inflate(R.layout.myrow,
                            null);
                }

            }
            TextView text = (TextView) view;
            text.setBackgroundResource(position != highlightIndex ? (MainActivity.showLast & 0xff00) == 256 ?
                            R.drawable.dialog_list_selector_w :
                            R.drawable.dialog_list_selector
                    : AppUtils.getThemeDrawable());

            text.setText(getItem(position));
            int flag = 0;
            if (selectedItems.contains(position)) {
                text.setAlpha(0.45f);
                flag = text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;


            } else {
                text.setAlpha(1.0f);

            }
            text.setPaintFlags(flag);

            return view;
        }
    }

    class ChoiceAlertDialog extends AlertDialog {
        View contentView;

        @SuppressWarnings("deprecation")
        @SuppressLint({"InlinedApi", "NewApi"})
        public ChoiceAlertDialog(String title, int highlightIndex,
                                 String showAgain, boolean twoLine, Bitmap[] bitmaps) {
            // Uses the outer activity with the Holo dark theme. This constructor assigns the outer
            // fields titleView, okView, cancelView, showAgainCheckBox, listView and adBox, which
            // the rest of ChoiceDialog relies on.
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);
            contentView = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(contentView);

            int color = AppUtils.getThemeTextColor();
            contentView.findViewById(R.id.titleDivider).setBackgroundColor(color);
            titleView = (TextView) contentView.findViewById(R.id.alertTitle);
            titleView.setTextColor(color);
            ViewGroup group = (ViewGroup) contentView.findViewById(R.id.customPanel);
            // questionactivity5 supplies the list, ok and cancel views, checkbox and ad box, and
            // is added into the customPanel of mydialog_layout.
            final View v = View.inflate(activity, R.layout.questionactivity5,
                    null);
            group.addView(v);

            titleView.setText(title);
            okView = v.findViewById(R.id.bg3);
            cancelView = v.findViewById(R.id.bg5);
            // The cancel view dismisses the dialog, then runs onCancelAction. selectedPosition is
            // still -1, so the dismiss listener also calls onConfirm.
            cancelView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppUtils.dismissSafely(dialog);
                    if (onCancelAction != null) onCancelAction.run();

                }
            });
            if (showAgain != null) {
                showAgainCheckBox = (CheckBox) v
                        .findViewById(R.id.showagain);
                showAgainCheckBox.setText(showAgain);
            }
            listView = (ListView) v.findViewById(R.id.mylist);
            listView.setOnItemClickListener(ChoiceDialog.this);
            // twoLine takes precedence over bitmaps. Icons appear only below API 24 or outside
            // multi-window mode; otherwise the text adapter is used and bitmaps are ignored.
            if (twoLine) {
                listView.setAdapter(new TwoLineListAdapter(activity, items,
                        highlightIndex));
            } else if (bitmaps != null &&
                    (Build.VERSION.SDK_INT < 24 || !activity.isInMultiWindowMode())) {
                listView.setAdapter(new ImageListAdapter(activity, items,
                        highlightIndex, bitmaps));
            } else {
                listView.setAdapter(new TextListAdapter(activity, items,
                        highlightIndex));
            }
            // adBox is assigned only here, so every later use of it sits behind the same adMode ==
            // 1 test.
            if (MainActivity.adMode == 1) {
                adBox = (ViewGroup) v
                        .findViewById(R.id.adbox);
                adBox.setVisibility(View.VISIBLE);
            }
            // On dismissal the listener stops and drops the banner, so a later startAd obtains a
            // new one, then calls onConfirm if no row was picked.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (ad != null) {
                        ad.stop();
                        ad = null;
                    }
                    if (selectedPosition < 0) onConfirm();

                }
            });
            // On API 24 and later in multi-window mode, the title is set to 50dp tall and the
            // cancel view to 40dp.
            if ((Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode())) {
                int height = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams lp = titleView.getLayoutParams();
                lp.height = AppUtils.dpToPx(activity, 50);
                titleView.setLayoutParams(lp);
                lp = cancelView.getLayoutParams();
                lp.height = height;
                cancelView.setLayoutParams(lp);

            }
            // Shrinks the content whenever the dialog grows past 80% of the screen height.
            contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // If the display is 1000 px tall the limit is 800 px. Content measuring 950 px
                    // exceeds it by 150, so the inner panel, measured at 700 px, is set to 550 px.
                    // The new params are FrameLayout ones, so the panel's parent must accept them.
                    int originalHeight = view.getHeight();
                    int baseHeight = v.getHeight();
                    int defaultHeight = activity.getWindowManager().getDefaultDisplay()
                            .getHeight();
                    int height = defaultHeight * 8 / 10;
                    int difference = originalHeight - height;
                    if (difference > 0) {
                        v.setLayoutParams(new FrameLayout.LayoutParams
                                (ViewGroup.LayoutParams.MATCH_PARENT,
                                        baseHeight - difference));
                    }

                }
            });

        }

        @Override
        @SuppressLint("NewApi")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs when the dialog is first shown, by which time the outer dialog field refers to
            // this instance. With fullScreen 2 on API 19 and later, the window is made not
            // focusable and copies the activity's system UI visibility flags.
            if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().
                        getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back dismisses the dialog and consumes the key without running onCancelAction. No
            // row was picked, so the dismiss listener still calls onConfirm.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissSafely(dialog);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                // Caps the list so the title, cancel view, ad box and list fit in 80% of the
                // display height. A 2000 px display allows 1600 px; with a 150 px title, 120 px
                // cancel view and no ad, 1330 px remain, so a 1500 px list is cut to 1330 px at
                // its current width. The LinearLayout params need a LinearLayout parent.
                int defaultHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
                float portion = 0.8f;
                int height = (int) (defaultHeight * portion);
                int currentViewHeight = titleView.getHeight() + cancelView.getHeight();
                if (MainActivity.adMode == 1) currentViewHeight += adBox.getHeight();
                height -= currentViewHeight;
                if (listView.getHeight() > height) {
                    listView.setLayoutParams(new LinearLayout.LayoutParams(listView.getWidth(), height));
                }
                // Each time focus returns, any existing banner is stopped and a fresh one is
                // obtained through startAd.
                if (ad != null) {
                    ad.stop();
                    ad = null;
                }
                startAd();

            }
        }
    }
}
