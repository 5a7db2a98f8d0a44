/*
 * Keeps cached items in memory in items, index-aligned with the entries key list of CacheLayer,
 * and adds their sizes into size. Lookups that miss here fall back to CacheLayer or the parent
 * layer, and removeOldest takes the entry at firstIndex.
 */
package unnamed;

import java.util.Vector;

public class RecordCache extends CacheLayer {
	public Vector items = new Vector();
	public RecordCache(CacheManager manager, long maxSize) {
		super(manager, maxSize);
	}

	/**
	 * An earlier item with the same label is taken out first, so each label is stored once and its
	 * size is not counted twice. trimTo then gets the new item's size before the insert.
	 */
	public void store(Stamped item) {
		String label = item.getLabel();
		find(label);

		long itemSize = item.getDataSize();
		trimTo(itemSize);

		int i = entries.appendIndex(label);
		items.insertElementAt(item, i);
		size += itemSize;
	}

	/**
	 * Looks the item up without removing it.
	 */
	public Stamped getEntry(Stamped key) {
		String label = key.getLabel();
		int i = entries.findIndex(label);
		if (i >= 0) return (Stamped) items.elementAt(i);
		return super.getEntry(key);
	}

	public void clear() {
		items.removeAllElements();
		super.clear();
	}

	public Stamped removeOldest() {
		int i = entries.firstIndex();
		if (i < 0) return null;
		Stamped ret = (Stamped) items.elementAt(i);
		items.removeElementAt(i);
		entries.removeAt(i);
		size -= ret.getDataSize();
		return ret;
	}

	/**
	 * Removes and returns the item and deducts its size; misses go to CacheLayer.find.
	 */
	public Stamped find(String label) {
		int i = entries.findIndex(label);
		if (i < 0) return super.find(label);
		Stamped ret = (Stamped) items.elementAt(i);
		items.removeElementAt(i);
		size -= ret.getDataSize();
		entries.removeAt(i);
		return ret;
	}

	/**
	 * Keeps the item and moves both its key and the item to the end, marking it as most recently
	 * used; unknown labels are forwarded to the parent layer.
	 */
	public void remove(Stamped item) {
		String label = item.getLabel();
		int i = entries.findIndex(label);
		if (i < 0) {
			if (parent != null) parent.remove(item);
			return;
		}
		Object key = entries.elementAt(i);
		entries.removeAt(i);
		entries.appendIndex(key);

		// Update LRU
		Object obj = items.elementAt(i);
		items.removeElementAt(i);
		items.addElement(obj);
	}
}
