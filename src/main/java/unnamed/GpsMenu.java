/*
 * Shows the GPS menu and manages up to four position receivers, one of which can be active,
 * feeding fixes to a TrackingManager. The constructor fills the receiver slots from platform
 * flags. setActiveReceiver pauses the old receiver, activates the new one and wakes the tracker.
 * The menu rows sit at fixed positions 0 to 4 that handleSelection maps to actions. The update
 * methods replace one row in place, so setupMenu must add rows in order. shutdown stops every
 * receiver and the tracker and can wait for their threads.
 */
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
	 * Slot 0 is filled when Settings.hasBluetooth is set, 1 with Settings.hasCommPorts, 2 with
	 * Settings.hasGpsApi and 3 with Settings.isRestrictedDevice; a slot stays null when its flag
	 * is off or creation fails.
	 */
	public GpsReceiver[] receivers = new GpsReceiver[4];
	public TrackingManager tracker;
	
	/**
	 * -1 means no active receiver; every use of receivers[activeIndex] checks for a non-negative
	 * value first.
	 */
	public int activeIndex = -1;
	
	/**
	 * First row of the GPS info panel, moved by scrollUp and scrollDown in GPS panel mode.
	 */
	public int panelRow;
	
	/**
	 * Classes are loaded by name, so a class that fails to load or instantiate only logs and
	 * leaves its slot null.
	 */
	public GpsMenu() {
		if (Settings.hasBluetooth) {
			try {
				receivers[0] = (GpsReceiver)Class.forName("unnamed.BluetoothGpsReader").newInstance();
			} catch (Exception e) {
				Log.logException(e, false, "Error instantiating GPSBluetooth");
				receivers[0] = null;
			}
		} else {
			receivers[0] = null;
		}
		
		if (Settings.hasCommPorts) {
			try {
				receivers[1] = (GpsReceiver)Class.forName("unnamed.GpsConnection").newInstance();
			} catch (Exception e) {
				Log.logException(e, false, "Error instantiating GPSSerial");
				receivers[1] = null;
			}
		} else {
			receivers[1] = null;
		}
		
		if (Settings.hasGpsApi) {
			try {
				receivers[2] = (GpsReceiver)Class.forName("m").newInstance();
			} catch (Exception e) {
				Log.logException(e, false, "Error instantiating GPSQJAE");
				receivers[2] = null;
			}
		} else {
			receivers[2] = null;
		}
		
		if (Settings.isRestrictedDevice) {
			try {
				receivers[3] = (GpsReceiver)Class.forName("z").newInstance();
			} catch (Exception e) {
				Log.logException(e, false, "Error instantiating GPSTCP");
				receivers[3] = null;
			}
		} else {
			receivers[3] = null;
		}
		
		// The tracker is created after the slots are filled.
		tracker = new TrackingManager(this, midlet);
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
	
	/**
	 * Rebuilds the list from empty: each update method appends because the list size then equals
	 * its row index, giving rows 1 to 3 between rows 0 and 4. The commands are removed first,
	 * ignoring failures, so showing the menu again does not add back twice.
	 */
	private void setupMenu() {
		placeList.setTitle(Localization.getMessage(106));
		StringUtil.clearList(placeList);
		placeList.append(Localization.getMessage(165), null);
		updateGpsScreenItem();
		updateAltitudeItem();
		updateRecordingItem();
		placeList.append(Localization.getMessage(167), null);
		try { placeList.removeCommand(CommandRegistry.backCommand); } catch (Exception e) {}
		try { placeList.removeCommand(CommandRegistry.cancelCommand); } catch (Exception e) {}
		
		placeList.addCommand(CommandRegistry.backCommand);
		placeList.setCommandListener(this);
		placeList.setSelectedIndex(0, true);
	}
	
	/**
	 * Deletes row 1 if it exists and inserts the new label there, or appends when the list is
	 * shorter; the label depends on whether viewMode is 2.
	 */
	public void updateGpsScreenItem() {
		if (placeList.size() > 1) placeList.delete(1);
		String s = (Settings.viewMode != 2) ? Localization.getMessage(166): Localization.getMessage(360);
		if (placeList.size() <= 1) {
			placeList.append(s, null);
		} else {
			placeList.insert(1, s, null);
		}		
	}
	public void updateAltitudeItem() {
		if (placeList.size() > 2) placeList.delete(2);
		String s = Settings.showAltitude ? Localization.getMessage(168) : Localization.getMessage(169);
		if (placeList.size() <= 2) {
			placeList.append(s, null);
		} else {
			placeList.insert(2, s, null);
		}
	}
	public void updateRecordingItem() {
		if (placeList.size() > 3) placeList.delete(3);
		String s = Settings.trackingEnabled ? Localization.getMessage(12) : Localization.getMessage(43);
		if (placeList.size() <= 3) {
			placeList.append(s, null);
		} else {
			placeList.insert(3, s, null);
		}
	}
	
	/**
	 * Back is handled for any screen; select commands act only when they come from placeList.
	 */
	public void commandAction(final Command c, final Displayable d) {
		if (c == CommandRegistry.backCommand) midlet.goBack();
		
		if (d == placeList) {
			if (c == CommandRegistry.selectItemCommand || c == List.SELECT_COMMAND) {
				handleSelection();
			}
		}
	}
	public void toggleAltitude() {
		Settings.showAltitude = !Settings.showAltitude;
		midlet.showMessage(Localization.getMessage(136), new StringBuffer(String.valueOf(Localization.getMessage(170))).append(' ').append(Settings.showAltitude ? Localization.getMessage(171): Localization.getMessage(172)).toString(), false);
		updateAltitudeItem();
	}
	
	public void toggleRecording() {
		// With no tracking user or tracker id, tracking cannot start, so the step that opens the
		// tracking login page runs instead of toggling.
		if (Settings.loginUser.length() == 0 || Settings.trackerId.length() == 0) {
			midlet.runStep(3);
		} else {
			Settings.trackingEnabled = !Settings.trackingEnabled;
			midlet.showMessage(Localization.getMessage(136), new StringBuffer(String.valueOf(Localization.getMessage(295))).append(' ').append(Settings.trackingEnabled ? Localization.getMessage(171): Localization.getMessage(172)).toString(), false);
			updateRecordingItem();
		}
	}
	
	private void handleSelection() {
		switch (placeList.getSelectedIndex()) {
			case 0:
				showPosition();
				break;
			case 1:
				toggleGpsScreen();
				break;
			case 2:
				toggleAltitude();
				break;
			case 3:
				toggleRecording();
				break;
			case 4:
				midlet.showSettingsPage(4, false);
				break;
		}
	}
	
	/**
	 * With no active receiver the settings page is opened instead of the menu, the same page row 4
	 * opens.
	 */
	public void show() {
		setupMenu();
		if (activeIndex < 0) {
			midlet.showSettingsPage(4, false);
		} else {
			midlet.pushCurrent(placeList);
		}
	}
	
	public void resetTracking() {
		// Resets the first tracker layer to its own origin.
		tracker.layers[0].reset(tracker.layers[0].origin);
	}

	/**
	 * After the tracking login or interval changed, the current fix is uploaded again.
	 */
	public void restartTracking() {
		tracker.restart();
	}

	/**
	 * panelRow stays within 0 to 4, and the map is repainted only when it actually changes.
	 */
	public void scrollUp() {
		if (panelRow > 0) {
			panelRow--;
			midlet.repaintMap();
		}
	}

	public void scrollDown() {
		// The panel has five value rows: latitude, longitude, accuracy, altitude and course.
		if (panelRow < 4) {
			panelRow++;
			midlet.repaintMap();
		}
	}

	public void toggleGpsScreen() {
		// Any value other than 1 switches to 1, so the view only ever alternates between map (1) and
		// GPS panel (2).
		if (Settings.viewMode == 1) {
			Settings.viewMode = 2;
		} else {
			Settings.viewMode = 1;
		}
		midlet.mapView.refresh();
		midlet.showMainScreen();
	}

	/**
	 * Needs both an active receiver and a fix from it; the fix goes to the tracker before the main
	 * screen is shown.
	 */
	public void showPosition() {
		if (activeIndex < 0) {			
			midlet.showMessageTimed(Localization.getMessage(173), Localization.getMessage(355), false, 0);
			return;
		}
			
		final GeoPoint fix = receivers[activeIndex].getPosition();
		if (fix == null) {
			midlet.showMessageTimed(Localization.getMessage(173), Localization.getMessage(174), true, 0);
		} else {
			tracker.handleUpdate(fix, receivers[activeIndex], true);
			midlet.showMainScreen();
		}
	}

	public void stopActive() {
		if (activeIndex >= 0) {
			receivers[activeIndex].shutdown();
			// A stopped receiver thread cannot run again, so a new receiver of the same kind
			// takes the slot; none is active until the new source is applied.
			try {
				receivers[activeIndex] = (GpsReceiver)receivers[activeIndex].getClass().newInstance();
			} catch (Exception e) {
				Log.logException(e, false, "Error instantiating GPS receiver");
			}
			activeIndex = -1;
		}
	}

	/**
	 * Sets the active receiver by index.
	 */
	public synchronized boolean setActiveReceiver(final int index) {
		// Returns true only when a different, non-null receiver was activated; choosing the
		// current index changes nothing.
		if (activeIndex == index) return false;
		
		try {
			if (activeIndex >= 0) receivers[activeIndex].pause();
			// A negative index or a null slot only deactivates the current receiver, which can
			// then be chosen again.
			if (index < 0 || receivers[index] == null) {
				activeIndex = -1;
				return false;
			}
			activeIndex = index;
			receivers[activeIndex].activate();
			// notify on the tracker's monitor wakes any thread waiting on it, so tracking resumes
			// with the new receiver.
			tracker.restart();
			synchronized (tracker) {
				tracker.notify();
			}
			return true;
		} catch (Exception e) {
			// On failure activeIndex may already point at the new slot even though false is
			// returned.
			Log.logException(e, false, "Error setting active receiver");
		}
		return false;
	}

	public synchronized int getActiveIndex() {
		return activeIndex;
	}

	/**
	 * Tracker layers are drawn only with an active receiver, Settings.gpsMoveMarker set and a
	 * known position; otherwise the shared empty array is returned.
	 */
	public BaseForm[] getLayers() {
		if (activeIndex >= 0 && Settings.gpsMoveMarker && tracker != null && tracker.getPosition() != null) {
			return tracker.layers;
		}
		return emptyItems;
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

	/**
	 * Receivers and the tracker are all told to stop before any join, so they wind down together;
	 * an interrupt ends the wait early.
	 */
	public void shutdown() {
		for (int i = 0; i < 4; i++) {
			if (receivers[i] != null) receivers[i].shutdown();
		}
		tracker.requestStop();
		if (Settings.waitForThreads) {
			try {
				for (int i = 0; i < 4; i++) {
					if (receivers[i] != null && receivers[i].isStarted()) {
						receivers[i].join();
					}
				}
				if (tracker != null) tracker.join();
			} catch (InterruptedException e) {
			}
		}
	}
}
