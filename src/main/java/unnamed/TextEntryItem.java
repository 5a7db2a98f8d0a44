/*
 * A form entry for text input with a given row count, offering cancel and send commands. paintOn
 * sets markerIndex from rows and mode before it delegates to the base painter.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public class TextEntryItem extends BaseForm
{
	public int mode;
	public String title;
	public String description;
	
	/**
	 * The number of rows of the entry.
	 */
	public int rows;
	
	public TextEntryItem(int rows, int mode, String text)
	{
		// The rows+4 passed here matches the marker index that paintOn uses for most entries.
		super(7,
				text,
				rows + 4,
				true);
		this.mode = mode;
		this.rows = rows;
		title = "";
		description = "";
		items = new Item[]{
				BaseForm.nameItem,
				BaseForm.titleItem,
				BaseForm.descriptionItem,
				BaseForm.inputItem,
				BaseForm.inputLabelItem,
				BaseForm.nacItem};
		commands = new Command[]{
				CommandRegistry.cancelCommand,
				CommandRegistry.sendCommand};
	}
	
	public void refreshItems()
	{
		super.refreshItems();
		BaseForm.titleItem.setText(title);
		BaseForm.descriptionItem.setText(description);
	}
	
	public boolean paintOn(Graphics g, Rect scr, boolean highlighted)
	{
		// With one row and mode 0 no marker is used (-1); with three rows the marker index is 7.
		markerIndex = (rows == 1 && mode == 0)?
				-1 : rows + 4;
		return super.paintOn(g, scr, highlighted);
	}
}
