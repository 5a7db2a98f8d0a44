package unnamed;

/**
 * An item with a data size and a display label.
 */
public interface Stamped
{
	long getDataSize();
	String getLabel();
}
