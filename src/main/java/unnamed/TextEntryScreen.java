/*
 * A place that holds an address and a phone number. Favourites are keyed by the address when one
 * is set, and BaseScreen.placeCommand searches that address when the place has no position. With
 * readOnly set, every command but cancel is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * A place that holds free text information: an address and a phone number.
 * 
 */
public class TextEntryScreen extends BaseForm
{

    public String address;

    public String phone;

    public boolean readOnly = false;


    public TextEntryScreen()
    {
	super(3, "", 1, true);
	super.items = new Item[] { nameItem, addressItem, phoneNumberItem, latitudeItem,
	    longitudeItem, nacItem };
	super.commands = new Command[] { cancelCommand, callCommand,
	    sendCommand, addFavoriteCommand, removeFavoriteCommand, sendBySmsCommand };
	address = "";
	phone = "";
    }


    public void refreshItems()
    {
	super.refreshItems();
	addressItem.setText(address);
	phoneNumberItem.setText(phone);
    }


    public void commandAction(Command c, Displayable d)
    {
	// readOnly is checked first, so it blocks the call command as well as the inherited ones.
	if (readOnly)
	{
	    if (c == cancelCommand)
	    {
		BaseScreen.midlet.goBack();
	    }
	}
	else if (c == callCommand)
	{
	    // callCommand dials from the call form, and from the main form opens the call form with
	    // the phone number.
	    if (d == callForm)
	    {
		dialPhone();
	    }
	    else if (d == mainForm)
	    {
		showCallForm(phone);
	    }
	}
	else
	{
	    super.commandAction(c, d);
	}
    }


    public void addFavorite()
    {
	// An empty address falls back to the inherited favourite handling, and removeFavorite does the
	// same.
	if (address.length() > 0)
	{
	    Settings.bookmarks.addEntry(null, address);
	}
	else
	{
	    super.addFavorite();
	}
    }


    public void removeFavorite()
    {
	if (address.length() > 0)
	{
	    Settings.bookmarks.removeEntry(null, address);
	}
	else
	{
	    super.removeFavorite();
	}
    }


    public boolean paintOn(Graphics g, Rect rect, boolean highlighted)
    {
	// Marker 0 marks the currently selected screen and marker 1 every other entry.
	super.markerIndex = (selectedScreen == this) ? 0 : 1;
	return super.paintOn(g, rect, highlighted);
    }
}
