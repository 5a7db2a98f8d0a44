package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * A generic interface to support
 * user interface callbacks.
 */
public interface FormListener
{
	/**
	 * Called with the field that produced the text.
	 */
	void onText(TextField source, String text);
	void onResult(MapApp source);
}
