/*
 * Extends ListPreference into a multi-select list whose stored value is the selected entry values
 * joined with '|'. syncChecked rebuilds checkedItems from that string on setValue, on setEntries
 * and before the dialog is built. Checkbox clicks update checkedItems, and a positive close joins
 * the checked values back into a string and stores it. The preference row shows only its enlarged
 * title, and the dialog's negative button gives way to an info button that opens a help URL.
 */
package my.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import neo.maruglobal.R;

public class MultiSelectListPreference extends ListPreference {

    public interface OnChoiceChangedListener {
        void onItemChecked(int position, boolean checked);
    }

    public MultiSelectListPreference(Context context) {
        super(context);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        helpUrl = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "helpurl2");
    }

    /**
     * Puts '|' between items and none after the last. For example ("a","b") gives "a|b", and no
     * arguments give an empty string.
     */
    public static String join(CharSequence... charSequences) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < charSequences.length; i++) {
            builder.append(charSequences[i]);
            if (i < charSequences.length - 1) {
                builder.append("|");
            }
        }
        return builder.toString();
    }

    /**
     * Inverse of join. Null or empty yields an empty array, so an empty stored value means nothing
     * is checked; "a|b" yields ["a","b"].
     */
    public static String[] split(String charArray) {
        if (charArray == null || charArray.length() == 0) {
            return new String[0];
        }
        return charArray.split("\\|");
    }

    private OnChoiceChangedListener itemListener;

    private boolean[] checkedItems;

    /**
     * Sizes checkedItems to the entry values and marks each value found in the stored string. With
     * a null value every item stays unchecked.
     */
    private void syncChecked() {
        CharSequence[] choices = getEntryValues();
        checkedItems = new boolean[choices.length];
        String myValue = getValue();
        if (myValue != null) {
            Set<String> valList = new HashSet<String>(Arrays.asList(split(myValue)));
            for (int i = 0; i < choices.length; i++) {
                checkedItems[i] = valList.contains(choices[i]);
            }
        }
    }

    public void showPicker() {
        super.showDialog(null);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {

        LinearLayout layout = (LinearLayout)super.onCreateView(parent);

        // Enlarges the title to 18sp and hides every direct child of the row except the one
        // containing the title.
        View title = layout.findViewById(android.R.id.title);
        TextView subTitle = (TextView)title;
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        for(int a=0;a<layout.getChildCount(); a++)
            if(title.getParent() == layout.getChildAt(a))
                continue;
            else
                layout.getChildAt(a).setVisibility(View.GONE);

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Collects checked values in entry order, so the stored string follows the entries, not
        // the click order. The change listener can veto the change before setValue, which also
        // re-syncs checkedItems.
        if (positiveResult) {
            CharSequence[] choices = getEntryValues();
            List<CharSequence> list = new ArrayList<>();
            for (int i = 0; i < choices.length; i++) {
                boolean checked = checkedItems[i];
                if (checked) {
                    list.add(choices[i]);
                }
            }
            String arrayString = join(list.toArray(new CharSequence[list.size()]));
            if (callChangeListener(arrayString)) {
                setValue(arrayString);
            }
        }
    }

    String helpUrl;

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Super is not called, so the multi-choice items set below take the place of the inherited
        // single-choice list.
        builder.setNegativeButton(null, null);
        // Rebuilding from the stored value discards unconfirmed clicks left over from an earlier
        // dialog that was not confirmed.
        syncChecked();
        builder.setMultiChoiceItems(getEntries(),
                checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedItems[which] = isChecked;
                        if (itemListener != null)
                            itemListener.onItemChecked(which, isChecked);
                    }
                });

        builder.setNeutralButton(R.string.info, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                AppUtils.dismissSafely(dialog);

                // helpUrl is set only from the 'helpurl2' attribute in the two-argument
                // constructor. When it is null, the button just dismisses.
                if (helpUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getContext().startActivity(intent);
                }
            }
        });

        // In ad mode 1 with an Activity context, an ad layout becomes the dialog's custom view.
        if(MainActivity.adMode == 1) {
            Context context = getContext();
            if(context instanceof Activity) {
                Activity activity = (Activity) context;
                View adLayout = ActivityBinder.createAdLayout(activity);
                builder.setView(adLayout);
            }
        }
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        syncChecked();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        syncChecked();
    }
}
