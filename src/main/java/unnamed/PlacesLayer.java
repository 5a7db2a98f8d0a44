package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Places of the app server's GeoRSS/Atom feed for the map view: points with a text, a link and a
 * date, or areas when an item has a georss:box.
 */
public class PlacesLayer extends BaseScreen implements TrackingEndpoints, DownloadItem {

	public PlacesLayer() {
		init(Localization.getMessage(226));
	}

	public String getTitle() {
		return Localization.getMessage(226);
	}

	public Image getIcon() {
		return BaseForm.getMarkerImage(16);
	}

	public void show() {
		setMenu(new int[] {loaded ? 243 : 242, 397, 214});
		midlet.pushCurrent(placeList);
	}

	private void onMenuSelect() {
		switch (placeList.getSelectedIndex()) {
		case 0:
			if (loaded) {
				loaded = false;
				places = emptyItems;
				midlet.showMainScreen();
				break;
			}
			// Showing loads, as Download does.
		case 1:
			// Loads the places of the current view.
			loaded = true;
			Settings.mapLoader.enqueue(this);
			midlet.showMainScreen();
			break;
		case 2:
			fillResults(getTitle(), places);
			showResults(false);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == CommandRegistry.cancelCommand || c == CommandRegistry.backCommand) midlet.goBack();
		else if (d == placeList) onMenuSelect();
		else if (d == resultList) placeCommand(c);
	}

	/**
	 * BBOX is west,south,east,north of the view in degrees.
	 */
	public String getText() {
		GeoPoint[] c = viewCorners();
		return "http://www.app-server.example/places.php?BBOX=" + StringUtil.formatNumber(c[0].lon, 6) + ','
			+ StringUtil.formatNumber(c[1].lat, 6) + ',' + StringUtil.formatNumber(c[1].lon, 6) + ','
			+ StringUtil.formatNumber(c[0].lat, 6);
	}

	public void setData(byte[][] data) {
		if (!loaded) return;
		places = parseFeed(getTitle(), StringUtil.bytesToString(data[0]), 50, true);
		midlet.updateOverlays(true, false);
		if (places.length == 0) midlet.showMessage(getTitle(), Localization.getMessage(236), false);
	}

	public void reset() {
		loaded = false;
		places = emptyItems;
		midlet.updateOverlays(true, false);
		midlet.showMessage(getTitle(), Localization.getMessage(239), false);
	}

	/**
	 * An item with a georss:box ("south west north east") becomes a GridCell; any other a
	 * DetailsScreen with the description, the link and the date.
	 */
	public BaseForm createFeedPlace(String text, GeoPoint point, String description, boolean atom) {
		String box = StringUtil.getElement(description, "georss:box", false, false);
		if (box != null) {
			try {
				String[] b = StringUtil.split(box.trim(), ' ');
				// GridCell reads west, east, south, north.
				return new GridCell("0|" + b[1] + '|' + b[3] + '|' + b[0] + '|' + b[2] + "|0|" + text);
			} catch (Exception e) {
			}
		}
		DetailsScreen d = new DetailsScreen();
		d.wrapText(text);
		d.reset(point);
		d.firstText = StringUtil.getElement(description, atom ? "summary" : "description", false, false);
		d.secondText = atom ? StringUtil.extractValue(description, "href=", "\"")
			: StringUtil.getElement(description, "link", false, false);
		d.thirdText = StringUtil.getElement(description, atom ? "updated" : "pubDate", false, false);
		return d;
	}
}
