package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EmptyStackException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

/**
 * Slot 0 is always the start point. Slots 1..count-1 hold waypoints kept sorted by name.
 */
public class WaypointsScreen extends BaseScreen implements TrackingEndpoints, CommandListener, ItemStateListener
{
	private int count;
	private LocationMessage [] points;
	private final Form form;
	private TextField nameField;
	private TextField latField;
	private TextField lonField;
	private StringItem coordItem;
	private String originalName;
	private Displayable returnTo;
	private int selectedIndex;
	private boolean hasStartPosition;
	
	public WaypointsScreen()
	{
		form = new Form("");
		points = new LocationMessage [] {
				new LocationMessage(Localization.getMessage(196),
				new GeoPoint(-98350000, 39500000),
				16, 0)};
		count = points.length;
		
		try {
			// Property format is "lat,lon,zoom[,icon]". Any parse error keeps the default start
			// point and is logged.
			String point = BaseScreen.midlet.midlet.getAppProperty("Position");
			// Checking if the point is actually defined
			if(point != null && point.length() > 0) {
				hasStartPosition = true;
				String p [] = StringUtil.split(point, ',');
				
				int lat = StringUtil.parseCoordValue(p[0].trim());
				int lon = StringUtil.parseCoordValue(p[1].trim());
				int zoom = Integer.parseInt(p[2].trim());
				int iconIndex = 0;
				if (p.length > 3)
				{
					iconIndex = Integer.parseInt(p[3].trim());
				}
				
				points[0] = new LocationMessage(Localization.getMessage(196),
						new GeoPoint(lon, lat),
						(17 - zoom), iconIndex);
			}
		} catch (Exception e) {
			Log.logException(e, false, "Error setting startup position");
		}
		
		nameField = new TextField(Localization.getMessage(194) + ':', "", 100, TextField.ANY);
		latField = new TextField(Localization.getMessage(18) + ':', "", 25, TextField.ANY);
		lonField = new TextField(Localization.getMessage(19) + ':', "", 25, TextField.ANY);
		coordItem = new StringItem(Localization.getMessage(115) + ':', "");
		
		if(Settings.customItemSupported) {
			latField.setInitialInputMode("IS_LATIN_DIGITS");
			lonField.setInitialInputMode("IS_LATIN_DIGITS");
		}
		
		form.append(nameField);
		form.append(latField);
		form.append(lonField);
		form.append(coordItem);
		form.addCommand(CommandRegistry.okCommand);
		form.addCommand(CommandRegistry.backCommand);
		form.setCommandListener(this);
		form.setItemStateListener(this);
	}
	
	public BaseForm [] getPlaces()
	{
		return points;
	}

	public LocationMessage getStartPoint() {
		return points[0];
	}
	
	public void load(DataInputStream in, int ver) throws Exception
	{
		int legacyPixels = 0;
		// Files older than version 30 stored pixel coordinates instead of microdegrees.
		if(ver < 30) {
			// read legacy data (pixels)
			legacyPixels = 1;
		}
		int n = in.readInt();
		// keep the current start point in case it came from the MIDlet properties
		LocationMessage sp = points[0];
		
		// replace all prior data
		count = n;
		points = new LocationMessage[count];
		
		// Files older than version 52 did not record how many legacy icon levels existed, so 14 is
		// assumed.
		int legacyLevels = 14;
		if(ver >= 52) {
			legacyLevels = in.readInt();
		} 
		
		for(int i=0; i< n; ++i) {
			String name = in.readUTF();
			int lon = in.readInt();
			int lat = in.readInt();
			int zoom = in.readInt();
			int iconLevel = in.readInt();
			
			int actualLevel = 0;
			// Before version 51, and for indices beyond the known level count, the icon falls back
			// to 0.
			if(ver >= 51) {
				if(iconLevel < Settings.mapTypeCount + Settings.customServerCount) {
					if(iconLevel < legacyLevels) {
						// old icon, look up its current index
						actualLevel = Settings.mapTypeIndex[iconLevel];
					} else {
						// extra icon, shift past the legacy ones
						actualLevel = iconLevel + (Settings.mapTypeCount - legacyLevels);
					}
				}
			}
			
			GeoPoint p = null;
			if(legacyPixels == 1) {
				// lon/lat is actually pixel coordinate
				p = GeoPoint.fromTile(new Rect(lon, lat, zoom, actualLevel));
			} else {
				p = new GeoPoint(lon, lat);
			}
			
			if(i == 0) {
				name = Localization.getMessage(196);
			}
			
			// A start point taken from the MIDlet properties overrides the stored slot 0.
			if(hasStartPosition && i == 0) {
				points[i] = sp;
			} else {
				points[i] = new LocationMessage(name, p, zoom, actualLevel);
			}
		}
	}
	
