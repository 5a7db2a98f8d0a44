package unnamed;

/**
 * Shared tracking server URLs, made available to the classes that implement this interface.
 */
public interface TrackingEndpoints
{
	public static final String [] trackingUrls = new String []
	{
		"http://www.fleet-service.example/web/tracking", //main server
		"http://www.fleet-service-dev.example/web/tracking", //demo server
	};
}
