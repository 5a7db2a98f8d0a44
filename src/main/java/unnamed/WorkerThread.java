/*
 * Runs queued tasks one at a time on its own thread; enqueue and requestStop wake it from wait.
 */
package unnamed;

public class WorkerThread extends Thread
{
	private boolean stopped;
	private final RequestQueue queue = new RequestQueue();
	
	public void run()
	{
		Runnable task = null;
		while (!isStopped())
		{
			synchronized (this)
			{
				if (queue.isEmpty())
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				task = (Runnable)queue.removeFirst();
			}
			// Checked again after waking, so a stop request skips a task just taken.
			if (isStopped())
				break;
			// Tasks run outside the lock, so enqueue is not blocked while one runs.
			if (task != null)
				task.run();
		}
	}

	private synchronized boolean isStopped()
	{
		return stopped;
	}
	
	public synchronized void requestStop()
	{
		stopped = true;
		notify();
	}

	public synchronized void enqueue(Runnable task)
	{
		queue.add(task);
		notify();
	}
}
