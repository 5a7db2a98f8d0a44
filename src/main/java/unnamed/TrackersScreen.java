package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Positions of the GPS trackers whose IDs are kept in placeStore, fetched from the app server
 * while Settings.trackerUpdates is set, every Settings.trackerInterval minutes (the settings of
 * the layer screen SettingsScreen).
 */
public class TrackersScreen extends BaseScreen implements TrackingEndpoints, DownloadItem {
	private TextField idField = new TextField(Localization.getMessage(248), "", 50, TextField.ANY);

	public TrackersScreen() {
		init(Localization.getMessage(247));
	}

	public String getTitle() {
		return Localization.getMessage(247);
	}

	public Image getIcon() {
		return BaseForm.getMarkerImage(33);
	}

	/**
	 * Starts or stops the updates after the settings or the IDs changed.
	 */
	public void refresh() {
		update();
		if (loaded) Settings.mapLoader.enqueue(this);
		midlet.updateOverlays(true, false);
	}

	private void update() {
		loaded = Settings.trackerUpdates && placeStore.size() > 0;
		setUpdateInterval(loaded ? Settings.trackerInterval * 60 : 0);
		if (!loaded) places = emptyItems;
	}

	/**
	 * Reads the IDs and starts the updates; MapUpdateThread sends the first request.
	 */
	public void loadPlaces(DataInputStream in) {
		super.loadPlaces(in);
		update();
	}

	public void show() {
		setMenu(new int[] {Settings.trackerUpdates ? 243 : 242, 371, 214, 373, 103});
		midlet.pushCurrent(placeList);
	}

	private void onMenuSelect() {
		switch (placeList.getSelectedIndex()) {
		case 0:
			Settings.trackerUpdates = !Settings.trackerUpdates;
			refresh();
			midlet.showMainScreen();
			break;
		case 1:
			idField.setString("");
			showForm(new Item[] {idField}, CommandRegistry.okCommand);
			break;
		case 2:
			fillResults(getTitle(), places);
			showResults(false);
			break;
		case 3:
			if (placeStore.size() == 0) {
				midlet.showMessage(getTitle(), Localization.getMessage(236), false);
				break;
			}
			secondaryList.setTitle(Localization.getMessage(373));
			StringUtil.clearList(secondaryList);
			for (int i = 0; i < placeStore.size(); i++) secondaryList.append((String) placeStore.get(i), null);
			secondaryList.setCommandListener(this);
			midlet.pushCurrent(secondaryList);
			break;
		case 4:
			midlet.layers[7].show();
		}
	}

	private void changed(String id, int message) {
		refresh();
		midlet.showMessage(getTitle(), id + ' ' + Localization.getMessage(message), true);
		midlet.runStep(1);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == CommandRegistry.cancelCommand || c == CommandRegistry.backCommand) midlet.goBack();
		else if (d == placeList) onMenuSelect();
		else if (d == secondaryList) {
			String id = (String) placeStore.get(secondaryList.getSelectedIndex());
			placeStore.remove(id);
			changed(id, 238);
		} else if (c == CommandRegistry.okCommand) {
			String id = idField.getString().trim();
			if (id.length() == 0) {
				midlet.showAlert(Localization.getMessage(255));
				return;
			}
			placeStore.add(id);
			changed(id, 237);
		} else if (d == resultList) placeCommand(c);
	}

	public String getText() {
		if (placeStore.size() == 0) return null;
		StringBuffer url = new StringBuffer("http://www.app-server.example/trackers.php?id=");
		for (int i = 0; i < placeStore.size(); i++) {
			if (i > 0) url.append(',');
			url.append(StringUtil.urlEncode((String) placeStore.get(i)));
		}
		return url.toString();
	}

	/**
	 * Reads each &lt;point user="ID" .../&gt; element of the reply as a PositionScreen.
	 */
	public void setData(byte[][] data) {
		if (!loaded) return;
		String s = StringUtil.bytesToString(data[0]);
		Vector v = new Vector();
		for (int i = s.indexOf("<point "); i >= 0; i = s.indexOf("<point ", i + 1)) {
			String p = s.substring(i, s.indexOf('>', i));
			try {
				v.addElement(new PositionScreen(StringUtil.extractValue(p, "user=", "\""), p));
			} catch (Exception e) {
			}
		}
		BaseForm[] p = new BaseForm[v.size()];
		v.copyInto(p);
		places = p;
		midlet.updateOverlays(true, false);
	}

	/**
	 * Takes the positions off the map until the next update.
	 */
	public void reset() {
		places = emptyItems;
		midlet.updateOverlays(true, false);
	}
}
