// Stand-in for the sms: scheme of the Wireless Messaging API (JSR-120), which MicroEmulator 2.0.4 lacks.
// MicroEmulator's Connector maps "sms://..." to this class. "sms://<number>[:port]" is a client
// connection: send() writes each text message to the outbox folder (system property sms.outbox,
// default target/sms/outbox) as a file <time>-<n>.txt whose first line is the address
// "sms://<number>[:port]" and whose rest is the text (UTF-8).
// "sms://:<port>" is a server connection: a watcher thread takes the files put in the inbox
// folder of that port (property sms.inbox, default target/sms/inbox, then /<port>/), in name order,
// in the same format (first line: the sender's address; <name>.txt a text message, <name>.bin a
// binary one whose rest is the payload bytes), whenever a listener is set or receive()
// waits; each file is deleted once taken, queued for receive() and announced to the listener.
// Files must appear whole (written under another name, e.g. *.part, then renamed).
package org.microemu.cldc.sms;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
    private static int sent;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms URL: " + name);
        }
        String host = name.substring(6);
        int colon = host.indexOf(':');
        String port = colon < 0 ? null : host.substring(colon + 1);
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        if (host.length() == 0) {
            if (port == null || !port.matches("\\d+")) {
                throw new IllegalArgumentException("a server connection needs a port: " + name);
            }
            return new Server(port);
        }
        return new Client(name);
    }

    /** Writes a sent text message to the outbox folder. */
    static synchronized void store(TextMessage msg) throws IOException {
        File dir = new File(System.getProperty("sms.outbox", "target/sms/outbox"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no outbox folder " + dir);
        }
        String text = msg.getPayloadText() == null ? "" : msg.getPayloadText();
        String fileName = String.format("%013d-%04d.txt", System.currentTimeMillis(), ++sent);
        File tmp = new File(dir, fileName + ".part");
        Files.write(tmp.toPath(), (msg.getAddress() + "\n" + text).getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(new File(dir, fileName))) {
            throw new IOException("cannot write to the outbox " + dir);
        }
    }

    /** Reads a message file: the address line, then the payload. */
    static Message read(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        int nl = 0;
        while (nl < b.length && b[nl] != '\n') {
            nl++;
        }
        String address = new String(b, 0, nl, StandardCharsets.UTF_8).trim();
        byte[] payload = Arrays.copyOfRange(b, Math.min(nl + 1, b.length), b.length);
        if (f.getName().endsWith(".bin")) {
            Binary m = new Binary(address);
            m.data = payload;
            return m;
        }
        Text m = new Text(address);
        m.text = new String(payload, StandardCharsets.UTF_8);
        return m;
    }

    abstract static class Base implements MessageConnection {
        final String address;
        boolean closed;

        Base(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            if (TEXT_MESSAGE.equals(type)) {
                return new Text(address);
            }
            throw new IllegalArgumentException("message type " + type);
        }

        public void send(Message msg) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            if (msg.getAddress() == null || msg.getAddress().length() <= 6) {
                throw new IllegalArgumentException("message without a destination address");
            }
            store((TextMessage) msg);
        }

        public void close() {
            closed = true;
        }
    }

    /** sms://<number>[:port]: sends only. */
    static final class Client extends Base {
        Client(String address) {
            super(address);
        }

        public Message receive() throws IOException {
            throw new IOException("receive() on the client connection " + address);
        }

        public void setMessageListener(MessageListener l) throws IOException {
            throw new IOException("no messages arrive on the client connection " + address);
        }
    }

    /** sms://:<port>: receives the messages put in the port's inbox folder. */
    static final class Server extends Base implements Runnable {
        private final File inbox;
        private final LinkedList<Message> queue = new LinkedList<Message>();
        private MessageListener listener;
        private int waiting;

        Server(String port) {
            super(null);
            inbox = new File(System.getProperty("sms.inbox", "target/sms/inbox"), port);
            Thread t = new Thread(this, "sms inbox " + port);
            t.setDaemon(true);
            t.start();
        }

        public synchronized void setMessageListener(MessageListener l) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            listener = l;
        }

        public synchronized Message receive() throws IOException {
            while (queue.isEmpty() && !closed) {
                waiting++;
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                } finally {
                    waiting--;
                }
            }
            if (queue.isEmpty()) {
                throw new InterruptedIOException("connection closed");
            }
            return queue.removeFirst();
        }

        public synchronized void close() {
            closed = true;
            listener = null;
            notifyAll();
        }

        public void run() {
            while (true) {
                MessageListener l;
                boolean wanted;
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    wanted = listener != null || waiting > 0;
                }
                File[] files = wanted ? inbox.listFiles((d, n) -> n.endsWith(".txt") || n.endsWith(".bin")) : null;
                if (files != null && files.length > 0) {
                    Arrays.sort(files);
                    try {
                        Message m = read(files[0]);
                        if (!files[0].delete()) {
                            throw new IOException("cannot take " + files[0]);
                        }
                        synchronized (this) {
                            queue.addLast(m);
                            notifyAll();
                            l = listener;
                        }
                        if (l != null) {
                            l.notifyIncomingMessage(this);
                        }
                        continue;
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    static class Text implements TextMessage {
        private final String address;
        String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static class Binary implements BinaryMessage {
        private final String address;
        byte[] data;

        Binary(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public byte[] getPayloadData() {
            return data;
        }
    }
}
