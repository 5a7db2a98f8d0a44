package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * A yes/no form. OK passes actionId to the listener's onConfirmed, Cancel goes back.
 * CommandRegistry.initCommands must have run before it is built.
 */
public class ConfirmDialog implements CommandListener
{
	public Form form;
	public final StringItem label = new StringItem("", "");
	public final StringItem text = new StringItem("", "");
	public MapApp listener;
	public int actionId;

	public ConfirmDialog(String title)
	{
		form = new Form(title);
		form.append(label);
		form.append(text);
		form.addCommand(CommandRegistry.okCommand);
		form.addCommand(CommandRegistry.cancelCommand);
		form.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		// The confirmed action does its own navigation, so the dialog is not popped first.
		if (c == CommandRegistry.okCommand)
			listener.onConfirmed(actionId);
		else
			listener.goBack();
	}
}
