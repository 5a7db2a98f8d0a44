/*
 * Keeps an in-memory debug log and error log as StringBuffers, newest entry first, and shows a
 * fatal-error form on demand. init must run before any logging, because the buffers are null until
 * then. Every log call trims both buffers and then inserts at the front. Errors go into both
 * buffers. A fatal exception also puts the new message and both buffers on the error form, whose
 * Exit command calls confirmExit(false).
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class Log
{
	private static boolean initialized = false;
	public static MapApp midlet = null;
	private static StringBuffer debugBuffer = null;
	private static StringBuffer errorBuffer = null;
	private static final Form errorForm = new Form("Fatal Error");
	private static final StringItem errorItem = new StringItem("", "");
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 101);
	
	private Log()
	{
	}
	
	public static void init(MapApp midlet)
	{
		// Repeat calls return here, so the form never gets a second item, command or listener.
		if (initialized)
			return;
		
		debugBuffer = new StringBuffer(4608);
		errorBuffer = new StringBuffer(4608);
		Log.midlet = midlet;
		errorForm.append(errorItem);
		errorForm.addCommand(exitCommand);
		errorForm.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				Log.midlet.confirmExit(false);
			}
		});
		initialized = true;
	}
	
	public static synchronized void logDebug(String message)
	{
		trimBuffers();
		
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(StringUtil.formatTime(System.currentTimeMillis()));
		buffer.append(": DEBUG: ");
		buffer.append(message);
		buffer.append('\n');
		// Inserting at index 0 keeps the newest message first, so trimming removes the oldest
		// text.
		debugBuffer.insert(0, buffer);
	}
	
	private static void trimBuffers()
	{
		// Cut logs back to 2048 characters once they reach 4096
		if (debugBuffer.length() >= 4096)
			debugBuffer.delete(2048, debugBuffer.length());
		// With a length of 4100, the first 2048 characters (the newest) are kept and the rest
		// dropped.
		if (errorBuffer.length() >= 4096)
			errorBuffer.delete(2048, errorBuffer.length());
	}
	
	public static synchronized void clear()
	{
		debugBuffer.delete(0, debugBuffer.length());
		errorBuffer.delete(0, errorBuffer.length());
	}
	
	public static synchronized void logError(String message)
	{
		trimBuffers();
		
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(StringUtil.formatTime(System.currentTimeMillis()));
		buffer.append(": ERROR: ");
		buffer.append(message);
		buffer.append('\n');
		errorBuffer.insert(0, buffer);
		// The same entry goes into the debug buffer too, so the debug log shows errors in order
		// among the debug messages.
		debugBuffer.insert(0, buffer);
	}
	
	public static synchronized String getErrorBuffer()
	{
		return errorBuffer.toString();
	}
	
	public static synchronized String getDebugBuffer()
	{
		return debugBuffer.toString();
	}

	public static synchronized void logException(Exception ex, boolean fatal, String description)
	{
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(StringUtil.formatTime(System.currentTimeMillis()));
		if (fatal)
			buffer.append(": FATAL ERROR: ");
		else
			buffer.append(": ERROR: ");
		buffer.append("EX: ");
		buffer.append(ex.getClass().getName());
		buffer.append(", DESC: ");
		buffer.append(description);
		buffer.append(", MSG: ");
		buffer.append(ex.getMessage());
		buffer.append('\n');
		// The trim happens after the message is built but before it is inserted, so the new entry
		// is never cut.
		trimBuffers();
		errorBuffer.insert(0, buffer);
		debugBuffer.insert(0, buffer);
		if (fatal)
		{
			errorItem.setText(
					buffer.toString()
					+ "\n\nPrevious error messages:\n"
					+ errorBuffer.toString()
					+ "\n\nPrevious debug messages:\n"
					+ debugBuffer.toString());
			// The midlet field set by init supplies the display, so a fatal exception logged
			// before init cannot show the form.
			midlet.display.setCurrent(errorForm);
		}
	}
}
