package unnamed;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Shows a tree as a flat list: the selected node's ancestors, its siblings, and, when expanded,
 * its children. Traversal stack and visible-node table are static, so all instances share them.
 */
public class TreeView
{
	public TreeNode root;
	public boolean checkable;
	
	// Icons
	public static Image[][] icons;
	public static Image folderClosedIcon;
	public static Image folderOpenIcon;
	public static Image[] itemIcons;
	
	public static void loadIcons() throws IOException
	{
		Image treeIconImage1 = Image.createImage("/res/images/tree-icons-1.png");
		Image treeIconImage2 = Image.createImage("/res/images/tree-icons-2.png");
		Image treeIconImage3 = Image.createImage("/res/images/tree-icons-3.png");
		// Tiles are 16 pixels wide: tile 0 of the first sheet is the closed folder, tile 1 the
		// open folder, tiles 2 to 4 the item icons.
		folderClosedIcon = StringUtil.extractTile(treeIconImage1, 16, 0, 0, 16);
		folderOpenIcon = StringUtil.extractTile(treeIconImage1, 16, 1, 0, 16);
		itemIcons = new Image[3];
		for (int iconNo = 0; iconNo < 3; iconNo++)
			itemIcons[iconNo] = StringUtil.extractTile(treeIconImage1, 16, iconNo + 2, 0, 16);
		// Two sets of six tiles, one per sheet, indexed [sheet][tile].
		icons = new Image[2][6];
		for (int tileNo = 0; tileNo < 6; tileNo++)
			icons[0][tileNo] = StringUtil.extractTile(treeIconImage2, 16, tileNo, 0, 16);
		for (int tileNo = 0; tileNo < 6; tileNo++)
			icons[1][tileNo] = StringUtil.extractTile(treeIconImage3, 16, tileNo, 0, 16);
	}
	
	// Current selection
	public TreeNode selectedNode;
	
	// The list view
	public List list;
	
	// Tree traversal stacks
	public static final Stack pathStack = new Stack();
	
	// The nodes corresponding to the visible items
	public static TreeNode[] visibleNodes;
	
	public TreeView(boolean checkable)
	{
		this.checkable = checkable;
	}
	
	// Factory method for creating nodes from strings
	public TreeNode createNode(String text) throws Exception
	{
		return new TreeNode(text);
	}

	// Rebuild the list view around the current selection and show it
	public void refresh()
	{
		// Rebuild for the current selection, if any
		selectNode(null);

		// Rebuild the list view; an empty tree has no selection and no rows
		if (selectedNode != null)
			rebuild();
		
		// Show the list
		BaseScreen.midlet.pushCurrent(list);
	}
	
	// Rebuild the list view based on the currently selected node
	public void rebuild()
	{
		// Travel up the ancestor chain of the selected node and store all
		// ancestors in the path stack
		TreeNode currentNode = selectedNode.parent;
		// The stack is shared and static, so leftovers from earlier traversals are dropped first.
		pathStack.removeAllElements();
		while (currentNode != null)
		{
			// Pushed from nearest parent upward, so popping yields the topmost ancestor first.
			pathStack.push(currentNode);
			currentNode = currentNode.parent;
		}
		
		// Clear the list view
		StringUtil.clearList(list);
		
		// Create the array of visible nodes
		Vector visibleNodeVector = new Vector();
		
		// Append all ancestors, starting from the topmost one
		while (true)
		{
			// The loop ends only when pop throws on the empty stack.
			try
			{
				currentNode = (TreeNode)pathStack.pop();
			}
			catch (EmptyStackException e)
			{
				break;
			}
			appendNode(currentNode);
			visibleNodeVector.addElement(currentNode);
		}
		
		// Append all siblings of the selected node to the list
		int selectedIndex = selectedNode.depth, insertedIndex = 0;
		// A node without a parent is taken to be the first of the top-level siblings, so the walk
		// starts at root.
		currentNode = selectedNode.parent == null ? root : selectedNode.parent.firstChild;
		while (currentNode != null)
		{
			// Capture the currently selected node
			boolean isSelectedNode = (currentNode == selectedNode);
			// Only the selected node may stay expanded; every sibling is collapsed as it is
			// listed.
			if (!isSelectedNode)
				currentNode.expanded = false;
				
			// Append the node to the list view
			appendNode(currentNode);
			
			// Add to the visible nodes list
			visibleNodeVector.addElement(currentNode);
			
			// If it was the currently selected node, and it is expanded,
			// append its children
			if (isSelectedNode)
			{
				// Stops the index from advancing, so selectedIndex ends as depth (one row per
				// ancestor) plus the position among siblings. Example: depth 2, third sibling
				// gives row 4.
				insertedIndex = 1;
				if (currentNode.expanded)
				{
					TreeNode child = currentNode.firstChild;
					while (child != null)
					{
						appendNode(child);
						visibleNodeVector.addElement(child);
						child = child.nextSibling;
					}
				}
			}
			
			// Advance to the next sibling
			if (insertedIndex == 0)
				selectedIndex++;
			currentNode = currentNode.nextSibling;
		}
		
		// Select the proper node in the list view
		list.setSelectedIndex(selectedIndex, true);
		
		// Store the visible nodes
		visibleNodes = new TreeNode[visibleNodeVector.size()];
		// The order of visibleNodes must match the list rows, since activateSelected maps a list
		// index straight into it.
		visibleNodeVector.copyInto(visibleNodes);
	}
	
