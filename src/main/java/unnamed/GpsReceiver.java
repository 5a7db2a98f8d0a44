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

    public synchronized void resume()
    {
	active = true;
	if (!started)
	{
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


    public synchronized void stop()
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
