/*
 * Object-array list: add doubles the array when it is full, get checks the index against size, and
 * clear either shrinks the array back to capacity or nulls the used slots.
 */
package util.collection;

import java.util.Arrays;

/**
 * Growable list indexed by int, the base of the typed lists.
 */
class AIntList<T> {
	private Object[] items;
	private int size;

	AIntList(int capacity) {
		// At least 1, so the doubling in add never stays stuck at 0.
		items = new Object[Math.max(capacity, 1)];
	}

	public void add(T value) {
		if (size == items.length)
			items = Arrays.copyOf(items, size * 2);
		items[size++] = value;
	}

	@SuppressWarnings("unchecked")
	public T get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		return (T) items[index];
	}

	public int size() {
		return size;
	}

	/**
	 * Empties the list and drops the held values; storage grown beyond capacity is given back.
	 */
	public void clear(int capacity) {
		if (items.length > capacity)
			items = new Object[Math.max(capacity, 1)];
		else
			Arrays.fill(items, 0, size, null);
		size = 0;
	}
}
