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

    public boolean paused = false;

    public int counter;

    public boolean done = false;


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
     * When isRunnable is true, work() runs on the caller's thread while it holds this lock.
     * Otherwise a waiting thread is woken.
     */
    public synchronized void pause()
    {
	active = false;
	if (isRunnable())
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


    public boolean isPaused()
    {
	return paused;
    }


    public boolean isDone()
    {
	return done;
    }


    public int getCount()
    {
	return counter;
    }


    public abstract int getIndex();


    public abstract int getSize();


    public abstract int getLimit();


    public abstract boolean isRunnable();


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
