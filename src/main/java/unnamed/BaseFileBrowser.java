/*
 * Lets the user walk directories and pick an entry, filling a text field with its path; file
 * access comes from subclasses through load and readBytes. The call order is init, then configure,
 * then run: init builds the list and its commands, and configure sets the target field, filter,
 * start folder and flags. run calls load, titles the list and shows it. commandAction then either
 * hands a matching entry to applySelection or changes currentPath and queues run again. The fields
 * are shared state between these steps, and displayPending tells run whether this is the first
 * display or a later folder change.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

/**
 * File browsing screen. File access methods are implemented by subclasses.
 */
public abstract class BaseFileBrowser implements CommandListener, Runnable {
	
	public MapApp displayManager;
	
	public List list;
	public TextField textField;
	public String fileFilter;
	public String currentPath;
	public String lastPath;
	public int filterMode;
	public boolean displayPending;
	public boolean done; // True if destination item was returned
	
	public void init(final MapApp displayManager) {
		this.displayManager = displayManager;
		list = new javax.microedition.lcdui.List("", javax.microedition.lcdui.List.IMPLICIT);
		
		if (Settings.customItemSupported) {
			list.setSelectCommand(CommandRegistry.selectItemCommand);
		} else {
			list.addCommand(CommandRegistry.selectItemCommand);
		}
		list.addCommand(CommandRegistry.backCommand);
	}
	
	/**
	 * Splits the filter on '|' and tests each part as a prefix, or as a suffix when fromEnd is
	 * true; e.g. ".png|.jpg" with "a.jpg" and fromEnd true returns true at the second part.
	 */
	public boolean matchesFilter(final String dir, final String filter, boolean fromEnd) {
		final String[] exts = StringUtil.split(filter, '|');
		for (int i = 0; i < exts.length; i++) {
			if ((!fromEnd && dir.startsWith(exts[i])) || (fromEnd && dir.endsWith(exts[i]))) return true;
		}
		return false;
	}
	
	// Subclasses must implement this
	public abstract void load() throws Exception;
	
	/**
	 * Setting displayPending means the next run registers the listener and pushes the list instead
	 * of replacing the current screen.
	 */
	public void configure(final TextField destinationField, final int filterType, final String filter, final String initialDir) {
		textField = destinationField;
		fileFilter = filter;
		currentPath = initialDir;
		filterMode = filterType;
		displayPending = true;
		done = false;
	}
	
	/**
	 * done is read by run right after load, so a load that selects an entry itself stops run from
	 * showing the browser again.
	 */
	public void applySelection(final String s) {
		textField.setString(s);
		displayManager.goBack();
		done = true;
	}
	
	public void run() {
		if (displayPending) {
			// Register command listener only once
			list.setCommandListener(this);
		}
		
		try {
			load();
			// If autoselected, don't reshow browser
			if (done) return;

			// Select first item if present
			if (list.size() > 0) list.setSelectedIndex(0, true);
			// lastPath changes only after a successful load, so the catch below can return to the
			// last folder that loaded.
			lastPath = currentPath;
		} catch (Exception e) {

			Log.logException(e, false, "Error reading filesystem");
			// Go back
			currentPath = lastPath;
		}

		// A null currentPath stands for the root and gives the title "/".
		list.setTitle("/" + ((currentPath == null) ? "" : currentPath));
		// The first display pushes the list so going back returns to the caller; later folder
		// changes replace it in place.
		if (displayPending) {
			displayManager.pushCurrent(list);
		} else {
			displayManager.display.setCurrent(list);
		}
	}

	public void commandAction(final Command c, final Displayable d) {
		if (c == CommandRegistry.backCommand) {
			displayManager.goBack();
		} else if (c == javax.microedition.lcdui.List.SELECT_COMMAND || c == CommandRegistry.selectItemCommand) {
			// Retrieve item that was selected
			final int selection = list.getSelectedIndex();
			String dir = list.getString(selection);
			if (dir == null) return;

			// Strip trailing slash
			String strippedDir = dir;
			// Folder entries end in "/", and only they can be entered; a non-folder that doesn't
			// match the filter does nothing.
			boolean isFolder = dir.endsWith("/");
			if (isFolder) {
				strippedDir = dir.substring(0, dir.length() - 1);
			}
						
			// filterMode 0 needs an exact name, 1 a prefix match and 2 a suffix match, checked on
			// the name without its trailing slash, so a folder can also be chosen.
			if (	(filterMode == 0 && strippedDir.equals(fileFilter)) || 
					(filterMode == 1 && matchesFilter(strippedDir, fileFilter, false)) ||
					(filterMode == 2 && matchesFilter(strippedDir, fileFilter, true) )) {
				applySelection(currentPath + strippedDir);

			} else {
				// Show a subdirectory

				if (isFolder) {
					// Scans back from length-2 to skip the trailing slash; e.g. "a/b/" stops at
					// index 1 and gives "a/", while "a/" finds no slash and sets null (root).
					if (strippedDir.equals("..")) {
						int pos = currentPath.length() - 2;
						while (pos >= 0 && currentPath.charAt(pos) != '/') pos--;
						if (pos < 0) {
							currentPath = null;
						} else {
							// Strip the last directory name from current path
							currentPath = currentPath.substring(0, pos + 1);
						}
					} else {
						if (currentPath == null || currentPath.equals("/")) {
							currentPath = dir;
						} else {
							currentPath = currentPath + dir;
						}
					}
					
					// Strips leading slashes and collapses a trailing "//" to one slash; e.g.
					// "/x//" becomes "x/".
					if (currentPath != null) {
						while (currentPath.startsWith("/")) { currentPath = currentPath.substring(1); }
						while (currentPath.endsWith("//")) { currentPath = currentPath.substring(0, currentPath.length() - 1); }
					}

					// Later runs replace the shown screen and skip re-registering the listener;
					// the browser itself is queued as a Runnable on Settings.tileLoader.
					displayPending = false;
					Settings.tileLoader.enqueue(this);
				}
			}
		}
	}

	public abstract byte[] readBytes(final String s) throws Exception;
}
