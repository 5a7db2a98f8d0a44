package unnamed;

/**
 * One named setting holding a type code, a value and an extra string.
 */
public class Setting
{
	public String name;
	public int type;
	public String value;
	public String extra;
}