	private void appendNode(TreeNode node)
	{
		String key = node.toString();
		// Nodes with children always show a folder icon, open or closed by expanded state; leaves
		// use their own icon.
		Image icon = node.firstChild != null ? (node.expanded ? folderOpenIcon : folderClosedIcon) : node.icon;
		list.append(key, icon);
	}
	
	// Activate the currently selected node (expand/collapse)
	public void activateSelected()
 	{
		// Locate the selected node
		int selectedIndex = list.getSelectedIndex();
		// A negative index means nothing is selected.
		if (selectedIndex < 0)
			return;
		TreeNode node = visibleNodes[selectedIndex];

		// If we have checkboxes, and the node has no children, toggle its check state 
		if (checkable && node.firstChild == null)
		{
			node.setChecked(!node.checked);
			
			// Update the list view by replacing the item
			list.delete(selectedIndex);
			// The row is replaced with a fresh label and icon, and the list is not rebuilt, so the
			// expanded state stays as it is.
			list.insert(selectedIndex, node.toString(), node.icon);
			list.setSelectedIndex(selectedIndex, true);
		}
		else if (node.firstChild != null)
		{
			// Toggle its "expanded" state
			node.expanded = !node.expanded;
	
			// Update the list view to represent the new state
			selectedNode = node;
			rebuild();
		}
	}

	// Select the node identified by data, expanding all its ancestors
	public void selectNode(Object data)
	{
		// A null argument keeps the current selection and only rebuilds; with no selection there
		// is nothing to do.
		if (data == null)
		{
			// Nothing to rebuild without a selection
			if (selectedNode == null)
				return;
		}
		else
		{
			// Reset the traversal stack
			pathStack.removeAllElements();

			// Traverse all nodes to select the proper one
			for (TreeNode node = root; true; )
			{
				// Depth-first search in pre-order. Every node must have non-null data, or equals
				// throws.
				if (node.data.equals(data))
				{
					// Match - select this node, rebuilding the list
					selectedNode = node;
					rebuild();
					return;
				}
				else if (node.firstChild != null)
				{
					pathStack.push(node);
					node = node.firstChild;
				}
				else if (node.nextSibling != null)
					node = node.nextSibling;
				else
				{
					// Climb up until an ancestor with a next sibling is found
					node = null;
					while (node == null)
					{
						// No match
						if (pathStack.empty())
							return;
						try
						{
							// Pops to an ancestor and moves to its next sibling; ancestors with no
							// further sibling lead to another pop.
							node = ((TreeNode)pathStack.pop()).nextSibling;
						}
						catch (EmptyStackException e)
						{
							node = null;
						}
					}
				}
			}
		}

		// Update the list view
		rebuild();
	}

	/**
	 * Builds the tree from tokens split on the separator. "+" opens the children of the last node,
	 * "-" closes them, and anything else is a node label. Example: "a,+,b,c,-,d" makes a with
	 * children b and c, then d as a sibling of a.
	 */
	public void parseDescription(String description, char separator)
	{
		pathStack.removeAllElements();
		TreeNode treeNode = null, lastTreeNode = null;
		int depth = 0;
		root = null;
		String[] tokens = StringUtil.split(description, separator);
		for (int tokenNo = 0; tokenNo < tokens.length; tokenNo++)
		{
			// Trim token
			tokens[tokenNo] = tokens[tokenNo].trim();
			
			// Skip empty tokens
			if (tokens[tokenNo].length() == 0)
				continue;

			if (tokens[tokenNo].equals("+"))
			{
				// The node before "+" becomes the parent. A leading "+" pushes null, and the next
				// node then fails on peek.
				pathStack.push(lastTreeNode);
				lastTreeNode = null;
				depth++;
			}
			else if (tokens[tokenNo].equals("-"))
			{
				// An unmatched "-" makes pop throw EmptyStackException.
				lastTreeNode = (TreeNode)pathStack.pop();
				depth--;
			}
			else
			{
				try
				{
					treeNode = createNode(tokens[tokenNo]);
				}
				catch (Exception e)
				{
					// Failed tokens are skipped, so the following node links to the previous valid
					// one.
					Log.logDebug("Ignoring invalid token in tree description: " + tokens[tokenNo]);
					continue;
				}

				treeNode.depth = depth;

				// Hook it up to its parent and preceding sibling
				if (lastTreeNode == null)
				{
					// Only the first top-level node becomes root; later top-level nodes are linked
					// from it as siblings.
					if (pathStack.isEmpty())
						root = treeNode;
					else
					{
						TreeNode parentTreeNode = (TreeNode)pathStack.peek();
						parentTreeNode.firstChild = treeNode;
						treeNode.parent = parentTreeNode;
						parentTreeNode.childCount++;
					}
				}
				else
				{
					lastTreeNode.nextSibling = treeNode;
					treeNode.parent = lastTreeNode.parent;
					if (treeNode.parent != null)
						treeNode.parent.childCount++;
				}
				lastTreeNode = treeNode;
			}
		}

		// Select the root
		selectedNode = root;
	}
}