	public void save(DataOutputStream out, ByteArrayOutputStream bos) throws IOException, RecordStoreException
	{
		out.writeInt(count);
		// Slot 0 is always saved under the localized start-point name.
		points[0].wrapText(Localization.getMessage(196));
		// store the number of legacy levels;
		// legacy icons are remapped, extra levels are saved unchanged
		out.writeInt(Settings.mapTypeCount);
		for (int i = 0; i < count; ++i)
		{
			out.writeUTF(points[i].text);
			out.writeInt(points[i].point.lon);
			out.writeInt(points[i].point.lat);
			out.writeInt(points[i].zoom);
			// The inverse of the mapping in load: legacy icons go back through mapTypeIds,
			// extra ones are written unchanged.
			if(points[i].layer < Settings.mapTypeCount) {
				// old icon - map back to legacy index
				out.writeInt(Settings.mapTypeIds[points[i].layer]);
			} else {
				// extra icon
				out.writeInt(points[i].layer);				
			}
		}
	}
	
	/**
	 * Index 0 or less uses the map centre. The view's zoom and layer are passed to the
	 * constructor.
	 */
	public void setStartFrom(int selectedIndex)
	{
		if (selectedIndex > 0)
			points[0] = new LocationMessage(points[selectedIndex].text,
				points[selectedIndex].point,
				BaseScreen.midlet.mapView.view.zoom,
				BaseScreen.midlet.mapView.view.layer);
		else
			points[0] = new LocationMessage(Localization.getMessage(196),
				BaseScreen.midlet.mapView.currentPoint(),
				BaseScreen.midlet.mapView.view.zoom,
				BaseScreen.midlet.mapView.view.layer);
	}
	
	public void refreshNames()
	{
		for (int i = 0; i < points.length; ++i)
			points[i].wrapText(points[i].text);
	}
	
	/**
	 * Rewraps the names after a screen size change.
	 */
	public void reset()
	{
		refreshNames();
	}
	
	/**
	 * Slot 0 is never compared. Equal names put the new point after the existing ones, and the
	 * visible list is updated at the same index.
	 */
	public void insertSorted(LocationMessage w)
	{
		LocationMessage [] t = points;
		points = new LocationMessage[count + 1];
		points[0] = t[0];
		
		int i = 1;
		while (i < count && t[i].text.compareTo(w.text) <= 0)
		{
			points[i] = t[i];
			++i;
		}
		
		points[i] = w;
		if (resultList != null && resultList.getTitle().equals(Localization.getMessage(195)))
			resultList.insert(i, w.text, w.markerImage);
		
		while (i < count)
		{
			points[i + 1] = t[i];
			++i;
		}
		
		++count;
	}
	
	/**
	 * The caller must pass 1..count-1; index 0 would drop the start point.
	 */
	public void removeAt(int selectedIndex)
	{
		LocationMessage [] t = points;
		points = new LocationMessage[count - 1];
		points[0] = t[0];
		int i = 1;
		while (i < selectedIndex)
		{
			points[i] = t[i];
			++i;
		}
		
		while (i < count - 1)
		{
			points[i] = t[i + 1];
			++i;
		}
		
		if (resultList != null && resultList.getTitle().equals(Localization.getMessage(195)))
			resultList.delete(selectedIndex);
		--count;
	}
	
	/**
	 * Pass -1 to exclude nothing. Returns the first match, so slot 0 can match too.
	 */
	public int indexOfName(String name, int exceptIndex)
	{
		for (int i = 0; i < count; ++i)
			if (i != exceptIndex && points[i].text.equals(name))
				return i;
		
		return -1;
	}
	
	public String getTitle()
	{
		return Localization.getMessage(195);
	}
	
	/**
	 * Fills resultList with the waypoints and their commands without showing it.
	 */
	public void prepare()
	{
		setCommands(CommandRegistry.openCommand, new Command [] {CommandRegistry.detailsCommand,
				CommandRegistry.addCommand,
				CommandRegistry.editCommand,
				CommandRegistry.deleteCommand,
				CommandRegistry.setStartCommand,
				CommandRegistry.addAtCommand,
				CommandRegistry.addFavoriteCommand,
				CommandRegistry.removeFavoriteCommand,
				CommandRegistry.sendBySmsCommand,
				CommandRegistry.cancelCommand});
		showPlaces(Localization.getMessage(195), null, points);
		resultList.setCommandListener(this);
	}
	
