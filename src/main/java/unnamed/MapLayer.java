package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Fleet tracking ("backup"). While active it reports the GPS position to
 * trackingUrls[Settings.backupPort] every Settings.sendSeconds and shows the fleet markers of
 * the reply; the first marker is this device. Starting also asks c2c.php whether the account may
 * use the service.
 */
public class MapLayer extends BaseScreen implements TrackingEndpoints {
	private boolean active;
	private Timer timer;
	private TextInputForm own;
	private int page;
	private ChoiceGroup enabledChoice, serverChoice, modeChoice;
	private TextField userField, tidField, nameField, intervalField;

	public MapLayer() {
		init(Localization.getMessage(445));
	}

	public String getTitle() {
		return Localization.getMessage(445);
	}

	public Image getIcon() {
		return BaseForm.getMarkerImage(34);
	}

	/**
	 * Fills placeList with the fleet menu; entry 5 is the account.
	 */
	public void prepare() {
		setMenu(new int[] {active ? 250 : 249, 214, 442, 165, 103, 439});
	}

	public void present() {
		midlet.pushCurrent(placeList);
	}

	public void show() {
		prepare();
		present();
	}

	/**
	 * Starts or stops fleet tracking. While it is active the places hold at least this device.
	 */
	public void toggle() {
		active = !active;
		if (active) {
			GeoPoint p = midlet.getCurrentLocation();
			if (p == null) p = midlet.mapView.currentPoint();
			own = new TextInputForm();
			own.reset(new GeoPoint(p.lon, p.lat));
			places = new BaseForm[] {own};
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					report();
				}
			}, 0, Settings.sendSeconds * 1000L);
			// Last, as a refused account check stops the tracking on the download thread.
			Settings.mapLoader.enqueueUrl("http://www.app-server.example/c2c.php?user="
				+ StringUtil.urlEncode(Settings.backupUser) + "&tid=" + StringUtil.urlEncode(Settings.backupTid));
		} else {
			timer.cancel();
			places = emptyItems;
		}
		midlet.updateOverlays(true, false);
	}

	private void report() {
		StringBuffer url = new StringBuffer(trackingUrls[Settings.backupPort]);
		url.append("?user=").append(StringUtil.urlEncode(Settings.backupUser));
		url.append("&tid=").append(StringUtil.urlEncode(Settings.backupTid));
		url.append("&name=").append(StringUtil.urlEncode(Settings.backupHost));
		GeoPoint p = midlet.getCurrentLocation();
		if (p != null) {
			url.append("&lat=").append(StringUtil.formatNumber(p.lat, 6));
			url.append("&lon=").append(StringUtil.formatNumber(p.lon, 6));
			own.reset(new GeoPoint(p.lon, p.lat));
		}
		Settings.mapLoader.enqueueUrl(url.toString());
	}

	/**
	 * Line 1 is "0" plus an optional status text for this device, anything else an error that
	 * stops tracking. Each further line is a marker "lat|lon|name|text".
	 */
	public void downloadDone(String url, byte[][] data) {
		if (!active) return;
		String[] lines = StringUtil.split(StringUtil.bytesToString(data[0]).trim(), '\n');
		String status = lines[0].trim();
		if (!status.equals("0") && !status.startsWith("0 ")) {
			toggle();
			midlet.showMessage(getTitle(), status, false);
			return;
		}
		own.text = status.substring(1).trim();
		Vector v = new Vector();
		v.addElement(own);
		for (int i = 1; i < lines.length; i++) {
			try {
				String[] f = StringUtil.split(lines[i].trim(), '|');
				TextInputForm t = new TextInputForm();
				t.reset(new GeoPoint(StringUtil.parseFixed(f[1], 6), StringUtil.parseFixed(f[0], 6)));
				if (f[2].length() > 0) t.wrapText(f[2]);
				t.text = f.length > 3 ? f[3] : "";
				v.addElement(t);
			} catch (Exception e) {
			}
		}
		BaseForm[] p = new BaseForm[v.size()];
		v.copyInto(p);
		places = p;
		midlet.updateOverlays(true, false);
	}

	public void downloadFailed(String url) {
		Log.logError("Fleet tracking request failed: " + url);
		if (active) own.text = Localization.getMessage(347);
	}

	/**
	 * The account check failed; NetworkListener then clears Settings.backupEnabled.
	 */
	public void cancelBackup() {
		if (active) toggle();
		// Start-up step 5 opens this screen at its account entry, so the account can be mended.
		midlet.runStep(5);
	}

	private void onMenuSelect() {
		switch (placeList.getSelectedIndex()) {
		case 2:
			if (active) {
				report();
				midlet.showMainScreen();
				break;
			}
			// Not active: Send starts tracking, which reports at once.
		case 0:
			if (!Settings.backupEnabled) {
				showAccount();
				break;
			}
			toggle();
			midlet.showMainScreen();
			break;
		case 1:
			fillResults(getTitle(), places);
			showResults(false);
			break;
		case 3:
			if (active) own.showOnMap();
			else if (midlet.gpsTracker != null) midlet.gpsTracker.showPosition();
			break;
		case 4:
			page = 4;
			serverChoice = new ChoiceGroup(Localization.getMessage(69), Choice.EXCLUSIVE,
				new String[] {StringUtil.hostOf(trackingUrls[0]), StringUtil.hostOf(trackingUrls[1])}, null);
			serverChoice.setSelectedIndex(Settings.backupPort, true);
			modeChoice = new ChoiceGroup(Localization.getMessage(253), Choice.EXCLUSIVE, new String[] {
				Localization.getMessage(427), Localization.getMessage(445), Localization.getMessage(446)}, null);
			modeChoice.setSelectedIndex(Settings.backupMode, true);
			intervalField = new TextField(Localization.getMessage(64), Integer.toString(Settings.sendSeconds), 4, TextField.NUMERIC);
			showForm(new Item[] {serverChoice, modeChoice, intervalField}, CommandRegistry.okCommand);
			break;
		case 5:
			showAccount();
		}
	}

	private void showAccount() {
		page = 5;
		enabledChoice = new ChoiceGroup(getTitle(), Choice.MULTIPLE, new String[] {Localization.getMessage(59)}, null);
		enabledChoice.setSelectedIndex(0, Settings.backupEnabled);
		userField = new TextField(Localization.getMessage(297), Settings.backupUser, 50, TextField.ANY);
		tidField = new TextField(Localization.getMessage(298), Settings.backupTid, 50, TextField.ANY);
		nameField = new TextField(Localization.getMessage(251), Settings.backupHost, 50, TextField.ANY);
		showForm(new Item[] {enabledChoice, userField, tidField, nameField}, CommandRegistry.okCommand);
	}

	/**
	 * Stores the form's settings. An active tracking restarts with them, or stops when the account
	 * is disabled.
	 */
	private void apply() {
		if (page == 4) {
			if (!StringUtil.isInRange(intervalField, 1, 9999, false)) {
				midlet.showAlert(Localization.getMessage(145));
				return;
			}
			Settings.backupPort = serverChoice.getSelectedIndex();
			Settings.backupMode = modeChoice.getSelectedIndex();
			Settings.sendSeconds = Integer.parseInt(intervalField.getString());
		} else {
			boolean enabled = enabledChoice.isSelected(0);
			if (enabled && userField.getString().trim().length() == 0) {
				midlet.showAlert(Localization.getMessage(301));
				return;
			}
			Settings.backupEnabled = enabled;
			Settings.backupUser = userField.getString().trim();
			Settings.backupTid = tidField.getString().trim();
			Settings.backupHost = nameField.getString().trim();
		}
		if (active) {
			toggle();
			if (Settings.backupEnabled) toggle();
		}
		midlet.showMessage(Localization.getMessage(141), Localization.getMessage(142), true);
		midlet.runStep(1);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == CommandRegistry.cancelCommand || c == CommandRegistry.backCommand) midlet.goBack();
		else if (d == placeList) onMenuSelect();
		else if (c == CommandRegistry.okCommand) apply();
		else if (d == resultList) placeCommand(c);
	}
}
