package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * The search screen. It searches the app server around the map view and keeps up to 20
 * favourites in placeStore: position keys ("lat,lon") or addresses. While showPlaces is set the
 * favourites are the places on the map. Its statics serve LocalSearchLayer too.
 */
public class BookmarksScreen extends BaseScreen implements TrackingEndpoints, DownloadItem {
	public boolean showPlaces;
	private TextField searchField = new TextField(Localization.getMessage(234), "", 100, TextField.ANY);
	private String query;
	// {name, position key} of a favourite, by its placeStore entry; both may be "".
	private Hashtable info = new Hashtable();

	public BookmarksScreen() {
		init(Localization.getMessage(252));
	}

	public String getTitle() {
		return Localization.getMessage(252);
	}

	public Image getIcon() {
		return BaseForm.getMarkerImage(1);
	}

	public void show() {
		fillMenu();
		midlet.pushCurrent(placeList);
	}

	/**
	 * Puts this screen's menu in the shared placeList; its row 3 shows or hides the favourites.
	 */
	private void fillMenu() {
		setMenu(new int[] {252, 214, 231, showPlaces ? 233 : 232});
	}

	private void onMenuSelect() {
		switch (placeList.getSelectedIndex()) {
		case 0:
			showForm(new Item[] {searchField}, CommandRegistry.searchCommand);
			break;
		case 1:
			fillResults(title, visiblePlaces);
			showResults(false);
			break;
		case 2:
			showList();
			showResults(false);
			break;
		case 3:
			if (showPlaces) hideList();
			else showList();
			midlet.showMainScreen();
		}
	}

	public void search(String text) {
		if (text.length() == 0) {
			midlet.showAlert(Localization.getMessage(235));
			return;
		}
		query = text;
		midlet.pushCurrent(null);
		showDetail(this, getTitle(), Localization.getMessage(431));
		Settings.mapLoader.enqueue(this);
	}

	/**
	 * Shows the favourites on the map and fills resultList with them.
	 */
	public void showList() {
		BaseForm[] f = favourites();
		places = located(f);
		showPlaces = true;
		fillResults(Localization.getMessage(231), f);
	}

	public void hideList() {
		places = visiblePlaces = emptyItems;
		showPlaces = false;
	}

	/**
	 * Paints a square at the screen edge for each place outside the screen.
	 */
	public void drawPlaces(Graphics g, Rect view) {
		BaseForm[] p = places;
		g.setColor(0xff0000);
		for (int i = 0; i < p.length; i++) {
			p[i].updateScreenPoint(view.zoom, view.layer);
			GeoPoint s = view.offsetTo(p[i].screenPos);
			int x = Math.max(3, Math.min(Settings.screenWidth - 4, s.lon));
			int y = Math.max(3, Math.min(Settings.screenHeight - 4, s.lat));
			if (x != s.lon || y != s.lat) g.fillRect(x - 3, y - 3, 7, 7);
		}
	}

	private BaseForm[] favourites() {
		BaseForm[] f = new BaseForm[placeStore.size()];
		for (int i = 0; i < f.length; i++) {
			String e = (String) placeStore.get(i);
			String[] v = (String[]) info.get(e);
			TextEntryScreen t = new TextEntryScreen();
			GeoPoint p = parseKey(e);
			if (p == null) {
				t.address = e;
				if (v != null) p = parseKey(v[1]);
			}
			t.wrapText(v != null && v[0].length() > 0 ? v[0] : e);
			t.reset(p);
			f[i] = t;
		}
		return f;
	}

	private static GeoPoint parseKey(String key) {
		int i = key.indexOf(',');
		try {
			return new GeoPoint(StringUtil.parseFixed(key.substring(i + 1), 6),
				StringUtil.parseFixed(key.substring(0, i), 6));
		} catch (Exception e) {
			return null;
		}
	}

	public void add(String name, String key) {
		addEntry(name, key);
	}

