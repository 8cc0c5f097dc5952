package util.collection;

import java.util.Arrays;

/**
 * Growable list of ints indexed by int.
 */
public class AIntToObjectList {
	private int[] items;
	private int size;

	public AIntToObjectList(int capacity) {
		items = new int[Math.max(capacity, 1)];
	}

	public void add(int value) {
		if (size == items.length)
			items = Arrays.copyOf(items, size * 2);
		items[size++] = value;
	}

	public int get(int index) {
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
			items = new int[Math.max(capacity, 1)];
	}
}
