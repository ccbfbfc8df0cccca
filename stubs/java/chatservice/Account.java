// Stand-in chat service (not the product): one registered user's data, held in memory.
package chatservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Account {

    /** One roster entry: subscription is none/to/from/both, ask is "subscribe" or null. */
    public static class RosterItem {
        public final String jid;
        public String name;
        public String subscription = "none";
        public String ask;
        public List<String> groups = new ArrayList<String>();

        public RosterItem(String jid) {
            this.jid = jid;
        }

        public boolean hasTo() {
            return subscription.equals("to") || subscription.equals("both");
        }

        public boolean hasFrom() {
            return subscription.equals("from") || subscription.equals("both");
        }

        public void setTo(boolean on) {
            subscription = combine(on, hasFrom());
        }

        public void setFrom(boolean on) {
            subscription = combine(hasTo(), on);
        }

        private static String combine(boolean to, boolean from) {
            return to ? (from ? "both" : "to") : (from ? "from" : "none");
        }

        public XmlElement toXml() {
            XmlElement e = new XmlElement("item").attr("jid", jid).attr("subscription", subscription);
            if (name != null) e.attr("name", name);
            if (ask != null) e.attr("ask", ask);
            for (String g : groups) e.textChild("group", g);
            return e;
        }
    }

    /** A stored file in the user's file store. */
    public static class StoredFile {
        public final String name;
        public final String from;
        public final long size;
        public final String description;
        public final long time;
        public byte[] data;
        public boolean savedNoticeSent;

        public StoredFile(String name, String from, long size, String description, long time) {
            this.name = name;
            this.from = from;
            this.size = size;
            this.description = description;
            this.time = time;
        }
    }

    public final String username;
    public String password;
    public String email = "";
    public String phone = "";
    public String country = "";
    public boolean allowBuzz = true;
    public String clientVersion;
    /** Profile fields by name (nickname, fullname, city, ...); public ones are shown to others. */
    public final Map<String, String> profile = new LinkedHashMap<String, String>();
    public final Map<String, RosterItem> roster = new LinkedHashMap<String, RosterItem>();
    public int rosterVersion = 0;
    public final Set<String> blocked = new LinkedHashSet<String>();
    /** Stanzas stored while the user had no session (messages, subscription requests). */
    public final List<XmlElement> offline = new ArrayList<XmlElement>();
    /** The phone-book backup entries. */
    public List<XmlElement> phoneBookBackup;
    public final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    /** Gateway ("community") registrations: service jid -> {username, password}. */
    public final Map<String, String[]> gateways = new LinkedHashMap<String, String[]>();
    /** Other account settings by name, as the client saved them (allowbuzz is kept in allowBuzz). */
    public final Map<String, String> settings = new LinkedHashMap<String, String>();
    /** Call credit balance. */
    public int credits = Integer.getInteger("chatservice.credits", 0).intValue();
    /** Calls and chats others asked of this user while away (request elements), and the answers to this user's own. */
    public final List<XmlElement> callRequests = new ArrayList<XmlElement>();
    public final List<XmlElement> callResponses = new ArrayList<XmlElement>();
    /** Device reports the client sent (the report elements). */
    public final List<XmlElement> reports = new ArrayList<XmlElement>();

    public Account(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String bareJid() {
        return username + "@" + ChatService.DOMAIN;
    }

    public RosterItem item(String jid, boolean create) {
        RosterItem it = roster.get(jid);
        if (it == null && create) {
            it = new RosterItem(jid);
            roster.put(jid, it);
        }
        return it;
    }
}
