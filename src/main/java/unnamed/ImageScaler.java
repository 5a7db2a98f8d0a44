package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scales the map buffer during a zoom animation (MIDP 2 only). Pixels are copied one row at a
 * time, so no full-screen pixel array is needed.
 */
public class ImageScaler
{
	/**
	 * Returns a new (w >> n) x (h >> n) image of the whole source shrunk by 2^n, taking every
	 * 2^n-th pixel.
	 */
	public static Image shrinkImage(Image src, int n)
	{
		int w = src.getWidth(), h = src.getHeight();
		int width = w >> n, height = h >> n;
		Image result = Image.createImage(width, height);
		Graphics g = result.getGraphics();
		int[] row = new int[w];
		int[] scaled = new int[width];
		for (int y = 0; y < height; y++)
		{
			src.getRGB(row, 0, w, 0, y << n, w, 1);
			for (int x = 0; x < width; x++)
				scaled[x] = row[x << n];
			g.drawRGB(scaled, 0, width, 0, y, width, 1, false);
		}
		return result;
	}

	/**
	 * Returns a new image of the source's size showing the centre (w >> n) x (h >> n) region
	 * enlarged by 2^n, each pixel repeated 2^n times in both directions.
	 */
	public static Image enlargeImage(Image src, int n)
	{
		int w = src.getWidth(), h = src.getHeight();
		int width = w >> n, height = h >> n;
		// The same centred frame the canvas marks as the target zoom area.
		int left = (w >> 1) - (width >> 1), top = (h >> 1) - (height >> 1);
		// An odd size needs one more source pixel to fill the last output pixels.
		int columns = (w + (1 << n) - 1) >> n;
		Image result = Image.createImage(w, h);
		Graphics g = result.getGraphics();
		int[] row = new int[columns];
		int[] scaled = new int[w];
		for (int y = 0; y < h; y++)
		{
			// A new source row is read only when the output row moves to the next one.
			if ((y & ((1 << n) - 1)) == 0)
			{
				src.getRGB(row, 0, columns, left, top + (y >> n), columns, 1);
				for (int x = 0; x < w; x++)
					scaled[x] = row[x >> n];
			}
			g.drawRGB(scaled, 0, w, 0, y, w, 1, false);
		}
		return result;
	}
}
