/*
 * Feeds the option strings of showChoiceDialog's drop-down list. Each row is a TextView sized to
 * the target's width, and its click listener carries the adapter and the row position. The adapter
 * also holds the target and the dialog, so a tap can write the chosen text back and close the
 * list.
 */
package my.dialog;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import neo.maruglobal.R;

final class ChoiceAdapter extends BaseAdapter {
    final String[] items;
    final LayoutInflater inflater;
    final TextView target;
    final Dialog dialog;

    ChoiceAdapter(String[] items, LayoutInflater inflater, TextView target, Dialog dialog) {
        this.items = items;
        this.inflater = inflater;
        this.target = target;
        this.dialog = dialog;
    }

    @Override public int getCount() {
        return items.length;
    }

    @Override public Object getItem(int position) {
        return items[position];
    }

    @Override public long getItemId(int position) {
        return 0;
    }

    /**
     * A recycled row keeps its size and gets new text and a new listener, so it never acts on a
     * stale position. Only newly inflated rows are sized to target's current width.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if(convertView == null) {
            view = (TextView) inflater.inflate(R.layout.myrow5, null);
            view.setLayoutParams(new AbsListView.LayoutParams(target.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            view = (TextView) convertView;
        }

        view.setText(items[position]);
        view.setOnClickListener(new ChoiceClickListener(this, position));

        return view;
    }
}
