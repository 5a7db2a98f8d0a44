/*
 * Runnable work unit that can be started, stopped and toggled active.
 */
package unnamed;

public interface Task extends Runnable
{
	public void start();
	public void stop();
	public void setActive(boolean active);
}
