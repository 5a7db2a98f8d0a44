/*
 * Draws a tiled map on a Canvas and turns key and pointer input into scrolling, zooming, map-type
 * changes and a numbered on-screen menu. startMap must run once before input or painting matters:
 * it sizes the screen buffers, builds the first view, starts a scroll thread, a zoom thread and
 * the tile downloader, and files preloaded tiles. A movement changes view, updateTileBounds lays
 * out the tile grid, and requestTiles queues missing tiles from the screen centre outward.
 * tileLoaded files arriving tiles and paint draws them from the tile image cache. Zoom requests
 * are collected by ZoomThread, which shows the previously drawn map until the zoom is applied
 * after a second with no new request.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas showing the tiled map, its overlays and the on-screen menu.
 */
public class MapCanvas extends Canvas implements TrackingEndpoints {
	/** Thread for fast scrolling */
	public ScrollThread scrollThread;
	/** Thread for zooming */
	public ZoomThread zoomThread;

	/** Overlay drawn over the map */
	public MapOverlay overlay;

	/** Worker thread that fetches tiles */
	public Downloader downloader;

	/**
	 * Center point, zoom and map type of what is shown on the screen.
	 */
	public Rect view;

	/**
	 * Position passed to moveTo before startMap has run; startMap builds the first view from it
	 * together with initialZoom and initialLayer.
	 */
	private GeoPoint initialCenter;

	private int initialZoom;

	private int initialLayer;

	/**
	 * Set under the canvas lock at the end of startMap; until then moveTo only records the initial
	 * position instead of changing view.
	 */
	private boolean started;

	/**
	 * Geographic point the view was last moved to. Any non-zero scroll clears it, and setZoom
	 * re-centres on it through moveTo while it is set.
	 */
	private GeoPoint center;

	/**
	 * Copy of the view that lastPoint was computed from, so currentPoint converts again only after
	 * the view has changed.
	 */
	private Rect lastView;

	private GeoPoint lastPoint;

	/** Application owning this canvas */
	public MapApp app;

	/** In-memory DB of tiles and tile images */
	public CacheManager cache;

	/** Cache of the tiles' images */
	public TileImageCache tileImages;

	/** Off-screen buffer used for double buffering */
	private Image screenBuffer;

	/** Off-screen buffer containing scaled version of map previously shown */
	private Image mapBuffer;

	/** Selected menu page number */
	public int menuPage;

	/** 1 keeps TrackingManager from recentring the map on the GPS position */
	public int followMode;

	/** Horizontal coord. of last pointer location */
	private int pointerX;

	/** Vertical coord. of last pointer location */
	private int pointerY;

	/** Zoom level at which buffered map was taken */
	private int bufferZoom;

	/** Amount of horizontal shift applied to buffered map */
	private int panX;

	/** Amount of vertical shift applied to buffered map */
	private int panY;

	/** Difference between current view and buffer's zoom, if any */
	private int zoomShift;

	/** Top-left point X,Y associated with 0,0 tile */
	private int originX, originY;

	/** Number of tiles on screen horizontally and vertically */
	private int tilesX, tilesY;

	/** Count of the tiles that were painted on screen in the last turn */
	private int drawnCount;

	/** Set to true if a full redraw is necessary */
	private volatile boolean redrawPending;

	/** Set to true while zoom operation is ongoing */
	private boolean zooming;

	/** For controlling automatic scroll movements */
	private static final int[][] DIRECTIONS = new int[][] { { 0, -1 }, // N
			{ -1, 0 }, // W
			{ 0, 1 }, // S
			{ 1, 0 }, // E
			{ -1, -1 }, // NW
			{ -1, 1 }, // SW
			{ 1, 1 }, // SE
			{ 1, -1 }, // NE
	};

	/** Key codes that open the menu in full screen mode. */
	private int[] menuKeys = new int[] { -6, -7, -20, -21, -22, -51, -52, -202, -203, 57345, 57346, 65529,
			65530 };

	/** List of menus opened */
	public Stack menuStack;

	/** Current menu on screen */
	public OptionList menu;

	/** Set to true if pointer was over overlay and handled there */
	private boolean pointerHandled;

	/**
	 * Commands on this canvas are reported to the application, which acts as the command listener.
	 */
	public MapCanvas(MapApp app) {
		this.app = app;
		if (Settings.isRestrictedDevice)
			setTitle("Atlas");
		setCommandListener(app);
	}

	/**
	 * Builds the option list for menu type 0 (ten entries, the last numbered 0, which keyPressed
	 * sends as option 10) or type 1 (six entries). Any other type gives null. Each label is a
	 * localized message padded with a space.
	 */
	private OptionList buildMenu(int type) {
		switch (type) {
		case 0:
			return new OptionList(type,
					new String[] { " 1. " + Localization.getMessage(252) + ' ',
							" 2. " + Localization.getMessage(195) + ' ',
							" 3. " + Localization.getMessage(99) + ' ',
							" 4. " + Localization.getMessage(17) + ' ',
							" 5. " + Localization.getMessage(183) + ' ',
							" 6. " + Localization.getMessage(106) + ' ',
							" 7. " + Localization.getMessage(103) + ' ',
							" 8. " + Localization.getMessage(80) + ' ',
							" 9. " + Localization.getMessage(113) + ' ',
							" 0. " + Localization.getMessage(365) + ' ' });
		case 1:
			return new OptionList(type, new String[] {
					" 1. " + Localization.getMessage(360) + ' ',
					" 2. " + Localization.getMessage(177) + ' ',
					" 3. " + Localization.getMessage(103) + ' ',
					" 4. " + Localization.getMessage(80) + ' ',
					" 5. " + Localization.getMessage(113) + ' ',
					" 6. " + Localization.getMessage(365) + ' ' });
		default:
			return null;
		}
	}

	/**
	 * Applies the saved screen mode without flipping it. The canvas is switched to full screen,
	 * then back if Settings.fullScreen is false, and updateSize follows each switch so the stored
	 * sizes match the canvas. The top-left corner in map pixels is kept: view.x 1000 with half
	 * width 120 gives a corner at 880, and a new half width of 160 then gives view.x 1040.
	 */
	public void toggleFullScreen() {
		if (Settings.customItemSupported) {
			int differenceX = 0, differenceY = 0;
			if (view != null) {
				differenceX = view.x - Settings.halfScreenWidth;
				differenceY = view.y - Settings.halfScreenHeight;
			}
			setFullScreenMode(true);
			updateSize();
			if (!Settings.fullScreen) {
				setFullScreenMode(false);
				updateSize();
			}
			if (view != null) {
				view.x = differenceX + Settings.halfScreenWidth;
				view.y = differenceY + Settings.halfScreenHeight;
				updateTileBounds();
				refreshScaleBar();
				// Overlay positions depend on the screen size, so they are rebuilt after the new
				// size is known.
				app.rebuildOverlays(false, true);
			}
		} else {
			// Without custom item support the mode is forced off, and only the sizes are read
			// again.
			Settings.fullScreen = false;
			Log.logDebug("Full screen mode not supported.");
			updateSize();
		}
	}

	public void updateSize() {
		// An odd rotation is a quarter-turn rotation, so the logical width and height swap. The map
		// is drawn unrotated into screenBuffer and turned in paint.
		Settings.screenWidth = (Settings.rotation & 1) == 0 ? getWidth() : getHeight();
		Settings.screenHeight = (Settings.rotation & 1) == 0 ? getHeight() : getWidth();
		// Half the screen width and height is the screen center. Every
		// "view - halfScreenWidth/halfScreenHeight" in this class gives the top-left corner in map
		// pixels.
		Settings.halfScreenWidth = (Settings.screenWidth >> 1);
		Settings.halfScreenHeight = (Settings.screenHeight >> 1);
		// The tile image cache is sized from the screen, and waypoints and tracking are reset
		// because their screen layout depends on it.
		resetTileCache(false);
		Settings.waypoints.reset();
		if (app.gpsTracker != null) {
			app.gpsTracker.resetTracking();
		}

		// The new buffers match the logical size. mapBuffer starts white and redrawPending is
		// cleared, because the buffer holds no earlier map yet.
		screenBuffer = Image.createImage(Settings.screenWidth, Settings.screenHeight);
		mapBuffer = Image.createImage(Settings.screenWidth, Settings.screenHeight);
		Graphics g = mapBuffer.getGraphics();
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
		redrawPending = false;
	}

	public void updateStartCommand() {
		try {
			// Removing first keeps the command from being added twice; the exception when it is
			// absent is ignored.
			removeCommand(CommandRegistry.menuCommand);
		} catch (Exception e) {
		}
		// In full screen without pointer events there is no command; the menu keys in
		// handleGameAction open the menu instead.
		if (!Settings.fullScreen || hasPointerEvents())
			addCommand(CommandRegistry.menuCommand);
	}

