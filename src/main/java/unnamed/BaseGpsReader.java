package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Base class for GPS receivers that read NMEA sentences from a stream connection.
 *  
 */
public abstract class BaseGpsReader extends GpsReceiver
{

    protected Connection connection;

    protected DataInputStream input;

    protected boolean connected;

    protected boolean requestPending;

    private GeoPoint position;

    private int altitude = -1000000000;

    private int speed = -1000000000;

    private int course = -1000000000;


    /**
     * Opens connection and input.
     * 
     * @return whether the connection is open
     */
    public abstract boolean connect();


    public synchronized void disconnect(boolean wake)
    {
	try
	{
	    if (input != null)
	    {
		input.close();
	    }
	    if (connection != null)
	    {
		connection.close();
	    }
	}
	catch (IOException e)
	{
	}
	input = null;
	connection = null;
	connected = false;
	if (wake)
	{
	    notify();
	}
    }


    /**
     * Drops the connection and the fix, so the reader connects again on its next pass.
     */
    public synchronized void reset()
    {
	disconnect(false);
	position = null;
	fixValid = false;
	detailsValid = false;
	altitude = -1000000000;
	speed = -1000000000;
	course = -1000000000;
    }


    /**
     * Carries out the request flagged in requestPending: the link is made again.
     */
    public synchronized void processRequest()
    {
	requestPending = false;
	reset();
    }


    /**
     * Waits while inactive, connects while active and reads one sentence per pass until
     * shutdown.
     */
    public void run()
    {
	reset();
	while (!isStopRequested())
	{
	    synchronized (this)
	    {
		if (requestPending)
		{
		    processRequest();
		}
		if (!active || !connected && !connect())
		{
		    // Inactive receivers hold no connection and wait for activate or shutdown; a
		    // failed connect is retried after a second.
		    if (!active)
		    {
			reset();
		    }
		    try
		    {
			wait(active ? 1000 : 0);
		    }
		    catch (InterruptedException e)
		    {
		    }
		    continue;
		}
	    }
	    String line;
	    try
	    {
		line = StringUtil.readLine(input);
	    }
	    catch (Exception e)
	    {
		Log.logDebug("GPS connection lost: " + e);
		reset();
		continue;
	    }
	    try
	    {
		parseSentence(line.trim());
	    }
	    catch (Exception e)
	    {
		// A garbled sentence is dropped.
	    }
	}
	reset();
    }


    /**
     * $GPGGA gives the fix quality and the altitude, $GPRMC the status, position, speed in knots
     * and course. A sentence whose '*hh' checksum does not match is dropped.
     */
    private void parseSentence(String line)
    {
	int star = line.indexOf('*');
	if (star >= 0)
	{
	    int sum = 0;
	    for (int i = 1; i < star; i++)
	    {
		sum ^= line.charAt(i);
	    }
	    if (Integer.parseInt(line.substring(star + 1, star + 3), 16) != sum)
	    {
		return;
	    }
	    line = line.substring(0, star);
	}
	String[] f = StringUtil.split(line, ',');
	if (line.startsWith("$GPGGA") && f.length > 9)
	{
	    // Quality 0 means no fix; the altitude in metres is kept in mm.
	    altitude = (f[6].length() == 0 || f[6].equals("0") || f[9].length() == 0) ? -1000000000
		: StringUtil.parseFixed(f[9], 3);
	}
	else if (line.startsWith("$GPRMC") && f.length > 8)
	{
	    if (!f[2].equals("A"))
	    {
		position = null;
		fixValid = false;
		detailsValid = false;
		return;
	    }
	    // Knots become thousandths of km/h, degrees millidegrees.
	    speed = f[7].length() == 0 ? -1000000000
		: (int) ((long) StringUtil.parseFixed(f[7], 3) * 1852 / 1000);
	    course = f[8].length() == 0 ? -1000000000 : StringUtil.parseFixed(f[8], 3);
	    position = new GeoPoint(
		StringUtil.parseFixed(StringUtil.parseCoordinate(StringUtil.join(f[5], f[6]), 6), 6),
		StringUtil.parseFixed(StringUtil.parseCoordinate(StringUtil.join(f[3], f[4]), 6), 6));
	    // fixValid marks a valid fix and detailsValid (hasDetails) that speed, course and altitude
	    // come with it; fixCount numbers the fixes.
	    fixValid = true;
	    detailsValid = true;
	    fixCount++;
	}
    }


    public GeoPoint getPosition()
    {
	return position;
    }


    public boolean isConnected()
    {
	return connected;
    }


    /**
     * Altitude in mm.
     */
    public int getAltitude()
    {
	return altitude;
    }


    /**
     * Speed in thousandths of km/h.
     */
    public int getSpeed()
    {
	return speed;
    }


    /**
     * Course in millidegrees.
     */
    public int getCourse()
    {
	return course;
    }


    public boolean isSameThread()
    {
	return Settings.gpsSameThread;
    }


    /**
     * Run by pause() on the caller's thread: the connection is closed there and the reader woken.
     */
    public void work()
    {
	disconnect(true);
    }
}
