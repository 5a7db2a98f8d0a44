/*
 * Builds a map place from one position record sent by the tracking server. The constructor pulls
 * quoted attribute values such as lat=, spd= and tm= out of the input text. refreshItems then
 * writes them, formatted, into the inherited detail items.
 */
package unnamed;

import javax.microedition.lcdui.Item;

/**
 * Displays a position returned from the GPS tracking server, with its speed,
 * heading, altitude and age.
 */
public class PositionScreen extends BaseForm
{

    private String name;

    private String agoText;

    private String time;

    private int speed;

    private int heading;

    private int altitude;


    public PositionScreen(String name, String input) throws Exception
    {
	super(8, name, 0x20);
	this.name = name;
	super.items = new Item[] { userNameItem, ageItem, latitudeItem,
	    longitudeItem, speedItem, headingItem, gpsAltitudeItem, nacItem,
	    distanceItem, bearingItem };
	String latitude = StringUtil.extractValue(input, "lat=", "\"");
	String longitude = StringUtil.extractValue(input, "lon=", "\"");
	super.point = new GeoPoint(StringUtil.parseFixed(longitude, 6), StringUtil
	    .parseFixed(latitude, 6));
	String s = StringUtil.extractValue(input, "spd=", "\"");
	// Speed and altitude are cut at the first space and heading at the first '&', so only the
	// leading number reaches parseFixed.
	int index = s.indexOf(' ');
	if (index >= 0)
	{
	    s = s.substring(0, index);
	}
	speed = StringUtil.parseFixed(s, 3);
	s = StringUtil.extractValue(input, "hd=", "\"");
	index = s.indexOf('&');
	if (index >= 0)
	{
	    s = s.substring(0, index);
	}
	heading = StringUtil.parseFixed(s, 3);
	s = StringUtil.extractValue(input, "alt=", "\"");
	index = s.indexOf(' ');
	if (index >= 0)
	{
	    s = s.substring(0, index);
	}
	altitude = StringUtil.parseFixed(s, 3);
	time = StringUtil.extractValue(input, "tm=", "\"");
	agoText = StringUtil.extractValue(input, "ago=", "\"");
	// The list label adds the age, e.g. a name N with the ago text 5 min becomes N (5 min).
	wrapText(name + " (" + agoText + ")");
    }


    public void refreshItems()
    {
	// The base refresh runs first, so the values set below override anything it wrote to these
	// items.
	super.refreshItems();
	userNameItem.setText(name);
	speedItem.setText(StringUtil.formatSpeed(speed));
	headingItem.setText(StringUtil.formatHeading(heading));
	gpsAltitudeItem.setText(StringUtil.formatAltitude(altitude));
	ageItem.setText(agoText + " (" + time + ")");
	updateDistance();
    }

}
