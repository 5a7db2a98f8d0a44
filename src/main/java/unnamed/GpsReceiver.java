package unnamed;

/**
 * Base class for GPS receive threads.
 *  
 */
public abstract class GpsReceiver extends Thread
{

    public boolean active;

    public boolean started = false;

    public boolean stopRequested = false;

    public boolean detailsValid = false;

    public int fixCount;

    public boolean fixValid = false;


    /**
     * Functions to control the receive state.
     *  
     */

    public synchronized void activate()
    {
	active = true;
	if (!started)
	{
	    started = true;
	    start();
	}
	notify();
    }


    /**
     * When isSameThread is true, work() runs on the caller's thread while it holds this lock.
     * Otherwise a waiting thread is woken.
     */
    public synchronized void pause()
    {
	active = false;
	if (isSameThread())
	{
	    work();
	}
	else
	{
	    notify();
	}
    }


    public abstract GeoPoint getPosition();


    public boolean hasFix()
    {
	return getPosition() != null;
    }


    /**
     * Readers without a link of their own are never connected.
     */
    public boolean isConnected()
    {
	return false;
    }


    /**
     * -1000000000 when the receiver does not know its accuracy.
     */
    public int getAccuracy()
    {
	return -1000000000;
    }


    public boolean hasDetails()
    {
	return detailsValid;
    }


    public boolean isFixValid()
    {
	return fixValid;
    }


    public int getFixCount()
    {
	return fixCount;
    }


    public abstract int getAltitude();


    public abstract int getSpeed();


    public abstract int getCourse();


    public abstract boolean isSameThread();


    public abstract void work();


    public synchronized boolean isStopRequested()
    {
	return stopRequested;
    }


    public synchronized void shutdown()
    {
	// The flag is set before pause so that the woken thread sees it.
	stopRequested = true;
	pause();
    }


    public synchronized boolean isStarted()
    {
	return started;
    }
}
