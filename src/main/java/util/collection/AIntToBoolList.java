package util.collection;

import java.util.Arrays;

/**
 * Growable list of booleans indexed by int.
 */
public class AIntToBoolList {
	private boolean[] items;
	private int size;

	public AIntToBoolList(int capacity) {
		items = new boolean[Math.max(capacity, 1)];
	}

	public void add(boolean value) {
		if (size == items.length)
			items = Arrays.copyOf(items, size * 2);
		items[size++] = value;
	}

	public boolean get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		return items[index];
	}

	public int size() {
		return size;
	}

	/**
	 * Empties the list; storage grown beyond capacity is given back.
	 */
	public void clear(int capacity) {
		size = 0;
		if (items.length > capacity)
			items = new boolean[Math.max(capacity, 1)];
	}
}
