/*
 * Extends Vector with index helpers: appendIndex adds at the end and returns the new last index,
 * and firstIndex gives 0, or -1 when empty.
 */
package unnamed;

import java.util.Vector;

/**
 * A Vector with helpers that return element indices.
 */
public class ElementList extends Vector {

	public int findIndex(final Object o) {
		return indexOf(o);
	}

	public int appendIndex(final Object o) {
		addElement(o);
		return size() - 1;
	}

	public void removeAt(final int i) {
		removeElementAt(i);
	}
	
	public int firstIndex() {
		if (size() > 0) {
			return 0;
		} else {
			return -1;
		}
	}
}
