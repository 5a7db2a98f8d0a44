/*
 * Reads map tiles from a local storage cache described by a cache.conf file in
 * Settings.cacheDirectory. initialize() either marks the cache disabled or calls parseConfig().
 * parseConfig() queues this object on Settings.tileLoader, blocks until run() has read the config
 * bytes through the BaseFileBrowser, and then parses key=value lines into the layout fields.
 * readTile() later turns a comma-separated tile request into a path under the cache directory: a
 * digit-per-zoom-level name for format 1, or map-key and zoom folders with optional hash folders
 * otherwise. Files holding several tiles begin with an index that readTile() searches to cut out
 * one tile's bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class CacheStore implements TrackingEndpoints, Runnable
{
    /** True if no cache to be used for current session */
    public boolean disabled;

    /**
     * Layout version from the config; 2 means one tile per file, and 3 or above also logs the
     * chosen layout.
     */
    private int version;
    /**
     * Tiles stored in one file; only powers of two are accepted, so it splits into xBits and
     * yBits, and it is forced to 1 for format 1 and version 2.
     */
    private int tilesPerFile = 32;
    /**
     * Low bits of x that select a tile within a multi-tile file; x takes the extra bit when the
     * bit count is odd.
     */
    private int xBits;

    /**
     * Low bits of y used likewise; 32 tiles per file gives 3 x bits and 2 y bits, a block 8 tiles
     * wide and 4 high.
     */
    private int yBits;
    /**
     * Number of hash folders; the config may only set 1 to 99, and a value of 1 adds no hash
     * folder to paths.
     */
    private int hashSize = 97;
    /**
     * Set from the config's center line, or to 0,0 for format 1 when none is given.
     */
    public GeoPoint center;

    /**
     * Stored as 17 minus the config's zoom value.
     */
    public int centerZoom;
    public int centerType;
    // 1 for MapCruncher tiles, 0 otherwise
    private int format = 0;
    /**
     * Appended to format 1 tile names; a config value without a leading dot gets one added.
     */
    private String extension = ".png";
    /**
     * Raw cache.conf bytes handed from run() to parseConfig().
     */
    private byte[] configData;

    /**
     * Set by run() when the config cannot be read; parseConfig() throws it as an exception.
     */
    private String errorMessage;
    /**
     * Handshake flag between run() and parseConfig(), read and written under this object's lock.
     */
    private boolean configLoaded;
    private BaseFileBrowser source;

    /**
     * The browser reads the config and single-tile files; multi-tile files are opened directly
     * through Connector.
     */
    public CacheStore(BaseFileBrowser source) throws Exception
    {
        this.source = source;
    }

    /**
     * Sets disabled without touching the config when the storage cache is off or no directory is
     * set; otherwise errors from parseConfig() propagate to the caller.
     */
    public void initialize() throws Exception
    {
        if (!Settings.useStorageCache ||
            Settings.cacheDirectory.length() == 0)
        {
            disabled = true;
        } else {
            parseConfig();
        }
    }

    /**
     * Reads cache.conf through the browser; on failure it marks the cache disabled and records a
     * message instead of throwing.
     */
    public void run()
    {
        errorMessage = null;
        configData = null;
        if (errorMessage == null) try {
            configData = source.readBytes(
                "file:///" + Settings.cacheDirectory +
                "/cache.conf");
        } catch (Exception e) {
            disabled = true;
            errorMessage = "Storage configuration file (" +
                Settings.cacheDirectory + "/cache.conf) does not exist.";
        }
        // Setting the flag inside the lock before notify lets parseConfig() skip waiting if this
        // finishes first, and wakes it if it is already waiting.
        synchronized (this) {
            configLoaded = true;
            notify();
        }
    }

    /**
     * Blocks the caller until the config has been read, then applies it; any parse exception also
     * sets disabled before being rethrown.
     */
    public void parseConfig() throws Exception
    {
        if (Settings.cacheDirectory != null) {
            while (Settings.cacheDirectory.endsWith("/")) {
                Settings.cacheDirectory = Settings.cacheDirectory.substring(0,
                    Settings.cacheDirectory.length() - 1);
            }
            while (Settings.cacheDirectory.startsWith("/")) {
                Settings.cacheDirectory = Settings.cacheDirectory.substring(1);
            }
        }
        errorMessage = null;
        configLoaded = false;
        Settings.tileLoader.enqueue(this);
        synchronized (this) {
            // Checking the flag under the same lock avoids waiting forever when run() completed
            // before this point.
            if (!configLoaded) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                }
            }
        }
        if (errorMessage != null) {
            throw new Exception(errorMessage);
        }
        try {
            String[] config =
                StringUtil.split(StringUtil.bytesToString(configData), '\n');
            for (int i = 0; i < config.length; ++i) {
                // Splits only at the first '=', so a value may itself contain '='; lines without
                // '=' or with an empty value are skipped, and unknown keys are ignored.
                String[] keyValue = StringUtil.splitLimit(config[i].trim(), '=', 2);
                if (keyValue.length != 2) {
                    continue;
                }
                String key = keyValue[0].trim().toLowerCase();
                String value = keyValue[1].trim();
                if (value.length() == 0) {
                    continue;
                }
                if (key.equals("version")) {
                    version = Integer.parseInt(value);
                } else if (key.equals("format")) {
                    // Any value starting with mapcrunch, in any letter case, selects format 1;
                    // anything else resets it to 0.
                    if (value.toLowerCase().startsWith("mapcrunch")) {
                        format = 1;
                    } else {
                        format = 0;
                    }
                } else if (key.equals("mapcrunchext")) {
                    if (value.charAt(0) == '.') {
                        value = value.substring(1);
                    }
                    extension = "." + value;
                } else if (key.equals("tiles_per_file")) {
                    int nFiles = Integer.parseInt(value);
                    // x & -x keeps only the lowest set bit, so only powers of two pass: 32 is
                    // accepted, while 24 gives 8 and is ignored.
                    if (nFiles > 0 && ((nFiles & -nFiles) == nFiles)) {
                        tilesPerFile = nFiles;
                    }
                } else if (key.equals("hash_size")) {
                    int hash = Integer.parseInt(value);
                    if (hash >= 1 && hash < 100) {
                        hashSize = hash;
                    }
                } else if (key.equals("center")) {
                    // Expects lat,lon,zoom,key with coordinates in fixed point to 6 decimals; the
                    // key is matched first against built-in map keys, then against custom server
                    // names with spaces as underscores, whose indexes follow the built-in ones.
                    String[] vector = StringUtil.split(value, ',');
                    int lon = StringUtil.parseFixed(vector[1], 6);
                    int lat = StringUtil.parseFixed(vector[0], 6);
                    int zoom = Integer.parseInt(vector[2]);
                    int mapType = -1;
                    // Find the map type with the corresponding key
                    for (int j = 0; j < Settings.mapTypeCount; ++j) {
                        if (Settings.cachedKeys[j].equals(vector[3])) {
                            mapType = j;
                            break;
                        }
                    }
                    if (mapType < 0) {
                        for (int j = 0; j < Settings.customServerCount; ++j) {
                            if (StringUtil.replace(
                                    Settings.customServerNames[j], " ", "_").
                                    equals(vector[3]))
                            {
                                mapType = j + Settings.mapTypeCount;
                                break;
                            }
                        }
                    }
                    if (mapType < 0) {
                        throw new Exception("Invalid map type");
                    }
                    center = new GeoPoint(lon, lat);
                    // A config zoom of 5 is stored as 12.
                    centerZoom = 17 - zoom;
                    centerType = mapType;
                }
            }
        } catch (Exception e) {
            disabled = true;
            throw e;
        }
        // Overrides after parsing: format 1 uses one tile per file and no hashing, version 2 uses
        // one tile per file, and multi-tile files otherwise turn hashing off.
        if (format == 1) {
            tilesPerFile = 1;
            hashSize = 1;
            if (center == null) {
                center = new GeoPoint(0, 0);
                centerZoom = 16;
                centerType = 0;
            }
        } else if (version == 2) {
            tilesPerFile = 1;
        } else if (tilesPerFile > 1) {
            hashSize = 1;
        }

        if (version >= 3) {
            if (format == 1) {
                Log.logDebug("Using MapCruncher tiles");
            }

            Log.logDebug("Storage uses " + tilesPerFile + " tile(s) per file");

            if (hashSize > 1) {
                Log.logDebug("Tile hash size is " + hashSize);
            } else {
                Log.logDebug("Tile hashing is disabled");
            }
        }


        // Counts log2 of tilesPerFile, so 32 gives 5 bits, then splits them with the extra bit
        // going to x: yBits 2, xBits 3.
        int tpf = tilesPerFile;
        int bits = 0;
        while (tpf > 1) {
            tpf >>= 1;
            bits++;
        }
        yBits = (bits >> 1);
        xBits = yBits + (bits & 1);
    }

    /**
     * Reports the parsed layout; center combines GeoPoint's string form with centerZoom and
     * centerType.
     */
    public Hashtable toProperties()
    {
        Hashtable props = new Hashtable();

        props.put("version", Integer.toString(version));
        props.put("format", Integer.toString(format));
        props.put("tiles", Integer.toString(tilesPerFile));
        props.put("hashsize", Integer.toString(hashSize));
        props.put("center", center + ", " + centerZoom +
            ", " + centerType);

        return props;
    }

    /**
     * The request holds mapType,zoom,x,y after its first nine characters. Throws when disabled;
     * reader errors, a missing tile or a bad index also propagate.
     */
    public byte[] readTile(String uri) throws Exception
    {
        if (disabled) {
            throw new Exception("Local storage disabled (not found)");
        }

        // With perTile, each file holds one tile named by the full x and y; otherwise a file holds
        // a block named by x >> xBits and y >> yBits.
        boolean perTile = (version == 2 || (version > 2 && tilesPerFile == 1));

        String[] tokens = StringUtil.split(uri.substring(9), ',');
        int mapType = Integer.parseInt(tokens[0]);
        int zoom = Integer.parseInt(tokens[1]);
        int x = Integer.parseInt(tokens[2]);
        int y = Integer.parseInt(tokens[3]);

        StringBuffer url = new StringBuffer("file:///");
        url.append(Settings.cacheDirectory);
        url.append('/');

        if (format == 1) {
            // Format 1 serves only the configured center map type.
            if (mapType != centerType) {
                throw new Exception("File not read");
            }
            // Writes one digit per zoom level from the x and y bits, most significant first: zoom
            // 2, x 1, y 2 gives 2 then 1, so the name is 21 plus the extension.
            for (int i = zoom - 1; i >= 0; --i) {
                url.append(((x >> i) & 1) + 2 * ((y >> i) & 1));
            }
            url.append(extension);
            return source.readBytes(url.toString());
        }

        // Indexes below mapTypeCount are built-in maps named by their cached key; higher ones are
        // custom servers with spaces replaced by underscores.
        if (mapType < Settings.mapTypeCount) {
            url.append(Settings.cachedKeys[mapType]);
        } else {
            url.append(StringUtil.replace(
                Settings.customServerNames[mapType - Settings.mapTypeCount],
                " ", "_"));
        }
        url.append('_');
        url.append(zoom);
        url.append('/');
        if (hashSize > 1) {
            // The hash folder is ((x << 8) + y) mod hashSize; with 97 folders, x 1 and y 2 give
            // 258 mod 97 = 64.
            url.append((int)(((long) x << 8) + y) % hashSize);
            url.append('/');
        }
        // With 32 tiles per file, tile x 13, y 6 lies in file 1_1.
        url.append(perTile ? x : (x >> xBits));
        url.append('_');
        url.append(perTile ? y : (y >> yBits));
        url.append(".mgm");

        String fileName = url.toString();
        if (perTile) {
            return source.readBytes(fileName);
        }

        // Otherwise the file holds a block of tiles; read its index
        // and extract the required tile
        Log.logDebug("Loading from " + fileName);

        StreamConnection conn = null;
        InputStream in = null;
        try {
            conn = (StreamConnection) Connector.open(fileName,
                Connector.READ);
            in = conn.openInputStream();
            
            // Read tile count and the tile index
            int headerSize = 6 * tilesPerFile + 2;
            // The header is a 2-byte big-endian tile count followed by 6 bytes per tile: x and y
            // within the block, then a 4-byte big-endian end offset; for 32 tiles it takes 194
            // bytes.
            byte header[] = new byte[headerSize];
            long bytesRead = 0;
            int offset = 0;
            // Reads until the header is full or the stream ends.
            while (offset < headerSize && bytesRead >= 0) {
                bytesRead = in.read(header, offset, headerSize - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }
            int tileCount = (StringUtil.toUnsigned(header[0]) << 8) +
                            StringUtil.toUnsigned(header[1]);
            if (tileCount > tilesPerFile) {
                throw new Exception("Invalid tile index");
            }
            // Position within the block: tile 13,6 with 3 and 2 bits gives 5,2. Index bytes are
            // signed, so the +256 forms match values from 128 to 255.
            int tx = x & ((1 << xBits) - 1);
            int ty = y & ((1 << yBits) - 1);
            int from = -1;
            int to = -1;
            int indexSize = tileCount * 6;
            for (int j = 0; j < indexSize; j += 6) {
                if (!((header[j + 2] == tx || header[j + 2] + 256 == tx) &&
                      (header[j + 3] == ty || header[j + 3] + 256 == ty)))
                {
                    continue;
                }
                to = (StringUtil.toUnsigned(header[j + 4]) << 24) +
                     (StringUtil.toUnsigned(header[j + 5]) << 16) +
                     (StringUtil.toUnsigned(header[j + 6]) << 8) +
                     (StringUtil.toUnsigned(header[j + 7]));
                // A tile starts where the previous entry ends, and the first entry starts right
                // after the header; offsets count from the start of the file.
                from = j == 0 ? headerSize :
                ((StringUtil.toUnsigned(header[j - 2]) << 24) +
                 (StringUtil.toUnsigned(header[j - 1]) << 16) +
                 (StringUtil.toUnsigned(header[j]) << 8) +
                 StringUtil.toUnsigned(header[j + 1]));
                break;
            }
            if (from < 0) {
                throw new Exception("Tile not found");
            }
            // Rejects starts inside the header and negative lengths before any bytes are skipped.
            if (from < headerSize || to < from) {
                throw new Exception("Invalid tile index");
            }
            // Skip if needed
            StringUtil.skipFully(in, from - headerSize);
            // Read data
            bytesRead = 0;
            offset = 0;
            // Bytes between the two offsets are copied in chunks of at most 4096 until all are
            // read or the stream ends.
            int required = to - from;
            System.out.println("reading " + required + " bytes");
            ByteArrayOutputStream data = new ByteArrayOutputStream(
                required > 4096 ? 4096 : required);
            byte[] buffer = new byte[4096];
            while (offset < required && bytesRead >= 0) {
                bytesRead = in.read(buffer, 0,
                    required - offset > 4096 ? 4096 : required - offset);
                if (bytesRead > 0) {
                    data.write(buffer, 0, (int) bytesRead);
                    offset += bytesRead;
                }
            }
            return data.toByteArray();
        } finally {
            // Both closes run even when reading fails; close errors are ignored so the result or
            // the first exception stands.
            if (in != null) try {
                in.close();
            } catch (IOException ignore) {}
            if (conn != null) try {
                conn.close();
            } catch (IOException ignore) {}
        }
    }
}
