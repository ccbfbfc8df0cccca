package unnamed;

import java.util.Hashtable;

/**
 * A presence stanza. Type codes: 1 error, 2 available (no type attribute), 3 unavailable, 4 probe,
 * 5 subscribe, 6 unsubscribe, 7 subscribed, 8 unsubscribed. Show codes: 0 none/online, 1 chat,
 * 2 away, 3 xa, 4 dnd (busy).
 */
public class PresenceStanza extends Response {
    /**
     * The array index is the type code, so the order must not change; codes 0 and 2 have no
     * attribute value.
     */
    private static final String[] TYPES = { null, "error", null, "unavailable", "probe", "subscribe",
            "unsubscribe", "subscribed", "unsubscribed" };

    private static final String[] SHOWS = { null, "chat", "away", "xa", "dnd" };

    public PresenceStanza(Response parent, Hashtable attrs) {
        super("presence", parent, attrs);
    }

    /**
     * An outgoing presence of the given type.
     */
    public PresenceStanza(int type) {
        super("presence");
        setType(type);
    }

    public int getType() {
        // An explicit "available" attribute also gives 2, since TYPES has no such name.
        return "available".equals(getAttribute("type")) ? 2 : typeIndex(TYPES, 2);
    }

    /**
     * Type 2 (available) is written as no type attribute.
     */
    public void setType(int type) {
        setTypeIndex(TYPES, type);
    }

    public int getShow() {
        String show = getChildText("show");

        if (show != null) {
            // Trimmed, so whitespace around the show text still matches.
            show = show.trim();

            // Starts at 1 because code 0 has no name; an unknown show gives 0.
            for (int i = 1; i < SHOWS.length; i++) {
                if (show.equals(SHOWS[i])) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Show 0 (or any unknown code) writes no show element.
     */
    public void setShow(int show) {
        // For example, setShow(2) writes a show child with "away".
        setChildText("show", (show > 0 && show < SHOWS.length) ? SHOWS[show] : null);
    }

    public String getStatus() {
        return getChildText("status");
    }

    public void setStatus(String status) {
        setChildText("status", status);
    }

    public void setPriority(String priority) {
        setChildText("priority", priority);
    }

    /**
     * Returns the resource part of the sender's JID, or null if it has none.
     */
    public String getResource() {
        String from = getFrom();

        if (from == null) {
            return null;
        }

        int idx = from.indexOf('/');
        // "a@b/phone" gives "phone"; a JID ending in '/' gives "", not null.
        return (idx == -1) ? null : from.substring(idx + 1);
    }

    /**
     * Replaces the text of the named child, adding the child if needed; null removes it.
     */
    private void setChildText(String childName, String value) {
        Response child = getChild(childName);

        // null drops the child element rather than leaving it empty.
        if (value == null) {
            if (child != null) {
                children.removeElement(child);
            }
        } else {
            if (child == null) {
                child = addChild(new Response(childName));
            }

            child.setText(value);
        }
    }
}