	public void show()
	{
		prepare();
		midlet.pushCurrent(resultList);
	}
	
	private void openSelected()
	{
		int selectedIndex = resultList.getSelectedIndex();
		points[selectedIndex].showOnMap();
	}
	
	private void startAdd()
	{
		form.setTitle(Localization.getMessage(197));
		nameField.setString("");
		originalName = null;
		fillForm(midlet.mapView.currentPoint(), resultList);
	}
	
	private void startAddAtCurrent()
	{
		form.setTitle(Localization.getMessage(197));
		nameField.setString("");
		originalName = null;
		
		GeoPoint center = midlet.getCurrentLocation();
		if (center == null)
			center = midlet.mapView.currentPoint();
		
		fillForm(center, resultList);
	}
	
	public void startEdit(LocationMessage w, Displayable back)
	{
		if (w == null)
		{
			selectedIndex = resultList.getSelectedIndex();
			w = points[selectedIndex];
			originalName = null;
		}
		else
		{
			originalName = w.text;
			selectedIndex = indexOfName(w.text, -1);
		}
		
		form.setTitle(Localization.getMessage(198));
		nameField.setString(w.text);
		fillForm(w.point, back);
	}
	
	public void startDelete(LocationMessage w, Displayable back)
	{
		// Deleted from its details, the point's screen goes too: the message returns to the screen
		// below it.
		returnTo = w == null ? back : null;
		if (w == null)
		{
			selectedIndex = resultList.getSelectedIndex();
			w = points[selectedIndex];
		}
		else
		{
			selectedIndex = indexOfName(w.text, -1);
		}
		
		// The start point (index 0) and names that are not found (-1) are never deleted.
		if (selectedIndex > 0) 
		{
			if (Settings.askBeforeDelete)
				midlet.showConfirmDialog(2, Localization.getMessage(199), Localization.getMessage(200) + w.text + Localization.getMessage(201));
			else 
			{
				midlet.pushCurrent(null);
				midlet.onConfirmed(2);
			}
		}
	}
	
	private void setSelectedAsStart()
	{
		int selectedIndex = resultList.getSelectedIndex();
		if (selectedIndex > 0) 
		{
			setStartFrom(selectedIndex);
			midlet.showMessage(Localization.getMessage(202),
					points[selectedIndex].text + ' ' + Localization.getMessage(203), false);
			midlet.runStep(1);
		}
	}
	
	private void confirmName()
	{
		boolean isAdd = form.getTitle().equals(Localization.getMessage(197));
		
		
		String name = nameField.getString().trim();
		
		if (name.length() == 0)
		{
			midlet.showAlert(Localization.getMessage(92));
			return;
		}
		
		// A duplicate name only needs confirmation when askBeforeReplace is set; otherwise the
		// save goes straight ahead as confirmed action 1.
		if (indexOfName(name, isAdd ? 0 : selectedIndex) >= 0 && Settings.askBeforeReplace)
			midlet.showConfirmDialog(1, Localization.getMessage(204),
				Localization.getMessage(205) + name + Localization.getMessage(206));
		else
		{
			midlet.pushCurrent(null);
			midlet.onConfirmed(1);
		}
	}
	
