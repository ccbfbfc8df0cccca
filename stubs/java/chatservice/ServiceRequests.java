// Stand-in chat service (not the product): standard extras (version, ping, disco, vCard, blocking, privacy, user search, gateways); the rest goes to OwnRequests.
package chatservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Called with the service lock held. Each method returns false when the request is not one of its own. */
public class ServiceRequests {
    public static final String VCARD = "vcard-temp";
    public static final String BLOCKING = "urn:xmpp:blocking";
    public static final String SEARCH = "jabber:iq:search";

    public static final String PRIVACY = "jabber:iq:privacy";
    /** The gateways ("communities") this service runs; the client shows the others as not available. */
    static final String[] GATEWAYS = { "gtalk", "icq", "live", "xmpp", "yahoo" };
    /** The service's own namespaces are NS + "call", "account", "file" ... */
    public static final String NS = "urn:" + ChatService.DOMAIN + ":";

    final ChatService svc;
    final OwnRequests own;

    ServiceRequests(ChatService svc) {
        this.svc = svc;
        this.own = new OwnRequests(svc, this);
    }

    /** An iq get/set addressed to the service itself (or a conference JID it didn't know). */
    boolean iq(Session s, XmlElement iq, XmlElement q) {
        if (q == null) return false;
        String ns = q.xmlns() == null ? "" : q.xmlns();
        String type = iq.attr("type");
        Account a = s.account;
        if (ns.equals("jabber:iq:version")) {
            s.deliver(Stanzas.result(iq, Stanzas.query(ns).textChild("name", "talkwave chat service stand-in")
                    .textChild("version", "1.0").textChild("os", "Java")));
            return true;
        }
        if (ns.equals("urn:xmpp:ping")) {
            s.deliver(Stanzas.result(iq));
            return true;
        }
        if (ns.equals(Rooms.DISCO_INFO)) {
            XmlElement r = Stanzas.query(ns);
            r.child("identity").attr("category", "server").attr("type", "im").attr("name", ChatService.DOMAIN);
            for (String f : new String[] { Router.AUTH, Router.REGISTER, Router.ROSTER, VCARD, BLOCKING, SEARCH,
                    "http://jabber.org/protocol/address", "http://jabber.org/protocol/chatstates", Rooms.MUC })
                r.child("feature").attr("var", f);
            s.deliver(Stanzas.result(iq, r));
            return true;
        }
        if (ns.equals(Rooms.DISCO_ITEMS)) {
            // The communities (gateways) the service runs: the ones the client offers for registration.
            XmlElement r = Stanzas.query(ns);
            for (String id : GATEWAYS) r.add(new XmlElement("item").attr("jid", id + "." + ChatService.DOMAIN).attr("name", id));
            s.deliver(Stanzas.result(iq, r));
            return true;
        }
        if (ns.equals(VCARD) || q.name.equals("vCard")) {
            if ("get".equals(type)) {
                s.deliver(Stanzas.result(iq, vcard(a, true)));
            } else {
                for (XmlElement f : q.children) a.profile.put(f.name, f.getText().trim());
                s.deliver(Stanzas.result(iq));
            }
            return true;
        }
        if (ns.equals(BLOCKING)) {
            blocking(s, iq, q, type);
            return true;
        }
        if (ns.equals(SEARCH)) {
            userSearch(s, iq, q, type);
            return true;
        }
        if (ns.equals(PRIVACY)) {
            privacy(s, iq, q, type);
            return true;
        }
        if (ns.startsWith(NS)) return own.iq(s, iq, q, ns.substring(NS.length()), type);
        return false;
    }

