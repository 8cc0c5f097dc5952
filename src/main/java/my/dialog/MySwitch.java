/*
 * A SwitchPreference whose row title is enlarged to 18sp. Before Android 11, extra row containers
 * are hidden while the title, the switch and any text stay visible.
 */
package my.dialog;

import android.content.Context;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class MySwitch extends SwitchPreference {

    public MySwitch(Context context) {
        super(context);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Checks direct children only, not deeper descendants; one Switch or TextView among them is
     * enough to keep the group.
     */
    private boolean containsSwitchOrText(ViewGroup group) {
        for(int a=group.getChildCount()-1;a>=0;a--) {
            View child = group.getChildAt(a);
            if(child instanceof Switch)
                return true;
            else if(child instanceof TextView)
                return true;
        }
        return false;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        LinearLayout layout = (LinearLayout)super.onCreateView(parent);

        View title = layout.findViewById(android.R.id.title);
        TextView subTitle = (TextView)title;

        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        // From Android 11 on, no children are hidden and only the title size changes.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            for (int a = 0; a < layout.getChildCount(); a++) {
                View child = layout.getChildAt(a);
                if (title.getParent() == child)
                    continue;

                if (child instanceof Switch)
                    continue;

                // Only ViewGroup children can be hidden. Plain views are kept, as are groups
                // holding the title, a Switch or a TextView directly.
                if (child instanceof ViewGroup) {
                    if (containsSwitchOrText((ViewGroup) child))
                        continue;
                }
                else
                    continue;

                layout.getChildAt(a).setVisibility(View.GONE);
            }
        }

        return layout;
    }
}