	/**
	 * Called once after construction, before startMap. Adds the canvas command for the saved
	 * screen mode, which startMap's toggleFullScreen does not do.
	 */
	public void init() {
		updateStartCommand();
	}

	public void startMap() {
		// The start point is read before toggleFullScreen so it can supply the first view when
		// moveTo has not run yet.
		BaseForm sform = Settings.waypoints.getStartPoint();
		toggleFullScreen();
		synchronized (this) {
			// Only the first call builds the view. It comes from the start point's screen position
			// or, when moveTo ran before startMap, from the recorded initial centre, zoom and
			// layer, and is then clamped to the layer's zoom range.
			if (view == null) {
				if (initialCenter == null) {
					center = sform.point;
					view = sform.screenPos.copy();
				} else {
					center = initialCenter;
					view = GeoPoint.toPixel(initialCenter, initialZoom,
							initialLayer);
				}
				clampZoom();
			}
		}
		// Computes lastPoint for the first view.
		currentPoint();
		menuPage = 0;
		menuStack = new Stack();
		scrollThread = new ScrollThread();
		scrollThread.start();
		zoomThread = new ZoomThread();
		zoomThread.start();

		// When online, the map loader is given a list of addresses, with a language file added for
		// legacy settings and a locale other than the default.
		if (!Settings.offline) {
			String mirrors = "http://www.app-server.example/mv.txt";
			if (Settings.legacySettings && !Settings.locale.equals("en_us"))
				mirrors += "|http://www.app-server.example/lang/" + Settings.recordPrefix
						+ '/' + Settings.locale + ".lng";
			Settings.mapLoader.enqueueUrl(mirrors);
		}
		// The static canvas reference is set before the Downloader is built, so the new thread can
		// reach this canvas.
		Downloader.canvas = this;
		downloader = new Downloader(Settings.useProxy ? Settings.proxy : null);
		downloader.start();
		// cache necessary keys
		StyledSpec[] specs = Settings.mapTypeRegistry.getMapTypes();
		// One label per built-in map type, indexed like view.layer.
		Settings.cachedKeys = new String[Settings.mapTypeCount];
		for (int i = 0; i < Settings.mapTypeCount; i++)
			Settings.cachedKeys[i] = specs[i].label;

		cache = new CacheManager(app.fileHandler);
		// With no usable tile store and the storage cache off, layers 15 to 19 fall back to layer
		// 0, and the zoom is clamped again for it.
		if (cache.store == null || cache.store.disabled) {
			if (!Settings.useStorageCache
					&& (view.layer == 15
							|| view.layer == 16
							|| view.layer == 17
							|| view.layer == 18 || view.layer == 19)) {
				view.layer = 0;
				clampZoom();
			}
		} else if (Settings.offline) {
			// Offline, the store's saved centre replaces the home location when it differs, and
			// the view is rebuilt from that centre with the store's zoom and map type.
			GeoPoint center = cache.store.center;
			if (center != null && !center.equals(Settings.homeLocation)) {
				this.center = center;
				Settings.homeLocation = center;
				Settings.homeLayer = cache.store.centerType;
				Settings.homeZoom = cache.store.centerZoom;
				view = GeoPoint.toPixel(center, Settings.homeZoom, Settings.homeLayer);
				clampZoom();
			}
		}
		currentPoint();
		// The downloader reads tiles from the same store the cache manager opened.
		downloader.loader = cache.store;

		// The overlay is created before updateLabels, which does nothing while overlay is null.
		overlay = new MapOverlay(this);
		updateLabels();
		CacheEntry.owner = this;
		// Tiles kept in Settings.tiles are put into both the cache and the tile image cache, which
		// updateSize already created through resetTileCache. A failure is only logged, and the
		// list is dropped either way.
		if (Settings.useCache) {
			try {
				synchronized (cache) {
					for (int i = 0, count = Settings.tiles.length; i < count; i++) {
						CacheEntry e = Settings.tiles[i];
						if (e != null) {
							cache.put(e);
							tileImages.store(e);
						}
					}
				}
			} catch (Exception e) {
				Log.logException(e, false, "Error loading initial map tiles");
			}
			Settings.tiles = null;
		}
		synchronized (this) {
			// From here on moveTo changes the view directly instead of recording an initial
			// position.
			started = true;
		}
		app.updateSmsReceiver();
		// The grid must be laid out before requestTiles, which reads tilesX, tilesY, originX and
		// originY.
		updateTileBounds();
		requestTiles();
		app.rebuildOverlays(true, true);
	}

	/**
	 * Keeps view.zoom between maxZoomLevel, the smaller number, and minZoomLevel, the larger one.
	 * zoomOut lowers the number and doubles x and y; zoomIn raises it and halves them. Layer 0 at
	 * zoom 18 takes two zoomOut calls to reach 16, multiplying x and y by 4.
	 */
	private void clampZoom() {
		int minZoom = minZoomLevel();
		while (view.zoom > minZoom)
			zoomOut();
		int maxZoom = maxZoomLevel();
		while (view.zoom < maxZoom)
			zoomIn();

		// The shown layer is marked enabled, so nextMapType's cycle includes it.
		if (view.layer < Settings.mapTypeCount)
			Settings.mapTypeEnabled[view.layer] = true;
		else
			Settings.customServerEnabled[view.layer - Settings.mapTypeCount] = true;
	}

	/**
	 * Updates tile boundaries.
	 */
	public void updateTileBounds() {
		if (view == null)
			return;
		// Tile edge in pixels; a shift of 8 gives 256.
		final int size = 1 << CacheEntry.tileShift(view.layer);
		int differenceX = view.x - Settings.halfScreenWidth;
		int differenceY = view.y - Settings.halfScreenHeight;
		// extraX is how far the screen's left edge lies past a tile boundary, kept in 0 to size-1
		// for negative values too: differenceX -10 with size 256 gives 246, and -256 gives 256,
		// which the edge case resets to 0.
		int extraX = (differenceX >= 0) ? (differenceX % size) : (size - (-differenceX)
				% size), extraY = (differenceY >= 0) ? (differenceY % size)
				: (size - (-differenceY) % size);
		// edge case
		if (extraX == size)
			extraX = 0;
		if (extraY == size)
			extraY = 0;
		// Columns and rows needed to cover the screen including the partly shown tiles: width 240
		// with extraX 100 gives 340/256 + 1 = 2.
		int tx = ((Settings.screenWidth + extraX) / size) + 1;
		int ty = ((Settings.screenHeight + extraY) / size) + 1;
		// The grid starts at the screen's top-left corner in map pixels; each tile of the grid is
		// one tile size further right or down.
		originX = differenceX;
		originY = differenceY;
		tilesX = tx;
		tilesY = ty;
	}

	/**
	 * Requests the tiles of the current view, starting from the center of the
	 * screen.
	 */
	public void requestTiles() {
		// Queues the grid's tiles in rings of growing distance from the centre, so central tiles
		// are fetched first. Needs cache and downloader, which startMap creates.
		repaint();
		final int levels = CacheEntry.tileShift(view == null ? 0 : view.layer);
		final int size = 1 << levels;
		// i is the ring, j the horizontal and k the vertical offset, with j + k = i. Each pair
		// names up to four tiles mirrored around the centre, and the bounds checks drop those off
		// the grid. With a 3 by 2 grid, ring 0 asks for the four tiles in columns 0 and 1, and
		// ring 1 with j = 1 adds column 2.
		for (int i = 0; i <= (tilesX / 2) + (tilesY / 2); i++) {
			for (int j = Math.max(0, i - (tilesY / 2)); j <= tilesX / 2; j++) {
				int k = i - j;
				if (k < 0 || k > (tilesY / 2))
					continue;
				// x2 and y2 step right and down from the centre; x1 and y1 step left and up,
				// starting one tile before it so the two sides never name the same tile.
				int x1 = (tilesX / 2) - j - 1, y1 = (tilesY / 2) - k - 1;
				int x2 = (tilesX / 2) + j, y2 = (tilesY / 2) + k;
				if (x2 < tilesX && y2 < tilesY)
					requestTile(new CacheEntry(originX + (x2 * size), originY
							+ (y2 * size), view.zoom, view.layer));
				if (x2 < tilesX && y1 >= 0)
					requestTile(new CacheEntry(originX + (x2 * size), originY
							+ (y1 * size), view.zoom, view.layer));
				if (x1 >= 0 && y2 < tilesY)
					requestTile(new CacheEntry(originX + (x1 * size), originY
							+ (y2 * size), view.zoom, view.layer));
				if (x1 >= 0 && y1 >= 0)
					requestTile(new CacheEntry(originX + (x1 * size), originY
							+ (y1 * size), view.zoom, view.layer));
			}
		}
	}