	/**
	 * A search result with that address gives an unnamed favourite its name and position.
	 */
	public void addEntry(String name, String address) {
		String key = "";
		BaseForm[][] lists = {visiblePlaces, midlet.layers[1].getPlaces()};
		for (int j = 0; j < lists.length; j++) {
			for (int i = 0; name == null && i < lists[j].length; i++) {
				BaseForm p = lists[j][i];
				if (p instanceof TextEntryScreen && ((TextEntryScreen) p).address.equals(address) && p.point != null) {
					name = p.text;
					key = GeoPoint.toKey(p.point);
				}
			}
		}
		placeStore.add(address);
		info.put(address, new String[] {name == null ? "" : name, key});
		changed(name == null ? address : name, 237);
	}

	public void remove(String name, String key) {
		removeEntry(name, key);
	}

	public void removeEntry(String name, String address) {
		if (!placeStore.remove(address)) return;
		info.remove(address);
		changed(name == null ? address : name, 238);
	}

	private void changed(String label, int message) {
		BaseForm[] f = favourites();
		if (showPlaces) places = located(f);
		// The favourites list in resultList is filled again; with no favourites left it is empty.
		if (resultList.getTitle().equals(Localization.getMessage(231))) {
			StringUtil.clearList(resultList);
			fillResults(Localization.getMessage(231), f);
		}
		midlet.updateOverlays(true, false);
		midlet.showMessage(Localization.getMessage(231), label + ' ' + Localization.getMessage(message), false);
		midlet.runStep(1);
	}

	/**
	 * Reads the name and position key of each favourite, in placeStore order.
	 */
	public void loadExtra(DataInputStream in) throws IOException {
		int n = in.readInt();
		for (int i = 0; i < n; i++) info.put(placeStore.get(i), new String[] {in.readUTF(), in.readUTF()});
	}

	public void saveExtra(DataOutputStream out) throws IOException {
		int n = placeStore.size();
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			String[] v = (String[]) info.get(placeStore.get(i));
			out.writeUTF(v == null ? "" : v[0]);
			out.writeUTF(v == null ? "" : v[1]);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == CommandRegistry.cancelCommand || c == CommandRegistry.backCommand) midlet.goBack();
		else if (d == placeList) onMenuSelect();
		else if (c == CommandRegistry.searchCommand) search(searchField.getString().trim());
		else if (d == resultList) placeCommand(c);
	}

	public String getText() {
		return query == null ? null : searchUrl(query);
	}

	public void setData(byte[][] data) {
		BaseForm[] r = parseFeed(query, StringUtil.bytesToString(data[0]), 20, false);
		places = located(r);
		showPlaces = false;
		fillResults(query, r);
		showResults(true);
		midlet.updateOverlays(true, false);
	}

	/**
	 * Clears the results and favourites from the map and puts the menu back in placeList, where
	 * the map's key 2 picks its row 3; a failed search also says so.
	 */
	public void reset() {
		hideList();
		fillMenu();
		if (midlet.display.getCurrent() == detailForm && query != null)
			midlet.showMessageAndReturn(getTitle(), Localization.getMessage(239), null);
	}

	public BaseForm createPlace(String text, GeoPoint point, String description) {
		return newEntry(text == null ? query : text, point, description);
	}

	/**
	 * A search result with the KML address and phone number. A "did you mean" suggestion has no
	 * point and keeps its text as the address to search.
	 */
	static BaseForm newEntry(String text, GeoPoint point, String description) {
		TextEntryScreen t = new TextEntryScreen();
		t.wrapText(text);
		t.reset(point);
		String s = StringUtil.getElement(description, "address", false, false);
		t.address = s != null ? s : point == null ? text : "";
		s = StringUtil.getElement(description, "phoneNumber", false, false);
		t.phone = s != null ? s : "";
		return t;
	}

	static String searchUrl(String q) {
		GeoPoint[] c = viewCorners();
		return "http://www.app-server.example/search.php?q=" + StringUtil.urlEncode(q)
			+ "&ll=" + midlet.mapView.currentPoint() + "&spn=" + StringUtil.formatNumber(c[0].lat - c[1].lat, 6)
			+ ',' + StringUtil.formatNumber(c[1].lon - c[0].lon, 6);
	}
}
