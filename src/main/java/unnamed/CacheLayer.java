package unnamed;

/**
 * One level in a chain of caches. Entries evicted here move to parent, and lookups the layer can't
 * answer are passed to it.
 */
public abstract class CacheLayer
{
	public CacheLayer parent;
	public CacheManager owner;
	public long capacity, size;
	public ElementList entries;

	public CacheLayer(CacheManager owner, long capacity)
	{
		this.capacity = capacity;
		this.owner = owner;
		entries = new ElementList();
		size = 0L;
	}
	
	// Store an entry in the cache. Leave to descendants
	public abstract void store(Stamped r);
	
	// Get an entry from the parent layer
	public Stamped getEntry(Stamped r)
	{
		if (parent != null)
			return parent.getEntry(r);
		return null;
	}

	// Return whether this layer contains a given entry
	public boolean contains(Stamped r)
	{
		int index = entries.findIndex(r.getLabel());
		if (index >= 0)
			return true;
		return false;
	}
		
	public void trimTo(long size)
	{
		// The loop must end through removeOldest reducing this.size; the new entry's size is
		// counted ahead of storing it.
		while (size + this.size > capacity)
		{
			Stamped r = removeOldest();
			if (parent != null)
				parent.store(r);
		}
	}

	public void clear()
	{
		entries.removeAllElements();
		size = 0L;
		if (parent != null)
			parent.clear();
	}
	
	// Remove and return the oldest entry
	public abstract Stamped removeOldest();

	// Get item
	public Stamped find(String label)
	{
		if (parent != null)
			return parent.find(label);
		return null;
	}
	
	// Move an item to the youngest position
	public void remove(Stamped r)
	{
		String label = r.getLabel();
		int index = entries.findIndex(label);
		
		// If not found here, pass it on to the parent
		if (index < 0)
		{
			if (parent != null)
				parent.remove(r);
			return;
		}

		// Take the object out
		Object o = entries.elementAt(index);
		entries.removeAt(index);
			
		// Re-insert it
		entries.appendIndex(o);
	}
}
