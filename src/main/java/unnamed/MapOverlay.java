/*
 * Draws the status and control layer over the map and turns taps on it into canvas actions. The
 * constructor loads sprite sheets. Single frames are cut from them by narrowing the clip and
 * drawing the whole sheet at a negative offset. paintOverlay reads Settings and the canvas on
 * every frame and draws its parts in a fixed order, ending with either the selection list or the
 * info bar. Font metrics, list size and the scale bar are cached in fields, so refreshFont and
 * updateScaleBar must be called after the font setting or the view changes. Painting and
 * handlePointer share updateListMetrics so that tap areas match what was drawn.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads the shared Settings and the MapCanvas passed in on every call rather than holding map
 * state; only metrics, images and label rows are stored here.
 */
public class MapOverlay extends Localization
                        implements TrackingEndpoints {

    /**
     * Frame numbers in keysImage for the key bar, one row per hint group. Row r pairs element by
     * element with labels[r], so both arrays need the same shape: two keys, then one, then one.
     */
    private static final int[][] keyIndexes = { { 10,  11 },
                                                {  9 },
                                                {  0 } };
    /**
     * The two-by-two key set paired with altLabels, which drawKeyBar uses when canvas.menuPage is
     * 1.
     */
    private static final int[][] keyIndexesAlt = { { 1,  3 },
                                                   { 2,  6 } };
    /**
     * Public rows of hint text. labelIndex modulo the row count picks the row that is drawn, and
     * drawKeyBar skips a row that is empty.
     */
    public String[][] labels;
    private String[][] altLabels;

    private Font font;
    /**
     * Font size last built. It holds -1 until refreshFont first builds a font; -1 is not one of
     * the MIDP Font size constants.
     */
    private int fontSize;

    private MapCanvas canvas;

    private Image arrowsImage, gpsIconsImage, markerImage,
                  gpsTextImage, keysImage, mapTypeImage, titleLeftImage,
                  titleRightImage;
    /**
     * Public 15 by 15 crops of markerImage, taken at rows 59 and 77.
     */
    public  Image buttonIcon, buttonIconAlt;
    /**
     * cachedVersion is the menu version that listHeight and listWidth were measured for, and -1
     * forces the next updateListMetrics call to measure again. barHeight and barWidth size the
     * info bar box. scaleBarLength is the scale bar in pixels, and 0 hides the bar.
     */
    private int fontHeight, gpsIconWidth, gpsIconHeight, arrowWidth,
                arrowHeight, gpsTextWidth, keyWidth, keyHeight, cachedVersion,
                listHeight, listWidth, barHeight, barWidth, scaleBarLength;
    /**
     * Set together with scaleBarLength by updateScaleBar.
     */
    private String scaleBarLabel;

    /**
     * Grows without bound in drawKeyBar; only its value modulo the number of label rows matters.
     */
    public int labelIndex;

    /**
     * canvas is stored first because refreshFont and updateScaleBar read it, and updateScaleBar
     * also needs canvas.view and the canvas's current point to be ready. If an image fails to
     * load, the exception is logged rather than thrown. Images after it in the block then stay
     * null, with zero sizes.
     */
    public MapOverlay(MapCanvas canvas) {
        this.canvas = canvas;
        labelIndex = 0;
        // Single-key rows get a leading space. Each row lines up with the same row of keyIndexes.
        labels = new String[][] { { getMessage(441), getMessage(440)},
            {' ' + getMessage(427)}, {' ' + getMessage(428)} };
        altLabels = new String[][] { { getMessage(178), getMessage(179) },
            { getMessage(226), getMessage(214) }};
        fontSize = -1;
        cachedVersion = -1;
        // canvas.menu may not be set yet, in which case refreshFont skips the list and it is
        // measured on first use.
        refreshFont();
        updateScaleBar();

        try {

            arrowsImage = Image.createImage("/res/images/arrows.png");
            // arrows.png is a 4 by 4 grid of course arrows; drawDetailPanel picks column sector &
            // 3 and row sector >> 2.
            arrowWidth  = arrowsImage.getWidth() >> 2;
            arrowHeight = arrowsImage.getHeight() >> 2;
            gpsIconsImage = Image.createImage("/res/images/gpsic.png");
            // gpsic.png holds five equal frames side by side. Frame 4 is the busy icon, and frames
            // 1 to 4 are the GPS status icons drawn in paintOverlay.
            gpsIconWidth = gpsIconsImage.getWidth() / 5;
            gpsIconHeight = gpsIconsImage.getHeight();
            titleLeftImage = Image.createImage("/res/images/title1.png");
            titleRightImage = Image.createImage("/res/images/title2.png");
            gpsTextImage = Image.createImage("/res/images/gpstxt.png");
            gpsTextWidth = gpsTextImage.getWidth();
            markerImage = Image.createImage("/res/images/smc.png");
            mapTypeImage = Image.createImage("/res/images/mt.png");
            keysImage = Image.createImage("/res/images/keys.png");
            // keys.png holds 12 key frames in one row, indexed by keyIndexes and keyIndexesAlt.
            keyWidth = keysImage.getWidth() / 12;
            keyHeight = keysImage.getHeight();
            buttonIcon = StringUtil.cropImage(markerImage, 11, 59, 15, 15);
            buttonIconAlt = StringUtil.cropImage(markerImage, 11, 77, 15, 15);

        }
        catch(IOException ex) {
            Log.logException(ex, true, "Error loading icons");
        }
    }

    /**
     * Rebuilds the font and everything measured with it only when the size setting differs from
     * the last one, so it costs little to call often. barHeight leaves one pixel above and below
     * the text. barWidth is the padded info bar caption plus 2 for the border.
     */
    public void refreshFont() {

        final int fontSizeValue = Settings.getFontSize();

        if(fontSizeValue != fontSize) {
            fontSize = fontSizeValue;
            font = javax.microedition.lcdui.Font.getFont(
                                                 javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                                                 javax.microedition.lcdui.Font.STYLE_PLAIN,
                                                 fontSize);
            fontHeight = font.getHeight();
            barHeight = fontHeight + 2;
            barWidth = font.stringWidth(" " + Localization.getMessage(180) + " ")
                       + 2;
            // The list is measured again with the new font, now or at its next use.
            cachedVersion = -1;
            if(canvas != null && canvas.menu != null) updateListMetrics();
        }
    }

    /**
     * midDrawFade skips the coordinate text, the GPS and detail panels and the scale bar, and in
     * map mode the info bar too. viewMode 1 is the map screen and viewMode 2 the GPS info panel;
     * most parts are drawn only in mode 1.
     */
    public void paintOverlay(Graphics graphics, boolean midDrawFade) {

        int detailPanelHeight = 0, tx, ty, currentText, gpsStatusType;
        final Rect mapArea;
        // auxGps means a connection mode is set and GPS moves the marker or centres the map.
        // gpsState means a tracker exists and is receiving. gpsAux means both, and it switches
        // several parts from their layerEnabled flag to their overlayEnabled flag.
        final boolean touch = canvas.hasPointerEvents(),
                auxGps = Settings.connectionMode.length() > 0
                         && (Settings.gpsMoveMarker || Settings.gpsCenterMap),
                gpsState = canvas.app.gpsTracker != null
                           && canvas.app.gpsTracker.isReceiving(),
                gpsAux = auxGps && gpsState;
        GpsReceiver receiver = null;
        // receiver stays null unless gpsState is true, so later steps check gpsState, gpsAux or
        // null before they use it.
        if(gpsState)
            receiver = canvas.app.gpsTracker.receivers[canvas.app.gpsTracker.getActiveIndex()];
        // numbers is false exactly when the detail panel condition further down holds. In that
        // case the coordinate block moves to the left, out of the panel's half; otherwise it sits
        // at the bottom right.
        final boolean numbers = !(Settings.layerEnabled[3] && !gpsAux
                                  || Settings.overlayEnabled[1] && gpsAux);

        graphics.setFont(font);

        // current coordinates
        if(Settings.viewMode == 1
           && Settings.showCoordinates && !midDrawFade) {

            mapArea = canvas.view;
            // The centre of the view, latitude then longitude, in the current coordinate format.
            final GeoPoint centre = canvas.currentPoint();
            final String[] coordStrings = {StringUtil.formatCoordinate(centre.lat, true, true),
                                           StringUtil.formatCoordinate(centre.lon, false, true)};
            // One line for the map type name plus one per coordinate; with fontHeight 14 this is
            // 14 * 3 = 42 pixels.
            detailPanelHeight  = fontHeight * (1 + coordStrings.length);
            final String zoomString = Settings.mapTypeRegistry.
                  getMapTypeName(mapArea.layer) + ((coordStrings.length == 0)?"":",");
            // The block width is the widest line as drawn, commas included, so right alignment
            // fits the longest line.
            int coordinatesWidth = font.stringWidth(zoomString), currentY;

            for(int i = 0; i < coordStrings.length; i++)
                coordinatesWidth = Math.max(coordinatesWidth,
                                            font.stringWidth(coordStrings[i]
                                            + ((i < coordStrings.length - 1)?",":"")));

            // With numbers set, the block is right-aligned 2 pixels from the edge. Otherwise it
            // sits at x = 2 and is lifted above the info bar in the bottom-left corner. Example:
            // height 320, block 42, barHeight 16, info bar shown and numbers false gives ty = 320
            // - 42 - 2 - 16 = 260.
            tx = numbers?(Settings.screenWidth - coordinatesWidth - 2):2;
            ty = Settings.screenHeight - detailPanelHeight - 2
                 - (Settings.showInfoBar && !numbers?barHeight:0);
            drawShadowText(graphics, zoomString, tx, ty);
            for(int i = 0; i < coordStrings.length; i++) {
                currentY = ty + fontHeight * (1 + i);
                drawShadowText(graphics, coordStrings[i]
                                         + ((i < coordStrings.length - 1)?",":""),
                                         tx, currentY);
            }
        }

        // title bar
        if(Settings.showTitleBar) {

            // Screens narrower than 200 use titleLeftImage, shifted 24 pixels left when narrower
            // than 144.
            graphics.drawImage((Settings.screenWidth < 200)?titleLeftImage:titleRightImage,
                               (Settings.screenWidth < 144)?-24:0,
                               0, Graphics.LEFT | Graphics.TOP);
            // Fills the rest of the bar with 16-pixel strips. Drawing titleLeftImage at x - 144
            // under a clip that starts at x shows its columns 144 to 159 in every strip. On a
            // 240-wide screen the strips start at 160, 176 and so on up to 224.
            for(int x = (Settings.screenWidth < 144)?136:160;
                x < Settings.screenWidth; x += 16) {
                graphics.setClip(x, 0, Math.max(16, Settings.screenWidth - x), 16);
                graphics.drawImage(titleLeftImage, x - 144, 0,
                                   Graphics.LEFT | Graphics.TOP);
            }
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }

        // touch buttons
        if(Settings.viewMode == 1 && touch) {

            // Draws the top-left 37 by 94 area of markerImage at y 16 as the pan and zoom pad;
            // handlePointer tests the same positions.
            graphics.setClip(0, 16, 37, 94);
            graphics.drawImage(markerImage, 0, 16, Graphics.LEFT | Graphics.TOP);
            // Layers at or beyond mapTypeCount get no map type icon. Otherwise the label suffix
            // picks one of three 26-pixel frames of mapTypeImage: Hyb gives frame 2, Sat frame 1,
            // anything else frame 0. The icon sits in the box that handlePointer treats as the map
            // type button.
            if(canvas.view.layer < Settings.mapTypeCount) {
                final String typeName = Settings.mapTypeRegistry.getMapTypes()[canvas.view.layer].label;
                    final int offset = typeName.endsWith("Hyb")?2:
                                       typeName.endsWith("Sat")?1:0;
                    graphics.setClip(5, 114, 26, 19);
                    graphics.drawImage(mapTypeImage, 5 - offset * 26, 114,
                                       Graphics.LEFT | Graphics.TOP);
            }
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }

        // status message
        currentText = 0;
        // currentText records whether a message was shown, because the message and the key bar use
        // the same spot at y 18 and only one of them is drawn.
        if(Settings.viewMode == 1
           && Settings.showHints) {
            String message = "";
            if(canvas.menuPage == 1)
               message = Localization.getMessage(183);
            final int textWidth = font.stringWidth(message);
            if(message.length() > 0) {
                currentText = 1;
                // The box is the text width plus 2 pixels on each side, centred, with the text 2
                // pixels inside. drawBox leaves the clip on the box interior, hence the reset
                // afterwards.
                drawBox(graphics, (Settings.screenWidth - textWidth - 4) >> 1, 18,
                                   textWidth + 4, fontHeight + 4);
                graphics.drawString(message, (Settings.screenWidth - textWidth)
                                             >> 1, 20,
                                    Graphics.LEFT | Graphics.TOP);
                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            }
        }

        // key-select bar
        if(Settings.viewMode == 1
           && Settings.showHints && currentText == 0) {

            // Menu page 1 uses the alternative keys and labels; every other page uses the default
            // ones.
            if(canvas.menuPage == 1) drawKeyBar(graphics, keyIndexesAlt, altLabels);
            else drawKeyBar(graphics, keyIndexes, labels);
        }

        if(!midDrawFade) {
            // GPS info panel
            if(Settings.viewMode == 2) {
                // receiver is null when nothing is being received, and drawInfoPanel then shows
                // placeholders.
                drawInfoPanel(graphics, receiver);
            }
            
            //  drawing details panel on map screen
            else if((Settings.layerEnabled[3] && (!Settings.layerEnabled[3] || !gpsAux))
               || Settings.overlayEnabled[1] && gpsAux) {
                // The receiver is passed only while GPS drives the map; otherwise the panel shows
                // the view centre and the zoom.
                drawDetailPanel(graphics, gpsAux?receiver:null);
            }
        }

        // scale bar
        if(!midDrawFade && Settings.viewMode == 1
           && Settings.layerEnabled[1] && scaleBarLength > 0) {
            // Stacks the bar above the bottom-left items: the info bar when shown, and the
            // coordinate block when it moved left. Example: height 320, fontHeight 14, barHeight
            // 16, numbers true gives y = 320 - 14 - 2 - 16 = 288, with the label drawn below at y
            // + 2.
            final int y = Settings.screenHeight - (numbers?0:detailPanelHeight) - fontHeight - 2
                          - (Settings.showInfoBar?barHeight:0);
            // A white copy one pixel right and down, then the black one, so the bar reads over
            // dark and light map areas.
            drawScaleBar(graphics, 0xffffff, 3, y);
            drawScaleBar(graphics, 0, 2, y - 1);
        }

        // zoom slider
        if(canvas.zoomThread.isPending()) {

            // The value from maxZoomLevel is the lower bound here and the value from minZoomLevel
            // the upper one; the knob is placed from the lower bound.
            final int minZoom = canvas.maxZoomLevel();
            // Clamps the zoom level into the range before it is used to place the knob. This
            // writes back into canvas.zoomThread.
            if(canvas.zoomThread.targetZoom < minZoom) canvas.zoomThread.targetZoom = minZoom;
            final int maxZoom = canvas.minZoomLevel();
            if(canvas.zoomThread.targetZoom > maxZoom)
                canvas.zoomThread.targetZoom = maxZoom;
            // binCeil counts the levels from minZoom to 17, and levelsCount rounds that up to
            // even, because each track slice drawn below spans two levels of 4 pixels. Example:
            // minZoom 0 gives 18 levels, so (18 >> 1) - 2 = 7 middle slices between the end
            // pieces.
            final int zoomLevel = canvas.zoomThread.targetZoom,
                      binCeil = 17 - minZoom + 1,
                      levelsCount = binCeil + (binCeil & 1),
                      tx2 = Settings.screenWidth - 37;
            // Each piece pairs a clip with a draw offset so that a fixed band of markerImage
            // shows. Clip top minus draw y gives the band start: 58 and 94 for the two top pieces,
            // 106 for every middle slice, 114 for the bottom end, 125 for the knob and 76 for the
            // last piece.
            graphics.setClip(tx2, 17, 37, 18);
            graphics.drawImage(markerImage, tx2, -41, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(tx2, 35, 37, 12);
            graphics.drawImage(markerImage, tx2, -59, Graphics.LEFT | Graphics.TOP);
            for(int i = 0; i < (levelsCount >> 1) - 2; i++) {
                graphics.setClip(tx2, 47 + (i << 3), 37, 8);
                graphics.drawImage(markerImage, tx2, (i << 3) - 59,
                                   Graphics.LEFT | Graphics.TOP);
            }
            // With levelsCount 18 the middle slices start at y 47, 55, up to 95, and this piece at
            // 31 + 72 = 103, right below the last slice.
            graphics.setClip(tx2, 31 + (levelsCount << 2), 37, 11);
            graphics.drawImage(markerImage, tx2, (levelsCount << 2) - 83,
                               Graphics.LEFT | Graphics.TOP);
            // Shift binds looser than minus, so this is (zoomLevel - minZoom) * 4. Zoom 5 with
            // minZoom 0 puts the 14-pixel knob at y 57.
            final int knobOffset = zoomLevel - minZoom << 2;
            graphics.setClip(tx2, 37 + knobOffset, 37, 14);
            graphics.drawImage(markerImage, tx2, knobOffset - 88, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(tx2, 43 + (levelsCount << 2), 37, 18);
            graphics.drawImage(markerImage, tx2, (levelsCount << 2) - 33,
                               Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }

        // location request icon
        if(Settings.layerEnabled[0] && ((Settings.mapLoader.busy)
                                 || (canvas.downloader != null
                                      && canvas.downloader.busy))) {
            // Frame 4 of gpsIconsImage, shown while the map loader or the downloader is busy, 32
            // pixels from the right edge. The GPS status icon sits one frame further left.
            graphics.setClip(Settings.screenWidth - 32, 0, gpsIconWidth, gpsIconHeight);
            graphics.drawImage(gpsIconsImage,
                               Settings.screenWidth - 32 - (gpsIconWidth << 2), 0,
                               Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }

        // GPS status icon
        if(Settings.connectionMode.length() > 0
           && (Settings.layerEnabled[2] && !gpsAux
               || Settings.overlayEnabled[0] && gpsAux)) {

            // Frame 1 means not receiving, 2 receiving without a fix, 3 a fix while GPS does not
            // drive the map, and 4 a fix while it does. receiver is set in the else branch because
            // gpsState is true there.
            if(!gpsState) gpsStatusType = 1;
            else {
                if(!receiver.hasFix())
                    gpsStatusType = 2;
                else {
                    if(auxGps) gpsStatusType = 4;
                    else gpsStatusType = 3;
                }
            }

            // The clip covers one frame to the left of the busy icon, and the sheet is shifted so
            // that frame gpsStatusType falls inside it.
            graphics.setClip(Settings.screenWidth - 32 - gpsIconWidth,
                             0, gpsIconWidth, gpsIconHeight);
            graphics.drawImage(gpsIconsImage,
                               Settings.screenWidth - 32 - gpsStatusType * gpsIconWidth, 0,
                               Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }

        // GPS direction arrow
        if(Settings.viewMode == 1
           && Settings.showGpsOnMap && auxGps && Settings.showDirectionArrow && receiver != null) {

            // GeoPoint is reused here for screen positions, with lon as x and lat as y.
            GeoPoint receiverPoint = receiver.getPosition(), screenPoint;
            Rect rect;

            if(receiverPoint == null) {
                // Without a position the arrow goes at the screen centre.
                drawBearingArrow(graphics, Settings.halfScreenWidth,
                                 Settings.halfScreenHeight,
                                 receiver,
                                 true, 15);
            } else {
                // Converts the fix to world pixels at the current zoom and layer, then to a screen
                // offset. Each axis is replaced by the screen centre on its own when it lies
                // outside the screen.
                rect = GeoPoint.toPixel(receiverPoint,
                                               canvas.view.zoom,
                                               canvas.view.layer);
                screenPoint = canvas.view.offsetTo(rect);
                drawBearingArrow(graphics, (screenPoint.lon >= 0
                                            && screenPoint.lon < Settings.screenWidth)?screenPoint.lon:Settings.halfScreenWidth,
                                 (screenPoint.lat >= 0
                                  && screenPoint.lat < Settings.screenHeight)?screenPoint.lat:Settings.halfScreenHeight,
                                 receiver, true, 15);
            }
        }

        // crosshair
        if(Settings.viewMode == 1
           && Settings.showCrosshair) {
            // An 11-pixel red cross at the screen centre.
            graphics.setColor(0xff4040);
            graphics.drawLine(Settings.halfScreenWidth - 5, Settings.halfScreenHeight, Settings.halfScreenWidth + 5,
                              Settings.halfScreenHeight);
            graphics.drawLine(Settings.halfScreenWidth, Settings.halfScreenHeight - 5, Settings.halfScreenWidth,
                              Settings.halfScreenHeight + 5);
        }

        // select list
        if(!canvas.menuStack.empty()) {

            // The menu is measured again first, because it may have changed since the last frame.
            final int itemsCount = canvas.menu.count;
            updateListMetrics();

            // The list sits 4 pixels above the bottom at x 4, framed by a box one pixel larger on
            // each side; handlePointer uses the same top.
            ty = Settings.screenHeight - 4 - listHeight;
            drawBox(graphics, 2, ty - 1, listWidth + 2, listHeight + 2);
            tx = 4;
            ty++;
            for(int i = 0; i < itemsCount; i++) {
                // menu.selection counts from 1, so it is compared with i + 1.
                if(canvas.menu.selection == i + 1) {
                    graphics.setColor(0x6e98e5);
                    graphics.fillRect(tx, ty, listWidth, fontHeight);
                    graphics.setColor(0xffffff);
                }
                else graphics.setColor(0);
                graphics.drawString(canvas.menu.items[i], tx, ty,
                                    Graphics.LEFT | Graphics.TOP);
                ty += fontHeight;
            }
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }

        // info bar
        else if(!(midDrawFade && Settings.viewMode == 1) && Settings.showInfoBar) {
            drawBox(graphics, 0, Settings.screenHeight - barHeight, barWidth, barHeight);
            graphics.drawString(" " + Localization.getMessage(180) + " ", 1,
                                Settings.screenHeight - barHeight + 1,
                                Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }
    }

    /**
     * Draws one hint row centred near the top. Each key gets a frame of keysImage, 2 pixels of
     * gap, its label, and 10 pixels before the next key.
     */
    private void drawKeyBar(Graphics graphics, int[][] keyRows, String[][] labelsLocal) {

        int i, group = -1, width, height, x, y;

        // skip empty key groups
        group = -1;
        // Moves labelIndex past empty groups. If every group is empty this loop never ends, so at
        // least one row must be non-empty.
        while(true) {
            group = labelIndex % labelsLocal.length;
            if(labelsLocal[group].length != 0) break;
            labelIndex++;
        }

        // Each key adds keyWidth + 2 + label + 10, less the 10 after the last one. Example:
        // keyWidth 16 and labels 30 and 40 pixels wide give 28 * 2 - 10 + 70 = 116, in a box 120
        // wide.
        width = (12 + keyWidth) * keyRows[group].length - 10;
        for(i = 0; i < keyRows[group].length; i++)
            width += font.stringWidth(labelsLocal[group][i]);
        height = Math.max(keyHeight, fontHeight);
        // Shift binds looser than minus, so this is half the spare width, minus 2 for the box
        // border.
        x = (Settings.screenWidth - width >> 1) - 2;
        y = 18;

        drawBox(graphics, x, y, width + 4, height + 4);
        final int left = x;
        x += 2;
        y = 20;
        for(i = 0; i < keyRows[group].length; i++) {
            // Clips to one key frame and shifts the sheet so that frame keyRows[group][i] falls
            // inside it, then widens the clip to the box interior for the label.
            graphics.setClip(x, y, keyWidth, keyHeight);
            graphics.drawImage(keysImage,
                               x - keyRows[group][i] * keyWidth, y,
                               Graphics.LEFT | Graphics.TOP);
            graphics.setClip(left + 1, y - 1, width + 2, height + 2);
            x += keyWidth + 2;
            graphics.drawString(labelsLocal[group][i], x, y,
                                Graphics.LEFT | Graphics.TOP);
            x += font.stringWidth(labelsLocal[group][i]) + 10;
        }
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    /**
     * Tests the list first, then the bottom corners, then the map pad, and the first hit wins. It
     * returns true whenever the list is open, so taps outside the list are consumed too.
     */
    public boolean handlePointer(int x, int y) {

        boolean result = false;
        final boolean listBar = !canvas.menuStack.empty();

        // select list
        if(listBar) {

            // Measures before testing so the hit box matches the current menu even if it changed
            // since the last paint.
            updateListMetrics();
            final int top = Settings.screenHeight - 4 - listHeight;
            // Example: top 200, fontHeight 14 and y 229 give 29 / 14 + 1 = 3, the third row.
            if(x >= 3 && x <= 3 + listWidth
               && y >= top
               && y <= top + listHeight) {
                // Row index counts from 1 to match menu.selection. A tap on the bottom edge can
                // yield count + 1.
                canvas.selectOption((y - top) / fontHeight + 1);
                result = true;
            }
        }

        // info bar
        if(!result
           && (x < barWidth || x >= Settings.screenWidth - barWidth)
           && y >= Settings.screenHeight - barHeight) {
            // A tap in either bottom corner, as wide and as tall as the info bar box, toggles the
            // menu.
            canvas.toggleMenu();
            result = true;
        }

        // map buttons
        if(Settings.viewMode == 1
           && !result && !listBar) {

            // The pad column x 11 to 25 holds the two vertical pan buttons and the two zoom
            // buttons; the row y 36 to 50 holds the horizontal ones. These areas match the pad
            // drawn at y 16 in paintOverlay.
            if(x >= 11 && x <= 25) {
                // vertical pan
                if(y >= 18 && y <= 32) {
                    // Negative steps go with the upper and left buttons, positive ones with the
                    // lower and right.
                    canvas.scrollThread.setDy(-2);
                    result = true;
                }
                if(y >= 54 && y <= 66) {
                    canvas.scrollThread.setDy(2);
                    result = true;
                }
                // zoom: the upper button, drawn again as the slider's top cap where the most
                // detail is, adds detail, which requestZoomOut does by lowering the zoom number.
                if(y >= 75 && y <= 89) {
                    canvas.zoomThread.requestZoomOut();
                    result = true;
                }
                if(y >= 93 && y <= 107) {
                    canvas.zoomThread.requestZoomIn();
                    result = true;
                }
            }

            if(y >= 36 && y <= 50) {
                // horizontal pan
                if(x >= 2 && x <= 16) {
                    canvas.scrollThread.setDx(-2);
                    result = true;
                }
                if(x >= 20 && x <= 34) {
                    canvas.scrollThread.setDx(2);
                    result = true;
                }
            }

            // map type icon
            if(x >= 5 && x <= 30 && y >= 114 && y <= 132
               && canvas.view.layer < Settings.mapTypeCount) {
                // Uses the same box and layer check as the map type icon in paintOverlay, so the
                // button reacts only where the icon is drawn.
                canvas.nextMapType();
                result = true;
            }
        }

        return listBar || result;
    }

    /**
     * Leaves the colour set to black.
     */
    private void drawShadowText(Graphics graphics, String s, int x,
                                int y) {
        graphics.setColor(0xffffff);
        graphics.drawString(s, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
        graphics.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Synchronized because it is called from both painting and pointer handling. It recomputes
     * only when the menu version or the font changes.
     */
    private synchronized void updateListMetrics() {

        // An empty menu gives a height and width of 0. canvas.menu must be set; the callers check
        // menuStack or menu before calling.
        if(canvas.menu.version != cachedVersion) {

            cachedVersion = canvas.menu.version;
            final int itemsCount = canvas.menu.count;
            listHeight = itemsCount * fontHeight;
            listWidth = 0;
            for(int i = 0; i < itemsCount; i++) {
                int w = font.stringWidth(canvas.menu.items[i]);
                if(w > listWidth) listWidth = w;
            }
        }
    }

    /**
     * A horizontal bar with 4-pixel ticks at both ends and a 2-pixel tick at the middle, with the
     * label below its left end.
     */
    private void drawScaleBar(Graphics graphics, int color, int x, int y) {
        graphics.setColor(color);
        graphics.drawLine(x, y, x + scaleBarLength, y);
        graphics.drawLine(x, y - 4, x, y);
        graphics.drawLine(x + scaleBarLength, y - 4, x
                                                     + scaleBarLength, y);
        graphics.drawLine(x + (scaleBarLength >> 1), y - 2,
                          x + (scaleBarLength >> 1), y);
        graphics.drawString(scaleBarLabel, x, y + 2,
                            Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Joins items with commas: "" plus A gives A, then A plus B gives A,B.
     */
    private String appendItem(String set, String item) {
        if(set.length() != 0) set = set + ',';
        set += item;
        return set;
    }

    /**
     * Fills the screen below the title with the GPS readout and a compass. The content is shifted
     * up by gpsTracker.panelRow rows, and the translation is undone at the end; there is no early
     * return in between.
     */
    private void drawInfoPanel(Graphics graphics, GpsReceiver gps) {
        
        int x = 0, y = 16, xc, yc;
        // The GPS menu's scroll keys move the panel up by whole rows.
        final int scroll = canvas.app.gpsTracker == null ? 0 : canvas.app.gpsTracker.panelRow * (fontHeight + 2);
        // Must stay paired with translate(0, scroll) at the end, because paintOverlay keeps
        // drawing with the same Graphics afterwards.
        graphics.translate(0, -scroll);
        GeoPoint receiverPoint;
        if(gps != null) {
            receiverPoint = gps.getPosition();
        } else {
            receiverPoint = null;
        }
        
        final boolean smallHeight = Settings.screenHeight < 160;
        final boolean smallWidth = Settings.screenWidth < 160;
        graphics.setColor(0xffffcc);
        // Background height in rows is 5 on narrow, tall screens, where altitude and course sit
        // below the first three rows, and 3 on narrow, short ones. Wide screens get 4, with the
        // second column holding altitude, course and the NacCodec line.
        graphics.fillRect(x, y, Settings.screenWidth - x, (smallWidth?(smallHeight?3:5):4) * (fontHeight + 2));
        
        final String latString = Localization.getMessage(184) + ':',
                lonString = Localization.getMessage(185) + ':';
        graphics.setColor(0x6e98e5);
        graphics.drawString(latString,
                            x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
        graphics.drawString(receiverPoint != null?formatCoordinate(receiverPoint.lat, true, true):" (" + Localization.getMessage(186) + ')',
                            x + font.stringWidth(latString) + 1, y + 1,
                            Graphics.LEFT | Graphics.TOP);
        y += fontHeight + 2;

        x = 0;
        graphics.setColor(0x6e98e5);
        graphics.drawString(lonString,
                            x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
        graphics.drawString(receiverPoint != null?formatCoordinate(receiverPoint.lon, false, true):" (" + Localization.getMessage(186) + ')',
                            x + font.stringWidth(lonString) + 1, y + 1,
                            Graphics.LEFT | Graphics.TOP);
        y += fontHeight + 2;
        
        // Without a receiver the accuracy is -1000000000, the value this class uses for "missing",
        // and StringUtil.formatAccuracy receives it unchanged.
        final int location_accuracy = (gps == null)?-1000000000:gps.getAccuracy();
        x = 0;
        final String accuracyString = Localization.getMessage(187) + ':';
        graphics.setColor(0x6e98e5);
        graphics.drawString(accuracyString,
                            x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
        graphics.drawString(StringUtil.formatAccuracy(location_accuracy),
                            x + font.stringWidth(accuracyString) + 1, y + 1,
                            Graphics.LEFT | Graphics.TOP);
        y += fontHeight + 2;

        // Altitude and course are read only when the receiver reports details. Otherwise they take
        // the missing-value marker, which is negative and so also stops the compass needle below.
        final int location_altitude  = gps != null && gps.hasDetails()?gps.getAltitude():-1000000000;
        final int location_course    = gps != null && gps.hasDetails()?gps.getCourse():-1000000000;
        
        // Altitude and course need at least 160 pixels of height. Narrow screens put them in rows
        // 4 and 5 of the left column; wide ones put them in the right half, starting at the top.
        if(!smallHeight) {
            if(smallWidth) {
                x = 0;
                y = 16 + 3 * (fontHeight + 2);
            } else {
                x = Settings.halfScreenWidth;
                y = 16;
            }
            
            final String altitudeString = Localization.getMessage(188) + ':';
            graphics.setColor(0x6e98e5);
            graphics.drawString(altitudeString,
                                x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0);
            graphics.drawString(StringUtil.formatAltitude(location_altitude),
                                x + font.stringWidth(altitudeString) + 1, y + 1,
                                Graphics.LEFT | Graphics.TOP);
            y += fontHeight + 2;
            x = smallWidth?0:Settings.halfScreenWidth;
            final String courseString = Localization.getMessage(189) + ':';
            graphics.setColor(0x6e98e5);
            graphics.drawString(courseString,
                                x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0);
            graphics.drawString(StringUtil.formatHeading(location_course),
                                x + font.stringWidth(courseString) + 1, y + 1,
                                Graphics.LEFT | Graphics.TOP);
            y += fontHeight + 2;
        }
        // The NacCodec line and the settings summary appear only on screens at least 160 pixels
        // both ways. The settings line goes in row 4 of the left column. The NacCodec line follows
        // course in the right column, and is drawn only when there is a position.
        if(!smallWidth && !smallHeight) {
            if(receiverPoint != null) {
                x = Settings.halfScreenWidth;
                final String nacString = Localization.getMessage(115) + ':';
                graphics.setColor(0x6e98e5);
                graphics.drawString(nacString,
                                    x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0);
                String s = NacCodec.formatPoint(receiverPoint);
                graphics.drawString(s, x + font.stringWidth(nacString) + 1, y + 1,
                                    Graphics.LEFT | Graphics.TOP);
            }
            x = 0;
            y = 16 + 3 * (fontHeight + 2);
            final String settingsString = Localization.getMessage(312) + ':';
            graphics.setColor(0x6e98e5);
            graphics.drawString(settingsString,
                                x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0);
            String text = "";
            if(Settings.gpsBackground) text = appendItem(text,
                                             Localization.getMessage(315));
            if(Settings.gpsCenterMap) text = appendItem(text,
                                             Localization.getMessage(314));
            if(Settings.gpsMoveMarker) text = appendItem(text,
                                             Localization.getMessage(313));
            if(Settings.gpsLogging) text = appendItem(text,
                                             Localization.getMessage(316));
            if(gps == null) text = appendItem(text,
                                              Localization.getMessage(311));
            // When no flag is set and a receiver is present, a single fallback message replaces
            // the empty list.
            if(text.length() == 0) text = Localization.getMessage(54);
            graphics.drawString(text,
                                x + font.stringWidth(settingsString) + 1, y + 1,
                                Graphics.LEFT | Graphics.TOP);
        }
        // The radius is half the smaller of the width and the height left after 22 pixels and
        // three text rows, minus 5, capped at 96. Example: 240 by 320 with fontHeight 14 gives
        // min(240, 256) / 2 - 5 = 115, capped to 96.
        final int radius = Math.min((Math.min(Settings.screenWidth, Settings.screenHeight - 22
                                    - 3 * fontHeight)
                                    >> 1) - 5, 96);
        xc = Settings.halfScreenWidth;
        // Shift binds looser than plus, so the centre sits below the screen middle by half the
        // text area height. Example: a wide screen with fontHeight 14 gives (16 + 4 * 16) / 2 =
        // 40, so yc is 200 on a 320-high screen.
        yc = Settings.halfScreenHeight + (16
                                                 + (smallWidth?5:4) * (fontHeight + 2)
                                                 >> 1);
        x = xc - radius;
        y = yc - radius;
            
        graphics.setColor(0);
        // A black disc, then a white one 2 pixels smaller, leaves a 2-pixel ring.
        graphics.fillArc(x, y, radius << 1, radius << 1, 0, 360);
        graphics.setColor(0xffffff);
        graphics.fillArc(x + 2, y + 2, (radius - 2) << 1, (radius - 2) << 1, 0, 360);
 
        graphics.setColor(0);
        // Each side gets a 9-pixel tick pointing inward from the ring and a label just inside it,
        // in the order top, right, bottom, left.
        graphics.drawLine(xc, yc - radius + 1, xc, yc - radius + 10);
        graphics.drawString(Localization.getMessage(190),
                            xc - (font.stringWidth(Localization.getMessage(190))>> 1),
                            yc - radius + 12,
                            Graphics.LEFT | Graphics.TOP);
        graphics.drawLine(xc + radius - 1, yc, xc + radius - 10, yc);
        graphics.drawString(Localization.getMessage(191),
                            xc + radius - 12 - (fontHeight>> 1)
                            - (font.stringWidth(Localization.getMessage(191))>> 1),
                            yc - (fontHeight>> 1),
                            Graphics.LEFT | Graphics.TOP);
        graphics.drawLine(xc, yc + radius - 1, xc, yc + radius - 10);
        graphics.drawString(Localization.getMessage(192),
                            xc - (font.stringWidth(Localization.getMessage(192))>> 1),
                            yc + radius - 12 - fontHeight,
                            Graphics.LEFT | Graphics.TOP);
        graphics.drawLine(xc - radius + 1, yc, xc - radius + 10, yc);
        graphics.drawString(Localization.getMessage(193),
                            xc - radius + 12 + (fontHeight>> 1)
                            - (font.stringWidth(Localization.getMessage(193))>> 1),
                            yc - (fontHeight>> 1),
                            Graphics.LEFT | Graphics.TOP);
        // Only a non-negative course draws the needle, whose length keeps 25 pixels clear of the
        // ring.
        if(location_course >= 0) drawBearingArrow(graphics, xc, yc,
                                     gps, false, radius - 25);
        graphics.translate(0, scroll);
    }

    /**
     * Draws a heading arrow as two triangles that share the edge p1 to p2, every point rotated by
     * the course about (x, y). Unselected, it is a green needle whose tip lies length above the
     * centre. Selected, it is red, with its tip on (x, y) and its body reaching up to 2 * length
     * behind.
     */
    private void drawBearingArrow(Graphics graphics, int x, int y,
                                  GpsReceiver gps, boolean selected, int length) {
        
        GeoPoint p1, p2, p3, p4, p = null;
        int location_course = 0;
        // Returns without drawing when a selected arrow has no receiver, or when the course is
        // negative.
        if(selected && gps == null) return;
        if(gps != null) location_course = gps.getCourse();
        if(location_course < 0) return;

        p = new GeoPoint(x, y);
        if(!selected) {
            p1 = GeoPoint.rotate(x, y - length, p, location_course);
            p2 = GeoPoint.rotate(x, y + (length << 1) / 3, p,
                                            location_course);
            p3 = GeoPoint.rotate(x - (length >> 1), y + length, p,
                                            location_course);
            p4 = GeoPoint.rotate(x + (length >> 1), y + length, p,
                                            location_course);
        } else {
            p1 = p;
            p2 = GeoPoint.rotate(x, y + 5 * length / 3, p,
                                            location_course);
            p3 = GeoPoint.rotate(x - (length >> 1), y + (length << 1), p,
                                            location_course);
            p4 = GeoPoint.rotate(x + (length >> 1), y + (length << 1), p,
                                            location_course);
        }
        graphics.setColor(!selected?0x6ac22c:0xff4040);
        graphics.fillTriangle(p1.lon, p1.lat, p2.lon, p2.lat,
                              p3.lon, p3.lat);
        graphics.fillTriangle(p1.lon, p1.lat, p2.lon, p2.lat,
                              p4.lon, p4.lat);
    }

    /**
     * Draws a box over the right half of the bottom edge with latitude and longitude. The third
     * row shows altitude and a course arrow when a receiver is given, or the zoom when not.
     * Without a receiver the coordinates are those of the view centre.
     */
    private void drawDetailPanel(Graphics graphics, GpsReceiver gps) {

        int x, y, height, dx, dy;
        final String lonString, latString;
        final String altitudeString; 
        GeoPoint receiverPoint = null;
        if(gps != null) receiverPoint = gps.getPosition();
        else receiverPoint = canvas.currentPoint();
        
        // With a receiver, the third row is as tall as an arrow frame when that is taller than the
        // font.
        height = 2 * fontHeight + (gps != null?Math.max(fontHeight, arrowHeight):fontHeight);
        x = Settings.halfScreenWidth - 10;
        y = Settings.screenHeight - height - 3;
        // The box starts 10 pixels left of the middle, so it is halfScreenWidth + 10 wide to reach
        // the right edge.
        drawBox(graphics, x - 2, y - 2, Settings.halfScreenWidth + 10, height + 3);

        latString = Localization.getMessage(184) + ':';
        graphics.setColor(0x6e98e5);
        graphics.drawString(latString,
                            x, y, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
        graphics.drawString((receiverPoint != null?formatCoordinate(receiverPoint.lat, true, false):" (" + Localization.getMessage(186) + ')'),
                            x + font.stringWidth(latString), y,
                            Graphics.LEFT | Graphics.TOP);
        y += fontHeight;
        
        lonString = Localization.getMessage(185) + ':';
        graphics.setColor(0x6e98e5);
        graphics.drawString(lonString,
                            x, y, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
        graphics.drawString((receiverPoint != null?formatCoordinate(receiverPoint.lon, false, false):" (" + Localization.getMessage(186) + ')'),
                            x + font.stringWidth(lonString), y,
                            Graphics.LEFT | Graphics.TOP);
        y += fontHeight;
        
        if(gps != null) {

            int courseSectorNumber;
            final int location_altitude = gps.hasDetails()?gps.getAltitude():-1000000000;

            altitudeString = Localization.getMessage(188) + ':';
            graphics.setColor(0x6e98e5);
            graphics.drawString(altitudeString,
                                x, y, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0);
            String s = StringUtil.formatAltitude(location_altitude);
            graphics.drawString(s, x + font.stringWidth(altitudeString), y,
                                Graphics.LEFT | Graphics.TOP);
            x += font.stringWidth(altitudeString) + font.stringWidth(s);
            // gpsTextImage goes in the top row, right-aligned 4 pixels from the edge.
            graphics.drawImage(gpsTextImage, Settings.screenWidth - 4 - gpsTextWidth, y - 2 * fontHeight, Graphics.LEFT | Graphics.TOP);

            final int location_course = gps.hasDetails()?gps.getCourse():-1000000000;
            if(location_course >= 0) {
                // Splits the course, in thousandths of a degree, into 16 sectors of 22.5°. Adding
                // half a sector rounds to the nearest one. Example: 34000 (34°) gives
                // (34000+11250)/22500 = 2. The & 15 wraps values near 360° back to sector 0.
                courseSectorNumber = (location_course + 11250) / 22500 & 15;
                dx = Settings.screenWidth - 4 - arrowWidth;
                dy = y;

                // Example: sector 13 picks column 13 & 3 = 1 and row 13 >> 2 = 3 of the 4 by 4
                // sheet.
                graphics.setClip(dx, dy, arrowWidth, arrowHeight);
                graphics.drawImage(arrowsImage,
                                   dx - arrowWidth * (courseSectorNumber & 3),
                                   dy - arrowHeight * (courseSectorNumber >> 2),
                                   Graphics.LEFT | Graphics.TOP);
            }
        } else {
            altitudeString = Localization.getMessage(176) + ':';
            graphics.setColor(0x6e98e5);
            graphics.drawString(altitudeString,
                                x, y, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0);
            // The zoom is shown as 17 - view.zoom, using the same 17 that sets the zoom slider's
            // length.
            graphics.drawString(Integer.toString(17 - canvas.view.zoom), x + font.stringWidth(altitudeString), y,
                                Graphics.LEFT | Graphics.TOP);
        }
                
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    /**
     * With hemisphere set, the full formatted string is returned with a leading space. Otherwise the
     * last character is dropped and a '-' is put in front for negative values.
     */
    private String formatCoordinate(int coordinate, boolean lat, boolean hemisphere) {
        
        // The missing-value marker gives the same placeholder text that the panels show for a
        // missing position.
        if(coordinate == -1000000000) return " (" + Localization.getMessage(186) + ')';

        final String s = StringUtil.formatCoordinate(coordinate, lat, true);
        if(hemisphere) return ' ' + s;               
        else return ((coordinate < 0)?"-":"") + s.substring(0, s.length() - 1);
    }

    /**
     * Leaves the clip on the box interior and the colour black, ready for text; callers reset the
     * clip afterwards.
     */
    private void drawBox(Graphics graphics, int x, int y, int width,
                         int height) {
        graphics.setColor(0xffffcc);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x6e98e5);
        graphics.drawRect(x, y, width, height);
        graphics.setClip(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0);
    }

    /**
     * Takes the length of 24 map pixels, rounds its first digit up to 2, 3, 5 or 10, and sets
     * scaleBarLength to the pixels that the rounded length spans, along with the matching label.
     */
    public void updateScaleBar() {

        // Pixel size at the centre latitude and the current zoom; the caption below is 24 pixels'
        // worth of it.
        long meters = GeoPoint.pixelSize(canvas.currentPoint().lat, canvas.view.zoom);
        String units = null;
        String caption = null;

        if(Settings.metricUnits) {
            caption = Long.toString(meters * 24);
        } else {
            units = " ft";
            // In imperial mode, values from 110000000 up are divided by 5280 and labelled in
            // miles.
            if(meters >= 110000000) {
                meters /= 5280;
                units = " mi";
            }
            caption = Long.toString(meters * 24);
        }

        int length = caption.length();
        final char firstDigit = caption.charAt(0);

        final int editedCaptionFirstDigit;
        // The rounded value always exceeds the caption, so integer division later gives a bar of
        // at least 24 pixels.
        if(firstDigit >= '5') editedCaptionFirstDigit = '1';
        else if(firstDigit >= '3') editedCaptionFirstDigit = '5';
        else if(firstDigit >= '2') editedCaptionFirstDigit = '3';
        else if(firstDigit == '1') editedCaptionFirstDigit = '2';
        else {
            // A caption starting with 0 (pixel size 0) or with a minus sign hides the bar;
            // returning here also keeps a zero out of the division below.
            scaleBarLength = 0;
            scaleBarLabel = "";
            return;
        }

        long ext;
        StringBuffer sb = new StringBuffer();
        ext = editedCaptionFirstDigit - '0';
        // ext is the new first digit followed by length - 1 zeros. A 1 comes from rounding 5 to 9
        // up, so it gains one more zero and length grows. Example: caption 29616 gives 30000, and
        // 98000 gives 100000 with length 6.
        for(int i = 0; i < length - 1; i++) ext *= 10;
        if(editedCaptionFirstDigit == '1') {
            ext *= 10;
            length++;
        }

        // Example: meters 1234 gives caption 29616 and ext 30000, so the bar is 30000 / 1234 = 24
        // pixels.
        scaleBarLength = (int) (ext / meters);
        sb.append((char) editedCaptionFirstDigit);
        if(Settings.metricUnits) {
            // Adds zeros until the digits dropped, length - 1, number 3, 6 or 9 (never more than
            // 9), then names the unit by that count: length 4 gives mm, 7 gives m, 10 gives km.
            // Example: 30000 has length 5; one zero is added, length becomes 4, and the label is
            // "30 mm".
            for(; length > 10 || length % 3 != 1; length--)
                sb.append('0');
            if(length == 10)sb.append(" km");
            else if(length == 7) sb.append(" m");
            else if(length == 4) sb.append(" mm");
        } else {
            // Imperial labels drop six digits; zeros are added until length is 7 or less.
            for(; length > 7; length--)
                sb.append('0');
            sb.append(units);
        }

        scaleBarLabel = sb.toString();
    }
}
