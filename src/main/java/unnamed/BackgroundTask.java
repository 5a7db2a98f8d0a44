package unnamed;

/**
 * A task that produces a string and can be cancelled.
 */
public abstract class BackgroundTask {
	public MapApp displayManager;
	
	/**
	 * Runs the task's work and returns its result; may throw.
	 */
	public abstract String fetchString() throws Exception;
	/**
	 * Starts the task, e.g. the Bluetooth device search when that GPS source is picked.
	 */
	public abstract void connect();
	public abstract void cancel();
}
