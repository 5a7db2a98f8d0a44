/*
 * A removable place labelled with name, drawn with marker index 17, or 18 while it is
 * selectedScreen, then painted as usual by BaseForm.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LocationScreen extends BaseForm {
   public LocationScreen(int mapPixelX, int mapPixelY, String name) throws Exception {
      super(6, "", 17, true);
      super.point = new GeoPoint(mapPixelX, mapPixelY);
      super.wrapText(name);
   }

   public boolean paintOn(Graphics g, Rect entry, boolean highlighted) {
      super.markerIndex = selectedScreen == this ? 18 : 17;
      return super.paintOn(g, entry, highlighted);
   }
}