	/**
	 * Skips a tile already in the image cache or the tile cache; the check and the enqueue share
	 * the cache lock so tileLoaded cannot file the tile in between.
	 */
	private void requestTile(final CacheEntry tile) {
		synchronized (cache) {
			if (tileImages.indexOf(tile) >= 0 || cache.contains(tile))
				return;
			downloader.enqueue(tile);
		}
	}

	/**
	 * Called for a fetched tile. The canvas lock is taken before the cache lock, as in clearTiles.
	 * A tile is stored as an image only if it fits the current view; otherwise it stays in the
	 * cache only.
	 */
	public synchronized void tileLoaded(CacheEntry record) {
		synchronized (cache) {
			cache.put(record);
			if (record.isValidFor(view))
				tileImages.store(record);
		}
	}

	/**
	 * Sizes the tile image cache for the most tiles a screen can overlap. With a 240 by 320 screen
	 * and 256-pixel tiles, (2 + 0) * (2 + 1) gives 6. The first call creates the cache, later
	 * calls resize it.
	 */
	public synchronized void resetTileCache(boolean resetMemory) {
		int shift = CacheEntry.tileShift(view == null ? 0 : view.layer);
		int count = (2 + ((Settings.screenWidth - 2) >> shift))
				* (2 + ((Settings.screenHeight - 2) >> shift));
		if (tileImages == null)
			tileImages = new TileImageCache(this, count);
		else
			tileImages.resize(count, resetMemory);
	}

	/**
	 * Empties the tile cache under its lock, then resizes the image cache with its memory reset.
	 */
	public synchronized void clearTiles() {
		synchronized (cache) {
			cache.clear();
		}
		resetTileCache(true);
	}

	public void setProxy() {
		if (downloader != null)
			downloader.setProxy(Settings.useProxy ? Settings.proxy : null);
	}

