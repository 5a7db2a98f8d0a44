/*
 * Holds tiles for the screen in a fixed number of slots, using the valid, tiles and either images
 * or imageData arrays, all indexed by slot. store places a tile and returns its slot index, which
 * draw uses later; slots whose tile no longer fits the owner's view are freed during store. In
 * low-memory mode only the raw bytes are kept, and each draw decodes them again. decode hands its
 * result over through pendingImage, which store and draw read and then reset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileImageCache implements TrackingEndpoints {
	private MapCanvas owner;
	private int capacity;
	private CacheEntry[] tiles;
	private boolean[] valid;
	private Image[] images;
	private byte[][][] imageData;
	/**
	 * combinedImage and graphics hold the layered composite only while decode builds it.
	 */
	private Image pendingImage = null, combinedImage = null;
	private Graphics graphics;

	public TileImageCache(MapCanvas owner, int capacity) {
		this.owner = owner;
		resize(capacity, true);
	}

	/**
	 * Returns the slot already holding tile, or -1. It also frees every other valid slot whose
	 * tile is no longer valid for owner.view, dropping that slot's image or bytes.
	 */
	private int findAndEvict(CacheEntry tile) {
		int hit = -1;

		for (int i = 0; i < capacity; ++i) {
			if (!valid[i]) continue;
			if (tiles[i].equals(tile)) {
				hit = i;
			} else if (!tiles[i].isValidFor(owner.view)) {
				valid[i] = false;
				tiles[i] = null;
				if (Settings.lowMemory) imageData[i] = null;
				else images[i] = null;
			}
		}
		return hit;
	}

	public int store(CacheEntry tile) {
		// Tiles outside the current view are not cached.
		if (!tile.isValidFor(owner.view)) return -1;

		int index = findAndEvict(tile);
		if (index >= 0) return index;
		// Clears any leftover result before a new decode.
		pendingImage = null;

		if (!Settings.lowMemory) decode(tile.mapType, tile.data);
		// The first free slot, which may have been freed by findAndEvict just above.
		for (index = 0; index < capacity; ++index) {
			if (!valid[index]) break;
			if (tile.equals(tiles[index])) break;
		}
		// When all slots are in use the decoded image is discarded.
		if (index == capacity) {
			Log.logError(new StringBuffer("Screen cache full, tried to add ")
			.append(tile.getLabel()).toString());
			return -1;
		}
		valid[index] = true;
		tiles[index] = tile;
		if (Settings.lowMemory) {
			imageData[index] = tile.data;
		} else {
			images[index] = pendingImage;
		}
		pendingImage = null;
		return index;
	}

	private void decode(int layer, byte[][] data) {
		try {
			if (data == null || data.length == 0 || data[0] == null
			|| data[0].length == 0) throw new Exception("No image data (download error)");

			// Several byte arrays are layers drawn in order onto one blank square of side
			// 2^tileShift(layer), for example 256 for a shift of 8.
			if (data.length != 1) {
				if (data.length <= 1) throw new Exception("No image data (download error)");
				int size = 1 << CacheEntry.tileShift(layer);
				combinedImage = Image.createImage(size, size);
				graphics = combinedImage.getGraphics();

				for (int i = 0; i < data.length; ++i) {
					try {
						Image img = Image.createImage(data[i], 0,
						data[i].length);
						graphics.drawImage(img, 0, 0, Graphics.TOP
						| Graphics.LEFT);
						img = null;
					} catch (Exception e) {
						// Only an invalid first layer fails the whole tile.
						if (i == 0) throw e;
					}
				}
				pendingImage = combinedImage;
			} else pendingImage = Image.createImage(data[0], 0, data[0].length);
		} catch (Exception ex) {
			Log.logException(ex, false, "Invalid image data");
			pendingImage = CacheEntry.emptyImage;
		}
		// Released so that the composite is not kept beyond this call.
		graphics = null;
		combinedImage = null;
	}

	public int indexOf(CacheEntry key) {
		for (int i = 0; i < capacity; i++) {
			if (valid[i] && tiles[i].equals(key)) return i;
		}
		return -1;
	}

	/**
	 * Draws the image with its top-left corner at the tile index shifted to pixels, minus the view
	 * position, plus half the screen. For tile x 3, shift 8, view x 900 and half width 120, that
	 * is 768 − 900 + 120 = −12.
	 */
	public void draw(Graphics g, int index, Rect view) {
		Image image;
		int shift = CacheEntry.tileShift(tiles[index].mapType);
		int x = (tiles[index].x << shift) - view.x + Settings.halfScreenWidth;
		int y = (tiles[index].y << shift) - view.y + Settings.halfScreenHeight;
		if (Settings.lowMemory) {
			decode(tiles[index].mapType, imageData[index]);
			image = pendingImage;
			pendingImage = null;
		}
		else image = images[index] == null ? CacheEntry.emptyImage : images[index];
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Replaces the slot arrays with newCapacity slots and keeps the first min(old, new) slots
	 * unless clear is true. Only the image array for the current memory mode is allocated; the
	 * other is set to null. The constructor calls this with clear set and capacity still 0, so
	 * nothing is copied.
	 */
	public void resize(int newCapacity, boolean clear) {
		int lowCapacity = Math.min(capacity, newCapacity);
		capacity = newCapacity;
		boolean copy = !clear && lowCapacity > 0;
		if (Settings.lowMemory) {
			images = null;
			byte[][][] old = imageData;
			imageData = new byte[capacity][][];
			if (copy) {
				for (int i = 0; i < lowCapacity; ++i) imageData[i] = old[i];
			}
			old = null;
		} else {
			imageData = null;
			Image[] old = images;
			images = new Image[capacity];
			if (copy) System.arraycopy(old, 0, images, 0, lowCapacity);
			old = null;
		}
		boolean[] oldv = valid;
		valid = new boolean[capacity];
		if (copy) System.arraycopy(oldv, 0, valid, 0, lowCapacity);
		oldv = null;
		CacheEntry[] oldt = tiles;
		tiles = new CacheEntry[capacity];
		if (copy) System.arraycopy(oldt, 0, tiles, 0, lowCapacity);
		oldt = null;
	}

	/**
	 * Lists the tiles in valid slots that still fit the view, without freeing the others.
	 */
	public CacheEntry[] validTiles() {
		Vector vector = new Vector();
		for (int i = 0; i < capacity; ++i) {
			if (!valid[i]) continue;
			if (tiles[i] != null && tiles[i].isValidFor(owner.view)) {
				vector.addElement(tiles[i]);
			}
		}
		CacheEntry[] ret = new CacheEntry[vector.size()];
		vector.copyInto(ret);
		vector = null;
		return ret;
	}
}
