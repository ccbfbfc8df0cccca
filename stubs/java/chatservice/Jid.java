// Stand-in chat service (not the product): splitting JIDs (node@domain/resource).
package chatservice;

public final class Jid {
    private Jid() {
    }

    public static String bare(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    public static String resource(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    public static String node(String jid) {
        if (jid == null) return null;
        String b = bare(jid);
        int at = b.indexOf('@');
        return at < 0 ? null : b.substring(0, at);
    }

    public static String domain(String jid) {
        if (jid == null) return null;
        String b = bare(jid);
        int at = b.indexOf('@');
        return at < 0 ? b : b.substring(at + 1);
    }

    /** A user name or a JID without a domain becomes user@talkwave.example. */
    public static String qualify(String jidOrUser) {
        if (jidOrUser == null) return null;
        return jidOrUser.indexOf('@') < 0 && jidOrUser.indexOf('.') < 0 ? jidOrUser.toLowerCase() + "@" + ChatService.DOMAIN
                : jidOrUser;
    }
}
