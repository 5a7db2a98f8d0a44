package unnamed;

/**
 * A geographic point in MicroDegrees, longitude first; also used as a plain screen point (x in
 * lon, y in lat). The statics do the map maths with GeoMath when the device has floating point,
 * else with PreciseGeoMath.
 */
public class GeoPoint
{
	public int lon;
	public int lat;

	public GeoPoint(int lon, int lat)
	{
		this.lon = lon;
		this.lat = lat;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof GeoPoint))
			return false;

		GeoPoint o = (GeoPoint)other;
		return (this.lon == o.lon && this.lat == o.lat);
	}

	public int hashCode()
	{
		return lon * 31 + lat;
	}

	/**
	 * "lat,lon" in degrees with 6 decimals.
	 */
	public String toString()
	{
		return StringUtil.formatNumber(lat, 6) + "," + StringUtil.formatNumber(lon, 6);
	}

	/**
	 * Pixel position of g in the world map of the given zoom; the latitude of g is clamped to the
	 * Mercator limit in place.
	 */
	public static Rect toPixel(GeoPoint g, int zoom, int layer)
	{
		return Settings.floatSupported ? GeoMath.geoToTile(g, zoom, layer) : PreciseGeoMath.geoToTile(g, zoom, layer);
	}

	/**
	 * Point at the pixel position of a Rect, at its zoom.
	 */
	public static GeoPoint fromTile(Rect tile)
	{
		return Settings.floatSupported ? GeoMath.tileToGeo(tile) : PreciseGeoMath.tileToGeo(tile);
	}

	/**
	 * Great-circle distance in mm, or in 1/1000 ft when not metric.
	 */
	public static long distance(GeoPoint a, GeoPoint b)
	{
		return Settings.floatSupported ? GeoMath.distance(a, b) : PreciseGeoMath.distance(a, b);
	}

	/**
	 * Rotates (x, y) about c by angle millidegrees.
	 */
	public static GeoPoint rotate(int x, int y, GeoPoint c, int angle)
	{
		return Settings.floatSupported ? GeoMath.rotatePoint(x, y, c, angle) : PreciseGeoMath.rotatePoint(x, y, c, angle);
	}

	/**
	 * Size of one pixel at the latitude and zoom, in micrometres (or micro-feet when not metric).
	 */
	public static long pixelSize(int lat, int zoom)
	{
		return Settings.floatSupported ? GeoMath.metersPerPixel(lat, zoom) : PreciseGeoMath.metersPerPixel(lat, zoom);
	}

	public static String toKey(GeoPoint p)
	{
		return p.toString();
	}

	/**
	 * Pixel distance between the view centre and pos raised by dy; the deltas are clamped so the
	 * squares cannot overflow.
	 */
	public static int screenDistance(Rect view, Rect pos, int dy)
	{
		long x = Math.min(Math.abs(view.x - pos.x), 0xFFFF);
		long y = Math.min(Math.abs(view.y - pos.y + dy), 0xFFFF);
		return Settings.floatSupported ? GeoMath.isqrt(x * x + y * y) : PreciseGeoMath.isqrt(x * x + y * y);
	}
}
