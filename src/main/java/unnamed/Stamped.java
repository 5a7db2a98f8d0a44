package unnamed;

/**
 * An item with a time value and a display label.
 */
public interface Stamped
{
	long getTimestamp();
	String getLabel();
}
