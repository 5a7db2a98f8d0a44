/*
 * Fills the browser list and reads files through the vendor FileConnection API. load() shows the
 * file system roots when no path is set, and otherwise the entries of currentPath. readBytes()
 * returns a whole file in an array sized by its reported length.
 */
package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * BaseFileBrowser that lists and reads files through the Motorola FileConnection API.
 */
public class StorageHelperMoto extends BaseFileBrowser
{
    public StorageHelperMoto()
    {
    }

    public void load() throws Exception
    {
        if (currentPath == null) {
            // Roots get a trailing slash so they look like directory entries.
            String[] roots = FileSystemRegistry.listRoots();
            StringUtil.clearList(list);
            for (int i = 0; i < roots.length; i++) {
                if (!roots[i].endsWith("/")) {
                    roots[i] = roots[i] + '/';
                }
                list.append(roots[i], null);
            }
            return;
        }
        FileConnection conn = (FileConnection) Connector.open(
            "file:///" + currentPath, Connector.READ);
        try {
            StringUtil.clearList(list);
            // ../ always comes first so the user can go up a level.
            list.append("../", null);
            String[] paths = conn.list();
            for (int i = 0; i < paths.length; ++i) {
                String path = paths[i];
                int pos = -1;
                // find last /
                for (pos = path.length() - 2;
                     pos >= 0 && path.charAt(pos) != '/';
                     --pos) ;
                // The search starts one before the last character, so a directory's trailing slash
                // is kept and only the last name is shown.
                if (pos >= 0) {
                    path = path.substring(pos + 1);
                }
                String origPath = path;
                boolean isdir = path.endsWith("/");
                // filterMode 3 lists directories only; in that mode, an entry equal to fileFilter,
                // compared without its trailing slash, selects currentPath minus its final
                // character and ends the listing.
                if (filterMode != 3 || isdir) {
                    list.append(path, null);
                    if (isdir) {
                        origPath = path.substring(0, path.length() - 1);
                    }
                }
                if (filterMode == 3 &&
                    origPath.equals(fileFilter))
                {
                    applySelection(currentPath.substring(0,
                        currentPath.length() - 1));
                    return;
                }
            }
        } finally {
            // The connection closes even when listing or selection throws.
            conn.close();
        }
    }

    public byte[] readBytes(String fileName) throws Exception
    {
        Log.logDebug("Loading " + fileName);

        FileConnection conn = null;
        InputStream in = null;
        try {
            conn = (FileConnection) Connector.open(fileName, Connector.READ);
            // The whole file is read into one array of its reported size; if the stream ends
            // early, the remaining bytes stay zero.
            int length = (int) conn.fileSize();
            byte[] data = new byte[length];
            in = conn.openInputStream();
            int offset = 0;
            int read = 0;
            while (offset != length && read != -1) {
                read = in.read(data, offset, length - offset);
                if (read > 0) {
                    offset += read;
                }
            }
            return data;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {}
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ignore) {}
            }
        }
    }
}