    /** An iq to another user's JID that the service answers itself (the public profile). */
    boolean iqToUser(Session s, XmlElement iq, XmlElement q) {
        if (q == null || !"get".equals(iq.attr("type"))) return false;
        if (VCARD.equals(q.xmlns()) && Jid.resource(iq.attr("to")) == null) {
            Account b = svc.accountForJid(iq.attr("to"));
            if (b == null) {
                s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "No such user."));
            } else {
                s.deliver(Stanzas.result(iq, vcard(b, false)));
            }
            return true;
        }
        return false;
    }

    /** An iq to a gateway service (msn.talkwave.example ...): registrations are kept and listed back. */
    boolean gatewayIq(Session s, XmlElement iq, XmlElement q) {
        String gw = Jid.domain(iq.attr("to"));
        String ns = q == null ? "" : q.xmlns();
        Account a = s.account;
        if (ns.equals(Router.REGISTER)) {
            if ("get".equals(iq.attr("type"))) {
                XmlElement r = Stanzas.query(Router.REGISTER);
                String[] reg = a.gateways.get(gw);
                if (reg != null) r.child("registered");
                r.textChild("instructions", "Enter your " + gw + " user name and password.");
                r.textChild("username", reg == null ? "" : reg[0]).textChild("password", "");
                if (reg != null) r.textChild("user", reg[0]);
                s.deliver(Stanzas.result(iq, r));
            } else if (q.get("remove") != null) {
                if (a.gateways.remove(gw) == null) {
                    s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "Not registered with " + gw + "."));
                } else {
                    s.deliver(Stanzas.result(iq));
                    // The gateway leaves the user's roster (XEP-0100).
                    if (a.roster.remove(gw) != null) svc.router.pushRemoved(a, gw);
                }
            } else {
                String user = q.childText("username");
                String pass = q.childText("password");
                if (user == null || user.length() == 0 || pass == null || pass.length() == 0) {
                    s.deliver(Stanzas.error(iq, "modify", "not-acceptable", 406, "A user name and password are required."));
                    return true;
                }
                a.gateways.put(gw, new String[] { user, pass == null ? "" : pass });
                s.deliver(Stanzas.result(iq));
                // A registered gateway joins the user's roster, subscribed both ways (XEP-0100).
                Account.RosterItem it = a.item(gw, true);
                it.subscription = "both";
                svc.router.push(a, it);
            }
            return true;
        }
        if (ns.equals(Rooms.DISCO_INFO)) {
            XmlElement r = Stanzas.query(ns);
            r.child("identity").attr("category", "gateway").attr("type", gw.substring(0, gw.indexOf('.'))).attr("name", gw);
            r.child("feature").attr("var", Router.REGISTER);
            s.deliver(Stanzas.result(iq, r));
            return true;
        }
        return false;
    }

    /** A message the service handles itself rather than routing it. */
    boolean message(Session s, XmlElement m) {
        return own.message(s, m);
    }

    // ---------------------------------------------------------------- profiles and search

    /** The user's profile as a vCard; others see only the public fields. */
    XmlElement vcard(Account a, boolean own) {
        XmlElement v = XmlElement.of("vCard", VCARD);
        for (Map.Entry<String, String> e : a.profile.entrySet()) {
            if (own || isPublic(e.getKey())) v.textChild(e.getKey(), e.getValue());
        }
        if (!own) v.textChild("JABBERID", a.bareJid());
        return v;
    }

    static boolean isPublic(String field) {
        String f = field.toLowerCase();
        return !(f.equals("tel") || f.equals("phone") || f.equals("email") || f.equals("password") || f.startsWith("private"));
    }

    /** jabber:iq:privacy with one list, "blocked" (items type=jid action=deny), kept as the block list. */
    private void privacy(Session s, XmlElement iq, XmlElement q, String type) {
        Account a = s.account;
        XmlElement list = q.get("list");
        if ("get".equals(type)) {
            XmlElement r = Stanzas.query(PRIVACY);
            if (list == null) {
                r.child("active").attr("name", "blocked");
                r.child("default").attr("name", "blocked");
                r.child("list").attr("name", "blocked");
            } else if (!"blocked".equals(list.attr("name"))) {
                s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, null));
                return;
            } else {
                XmlElement l = r.child("list").attr("name", "blocked");
                int order = 1;
                for (String j : a.blocked) {
                    l.add(new XmlElement("item").attr("type", "jid").attr("value", j).attr("action", "deny")
                            .attr("order", String.valueOf(order++)));
                }
            }
            s.deliver(Stanzas.result(iq, r));
            return;
        }
        if (list != null) {
            a.blocked.clear();
            for (XmlElement it : list.all("item")) {
                if ("deny".equals(it.attr("action")) && it.attr("value") != null) a.blocked.add(Jid.bare(Jid.qualify(it.attr("value"))));
            }
        }
        s.deliver(Stanzas.result(iq));
    }

    private void blocking(Session s, XmlElement iq, XmlElement q, String type) {
        Account a = s.account;
        if ("get".equals(type)) {
            XmlElement r = XmlElement.of("blocklist", BLOCKING);
            for (String j : a.blocked) r.add(new XmlElement("item").attr("jid", j));
            s.deliver(Stanzas.result(iq, r));
            return;
        }
        boolean block = q.name.equals("block");
        List<XmlElement> items = q.all("item");
        if (block && items.isEmpty()) {
            s.deliver(Stanzas.error(iq, "modify", "bad-request", 400, null));
            return;
        }
        if (!block && items.isEmpty()) a.blocked.clear();
        for (XmlElement it : items) {
            String j = Jid.bare(Jid.qualify(it.attr("jid")));
            if (block) a.blocked.add(j);
            else a.blocked.remove(j);
        }
        s.deliver(Stanzas.result(iq));
        for (Session t : svc.sessionsOf(a.username)) {
            XmlElement push = new XmlElement("iq").attr("type", "set").attr("id", "block" + System.nanoTime()).attr("to", t.fullJid());
            push.add(q.copy());
            t.deliver(push);
        }
    }

    /** XEP-0055 user search (username, nick, first, last, email, city fields; any field contains), paged by RSM. */
    private void userSearch(Session s, XmlElement iq, XmlElement q, String type) {
        if ("get".equals(type)) {
            s.deliver(Stanzas.result(iq, Stanzas.query(SEARCH).textChild("instructions", "Fill in a field to search.")
                    .textChild("nick", "").textChild("first", "").textChild("last", "").textChild("email", "")));
            return;
        }
        String text = null;
        for (XmlElement f : q.children) {
            if (f.xmlns() == null && f.getText().trim().length() > 0) text = f.getText().trim();
        }
        List<Account> found = findUsers(text, s.account);
        int[] page = Rooms.page(q.get("set", Rooms.RSM), found.size());
        XmlElement r = Stanzas.query(SEARCH);
        for (int i = page[0]; i < page[1]; i++) {
            Account b = found.get(i);
            XmlElement item = r.child("item").attr("jid", b.bareJid());
            item.textChild("nick", nz(b.profile.get("NICKNAME"), b.username));
            item.textChild("first", nz(b.profile.get("GIVEN"), ""));
            item.textChild("last", nz(b.profile.get("FAMILY"), ""));
        }
        r.add(Rooms.rsmSet(page, found.size()));
        s.deliver(Stanzas.result(iq, r));
    }

    /** Users (other than me) whose name or public profile contains the text, case-insensitively. */
    List<Account> findUsers(String text, Account me) {
        List<Account> out = new ArrayList<Account>();
        String t = text == null ? "" : text.toLowerCase();
        for (Account b : svc.accounts.values()) {
            if (b == me) continue;
            boolean hit = t.length() == 0 || b.username.toLowerCase().indexOf(t) >= 0;
            for (Map.Entry<String, String> e : b.profile.entrySet()) {
                if (!hit && isPublic(e.getKey()) && e.getValue().toLowerCase().indexOf(t) >= 0) hit = true;
            }
            if (hit) out.add(b);
        }
        return out;
    }

    static String nz(String v, String dflt) {
        return v == null || v.length() == 0 ? dflt : v;
    }
}
