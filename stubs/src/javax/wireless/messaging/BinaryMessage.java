// Stand-in for the Wireless Messaging API (JSR-120), which MicroEmulator 2.0.4 lacks: the members DaltaLio calls, and binary sending.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