	/**
	 * Paints the map and the overlay, rotating the buffer if needed.
	 */
	public void paint(Graphics g) {
		// Logical size of the canvas under the current rotation, compared with the stored size to
		// detect a change.
		int width = ((Settings.rotation & 1) == 0) ? getWidth() : getHeight();
		int height = ((Settings.rotation & 1) == 0) ? getHeight() : getWidth();
		// If the canvas size changed, fullScreen is flipped here and flipped back by
		// toggleFullScreenMode. When custom items are supported, this re-applies the same
		// full-screen setting and rebuilds the buffers at the new size. Without them there is no
		// full-screen mode to re-apply, so only the buffers and the tiles follow the new size.
		if (width != Settings.screenWidth || height != Settings.screenHeight) {
			if (Settings.customItemSupported) {
				Settings.fullScreen = !Settings.fullScreen;
			} else {
				updateSize();
				updateTileBounds();
				requestTiles();
			}
			toggleFullScreenMode();
		}
		// The off-screen buffer is cleared to white every paint, before the map and, when rotated,
		// the overlay are drawn into it.
		Graphics buffer = screenBuffer.getGraphics();
		buffer.setColor(0x00ffffff);
		buffer.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
		boolean scaleBarPainted = false;
		switch (Settings.viewMode) {
		case 1:
			scaleBarPainted = paintBuffered(g, buffer);
			break;
		case 2:
			paintTiles(g, buffer);
			break;
		}
		// Unrotated, the overlay goes straight onto the screen; rotated, it goes into the buffer
		// that is turned as a whole below.
		if (overlay != null)
			overlay.paintOverlay(Settings.rotation == 0 ? g : buffer, scaleBarPainted);
		if (Settings.rotation != 0) {
			// Rotation 1, 2 and 3 turn the buffer by 90, 180 and 270 degrees.
			int transform = Settings.rotation == 1 ? Sprite.TRANS_ROT90
					: Settings.rotation == 2 ? Sprite.TRANS_ROT180
							: Sprite.TRANS_ROT270;
			g.drawRegion(screenBuffer, 0, 0, Settings.screenWidth, Settings.screenHeight,
					transform, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		paintExtras(g);
	}

	private void paintExtras(final Graphics g) {
	}

	/**
	 * Draws visible tiles on canvas to comprise base map layer.
	 */
	private void paintTiles(Graphics g, Graphics buffer) {
		drawTiles(g, true);
	}

	/**
	 * Draws every cell of the tile grid and counts in drawnCount how many had an image. The view
	 * is copied under the cache lock so one pass uses one position even if a thread moves the view
	 * meanwhile.
	 */
	private void drawTiles(Graphics g, final boolean fast) {
		if (view == null)
			return;
		int shift = CacheEntry.tileShift(view.layer);
		final int size = 1 << shift;
		synchronized (cache) {
			final Rect local = view.copy();
			drawnCount = 0;
			for (int x1 = 0; x1 < tilesX; x1++) {
				for (int y1 = 0; y1 < tilesY; y1++) {
					final CacheEntry tempTile = new CacheEntry(originX + (x1 * size), originY + (y1 * size),
							local.zoom, local.layer);
					if (drawTile(g, tempTile, local))
						drawnCount++;
				}
			}
		}
	}

	/**
	 * Paints the scaled buffered map while a zoom is pending, otherwise the
	 * tiles and the places on them.
	 */
	private boolean paintBuffered(final Graphics g,
			final Graphics buffer) {
		// While a zoom is pending, the buffered map is drawn instead of tiles, directly onto the
		// screen when unrotated.
		try {
			Graphics screen = buffer;
			if (zoomThread.isPending()) {
				if (Settings.rotation == 0)
					screen = g;
				// zoom scaling and painting
				int deltaZoom = view.zoom - zoomThread.targetZoom;
				// zoomShift records the gap between view and target zoom for converting the pan
				// amounts, here and after the zoom is applied.
				zoomShift = deltaZoom;
				// zoomDifference is how far the buffer's zoom is from the target; after scaling,
				// bufferZoom equals the target, so later paints do not scale again.
				int zoomDifference = bufferZoom - zoomThread.targetZoom;
				// A target with a larger zoom number shrinks the buffer and centres it. On 240 by
				// 320 with a difference of -1, the copy is 120 by 160 at 60,80, and four white
				// strips cover the rest.
				if (zoomDifference < 0 && Settings.customItemSupported) {
					int width = Settings.screenWidth >> -zoomDifference;
					int height = Settings.screenHeight >> -zoomDifference;
					int scaledX = Settings.halfScreenWidth - (width >> 1);
					int scaledY = Settings.halfScreenHeight - (height >> 1);
					if (width > 0 && height > 0) {
						Image scaled = ImageScaler.shrinkImage(mapBuffer,
								-zoomDifference);
						bufferZoom = zoomThread.targetZoom;
						Graphics gScaled = mapBuffer.getGraphics();
						gScaled.setColor(0x00ffffff);
						gScaled.fillRect(0, 0, scaledX, Settings.screenHeight);
						gScaled.fillRect(0, 0, Settings.screenWidth, scaledY);
						gScaled.fillRect(scaledX + width, 0, scaledX,
								Settings.screenHeight);
						gScaled.fillRect(0, scaledY + height, Settings.screenWidth,
								scaledY);
						gScaled.drawImage(scaled, scaledX, scaledY, Graphics.TOP
								| Graphics.LEFT);
						scaled = null;
						gScaled = null;
					}
				} else if (zoomDifference > 0 && Settings.customItemSupported) {
					// A target with a smaller zoom number enlarges the buffer by the same power of
					// two, drawn from the top-left corner.
					Image scaled = ImageScaler.enlargeImage(mapBuffer,
							zoomDifference);
					bufferZoom = zoomThread.targetZoom;
					mapBuffer.getGraphics().drawImage(scaled, 0, 0,
							Graphics.TOP | Graphics.LEFT);
					scaled = null;
				}
				// panX and panY count view pixels, so they are shifted by zoomShift to the
				// buffer's scale: panX 10 with view 16 and target 15 gives 20.
				int differenceX = panX, differenceY = panY;
				if (zoomShift > 0) {
					differenceX = differenceX << zoomShift;
					differenceY = differenceY << zoomShift;
				} else if (zoomShift < 0) {
					differenceX = differenceX >> -zoomShift;
					differenceY = differenceY >> -zoomShift;
				}
				// fast draw buffered map, which has all the panning in it
				screen.drawImage(mapBuffer, -differenceX, -differenceY,
						Graphics.TOP | Graphics.LEFT);
				// A frame the size of the screen shifted down by the zoom gap is drawn around the
				// centre, black with a white inner line: a gap of 1 on 240 by 320 gives 120 by 160
				// at 60,80.
				if (deltaZoom != 0 && (deltaZoom < 0 || !Settings.customItemSupported)) {
					int factor = (deltaZoom < 0) ? -deltaZoom : deltaZoom;
					int width = Settings.screenWidth >> factor;
					int height = Settings.screenHeight >> factor;
					int x = Settings.halfScreenWidth - (width >> 1);
					int y = Settings.halfScreenHeight - (height >> 1);
					screen.setColor(0x00000000);
					screen.drawRect(x, y, width - 1, height - 1);
					screen.setColor(0x00ffffff);
					screen.drawRect(x + 1, y + 1, width - 3, height - 3);
				}
			} else {
				// After a zoom or a rebuffer the buffered map is drawn first, shifted by the pan,
				// so missing tiles show the old map. beginBuffer without drawing moves the
				// buffer's base to the current position, and the pan is counted from there again.
				if (redrawPending) {
					int differenceX = 0, differenceY = 0;
					if (panX != 0 || panY != 0) {
						differenceX = panX;
						differenceY = panY;
						if (zoomShift > 0) {
							differenceX = differenceX << zoomShift;
							differenceY = differenceY << zoomShift;
						} else if (zoomShift < 0) {
							differenceX = differenceX >> -zoomShift;
							differenceY = differenceY >> -zoomShift;
						}
						beginBuffer(view.zoom, false);
						zoomShift = 0;
					}
					// refresh buffer using existing tiles
					screen.drawImage(mapBuffer, -differenceX, -differenceY,
							Graphics.TOP | Graphics.LEFT);
				}
				// The tiles are drawn over the buffered map.
				drawTiles(screen, !redrawPending);
				// Once every grid cell had a tile, the buffered map is no longer needed.
				if (redrawPending && drawnCount == (tilesX * tilesY))
					redrawPending = false;
				// check for a mismatch of the buffered map and the redrawn base
				// layer
				if (redrawPending) {
					// With cells still missing, the combined picture becomes the new buffered map,
					// matching the pan that was just reset.
					mapBuffer.getGraphics().drawImage(screenBuffer, 0, 0,
							Graphics.TOP | Graphics.LEFT);
				}
				// Unrotated, the finished buffer goes to the screen and places are drawn straight
				// onto it; rotated, they go into the buffer.
				if (Settings.rotation == 0) {
					g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					screen = g;
				}
				try {
					if (Settings.bookmarks.showPlaces)
						Settings.bookmarks.drawPlaces(screen, view);
					// Each form is drawn once: the current-location form (type 2) last but one,
					// and the selected form last, so both appear on top.
					BaseForm[] forms = app.getOverlays();
					boolean selectedOnScreen = false;
					BaseForm currentForm = null;
					for (int i = 0; i < forms.length; i++) {
						if (forms[i] == BaseForm.selectedScreen) {
							selectedOnScreen = true;
						}
						if (forms[i].type == 2)
							currentForm = forms[i];
					}
					// painted is passed along the forms in turn and returned for the scale bar
					// only when placeLabels is 2, the label style that draws a strip along the
					// bottom edge. In every other path this method returns false.
					boolean painted = selectedOnScreen;
					// Forms may set nearbyScreen while painting; it is copied to pendingScreen
					// afterwards for handleBack.
					BaseForm.nearbyScreen = null;
					for (int i = 0; i < forms.length; i++) {
						if (forms[i] != BaseForm.selectedScreen
								&& forms[i] != currentForm) {
							painted = forms[i].paintOn(screen, view,
									painted);
						}
					}
					if (currentForm != null) {
						// paint current location on top
						currentForm.paintOn(screen, view, true);
					}
					BaseForm.pendingScreen = BaseForm.nearbyScreen;
					if (selectedOnScreen) {
						BaseForm.selectedScreen.paintOn(screen, view, false);
					}
					if (Settings.placeLabels == 2) {
						return painted;
					}
				} catch (Exception e) {
					// ignore, not that important
				}
			}
		} catch (Exception e) {
			Log.logException(e, false, "Exception at Canvas.paint()");
		}
		return false;
	}

	/**
	 * Draws a tile from the image cache. A tile found only in the tile cache is first moved into
	 * the image cache, so it is read from there next time. Returns whether anything was drawn.
	 */
	private boolean drawTile(Graphics g, CacheEntry tempTile, Rect local) {
		int tileIndex = tileImages.indexOf(tempTile);
		if (tileIndex < 0) {
			// or, just load that specific tile from cache
			CacheEntry tile = (CacheEntry) cache.get(tempTile);
			if (tile != null) {
				tileIndex = tileImages.store(tile);
				cache.remove(tile);
			}
		}
		if (tileIndex >= 0) {
			tileImages.draw(g, tileIndex, local);
			return true;
		}
		return false;
	}

	public void keyPressed(int keyCode) {
		boolean menuShown = !menuStack.empty();
		// Digits, star and pound choose menu options while a menu is open. KEY_NUM0 (48) gives 10,
		// a digit gives its value, star (42) gives -6, which selectOption ignores, and pound (35)
		// gives -13, which opens help.
		if (menuShown && isDigitKey(keyCode)) {
			selectOption(keyCode == KEY_NUM0 ? 10 : keyCode - KEY_NUM0);
			return;
		}
		int oldMenuPage = menuPage;
		switch (keyCode) {
		case -151:
		case -101:
		case -52:
		case -39:
		case -37:
		case -31:
		case 6:
		case KEY_STAR: // *
		case 45: // -
		case 97: // a
		case 111: // o
		case 112: // p
			// The zoom keys do nothing on the GPS screen (viewMode 2).
			if (Settings.viewMode == 2)
				break;
			// Some of these codes are directional keys on certain devices or while a menu is
			// shown, so they go to handleGameAction instead of zooming.
			if (Settings.isSonyEricsson && keyCode == -31
					|| !Settings.isIntentDevice && keyCode == -52
					|| menuShown) {
				handleGameAction(keyCode);
				break;
			}
			// With the display turned half a turn or more, star swaps its zoom direction.
			if (Settings.rotation >= 2 && keyCode == KEY_STAR)
				zoomThread.requestZoomOut();
			else
				zoomThread.requestZoomIn();
			break;
		case -150:
		case -100:
		case -51:
		case -38:
		case -36:
		case -30:
		case 1:
		case KEY_POUND: // #
		case 43: // +
		case 105: // i
		case 113: // q
			if (Settings.viewMode == 2)
				break;
			if (!Settings.isIntentDevice && keyCode == -51 || menuShown) {
				handleGameAction(keyCode);
				break;
			}
			if (Settings.rotation >= 2 && keyCode == KEY_POUND)
				zoomThread.requestZoomIn();
			else
				zoomThread.requestZoomOut();
			break;
		case -23:
		case 10:
			handleBack();
			break;
		// Code -11 is handled as a move down when the device reports it as DOWN; otherwise it acts
		// as the back keys below.
		case -11: {
			int gameAction;
			try {
				gameAction = getGameAction(keyCode);
			} catch (Exception e) {
				gameAction = keyCode;
			}
			if (gameAction == DOWN) {
				handleGameAction(keyCode);
				break;
			}
		}
		// falls through
		case 8:
		case 27:
		case 127:
			if (menuShown)
				popMenu();
			else
				app.goBack();
			break;
		case 32: // space
		case 109: // m
			toggleMenu();
			break;
		case KEY_NUM0: // 0
			if (Settings.viewMode == 2)
				break;
			nextMapType();
			refreshTiles();
			break;
		case KEY_NUM1: // 1
		case 119: // w
			// On page 1 of the key hints, keys 1 to 9 except 5 move the map in the direction of
			// their keypad position, through moveByDirection.
			if (Settings.viewMode == 2) {
				app.gpsTracker.scrollUp();
				break;
			}
			switch (menuPage) {
			case 0:
				app.selectPrevOverlay();
				break;
			case 1:
				moveByDirection(4);
				break;
			}
			break;
		case KEY_NUM2: // 2
		case 108: // l
			if (Settings.viewMode == 2) {
				app.gpsTracker.scrollDown();
				break;
			}
			switch (menuPage) {
			case 0: // bookmarks/current locations
				if (Settings.bookmarks.getPlaces().length == 0
						&& Settings.trackers.getPlaces().length == 0) {
					BaseForm.selectedScreen = null;
					Settings.bookmarks.reset();
					BaseScreen.placeList.setSelectedIndex(3, true);
					Settings.bookmarks.showList();
				} else {
					Settings.bookmarks.hideList();
					Settings.trackers.reset();
					BaseForm.selectedScreen = null;
				}
				app.updateOverlays(true, false);
				break;
			case 1:
				moveByDirection(0);
				break;
			}
			break;
		case KEY_NUM3: // 3
		case 114: // r
			if (Settings.viewMode == 2)
				break;
			switch (menuPage) {
			case 0:
				app.selectNextOverlay();
				break;
			case 1:
				moveByDirection(7);
				break;
			}
			break;
		case KEY_NUM4: // 4
		case 98: // b
			if (Settings.viewMode == 2)
				break;
			switch (menuPage) {
			case 0:
				Settings.waypoints.prepare();
				Settings.waypoints.commandAction(CommandRegistry.addCommand,
						BaseScreen.resultList);
				break;
			case 1:
				moveByDirection(1);
				break;
			}
			break;
		case KEY_NUM5: // 5
		case 100: // d
			if (Settings.viewMode == 2)
				break;
			// Key 5 flips the key hint page between 0 and 1; the change triggers the repaint at
			// the end.
			menuPage = 1 - menuPage;
			break;
		case KEY_NUM6: // 6
		case 103: // g
			switch (menuPage) {
			case 0:
				if (!Settings.bookmarks.hasResults()
						&& !Settings.trackers.hasResults()) {
					if (app.gpsTracker != null)
						app.gpsTracker.showPosition();
					break;
				}
				app.pushCurrent(BaseScreen.resultList);
				break;
			case 1:
				moveByDirection(3);
				break;
			}
			break;
		case KEY_NUM7: // 7
		case 122: // z
			if (Settings.viewMode == 2) {
				Settings.coordinateFormat = 0;
				app.showMessage(Localization.getMessage(317), Localization
						.getMessage(318)
						+ ' ' + Localization.getMessage(290), false);
				break;
			}
			switch (menuPage) {
			case 0:
				// Rotates by a quarter turn, wrapping from 3 to 0. The double flip of fullScreen
				// rebuilds the buffers for the swapped width and height.
				Settings.rotation = (Settings.rotation + 1) & 3;
				Settings.fullScreen = !Settings.fullScreen;
				toggleFullScreenMode();
				break;
			case 1:
				moveByDirection(5);
				break;
			}
			break;
		case KEY_NUM8: // 8
		case 117: // u
			if (Settings.viewMode == 2) {
				Settings.coordinateFormat = 1;
				app.showMessage(Localization.getMessage(317), Localization
						.getMessage(318)
						+ ' ' + Localization.getMessage(291), false);
				break;
			}
			switch (menuPage) {
			case 0:
				toggleFullScreenMode();
				break;
			case 1:
				moveByDirection(2);
				break;
			}
			break;
		case KEY_NUM9: // 9
		case 99: // c
			if (Settings.viewMode == 2) {
				Settings.coordinateFormat = 2;
				app.showMessage(Localization.getMessage(317), Localization
						.getMessage(318)
						+ ' ' + Localization.getMessage(292), false);
				break;
			}
			switch (menuPage) {
			case 0:
				// Either toggles the map layer or GPS recording, depending on the backup settings
				// and whether a fix exists, then flips useCustomTiles.
				if (Settings.backupEnabled
						&& Settings.backupMode != 0
						&& (Settings.backupMode != 2 || Settings.useCustomTiles
								&& app.mapLayer.getPlaces().length >= 1)
						|| app.gpsTracker == null
						|| app.gpsTracker.getCurrentFix() == null) {
					if (Settings.backupEnabled
							&& (Settings.backupMode == 1 || Settings.backupMode == 2)
							&& app.mapLayer != null)
						app.mapLayer.toggle();
				} else {
					app.gpsTracker.toggleRecording();
				}
				Settings.useCustomTiles = !Settings.useCustomTiles;
				break;
			case 1:
				moveByDirection(6);
				break;
			}
			break;
		default:
			handleGameAction(keyCode);
			break;
		}
		// Only a page change repaints here; other actions repaint through their own calls.
		if (menuPage != oldMenuPage)
			repaint();
	}

	/**
	 * Executes functionality associated to a (key)code.
	 * 
	 * @param code
	 *            Key code or an arbitrary code, like one associated to a
	 *            pointer coordinate.
	 */
	private void handleGameAction(int code) {
		// Directions are adjusted to the rotation. In a menu, the key that points up on the turned
		// display moves the selection up, and so on; on the map, moveByDirection turns the
		// direction itself.
		boolean menuShown = !menuStack.empty();
		int distinctCode = code;
		// If the code has no game action, the raw code is used.
		try {
			distinctCode = getGameAction(code);
		} catch (Exception e) {
		}
		switch (distinctCode) {
		case UP:
			if (menuShown) {
				if (Settings.rotation == 0)
					moveUpMenu();
				else if (Settings.rotation == 1)
					popMenu();
				else if (Settings.rotation == 2)
					moveDownMenu();
				else if (Settings.rotation == 3)
					selectMenuItem();
				repaint();
			} else if (Settings.viewMode != 2)
				if (Settings.isRestrictedDevice && hasPointerEvents()) {
					if (Settings.rotation < 2)
						zoomThread.requestZoomOut();
					else
						zoomThread.requestZoomIn();
				} else {
					moveByDirection(0);
				}
			break;
		case LEFT:
			if (menuShown) {
				if (Settings.rotation == 0)
					popMenu();
				else if (Settings.rotation == 1)
					moveDownMenu();
				else if (Settings.rotation == 2)
					selectMenuItem();
				else if (Settings.rotation == 3)
					moveUpMenu();
				repaint();
			} else if (Settings.viewMode != 2)
				moveByDirection(1);
			break;
		case RIGHT:
			if (menuShown) {
				if (Settings.rotation == 0)
					selectMenuItem();
				else if (Settings.rotation == 1)
					moveUpMenu();
				else if (Settings.rotation == 2)
					popMenu();
				else if (Settings.rotation == 3)
					moveDownMenu();
				repaint();
			} else if (Settings.viewMode != 2)
				moveByDirection(3);
			break;
		case DOWN:
			if (menuShown) {
				if (Settings.rotation == 0)
					moveDownMenu();
				else if (Settings.rotation == 1)
					selectMenuItem();
				else if (Settings.rotation == 2)
					moveUpMenu();
				else if (Settings.rotation == 3)
					popMenu();
				repaint();
			} else if (Settings.viewMode != 2)
				if (Settings.isRestrictedDevice && hasPointerEvents()) {
					if (Settings.rotation < 2)
						zoomThread.requestZoomIn();
					else
						zoomThread.requestZoomOut();
				} else {
					moveByDirection(2);
				}
			break;
		case FIRE:
			// A FIRE from any code but -6 and -7 acts as select. -6 becomes -51 and -7 becomes
			// -52, which keyPressed handles in its zoom-out and zoom-in groups.
			if (code != -6 && code != -7) {
				handleBack();
				break;
			}
			// soft keys reported as fire are handled as their zoom key codes
			keyPressed(-45 + code);
			return;
		default:
			// menu and soft keys open the menu in full screen mode
			if (Settings.fullScreen)
				for (int i = 0; i < menuKeys.length; i++)
					if (code == menuKeys[i]) {
						toggleMenu();
						break;
					}
			break;
		}
	}

	/**
	 * With a menu open, select the highlighted item. Otherwise show details for the selected place
	 * if it contains the view, else for the place set during the last paint, else open the main
	 * menu. Does nothing on the GPS screen.
	 */
	private void handleBack() {
		if (!menuStack.empty())
			selectMenuItem();
		else {
			if (Settings.viewMode == 2)
				return;
			if (BaseForm.selectedScreen != null
					&& BaseForm.selectedScreen.containsPoint(view))
				BaseForm.selectedScreen.showDetailsForm();
			else if (BaseForm.pendingScreen != null)
				BaseForm.pendingScreen.showDetailsForm();
			else
				app.showMainMenu();
		}
	}

	private void moveDownMenu() {
		// Selections run from 1 to count and wrap: with 10 entries, 10 becomes 1 and 3 becomes 4.
		menu.selection = ((menu.selection % menu.count) + 1);
	}

	private void moveUpMenu() {
		// Wraps downward: with 10 entries, 1 becomes 10 and 4 becomes 3.
		menu.selection = (((menu.selection + menu.count - 2) % menu.count) + 1);
	}

	private void selectMenuItem() {
		selectOption(menu.selection);
	}

	/**
	 * After popping, menu is the new top or null; popping an empty stack is ignored.
	 */
	private void popMenu() {
		try {
			menuStack.pop();
			menu = menuStack.empty() ? null : (OptionList) menuStack.peek();
			repaint();
		} catch (EmptyStackException e) {
		}
	}

	/**
	 * Opens the main menu, type 0 on the map (viewMode 1) and type 1 elsewhere, or closes every
	 * open menu.
	 */
	public void toggleMenu() {
		if (menuStack.empty()) {
			int type = Settings.viewMode == 1 ? 0 : 1;
			menu = buildMenu(type);
			menuStack.push(menu);
		} else {
			menuStack.removeAllElements();
			menu = null;
		}
		repaint();
	}

	/**
	 * Moves in one of the eight DIRECTIONS, turned with the display so the map follows the key as
	 * seen on screen.
	 */
	private void moveByDirection(int code) {
		int half = DIRECTIONS.length >> 1;
		// Rotates the direction index by the number of quarter turns within each half of
		// DIRECTIONS. For example, N (0) with rotation 1 becomes W (1), and NW (4) with rotation 3
		// becomes NE (7).
		int index = code < half ? (code + Settings.rotation) % half : half
				+ (code + Settings.rotation) % half;
		int deltaX = DIRECTIONS[index][0], deltaY = DIRECTIONS[index][1];
		// With acceleratedScrolling the scroll thread moves until release. A straight key sets
		// only its own axis, so two held keys combine into a diagonal.
		if (Settings.acceleratedScrolling) {
			if (deltaX != 0 && deltaY != 0)
				scrollThread.setDelta(deltaX * 2, deltaY * 2);
			else if (deltaX != 0)
				scrollThread.setDx(deltaX * 2);
			else if (deltaY != 0)
				scrollThread.setDy(deltaY * 2);
		} else {
			// Without acceleration each press moves 16 screen pixels. With a zoom pending, the
			// amount is shifted by the zoom gap so it still matches 16 pixels of the preview: a
			// target one level above doubles it to 32.
			int gap = 16;
			int differenceX = deltaX * gap, differenceY = deltaY * gap;
			if (zoomThread.isPending()) {
				int deltaZoom = zoomThread.targetZoom - view.zoom;
				if (deltaZoom > 0) {
					differenceX = differenceX << deltaZoom;
					differenceY = differenceY << deltaZoom;
				} else if (deltaZoom < 0) {
					differenceX = differenceX >> -deltaZoom;
					differenceY = differenceY >> -deltaZoom;
				}
			}
			moveBy(differenceX, differenceY);
		}
	}

	/**
	 * Options 1 to count close the menu and pass the number to the application; -13 (pound) closes
	 * the top menu and shows help. Other values do nothing.
	 */
	public void selectOption(int option) {
		if (option >= 1 && option <= menu.count) {
			menuStack.removeAllElements();
			menu = null;
			app.handleKey(option);
		} else if (option == -13) {
			try {
				menuStack.pop();
				repaint();
				app.showHelpStats();
			} catch (EmptyStackException e) {
			}
		}
	}

	/**
	 * KEY_NUM0 to KEY_NUM9 plus star and pound count as digits here.
	 */
	private boolean isDigitKey(int keyCode) {
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR
				|| keyCode == KEY_POUND)
			return true;
		return false;
	}

	public void keyRepeated(int keyCode) {
		if (isDigitKey(keyCode)) {
			// mainly for zoom softkeys, but also for move part of menu
			if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
				keyPressed(keyCode);
				return;
			}
			// Movement digits on page 1 repeat by key repeat only when the scroll thread is not in
			// use. With acceleratedScrolling, the thread keeps moving until release.
			if (menuPage == 1 && !Settings.acceleratedScrolling) {
				if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9
						&& keyCode != KEY_NUM5) {
					keyPressed(keyCode);
					return;
				}
			}
		}
		// Held arrow keys repeat the press, so the map keeps moving by steps when scrolling is not
		// accelerated.
		int direction;
		try {
			direction = getGameAction(keyCode);
		} catch (Exception e) {
			direction = keyCode;
		}
		if (direction == UP || direction == DOWN || direction == LEFT
				|| direction == RIGHT)
			keyPressed(keyCode);
	}

	/**
	 * Stops the scroll that a held key started. Movement digits on page 1 stop both axes; arrow
	 * keys stop only their own axis.
	 */
	public void keyReleased(int keyCode) {
		if (isDigitKey(keyCode)) {
			if (!menuStack.empty())
				return;
			if (menuPage == 1) {
				if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9
						&& keyCode != KEY_NUM5) {
					scrollThread.setDelta(0, 0);
					return;
				}
			}
		}
		int direction;
		try {
			direction = getGameAction(keyCode);
		} catch (Exception e) {
			direction = keyCode;
		}
		// On an odd rotation, up and down move the map sideways, so releasing them clears the x
		// speed.
		switch (direction) {
		case UP:
		case DOWN:
			if ((Settings.rotation & 1) == 0)
				scrollThread.setDy(0);
			else
				scrollThread.setDx(0);
			break;
		case LEFT:
		case RIGHT:
			if ((Settings.rotation & 1) == 0)
				scrollThread.setDx(0);
			else
				scrollThread.setDy(0);
			break;
		}
	}

	/**
	 * Touches are ignored unless this canvas is on screen. The point is turned into buffer
	 * coordinates, given to the overlay first, and otherwise kept as the start of a drag.
	 */
	public void pointerPressed(int x, int y) {
		if (app.display.getCurrent() != this)
			return;
		int differenceX = x;
		int differenceY = y;
		// Maps a touch on the rotated display back into unrotated buffer coordinates. For example,
		// with rotation 2, x = 10 becomes screenWidth - 10.
		if (Settings.rotation == 1) {
			differenceX = y;
			differenceY = Settings.screenHeight - x;
		} else if (Settings.rotation == 2) {
			differenceX = Settings.screenWidth - x;
			differenceY = Settings.screenHeight - y;
		} else if (Settings.rotation == 3) {
			differenceX = Settings.screenWidth - y;
			differenceY = x;
		}
		if (overlay.handlePointer(differenceX, differenceY)) {
			pointerHandled = true;
			return;
		}
		if (Settings.viewMode == 2)
			return;
		pointerX = differenceX;
		pointerY = differenceY;
	}

	/**
	 * Drags that began on the overlay do not move the map, and nothing moves on the GPS screen.
	 */
	public void pointerDragged(int x, int y) {
		if (pointerHandled || app.display.getCurrent() != this)
			return;
		if (Settings.viewMode == 2)
			return;
		int differenceX = x, differenceY = y;
		// rotate coordinates properly back
		if (Settings.rotation == 1) {
			differenceX = y;
			differenceY = Settings.screenHeight - x;
		} else if (Settings.rotation == 2) {
			differenceX = Settings.screenWidth - x;
			differenceY = Settings.screenHeight - y;
		} else if (Settings.rotation == 3) {
			differenceX = Settings.screenWidth - y;
			differenceY = x;
		}
		// The movement is the old point minus the new one: dragging 10 pixels right lowers view.x
		// by 10, so the map follows the finger.
		int directionX = pointerX - differenceX, directionY = pointerY
				- differenceY;
		// With a zoom pending the drag is shifted by the zoom gap to match the scaled preview, as
		// in moveByDirection.
		if (zoomThread.isPending()) {
			int deltaZoom = zoomThread.targetZoom - view.zoom;
			if (deltaZoom > 0) {
				directionX = directionX << deltaZoom;
				directionY = directionY << deltaZoom;
			} else if (deltaZoom < 0) {
				directionX = directionX >> -deltaZoom;
				directionY = directionY >> -deltaZoom;
			}
		}
		scrollBy(directionX, directionY);
		pointerX = differenceX;
		pointerY = differenceY;
		updateTileBounds();
		// New tiles are requested only when a screen edge crossed a tile boundary; otherwise a
		// repaint redraws the moved grid.
		if (needsTileReload(directionX, directionY))
			requestTiles();
		else
			repaint();
	}

	public void pointerReleased(int x, int y) {
		if (app.display.getCurrent() != this)
			return;
		if (Settings.rotation == 1) {
			int differenceX = x, differenceY = y;
			differenceX = y;
			differenceY = Settings.screenHeight - x;
		} else if (Settings.rotation == 2) {
			x = Settings.screenWidth - x;
			y = Settings.screenHeight - y;
		} else if (Settings.rotation == 3) {
			int differenceX = x, differenceY = y;
			differenceX = Settings.screenWidth - y;
			differenceY = x;
		}
		if (pointerHandled) {
			// The end of an overlay gesture stops any scroll it started and lets later drags move
			// the map again.
			scrollThread.setDelta(0, 0);
			pointerHandled = false;
			return;
		}
		if (Settings.viewMode == 2)
			return;
	}

	/**
	 * Starts a new buffered map at the given zoom with the pan reset. With draw set and no
	 * rebuffer pending, the current tiles are drawn into mapBuffer and redrawPending is raised; an
	 * unfinished buffered map is kept as it is.
	 */
	public void beginBuffer(int zoom, boolean draw) {
		bufferZoom = zoom;
		panX = 0;
		panY = 0;
		if (draw && !redrawPending) {
			Graphics g = mapBuffer.getGraphics();
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
			drawTiles(g, false);
			g = null;
			redrawPending = true;
		}
	}

	/**
	 * Scrolls current view by specified amount in pixels.
	 * <p>
	 * Does not automatically redraw the screen; this is done by user input
	 * handler or refresh routines.
	 * 
	 * @param differenceX
	 *            Horizontal amount in pixels
	 * @param differenceY
	 *            Vertical amount in pixels
	 */
	public void scrollBy(int differenceX, int differenceY) {
		if (differenceX != 0 || differenceY != 0)
			center = null;
		view.x += differenceX;
		view.y += differenceY;
		// y is held between 0 and the map height at this zoom, 1 << (25 - zoom). Only the movement
		// actually applied is added to the pan: at zoom 17 the height is 256, so y 250 moved by 20
		// stops at 256 and panY grows by 6.
		if (view.y < 0) {
			differenceY += view.y;
			view.y = 0;
		} else {
			int max = (1 << 25 - view.zoom);
			if (view.y >= max) {
				differenceY -= (view.y - max);
				view.y = max;
			}
		}
		// The pan lets paintBuffered shift the buffered map by the same amount.
		panX += differenceX;
		panY += differenceY;
	}

	/**
	 * Scrolls, then updates the scale bar, the tile grid and the overlays; new tiles are requested
	 * only when an edge crossed a tile boundary. Called from the key handlers and the scroll
	 * thread.
	 */
	public void moveBy(int differenceX, int differenceY) {
		scrollBy(differenceX, differenceY);
		overlay.updateScaleBar();
		updateTileBounds();
		app.rebuildOverlays(false, true);
		if (needsTileReload(differenceX, differenceY))
			requestTiles();
	}

	/**
	 * Compares the tile index of each screen edge before and after the move. With 256-pixel tiles,
	 * a left edge moving from 250 to 260 crosses from tile 0 to tile 1 and gives true. The
	 * arithmetic shift rounds negatives downward.
	 */
	private boolean needsTileReload(int deltaX, int deltaY) {
		int shift = CacheEntry.tileShift(view == null ? 0 : view.layer);
		int x1 = view.x - Settings.halfScreenWidth;
		int y1 = view.y - Settings.halfScreenHeight;
		int x2 = x1 + Settings.screenWidth - 1;
		int y2 = y1 + Settings.screenHeight - 1;
		return ((x1 >> shift) != ((x1 - deltaX) >> shift))
				|| ((y1 >> shift) != ((y1 - deltaY) >> shift))
				|| ((x2 >> shift) != ((x2 - deltaX) >> shift))
				|| ((y2 >> shift) != ((y2 - deltaY) >> shift));
	}

	/**
	 * Queued downloads for the old view are dropped before the current grid is requested.
	 */
	public synchronized void refreshTiles() {
		downloader.clearQueue();
		requestTiles();
	}

	/**
	 * Requests the tiles again after a zoom made outside the zoom thread.
	 */
	public void redraw() {
		refreshTiles();
	}

	/**
	 * Requests every tile of the view again, after clearTiles.
	 */
	public void reloadTiles() {
		refreshTiles();
	}

	/**
	 * Applies changed settings: the scale bar is rebuilt for the units and the tiles are requested
	 * again.
	 */
	public void reload() {
		refreshScaleBar();
		refreshTiles();
	}

	public void moveTo(GeoPoint location, boolean forced, boolean fromUser) {
		// Before the first view exists, the start point's zoom and layer are used.
		Rect currentView = view == null ? Settings.waypoints
				.getStartPoint().screenPos : view;
		moveTo(location, currentView.zoom, currentView.layer, forced, fromUser);
	}

	public void moveTo(GeoPoint location, int zoom, int layer, boolean forced,
			boolean fromUser) {
		// Moves the view to a point at the given zoom and layer, clamped to the layer's range.
		// Before startMap has finished, only the request is recorded.
		center = location;
		Rect oldView = view;
		synchronized (this) {
			if (!started) {
				initialCenter = location;
				initialZoom = zoom;
				initialLayer = layer;
			} else {
				view = GeoPoint.toPixel(location, zoom, layer);
				clampZoom();
			}
		}
		if (view != null) {
			// A new layer, or a new zoom outside setZoom, discards the buffered map, since it
			// shows a different map. setZoom's zoom keeps it as the backdrop while tiles arrive.
			if (oldView.layer != layer || oldView.zoom != zoom && !zooming) {
				redrawPending = false;
			}
			if (overlay != null)
				overlay.updateScaleBar();
			updateTileBounds();
			if (forced)
				app.rebuildOverlays(false, true);
			Settings.bookmarks.refresh();
			// A move from the user stamps the time; other moves set it to 0.
			if (app.gpsTracker != null)
				Settings.lastUpdateTime = fromUser ? System.currentTimeMillis() : 0;
			requestTiles();
		}
	}

	/**
	 * Zooms to the level. While a geographic centre is known, moveTo rebuilds the view from it,
	 * and the zooming flag keeps the buffered map. After a scroll has cleared centre, it steps
	 * with zoomIn or zoomOut, which stop at the layer's limits.
	 */
	public void setZoom(int level) {
		if (center != null) {
			zooming = true;
			moveTo(center, level, view.layer, true, false);
			zooming = false;
			return;
		}
		int zoom0 = view.zoom;
		if (level > zoom0) {
			for (int i = zoom0; i < level; i++)
				zoomIn();
		} else {
			for (int i = level; i < zoom0; i++)
				zoomOut();
		}
		updateTileBounds();
		overlay.updateScaleBar();
		app.rebuildOverlays(false, true);
		Settings.bookmarks.refresh();
	}

	public void setMapType(int layer) {
		// clampZoom pulls the zoom into the new layer's range.
		view.layer = layer;
		clampZoom();
		// clampZoom may have rescaled x and y, so the tile grid is laid out again first.
		updateTileBounds();
		// The buffered map shows the old layer, so it is not drawn under the new tiles.
		redrawPending = false; // ignore zoom/map type rebuffer
		requestTiles();
	}

	/**
	 * Smallest zoom number for the current layer; zoomOut stops here.
	 */
	public int maxZoomLevel() {
		if (view.layer == 16
				|| view.layer == 17)
			return -5;
		if (view.layer == 18)
			return 2;
		if (view.layer == 0 || view.layer == 1 || view.layer == 2
				|| view.layer == 3 || view.layer == 4)
			return 0;
		return -2;
	}

	/**
	 * Largest zoom number for the current layer; zoomIn stops here.
	 */
	public int minZoomLevel() {
		if (view.layer == 15
				|| view.layer == 16
				|| view.layer == 17
				|| view.layer == 18
				|| view.layer == 19)
			return 17;
		return 16;
	}

	/**
	 * Each step lowers the zoom number and doubles the pixel position: zoom 3 with x 100 becomes
	 * zoom 2 with x 200.
	 */
	public void zoomOut() {
		if (view.zoom == maxZoomLevel())
			return;
		view.zoom--;
		view.x <<= 1;
		view.y <<= 1;
	}

	/**
	 * Each step raises the zoom number and halves the pixel position, rounding toward negative
	 * infinity.
	 */
	public void zoomIn() {
		if (view.zoom == minZoomLevel())
			return;
		view.zoom++;
		view.x >>= 1;
		view.y >>= 1;
	}

	public void refreshScaleBar() {
		if (overlay != null)
			overlay.updateScaleBar();
	}

	/**
	 * True if any built-in map type or custom server is enabled; nextMapType needs one to end its
	 * search.
	 */
	private boolean hasEnabledMap() {
		for (int i = 0; i < Settings.mapTypeCount; i++)
			if (Settings.mapTypeEnabled[i])
				return true;
		for (int i = 0; i < Settings.customServerCount; i++)
			if (Settings.customServerEnabled[i])
				return true;
		return false;
	}

	/**
	 * Steps to the next enabled layer, counting built-in types first and then custom servers,
	 * wrapping to 0. With 5 types and 2 servers, layer 6 goes on to 0 if layer 0 is enabled. Does
	 * nothing when none is enabled.
	 */
	public void nextMapType() {
		if (!hasEnabledMap())
			return;
		int newLayer = view.layer + 1;
		while (true) {
			if (newLayer >= (Settings.mapTypeCount + Settings.customServerCount))
				newLayer -= (Settings.mapTypeCount + Settings.customServerCount);
			if ((newLayer < Settings.mapTypeCount && Settings.mapTypeEnabled[newLayer])
					|| (newLayer >= Settings.mapTypeCount && Settings.customServerEnabled[newLayer
							- Settings.mapTypeCount])) {
				setMapType(newLayer);
				break;
			}
			newLayer++;
		}
	}

	/**
	 * Flips full-screen mode when custom items are supported, keeping the screen's top-left corner
	 * in map pixels, then updates the commands, the tile grid and the tile requests for the new
	 * size.
	 */
	public void toggleFullScreenMode() {
		if (Settings.customItemSupported) {
			int differenceX = 0, differenceY = 0;
			if (view != null) {
				differenceX = view.x - Settings.halfScreenWidth;
				differenceY = view.y - Settings.halfScreenHeight;
			}
			Settings.fullScreen = !Settings.fullScreen;
			setFullScreenMode(Settings.fullScreen);
			updateSize();
			updateStartCommand();
			if (view != null) {
				view.x = differenceX + Settings.halfScreenWidth;
				view.y = differenceY + Settings.halfScreenHeight;
			}
			updateTileBounds();
			requestTiles();
		}
	}

	/**
	 * Lays the scale bar and the overlays out again after the screen size or font changed, as
	 * toggleFullScreen does.
	 */
	public void relayout() {
		updateTileBounds();
		refreshScaleBar();
		app.rebuildOverlays(false, true);
	}

	/**
	 * Repaints after Settings.viewMode switched between the map and the GPS screen.
	 */
	public void refresh() {
		repaint();
	}

	public void stopThreads() {
		// Each thread gets stopped set first, so it leaves its loop once woken.
		if (scrollThread != null) {
			scrollThread.stopped = true;
			// The notify wakes a thread that is blocked in wait(), so it can see stopped. A join
			// happens only when Settings.waitForThreads is set.
			synchronized (scrollThread) {
				scrollThread.notify();
			}
			if (Settings.waitForThreads) {
				try {
					scrollThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
		if (zoomThread != null) {
			zoomThread.stopped = true;
			synchronized (zoomThread) {
				zoomThread.notify();
			}
			if (Settings.waitForThreads) {
				try {
					zoomThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
		if (downloader != null) {
			// The downloader is shut down through its own method and joined only when
			// waitForThreads is set.
			downloader.shutdown();
			if (Settings.waitForThreads) {
				try {
					downloader.join();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Called at shutdown, after the settings are saved.
	 */
	public void save() {
		stopThreads();
	}

	/**
	 * Returns the geographic point of the view, converting only when view differs from the stored
	 * copy. A copy is stored because zoomIn, zoomOut and scrolling change the view in place.
	 */
	public GeoPoint currentPoint() {
		if (view != null && !view.equals(lastView)) {
			lastView = view.copy();
			lastPoint = GeoPoint.fromTile(lastView);
		}
		return lastPoint;
	}

	/**
	 * Populates bottom bar texts.
	 */
	public void updateLabels() {
		if (overlay == null)
			return;
		boolean hasFix = app.gpsTracker != null
				&& app.gpsTracker.getCurrentFix() != null, hasFleet = app.mapLayer != null
				&& app.mapLayer.getPlaces().length >= 1;
		// No hint when neither a GPS fix (outside backup mode 1) nor a place on the map layer
		// (outside mode 0) is available. Otherwise the hint follows the mode and which of the two
		// exists.
		if ((!hasFix || Settings.backupMode == 1) && (!hasFleet || Settings.backupMode == 0))
			overlay.labels[1] = new String[0];
		else if (Settings.backupMode == 0 || (Settings.backupMode == 2 && !hasFleet))
			overlay.labels[1] = new String[] { " " + Localization.getMessage(427) };
		else if (Settings.backupMode == 1 || (Settings.backupMode == 2 && !hasFix))
			overlay.labels[1] = new String[] { " " + Localization.getMessage(445) };
		else if (Settings.backupMode == 2)
			overlay.labels[1] = new String[] { " " + Localization.getMessage(446) };
	}

	/**
	 * Periodic work of the application timer, about every 45 s: the key hints follow the tracking
	 * state.
	 */
	public void tick() {
		updateLabels();
	}

	/**
	 * Moves the map while dx or dy is non-zero, about every 35 ms, faster the longer the movement
	 * lasts. Key and pointer handlers set the speed through the synchronized setters, which wake
	 * the thread.
	 */
	class ScrollThread extends Thread implements TrackingEndpoints {
		public final MapCanvas owner;

		private int dx;

		private int dy;

		private int scrollSteps;

		public boolean stopped;

		public ScrollThread() {
			owner = MapCanvas.this;
		}

		public void run() {
			stopped = false;
			while (!stopped) {
				try {
					// The speed is checked again under the lock before waiting, so a setter's
					// notify cannot slip in between the check and the wait. The step count
					// restarts whenever the thread goes idle.
					while (dx == 0 && dy == 0 && !stopped) {
						scrollSteps = 0;
						synchronized (this) {
							if (dx == 0 && dy == 0 && !stopped)
								wait();
						}
					}
					if (!stopped) {
						if (owner.app.gpsTracker != null)
							Settings.lastUpdateTime = System.currentTimeMillis();
						// With a speed of 2, steps 1 to 4 move 1 pixel, steps 5 to 9 move 2, steps
						// 10 to 14 move 8, and later steps move 16.
						scrollSteps++;
						int differenceX = dx, differenceY = dy;
						// speed up the longer the scroll lasts
						if (scrollSteps < 5) {
							differenceX = differenceX >> 1;
							differenceY = differenceY >> 1;
						} else if (scrollSteps >= 10 && scrollSteps < 15) {
							differenceX = differenceX << 2;
							differenceY = differenceY << 2;
						} else if (scrollSteps >= 15) {
							differenceX = differenceX << 3;
							differenceY = differenceY << 3;
						}
						// With a zoom pending, the step is shifted by the zoom gap to match the
						// scaled preview.
						if (owner.zoomThread.isPending()) {
							int deltaZoom = owner.zoomThread.targetZoom
									- owner.view.zoom;
							if (deltaZoom > 0) {
								differenceX = differenceX << deltaZoom;
								differenceY = differenceY << deltaZoom;
							} else if (deltaZoom < 0) {
								differenceX = differenceX >> -deltaZoom;
								differenceY = differenceY >> -deltaZoom;
							}
						}
						owner.moveBy(differenceX, differenceY);
						// A timed wait rather than a sleep, so a new speed from a setter cuts the
						// pause short.
						synchronized (this) {
							wait(35);
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}

		public synchronized void setDx(int dx) {
			this.dx = dx;
			notify();
		}

		public synchronized void setDy(int dy) {
			this.dy = dy;
			notify();
		}

		public synchronized void setDelta(int dx, int dy) {
			this.dx = dx;
			this.dy = dy;
			notify();
		}
	}

	/**
	 * Gathers zoom requests into one target and applies it once a second passes without a new
	 * request. pending marks the time between the first request and the applied zoom, during which
	 * paintBuffered shows the buffered map.
	 */
	class ZoomThread extends Thread implements TrackingEndpoints {
		public final MapCanvas owner;

		public boolean stopped;

		public int targetZoom;

		private boolean pending;

		public ZoomThread() {
			owner = MapCanvas.this;
		}

		/**
		 * Aims one level lower, from the view's zoom for the first request or from the current
		 * target for later ones, stopping at maxZoomLevel.
		 */
		public synchronized void requestZoomOut() {
			int zoom0 = owner.view.zoom;
			if (!pending) {
				// The first request of a series snapshots the current map into mapBuffer for the
				// preview.
				owner.beginBuffer(owner.view.zoom, true);
				pending = true;
			} else {
				zoom0 = targetZoom;
			}
			if (zoom0 > owner.maxZoomLevel())
				targetZoom = zoom0 - 1;
			else
				targetZoom = zoom0;
			repaint();
			notify();
		}

		/**
		 * Aims one level higher, stopping at minZoomLevel: three presses from zoom 10 give target
		 * 13 when the limit is 16.
		 */
		public synchronized void requestZoomIn() {
			int zoom0 = owner.view.zoom;
			if (!pending) {
				owner.beginBuffer(owner.view.zoom, true);
				pending = true;
			} else {
				zoom0 = targetZoom;
			}
			if (zoom0 < owner.minZoomLevel())
				targetZoom = zoom0 + 1;
			else
				targetZoom = zoom0;
			repaint();
			notify();
		}

		public synchronized boolean isPending() {
			return pending;
		}

		/**
		 * Sleeps until a request arrives, then waits out quiet seconds before zooming; stopThreads
		 * ends it through stopped and a notify.
		 */
		public void run() {
			stopped = false;
			while (!stopped) {
				while (!stopped && !pending) {
					try {
						synchronized (this) {
							if (!stopped && !pending)
								wait();
						}
					} catch (InterruptedException e) {
					}
				}
				if (stopped)
					break;
				try {
					// A new request's notify ends the wait early, so less than 1000 ms have passed
					// and the wait starts again: each press restarts the second.
					long timeStamp = System.currentTimeMillis();
					synchronized (this) {
						wait(1000);
					}
					// apply the zoom only after a second without new requests
					if (System.currentTimeMillis() - timeStamp < 1000)
						continue;
					synchronized (this) {
						// pending is cleared before setZoom, so the next paint draws tiles over
						// the buffered map instead of the preview; refreshTiles then drops queued
						// downloads of the old zoom.
						pending = false;
						repaint();
						owner.setZoom(targetZoom);
						owner.refreshTiles();
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
