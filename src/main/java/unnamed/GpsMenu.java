package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

/**
 * The GPS Menu and screen.
 */
public class GpsMenu extends BaseScreen implements TrackingEndpoints {

	/**
	 * Fixed slots: 0 Bluetooth, 1 serial, 2 QJAE, 3 TCP, matching the order filled in the
	 * constructor.
	 */
	public GpsReceiver[] receivers = new GpsReceiver[4];
	public TrackingManager tracker;
	
	/**
	 * Index into receivers of the active one; -1 means none is active.
	 */
	public int activeIndex = -1;
	
	public GpsMenu() {
		if (Settings.gpsBluetoothEnabled) {
			try {
				// Each enabled receiver type is created by reflection, so a missing or failing
				// class leaves its slot null instead of aborting the menu.
				receivers[0] = (GpsReceiver)Class.forName("an").newInstance();
			} catch (Exception e) {
				Log.logException(e, false, "Error instantiating GPSBluetooth");
				receivers[0] = null;
			}
		} else {
			receivers[0] = null;
		}
		
		if (Settings.gpsSerialEnabled) {
			try {
				receivers[1] = (GpsReceiver)Class.forName("a").newInstance();
			} catch (Exception e) {
				Log.logException(e, false, "Error instantiating GPSSerial");
				receivers[1] = null;
			}
		} else {
			receivers[1] = null;
		}
		
		if (Settings.gpsQjaeEnabled) {
			try {
				receivers[2] = (GpsReceiver)Class.forName("m").newInstance();
			} catch (Exception e) {
				Log.logException(e, false, "Error instantiating GPSQJAE");
				receivers[2] = null;
			}
		} else {
			receivers[2] = null;
		}
		
		if (Settings.gpsTcpEnabled) {
			try {
				receivers[3] = (GpsReceiver)Class.forName("z").newInstance();
			} catch (Exception e) {
				Log.logException(e, false, "Error instantiating GPSTCP");
				receivers[3] = null;
			}
		} else {
			receivers[3] = null;
		}
		
		tracker = new TrackingManager(this, app);
	}	
	
	public boolean isReceiving() {
		if (activeIndex >= 0 && receivers[activeIndex].isConnected()) {
			return true;
		}
		return false;
	}

	public String getTitle() {
		return Localization.getMessage(106);
	}
	
	private void setupMenu() {
		menuList.setTitle(Localization.getMessage(106));
		StringUtil.clearList(menuList);
		menuList.append(Localization.getMessage(165), null);
		updateUnitsItem();
		updateAltitudeItem();
		updateRecordingItem();
		menuList.append(Localization.getMessage(167), null);
		// Removing first keeps repeated setupMenu calls from stacking duplicate commands; the
		// exception from a command not yet added is ignored.
		try { menuList.removeCommand(Commands.backCommand); } catch (Exception e) {}
		try { menuList.removeCommand(Commands.cancelCommand); } catch (Exception e) {}
		
		menuList.addCommand(Commands.backCommand);
		menuList.setCommandListener(this);
		menuList.setSelectedIndex(0, true);
	}
	
	public void updateUnitsItem() {
		// Items are kept at fixed positions 0 to 4, which handleSelection relies on; each update
		// deletes and re-inserts its own slot so its label can change in place.
		if (menuList.size() > 1) menuList.delete(1);
		String s = (Settings.units != 2) ? Localization.getMessage(166): Localization.getMessage(360);
		if (menuList.size() <= 1) {
			menuList.append(s, null);
		} else {
			menuList.insert(1, s, null);
		}		
	}
	public void updateAltitudeItem() {
		if (menuList.size() > 2) menuList.delete(2);
		String s = Settings.showAltitude ? Localization.getMessage(168) : Localization.getMessage(169);
		if (menuList.size() <= 2) {
			menuList.append(s, null);
		} else {
			menuList.insert(2, s, null);
		}
	}
	public void updateRecordingItem() {
		if (menuList.size() > 3) menuList.delete(3);
		String s = Settings.recordGps ? Localization.getMessage(12) : Localization.getMessage(43);
		if (menuList.size() <= 3) {
			menuList.append(s, null);
		} else {
			menuList.insert(3, s, null);
		}
	}
	
	public void commandAction(final Command c, final Displayable d) {
		if (c == Commands.backCommand) app.goBack();
		
		if (d == menuList) {
			if (c == Commands.settingsCommand || c == List.SELECT_COMMAND) {
				handleSelection();
			}
		}
	}
	public void toggleAltitude() {
		Settings.showAltitude = !Settings.showAltitude;
		app.showMessage(Localization.getMessage(136), new StringBuffer(String.valueOf(Localization.getMessage(170))).append(' ').append(Settings.showAltitude ? Localization.getMessage(171): Localization.getMessage(172)).toString(), false);
		updateAltitudeItem();
	}
	
