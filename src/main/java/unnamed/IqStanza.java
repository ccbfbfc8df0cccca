package unnamed;

import java.util.Hashtable;

/**
 * An iq stanza. Type codes: 1 get, 2 set, 3 result, 4 error (0 for anything else).
 */
public class IqStanza extends Response {
    /**
     * The index is the type code; index 0 has no name, so an unknown type reads as 0.
     */
    private static final String[] TYPES = { null, "get", "set", "result", "error" };

    /** Counter for the ids of outgoing requests. */
    private static int nextId = 0;

    public IqStanza(Response parent, Hashtable attrs) {
        super("iq", parent, attrs);
    }

    /**
     * An outgoing iq of the given type; it gets a fresh id, which the builder may replace with
     * {@link #setId(String)}.
     */
    public IqStanza(int type) {
        super("iq");
        setType(type);
        setId(newId());
    }

    /**
     * Synchronized so that requests built on different threads never share an id. The first call
     * gives "q1".
     */
    private static synchronized String newId() {
        return "q" + (++nextId);
    }

    public int getType() {
        return typeIndex(TYPES, 0);
    }

    public void setType(int type) {
        setTypeIndex(TYPES, type);
    }

    /**
     * Returns the payload: the "query" child if there is one, otherwise the first child that is
     * not the error element; null for an empty iq.
     */
    public Response getQuery() {
        // A "query" child wins even when other children come before it.
        Response query = getChild("query");

        if (query != null) {
            return query;
        }

        for (int i = 0; i < children.size(); i++) {
            Response child = (Response) children.elementAt(i);

            // An error iq holding only its error element gives null.
            if (!child.getName().equals("error")) {
                return child;
            }
        }

        return null;
    }
}
