package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Keeps one search term and shows what the search service finds for it in the map view, until
 * it is searched again for another view or cleared.
 */
public class LocalSearchLayer extends BaseScreen implements TrackingEndpoints, DownloadItem {
	private TextField termField = new TextField(Localization.getMessage(234), "", 100, TextField.ANY);
	private String term;

	public LocalSearchLayer() {
		init(Localization.getMessage(240));
	}

	public String getTitle() {
		return Localization.getMessage(240);
	}

	public Image getIcon() {
		return BaseForm.getMarkerImage(0);
	}

	public void show() {
		setMenu(new int[] {252, 397, 214, 241});
		midlet.pushCurrent(placeList);
	}

	private void onMenuSelect() {
		switch (placeList.getSelectedIndex()) {
		case 0:
			showForm(new Item[] {termField}, CommandRegistry.searchCommand);
			break;
		case 1:
			search(term == null ? "" : term);
			break;
		case 2:
			fillResults(term, visiblePlaces);
			showResults(false);
			break;
		case 3:
			term = null;
			places = visiblePlaces = emptyItems;
			midlet.showMainScreen();
		}
	}

	/**
	 * Searches text in the current view; the results replace the old ones on the map.
	 */
	public void search(String text) {
		if (text.length() == 0) {
			midlet.showAlert(Localization.getMessage(235));
			return;
		}
		term = text;
		Settings.mapLoader.enqueue(this);
		midlet.showMainScreen();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == CommandRegistry.cancelCommand || c == CommandRegistry.backCommand) midlet.goBack();
		else if (d == placeList) onMenuSelect();
		else if (c == CommandRegistry.searchCommand) search(termField.getString().trim());
		else if (d == resultList) placeCommand(c);
	}

	public String getText() {
		return term == null ? null : BookmarksScreen.searchUrl(term);
	}

	public void setData(byte[][] data) {
		visiblePlaces = parseFeed(term, StringUtil.bytesToString(data[0]), 20, false);
		places = located(visiblePlaces);
		midlet.updateOverlays(true, false);
		if (visiblePlaces.length == 0) midlet.showMessage(getTitle(), Localization.getMessage(236), false);
	}

	public void reset() {
		places = visiblePlaces = emptyItems;
		midlet.updateOverlays(true, false);
		midlet.showMessage(getTitle(), Localization.getMessage(239), false);
	}

	public BaseForm createPlace(String text, GeoPoint point, String description) {
		return BookmarksScreen.newEntry(text == null ? term : text, point, description);
	}
}
