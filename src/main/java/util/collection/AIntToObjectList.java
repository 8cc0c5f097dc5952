/*
 * Fixes AIntList's element type to Integer; all behavior is inherited.
 */
package util.collection;

/**
 * Growable list of ints indexed by int.
 */
public class AIntToObjectList extends AIntList<Integer> {
	public AIntToObjectList(int capacity) {
		super(capacity);
	}
}
