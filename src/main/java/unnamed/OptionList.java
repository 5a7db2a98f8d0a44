package unnamed;

public class OptionList
{
    public int type;
    public int count;
    public String[] items;
    public int selection;
    /** Differs for every list built, so MapOverlay measures each new list once. */
    public int version;
    private static int built;

    public OptionList(int type, String[] items)
    {
        this.type = type;
        this.items = items;
        this.count = items.length;
        // count copies items.length once; selection starts at 1, not 0.
        selection = 1;
        version = ++built;
    }
}
