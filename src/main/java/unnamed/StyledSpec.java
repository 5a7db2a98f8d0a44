package unnamed;

/**
 * Parsed from a '|'-separated line: data, style index, label, count, and an optional "y" checked
 * flag.
 */
public class StyledSpec extends TreeNode
{
	private int styleIndex;
	
	public String label;
	public int count;
	public boolean enabledByDefault;

	public StyledSpec(String ln) throws Exception {
		super("");
		String[] data = StringUtil.split(ln, '|');
		if (data.length >= 1)
			this.data = data[0];
		
		if (data.length >= 2)
		{
			try
			{
				// A non-numeric style index becomes -1, which turns off icon selection in
				// setChecked.
				styleIndex = Integer.parseInt(data[1]);
			}
			catch (Exception ex)
			{
				styleIndex = -1;
			}
		}
		
		if (data.length >= 4)
		{
			label = data[2];
			// With four or more fields a non-numeric count throws out of the constructor.
			count = Integer.parseInt(data[3]);
			enabledByDefault = data.length > 4 ? data[4].equals("y") : false;
			setChecked(enabledByDefault);
		}
	}

	public void setChecked(boolean value)
	{
		super.setChecked(value);
		// Choose the icon row by checked state (1 when checked) and the column by style.
		if (styleIndex >= 0)
			icon = TreeView.icons[value ? 1 : 0][styleIndex];
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof StyledSpec))
			return false;
		StyledSpec other = (StyledSpec) obj;
		return data.equals(other.data);
	}
}
