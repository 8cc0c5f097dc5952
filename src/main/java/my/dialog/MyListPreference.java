/*
 * A ListPreference whose row shows only an enlarged title and whose dialog keeps the standard
 * single-choice list with repurposed buttons. The negative button opens a help URL and the neutral
 * button cancels. When MainActivity.adMode is 1 and the context is an Activity, an ad layout is
 * set as the dialog's custom view.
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

import neo.maruglobal.R;

public class MyListPreference extends ListPreference {

    public MyListPreference(Context context) {
        // With no attributes, helpUrl stays null, so the info button only dismisses.
        super(context, null);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        helpUrl = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "helpurl");
    }

    public void showPicker() {
        super.showDialog(null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        // Enlarges the title to 18sp and hides every other direct child of the row, keeping only
        // the title's container.
        LinearLayout layout = (LinearLayout)super.onCreateView(parent);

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

    String helpUrl;

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Calling super first adds the inherited single-choice list. The buttons set afterwards
        // replace any already set in the same slot.
        super.onPrepareDialogBuilder(builder);

        // The negative slot carries the info label here, so a plain cancel goes to the neutral
        // button.
        builder.setNegativeButton(R.string.info, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                AppUtils.dismissSafely(dialog);

                if (helpUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getContext().startActivity(intent);
                }
            }
        });

        builder.setNeutralButton(R.string.cnl, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                AppUtils.dismissSafely(dialog);
            }
        });

        if(MainActivity.adMode == 1) {
            Context context = getContext();
            if(context instanceof Activity) {
                Activity activity = (Activity) context;
                View adLayout = ActivityBinder.createAdLayout(activity);
                builder.setView(adLayout);
            }
        }
    }
}
