package unnamed;

import java.util.Vector;

/**
 * A bounded list of strings in insertion order. Adding an entry that is already present moves it
 * to the end; when the list grows past its capacity the oldest entry (index 0) is dropped.
 */
public class PlaceStore
{

    private final Vector entries;

    private final int capacity;


    public PlaceStore(int capacity)
    {
	this.capacity = capacity;
	entries = new Vector(capacity + 1);
    }


    public void add(String s)
    {
	entries.removeElement(s);
	entries.addElement(s);
	if (entries.size() > capacity)
	{
	    entries.removeElementAt(0);
	}
    }


    public boolean remove(String s)
    {
	return entries.removeElement(s);
    }


    public Object get(int i)
    {
	return entries.elementAt(i);
    }


    public int size()
    {
	return entries.size();
    }
}
