package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The Bluetooth GPS device search (JSR-82), created by MapApp as bluetoothHelper when the device
 * has Bluetooth. connect() lists the devices in range while an inquiry runs; the Connect command
 * reaches MapApp, whose fetchString() call searches the chosen device for a serial port service and
 * returns its btspp:// URL. Stop cancels the search before MapApp closes the list.
 */
public class BluetoothDeviceSearch extends BackgroundTask implements DiscoveryListener, CommandListener {
	/** The serial port profile (SPP) service class. */
	private static final UUID SERIAL_PORT = new UUID(0x1101);

	private List deviceList;
	private Vector devices = new Vector();
	private DiscoveryAgent agent;
	private boolean inquiryRunning;
	private int searchId = -1;
	private String url;

	public void connect() {
		cancel();
		devices.removeAllElements();
		deviceList = new List(Localization.getMessage(274), Choice.IMPLICIT);
		if (Settings.customItemSupported) {
			deviceList.setSelectCommand(CommandRegistry.connectCommand);
		} else {
			deviceList.addCommand(CommandRegistry.connectCommand);
		}
		deviceList.addCommand(CommandRegistry.disconnectCommand);
		deviceList.setCommandListener(this);
		displayManager.pushCurrent(deviceList);
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			inquiryRunning = agent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (Exception e) {
			Log.logException(e, false, "Error starting Bluetooth device search");
			deviceList.setTitle(Localization.getMessage(153));
		}
	}

	/**
	 * Searches the chosen device for a serial port service; null when none is chosen or it offers
	 * none.
	 */
	public String fetchString() throws Exception {
		int index = deviceList.getSelectedIndex();
		if (index < 0) {
			return null;
		}
		cancel();
		synchronized (this) {
			url = null;
			searchId = agent.searchServices(null, new UUID[]{SERIAL_PORT}, (RemoteDevice) devices.elementAt(index), this);
			while (searchId >= 0) {
				wait();
			}
			return url;
		}
	}

	public synchronized void cancel() {
		if (inquiryRunning) {
			inquiryRunning = false;
			agent.cancelInquiry(this);
		}
		if (searchId >= 0) {
			agent.cancelServiceSearch(searchId);
		}
	}

	/**
	 * Stop cancels the search; both commands then go on to MapApp.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == CommandRegistry.disconnectCommand) {
			cancel();
		}
		displayManager.commandAction(c, d);
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		String name;
		try {
			name = device.getFriendlyName(false);
		} catch (Exception e) {
			name = null;
		}
		synchronized (this) {
			devices.addElement(device);
			deviceList.append(name == null || name.length() == 0 ? device.getBluetoothAddress() : name, null);
		}
	}

	public synchronized void inquiryCompleted(int discType) {
		inquiryRunning = false;
		deviceList.setTitle(Localization.getMessage(153));
	}

	public synchronized void servicesDiscovered(int transID, ServiceRecord[] records) {
		if (url == null && records.length > 0) {
			url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}
	}

	public synchronized void serviceSearchCompleted(int transID, int respCode) {
		searchId = -1;
		notifyAll();
	}
}
