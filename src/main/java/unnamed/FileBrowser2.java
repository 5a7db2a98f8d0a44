package unnamed;

import com.motorola.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public class FileBrowser2 extends BaseFileBrowser
{
	public void load() throws Exception
	{
		if (currentPath == null)
		{
			// A root that throws while being probed is skipped, so the list holds only the roots
			// that answered as existing directories.
			String[] drives = {"a/","b/","c/","e/"};
			StringUtil.clearList(list);
			for (int i = 0; i < drives.length; i++)
			{
				try
				{
					if (isDirectory(drives[i]))
						list.append(drives[i], null);
				}
				catch (Exception ignored) { }
			}
		}
		else
		{
			FileConnection file = (FileConnection)Connector.open("file:///" + currentPath, Connector.READ);
			
			try
			{
				StringUtil.clearList(list);
				// The parent entry is always appended first, ahead of the directory's own entries.
				list.append("../", null);
				Enumeration l = file.list("*", true);
			
				while (l.hasMoreElements())
				{
					String name = (String)l.nextElement();
					// Starting at length-2 skips a directory's trailing '/': for "a/docs/" the
					// scan stops at index 1 and the name becomes "docs/"; a name with no '/' is
					// kept whole.
					int i = name.length() - 2;
					while (i >= 0 && name.charAt(i) != '/')
					{
						i--;
					}
					if (i >= 0)
						name = name.substring(i + 1);
					String namePlain = name;
					boolean isDirectory = name.endsWith("/");
					// In filter mode 3 only directories are listed.
					if (!(filterMode == 3 && !isDirectory))
					{
						list.append(name, null);
						if (isDirectory)
							namePlain = name.substring(0, name.length()-1);
					}
					// With filter mode 3, a match selects the current path minus its trailing '/'
					// and returns early; the connection is closed either way.
					if (filterMode == 3
							&& namePlain.equals(fileFilter))
					{
						applySelection(currentPath.substring(
								0, currentPath.length()-1));
						return;
					}
				}
			}
			finally
			{
				file.close();
			}
		}
	}
	
	private boolean isDirectory(String path) throws Exception
	{
		FileConnection fc = (FileConnection)Connector.open("file:///" + path, Connector.READ);
		boolean isDr = (fc.exists() && fc.isDirectory());
		fc.close();
		return isDr;
	}
	
	public byte[] readBytes(String filename) throws Exception
	{
		Log.logDebug("Loading " + filename);
		FileConnection conn = null;
		InputStream input = null;
		try
		{
			conn = (FileConnection)Connector.open(filename, Connector.READ);
			// The array is sized from the reported file size; if the stream ends early, the
			// remaining bytes stay zero.
			int length = (int)conn.fileSize();
			byte[] data = new byte[length];
			input = ((InputConnection)conn).openInputStream();
			int offset = 0;
			int got = 0;
			while (offset != length && got != -1)
			{
				got = input.read(data, offset, length - offset);
				if (got > 0)
					offset += got;
			}
			return data;
		}
		finally
		{
			if (input != null)
				try { input.close(); } catch (IOException shouldntHappen) { }
			if (conn != null)
				try { conn.close(); } catch (IOException shouldntHappen) { }
		}
	}
}
