// Stand-in for the PIM API of JSR-75, which MicroEmulator 2.0.4 lacks: only the members DaltaLio calls.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    void close() throws PIMException;
}
