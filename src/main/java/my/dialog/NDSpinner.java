/*
 * A Spinner that reports a selection to its OnItemSelectedListener even when the chosen position
 * equals the current one, which Spinner alone does not report.
 */
package my.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class NDSpinner extends Spinner {
    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position) {

        // Compared before super.setSelection, since afterwards the positions always match. A
        // changed position is left to Spinner's own notification, so the listener fires once
        // either way.
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same) {
            // 스피너 항목을 다시 선택해도 리스너를 직접 동작시킨다.
            OnItemSelectedListener l = getOnItemSelectedListener();
            if (l != null)
                l.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            // 스피너 항목을 다시 선택해도 리스너를 직접 동작시킨다.

            OnItemSelectedListener l = getOnItemSelectedListener();
            if (l != null)
                l.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