	public void saveEdit()
	{
		GeoPoint p;
		try
		{
			p = new GeoPoint(StringUtil.parseCoordValue(lonField.getString()),
				StringUtil.parseCoordValue(latField.getString()));
		}
		catch (NumberFormatException ex)
		{
			midlet.showAlert(Localization.getMessage(125));
			return;
		}
		
		Rect vp = midlet.mapView.view == null ? 
				Settings.waypoints.getStartPoint().screenPos : midlet.mapView.view;
		
		Rect pxp = GeoPoint.toPixel(p, vp.zoom, vp.layer);
		
		boolean add = form.getTitle().equals(Localization.getMessage(197));
		// When editing from outside the list, the target is found again by its original name
		// because indices may have shifted.
		int editIndex = originalName == null ? selectedIndex : indexOfName(originalName, -1);
		
		int delIndex;
		
		String name = nameField.getString().trim();
		
		// Saving a name that already exists replaces that point, never the start point (slot 0).
		// The removals happen before insertSorted so count stays consistent.
		if (add)
		{
			delIndex = indexOfName(name, 0);
			if (delIndex >= 0)
				removeAt(delIndex);
			
			insertSorted(new LocationMessage(name, p, 0, 0));
		}
		else if (editIndex != 0)
		{
			// Renaming removes and reinserts the point to keep the name order; its zoom and layer
			// stay.
			LocationMessage edited = points[editIndex];
			removeAt(editIndex);
			delIndex = indexOfName(name, 0);
			if (delIndex >= 0)
				removeAt(delIndex);
			
			insertSorted(new LocationMessage(name, p, edited.zoom, edited.layer));
		}
		else
		{
			// Editing slot 0 only moves the start point; its name stays the localized one.
			points[0] = new LocationMessage(
				Localization.getMessage(196), p, pxp.zoom, pxp.layer);
		}
		
		try
		{
			midlet.screenStack.pop();
		}
		catch(EmptyStackException x)
		{ /* nothing to pop */ }
		
		List l = resultList != null && resultList.getTitle().equals(Localization.getMessage(195)) ? resultList : null;
		midlet.showMessageAndReturn(
			Localization.getMessage(207),
			Localization.getMessage(208) + nameField.getString() + Localization.getMessage(209),
			l);
	}
	
	public void confirmDelete()
	{
		String name = points[selectedIndex].text;
		removeAt(selectedIndex);
		
		try
		{
			midlet.screenStack.pop();
		}
		catch(EmptyStackException x)
		{ /* nothing to pop */ }
		
		midlet.showMessageAndReturn(
			Localization.getMessage(210),
			Localization.getMessage(211) + name + Localization.getMessage(212),
			returnTo);
	}
	
	private void fillForm(GeoPoint p, Displayable back)
	{
		String ext = " (" + Localization.getMessage(Settings.coordinateFormat == 0 ? 309 : Settings.coordinateFormat == 1 ? 310 : 292) + ')';
		
		latField.setLabel(Localization.getMessage(18) + ext);
		lonField.setLabel(Localization.getMessage(19) + ext);
		
		lonField.setString(StringUtil.formatCoordValue(p.lon));
		latField.setString(StringUtil.formatCoordValue(p.lat));
		
		coordItem.setText(NacCodec.formatPoint(p));
		
		midlet.pushScreen(back, form);
	}

	public void itemStateChanged(Item item)
	{
		if (item == lonField || item == latField)
		{
			try
			{
				GeoPoint p = new GeoPoint(StringUtil.parseCoordValue(lonField.getString()),
					StringUtil.parseCoordValue(latField.getString()));
					
				coordItem.setText(NacCodec.formatPoint(p));
			}
			catch (NumberFormatException ex)
			{
				coordItem.setText(Localization.getMessage(186));
			}
		}
	}
	
	public void commandAction(Command cmd, Displayable s)
	{
		if (cmd == CommandRegistry.cancelCommand || cmd == CommandRegistry.backCommand)
		{
			midlet.goBack();
		}
		else if (s == resultList)
		{
			if (cmd == CommandRegistry.openCommand || cmd == List.SELECT_COMMAND)
			{
				openSelected();
			}
			else if (cmd == CommandRegistry.addCommand)
			{
				startAdd();
			}
			else if (cmd == CommandRegistry.editCommand)
			{
				startEdit(null, resultList);
			}
			else if (cmd == CommandRegistry.deleteCommand)
			{
				startDelete(null, resultList);
			}
			else if (cmd == CommandRegistry.setStartCommand)
			{
				setSelectedAsStart();
			}
			else if (cmd == CommandRegistry.addAtCommand)
			{
				startAddAtCurrent();
			} 
			else 
			{
				int selectedIndex = resultList.getSelectedIndex();
				if(cmd == CommandRegistry.detailsCommand)
				{
					points[selectedIndex].showDetailsForm();
				}
				else if(cmd == CommandRegistry.addFavoriteCommand) {
					points[selectedIndex].addFavorite();
				}
				else if(cmd == CommandRegistry.removeFavoriteCommand) {
					points[selectedIndex].removeFavorite();
				}
				else if(cmd == CommandRegistry.sendBySmsCommand) {
					points[selectedIndex].showSmsForm();
				}
			}
		}
		else if (s == form)
		{
			if (cmd == CommandRegistry.okCommand)
				confirmName();
		}
	}
}
