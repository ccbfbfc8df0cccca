// Stand-in chat service (not the product): building iq replies and error stanzas.
package chatservice;

public final class Stanzas {
    public static final String STANZA_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private Stanzas() {
    }

    /** An empty iq result answering the request. */
    public static XmlElement result(XmlElement request) {
        XmlElement r = new XmlElement("iq").attr("type", "result");
        if (request.attr("id") != null) r.attr("id", request.attr("id"));
        String to = request.attr("to");
        r.attr("from", to == null ? ChatService.DOMAIN : to);
        if (request.attr("from") != null) r.attr("to", request.attr("from"));
        return r;
    }

    /** An iq result carrying one payload element. */
    public static XmlElement result(XmlElement request, XmlElement payload) {
        return result(request).add(payload);
    }

    /**
     * An error reply to any stanza: same name and id, from/to swapped, the request's payload echoed,
     * and an error element with the legacy numeric code, the condition and an optional text.
     */
    public static XmlElement error(XmlElement request, String type, String condition, int code, String text) {
        XmlElement r = new XmlElement(request.name).attr("type", "error");
        if (request.attr("id") != null) r.attr("id", request.attr("id"));
        String to = request.attr("to");
        r.attr("from", to == null ? ChatService.DOMAIN : to);
        if (request.attr("from") != null) r.attr("to", request.attr("from"));
        if (request.name.equals("iq")) {
            XmlElement p = request.payload();
            if (p != null) r.add(p.copy());
        } else if (request.name.equals("presence") && request.get("x", Rooms.MUC) != null) {
            r.add(request.get("x", Rooms.MUC).copy()); // a room join's x (with its password), as MUC services echo it
        }
        XmlElement e = r.child("error").attr("code", String.valueOf(code)).attr("type", type);
        e.child(condition, STANZA_NS);
        if (text != null) e.child("text", STANZA_NS).setText(text);
        // a message error carries its text as the body too: the client shows the body
        if (text != null && request.name.equals("message")) r.textChild("body", text);
        return r;
    }

    public static XmlElement query(String xmlns) {
        return XmlElement.of("query", xmlns);
    }

    public static String stamp(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }

    public static String legacyStamp(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }
}
