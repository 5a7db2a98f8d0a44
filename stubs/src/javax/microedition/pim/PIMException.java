// Stand-in for the PIM API of JSR-75, which MicroEmulator 2.0.4 lacks: only the members DaltaLio calls.
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
