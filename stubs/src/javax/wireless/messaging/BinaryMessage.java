// Stand-in for the Wireless Messaging API (JSR-120), which MicroEmulator 2.0.4 lacks: only the members DaltaLio calls.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();
}
