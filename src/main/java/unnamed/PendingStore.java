package unnamed;

/**
 * Keeps or discards the pending data chunks of a session under its key.
 */
public interface PendingStore
{
	void store(String sessionKey, byte [][] chunks);
	void remove(String sessionKey);	
}
