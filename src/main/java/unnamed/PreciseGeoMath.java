/*
 * Repeats each GeoMath routine with the same inputs, units and scaling, using FixedNum arithmetic
 * instead of double. Constants are given as a value and a power of ten: 40075016685578 with -6
 * equals the circumference literal in GeoMath.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PreciseGeoMath implements TrackingEndpoints {
	public static final FixedNum EQUATOR_CIRCUMFERENCE = new FixedNum(
	40075016685578L, -6);
	public static final FixedNum EQUATOR_DIAMETER = new FixedNum(12756274000L,
	-6);
	/**
	 * Twice this is 12734908, the factor GeoMath.distance uses.
	 */
	private static final FixedNum MEAN_RADIUS = new FixedNum(6367454); // meters

	public static GeoPoint tileToGeo(Rect tile) {
		int zoomShift = 24 - tile.zoom;
		int tileCount = 1 << (25 - tile.zoom);
		int x = tile.x & (tileCount - 1);
		int lon, lat;
		lon = (int) new FixedNum(x).div(1 << zoomShift)
			.sub(FixedNum.ONE).mul(180000000L).toLong();
		lat = (int) (FixedNum.toDegrees(FixedNum.atan(FixedNum.exp(
				new FixedNum(tile.y).div(1 << zoomShift).sub(FixedNum.ONE)
				.times(FixedNum.PI)))).mul(2000000L).sub(new FixedNum(90000000L)).toLong());
		return new GeoPoint(lon, -lat);
	}

	public static Rect geoToTile(GeoPoint g, int mapZoom, int layer) {
		int zoomShift = 24 - mapZoom;
		// Computes (lon + 180°)/180 × 2^(24-zoom), the same value as GeoMath's (lon/180 + 1) form.
		int tileX = (int) new FixedNum(g.lon + 180000000L, -6).div(180L)
			.mul(1 << zoomShift).toLong();
		if (g.lat > 85051128) g.lat = 85051128;
		if (g.lat < -85051128) g.lat = -85051128;
		FixedNum sin = FixedNum.sin(FixedNum.toRadians(new FixedNum(-g.lat, -6)));
		int tileY = (int) FixedNum.ln(FixedNum.ONE.add(sin)
			.divide(FixedNum.ONE.sub(sin)))
			.divide(FixedNum.TWO_PI).add(FixedNum.ONE)
			.mul(1 << zoomShift).toLong();

		int maxRepeatingTiles = 1 << (25 - mapZoom);
		if (tileX < 0) tileX = (maxRepeatingTiles + tileX) & (maxRepeatingTiles - 1);
		else tileX = tileX & (maxRepeatingTiles - 1);
		return new Rect(tileX, tileY, mapZoom, layer);
	}

	public static int isqrt(long a) {
		return (int) FixedNum.sqrt(new FixedNum(a)).toLong();
	}

	public static long metersPerPixel(int lat, int zoom) {
		FixedNum x = FixedNum.toRadians(new FixedNum(Math.abs(lat), -6));
		long ret = EQUATOR_CIRCUMFERENCE.times(FixedNum.cos(x)).div(1 << (25 - zoom))
			.mul(1000000L).toLong();
		// Dividing by 304800 and multiplying by 10^6 amounts to dividing by 0.3048, which gives
		// feet.
		if (!Settings.metricUnits) ret = new FixedNum(ret).div(304800L).mul(1000000L).toLong();
		return ret;
	}

	public static long distance(GeoPoint a, GeoPoint b) {
		FixedNum lat1 = FixedNum.toRadians(new FixedNum(a.lat, -6));
		FixedNum lat2 = FixedNum.toRadians(new FixedNum(b.lat, -6));
		FixedNum dLat = lat2.sub(lat1).div(2L);
		FixedNum dLon = FixedNum.toRadians(new FixedNum(b.lon - a.lon, -6)).div(2L);
		FixedNum sinLat = FixedNum.sin(dLat);
		FixedNum sinLon = FixedNum.sin(dLon);
		FixedNum r = FixedNum.sqrt(sinLat.times(sinLat).add(
			FixedNum.cos(lat1).times(FixedNum.cos(lat2)).times(sinLon).times(sinLon)));
		// asin of the haversine root is half the central angle, so it is doubled before
		// multiplying by the radius.
		FixedNum h = FixedNum.asin(r).mul(2L).times(MEAN_RADIUS);

		// Multiplying by 10000/3048 divides by 0.3048, which converts metres to feet.
		if (!Settings.metricUnits) h = h.mul(10000L).div(3048L);
		// Scaled by 1000, as in GeoMath.distance.
		return h.mul(1000L).toLong();
	}

	public static GeoPoint rotatePoint(int x, int y, GeoPoint c, int angle) {
		// The exponent -3 reads angle as thousandths of a degree.
		FixedNum theta = FixedNum.toRadians(new FixedNum(angle, -3));
		FixedNum cos = FixedNum.cos(theta);
		FixedNum sin = FixedNum.sin(theta);
		return new GeoPoint((int) cos.mul(x).sub(sin.mul(y))
		.add(FixedNum.ONE.sub(cos).mul(c.lon))
		.add(sin.mul(c.lat)).toLong(), (int) cos.mul(y).add(sin.mul(x)).add(
		FixedNum.ONE.sub(cos).mul(c.lat))
		.sub(sin.mul(c.lon)).toLong());
	}

	/**
	 * Thickens a line by drawing it three times, shifted one pixel diagonally each way.
	 */
	public static void drawLine3(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
	}
}
