package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One map tile: its tile indexes, zoom and map type, and the downloaded image data, one part per
 * layer with the base map first.
 */
public class CacheEntry implements DownloadItem, Stamped
{
	/** Canvas told about every finished tile. */
	public static MapCanvas owner;
	/** Drawn for tiles without usable image data. */
	public static Image emptyImage;

	public int x, y, zoom, mapType;
	public byte[][] data;

	/**
	 * px and py are map pixel coordinates anywhere inside the tile; they are floored to tile
	 * indexes. x is not wrapped here, so the tile is drawn where it was requested.
	 */
	public CacheEntry(int px, int py, int zoom, int layer)
	{
		int shift = tileShift(layer);
		this.x = px >> shift;
		this.y = py >> shift;
		this.zoom = zoom;
		this.mapType = layer;
	}

	public static void loadImages() throws IOException
	{
		int size = 1 << tileShift(0);
		emptyImage = Image.createImage(size, size);
	}

	/**
	 * log2 of the tile edge in pixels, the same 256 px for every layer.
	 */
	public static int tileShift(int layer)
	{
		return 8;
	}

	/**
	 * True when the tile has the view's zoom and layer and at least partly covers the screen.
	 */
	public boolean isValidFor(Rect view)
	{
		int shift = tileShift(mapType), size = 1 << shift;
		int left = (x << shift) - view.x + Settings.halfScreenWidth;
		int top = (y << shift) - view.y + Settings.halfScreenHeight;
		return zoom == view.zoom && mapType == view.layer
				&& left > -size && left < Settings.screenWidth
				&& top > -size && top < Settings.screenHeight;
	}

	/**
	 * Network URLs of the base map and the enabled overlays, joined by '|'. The zoom sent is the
	 * one shown to the user, 17 - zoom, and x is wrapped around the date line.
	 */
	public String getText()
	{
		int tileX = x & ((1 << (17 - zoom)) - 1);
		StringBuffer url = new StringBuffer();
		if (mapType < Settings.mapTypeCount)
		{
			url.append("http://tiles.daltalio.example/").append(Settings.cachedKeys[mapType]);
			url.append("?v=").append(Settings.mapVersions[mapType]);
			url.append("&x=").append(tileX).append("&y=").append(y).append("&z=").append(17 - zoom);
		}
		else
		{
			// Custom URL templates take the placeholders {x}, {y} and {z} (z = 17 - zoom).
			String template = Settings.customServerUrls[mapType - Settings.mapTypeCount];
			template = StringUtil.replace(template, "{x}", Integer.toString(tileX));
			template = StringUtil.replace(template, "{y}", Integer.toString(y));
			url.append(StringUtil.replace(template, "{z}", Integer.toString(17 - zoom)));
		}
		int[] layers = Settings.tileFlags.getLayerIndices(tileX, y, zoom, mapType);
		for (int i = 0; i < layers.length; i++)
		{
			String part = Settings.tileFlags.buildUrl(tileX, y, zoom, mapType, layers[i]);
			// Layers without a URL are left out, since an empty part fails the whole download.
			if (part != null && part.length() > 0)
				url.append('|').append(part);
		}
		return url.toString();
	}

	/**
	 * Request for the memory-card store: a 9-character prefix, then "mapType,zoom,x,y" with the
	 * zoom shown to the user, as the store's folders and quadkeys count it.
	 */
	public String getCacheUrl()
	{
		return new StringBuffer("cache:///").append(mapType).append(',').append(17 - zoom)
				.append(',').append(x & ((1 << (17 - zoom)) - 1)).append(',').append(y).toString();
	}

	public void setData(byte[][] data)
	{
		this.data = data;
		owner.tileLoaded(this);
	}

	/**
	 * A failed download leaves the tile without data, so it is shown as emptyImage.
	 */
	public void reset()
	{
		setData(null);
	}

	public String getLabel()
	{
		return new StringBuffer().append(mapType).append(',').append(zoom).append(',').append(x)
				.append(',').append(y).toString();
	}

	/**
	 * The size of the image data in bytes, which the memory cache counts against its capacity.
	 */
	public long getDataSize()
	{
		long size = 0;
		if (data != null)
		{
			for (int i = 0; i < data.length; i++)
			{
				if (data[i] != null)
					size += data[i].length;
			}
		}
		return size;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof CacheEntry))
			return false;
		CacheEntry other = (CacheEntry) obj;
		return x == other.x && y == other.y && zoom == other.zoom && mapType == other.mapType;
	}

	public int hashCode()
	{
		return ((mapType * 31 + zoom) * 31 + x) * 31 + y;
	}
}
