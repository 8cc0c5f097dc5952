/*
 * Fixes AIntList's element type to Boolean; all behavior is inherited.
 */
package util.collection;

/**
 * Growable list of booleans indexed by int.
 */
public class AIntToBoolList extends AIntList<Boolean> {
	public AIntToBoolList(int capacity) {
		super(capacity);
	}
}
