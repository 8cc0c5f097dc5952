// Stand-in for antistatic.spinnerwheel.adapters.NumericWheelAdapter (android-spinnerwheel, not
// served): the numbers minValue..maxValue, each formatted with format when one is given.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}

	@Override
	protected CharSequence getItemText(int index) {
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
