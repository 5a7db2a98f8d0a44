package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/**
 * Base class for the screens that show lists of places.
 *  
 */
public abstract class BaseScreen extends CommandRegistry implements
	CommandListener
{

    public static Form screenForm;

    public static List placeList;

    public static List resultList;

    public static final BaseForm[] emptyItems = new BaseForm[0];

    public static Command selectCommand;

    public static Command[] extraCommands;

    public static Form detailForm;

    public static StringItem detailText;

    public static Vector threads;

    public UpdateThread updateThread;

    public static MapApp midlet;

    public static List secondaryList;


    /**
     * Requires initScreens to have created threads.
     */
    public static void stopAllThreads()
    {
	int i = threads.size();
	for (int k = 0; k < i; k++)
	{
	    UpdateThread t = (UpdateThread) threads.elementAt(k);
	    t.terminate();
	}
    }

    public PlaceStore placeStore;

    public BaseForm[] places = emptyItems;

    public BaseForm[] visiblePlaces;

    public String title;

    public boolean loaded = false;

    public boolean ready = false;


    /**
     * Periodically refreshes this screen's download while it is enabled.
     */
    class UpdateThread extends Thread
    {

	private boolean stopped;

	private boolean waiting;

	private int interval;

	private boolean skipNext;


	UpdateThread(int seconds)
	{
	    interval = seconds;
	    // setWaiting also sets skipNext, so the first pass only waits one interval and does not
	    // enqueue at once.
	    setWaiting(true);
	}


	public void run()
	{
	    while (!stopped)
	    {
		while (!stopped && !waiting)
		{
		    /*
		     * Wait until updates are enabled or the thread is stopped.
		     */
		    try
		    {
			synchronized (this)
			{
			    if (!stopped && !waiting)
				wait();
			}
		    }
		    catch (InterruptedException e)
		    {
		    }
		}
		if (stopped)
		{
		    break;
		}
		try
		{
		    // After wake, one enqueue is skipped, so the interval restarts without an extra
		    // download.
		    if (!skipNext)
		    {
			// The enclosing screen must also be a DownloadItem. A ClassCastException here would
			// end run, because only InterruptedException is caught.
			DownloadItem item = (DownloadItem) BaseScreen.this;
			if (item.getText() != null)
			{
			    Settings.mapLoader.enqueue(item);
			}
		    }
		    else
		    {
			skipNext = false;
		    }
		    synchronized (this)
		    {
			// interval is in seconds. A value of 0 would make wait block until notified.
			wait(interval * 1000);
		    }
		}
		catch (InterruptedException e)
		{
		}
	    }
	}


	public synchronized void wake()
	{
	    skipNext = true;
	    notify();
	}


	public synchronized void setInterval(int seconds)
	{
	    interval = seconds;
	}


	public synchronized void terminate()
	{
	    stopped = true;
	    notify();
	}


	public synchronized void setWaiting(boolean waiting)
	{
	    this.waiting = waiting;
	    wake();
	}
    }


    /**
     * Start or stop the update thread.
     * 
     * @param seconds
     *            the update interval, in seconds, or 0 to disable updates
     */

    public synchronized void setUpdateInterval(final int seconds)
    {
	// A value of zero or less stops the thread and removes it from threads, keeping that registry
	// in step.
	if (seconds > 0)
	{
	    if (updateThread == null)
	    {
		/*
		 * Start a new update thread.
		 */
		updateThread = new UpdateThread(seconds);
		updateThread.start();
		threads.addElement(updateThread);
	    }
	    else
	    {
		/*
		 * Update the interval on the existing thread.
		 */
		updateThread.setInterval(seconds);
	    }
	}
	else if (updateThread != null)
	{
	    updateThread.terminate();
	    threads.removeElement(updateThread);
	    updateThread = null;
	}
    }


    public void init(String title)
    {
	this.title = title;
	places = emptyItems;
	visiblePlaces = places;
	placeStore = new PlaceStore(20);
    }


    /**
     * Creates the screens shared by all place lists.
     *  
     */

    public static final void initScreens(MapApp m)
    {

	midlet = m;

	placeList = new List("", Choice.IMPLICIT);
	// On devices with custom item support selectItemCommand becomes the list's select command.
	// Otherwise it is added as a normal command.
	if (Settings.customItemSupported)
	{
	    placeList.setSelectCommand(CommandRegistry.selectItemCommand);
	}
	else
	{
	    placeList.addCommand(CommandRegistry.selectItemCommand);
	}
	placeList.addCommand(CommandRegistry.backCommand);
	/* Search result screen */
	resultList = new List("", Choice.IMPLICIT);
	selectCommand = null;
	extraCommands = new Command[0];

	/* Secondary selection screen */
	secondaryList = new List("", Choice.IMPLICIT);
	if (Settings.customItemSupported)
	{
	    secondaryList.setSelectCommand(CommandRegistry.selectItemCommand);
	}
	else
	{
	    secondaryList.addCommand(CommandRegistry.selectItemCommand);
	}
	secondaryList.addCommand(CommandRegistry.cancelCommand);
	/* Detail screen */
	detailForm = new Form("");
	detailText = new StringItem("", "");
	detailForm.append(detailText);
	detailForm.addCommand(CommandRegistry.backCommand);
	threads = new Vector();
    }


    public BaseForm[] getPlaces()
    {
	return places;
    }


    /**
     * Fills placeList with this screen's menu: the texts of the given messages, the first one
     * selected.
     */
    public void setMenu(int[] entries)
    {
	placeList.setTitle(getTitle());
	StringUtil.clearList(placeList);
	for (int i = 0; i < entries.length; i++)
	{
	    placeList.append(Localization.getMessage(entries[i]), null);
	}
	placeList.setSelectedIndex(0, true);
	placeList.setCommandListener(this);
    }


    /**
     * @return whether resultList has places of this screen to show
     */
    public boolean hasResults()
    {
	return visiblePlaces.length > 0;
    }


    /**
     * Shows items in screenForm under this screen's title, with the command c and Back.
     */
    public void showForm(Item[] items, Command c)
    {
	screenForm = StringUtil.buildForm(screenForm, getTitle(), items,
	    new Command[] {c, CommandRegistry.backCommand}, this);
	midlet.pushCurrent(screenForm);
    }


    /**
     * Makes list this screen's result list and, when it has places, fills resultList with them and
     * the place commands.
     */
    public void fillResults(String title, BaseForm[] list)
    {
	this.title = title;
	visiblePlaces = list;
	if (list.length == 0)
	{
	    return;
	}
	setCommands(CommandRegistry.openCommand, new Command[] {CommandRegistry.detailsCommand,
	    CommandRegistry.addFavoriteCommand, CommandRegistry.removeFavoriteCommand, CommandRegistry.cancelCommand});
	showPlaces(title, null, list);
	resultList.setCommandListener(this);
    }


    /**
     * Shows this screen's result list, or says that nothing was found, in place of the current
     * screen when replace is set.
     */
    public void showResults(boolean replace)
    {
	if (!hasResults())
	{
	    if (replace)
	    {
		midlet.showMessageAndReturn(getTitle(), Localization.getMessage(236), null);
	    }
	    else
	    {
		midlet.showMessage(getTitle(), Localization.getMessage(236), false);
	    }
	}
	else if (replace)
	{
	    midlet.display.setCurrent(resultList);
	}
	else
	{
	    midlet.pushCurrent(resultList);
	}
    }


    /**
     * Runs a place command of resultList on the selected place: Open shows it on the map, or
     * searches it when it has no position (a suggestion or a favourite address); Details shows its
     * details; the favourite commands add it to and remove it from the favourites.
     */
    public void placeCommand(Command c)
    {
	BaseForm p = visiblePlaces[resultList.getSelectedIndex()];
	if (c == CommandRegistry.openCommand || c == List.SELECT_COMMAND)
	{
	    if (p.point == null)
	    {
		search(((TextEntryScreen) p).address);
	    }
	    else
	    {
		p.showOnMap();
	    }
	}
	else if (c == CommandRegistry.detailsCommand)
	{
	    p.showDetailsForm();
	}
	else if (c == CommandRegistry.addFavoriteCommand)
	{
	    p.addFavorite();
	}
	else if (c == CommandRegistry.removeFavoriteCommand)
	{
	    p.removeFavorite();
	}
    }


    /**
     * Searches text; the search screens override this.
     */
    public void search(String text)
    {
    }


    /**
     * @return the places of a that have a position
     */
    public static BaseForm[] located(BaseForm[] a)
    {
	Vector v = new Vector();
	for (int i = 0; i < a.length; i++)
	{
	    if (a[i].point != null)
	    {
		v.addElement(a[i]);
	    }
	}
	BaseForm[] r = new BaseForm[v.size()];
	v.copyInto(r);
	return r;
    }


    /**
     * @return the north-west and south-east corners of the map view
     */
    public static GeoPoint[] viewCorners()
    {
	Rect v = midlet.mapView.view;
	return new GeoPoint[] {
	    GeoPoint.fromTile(new Rect(v.x - Settings.halfScreenWidth, v.y - Settings.halfScreenHeight, v.zoom, v.layer)),
	    GeoPoint.fromTile(new Rect(v.x + Settings.halfScreenWidth, v.y + Settings.halfScreenHeight, v.zoom, v.layer))};
    }


    public static void showDetail(CommandListener l, String title, String text)
    {
	detailForm.setTitle(title);
	detailText.setText(text);
	detailForm.setCommandListener(l);
	midlet.display.setCurrent(detailForm);
    }


    public void showMessage(String message, String searchText,
	String helpMessage, boolean showResults)
    {
	Log.logError(message);
	places = emptyItems;
	if (showResults)
	{
	    visiblePlaces = places;
	    title = searchText;
	    showPlaces(helpMessage, title, visiblePlaces);
	    midlet.display.setCurrent(resultList);
	}
    }


    public static final void setCommands(final Command sel, final Command[] ex)
    {
	// Errors while removing the old commands are ignored so that the new ones are still installed.
	try
	{
	    if (selectCommand != null)
	    {
		resultList.removeCommand(selectCommand);
	    }
	}
	catch (Exception e)
	{
	}
	for (int i = 0; i < extraCommands.length; i++)
	{
	    try
	    {
		resultList.removeCommand(extraCommands[i]);
	    }
	    catch (Exception e)
	    {
	    }
	}
	selectCommand = sel;
	extraCommands = ex;
	if (Settings.customItemSupported)
	{
	    resultList.setSelectCommand(selectCommand);
	}
	else
	{
	    resultList.addCommand(selectCommand);
	}
	for (int i = 0; i < extraCommands.length; i++)
	{
	    resultList.addCommand(extraCommands[i]);
	}
    }


    /**
     * When searchText is non-null it occupies row 0 and the places start at row 1. The final
     * setSelectedIndex needs at least one row.
     */
    public static final void showPlaces(String help, String searchText,
	final BaseForm[] list)
    {
	resultList.setTitle(help);
	StringUtil.clearList(resultList);
	if (searchText != null)
	{
	    resultList.append(searchText, null);
	}
	for (int i = 0; i < list.length; i++)
	{
	    resultList.append(list[i].text, list[i].markerImage);
	}
	resultList.setSelectedIndex(0, true);
    }


    /**
     * @return title for screen
     */
    public abstract String getTitle();


    /**
     * @return small icon for screen
     */
    public Image getIcon()
    {
	return null;
    }


    /**
     * Shows this screen.
     */
    public abstract void show();


    /**
     * Regenerate places.
     * 
     */
    public void refresh()
    {
    }


    /**
     * Parses the items of an RSS or Atom feed that carry geo:Point
     * coordinates.
     * 
     * @param defaultName
     *            name used for items without a title
     * @param feed
     *            the feed text
     * @param limit
     *            the maximum number of items to read
     * @return the places found
     */
    public BaseForm[] parseFeedItems(String defaultName, String feed, int limit)
    {
	// Reads at most limit items. Parsing stops at the first item without a geo:Point, and any
	// exception ends it while keeping the places found so far.
	int index = 0;
	int numFound = 0;
	BaseForm[] tempResults = new BaseForm[limit];
	// The feed is treated as Atom if the namespace string appears anywhere in it.
	boolean atom = feed.indexOf("http://www.w3.org/2005/Atom") >= 0;
	String s = feed;
	try
	{
	    while (index < limit)
	    {
		String itemName = atom ? "entry" : "item";
		String item = StringUtil.getElement(s, itemName, false, false);
		if (item != null)
		{
		    // Moves past the current opening tag so the next getElement finds the following item.
		    s = s.substring(s.indexOf("<" + itemName) + itemName.length()
			+ 1);
		    String name = StringUtil.getElement(item, "title", false, false);
		    if (name == null)
		    {
			name = defaultName;
		    }
		    String geoPoint = StringUtil.getElement(item, "geo:Point", false, false);
		    if (geoPoint != null)
		    {
			String longitude = StringUtil.getElement(geoPoint, "geo:long",
			    false, false).trim();
			String latitude = StringUtil.getElement(geoPoint, "geo:lat",
			    false, false).trim();
			GeoPoint point = new GeoPoint(StringUtil.parseFixed(longitude, 6),
			    StringUtil.parseFixed(latitude, 6));
			tempResults[numFound++] = createFeedPlace(name, point, item, atom);
		    }
		    else
		    {
			break;
		    }
		}
		else
		{
		    break;
		}
		index++;
	    }
	}
	catch (Exception e)
	{
	    Log.logDebug("XML parsing ended, " + index + " places processed");
	}
	BaseForm[] results = new BaseForm[numFound];
	System.arraycopy(tempResults, 0, results, 0, numFound);
	return results;
    }


    /**
     * Parses search results.
     * 
     * @param input
     *            results from the web service
     * @param searchText
     *            the query that was matched
     * @return an array of links to feature items
     */
    public BaseForm[] parseFeed(String searchText, String input, int limit,
	boolean exact)
    {
	// limit caps the number of results. Non-exact searches and KML input use the Placemark
	// path, and everything else is read as an RSS or Atom feed.
	if (!exact || input.indexOf("<kml") >= 0)
	{
	    int index = 0;
	    int numFound = 0;
	    BaseForm[] tempResults = new BaseForm[limit];
	    try
	    {
		// "Did you mean" results carry no coordinates, so their point stays null.
		boolean didYouMean = input.indexOf("<Folder><name>Did you mean:</name>") >= 0;
		String s = input;
		while (index < limit)
		{
		    String item = StringUtil.getElement(s, "Placemark", false, false);
		    if (item != null)
		    {
			s = s.substring(s.indexOf("<Placemark")
			    + "<Placemark".length());
			String text = null;
			try
			{
			    // name is usually included but not always
			    text = StringUtil.getElement(item, "name", false, false);
			}
			catch (Exception e)
			{
			}
			GeoPoint point = null;
			if (!didYouMean)
			{
			    String coordinates = StringUtil.getElement(
				StringUtil.getElement(item, "Point", false, false),
				"coordinates", false, false);
			    if (coordinates != null)
			    {
				// Coordinates are "longitude,latitude[,altitude]". For example, "13.4,52.5,0"
				// gives longitude "13.4" and latitude "52.5".
				int i = coordinates.indexOf(",");
				if (i >= 0)
				{
				    String longitude = coordinates.substring(0, i).trim();
				    int j = coordinates.indexOf(",", i + 1);
				    if (j < 0)
				    {
					j = coordinates.length();
				    }
				    String latitude = coordinates.substring(i + 1, j)
					.trim();
				    point = new GeoPoint(StringUtil.parseFixed(longitude, 6),
					StringUtil.parseFixed(latitude, 6));
				}
				else
				{
				    // A Placemark whose coordinates lack a comma or are missing ends all parsing,
				    // not just that entry.
				    break;
				}
			    }
			    else
			    {
				break;
			    }
			}
			tempResults[numFound++] = createPlace(text, point, item);
		    }
		    else
		    {
			break;
		    }
		    index++;
		}
	    }
	    catch (Exception e)
	    {
		Log.logDebug("XML parsing ended, " + index + " places processed");
	    }
	    BaseForm[] results = new BaseForm[numFound];
	    System.arraycopy(tempResults, 0, results, 0, numFound);
	    return results;
	}
	else
	{
	    return parseFeedItems(searchText, input, limit);
	}
    }


    /**
     * Creates the place for a KML search result; subclasses override this.
     * 
     * @return the place, or null
     */
    public BaseForm createPlace(String text, GeoPoint point, String description)
    {
	return null;
    }


    /**
     * Creates the place for a feed item; subclasses override this.
     * 
     * @return the place, or null
     */
    public BaseForm createFeedPlace(String text, GeoPoint point,
	String description, boolean atom)
    {
	return null;
    }


    /**
     * Reads the layout written by savePlaces. An error stops reading but keeps the addresses
     * already added.
     */
    public void loadPlaces(DataInputStream in)
    {
	try
	{
	    int numplaces = in.readInt();
	    for (int i = 0; i < numplaces; i++)
	    {
		placeStore.add(in.readUTF());
	    }
	}
	catch (Exception e)
	{
	}
    }


    public boolean selectCurrent()
    {
	if (places.length > 0)
	{
	    // Select the current destination
	    for (int i = 0; i < places.length; i++)
	    {
		if (places[i] == BaseForm.selectedScreen)
		{
		    onSelectionChanged();
		    // The offset of 1 assumes the list was shown with a search text row at index 0.
		    resultList.setSelectedIndex(i + 1, true);
		    return true;
		}
	    }
	    return false;
	}
	else
	{
	    return false;
	}
    }


    public void onSelectionChanged()
    {
    }


    /**
     * Writes an int count followed by that many UTF strings, the layout loadPlaces reads.
     */
    public void savePlaces(DataOutputStream out)
	throws IOException, RecordStoreException
    {
	int numplaces = placeStore.size();
	out.writeInt(numplaces);
	for (int i = 0; i < numplaces; i++)
	{
	    String address = (String) placeStore.get(i);
	    out.writeUTF(address);
	}
    }


    public abstract void commandAction(Command c, Displayable d);


}
