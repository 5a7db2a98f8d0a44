/*
 * Converts between microdegree coordinates and a spherical Mercator grid, and computes distances,
 * ground scale and rotation, plus a thick-line drawing helper, all in double arithmetic. At zoom z
 * the world is 2^(25-z) units wide, and x is wrapped to that width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GeoMath implements TrackingEndpoints {
	/**
	 * x divided by 2^(24-zoom) runs from 0 to 2, and subtracting 1 maps it onto -180 to 180
	 * degrees; at zoom 0, x = 2^24 gives longitude 0. Latitude undoes the Mercator y with
	 * 2·atan(e^t) minus 90 degrees, then is negated because y grows southward.
	 */
	public static GeoPoint tileToGeo(Rect tile) {
		int zoomShift = 24 - tile.zoom;
		int tileCount = 1 << (25 - tile.zoom);
		int x = tile.x & (tileCount - 1);
		int lon, lat;
		lon = (int) (((double) x / (1 << zoomShift) - 1.0) * 180000000.0);
		lat = (int) (Trig.toDegrees(Trig.atan(Trig.exp(((double) tile.y / (1 << 
		zoomShift) - 1.0) * Math.PI))) * 2000000.0 - 90000000.0);
		return new GeoPoint(lon, -lat);
	}

	public static Rect geoToTile(GeoPoint g, int mapZoom, int layer) {
		int zoomShift = 24 - mapZoom;
		int tileX = (int) ((g.lon / 180000000.0 + 1.0) * (1 << zoomShift));
		// The latitude is clamped in the caller's own GeoPoint, which keeps sin away from ±1 so
		// the logarithm stays finite.
		if (g.lat > 85051128) g.lat = 85051128;
		if (g.lat < -85051128) g.lat = -85051128;
		double sin = Math.sin(Trig.toRadians(-g.lat / 1000000.0));
		int tileY = (int) ((Trig.ln((1.0 + sin) / (1.0 - sin)) / (2 * Math.PI) + 1)
		* (1 << zoomShift));

		// Negative x wraps in from the right edge; with a width of 256, -10 becomes 246.
		int maxRepeatingTiles = 1 << (25 - mapZoom);
		if (tileX < 0) tileX = (maxRepeatingTiles + tileX) & (maxRepeatingTiles - 1);
		else tileX = tileX & (maxRepeatingTiles - 1);
		return new Rect(tileX, tileY, mapZoom, layer);
	}

	public static int isqrt(long a) {
		return (int) Math.sqrt(a);
	}

	/**
	 * Ground length of one grid unit at that latitude, times 10^6; it is in feet when units are
	 * not metric.
	 */
	public static long metersPerPixel(int lat, int zoom) {
		long x = (long) (40075016.685578 * Math.cos(Trig.toRadians(Math.abs(lat) /
		1E6)) / (1 << (25 - zoom)) * 1E6);
		if (!Settings.metricUnits) x = (long) (x / .3048);
		return x;
	}

	/**
	 * Haversine: angle is half the central angle, so multiplying by 12734908, twice the 6367454 m
	 * radius used in PreciseGeoMath, gives metres. The result is scaled by 1000 and turned into
	 * feet when units are not metric; dLon converts microdegrees and halves in one step through
	 * 2E6.
	 */
	public static long distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.lat / 1E6);
		double lat2 = Math.toRadians(b.lat / 1E6);
		double dLat = (lat2 - lat1) / 2.0;
		double dLon = Math.toRadians(b.lon - a.lon) / 2E6;
		double sinLat = Math.sin(dLat);
		double sinLon = Math.sin(dLon);
		double angle = Trig.asin(Math.sqrt(sinLat * sinLat + Math.cos(lat1)
		* Math.cos(lat2) * sinLon * sinLon)); 
		long dist = (long) (12734908.0 * angle * 1000.0);
		if (!Settings.metricUnits) dist = (long) (dist / .3048);
		return dist;
	}

	/**
	 * Rotates (x, y) about c by angle in thousandths of a degree; the terms are c + R·(p − c)
	 * multiplied out.
	 */
	public static GeoPoint rotatePoint(int x, int y, GeoPoint c, int angle) {
		double theta = Trig.toRadians(angle / 1000.0);
		double cos = Math.cos(theta);
		double sin = Math.sin(theta);
		return new GeoPoint((int) (x * cos - y * sin + c.lon * (1 - cos) + c.lat
		* sin), (int) (y * cos + x * sin + c.lat * (1 - cos) - c.lon * sin));
	}

	/**
	 * Fills a band about 5 pixels wide between the two points as two triangles offset each way
	 * perpendicular to the line; the offsets are truncated to whole pixels.
	 */
	public static void drawArrow(Graphics g, int x1, int y1, int x2, int y2) {
		double angle = Trig.atan2(y2 - y1, x2 - x1);
		double s = Math.sin(angle);
		double c = Math.cos(angle);
		int dx = (int) (2.5 * s);
		int dy = (int) (2.5 * c);
		int x1a = x1 + dx;
		int y1a = y1 - dy;
		int x1b = x1 - dx;
		int y1b = y1 + dy;
		int x2a = x2 + dx;
		int y2a = y2 - dy;
		int x2b = x2 - dx;
		int y2b = y2 + dy;
		g.fillTriangle(x1a, y1a, x1b, y1b, x2a, y2a);
		g.fillTriangle(x2b, y2b, x1b, y1b, x2a, y2a);
	}
}
