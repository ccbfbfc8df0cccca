// Stand-in chat service (not the product): one client session, over the socket stream or over BOSH.
package chatservice;

import java.util.ArrayList;
import java.util.List;

public abstract class Session {
    private static int counter = 0;

    public final String id;
    /** Set once the session has logged in. */
    public Account account;
    public String resource;
    /** True after the first available presence (the user is then "online" to contacts). */
    public boolean available;
    /** The last available presence the user sent (broadcast to contacts and rooms). */
    public XmlElement presence;
    public boolean closed;
    /** Stanzas received on this session, in order (for tests). */
    public final List<XmlElement> received = new ArrayList<XmlElement>();

    protected Session() {
        synchronized (Session.class) {
            id = "s" + (++counter) + Long.toHexString(System.nanoTime() & 0xffffff);
        }
    }

    public String fullJid() {
        return account == null ? null : account.bareJid() + "/" + resource;
    }

    /** Writes (or queues) one stanza to the client. */
    public abstract void deliver(XmlElement stanza);

    /** Ends the transport; the service is told through {@link ChatService#sessionEnded}. */
    public abstract void close();

    public abstract String transport();
}
