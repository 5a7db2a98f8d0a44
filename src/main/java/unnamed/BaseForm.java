/*
 * Holds one map point with its label and marker, and shows it in three ways: painted on the map as
 * a marker with a label bubble or a bottom strip, on a details form, and through call and SMS
 * forms. initItems and loadMarkerImages must run before any instance is built, because
 * constructors copy the shared static items and look up marker frames, and wrapText reads the
 * label font. Every instance shares the same static items, forms and fields, so refreshItems
 * refills them from the current instance just before showDetailsForm pushes mainForm. paintOn,
 * containsPoint and updateScreenPoint all share a cached pixel position that is keyed by zoom and
 * layer, and commandAction dispatches the commands of the form.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class BaseForm extends CommandRegistry implements TrackingEndpoints, CommandListener {
   public static Form mainForm;
   public static Item[] emptyItems = new Item[0];
   public static Form callForm;
   public static Form smsForm;
   public static StringItem latitudeItem;
   public static StringItem longitudeItem;
   public static StringItem nameItem;
   public static StringItem distanceItem;
   public static StringItem bearingItem;
   public static StringItem addressItem;
   public static StringItem phoneNumberItem;
   public static StringItem accuracyItem;
   public static StringItem notesItem;
   public static StringItem urlItem;
   public static StringItem phoneItem;
   public static StringItem userNameItem;
   public static StringItem speedItem;
   public static StringItem headingItem;
   public static StringItem gpsAltitudeItem;
   public static StringItem ageItem;
   public static StringItem nacItem;
   public static StringItem altitudeItem;
   public static StringItem boundsItem;
   public static StringItem titleItem;
   public static StringItem descriptionItem;
   public static StringItem inputItem;
   public static StringItem inputLabelItem;
   public static StringItem firstItem;
   public static StringItem secondItem;
   public static StringItem thirdItem;
   public static StringItem spacerItem;
   public static StringItem footerItem;
   public static StringItem linkItem;
   public static StringItem closeItem;
   public static ImageItem iconItem;
   public static StringItem infoField;
   public static StringItem detailField;
   public static StringItem textField;
   public static StringItem labelField;
   public static StringItem hintField;
   public static StringItem statusField;
   public static TextField phoneField;
   public static TextField smsRecipientField;
   public static TextField smsBodyField;
   private static Font labelFont;
   private static int fontHeight;
   private static boolean initialized = false;
   /**
    * Whole marker sheets, one per MARKER_COUNTS entry; markerImageGrid holds their frames, indexed
    * first by sheet and then by frame.
    */
   private static Image[] markerImages;
   private static Image[][] markerImageGrid;
   private static final int[] MARKER_COUNTS = new int[]{7, 6, 4};
   /**
    * Set by showSelected, and by showOnMap only for removable forms; paintOn compares each point
    * against it to choose the label style.
    */
   public static BaseForm selectedScreen;
   public static BaseForm pendingScreen;
   /**
    * paintOn sets this to the first painted point it finds near the entry, and only while the
    * field is still null.
    */
   public static BaseForm nearbyScreen;
   public int type;
   public String text;
   public String shortText;
   public String[] lines;
   /**
    * The screen width the lines were wrapped for; paintOn calls wrapText again when
    * Settings.screenWidth no longer matches it.
    */
   public int lastWidth;
   public GeoPoint point;
   public GeoPoint origin;
   /**
    * Cached pixel position, valid only for the zoom and layer that are stored inside it.
    */
   public Rect screenPos;
   public Item[] items;
   public Command[] commands;
   public boolean removable;
   /**
    * Packed as sheet times 16 plus frame, or -1 for no marker; for example, 17 selects sheet 1,
    * frame 1.
    */
   public int markerIndex;
   public Image markerImage;
   public int markerWidth;
   public int markerHeight;
   /**
    * Offset from the top-left of the marker image to the pixel that sits on the point.
    */
   public int anchorX;
   public int anchorY;
   /**
    * Half the width of the widest label line, plus 2; 0 means there is nothing to draw.
    */
   public int bubbleWidth;
   public int bubbleHeight;

   /**
    * Runs once. It must run before any constructor, because constructors copy nameItem,
    * latitudeItem and longitudeItem into their items array.
    */
   public static final void initItems() {
      if (!initialized) {
         latitudeItem = new StringItem(Localization.getMessage(18), "");
         longitudeItem = new StringItem(Localization.getMessage(19), "");
         nameItem = new StringItem(Localization.getMessage(278), "");
         distanceItem = new StringItem(Localization.getMessage(429), "");
         bearingItem = new StringItem(Localization.getMessage(430), "");
         addressItem = new StringItem(Localization.getMessage(279), "");
         phoneNumberItem = new StringItem(Localization.getMessage(280), "");
         accuracyItem = new StringItem(Localization.getMessage(281), "");
         notesItem = new StringItem(Localization.getMessage(282), "");
         urlItem = new StringItem(Localization.getMessage(283), "");
         phoneItem = new StringItem(Localization.getMessage(284), "");
         userNameItem = new StringItem(Localization.getMessage(297), "");
         speedItem = new StringItem(Localization.getMessage(412), "");
         headingItem = new StringItem(Localization.getMessage(413), "");
         gpsAltitudeItem = new StringItem(Localization.getMessage(414), "");
         ageItem = new StringItem(Localization.getMessage(415), "");
         nacItem = new StringItem(Localization.getMessage(115) + ':', "");
         altitudeItem = new StringItem(Localization.getMessage(444), "");
         // Items of the grid cell, text entry, details and text input forms; they have no label.
         boundsItem = new StringItem("", "");
         titleItem = new StringItem("", "");
         descriptionItem = new StringItem("", "");
         inputItem = new StringItem("", "");
         inputLabelItem = new StringItem("", "");
         firstItem = new StringItem("", "");
         secondItem = new StringItem("", "");
         thirdItem = new StringItem("", "");
         spacerItem = new StringItem("", "");
         footerItem = new StringItem("", "");
         linkItem = new StringItem("", "");
         closeItem = new StringItem("", "");
         iconItem = new ImageItem("", null, ImageItem.LAYOUT_DEFAULT, "");
         infoField = new StringItem("", "");
         detailField = new StringItem("", "");
         textField = new StringItem("", "");
         labelField = new StringItem("", "");
         hintField = new StringItem("", "");
         statusField = new StringItem("", "");
         // Both forms are built once and shared; showCallForm and showSmsForm make whichever
         // instance opens them the listener.
         callForm = new Form(Localization.getMessage(285));
         phoneField = new TextField(Localization.getMessage(286), "", 30, TextField.PHONENUMBER);
         callForm.append(phoneField);
         callForm.addCommand(callCommand);
         callForm.addCommand(backCommand);
         smsForm = new Form(Localization.getMessage(489));
         smsRecipientField = new TextField(Localization.getMessage(490), "", 30, TextField.PHONENUMBER);
         smsBodyField = new TextField(Localization.getMessage(278), "", 100, TextField.ANY);
         smsForm.append(smsRecipientField);
         smsForm.append(smsBodyField);
         smsForm.addCommand(sendLocationCommand);
         // Without the PIM API, the contactsCommand branch of commandAction can never be reached
         // from this form.
         if (Settings.hasPimApi) {
            smsForm.addCommand(contactsCommand);
         }

         smsForm.addCommand(backCommand);
         initialized = true;
      }
   }

   /**
    * Must run before wrapText or any constructor with a marker, since both read labelFont,
    * fontHeight and markerImageGrid. Each markersN.png is cut into MARKER_COUNTS[N-1] frames.
    */
   public static final void loadMarkerImages() throws IOException {
      labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Settings.getFontSize());
      fontHeight = labelFont.getHeight();
      markerImages = new Image[MARKER_COUNTS.length];
      markerImageGrid = new Image[MARKER_COUNTS.length][];

      for(int i = 0; i < MARKER_COUNTS.length; ++i) {
         markerImages[i] = Image.createImage("/res/images/markers" + (i + 1) + ".png");
         markerImageGrid[i] = new Image[MARKER_COUNTS[i]];

         for(int j = 0; j < MARKER_COUNTS[i]; ++j) {
            markerImageGrid[i][j] = StringUtil.markerFrame(markerImages[i], MARKER_COUNTS[i], j);
         }
      }

   }

   /**
    * Delegates with removable false, so forms built this way get no selectPlaceCommand.
    */
   public BaseForm(int type, String text, int markerIndex) {
      this(type, text, markerIndex, false);
   }

   public BaseForm(int type, String text, int markerIndex, boolean removable) {
      this.type = type;
      this.markerIndex = markerIndex;
      this.removable = removable;
      // The array holds the shared static items, so its contents come from refreshItems at the
      // time the form is shown, not from this instance.
      this.items = new Item[]{nameItem, latitudeItem, longitudeItem};
      if (removable) {
         this.commands = new Command[]{cancelCommand, selectPlaceCommand, sendCommand, addFavoriteCommand, removeFavoriteCommand, sendBySmsCommand};
      } else {
         this.commands = new Command[]{cancelCommand, sendCommand, addFavoriteCommand, removeFavoriteCommand, sendBySmsCommand};
      }

      if (markerIndex != -1) {
         // high nibble selects the marker set, low nibble the frame
         this.markerImage = markerImageGrid[markerIndex >> 4][markerIndex & 15];
         this.markerWidth = this.markerImage.getWidth();
         this.markerHeight = this.markerImage.getHeight();
         this.anchorX = this.markerWidth >> 1;
         // Sheet 0 markers rest on their bottom row and the others on their centre; with a marker
         // 20 pixels high, sheet 0 gives anchorY 19 and sheet 1 gives 10.
         this.anchorY = markerIndex >> 4 == 0 ? this.markerHeight - 1 : this.markerHeight >> 1;
      }

      // Runs after the marker setup because bubbleHeight adds markerHeight.
      this.wrapText(text);
   }

   /**
    * Wraps the label into at most two lines and sizes the bubble. It first tries three quarters of
    * the screen width, so a 240-pixel screen gives 180; if that yields more than two lines, it
    * wraps again at the screen width minus 4 and keeps the first two lines.
    */
   public void wrapText(String text) {
      this.text = text;
      this.shortText = text;
      // Null text leaves the lines, the bubble size and lastWidth as they were, so paintOn keeps
      // calling this method while the width differs.
      if (text == null) {
         return;
      }

      this.lastWidth = Settings.screenWidth;
      String[] oneLine = StringUtil.wrapLines(text, labelFont, 3 * (Settings.screenWidth >> 2), 0);
      // An empty result also keeps the old lines, even though lastWidth has already been updated.
      if (oneLine.length == 0) {
         return;
      }

      if (oneLine.length <= 2) {
         this.lines = oneLine;
      } else {
         String[] twoLines = StringUtil.wrapLines(text, labelFont, Settings.screenWidth - 4, 0);
         if (twoLines.length <= 2) {
            this.lines = twoLines;
         } else {
            this.lines = new String[2];
            this.lines[0] = twoLines[0];
            this.lines[1] = twoLines[1];
         }
      }

      this.bubbleWidth = 0;

      for(int i = 0; i < this.lines.length; ++i) {
         int w = (labelFont.stringWidth(this.lines[i]) >> 1) + 2;
         if (this.bubbleWidth < w) {
            this.bubbleWidth = w;
         }
      }

      // With a marker 20 pixels high, a font 14 high and 2 lines, this is 20 + 6 + 28 = 54;
      // paintOn subtracts the marker and padding terms again.
      this.bubbleHeight = this.markerHeight + 6 + fontHeight * this.lines.length;
   }

   public void updateScreenPoint(int zoom, int layer) {
      // The cached position is recomputed only when it is unset or the zoom or layer changes.
      if (this.screenPos == null || this.screenPos.zoom != zoom || this.screenPos.layer != layer) {
         this.screenPos = GeoPoint.toPixel(this.point, zoom, layer);
      }

   }

   /**
    * Places this form at p, which becomes its origin, and drops the cached screen position.
    */
   public void reset(GeoPoint p) {
      this.origin = p;
      this.point = p;
      this.screenPos = null;
   }

   /**
    * Rebuilds mainForm from this instance's text, items and commands, then fills the shared rows.
    * Without a point, the coordinate rows and the NAC row each show a message in brackets instead.
    */
   public void refreshItems() {
      mainForm = StringUtil.buildForm(mainForm, this.text, this.items, this.commands, this);
      nameItem.setText(this.text);
      latitudeItem.setText(this.point == null ? "(" + Localization.getMessage(230) + ')' : StringUtil.formatCoordinate(this.point.lat, true, true));
      longitudeItem.setText(this.point == null ? "(" + Localization.getMessage(230) + ')' : StringUtil.formatCoordinate(this.point.lon, false, true));
      nacItem.setText(this.point == null ? "(" + Localization.getMessage(230) + ')' : NacCodec.formatPoint(this.point));
   }

   /**
    * Drops the text items that refreshItems left empty from mainForm, so only filled rows show.
    */
   public void layoutItems() {
      // Walks backwards so that deleting index i does not shift the items still to be checked.
      for(int i = mainForm.size() - 1; i >= 0; --i) {
         Item item = mainForm.get(i);
         if (item instanceof StringItem) {
            // A StringItem without contents returns null.
            String t = ((StringItem)item).getText();
            if (t == null || t.length() == 0) {
               mainForm.delete(i);
            }
         }
      }

   }

   /**
    * Only removable forms become the selected point here; the others just centre the map on their
    * point.
    */
   public void showOnMap() {
      if (this.removable) {
         selectedScreen = this;
      }

      BaseScreen.midlet.mapView.moveTo(this.point, true, true);
      BaseScreen.midlet.showMainScreen();
   }

   public void showSelected() {
      selectedScreen = this;
      BaseScreen.midlet.showMainScreen();
   }

   /**
    * Always puts the bracketed message in bearingItem. distanceItem gets that message too when
    * there is no tracker or no fix; otherwise it gets the distance to the fix. The distance is
    * read as hundredths of a metre, or of a foot in imperial units.
    */
   public void updateDistance() {
      String text = '(' + Localization.getMessage(230) + ')';
      bearingItem.setText(text);
      if (BaseScreen.midlet.gpsTracker != null) {
         GeoPoint loc = BaseScreen.midlet.gpsTracker.getCurrentFix();
         if (loc != null) {
            long dist = GeoPoint.distance(this.point, loc);
            if (Settings.metricUnits) {
               // For example, in metric a value of 250000 falls in the metre case and shows 2500
               // m; in imperial, 6000000 is past 5280000 and shows 6000000 / 528000 = 11 mi.
               if (dist < 1000L) {
                  text = StringUtil.formatNumber(dist, 1) + " cm";
               } else if (dist < 1000000L) {
                  text = StringUtil.formatNumber(dist / 100L, 1) + " m";
               } else {
                  text = StringUtil.formatNumber(dist / 100000L, 1) + " km";
               }
            } else if (dist < 1000L) {
               text = StringUtil.formatNumber(12L * dist / 100L, 1) + " in";
            } else if (dist < 5280000L) {
               text = StringUtil.formatNumber(dist / 100L, 1) + " ft";
            } else {
               text = StringUtil.formatNumber(dist / 528000L, 1) + " mi";
            }
         }
      }

      distanceItem.setText(text);
   }

   /**
    * A null, blank or literal "null" number leaves the screen unchanged.
    */
   public void showCallForm(String phoneNumber) {
      if (phoneNumber != null && phoneNumber.trim().length() != 0 && !phoneNumber.equals("null")) {
         phoneField.setString(StringUtil.normalizePhone(phoneNumber.trim()));
         callForm.setCommandListener(this);
         BaseScreen.midlet.pushCurrent(callForm);
      }
   }

   /**
    * Under MIDP, platformRequest returns true when the MIDlet must exit before the request is
    * handled, so that case asks to exit; false or an exception returns to the previous screen.
    */
   public void dialPhone() {
      String number = StringUtil.normalizePhone(phoneField.getString());
      boolean dialed = false;

      try {
         dialed = BaseScreen.midlet.midlet.platformRequest("tel:" + number);
      } catch (Exception e) {
         Log.logException(e, false, "Platform request exception");
      }

      if (dialed) {
         BaseScreen.midlet.confirmExit(true);
      } else {
         BaseScreen.midlet.goBack();
      }

   }

   public void showDetailsForm() {
      this.refreshItems();
      BaseScreen.midlet.pushCurrent(mainForm);
   }

   /**
    * addFavorite and removeFavorite both pass the same pair: the text and GeoPoint.toKey of the
    * point.
    */
   public void addFavorite() {
      Settings.bookmarks.add(this.text, GeoPoint.toKey(this.point));
   }

   public void removeFavorite() {
      Settings.bookmarks.remove(this.text, GeoPoint.toKey(this.point));
   }

   public void showSmsForm() {
      smsBodyField.setString(this.text);
      smsForm.setCommandListener(this);
      BaseScreen.midlet.pushCurrent(smsForm);
   }

   /**
    * Sends the latitude and longitude, plus the body only when the body is non-empty, so an empty
    * body gives just two parameters.
    */
   public void sendSms() {
      BaseScreen.showDetail(this, Localization.getMessage(277), Localization.getMessage(488));
      String rawText = smsBodyField.getString();
      String[] params = new String[rawText.length() > 0 ? 3 : 2];
      params[0] = StringUtil.formatNumber(this.point.lat, 6);
      params[1] = StringUtil.formatNumber(this.point.lon, 6);
      if (params.length > 2) {
         params[2] = rawText;
      }

      try {
         // Loaded by name, so any failure to find or create the class lands in the catch below and
         // is only logged.
         SmsSender smsJob = (SmsSender)Class.forName("unnamed.SmsSender2").newInstance();
         smsJob.configure(BaseScreen.midlet, Settings.smsFormat, smsRecipientField.getString(), params, smsRecipientField, smsForm);
         // The job is queued on the tile loader rather than run on this thread.
         Settings.tileLoader.enqueue(smsJob);
      } catch (Exception e) {
         Log.logException(e, false, "Error sending SMS.");
      }

   }

   /**
    * Shared command objects are reused here with this form's meanings. sendCommand centres the
    * map, sendBySmsCommand opens the SMS form, sendLocationCommand sends it, and contactsCommand
    * opens input help for the recipient.
    */
   public void commandAction(Command cmd, Displayable currentScreen) {
      if (cmd == sendCommand) {
         this.showOnMap();
      } else if (cmd == selectPlaceCommand) {
         this.showSelected();
      } else if (cmd == addFavoriteCommand) {
         this.addFavorite();
      } else if (cmd == removeFavoriteCommand) {
         this.removeFavorite();
      } else if (cmd == sendBySmsCommand) {
         this.showSmsForm();
      } else if (cmd == sendLocationCommand) {
         this.sendSms();
      } else if (cmd == contactsCommand) {
         BaseScreen.midlet.inputHelper.pickNumber(smsRecipientField, Localization.getMessage(79));
      } else if (cmd == cancelCommand || cmd == backCommand) {
         BaseScreen.midlet.goBack();
      }

   }

   /**
    * Returns true when a label was drawn, otherwise the highlighted flag.
    */
   public boolean paintOn(Graphics g, Rect entry, boolean highlighted) {
      // The cache must match the entry's zoom and layer before offsetTo reads it.
      this.updateScreenPoint(entry.zoom, entry.layer);
      // This local shadows the field; it is the position relative to entry, with lon used as the x
      // pixel and lat as the y pixel.
      GeoPoint screenPos = entry.offsetTo(this.screenPos);
      if (this.markerIndex >= 0) {
         g.drawImage(markerImageGrid[this.markerIndex >> 4][this.markerIndex & 15], screenPos.lon - this.anchorX, screenPos.lat - this.anchorY, Graphics.TOP | Graphics.LEFT);
      }

      // Distance is measured from the marker's visual centre; with a sheet 0 marker 20 pixels high
      // the shift is 19 - 10 = 9.
      boolean isNearby = GeoPoint.screenDistance(entry, this.screenPos, this.anchorY - (this.markerHeight >> 1)) < 15;
      if (isNearby && nearbyScreen == null) {
         nearbyScreen = this;
      }

      // placeLabels picks the label style. 4 draws a bubble for every point. 3 draws one for the
      // selected point, or for a nearby point that is not highlighted. 1 draws one only for the
      // selected point. 2 draws a bottom strip for a selected or nearby point that is not
      // highlighted.
      if (Settings.placeLabels != 4 && (Settings.placeLabels != 3 || this != selectedScreen && (highlighted || !isNearby)) && (Settings.placeLabels != 1 || this != selectedScreen)) {
         if (Settings.placeLabels == 2 && !highlighted && (this == selectedScreen || isNearby)) {
            if (this.lastWidth != Settings.screenWidth) {
               this.wrapText(this.text);
            }

            // No wrapped lines means nothing to draw, so the caller's flag is passed back
            // unchanged.
            if (this.bubbleWidth == 0) {
               return highlighted;
            }

            // text strip along the bottom edge of the screen
            int totalHeight = this.bubbleHeight - this.markerHeight - 6;
            int x = 0;
            int y = Settings.screenHeight - totalHeight;
            g.setColor(16776908);
            g.fillRect(x, y, Settings.screenWidth, totalHeight);
            g.setFont(labelFont);
            g.setColor(0);

            for(int i = 0; i < this.lines.length; ++i) {
               int dx = labelFont.stringWidth(this.lines[i]) >> 1;
               // Each line is centred on the middle of the screen.
               g.drawString(this.lines[i], Settings.halfScreenWidth - dx, y + i * fontHeight, Graphics.TOP | Graphics.LEFT);
            }

            return true;
         } else {
            return highlighted;
         }
      } else {
         if (this.lastWidth != Settings.screenWidth) {
            this.wrapText(this.text);
         }

         if (this.bubbleWidth == 0) {
            return highlighted;
         } else {
            // bubble above the marker
            int bx = screenPos.lon - this.bubbleWidth;
            // With bubbleHeight 54 and a marker 20 pixels high, the box starts 54 pixels above the
            // point and is 32 pixels tall, so it ends 22 pixels above the point.
            int by = screenPos.lat - this.bubbleHeight;
            int bw = this.bubbleWidth << 1;
            int bh = this.bubbleHeight - this.markerHeight - 2;
            g.setColor(16777215);
            g.fillRect(bx, by, bw + 2, bh);
            g.setColor(0);
            g.drawRect(bx, by, bw + 1, bh - 1);
            g.setFont(labelFont);
            // A single line draws shortText, which wrapText sets to the full text, from the left
            // padding; multiple lines are each centred on the point.
            if (this.lines.length != 1) {
               for(int line = 0; line < this.lines.length; ++line) {
                  int dx = labelFont.stringWidth(this.lines[line]) >> 1;
                  g.drawString(this.lines[line], screenPos.lon - dx, by + 2 + line * fontHeight, Graphics.TOP | Graphics.LEFT);
               }
            } else {
               g.drawString(this.shortText, bx + 2, by + 2, Graphics.TOP | Graphics.LEFT);
            }

            return true;
         }
      }
   }

   /**
    * Uses the same sheet and frame packing as markerIndex and needs loadMarkerImages first.
    */
   public static Image getMarkerImage(int index) {
      return markerImageGrid[index >> 4][index & 15];
   }

   /**
    * Updates the cache first, so the test uses the position at the zoom and layer of bounds.
    */
   public boolean containsPoint(Rect bounds) {
      this.updateScreenPoint(bounds.zoom, bounds.layer);
      // Hits extend Settings.halfScreenWidth horizontally and Settings.halfScreenHeight vertically
      // around bounds.x/y, with exclusive upper bounds.
      return this.screenPos.x >= bounds.x - Settings.halfScreenWidth && this.screenPos.x < bounds.x + Settings.halfScreenWidth && this.screenPos.y >= bounds.y - Settings.halfScreenHeight && this.screenPos.y < bounds.y + Settings.halfScreenHeight;
   }
}
