package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * A generic interface to support
 * user interface callbacks.
 */
public interface FormListener
{
	/**
	 * Lets the user pick a phone number for the field from a list with the given title.
	 */
	void pickNumber(TextField source, String title);
	void init(MapApp source);
}
