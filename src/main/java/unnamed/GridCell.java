/*
 * A map grid cell parsed from a '|'-separated record, shown as a rectangle on the map. The
 * constructor builds its geographic bounds and centre point. updateBounds caches their pixel
 * corners per zoom and layer, and both paintOn and containsPoint call it before they use topLeft
 * and bottomRight. refreshItems writes the bounds into the shared form items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public class GridCell extends BaseForm
{
	/**
	 * The cell type.
	 */
	public int kind;
	
	/**
	 * The cell bounds
	 */
	private Bounds cellBounds;
	
	public String text;
	
	/**
	 * Screen coordinates of the top-left cell corner.
	 */
	public Rect topLeft;
	
	/**
	 * Screen coordinates of the bottom-right cell corner.
	 */
	public Rect bottomRight;
	
	public int steps;
	
	public GridCell(String cell) throws Exception
	{
		super(5, "", 16, true);
		
		items = new Item[]{
				BaseForm.nameItem,
				BaseForm.boundsItem,
				BaseForm.nacItem};
		
		// Token order is kind, x1, y1, x2, y2, steps, text; a record with fewer than seven tokens
		// throws.
		String[] tokens = StringUtil.split(cell, '|');
		this.kind = Integer.parseInt(tokens[0]);
		int x1 = StringUtil.parseFixed(tokens[1], 6);
		int y1 = StringUtil.parseFixed(tokens[2], 6);
		int x2 = StringUtil.parseFixed(tokens[3], 6);
		int y2 = StringUtil.parseFixed(tokens[4], 6);
		// Bounds takes both x values before both y values, unlike the token order.
		cellBounds = new Bounds(
				x1, x2, y1, y2);
		steps = Integer.parseInt(tokens[5]);
		wrapText(tokens[6]);
		// The text field is left empty; tokens[6] goes only to wrapText.
		text = "";
		point = cellBounds.getCenter();
	}
	
	public void refreshItems()
	{
		super.refreshItems();
		BaseForm.boundsItem.setText(
				  StringUtil.formatCoordinate(cellBounds.maxY, true, true)
				+ ",\n"
				+ StringUtil.formatCoordinate(cellBounds.minX, false, true)
				+ ",\n"
				+ StringUtil.formatCoordinate(cellBounds.minY, true, true)
				+ ",\n"
				+ StringUtil.formatCoordinate(cellBounds.maxX, false, true));
		BaseForm.nacItem.setText(NacCodec.formatBounds(cellBounds, -1));
	}
	
	/**
	 * Map pixel corners are recomputed only when the zoom or layer changes or nothing is cached yet.
	 */
	public void updateBounds(int zoom, int layer)
	{
		if (screenPos == null
				|| screenPos.zoom != zoom
				|| screenPos.layer != layer)
		{
			screenPos = GeoPoint.toPixel(
					point, zoom, layer);

			topLeft = GeoPoint.toPixel(
					cellBounds.getMin(), zoom, layer);
			
			bottomRight = GeoPoint.toPixel(
					cellBounds.getMax(), zoom, layer);
			
			// Pixel y can run opposite to latitude, so the corners are swapped to keep height
			// positive: topLeft.y 120 and bottomRight.y 80 become 80 and 120.
			if (bottomRight.y < topLeft.y)
			{
				int tmp = topLeft.y;
				topLeft.y = bottomRight.y;
				bottomRight.y = tmp;
			}
		}
	}
	
	public boolean paintOn(Graphics g, Rect scr, boolean highlighted)
	{
		updateBounds(scr.zoom, scr.layer);
		int x = topLeft.x - scr.x + Settings.halfScreenWidth;
		int y = topLeft.y - scr.y + Settings.halfScreenHeight;
		int width = bottomRight.x - topLeft.x;
		int height = bottomRight.y - topLeft.y;
		// An outer frame, orange when this cell is the selected screen and black otherwise, is
		// drawn with a white frame inset one pixel inside it; highlighted is returned unchanged.
		g.setColor((BaseForm.selectedScreen == this)? 0xfba723 : 0x000000);
		g.drawRect(x, y, width, height);
		g.setColor(0xffffff);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		return highlighted; 
	}
	
	public boolean containsPoint(Rect scr)
	{
		updateBounds(scr.zoom, scr.layer);
		// Overlap test against a view rect centred on scr, half-sized by halfScreenWidth and
		// halfScreenHeight.
		if (bottomRight.x >= scr.x - Settings.halfScreenWidth
				&& topLeft.x < scr.x + Settings.halfScreenWidth
				&& bottomRight.y >= scr.y - Settings.halfScreenHeight
				&& topLeft.y < scr.y + Settings.halfScreenHeight)
			return true;
		else
			return false;
	}
}
