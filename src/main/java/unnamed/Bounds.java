package unnamed;

/**
 * The Bounds class represents a bounding rectangle in geographic coordinates.
 * It can give its corners and center and determine an appropriate zoom level.
 */
public class Bounds implements TrackingEndpoints
{
	/**
	 * Minimum X coordinate (western boundary, in MicroDegrees).
	 */
	public int minX;
	
	/**
	 * Maximum X coordinate (eastern boundary, in MicroDegrees).
	 */
	public int maxX;
	
	/**
	 * Minimum Y coordinate (southern boundary, in MicroDegrees).
	 */
	public int minY;
	
	/**
	 * Maximum Y coordinate (northern boundary, in MicroDegrees).
	 */
	public int maxY;

	/** 
	 * Create a new bounds object with the given minimum and maximum coordinates.
	 * @param minX minimum X, in MicroDegrees
	 * @param minY minimum Y, in MicroDegrees
	 * @param maxX maximum X, in MicroDegrees
	 * @param maxY maximum Y, in MicroDegrees
	 */
	public Bounds(int minX, int minY, int maxX, int maxY)
	{
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		normalize();
	}
	
	/**
	 * Normalize the bounds to ensure min &lt;= max.
	 */
	public void normalize()
	{
		int temp;
		
		if (maxX < minX)
		{
			temp = minX;
			minX = maxX;
			maxX = temp;
		}
		
		if (maxY < minY)
		{
			temp = minY;
			minY = maxY;
			maxY = temp;
		}
	}
	
	/**
	 * Get the minimum bounds vertex as a GeoPoint.
	 * @return a GeoPoint object representing the southwest corner of the bounds
	 */
	public GeoPoint getMin()
	{
		return new GeoPoint(minX, minY);
	}
	
	/**
	 * Get the maximum bounds vertex as a GeoPoint.
	 * @return a GeoPoint object representing the northeast corner of the bounds
	 */
	public GeoPoint getMax()
	{
		return new GeoPoint(maxX, maxY);
	}
	
	/**
	 * Get the center point of the bounds.
	 * @return a GeoPoint object representing the center of the bounds
	 */
	public GeoPoint getCenter()
	{
		// The shift halves toward negative infinity, so the middle of -3 and 0 gives -2. The sum
		// can overflow int at extreme coordinates.
		return new GeoPoint((minX + maxX) >> 1, (minY + maxY) >> 1);
	}
	
	/**
	 * Calculate the appropriate zoom level to fit these bounds in the viewport.
	 * Takes into account map settings for maximum visible area dimensions.
	 * @return the zoom level that will fit the bounds (0-17)
	 */
	public int getZoomLevel()
	{
		// Both corners are projected at the base zoom, so the pixel span halves once for each zoom
		// step added.
		Rect pmin = GeoPoint.toPixel(new GeoPoint(minX, minY), 0, 1);
		Rect pmax = GeoPoint.toPixel(new GeoPoint(maxX, maxY), 0, 1);
		int zoom = 0;
		int dx = Math.abs(pmin.x - pmax.x);
		int dy = Math.abs(pmin.y - pmax.y);
		
		// Increase the zoom until the span fits within the screen size, stopping at 17. For
		// example, dx 1000 with a limit of 300 stops at zoom 2, where dx is 250.
		while (zoom < 17 && (dx > Settings.screenWidth || dy > Settings.screenHeight))
		{
			zoom++;
			dx >>= 1;
			dy >>= 1;
		}
		
		return zoom;
	}
}
