/*
 * Places a waypoint on the map with type 1 and marker index 2, and caches its screen position at
 * the given zoom and layer at once. Its details form adds NAC, distance and bearing rows, and
 * refreshItems also fills the distance. It handles open, edit and delete itself and passes other
 * commands to BaseForm.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

/**
 * A point with time, distance and bearing items, edited and removed through Settings.waypoints.
 */
public class LocationMessage extends BaseForm {
   public int zoom;
   public int layer;

   public LocationMessage(String text, GeoPoint location, int zoom, int layer) {
      super(1, text, 2);
      super.items = new Item[]{nameItem, latitudeItem, longitudeItem, nacItem, distanceItem, bearingItem};
      super.commands = new Command[]{cancelCommand, openCommand, editCommand, deleteCommand, addFavoriteCommand, removeFavoriteCommand, sendBySmsCommand};
      super.point = location;
      this.zoom = zoom;
      this.layer = layer;
      // point is set first because updateScreenPoint converts it.
      super.updateScreenPoint(zoom, layer);
   }

   public void refreshItems() {
      super.refreshItems();
      super.updateDistance();
   }

   public void commandAction(Command command, Displayable originScreen) {
      if (command == editCommand) {
         Settings.waypoints.startEdit(this, originScreen);
      } else if (command == deleteCommand) {
         Settings.waypoints.startDelete(this, originScreen);
      } else if (command == openCommand) {
         super.showOnMap();
      } else {
         super.commandAction(command, originScreen);
      }

   }
}
