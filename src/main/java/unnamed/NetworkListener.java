/*
 * Receives each finished download in store and each failed one in remove, picks a handler by the
 * URL's prefix or exact value, and hands the content to the settings, localization, tracker or
 * MIDlet screens. The two methods test the same URLs in the same order, so a request type added to
 * one needs its counterpart in the other. The first matching branch wins. A URL that matches none
 * is ignored, except tracking API calls, which are logged. bytes holds one array per downloaded
 * part, and most branches read only bytes[0].
 */
package unnamed;

/**
 * Handles finished and failed downloads and passes their content on to the
 * MIDlet.
 */
public class NetworkListener extends Localization implements PendingStore,
	TrackingEndpoints
{

    /**
     * Set once by the constructor and used for the GPS tracker, the map layer and every screen
     * shown from here.
     */
    private MapApp midlet;


    public NetworkListener(MapApp midlet)
    {
	this.midlet = midlet;
    }


    public void store(String url, byte[][] bytes)
    {
	if (url.startsWith("http://www.gmap-track.com/api?v=1.05"))
	{
	    // The method name is matched with an ampersand on both sides, so the m parameter must be
	    // neither the first nor the last query parameter.
	    if (url.indexOf("&m=login&") > 0)
	    {
		Settings.handleLoginResponse(bytes[0]);
	    }
	    else if (url.indexOf("&m=location.set&") > 0)
	    {
		midlet.gpsTracker.tracker.handleResponse(bytes[0]);
	    }
	    else if (url.indexOf("&m=friend.list&") > 0)
	    {
		Settings.friends.parseFriendList(url, bytes);
	    }
	    else
	    {
		Log.logError("Unknown GPS tracking download request: " + url);
	    }
	}
	else if (url.startsWith("http://www.app-server.example/update.php"))
	{
	    // The first line holds space-separated release fields. The optional second line holds map
	    // versions separated by '|', and params[0] of it is compared as an integer.
	    String content = StringUtil.bytesToString(bytes[0]);
	    content = content.trim();
	    String[] lines = StringUtil.split(content, '\n');
	    if (lines.length < 1)
	    {
		remove(url);
		return;
	    }
	    String updateMessage = "";
	    if (lines.length >= 2)
	    {
		String[] params = StringUtil.split(lines[1], '|');
		// if we have a map update, set the version number and inform the user
		if (Integer.parseInt(params[0]) > Settings.mapVersion)
		{
		    Settings.setMapVersions(lines[1]);
		    updateMessage = updateMessage + Localization.getMessage(4) + '\n';
		}
	    }
	    // splitLimit keeps at most five fields, so the fifth, the location, may itself contain
	    // spaces. With exactly four fields the location is empty.
	    String[] params = StringUtil.splitLimit(lines[0], ' ', 5);
	    if (params.length < 4)
	    {
		// A reply with too few fields goes through the failure path, so remove shows the about
		// screen.
		remove(url);
		return;
	    }
	    String location = (params.length > 4) ? params[4] : "";
	    midlet.showUpdateDialog(params[0], params[1], params[2], params[3],
		updateMessage, location);
	}
	else if (url.startsWith("http://www.app-server.example/mv.txt"))
	{
	    String result = StringUtil.bytesToString(bytes[0]);
	    String[] params = StringUtil.split(result, '|');
	    if (Integer.parseInt(params[0]) > Settings.mapVersion)
	    {
		Settings.setMapVersions(result);
		Log.logDebug("Updated map versions.");
	    }
	    if (bytes.length > 1)
	    {
		int length = url.length();
		// Takes the five characters before a four-character extension, e.g. a URL ending de_DE.txt
		// gives de_DE, and checks it against the known language codes.
		String loc = url.substring(length - 9, length - 4);
		// Load the other language if it is included.
		try
		{
		    int index = Localization.indexOfLanguage(loc);
		    if (index < 0)
		    {
			// Thrown so that an unknown code takes the same catch path as a load error, which
			// falls back to English.
			throw new Exception("Language not found");
		    }
		    Settings.locale = Localization.languageCodes[index];
		    Localization.setLanguage(Settings.locale, bytes[1]);
		}
		catch (Exception e)
		{
		    Log.logException(e, false, "Error loading language " + loc);
		    Localization.loadEnglish();
		}
	    }
	}
	else if (url.startsWith("http://www.app-server.example/lang/"))
	{
	    if (url.endsWith("languages.txt"))
	    {
		try
		{
		    Localization.loadLanguages(bytes[0]);
		}
		catch (Exception e)
		{
		    Log.logException(e, false, "Error loading language list");
		    // A list that fails to parse is replaced by a call with null, and the language form is
		    // shown in both cases.
		    Localization.loadLanguages(null);
		}
		midlet.showLanguageForm();
	    }
	    else
	    {
		// Same five-character locale extraction as for mv.txt, applied to the part of the URL
		// after the lang/ prefix.
		String loc = url.substring("http://www.app-server.example/lang/".length());
		int length = loc.length();
		loc = loc.substring(length - 9, length - 4);
		try
		{
		    int index = Localization.indexOfLanguage(loc);
		    if (index < 0)
		    {
			throw new Exception("Language not found");
		    }
		    Settings.locale = Localization.languageCodes[index];
		    Localization.setLanguage(Settings.locale, bytes[0]);
		    midlet.showMessageTimedAndReturn(Localization.getMessage(141),
			Localization.getMessage(142) + '\n'
			    + Localization.getMessage(287), null, 0);
		}
		catch (Exception e)
		{
		    Log.logException(e, false, "Error loading language " + loc);
		    Localization.loadEnglish();
		}
		// runStep(1) follows both success and failure, so the step sequence goes on either way.
		midlet.runStep(1);
	    }
	}
	else if (url.equals("http://www.app-server.example/testnet.txt|http://www.app-server.example/testnet.png|http://www.app-server.example/testnet.jpg"))
	{
	    // This exact-match key joins three test URLs with '|'. bytes carries their parts to
	    // showDownloadResult, while remove passes null.
	    midlet.showDownloadResult(bytes);
	}
	else if (url.equals("http://www.app-server.example/report.php"))
	{
	    midlet.showMessageTimed(Localization.getMessage(338),
		Localization.getMessage(424), true, 0);
	}
	else if (url.startsWith("http://www.app-server.example/c2c.php"))
	{
	    try
	    {
		// Any reply other than the integer 0, including text that does not parse, disables backup
		// just as a failed download does.
		if (Integer.parseInt(StringUtil.bytesToString(bytes[0])) != 0)
		{
		    throw new Exception();
		}
	    }
	    catch (Exception e)
	    {
		midlet.mapLayer.cancelBackup();
		Settings.backupEnabled = false;
	    }
	}
	else if (url.startsWith(trackingUrls[Settings.backupPort]))
	{
	    // Downloads whose URL starts with the trackingUrls entry at index Settings.backupPort
	    // belong to the map layer.
	    midlet.mapLayer.downloadDone(url, bytes);
	}
    }


    /**
     * Mirrors store for failures: each branch reports the error to the same component that would
     * have handled the content.
     */
    public void remove(String url)
    {
	if (url.startsWith("http://www.gmap-track.com/api?v=1.05"))
	{
	    if (url.indexOf("&m=login&") > 0)
	    {
		// null tells the login handler that no response arrived.
		Settings.handleLoginResponse(null);
	    }
	    else if (url.indexOf("&m=location.set&") > 0)
	    {
		midlet.gpsTracker.tracker.reportUploadError();
	    }
	    else if (url.indexOf("&m=friend.list&") > 0)
	    {
		Settings.friends.reportError(url);
	    }
	    else
	    {
		Log.logError("Unknown GPS tracking download request: " + url);
	    }
	}
	else if (url.startsWith("http://www.app-server.example/update.php"))
	{
	    midlet.showAbout();
	}
	else if (url.startsWith("http://www.app-server.example/lang/"))
	{
	    if (url.endsWith("languages.txt"))
	    {
		midlet.showLanguageForm();
	    }
	    else
	    {
		midlet.showMessageTimedAndReturn(
		    Localization.getMessage(130),
		    Localization.getMessage(331), null, 0);
	    }
	}
	else if (url.equals("http://www.app-server.example/testnet.txt|http://www.app-server.example/testnet.png|http://www.app-server.example/testnet.jpg"))
	{
	    midlet.showDownloadResult(null);
	}
	else if (url.equals("http://www.app-server.example/report.php"))
	{
	    midlet.showMessageTimed(Localization.getMessage(338),
		Localization.getMessage(426), true, 0);
	}
	else if (url.startsWith("http://www.app-server.example/c2c.php"))
	{
	    midlet.mapLayer.cancelBackup();
	    Settings.backupEnabled = false;
	}
	else if (url.startsWith(trackingUrls[Settings.backupPort]))
	{
	    midlet.mapLayer.downloadFailed(url);
	}
    }
}
