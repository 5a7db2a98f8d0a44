package unnamed;

import java.util.Vector;

/**
 * First-in first-out queue of pending work. Callers hold their own lock around every call, so the
 * queue does not synchronize itself.
 */
public class RequestQueue
{
	private final Vector items = new Vector();

	public void add(Object item)
	{
		items.addElement(item);
	}

	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	/**
	 * Removes and returns the oldest element, or null when the queue is empty.
	 */
	public Object removeFirst()
	{
		if (items.isEmpty())
			return null;
		Object first = items.elementAt(0);
		items.removeElementAt(0);
		return first;
	}

	/**
	 * Returns the queued element that equals item, or null if there is none.
	 */
	public Object find(Object item)
	{
		int i = items.indexOf(item);
		return i < 0 ? null : items.elementAt(i);
	}

	public void clear()
	{
		items.removeAllElements();
	}
}
