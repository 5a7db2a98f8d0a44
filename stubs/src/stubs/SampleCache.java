// Stand-in for a memory-card tile cache made by a map cache tool: writes cache.conf and stand-in
// tiles (drawn as WebServer draws network tiles, labelled "card") in the three layouts the app
// reads. Run as stubs.SampleCache [folder] with MicroEmulator's and its JSR-75 jar on the
// classpath (README.md gives the command); the folder defaults to e/DaltaLioCache under
// MicroEmulator's file-system root, and gets the subfolders tiles/ (one file per tile, hashed),
// blocks/ (32 tiles per file) and mapcruncher/ (quadkey files), each holding zooms 0 to 3 of
// map type "map".
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.microemu.cldc.file.FileSystemFileConnection;

public class SampleCache {
    public static void main(String[] args) throws IOException {
        File dir = args.length > 0 ? new File(args[0])
                : new File(FileSystemFileConnection.getRoot(null), "e/DaltaLioCache");
        String center = "center=48.208,16.373,2,map\n";
        write(new File(dir, "tiles"), "version=3\ntiles_per_file=1\nhash_size=97\n" + center, "map", 3);
        write(new File(dir, "blocks"), "version=3\ntiles_per_file=32\n" + center, "map", 3);
        write(new File(dir, "mapcruncher"), "version=3\nformat=mapcruncher\nmapcrunchext=png\n" + center, "map", 3);
        System.out.println("Sample cache written to " + dir.getAbsolutePath());
    }

    /** The stored tile of map key at the user zoom (0 = whole world) and tile indexes. */
    public static byte[] tile(String key, int zoom, int x, int y) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        q.put("x", String.valueOf(x));
        q.put("y", String.valueOf(y));
        q.put("z", String.valueOf(zoom));
        return WebServer.tile("tiles.daltalio.example/card/" + key, q);
    }

    /**
     * Writes the folder with the given cache.conf and every tile of zooms 0 to maxZoom, laid out
     * as the conf says: MapCruncher quadkey files, block files when tiles_per_file is above 1, or
     * one file per tile under a hash folder.
     */
    public static void write(File dir, String conf, String key, int maxZoom) throws IOException {
        Map<String, String> keys = new HashMap<String, String>();
        for (String line : conf.split("\n")) {
            String[] kv = line.split("=", 2);
            keys.put(kv[0].trim().toLowerCase(), kv.length > 1 ? kv[1].trim() : "");
        }
        dir.mkdirs();
        save(new File(dir, "cache.conf"), conf.getBytes("UTF-8"));
        boolean crunch = keys.containsKey("format");
        int perFile = keys.containsKey("tiles_per_file") ? Integer.parseInt(keys.get("tiles_per_file")) : 32;
        int hash = keys.containsKey("hash_size") ? Integer.parseInt(keys.get("hash_size")) : 97;
        int bits = Integer.numberOfTrailingZeros(perFile), yBits = bits >> 1, xBits = bits - yBits;
        for (int z = 0; z <= maxZoom; z++) {
            File zoomDir = new File(dir, key + "_" + z);
            int n = 1 << z;
            if (!crunch && perFile > 1) {
                // Blocks of (1 << xBits) x (1 << yBits) tiles: a header with room for perFile
                // entries, each x, y within the block and the 4-byte end offset of its data.
                for (int bx = 0; bx < n; bx += 1 << xBits) {
                    for (int by = 0; by < n; by += 1 << yBits) {
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        ByteArrayOutputStream head = new ByteArrayOutputStream();
                        DataOutputStream index = new DataOutputStream(head);
                        int headerSize = 6 * perFile + 2, count = 0;
                        index.writeShort(0);
                        for (int x = bx; x < Math.min(n, bx + (1 << xBits)); x++) {
                            for (int y = by; y < Math.min(n, by + (1 << yBits)); y++) {
                                data.write(tile(key, z, x, y));
                                index.writeByte(x - bx);
                                index.writeByte(y - by);
                                index.writeInt(headerSize + data.size());
                                count++;
                            }
                        }
                        byte[] header = new byte[headerSize];
                        System.arraycopy(head.toByteArray(), 0, header, 0, head.size());
                        header[0] = (byte) (count >> 8);
                        header[1] = (byte) count;
                        zoomDir.mkdirs();
                        FileOutputStream out = new FileOutputStream(
                                new File(zoomDir, (bx >> xBits) + "_" + (by >> yBits) + ".mgm"));
                        out.write(header);
                        data.writeTo(out);
                        out.close();
                    }
                }
                continue;
            }
            for (int x = 0; x < n; x++) {
                for (int y = 0; y < n; y++) {
                    File file;
                    if (crunch) {
                        // Quadkey: one digit per level from the top, x bit + 2 * y bit.
                        StringBuilder name = new StringBuilder();
                        for (int i = z - 1; i >= 0; i--) {
                            name.append(((x >> i) & 1) + 2 * ((y >> i) & 1));
                        }
                        String ext = keys.get("mapcrunchext");
                        file = new File(dir, name + (ext.startsWith(".") ? ext : "." + ext));
                    } else if (hash > 1) {
                        file = new File(zoomDir, ((x << 8) + y) % hash + "/" + x + "_" + y + ".mgm");
                    } else {
                        file = new File(zoomDir, x + "_" + y + ".mgm");
                    }
                    file.getParentFile().mkdirs();
                    save(file, tile(key, z, x, y));
                }
            }
        }
    }

    private static void save(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }
}
