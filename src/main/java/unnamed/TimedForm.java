/*
 * Shows a status form with one dismiss command, closed by hand or after a timeout. Closing goes
 * back to the previous screen, or to the main screen when activateOnClose is set. scheduleTimeout
 * arms the form and starts a timer task that issues the dismiss command itself. Any command
 * disarms the form, so timer tasks that fire later do nothing.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class TimedForm extends Localization implements CommandListener
{
	public Form form;
	public final StringItem statusItem = new StringItem("", "");
	public final StringItem detailItem = new StringItem("", "");
	public static Command dismissCommand;
	public int timeout;
	public MapApp navigator;
	public boolean activateOnClose;
	private final Timer timer = new Timer();
	public boolean armed;
	// Counts the timers started, so only the latest one may close the form.
	private int shown;

	public TimedForm(String title)
	{
		// The command is static and created once, so every form shares the same instance.
		if (dismissCommand == null)
			dismissCommand = new Command(Localization.getMessage(352), Command.OK, 100);
		form = new Form(title);
		form.append(statusItem);
		form.append(detailItem);
		form.addCommand(dismissCommand);
		form.setCommandListener(this);
		timeout = 0;
		armed = false;
		activateOnClose = false;
		navigator = null;
	}
	
	public void commandAction(Command c, Displayable d)
	{
		// Cleared first so that a timer task still pending cannot close the form again.
		armed = false;

		// Ignore the command unless this form is the current screen
		if (navigator.screenStack == null || navigator.display.getCurrent() != form)
			return;

		// Replace the form with what should come next
		if (activateOnClose)
			navigator.showMainScreen();
		else
			navigator.goBack();
	}

	public void startTimer()
	{
		scheduleTimeout(timeout);
	}

	public void scheduleTimeout(int timeout)
	{
		armed = true;
		// Each call takes a new number, so only the latest scheduled task may fire.
		final int current = ++shown;
		// A timeout of zero or less arms the form but schedules nothing, so it stays until
		// dismissed.
		if (timeout > 0)
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					if (armed && current == shown)
						commandAction(dismissCommand, form);
				}
			}, timeout);
	}

	public void cancelTimer()
	{
		// After Timer.cancel this form's timer accepts no further schedules, so scheduleTimeout
		// must not follow.
		timer.cancel();
	}
}
