/*
 * Runs the friends feature. A menu list turns it on and off, jumps to the own position, browses
 * the server's friend list, searches by name and sets the interval and public mode. It also
 * downloads friends' positions at intervals and draws them as map overlays. While enabled, refresh
 * queues the screen on the map loader; getText then builds the request URL for the visible map
 * area, and setData turns the reply into PositionScreen items in places. The friend-list request
 * goes out through enqueueUrl, and its reply is handled by parseFriendList, which fills friendList
 * for picking a friend. searchText links these paths: it is set before a download and cleared once
 * its point is found or reported missing.
 */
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

	/**
	 * Filled by parseFriendList with one row per friend in the same order as friends, so a row
	 * index is also an index into friends.
	 */
	private List friendList = new List(Localization.getMessage(407), List.IMPLICIT);
	private TextField intervalField, searchField;
	private ChoiceGroup publicChoice;
	private StringItem nameItem, fullNameItem, emailItem;
	/**
	 * Name whose point setData should centre the map on, and which getText sends as the add
	 * parameter; null means a plain refresh.
	 */
	private String searchText;
	private FriendEntry[] friends;

	public FriendsScreen() {
		// Where custom items are supported, selecting a row fires selectItemCommand as the select
		// command; otherwise it is an ordinary command, and commandAction accepts both it and
		// List.SELECT_COMMAND.
		if (Settings.customItemSupported) friendList.setSelectCommand(CommandRegistry.selectItemCommand);
		else friendList.addCommand(CommandRegistry.selectItemCommand);
		friendList.addCommand(CommandRegistry.cancelCommand);
		friendList.addCommand(CommandRegistry.detailsCommand);
		friendList.setCommandListener(this);
		// Reused for every search, up to 50 characters; its label is set each time in case 3 of
		// onMenuSelect.
		searchField = new TextField("", "", 50, TextField.ANY);
		nameItem = new StringItem(Localization.getMessage(297), "");
		fullNameItem = new StringItem(Localization.getMessage(435), "");
		emailItem = new StringItem(Localization.getMessage(436), "");
		init(Localization.getMessage(410));
	}

	public Image getIcon() {
		return BaseForm.getMarkerImage(32);
	}

	public String getTitle() {
		return Localization.getMessage(407);
	}

	/**
	 * loaded mirrors the enabled flag, and an interval of 0 is passed while disabled; when
	 * enabled, one download is also queued right away.
	 */
	public void refresh() {
		loaded = Settings.friendsEnabled;
		setUpdateInterval(loaded ? Settings.friendsInterval : 0);
		if (Settings.friendsEnabled) Settings.mapLoader.enqueue(this);
	}

	/**
	 * Starts the updates once the layers are built, as refresh does.
	 */
	public void initialize() {
		refresh();
	}

	/**
	 * Keeps entry 0 of placeList as the on/off entry, so the indices used by onMenuSelect stay
	 * fixed. It drops the old label if there is one and puts the label for the current state
	 * first; after clearList the list is empty, so the label is appended.
	 */
	private void updateToggleLabel() {
		if (placeList.size() > 0) placeList.delete(0); 
		String label = Settings.friendsEnabled ? Localization.getMessage(359) : Localization.getMessage(358);
		if (placeList.size() == 0) placeList.append(label, null);
		else placeList.insert(0, label, null);
	}

	/**
	 * Rebuilds placeList as six entries whose indices 0 to 5 match the cases of onMenuSelect. It
	 * selects the first entry and empties friendList so an earlier list is not shown again.
	 */
	private void showMenu() {
		placeList.setTitle(Localization.getMessage(407));
		StringUtil.clearList(placeList);
		updateToggleLabel();
		placeList.append(Localization.getMessage(165), null);
		placeList.append(Localization.getMessage(357), null);
		placeList.append(Localization.getMessage(361), null);
		placeList.append(Localization.getMessage(103), null);
		placeList.append(Localization.getMessage(439), null);
		placeList.setSelectedIndex(0, true);
		placeList.setCommandListener(this);
		StringUtil.clearList(friendList);
	}

	/**
	 * The typed text is trimmed and lower-cased before use. The search form goes on screenStack,
	 * then a download is queued whose URL carries searchText.
	 */
	private void searchFriends() {
		searchText = searchField.getString().trim().toLowerCase();
		midlet.screenStack.push(screenForm);
		showDetail(this, Localization.getMessage(407), Localization.getMessage(431));
		Settings.mapLoader.enqueue(this);
	}

	/**
	 * The row index doubles as an index into friends. The chosen username becomes searchText, so
	 * the next setData centres the map on that friend.
	 */
	private void selectFriend() {
		int i = friendList.getSelectedIndex();
		if (i < 0 || i >= friends.length) return;
		searchText = friends[i].username;
		showDetail(this, Localization.getMessage(407), Localization.getMessage(431));
		Settings.mapLoader.enqueue(this);
	}

	public void onMenuSelect() {
		switch (placeList.getSelectedIndex()) {
		case 0:
			// Turning the feature on with neither a login user nor a tracker id set diverts to
			// runStep(3) and leaves the flag unchanged.
			if (Settings.friendsEnabled == false && Settings.loginUser.length() == 0 && Settings.trackerId.length() == 0) {
				midlet.runStep(3);
				return;
			}
			Settings.friendsEnabled = !Settings.friendsEnabled;
			refresh();
			if (!Settings.friendsEnabled) {
				// Switching off clears the drawn friends at once instead of waiting for a
				// download.
				places = emptyItems;
				midlet.updateOverlays(true, false);
			}
			updateToggleLabel();
			midlet.showMessage(Settings.friendsEnabled ? Localization.getMessage(358) : Localization.getMessage(359),
			Localization.getMessage(142), true);
			midlet.runStep(1);
			break;
		case 1:
			// The own point is fetched from the server only while friends are on and there is no
			// current GPS position. Since setData skips the own user while a GPS position exists,
			// in that case the GPS position is shown instead.
			if (midlet.gpsTracker != null && midlet.gpsTracker.getCurrentFix() != null || !Settings.friendsEnabled) {
				// Without GPS this gives the message of the map's GPS entries.
				if (midlet.gpsTracker == null) midlet.showMessage(Localization.getMessage(311),
				Localization.getMessage(93), false);
				else midlet.gpsTracker.showPosition();
				break;
			}
			// Searching for the login user makes setData centre the map on the own reported point.
			searchText = Settings.loginUser;
			showDetail(this, Localization.getMessage(407), Localization.getMessage(431));
			Settings.mapLoader.enqueue(this);
			break;
		case 2:
			// Fetching the friend list needs a session id as well as the feature being on.
			if (Settings.trackingSessionId == null || !Settings.friendsEnabled) {
				midlet.showMessage(Localization.getMessage(407), Localization.getMessage(362), false);
				break;
			}

			final String url = new StringBuffer("http://www.gmap-track.com/api?v=1.05&m=friend.list&out=xml")
				.append("&sid=")
				.append(Settings.trackingSessionId)
				.toString();
			// placeList goes on screenStack before the list is fetched, as the search form does in
			// searchFriends.
			midlet.screenStack.push(placeList);
			showDetail(this, Localization.getMessage(407), Localization.getMessage(363));
			Settings.mapLoader.enqueueUrl(url);
			break;
		case 3:
			if (!Settings.friendsEnabled) {
				midlet.showMessage(Localization.getMessage(407), Localization.getMessage(362), false);
				break;
			}

			// The label gains an extra word while public mode is on and always ends with a colon.
			searchField.setLabel(new StringBuffer(Localization.getMessage(432))
			.append(Settings.showPublic ? new StringBuffer(" ")
			.append(Localization.getMessage(438)).toString() : "")
			.append(':').toString());
			// Cleared so that no earlier name goes into a download before this search is sent.
			searchText = null;
			screenForm = StringUtil.buildForm(
				screenForm,
				Localization.getMessage(407),
				new Item[] {searchField},
				new Command[] {CommandRegistry.searchCommand, CommandRegistry.backCommand},
				this);
			midlet.pushCurrent(screenForm);
			break;
		case 4:
			// Numeric field of at most 7 characters, matching the upper bound of 9999999 checked
			// when OK is pressed.
			intervalField = new TextField(Localization.getMessage(64), "", 7, TextField.NUMERIC);
			publicChoice = new ChoiceGroup(Localization.getMessage(408), ChoiceGroup.EXCLUSIVE,
			new String[] {Localization.getMessage(60), Localization.getMessage(411)}, null);
			intervalField.setString(Integer.toString(Settings.friendsInterval));
			// Choice 0 stands for showPublic true and 1 for false; the OK handler reads it back
			// with isSelected(0).
			publicChoice.setSelectedIndex(Settings.showPublic ? 0 : 1, true);
			screenForm = StringUtil.buildForm(
				screenForm,
				Localization.getMessage(407),
				new Item[] {intervalField, publicChoice},
				new Command[] {CommandRegistry.okCommand, CommandRegistry.backCommand},
				this);
			midlet.pushCurrent(screenForm);
			break;
		case 5:
			midlet.showSettingsPage(22, false);
		}
	}

	public void show() {
		showMenu();
		midlet.pushCurrent(placeList);
	}

	public void commandAction(Command c, Displayable d) {
		// Cancel and back are handled first, for every displayable.
		if (c == CommandRegistry.cancelCommand || c == CommandRegistry.backCommand) {
			midlet.goBack();
			return;
		}
		// The same select commands are told apart by the displayable they came from: the menu or
		// the friend list.
		if (d == placeList && (c == CommandRegistry.selectItemCommand || c == List.SELECT_COMMAND)) {
			onMenuSelect();
		}
		else if (d == friendList && (c == CommandRegistry.selectItemCommand || c == List.SELECT_COMMAND)) {
			selectFriend();
		}
		else if (c == CommandRegistry.detailsCommand) {
			int i = friendList.getSelectedIndex();
			if (i < 0 || i >= friends.length) return;
			nameItem.setText(friends[i].username);
			fullNameItem.setText(friends[i].fullName);
			emailItem.setText(friends[i].email);
			screenForm = StringUtil.buildForm(
				screenForm,
				Localization.getMessage(407),
				new Item[] {nameItem, fullNameItem, emailItem},
				new Command[] {CommandRegistry.cancelCommand},
				this);
			midlet.pushCurrent(screenForm);
		}
		else if (c == CommandRegistry.searchCommand) searchFriends();
		else if (c == CommandRegistry.okCommand) {
			// Rejects anything outside 1 to 9999999 before parsing, so parseInt only sees a valid
			// number.
			if (!StringUtil.isInRange(intervalField, 1, 9999999, false)) {
				midlet.showAlert(Localization.getMessage(145));
				return;
			}
			Settings.friendsInterval = Integer.parseInt(intervalField.getString());
			Settings.showPublic = publicChoice.isSelected(0);
			refresh();
			if (Settings.friendsEnabled) Settings.mapLoader.enqueue(this);
			midlet.showMessage(Localization.getMessage(141), Localization.getMessage(142), true);
			midlet.runStep(1);
		}
		else if (c == CommandRegistry.cancelCommand) midlet.goBack();
	}

	/**
	 * Returns the URL of the next positions download, or null to skip it; without a session it
	 * asks for a login first. The box spans one screen around the map view centre. For view x
	 * 1000, y 500 and half sizes 120 and 160, the corners are (880, 659) and (1119, 340). Each
	 * corner becomes a GeoPoint and is written lon,lat through formatNumber with 6.
	 */
	public String getText() {
		if (Settings.trackingSessionId == null) {
			Settings.requestLogin(this);
			return null;
		}
		try {
			Rect tile = midlet.mapView.view;
			Rect topLeft = new Rect(tile.x - Settings.halfScreenWidth, tile.y + Settings.halfScreenHeight - 1,
			tile.zoom, tile.layer);
			Rect bottomRight = new Rect(tile.x + Settings.halfScreenWidth - 1, tile
			.y - Settings.halfScreenHeight, tile.zoom, tile.layer);
			GeoPoint t = GeoPoint.fromTile(topLeft);
			GeoPoint b = GeoPoint.fromTile(bottomRight);

			// Public mode asks for public points and caps them at 25; otherwise only friends are
			// requested.
			StringBuffer url = new StringBuffer(Settings.showPublic ?
			"http://www.gmap-track.com/api?v=1.05&m=location.get.fp&metric=1&out=xml"
			: "http://www.gmap-track.com/api?v=1.05&m=location.get.friends&metric=1&out=xml");
			if (Settings.trackingSessionId != null) url.append("&sid=").append(Settings.trackingSessionId);
			// URL-encoded so that spaces or symbols in a typed name keep the query intact.
			if (searchText != null) url.append("&add=").append(
			StringUtil.urlEncode(searchText));
			if (Settings.showPublic) url.append("&limit=").append(25);
			url.append("&BBOX=").append(StringUtil.formatNumber(t.lon, 6)).append(',');
			url.append(StringUtil.formatNumber(t.lat, 6)).append(',');
			url.append(StringUtil.formatNumber(b.lon, 6)).append(',');
			url.append(StringUtil.formatNumber(b.lat, 6));
			return url.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Acts only on replies whose URL names the friend.list method, and ignores all others.
	 */
	public void parseFriendList(String url, byte[][] data) {
		String list;
		if (url.indexOf("&m=friend.list&") > 0) {
			list = StringUtil.bytesToString(data[0]);
		} else return;

		// A reply without the users root counts as failed.
		if (list.indexOf("<users") < 0) {
			reportError(url);
			return;
		}

		int l;
		try {
			final String x = "<user ";
			// The array size is the smaller of the totalCount attribute and the number of "<user "
			// tags, so a reply claiming 10 users but holding 3 tags gives 3 entries. The trailing
			// space keeps the "<users" root from being counted.
			l = Math.min(Integer.parseInt(StringUtil.extractValue(list, "totalCount=", "\"")),
			countOccurrences(list, x));
			friends = new FriendEntry[l];

			int i, j;
			for (i = 0; i < l; i++) {

				j = list.indexOf(x);
				if (j < 0) break;
				// Cuts the text just past this tag, so the attributes are read from here on and
				// the next indexOf finds the following tag.
				list = list.substring(j + x.length());
				final String x0 = list;
				// An anonymous subclass, so that its initializer can set the fields from x0.
				friends[i] = new FriendEntry() {
					{
						username = StringUtil.extractValue(x0, "username=", "\"");
						fullName = StringUtil.extractValue(x0, "fullname=", "\"");
						email = StringUtil.extractValue(x0, "email=", "\"");
					}
				};
			}
		} catch (Exception ex) {
			midlet.showMessageAndReturn(Localization.getMessage(407), Localization
				.getMessage(410), null);
			return;
		}
		StringUtil.clearList(friendList);
		for (int i = 0; i < l; i++) friendList.append(friends[i].username, BaseForm.getMarkerImage(32));
		// The list is made current directly with setCurrent, not through pushCurrent.
		midlet.display.setCurrent(friendList);
	}

	/**
	 * Parses a positions reply into places. It expects a points header with totalCount="N" and
	 * takes min(N, number of "<point user=" tags) entries, each a PositionScreen built from the
	 * text after its tag. A failure inside one entry stops the loop but keeps the entries already
	 * built. A bad header logs the error, clears places and clears the login state.
	 */
	public void setData(byte[][] data) {
		if (!Settings.friendsEnabled) return;
		String list = StringUtil.bytesToString(data[0]);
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
			BaseForm[] p = new BaseForm[l];

			for (i = 0, j = 0, count = 0; i < l; i++) {

				j = list.indexOf(x0);
				if (j < 0) break;

				try {
					// The name is read before the text is cut, so it comes from this entry's own
					// tag.
					s = StringUtil.extractValue(list, "user=", "\"");
					list = list.substring(j + x0.length());
					// The own user is skipped while the own position is known.
					if (Settings.trackingSessionId != null
					&& s.equals(Settings.loginUser)
					&& midlet.gpsTracker != null
					&& midlet.gpsTracker.getCurrentFix() != null) continue;
					BaseForm item = new PositionScreen(s, list);
					if (searchText != null && s.equals(searchText)) {
						// Show selected friend, with the map moved to them.
						item.updateScreenPoint(midlet.mapView.view.zoom, midlet.mapView.view.layer);
						item.showSelected();
						midlet.mapView.moveTo(item.point, true, true);
						midlet.repaintMap();
						searchText = null;
					}
					// Skipped entries leave no gap: count advances only for kept entries, and
					// places gets exactly count items.
					p[count++] = item;
				} catch (Exception ex) {
					break;
				}
			}
			places = new BaseForm[count];
			System.arraycopy(p, 0, places, 0, count);
		} catch (Exception ex) {
			Log.logException(ex, false, "Error while retrieving friends");
			places = emptyItems;
			Settings.clearLoginState();
		}
		midlet.updateOverlays(true, false);
		// If searchText is still set, no point matched it, so the name is reported as not found
		// and then cleared.
		if (searchText != null) {
			midlet.showMessageAndReturn(Localization.getMessage(407),
				new StringBuffer(Localization.getMessage(433)).append(searchText)
				.append(Localization.getMessage(434)).toString(), null);
			searchText = null;
		}
	}

	/**
	 * Drops the friends' positions and the session after a failed download, as setData does.
	 */
	public void reset() {
		places = emptyItems;
		Settings.clearLoginState();
		midlet.updateOverlays(true, false);
	}

	public void showStatus() {
		super.showMessage(Localization.getMessage(410), null, null, false);
	}

	/**
	 * Counts non-overlapping matches, resuming after the end of each one; for example, "abab"
	 * occurs once in "ababab". sub must not be empty, or indexOf keeps returning the same index.
	 */
	private static int countOccurrences(String s, String sub) {
		int n = 0;
		for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) n++;
		return n;
	}

	/**
	 * Only failures of the friend-list request produce a message here.
	 */
	public void reportError(String url) {
		if (url.indexOf("&m=friend.list&") > 0)
			midlet.showMessage(Localization.getMessage(407), Localization
				.getMessage(410), false);
	}
}
