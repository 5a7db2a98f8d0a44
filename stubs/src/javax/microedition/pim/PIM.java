// Stand-in for the PIM API of JSR-75, which MicroEmulator 2.0.4 lacks: only the members DaltaLio calls.
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM INSTANCE = new VCardPIM();

    public static PIM getInstance() {
        return INSTANCE;
    }

    public abstract PIMList openPIMList(int listType, int mode) throws PIMException;
}
