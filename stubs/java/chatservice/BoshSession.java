// Stand-in chat service (not the product): a session over BOSH (HTTP binding, polling style), stanzas queued until the next request.
package chatservice;

import java.util.ArrayList;
import java.util.List;

public class BoshSession extends Session {
    private final ChatService service;
    private final List<XmlElement> queue = new ArrayList<XmlElement>();
    public volatile long lastSeen = System.currentTimeMillis();
    public long lastRid;

    public BoshSession(ChatService service) {
        this.service = service;
    }

    public String transport() {
        return "bosh";
    }

    public synchronized void deliver(XmlElement stanza) {
        if (!closed) queue.add(stanza);
    }

    /** Takes every queued stanza (the content of the next response body). */
    public synchronized List<XmlElement> drain() {
        List<XmlElement> out = new ArrayList<XmlElement>(queue);
        queue.clear();
        return out;
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        service.sessionEnded(this);
    }
}