	public void toggleRecording() {
		// With no record directory or file name, recording cannot start, so the startup step that
		// asks for them runs instead of toggling.
		if (Settings.gpsRecordDirectory.length() == 0 || Settings.gpsRecordFileName.length() == 0) {
			app.runStartupStep(3);
		} else {
			Settings.recordGps = !Settings.recordGps;
			app.showMessage(Localization.getMessage(136), new StringBuffer(String.valueOf(Localization.getMessage(295))).append(' ').append(Settings.recordGps ? Localization.getMessage(171): Localization.getMessage(172)).toString(), false);
			updateRecordingItem();
		}
	}
	
	private void handleSelection() {
		switch (menuList.getSelectedIndex()) {
			case 0:
				showPosition();
				break;
			case 1:
				toggleUnits();
				break;
			case 2:
				toggleAltitude();
				break;
			case 3:
				toggleRecording();
				break;
			case 4:
				app.showSettingsPage(4, false);
				break;
		}
	}
	
	public void showMenu() {
		setupMenu();
		// With no active receiver the GPS settings page opens instead, so a receiver can be picked
		// first.
		if (activeIndex < 0) {
			app.showSettingsPage(4, false);
		} else {
			app.pushCurrent(menuList);
		}
	}
	
	public void resetTracking() {
		tracker.layers[0].reset(tracker.layers[0].origin);
	}

	public void toggleUnits() {
		// Any value other than 1 switches to 1, so units only ever alternate between 1 and 2.
		if (Settings.units == 1) {
			Settings.units = 2;
		} else {
			Settings.units = 1;
		}
		app.mapView.refresh();
		app.showMainScreen();
	}

	public void showPosition() {
		if (activeIndex < 0) {			
			app.showMessageTimed(Localization.getMessage(173), Localization.getMessage(355), false, 0);
			return;
		}
			
		final GeoPoint fix = receivers[activeIndex].getPosition();
		if (fix == null) {
			app.showMessageTimed(Localization.getMessage(173), Localization.getMessage(174), true, 0);
		} else {
			tracker.updatePosition(fix, receivers[activeIndex], true);
			app.showMainScreen();
		}
	}

	public void stopActive() {
		if (activeIndex >= 0) {
			receivers[activeIndex].stop();
		}
	}

	/**
	 * Sets the active receiver by index.
	 */
	public synchronized boolean setActiveReceiver(final int index) {
		// Re-selecting the current receiver returns false without deactivating and reactivating
		// it.
		if (activeIndex == index) return false;
		
		try {
			if (activeIndex >= 0) receivers[activeIndex].deactivate();
			// A negative index only deactivates the current receiver; a null slot leaves
			// activeIndex unchanged after deactivation.
			if (index < 0) {
				activeIndex = index;
			}
			if (index < 0 || receivers[index] == null) return false;
			activeIndex = index;
			receivers[activeIndex].activate();
			// Wakes the tracker thread, which may be waiting for a receiver to become active.
			synchronized (tracker) {
				tracker.notify();
			}
			return true;
		} catch (Exception e) {
			Log.logException(e, false, "Error setting active receiver");
		}
		return false;
	}

	public synchronized int getActiveIndex() {
		return activeIndex;
	}

	public BaseForm[] getLayers() {
		if (activeIndex >= 0 && Settings.gpsLayersEnabled && tracker != null && tracker.getPosition() != null) {
			return tracker.layers;
		}
		return defaultLayers;
	}

	/**
	 * Returns the last retrieved position fix.
	 */
	public GeoPoint getCurrentFix() {
		if (activeIndex >= 0 && tracker != null) {
			return tracker.getPosition();
		}
		return null;
	}

	public void shutdown() {
		// Receivers and tracker are all told to stop before any join, so they shut down in
		// parallel rather than one after another.
		for (int i = 0; i < 4; i++) {
			if (receivers[i] != null) receivers[i].shutdown();
		}
		tracker.shutdown();
		if (Settings.waitForThreads) {
			try {
				for (int i = 0; i < 4; i++) {
					if (receivers[i] != null && receivers[i].isRunning()) {
						receivers[i].join();
					}
				}
				if (tracker != null) tracker.join();
			} catch (InterruptedException e) {
			}
		}
	}
}
