// Stand-in for antistatic.spinnerwheel.adapters.ArrayWheelAdapter in the app's variant
// (android-spinnerwheel, not served), which takes a number range and labels: every number
// minValue..maxValue once per label, e.g. 1L, 1R, 2L, 2R for the pages of spreads.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

public class ArrayWheelAdapter extends AbstractWheelTextAdapter {
	private final int minValue;
	private final int maxValue;
	private final String[] labels;

	public ArrayWheelAdapter(Context context, int minValue, int maxValue, String[] labels) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.labels = labels;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1) * labels.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return (minValue + index / labels.length) + labels[index % labels.length];
	}
}
