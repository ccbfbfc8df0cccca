package unnamed;

import java.util.Hashtable;

/**
 * A message stanza. Type codes: 1 normal (also no type attribute), 2 chat, 3 groupchat, 5 error,
 * 6 headline (the buzz and notice messages, carrying a proprietary x element with id and type).
 * Chat state codes (XEP-0085): -1 none, 11 active, 12 composing, 13 paused, 14 inactive, 15 gone.
 */
public class Message extends Response {
    /**
     * The index is the type code; 4 has no name. With no type attribute, getType reads 1.
     */
    private static final String[] TYPES = { null, "normal", "chat", "groupchat", null, "error",
            "headline" };

    /**
     * The order fixes the codes: code = 11 + index, so "paused" at index 2 is 13.
     */
    private static final String[] CHAT_STATES = { "active", "composing", "paused", "inactive", "gone" };

    private static final String CHAT_STATES_NS = "http://jabber.org/protocol/chatstates";

    private static final String ADDRESS_NS = "http://jabber.org/protocol/address";

    public Message(Response parent, Hashtable attrs) {
        super("message", parent, attrs);
    }

    /**
     * An outgoing message; a null or empty body writes no body element (a bare chat state). The
     * body is plain text: it is escaped when the stanza is serialised.
     */
    public Message(String to, String body) {
        super("message");
        setTo(to);
        setBody(body);
    }

    /**
     * An outgoing message to several recipients, sent once to the server domain with the
     * recipients in an extended addressing block (XEP-0033).
     */
    public Message(String[] to, String body, String domain) {
        super("message");
        // Addressed to the domain only; the real recipients go in the addresses block.
        setTo(domain);

        Response addresses = new Response("addresses");
        addresses.setAttribute("xmlns", ADDRESS_NS);

        // to must not be null; an empty array writes an empty addresses block.
        for (int i = 0; i < to.length; i++) {
            Response address = new Response("address");
            address.setAttribute("type", "to");
            address.setAttribute("jid", to[i]);
            addresses.addChild(address);
        }

        addChild(addresses);
        setBody(body);
    }

    private void setBody(String body) {
        // A null or empty body adds no body element.
        if (body != null && body.length() > 0) {
            Response b = new Response("body");
            b.setText(body);
            addChild(b);
        }
    }

    public int getType() {
        return typeIndex(TYPES, 1);
    }

    public void setType(int type) {
        setTypeIndex(TYPES, type);
    }

    public String getBody() {
        return getChildText("body");
    }

    /**
     * Returns the chat state code of the first chat state child, or -1 if there is none.
     */
    public int getChatState() {
        for (int i = 0; i < children.size(); i++) {
            Response child = (Response) children.elementAt(i);

            // Both namespace and name must match; a child in the namespace with an unknown name is
            // skipped, and the first match wins.
            if (CHAT_STATES_NS.equals(child.getAttribute("xmlns"))) {
                for (int j = 0; j < CHAT_STATES.length; j++) {
                    if (child.getName().equals(CHAT_STATES[j])) {
                        return 11 + j;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Adds the chat state element for the code (11..15); other codes add nothing.
     */
    public void setChatState(int state) {
        // Each call adds another element, so calling it twice writes two chat states.
        if (state >= 11 && state < 11 + CHAT_STATES.length) {
            Response child = new Response(CHAT_STATES[state - 11]);
            child.setAttribute("xmlns", CHAT_STATES_NS);
            addChild(child);
        }
    }

    /**
     * Returns the delivery delay stamp (XEP-0203 delay or the older XEP-0091 x), or null.
     */
    public String getDelayStamp() {
        // The newer delay element is tried first; the older x form only when it is absent.
        Response delay = getChild("delay", "urn:xmpp:delay");

        if (delay == null) {
            delay = getChild("x", "jabber:x:delay");
        }

        return (delay == null) ? null : delay.getAttribute("stamp");
    }

    /**
     * The id attribute of the proprietary x element, or null.
     */
    public String getXId() {
        Response x = getExtension();
        return (x == null) ? null : x.getAttribute("id");
    }

    /**
     * The type attribute of the proprietary x element, or null.
     */
    public String getXType() {
        Response x = getExtension();
        return (x == null) ? null : x.getAttribute("type");
    }

    /**
     * The first x child that is not the delay stamp.
     */
    private Response getExtension() {
        for (int i = 0; i < children.size(); i++) {
            Response child = (Response) children.elementAt(i);

            // The delay x is skipped so that an old-style stamp is never taken as the extension.
            if (child.getName().equals("x") && !"jabber:x:delay".equals(child.getAttribute("xmlns"))) {
                return child;
            }
        }

        return null;
    }
}
