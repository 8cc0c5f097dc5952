// Stand-in for antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter (android-spinnerwheel,
// not served): items shown as text, in an item layout when one is set.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	protected final Context context;
	private int itemResourceId;
	private int itemTextResourceId;
	private int textSize = 24;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	protected abstract CharSequence getItemText(int index);

	/** Layout each item is inflated from; 0 uses a plain TextView. */
	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	/** Id of the TextView inside the item layout; 0 when the layout itself is the TextView. */
	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/** Text size in sp. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount())
			return null;
		View view = convertView;
		if (view == null) {
			if (itemResourceId != 0) {
				view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
			} else {
				TextView tv = new TextView(context);
				tv.setGravity(Gravity.CENTER);
				view = tv;
			}
		}
		TextView text = (TextView) (itemTextResourceId != 0 ? view.findViewById(itemTextResourceId) : view);
		if (text != null) {
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			text.setText(getItemText(index));
		}
		return view;
	}
}
