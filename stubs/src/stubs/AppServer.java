// Stand-in for the application server http://www.app-server.example: the language list and the
// .lng files of the project's resources (src/main/resources/res/i18n/, read from the working
// directory) plus one marked copy of English that it makes itself, the update check, the map
// versions file, the three network-test files and the problem reports.
//
// System properties, read at each request: daltalio.latest = the newest version update.php
// announces (default: the project's version), daltalio.reports = the folder that keeps each
// received report (default target/reports), daltalio.mapversion = the number of the map versions
// mv.txt gives (default 63, one above the app's built-in 62).
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class AppServer {
    static final String HOST = "www.app-server.example";
    /** The project's version (pom.xml), as the JAD's MIDlet-Version gives it. */
    public static final String VERSION = "1.0.0";
    /** The language this stand-in makes from English, each text marked with MARK. */
    public static final String MARKED = "xx_xx";
    public static final String MARK = "\u00ab" + MARKED + "\u00bb ";
    static final File I18N = new File("src/main/resources/res/i18n");
    private static int reports;

    public static void register(WebServer web) {
        String lang = HOST + "/lang/" + VERSION + "/";
        web.register(lang + "languages.txt", (url, q, body) -> languages());
        for (String code : codes()) {
            web.register(lang + code + ".lng", (url, q, body) -> read(code + ".lng"));
        }
        web.register(lang + MARKED + ".lng", (url, q, body) -> marked());
        web.register(HOST + "/update.php", (url, q, body) -> update(q.get("branch")));
        web.register(HOST + "/mv.txt", (url, q, body) -> mapVersions());
        // The sizes MapApp.showDownloadResult checks.
        web.register(HOST + "/testnet.txt", (url, q, body) -> bytes(20, 1));
        web.register(HOST + "/testnet.png", (url, q, body) -> bytes(4114, 2));
        web.register(HOST + "/testnet.jpg", (url, q, body) -> bytes(9458, 3));
        web.register(HOST + "/report.php", (url, q, body) -> report(body));
    }

    static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(I18N, name).toPath());
    }

    /** The codes of languages.txt (first line the count, then "code name" lines). */
    static String[] codes() {
        try {
            String[] lines = new String(read("languages.txt"), StandardCharsets.UTF_8).trim().split("\n");
            String[] codes = new String[Integer.parseInt(lines[0].trim())];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = lines[i + 1].trim().split(" ")[0];
            }
            return codes;
        } catch (IOException e) {
            return new String[0];
        }
    }

    /** The resource list with the marked language added. */
    static byte[] languages() throws IOException {
        String[] lines = new String(read("languages.txt"), StandardCharsets.UTF_8).trim().split("\n");
        StringBuilder list = new StringBuilder().append(Integer.parseInt(lines[0].trim()) + 1).append('\n');
        for (int i = 1; i < lines.length; i++) {
            list.append(lines[i].trim()).append('\n');
        }
        list.append(MARKED).append(" Marked English\n");
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** en_us.lng with MARK before every non-empty text. */
    static byte[] marked() throws IOException {
        StringBuilder lng = new StringBuilder();
        for (String line : new String(read("en_us.lng"), StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0 && line.substring(eq + 1).trim().length() > 0) {
                line = line.substring(0, eq + 1) + ' ' + MARK + line.substring(eq + 1).trim();
            }
            lng.append(line).append('\n');
        }
        return lng.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * "<newest version> <year> <month> <day> <where to download>", released today; the download
     * is the .jad the app opens for the branch.
     */
    static byte[] update(String branch) {
        String latest = System.getProperty("daltalio.latest", VERSION);
        LocalDate day = LocalDate.now();
        String jad = "daltalio_main".equals(branch) || branch == null ? "daltalio" : branch;
        return (latest + ' ' + day.getYear() + ' ' + day.getMonthValue() + ' ' + day.getDayOfMonth()
                + " http://wap.mapviewer.example/" + jad + ".jad").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * "N|v0|v1|..." with one version per map type of res/maps.txt (field 3 = type id, field 2 =
     * key), each "<key>.<N>".
     */
    static byte[] mapVersions() throws IOException {
        String number = System.getProperty("daltalio.mapversion", "63");
        Map<Integer, String> types = new TreeMap<Integer, String>();
        for (String[] f : WebServer.lines(new File(I18N.getParentFile(), "maps.txt").toPath(), "\\|")) {
            if (f.length >= 4) {
                types.put(Integer.parseInt(f[3].trim()), f[2]);
            }
        }
        StringBuilder line = new StringBuilder(number);
        for (String key : types.values()) {
            line.append('|').append(key).append('.').append(number);
        }
        return line.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** n bytes: for the text file printable letters, otherwise any bytes. */
    static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        if (seed == 1) {
            for (int i = 0; i < n; i++) {
                b[i] = (byte) ('a' + (b[i] & 15));
            }
        }
        return b;
    }

    /**
     * Keeps a multipart/form-data body as a folder with one file per part, named after the part.
     * The reply names that folder.
     */
    static synchronized byte[] report(byte[] body) throws IOException {
        File dir = new File(System.getProperty("daltalio.reports", "target/reports"),
                "report-" + System.currentTimeMillis() + "-" + ++reports);
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = text.substring(0, text.indexOf("\r\n"));
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String partName = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Files.write(new File(dir, partName).toPath(), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return ("stored " + dir.getName()).getBytes(StandardCharsets.UTF_8);
    }
}
