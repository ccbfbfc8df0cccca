package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Direct XMPP connection over a socket to port 5222. The constructor opens the socket and sends the
 * stream header; {@link #start()} runs a reader thread that parses the open-ended stream and hands
 * each complete top-level element to the ResultHandler.
 */
public class PacketConnection implements Transport, Runnable {
    private static final String STREAM = "stream:stream";

    private SocketConnection socket;
    private InputStream in;
    private OutputStream out;
    private ResultHandler handler;

    /** Element being read; its parent chain leads to the top-level element. */
    private Response current;

    /** Bytes read since the last report to the handler. */
    private int received;

    /** Set by close(); the end of the reader thread is then reported only once established. */
    private boolean closed;

    /**
     * Set once the first top-level element (the stream features) has arrived; a stream that ends
     * before then is reported as a failed connection, not as a lost one.
     */
    private boolean established;

    /**
     * Opens socket://host:5222 and the XML stream to the domain.
     */
    public PacketConnection(String host, String domain, ResultHandler handler) throws IOException {
        this.handler = handler;
        // The port is always 5222. host is where the socket goes; domain is the name in the stream
        // header.
        socket = (SocketConnection) Connector.open("socket://" + host + ":5222");

        try {
            out = socket.openOutputStream();
            in = socket.openInputStream();
            // The domain is escaped because it is placed in an attribute.
            write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<stream:stream to=\"" + Response.escape(domain) + "\""
                    + " xmlns=\"jabber:client\""
                    + " xmlns:stream=\"http://etherx.jabber.org/streams\""
                    + " version=\"1.0\">");
        } catch (IOException e) {
            // Marked closed before closing so nothing later reports this connection. The caller
            // gets the exception, and no reader thread exists yet.
            closed = true;
            closeQuietly();
            throw e;
        }
    }

    /**
     * Starts the reader thread; called once the owner holds this connection, so nothing it reads
     * can arrive before then.
     */
    public void start() {
        // Each call starts another reader thread on the same stream, so it is called once.
        new Thread(this).start();
    }

    /**
     * Reader thread: parses until the stream ends, then reports the lost connection (when it was
     * closed here, only once established).
     */
    public void run() {
        Exception failure = null;

        try {
            // Counts the bytes that reach the parser, so each top-level element can report the
            // bytes received since the one before.
            InputStream counting = new InputStream() {
                public int read() throws IOException {
                    int b = in.read();

                    if (b != -1) {
                        received++;
                    }

                    return b;
                }

                public int read(byte[] buf, int off, int len) throws IOException {
                    int n = in.read(buf, off, len);

                    if (n > 0) {
                        received += n;
                    }

                    return n;
                }
            };

            // Blocks until the stream ends or reading fails; a failure is kept for the report.
            new XmlParser(this).parse(new InputStreamReader(counting, "UTF-8"));
        } catch (Exception e) {
            failure = e;
        }

        // Not closed here, so the peer or an error ended the stream. The flag is set before
        // closing so the other report paths (keep-alive, stream end) stay silent.
        if (!closed) {
            closed = true;
            closeQuietly();
            reportEnd(failure);
        } else if (established) {
            // Closed here: still reported, as the owner's shutdown (exit) and account switch
            // (reconnect) wait for the end; ChatManager ignores it while a new connection starts.
            reportEnd(failure);
        }
    }

    private void reportEnd(Exception e) {
        if (handler == null) {
            return;
        }

        // A stream lost before its first complete element counts as a failed connect, not a
        // dropped one.
        if (established) {
            handler.onError(e);
        } else {
            handler.onFailure(e);
        }
    }

    public void send(Response stanza) throws IOException {
        write(stanza.toString());
    }

    /**
     * Writes the text as UTF-8 and reports the number of bytes sent.
     */
    public synchronized void write(String s) throws IOException {
        // closeQuietly sets socket to null, so any write after closing fails here.
        if (socket == null) {
            throw new IOException("closed");
        }

        // The reported count is in UTF-8 bytes, so a two-byte character counts as 2.
        byte[] bytes = s.getBytes("UTF-8");
        out.write(bytes);
        out.flush();

        if (handler != null) {
            handler.onBytesSent(bytes.length);
        }
    }

    /**
     * Writes a single space, which keeps the socket open; a failure is reported as a lost
     * connection.
     */
    public void sendKeepAlive() {
        try {
            write(" ");
        } catch (IOException e) {
            // Reported only if nothing has closed the connection before.
            if (!closed) {
                closed = true;
                closeQuietly();
                reportEnd(e);
            }
        }
    }

    /**
     * Ends the stream and closes the socket; the reader thread then stops without a report.
     */
    public void close() {
        if (closed) {
            return;
        }

        // Set before the end tag is written, so the reader thread, ending afterwards, takes the
        // closed path in run.
        closed = true;

        try {
            // A failed end tag does not stop the socket from being closed.
            write("</stream:stream>");
        } catch (IOException e) {
        }

        closeQuietly();
    }

    private synchronized void closeQuietly() {
        try {
            if (in != null) in.close();
        } catch (IOException e) {
        }

        try {
            if (out != null) out.close();
        } catch (IOException e) {
        }

        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
        }

        socket = null;
    }

    /**
     * The stream header goes to the handler as the stream attributes; every other element opens a
     * new node under the current one.
     */
    public void onElement(String name, Hashtable attrs) {
        // The stream header is not a node; its end is handled in onElementEnd.
        if (name.equals(STREAM)) {
            if (handler != null) {
                handler.onResult(attrs);
            }

            return;
        }

        // The element name alone picks the class, at any depth.
        if (name.equals("message")) {
            current = new Message(current, attrs);
        } else if (name.equals("iq")) {
            current = new IqStanza(current, attrs);
        } else if (name.equals("presence")) {
            current = new PresenceStanza(current, attrs);
        } else {
            current = new Response(name, current, attrs);
        }
    }

    public void onCharacterData(String text) {
        if (current != null) {
            current.appendText(text);
        }
    }

    /**
     * A closed top-level element goes to the handler, a nested one becomes a child of its parent.
     * The end of the stream closes the connection.
     */
    public void onElementEnd(String name) {
        if (name.equals(STREAM)) {
            if (!closed) {
                closed = true;
                closeQuietly();
                reportEnd(null);
            }

            return;
        }

        // An end tag with no open node is ignored.
        if (current == null) {
            return;
        }

        Response parent = current.getParent();

        if (parent == null) {
            // The first completed top-level element marks the stream established.
            established = true;

            if (handler != null) {
                // The count covers everything read since the previous top-level element and is
                // reset before the next one.
                handler.onBytesReceived(received);
                received = 0;
                handler.onPacket(current);
            }
        } else {
            parent.addChild(current);
        }

        // Back to the parent; after a top-level element this is null again.
        current = parent;
    }
}
