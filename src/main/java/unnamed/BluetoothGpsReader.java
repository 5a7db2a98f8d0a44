package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothGpsReader extends BaseGpsReader
{
	private boolean reconnectPending, errorShown;
	
	public synchronized void reset()
	{
		// Set flag to make sure we try to reconnect next time
		reconnectPending = true;
		
		// Perform reset
		super.reset();
	}
	
	/**
	 * Opens the connection unless it is open and reset has flagged no reconnect; a failed attempt
	 * is tried again at the next call.
	 */
	public synchronized boolean connect()
	{
		if (!reconnectPending && connected)
			return connected;
		reconnectPending = false;
		try
		{
			// Only Bluetooth serial-port URLs are accepted.
			if (Settings.connectionMode.length() == 0 || !Settings.connectionMode.startsWith("btspp://"))
				return false;
			connection = Connector.open(Settings.connectionMode);
			input = ((StreamConnection)connection).openDataInputStream();
			connected = true;
			Log.logDebug("(Re-)connected to GPS");
		}
		catch (Exception e)
		{
			// Report only the first failure, then disconnect
			if (!errorShown)
			{
				errorShown = true;
				Log.logException(e, false, "Error connecting to GPS");
			}
			disconnect(false);
		}
		return connected;
	}
	
	public synchronized void reconnect()
	{
		// Handled inline in GPS same-thread mode, otherwise by waking the reader thread waiting on
		// this object.
		requestPending = true;
		if (Settings.gpsSameThread)
			processRequest();
		else
			notify();
	}
}
