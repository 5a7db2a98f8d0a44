package unnamed;

public class Rect
{
	public int x;
	public int y;
	public int zoom;
	public int layer;
	
	public Rect(int x, int y, int zoom, int layer)
	{
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.layer = layer;
	}

	/**
	 * Result is the other rectangle's position relative to this one, shifted so this one sits at
	 * the screen centre; equal positions give the screen centre.
	 */
	public GeoPoint offsetTo(Rect other)
	{
		return new GeoPoint(
				other.x - this.x + Settings.halfScreenWidth,
				other.y - this.y + Settings.halfScreenHeight);
	}
	
	/**
	 * True when a box of this size at (x, y) overlaps the screen at least partly; x may be as low
	 * as -width.
	 */
	public static boolean contains(int x, int y, int width, int height)
	{
		return (x >= -width
				&& y >= -height
				&& x < Settings.screenWidth
				&& y < Settings.screenHeight);
	}
	
	public Rect copy()
	{
		return new Rect(x, y, zoom, layer);
	}
	
	/**
	 * Compares two rectangles for equality
	 * @param other The rectangle to compare this one to.
	 * @return Whether the two rectangles have the same position, zoom and layer.
	 */
	public boolean equals(Object other)
	{
		// The null test is already covered by instanceof, which is false for null.
		if (other == null || !(other instanceof Rect))
			return false;
		
		Rect o = (Rect)other;
		return (this.x == o.x
				&& this.y == o.y
				&& this.zoom == o.zoom
				&& this.layer == o.layer);
	}
}
