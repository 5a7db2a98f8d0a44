/*
 * Lists entries for a file browser through the file connection API. With no current path it shows
 * the file-system roots, each ending in '/'. Otherwise it shows "../" followed by the entries of
 * the current folder, with names cut to their last path segment. In filter mode 3 only folders are
 * listed, and an entry equal to fileFilter selects the current folder and ends the listing.
 * readBytes loads a whole file into memory.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileBrowser extends BaseFileBrowser
{
   public void load() throws Exception
   {
      if (currentPath == null)
      {
         Enumeration fi = FileSystemRegistry.listRoots();
         StringUtil.clearList(list);
         while (fi.hasMoreElements())
         {
            String root = (String) fi.nextElement();
            if (!root.endsWith("/")) root = root + '/';
            list.append(root, null);
         }
         return;
      }

      // currentPath is treated as ending with '/', since the selection below drops its last
      // character to name the folder.
      FileConnection fc = (FileConnection) Connector.open("file:///" + currentPath, Connector.READ);
      String fent;
      int i;

      try
      {
         StringUtil.clearList(list);
         list.append("../", null);

         for (Enumeration e = fc.list(); e.hasMoreElements();)
         {
            fent = (String) e.nextElement();
            // Scans back from the second-to-last character so a folder's trailing '/' is kept in
            // its name. "a/b/" becomes "b/", and "x.txt" has no '/', leaves i at -1 and stays
            // unchanged.
            for (i = fent.length() - 2; i >= 0 && fent.charAt(i) != '/'; i--)
               ;
            if (i >= 0) fent = fent.substring(i + 1);
            String name = fent;
            boolean isFolder = fent.endsWith("/");

            // Outside mode 3 every entry is listed; in mode 3 only folders are.
            if (filterMode != 3 || isFolder)
            {
               list.append(fent, null);
               if (isFolder) name = fent.substring(0, fent.length() - 1);
            }

            // In mode 3 a match on fileFilter selects the current folder (trailing slash dropped)
            // and stops the listing there; the connection is closed either way.
            if (filterMode == 3 && name.equals(this.fileFilter))
            {
               this.applySelection(currentPath.substring(0, currentPath.length() - 1));
               return;
            }
         }
      }
      finally
      {
         fc.close();
      }
   }

   public byte[] readBytes(String fileName) throws Exception
   {
      Log.logDebug("Loading " + fileName);
      FileConnection fc = null;
      InputStream in = null;

      try
      {
         fc = (FileConnection) Connector.open(fileName, Connector.READ);
         // The array is sized from fileSize. The loop fills it until that size is reached or the
         // stream ends, and a read of 0 repeats.
         int size = (int) fc.fileSize();

         byte[] data = new byte[size];
         in = fc.openInputStream();
         int offset = 0, copied = 0;
         while (offset != size && copied != -1)
         {
            copied = in.read(data, offset, size - offset);
            if (copied > 0) offset += copied;
         }
         return data;
      } finally
      {
         if (in != null) try
         {
            in.close();
         } catch (IOException e)
         {
         }
         if (fc != null) try
         {
            fc.close();
         } catch (IOException e)
         {
         }
      }
   }
}
