/*
 * Builds tile URLs for overlay layers and decides which layers cover a given tile. Layers 0 to 7
 * are regional maps, and mapNames, mapUrls, mapBounds and enabled share their index. Layers 8 to
 * 10 are switched by Settings, with 10 building its URL from Settings.trafficProvider.
 * getLayerIndices lists the layers for a tile and getLayerNames turns that list into display
 * names.
 */
package unnamed;

public class TileUrlBuilder implements TrackingEndpoints {

	public static final String[] mapNames = new String[] { "New York Subway", "London Tube", "Berlin Metro", "Berlin Tram", "DC Metro", "Boston T", "Philadelphia", "Chicago" };
	
	public static final String[] layerNames = new String[] { "onNYTurf", "TubeJP", "Uberbahn", "Uberbahn", "MetroMapr.com", "MetroMapr.com", "MetroMapr.com", "MetroMapr.com", "WikiMapia", "Fon", "Traffic.com" };
	
	private static final String[] mapUrls = new String[] {
		"http://www.onnyturf.com/subway/maps/subway/",
		"http://tubejp.co.uk/tjp/map.php",
		"http://www.uberbahn.com/tiles/metro.php",
		"http://www.uberbahn.com/tiles/tram.php",
		"http://metromapr.com/MapFiles.aspx?map=DCMetro",
		"http://metromapr.com/MapFiles.aspx?map=BostonT",
		"http://metromapr.com/MapFiles.aspx?map=Philadelphia",
		"http://metromapr.com/MapFiles.aspx?map=Chicago",
	
	};
	
	public final static int[][] mapBounds = new int[][] {
		//	X0		Y0	  X1    Y1	  z0	z1	 d		top-left x & y, bottom-right x & y, min, max z, reference dimension
		{	9634,	12294, 9684, 12339,  1,	5,	 2		}, // NYC Subway
		{   8163,	5432, 8205, 5457,    1, 5,    3      }, // London Tube
		{ 	17571,	10709, 17639, 10781, 2, 4,   2      }, // Berlin Metro
		{   17571,	10709, 17639, 10781, 2, 4,   2      }, // Berlin Tram
		{   9347,   12505, 9392, 12553,  2, 6,   2		}, // DC Metro
		{   9894,   12102, 9931, 12152,  2, 6,   2		}, // Boston T
		{   9472,   12357, 9624, 12485,  2, 6,   2		}, // Philadelphia
		{   8323,   12098, 8463, 12290,  2, 6,   2		}, // Chicago
	};
	
	/**
	 * One switch per regional map, matching the indices of mapUrls and mapBounds.
	 */
	public boolean[] enabled=new boolean[8];
	
	public String buildUrl(final int x, final int y, final int z, final int d, final int layer) {
	
		if (layer < 0) {
			return null;
		}

		// n depends only on d, and the traffic URLs send n-z as their zoom, so their zoom falls as
		// z rises.
		final int n = 25 - CacheEntry.tileShift(d);
		final StringBuffer sb=new StringBuffer();
		
		switch (layer) {
		case 10:
			switch (Settings.trafficProvider) {
			case 0:
				sb.append("http://maps.google.com/mapstt");
				sb.append("?zoom=");
				sb.append(n-z);
				sb.append("&x=");
				sb.append(x);
				sb.append("&y=");
				sb.append(y);
				return sb.toString();
				
			case 1:
				// The host number is (x+y)&1, so neighbouring tiles alternate between two servers.
				sb.append("http://t").append((x+y)&1).append(".traffic.virtualearth.net/Flow/");
				sb.append('t');
				final int bn = n-z-1;
				// Quadkey: one digit per zoom level from the interleaved x and y bits
				for(int i=bn;i>=0;i--) sb.append(((y>>i&1)<<1)+(x>>i&1));
				sb.append(".png");
				return sb.toString();
			}				
			break;
		case 8:
			break;
		case 9:
			break;
		default:
			sb.append(mapUrls[layer]);
			// Uses '&' when the base URL already has a query string, otherwise '?'.
			sb.append(mapUrls[layer].indexOf('?') >= 0 ? '&' : '?');
			sb.append("x=").append(x);
			sb.append("&y=").append(y);
			// Layer 1 takes a "z" parameter with 17-z, while every other regional map takes "zoom"
			// with z unchanged.
			sb.append(layer == 1 ? "&z=" : "&zoom=");
			sb.append(layer==1?17-z:z);
			return sb.toString();
		}
		return sb.toString();
	}
	
	/**
	 * Gets the layer indices for the tile, then keeps the names of every layer except 10.
	 */
	public String[] getLayerNames(final int x, final int y, final int z, final int d) {
		final int [] ids = getLayerIndices(x, y, z, d);
		String[]names=new String[ids.length];
		int c=0;
		for (int i=0;i< ids.length;i++) {
			if(ids[i]!=10) names[c++]=layerNames[ids[i]];
		}
		final String[]result=new String[c];
		System.arraycopy(names, 0, result, 0, c);
		return result;
	}

	
	/**
	 * A tile gets at most one regional map, the first one that is enabled, within its zoom range
	 * and inside its bounds, because inRegion blocks later matches.
	 */
	public int[] getLayerIndices(final int x, final int y, final int z, final int d) {
		final int[] ids = new int[11];
		int n = 0;
		boolean inRegion=false;
		for (int i = 0; i < mapUrls.length; i++) {
			if (enabled[i] && z >= mapBounds[i][4] && z <= mapBounds[i][5]) {
				final int rf=z-mapBounds[i][6];
				// Check the tile against the map bounds, scaled by the difference to the reference zoom
				if ((rf<0 || x<<rf>=mapBounds[i][0] && x<mapBounds[i][2]>>rf && y<<rf>=mapBounds[i][1] && y<mapBounds[i][3]>>rf) &&
						(rf>=0 || x>>-rf >= mapBounds[i][0] && x>>-rf < mapBounds[i][2] && y>>-rf >= mapBounds[i][1] && y>>-rf < mapBounds[i][3]) &&
						!inRegion) {
					ids[n++] = i;
					inRegion=true;
				}
			}
		}
		// The overlays follow the regional map in the order 8, 9, 10, and 10 needs both
		// Settings.showTraffic and Settings.trafficService.
		if(Settings.showWikimapia) ids[n++]=8;
		if(Settings.showFon) ids[n++]=9;
		if(Settings.showTraffic && Settings.trafficService) ids[n++]=10;
		final int [] result=new int[n];
		System.arraycopy(ids, 0, result, 0, n);
		return result;
	}
}
