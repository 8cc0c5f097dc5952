/*
 * Fixes AIntList's element type to String; all behavior is inherited.
 */
package util.collection;

/**
 * Growable list of strings indexed by int.
 */
public class AIntToStringList extends AIntList<String> {
	public AIntToStringList(int capacity) {
		super(capacity);
	}
}
