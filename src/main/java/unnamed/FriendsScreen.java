package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class FriendsScreen extends BaseScreen implements TrackingEndpoints, DownloadItem {
	// One entry of the server's friend list.
	private static class FriendEntry {
		public String username;
		public String fullName;
		public String email;
	}

	private List friendList = new List(Localization.getMessage(407), List.IMPLICIT);
	private TextField zoomInput, searchField;
	private ChoiceGroup unitChoice;
	private StringItem nameItem, fullNameItem, emailItem;
	private String searchText;
	private FriendEntry[] friends;

	public FriendsScreen() {
		if (Settings.useSelectCommand) friendList.setSelectCommand(CommandRegistry.settingsCommand);
		else friendList.addCommand(CommandRegistry.settingsCommand);
		friendList.addCommand(CommandRegistry.cancelCommand);
		friendList.addCommand(CommandRegistry.activateCommand);
		friendList.setCommandListener(this);
		searchField = new TextField("", "", 50, TextField.ANY);
		nameItem = new StringItem(Localization.getMessage(297), "");
		fullNameItem = new StringItem(Localization.getMessage(435), "");
		emailItem = new StringItem(Localization.getMessage(436), "");
		setTitle(Localization.getMessage(410));
	}

	public Image icon() {
		return FriendLocation.get(32);
	}

	public String getTitle() {
		return Localization.getMessage(407);
	}

	public void refresh() {
		active = Settings.friendsEnabled;
		setInterval(active ? Settings.friendsInterval : 0);
		if (Settings.friendsEnabled) Settings.downloader.request(this);
	}

	private void updateToggleLabel() {
		if (menu.size() > 0) menu.delete(0); 
		String label = Settings.friendsEnabled ? Localization.getMessage(359) : Localization.getMessage(358);
		if (menu.size() == 0) menu.append(label, null);
		else menu.insert(0, label, null);
	}

	private void showMenu() {
		menu.setTitle(Localization.getMessage(407));
		Util.clearList(menu);
		updateToggleLabel();
		menu.append(Localization.getMessage(165), null);
		menu.append(Localization.getMessage(357), null);
		menu.append(Localization.getMessage(361), null);
		menu.append(Localization.getMessage(103), null);
		menu.append(Localization.getMessage(439), null);
		menu.setSelectedIndex(0, true);
		menu.setCommandListener(this);
		Util.clearList(friendList);
	}

	private void searchFriends() {
		searchText = searchField.getString().trim().toLowerCase();
		host.stack.push(form);
		showProgress(this, Localization.getMessage(407), Localization.getMessage(431));
		Settings.downloader.request(this);
	}

	private void selectFriend() {
		int i = friendList.getSelectedIndex();
		if (i < 0 || i >= friends.length) return;
		searchText = friends[i].username;
		showProgress(this, Localization.getMessage(407), Localization.getMessage(431));
		Settings.downloader.request(this);
	}

	public void onMenuSelect() {
		switch (menu.getSelectedIndex()) {
		case 0:
			if (Settings.friendsEnabled == false && Settings.username.length() == 0 && Settings.password.length() == 0) {
				host.showView(3);
				return;
			}
			Settings.friendsEnabled = !Settings.friendsEnabled;
			refresh();
			if (!Settings.friendsEnabled) {
				points = emptyPoints;
				host.updateMap(true, false);
			}
			updateToggleLabel();
			host.showInfo(Settings.friendsEnabled ? Localization.getMessage(358) : Localization.getMessage(359),
			Localization.getMessage(142), true);
			host.showView(1);
			break;
		case 1:
			if (host.canvas != null && host.canvas.getPosition() != null || !Settings.friendsEnabled) {
				host.canvas.centerOnPosition();
				break;
			}
			searchText = Settings.username;
			showProgress(this, Localization.getMessage(407), Localization.getMessage(431));
			Settings.downloader.request(this);
			break;
		case 2:
			if (Settings.sessionId == null || !Settings.friendsEnabled) host.showInfo(Localization.getMessage(407),
			Localization.getMessage(362), false);

			final String url = new StringBuffer("http://www.gmap-track.com/api?v=1.05&m=friend.list&out=xml")
				.append("&sid=")
				.append(Settings.sessionId)
				.toString();
			host.stack.push(menu);
			showProgress(this, Localization.getMessage(407), Localization.getMessage(363));
			Settings.downloader.download(url);
			break;
		case 3:
			if (!Settings.friendsEnabled) host.showInfo(Localization.getMessage(407), Localization.getMessage(362), false);

			searchField.setLabel(new StringBuffer(Localization.getMessage(432))
			.append(Settings.showPublic ? new StringBuffer(" ")
			.append(Localization.getMessage(438)).toString() : "")
			.append(':').toString());
			searchText = null;
			form = Util.createForm(
				form,
				Localization.getMessage(407),
				new Item[] {searchField},
				new Command[] {CommandRegistry.renameCommand, CommandRegistry.backCommand},
				this);
			host.show(form);
			break;
		case 4:
			zoomInput = new TextField(Localization.getMessage(64), "", 7, TextField.NUMERIC);
			unitChoice = new ChoiceGroup(Localization.getMessage(408), ChoiceGroup.EXCLUSIVE,
			new String[] {Localization.getMessage(60), Localization.getMessage(411)}, null);
			zoomInput.setString(Integer.toString(Settings.friendsInterval));
			unitChoice.setSelectedIndex(Settings.showPublic ? 0 : 1, true);
			form = Util.createForm(
				form,
				Localization.getMessage(407),
				new Item[] {zoomInput, unitChoice},
				new Command[] {CommandRegistry.okCommand, CommandRegistry.backCommand},
				this);
			host.show(form);
			break;
		case 5:
			host.openScreen(22, false);
		}
	}

	public void show() {
		showMenu();
		host.show(menu);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == CommandRegistry.cancelCommand || c == CommandRegistry.backCommand) {
			host.goBack();
			return;
		}
		if (d == menu && (c == CommandRegistry.settingsCommand || c == List.SELECT_COMMAND)) {
			onMenuSelect();
		}
		else if (d == friendList && (c == CommandRegistry.settingsCommand || c == List.SELECT_COMMAND)) {
			selectFriend();
		}
		else if (c == CommandRegistry.activateCommand) {
			int i = friendList.getSelectedIndex();
			if (i < 0 || i >= friends.length) return;
			nameItem.setText(friends[i].username);
			fullNameItem.setText(friends[i].fullName);
			emailItem.setText(friends[i].email);
			form = Util.createForm(
				form,
				Localization.getMessage(407),
				new Item[] {nameItem, fullNameItem, emailItem},
				new Command[] {CommandRegistry.cancelCommand},
				this);
			host.show(form);
		}
		else if (c == CommandRegistry.renameCommand) searchFriends();
		else if (c == CommandRegistry.okCommand) {
			if (!Util.isValidNumber(zoomInput, 1, 9999999, false)) {
				host.showError(Localization.getMessage(145));
				return;
			}
			Settings.friendsInterval = Integer.parseInt(zoomInput.getString());
			Settings.showPublic = unitChoice.isSelected(0);
			refresh();
			if (Settings.friendsEnabled) Settings.downloader.request(this);
			host.showInfo(Localization.getMessage(141), Localization.getMessage(142), true);
			host.showView(1);
		}
		else if (c == CommandRegistry.cancelCommand) host.goBack();
	}

	public String buildLocationUrl() {
		if (Settings.sessionId == null) {
			Settings.login(this);
			return null;
		}
		try {
			Rect tile = host.map.center;
			Rect topLeft = new Rect(tile.x - Settings.centerX, tile.y + Settings.centerY - 1,
			tile.zoom, tile.layer);
			Rect bottomRight = new Rect(tile.x + Settings.centerX - 1, tile
			.y - Settings.centerY, tile.zoom, tile.layer);
			GeoPoint t = GeoPoint.fromTile(topLeft);
			GeoPoint b = GeoPoint.fromTile(bottomRight);

			StringBuffer url = new StringBuffer(Settings.showPublic ?
			"http://www.gmap-track.com/api?v=1.05&m=location.get.fp&metric=1&out=xml"
			: "http://www.gmap-track.com/api?v=1.05&m=location.get.friends&metric=1&out=xml");
			if (Settings.sessionId != null) url.append("&sid=").append(Settings.sessionId);
			if (searchText != null) url.append("&add=").append(
			Util.urlEncode(searchText));
			if (Settings.showPublic) url.append("&limit=").append(25);
			url.append("&BBOX=").append(Util.formatDouble(t.lon, 6)).append(',');
			url.append(Util.formatDouble(t.lat, 6)).append(',');
			url.append(Util.formatDouble(b.lon, 6)).append(',');
			url.append(Util.formatDouble(b.lat, 6));
			return url.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	public void parseFriendList(String url, byte[][] data) {
		String list;
		if (url.indexOf("&m=friend.list&") > 0) {
			list = Util.decodeString(data[0]);
		} else return;

		if (list.indexOf("<users") < 0) {
			reportError(url);
			return;
		}

		int l;
		try {
			final String x = "<user ";
			l = Math.min(Integer.parseInt(Util.between(list, "totalCount=", "\"")),
			countOccurrences(list, x));
			friends = new FriendEntry[l];

			int i, j;
			for (i = 0; i < l; i++) {

				j = list.indexOf(x);
				if (j < 0) break;
				list = list.substring(j + x.length());
				final String x0 = list;
				friends[i] = new FriendEntry() {
					{
						username = Util.between(x0, "username=", "\"");
						fullName = Util.between(x0, "fullname=", "\"");
						email = Util.between(x0, "email=", "\"");
					}
				};
			}
		} catch (Exception ex) {
			host.showAlert(Localization.getMessage(407), Localization
				.getMessage(410), null);
			return;
		}
		Util.clearList(friendList);
		for (int i = 0; i < l; i++) friendList.append(friends[i].username, FriendLocation.get(32));
		host.display.setCurrent(friendList);
	}

	public void parseLocations(byte[][] data) {
		if (!Settings.friendsEnabled) return;
		String list = Util.decodeString(data[0]);
		final String x = "<points totalCount=\"";
		int i = list.indexOf(x);
		String s;
		int l, j, count;

		try {
			if (i < 0) throw new Exception("Invalid response");
			list = list.substring(i + x.length());
			i = list.indexOf("\"");
			final String x0 = "<point user=";
			l = Math.min(Integer.parseInt(list.substring(0, i)),
			countOccurrences(list, x0));
			FriendLocation[] p = new FriendLocation[l];

			for (i = 0, j = 0, count = 0; i < l; i++) {

				j = list.indexOf(x0);
				if (j < 0) break;

				try {
					s = Util.between(list, "user=", "\"");
					list = list.substring(j + x0.length());
					// The own user is skipped while the own position is known.
					if (Settings.sessionId != null
					&& s.equals(Settings.username)
					&& host.canvas != null
					&& host.canvas.getPosition() != null) continue;
					FriendLocation item = new FriendLocationItem(s, list);
					if (searchText != null && s.equals(searchText)) {
						// Show selected friend.
						item.updateTile(host.map.center.zoom, host.map.center.layer);
						item.select();
						host.redraw();
						searchText = null;
					}
					p[count++] = item;
				} catch (Exception ex) {
					break;
				}
			}
			points = new FriendLocation[count];
			System.arraycopy(p, 0, points, 0, count);
		} catch (Exception ex) {
			Log.logException(ex, false, "Error while retrieving friends");
			points = emptyPoints;
			Settings.resetSession();
		}
		host.updateMap(true, false);
		if (searchText != null) {
			host.showAlert(Localization.getMessage(407),
				new StringBuffer(Localization.getMessage(433)).append(searchText)
				.append(Localization.getMessage(434)).toString(), null);
			searchText = null;
		}
	}

	public void showStatus() {
		super.setStatus(Localization.getMessage(410), null, null, false);
	}

	private static int countOccurrences(String s, String sub) {
		int n = 0;
		for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) n++;
		return n;
	}

	public void reportError(String url) {
		if (url.indexOf("&m=friend.list&") > 0)
			host.showInfo(Localization.getMessage(407), Localization
				.getMessage(410), false);
	}
}
