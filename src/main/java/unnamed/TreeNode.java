/*
 * Tree node linked by first child, next sibling and parent. toString indents the data text by
 * three spaces per depth level, so depth 2 gives six spaces.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class TreeNode 
{
	public Object data;
	public int depth;
	public int childCount;
	public Image icon;
	public boolean checked, expanded;
	public TreeNode firstChild, nextSibling, parent;

	public TreeNode(Object data)
	{
		this.data = data;
	}
	
	public void setChecked(boolean value)
	{
		checked = value;
		icon = TreeView.itemIcons[checked ? 2 : 0];
	}
	
 	public String toString()
	{
 		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < depth; i++)
			sb.append("   ");
		
		sb.append(data.toString());
		
		return sb.toString();
	}
}
