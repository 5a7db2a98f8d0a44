package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A route from the GPS position (or, without a fix, the waypoints' start point) to a destination,
 * with its steps. MapUpdateThread asks for it again when the GPS start has moved.
 */
public class RouteLayer extends BaseScreen implements TrackingEndpoints, DownloadItem {
	private GeoPoint from, to;
	private GeoPoint[] line = new GeoPoint[0];
	private Rect[] pixels;

	/**
	 * The destination marker; it also draws the route line, and is on the map while any part of
	 * the line is.
	 */
	private class RouteEnd extends LocationScreen {
		RouteEnd(GeoPoint p) throws Exception {
			super(p.lon, p.lat, Localization.getMessage(246));
		}

		public boolean paintOn(Graphics g, Rect view, boolean highlighted) {
			Rect[] px = pixels(view);
			g.setColor(0x3050e0);
			for (int i = 1; i < px.length; i++) {
				if (crosses(px[i - 1], px[i], view)) {
					GeoPoint a = view.offsetTo(px[i - 1]), b = view.offsetTo(px[i]);
					drawLine(g, a.lon, a.lat, b.lon, b.lat);
				}
			}
			return super.paintOn(g, view, highlighted);
		}

		public boolean containsPoint(Rect view) {
			Rect[] px = pixels(view);
			for (int i = 1; i < px.length; i++) if (crosses(px[i - 1], px[i], view)) return true;
			return super.containsPoint(view);
		}
	}

	public RouteLayer() {
		init(Localization.getMessage(244));
	}

	public String getTitle() {
		return Localization.getMessage(244);
	}

	public Image getIcon() {
		return BaseForm.getMarkerImage(17);
	}

	public void show() {
		setMenu(new int[] {245, 214, 241});
		midlet.pushCurrent(placeList);
	}

	private void onMenuSelect() {
		switch (placeList.getSelectedIndex()) {
		case 0:
			GeoPoint p = midlet.mapView.currentPoint();
			to = new GeoPoint(p.lon, p.lat);
			from = midlet.getCurrentLocation() == null ? Settings.waypoints.getStartPoint().point : null;
			// ready makes MapUpdateThread send the request even when the text is unchanged.
			loaded = ready = true;
			midlet.layerUpdater.requestUpdate(true);
			midlet.showMainScreen();
			break;
		case 1:
			fillResults(getTitle(), visiblePlaces);
			showResults(false);
			break;
		case 2:
			loaded = false;
			places = visiblePlaces = emptyItems;
			midlet.showMainScreen();
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == CommandRegistry.cancelCommand || c == CommandRegistry.backCommand) midlet.goBack();
		else if (d == placeList) onMenuSelect();
		else if (d == resultList) placeCommand(c);
	}

	private GeoPoint start() {
		return from != null ? from : midlet.getCurrentLocation();
	}

	/**
	 * A GPS start is sent with 3 decimals, so the route is asked for again after about 100 m.
	 */
	public String getText() {
		GeoPoint s = start();
		if (to == null || s == null) return null;
		return "http://www.app-server.example/route.php?saddr=" + (from != null ? from.toString()
			: StringUtil.formatNumber(s.lat / 1000, 3) + ',' + StringUtil.formatNumber(s.lon / 1000, 3))
			+ "&daddr=" + to;
	}

	/**
	 * Placemarks with a Point are the steps; the line is the LineString of the last Placemark, or
	 * else runs through the start, the steps and the destination.
	 */
	public void setData(byte[][] data) {
		ready = false;
		if (!loaded) return;
		String s = StringUtil.bytesToString(data[0]);
		BaseForm[] steps = parseFeed(getTitle(), s, 200, false);
		Vector v = new Vector();
		GeoPoint a = start();
		try {
			if (a != null) v.addElement(new LocationScreen(a.lon, a.lat, Localization.getMessage(from == null ? 175 : 196)));
			for (int i = 0; i < steps.length; i++) v.addElement(steps[i]);
			v.addElement(new RouteEnd(to));
		} catch (Exception e) {
			reset();
			return;
		}
		BaseForm[] list = new BaseForm[v.size()];
		v.copyInto(list);
		String c = StringUtil.getElement(StringUtil.getElement(s, "LineString", false, false), "coordinates", false, false);
		GeoPoint[] l = c != null ? parseLine(c) : new GeoPoint[list.length];
		for (int i = 0; c == null && i < list.length; i++) l[i] = list[i].point;
		line = l;
		pixels = null;
		visiblePlaces = list;
		// The destination goes first, so the line is painted under the other markers.
		places = new BaseForm[list.length];
		places[0] = list[list.length - 1];
		System.arraycopy(list, 0, places, 1, list.length - 1);
		midlet.updateOverlays(true, false);
	}

	/**
	 * KML coordinates: "lon,lat[,alt]" tuples separated by spaces or line breaks.
	 */
	private static GeoPoint[] parseLine(String c) {
		String[] t = StringUtil.split(StringUtil.replace(StringUtil.replace(c, "\n", " "), "\t", " "), ' ');
		Vector v = new Vector();
		for (int i = 0; i < t.length; i++) {
			String[] f = StringUtil.split(t[i], ',');
			if (f.length >= 2) v.addElement(new GeoPoint(StringUtil.parseFixed(f[0], 6), StringUtil.parseFixed(f[1], 6)));
		}
		GeoPoint[] p = new GeoPoint[v.size()];
		v.copyInto(p);
		return p;
	}

	/**
	 * The line's pixel positions, converted again only when the zoom or map type changes.
	 */
	private Rect[] pixels(Rect view) {
		Rect[] px = pixels;
		if (px == null || px.length > 0 && (px[0].zoom != view.zoom || px[0].layer != view.layer)) {
			px = new Rect[line.length];
			for (int i = 0; i < px.length; i++) px[i] = GeoPoint.toPixel(line[i], view.zoom, view.layer);
			pixels = px;
		}
		return px;
	}

	/**
	 * Whether the box around the segment a-b overlaps the screen.
	 */
	private static boolean crosses(Rect a, Rect b, Rect view) {
		return Math.max(a.x, b.x) >= view.x - Settings.halfScreenWidth && Math.min(a.x, b.x) < view.x + Settings.halfScreenWidth
			&& Math.max(a.y, b.y) >= view.y - Settings.halfScreenHeight && Math.min(a.y, b.y) < view.y + Settings.halfScreenHeight;
	}

	/**
	 * A thick line: GeoMath's when the device has floating point, else PreciseGeoMath's.
	 */
	private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		if (Settings.floatSupported) GeoMath.drawArrow(g, x1, y1, x2, y2);
		else PreciseGeoMath.drawLine3(g, x1, y1, x2, y2);
	}

	public void reset() {
		loaded = ready = false;
		places = visiblePlaces = emptyItems;
		midlet.updateOverlays(true, false);
		midlet.showMessage(getTitle(), Localization.getMessage(239), false);
	}

	public BaseForm createPlace(String text, GeoPoint point, String description) {
		TextEntryItem t = new TextEntryItem(1, 0, text == null ? getTitle() : text);
		t.reset(point);
		String d = StringUtil.getElement(description, "description", false, false);
		t.description = d == null ? "" : d;
		return t;
	}
}
