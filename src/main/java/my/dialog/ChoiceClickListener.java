/*
 * A tap copies the chosen item into the adapter's target TextView, then dismisses the adapter's
 * dialog.
 */
package my.dialog;

import android.view.View;

class ChoiceClickListener implements View.OnClickListener {
    final ChoiceAdapter adapter;
    final int idx;

    ChoiceClickListener(ChoiceAdapter adapter, int position) {
        this.adapter = adapter;
        this.idx = position;
    }

    @Override public void onClick(View view) {
        adapter.target.setText(adapter.items[idx]);
        AppUtils.dismissSafely(adapter.dialog);
    }
}
