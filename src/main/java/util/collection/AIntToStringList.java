package util.collection;

import java.util.Arrays;

/**
 * Growable list of strings indexed by int.
 */
public class AIntToStringList {
	private String[] items;
	private int size;

	public AIntToStringList(int capacity) {
		items = new String[Math.max(capacity, 1)];
	}

	public void add(String value) {
		if (size == items.length)
			items = Arrays.copyOf(items, size * 2);
		items[size++] = value;
	}

	public String get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		return items[index];
	}

	public int size() {
		return size;
	}

	/**
	 * Empties the list and drops the held strings; storage grown beyond capacity is given back.
	 */
	public void clear(int capacity) {
		if (items.length > capacity)
			items = new String[Math.max(capacity, 1)];
		else
			Arrays.fill(items, 0, size, null);
		size = 0;
	}
}
