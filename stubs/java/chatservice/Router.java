// Stand-in chat service (not the product): the standard XMPP part (iq:auth, iq:register, roster, presence, message routing).
package chatservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Called with the service lock held. */
public class Router {
    public static final String AUTH = "jabber:iq:auth";
    public static final String REGISTER = "jabber:iq:register";
    public static final String ROSTER = "jabber:iq:roster";

    private final ChatService svc;
    private int pushCounter = 0;

    Router(ChatService svc) {
        this.svc = svc;
    }

    // ---------------------------------------------------------------- dispatch

    void handle(Session s, XmlElement st) {
        if (s.account != null) st.attr("from", s.fullJid());
        if (st.name.equals("iq")) {
            iq(s, st);
        } else if (s.account == null) {
            // Not logged in: only iq:auth / iq:register are served.
            if (!"error".equals(st.attr("type"))) s.deliver(Stanzas.error(st, "auth", "not-authorized", 401, "Log in first."));
        } else if (st.name.equals("message")) {
            message(s, st);
        } else if (st.name.equals("presence")) {
            presence(s, st);
        }
    }

    private void iq(Session s, XmlElement iq) {
        String type = iq.attr("type");
        String to = iq.attr("to");
        XmlElement q = iq.payload();
        String ns = q == null ? null : q.xmlns();
        if (type == null) type = "get";

        if (s.account == null) {
            if (AUTH.equals(ns)) auth(s, iq, q, type);
            else if (REGISTER.equals(ns) && (to == null || to.equalsIgnoreCase(ChatService.DOMAIN))) register(s, iq, q, type);
            else if (!type.equals("result") && !type.equals("error"))
                s.deliver(Stanzas.error(iq, "auth", "not-authorized", 401, "Log in first."));
            return;
        }

        if (type.equals("result") || type.equals("error")) {
            // Replies go to the user they are addressed to; replies to the service's own pushes end here.
            if (to != null && Jid.node(to) != null && Jid.domain(to).equals(ChatService.DOMAIN)) route(to, iq, false);
            return;
        }

        String toDomain = to == null ? ChatService.DOMAIN : Jid.domain(to);
        boolean toService = to == null || to.equalsIgnoreCase(ChatService.DOMAIN)
                || Jid.bare(to).equalsIgnoreCase(s.account.bareJid());

        if (toDomain.equals(ChatService.CONFERENCE)) {
            svc.roomHandler.iq(s, iq, q);
        } else if (toService) {
            if (AUTH.equals(ns)) auth(s, iq, q, type);
            else if (REGISTER.equals(ns)) register(s, iq, q, type);
            else if (ROSTER.equals(ns)) roster(s, iq, q, type);
            else if (!svc.requests.iq(s, iq, q))
                s.deliver(Stanzas.error(iq, "cancel", "feature-not-implemented", 501, "Unsupported request " + ns));
        } else if (Jid.node(to) == null && toDomain.endsWith("." + ChatService.DOMAIN)) {
            // A service of the domain: the gateways behind "communities".
            if (!svc.requests.gatewayIq(s, iq, q))
                s.deliver(Stanzas.error(iq, "cancel", "service-unavailable", 503, null));
        } else if (toDomain.equals(ChatService.DOMAIN)) {
            if (svc.requests.iqToUser(s, iq, q)) return;
            if (!route(to, iq, false)) s.deliver(Stanzas.error(iq, "cancel", "service-unavailable", 503, "The user is offline."));
        } else {
            s.deliver(Stanzas.error(iq, "cancel", "remote-server-not-found", 404, null));
        }
    }

    // ---------------------------------------------------------------- login and accounts

    private void auth(Session s, XmlElement iq, XmlElement q, String type) {
        if (type.equals("get")) {
            XmlElement r = Stanzas.query(AUTH);
            r.textChild("username", q.childText("username"));
            r.textChild("password", "");
            r.textChild("resource", "");
            s.deliver(Stanzas.result(iq, r));
            return;
        }
        String user = q.childText("username");
        String pass = q.childText("password");
        String res = q.childText("resource");
        if (user == null || user.length() == 0 || pass == null || res == null || res.length() == 0) {
            s.deliver(Stanzas.error(iq, "modify", "not-acceptable", 406, "Username, password and resource are required."));
            return;
        }
        Account a = svc.account(user);
        if (a == null) {
            s.deliver(Stanzas.error(iq, "auth", "not-authorized", 401, "Unknown user."));
            return;
        }
        if (!a.password.equals(pass)) {
            s.deliver(Stanzas.error(iq, "auth", "not-authorized", 401, "Wrong password."));
            return;
        }
        // A second login with the same resource replaces the first session.
        for (Session other : svc.sessionsOf(a.username)) {
            if (other != s && res.equals(other.resource)) {
                other.deliver(new XmlElement("stream:error").add(
                        XmlElement.of("conflict", "urn:ietf:params:xml:ns:xmpp-streams")));
                other.close();
            }
        }
        s.account = a;
        s.resource = res;
        XmlElement r = Stanzas.result(iq);
        r.attr("to", s.fullJid());
        s.deliver(r);
        svc.log(s.fullJid() + " logged in over " + s.transport());
    }

    private void register(Session s, XmlElement iq, XmlElement q, String type) {
        if (type.equals("get")) {
            XmlElement r = Stanzas.query(REGISTER);
            if (s.account != null) {
                r.child("registered");
                r.textChild("username", s.account.username).textChild("password", "").textChild("email", s.account.email);
            } else {
                r.textChild("instructions", "Choose a username and password for " + ChatService.DOMAIN + ".");
                r.textChild("username", "").textChild("password", "").textChild("email", "");
            }
            s.deliver(Stanzas.result(iq, r));
            return;
        }
        if (q.get("remove") != null) {
            if (s.account == null) {
                s.deliver(Stanzas.error(iq, "auth", "not-authorized", 401, null));
                return;
            }
            Account a = s.account;
            s.deliver(Stanzas.result(iq));
            removeAccount(a);
            return;
        }
        String user = q.childText("username");
        String pass = q.childText("password");
        String email = q.childText("email");
        if (s.account != null) {
            // Logged in: a change of password and e-mail.
            if (user != null && user.length() > 0 && !user.equalsIgnoreCase(s.account.username)) {
                s.deliver(Stanzas.error(iq, "cancel", "not-allowed", 405, "The username can't be changed."));
                return;
            }
            if (pass != null && pass.length() > 0) s.account.password = pass;
            if (email != null) s.account.email = email;
            s.deliver(Stanzas.result(iq));
            return;
        }
        if (user == null || user.length() == 0 || pass == null || pass.length() == 0 || !validUser(user)) {
            s.deliver(Stanzas.error(iq, "modify", "not-acceptable", 406, "A valid username and a password are required."));
            return;
        }
        if (svc.account(user) != null) {
            s.deliver(Stanzas.error(iq, "cancel", "conflict", 409, "The username is already registered."));
            return;
        }
        Account a = new Account(user, pass);
        if (email != null) a.email = email;
        svc.accounts.put(user.toLowerCase(), a);
        svc.log("registered " + user);
        s.deliver(Stanzas.result(iq));
    }

    private static boolean validUser(String u) {
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c <= ' ' || c == '@' || c == '/' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c == ':') return false;
        }
        return true;
    }

    private void removeAccount(Account a) {
        for (Account.RosterItem it : new ArrayList<Account.RosterItem>(a.roster.values())) removeItem(a, it.jid);
        svc.accounts.remove(a.username.toLowerCase());
        for (Session other : svc.sessionsOf(a.username)) other.close();
    }

    // ---------------------------------------------------------------- roster

    private void roster(Session s, XmlElement iq, XmlElement q, String type) {
        Account a = s.account;
        if (type.equals("get")) {
            XmlElement r = Stanzas.query(ROSTER).attr("ver", String.valueOf(a.rosterVersion));
            for (Account.RosterItem it : a.roster.values()) r.add(it.toXml());
            s.deliver(Stanzas.result(iq, r));
            return;
        }
        List<XmlElement> items = q.all("item");
        if (items.isEmpty()) {
            s.deliver(Stanzas.error(iq, "modify", "bad-request", 400, "No item."));
            return;
        }
        for (XmlElement item : items) {
            String jid = item.attr("jid");
            if (jid == null || jid.length() == 0 || Jid.bare(jid).equals(a.bareJid())) continue;
            jid = Jid.bare(Jid.qualify(jid));
            if ("remove".equals(item.attr("subscription"))) {
                removeItem(a, jid);
            } else {
                Account.RosterItem it = a.item(jid, true);
                it.name = item.attr("name");
                it.groups = new ArrayList<String>();
                for (XmlElement g : item.all("group")) {
                    String gn = g.getText().trim();
                    if (gn.length() > 0 && !it.groups.contains(gn)) it.groups.add(gn);
                }
                push(a, it);
            }
        }
        s.deliver(Stanzas.result(iq));
    }

    /** Sends a roster push for one item (or its removal) to every logged-in session of the user. */
    void push(Account a, Account.RosterItem it) {
        pushRaw(a, it.toXml());
    }

    void pushRemoved(Account a, String jid) {
        pushRaw(a, new XmlElement("item").attr("jid", jid).attr("subscription", "remove"));
    }

    private void pushRaw(Account a, XmlElement item) {
        a.rosterVersion++;
        for (Session t : svc.sessionsOf(a.username)) {
            XmlElement iq = new XmlElement("iq").attr("type", "set").attr("id", "push" + (++pushCounter))
                    .attr("to", t.fullJid());
            iq.child("query", ROSTER).attr("ver", String.valueOf(a.rosterVersion)).add(item.copy());
            t.deliver(iq);
        }
    }

    /** Removes a contact, cancelling the subscriptions both ways. */
    void removeItem(Account a, String jid) {
        Account.RosterItem it = a.roster.remove(jid);
        if (it == null) return;
        Account b = svc.accountForJid(jid);
        if (b != null) {
            Account.RosterItem back = b.item(a.bareJid(), false);
            if (it.hasTo() || it.ask != null) {
                deliverToUser(b, presenceOf("unsubscribe", a.bareJid(), b.bareJid()), it.ask != null && !it.hasTo());
                if (back != null) back.setFrom(false);
                sendUnavailable(b, a);
            }
            if (it.hasFrom()) {
                deliverToUser(b, presenceOf("unsubscribed", a.bareJid(), b.bareJid()), false);
                if (back != null) {
                    back.setTo(false);
                    back.ask = null;
                }
                sendUnavailable(a, b);
            }
            if (back != null && (it.hasTo() || it.hasFrom() || it.ask != null)) push(b, back);
            dropPendingSubscribe(b, a.bareJid());
        }
        pushRemoved(a, jid);
    }

    // ---------------------------------------------------------------- presence

    private void presence(Session s, XmlElement p) {
        String to = p.attr("to");
        String type = p.attr("type");
        if (to != null && Jid.domain(to).equals(ChatService.CONFERENCE)) {
            svc.roomHandler.presence(s, p);
            return;
        }
        if (to == null) {
            broadcast(s, p, type);
            return;
        }
        if (Jid.bare(to).equals(s.account.bareJid()) && Jid.resource(to) == null) return;
        if (type != null && (type.equals("subscribe") || type.equals("subscribed") || type.equals("unsubscribe")
                || type.equals("unsubscribed"))) {
            subscription(s.account, Jid.bare(Jid.qualify(to)), type, p);
            return;
        }
        if ("probe".equals(type)) {
            Account b = svc.accountForJid(to);
            Account.RosterItem it = s.account.item(Jid.bare(to), false);
            if (b != null && it != null && it.hasTo()) sendPresenceOf(b, s);
            return;
        }
        // Directed presence (available, unavailable, error) goes to the addressee as it is.
        route(to, p, false);
    }

    private void broadcast(Session s, XmlElement p, String type) {
        Account a = s.account;
        if (type == null || type.equals("available")) {
            boolean initial = !s.available;
            s.available = true;
            XmlElement copy = p.copy();
            copy.attrs.remove("to");
            s.presence = copy;
            toSubscribers(s, copy);
            if (initial) {
                // Contacts' presence to the new session, then what was kept while the user was away.
                for (Account.RosterItem it : a.roster.values()) {
                    Account b = svc.accountForJid(it.jid);
                    if (b != null && it.hasTo()) sendPresenceOf(b, s);
                }
                for (Session own : svc.sessionsOf(a.username)) {
                    if (own != s && own.available && own.presence != null) s.deliver(withTo(own.presence, s.fullJid()));
                }
                flushOffline(a, s);
            }
        } else if (type.equals("unavailable")) {
            XmlElement copy = p.copy();
            copy.attrs.remove("to");
            if (s.available) toSubscribers(s, copy);
            s.available = false;
            s.presence = null;
            svc.roomHandler.leaveAll(s, copy.childText("status"));
        }
    }

    /** Sends a session's presence to the user's subscribers and the user's other sessions. */
    private void toSubscribers(Session s, XmlElement presence) {
        Account a = s.account;
        for (Account.RosterItem it : a.roster.values()) {
            if (!it.hasFrom()) continue;
            Account b = svc.accountForJid(it.jid);
            if (b == null || b.blocked.contains(a.bareJid()) || a.blocked.contains(b.bareJid())) continue;
            for (Session t : svc.sessionsOf(b.username)) t.deliver(withTo(presence, t.fullJid()));
        }
        for (Session own : svc.sessionsOf(a.username)) {
            if (own != s) own.deliver(withTo(presence, own.fullJid()));
        }
    }

    /** The available presence of every online session of b, to session s. */
    private void sendPresenceOf(Account b, Session s) {
        for (Session bs : svc.sessionsOf(b.username)) {
            if (bs.available && bs.presence != null) s.deliver(withTo(bs.presence, s.fullJid()));
        }
    }

    /** Tells user a that user b has gone (subscription ended). */
    private void sendUnavailable(Account a, Account b) {
        for (Session bs : svc.sessionsOf(b.username)) {
            if (!bs.available) continue;
            for (Session t : svc.sessionsOf(a.username)) {
                t.deliver(new XmlElement("presence").attr("type", "unavailable").attr("from", bs.fullJid())
                        .attr("to", t.fullJid()));
            }
        }
    }

    private void subscription(Account a, String target, String type, XmlElement p) {
        Account b = svc.accountForJid(target);
        if (b == null) {
            p.attr("to", target);
            for (Session t : svc.sessionsOf(a.username))
                t.deliver(Stanzas.error(p, "cancel", "item-not-found", 404, "No such user."));
            return;
        }
        XmlElement status = p.get("status");
        if (type.equals("subscribe")) {
            Account.RosterItem mine = a.item(b.bareJid(), true);
            Account.RosterItem theirs = b.item(a.bareJid(), false);
            if (mine.hasTo()) return;
            if (b.blocked.contains(a.bareJid())) return;
            if (theirs != null && theirs.hasFrom()) {
                // Already approved on the other side: confirm at once.
                mine.setTo(true);
                mine.ask = null;
                push(a, mine);
                deliverToUser(a, presenceOf("subscribed", b.bareJid(), a.bareJid()), false);
                for (Session s : svc.sessionsOf(a.username)) sendPresenceOf(b, s);
                return;
            }
            mine.ask = "subscribe";
            push(a, mine);
            XmlElement req = presenceOf("subscribe", a.bareJid(), b.bareJid());
            if (status != null) req.add(status.copy());
            for (XmlElement x : p.children) if (x.name.equals("nick")) req.add(x.copy());
            dropPendingSubscribe(b, a.bareJid());
            deliverToUser(b, req, true);
        } else if (type.equals("subscribed")) {
            Account.RosterItem asker = b.item(a.bareJid(), false);
            if (asker == null || asker.ask == null) {
                // No pending request from b: only record the approval on a's side if the item exists.
                Account.RosterItem mine = a.item(b.bareJid(), false);
                if (mine != null && !mine.hasFrom()) {
                    mine.setFrom(true);
                    push(a, mine);
                }
                return;
            }
            Account.RosterItem mine = a.item(b.bareJid(), true);
            mine.setFrom(true);
            push(a, mine);
            asker.setTo(true);
            asker.ask = null;
            push(b, asker);
            dropPendingSubscribe(a, b.bareJid());
            deliverToUser(b, presenceOf("subscribed", a.bareJid(), b.bareJid()), true);
            for (Session s : svc.sessionsOf(b.username)) sendPresenceOf(a, s);
        } else if (type.equals("unsubscribed")) {
            // a refuses (or withdraws) b's subscription to a.
            dropPendingSubscribe(a, b.bareJid());
            Account.RosterItem mine = a.item(b.bareJid(), false);
            if (mine != null && mine.hasFrom()) {
                mine.setFrom(false);
                push(a, mine);
            }
            Account.RosterItem theirs = b.item(a.bareJid(), false);
            if (theirs != null && (theirs.hasTo() || theirs.ask != null)) {
                boolean had = theirs.hasTo();
                theirs.setTo(false);
                theirs.ask = null;
                push(b, theirs);
                deliverToUser(b, presenceOf("unsubscribed", a.bareJid(), b.bareJid()), true);
                if (had) sendUnavailable(b, a);
            }
        } else if (type.equals("unsubscribe")) {
            // a stops its subscription to b.
            Account.RosterItem mine = a.item(b.bareJid(), false);
            if (mine != null && (mine.hasTo() || mine.ask != null)) {
                boolean had = mine.hasTo();
                mine.setTo(false);
                mine.ask = null;
                push(a, mine);
                if (had) sendUnavailable(a, b);
            }
            dropPendingSubscribe(b, a.bareJid());
            Account.RosterItem theirs = b.item(a.bareJid(), false);
            if (theirs != null && theirs.hasFrom()) {
                theirs.setFrom(false);
                push(b, theirs);
            }
            deliverToUser(b, presenceOf("unsubscribe", a.bareJid(), b.bareJid()), false);
        }
    }

    /** Forgets a stored "subscribe" from the given JID (it was answered or withdrawn). */
    private void dropPendingSubscribe(Account a, String fromJid) {
        for (Iterator<XmlElement> i = a.offline.iterator(); i.hasNext();) {
            XmlElement x = i.next();
            if (x.name.equals("presence") && "subscribe".equals(x.attr("type")) && fromJid.equals(Jid.bare(x.attr("from")))) i.remove();
        }
    }

    static XmlElement presenceOf(String type, String from, String to) {
        return new XmlElement("presence").attr("type", type).attr("from", from).attr("to", to);
    }

    static XmlElement withTo(XmlElement st, String to) {
        XmlElement c = st.copy();
        c.attr("to", to);
        return c;
    }

    // ---------------------------------------------------------------- messages

    private void message(Session s, XmlElement m) {
        String to = m.attr("to");
        svc.messages.add(m.copy());
        if (to == null || to.equalsIgnoreCase(ChatService.DOMAIN)) {
            XmlElement addresses = m.get("addresses", "http://jabber.org/protocol/address");
            if (addresses != null) {
                multicast(s, m, addresses);
            } else if (!svc.requests.message(s, m)) {
                svc.log("message to the service ignored: " + m);
            }
            return;
        }
        if (Jid.domain(to).equals(ChatService.CONFERENCE)) {
            svc.roomHandler.message(s, m);
            return;
        }
        if (svc.requests.message(s, m)) return;
        Account b = svc.accountForJid(to);
        if (b == null) {
            if (!"error".equals(m.attr("type"))) s.deliver(Stanzas.error(m, "cancel", "item-not-found", 404, "No such user."));
            return;
        }
        if (b.blocked.contains(s.account.bareJid())) {
            if (!"error".equals(m.attr("type")))
                s.deliver(Stanzas.error(m, "cancel", "service-unavailable", 503, "The message was not delivered."));
            return;
        }
        if (isBuzz(m) && !b.allowBuzz) {
            s.deliver(Stanzas.error(m, "cancel", "not-allowed", 405, b.username + " does not accept buzzes."));
            return;
        }
        boolean keep = m.get("body") != null && !"error".equals(m.attr("type")) && !"groupchat".equals(m.attr("type"));
        route(to, m, keep);
    }

    /** A buzz: a headline message with the service's own x element. */
    static boolean isBuzz(XmlElement m) {
        if (!"headline".equals(m.attr("type"))) return false;
        for (XmlElement x : m.children) if (x.name.equals("x") && !"jabber:x:delay".equals(x.xmlns())) return true;
        return false;
    }

    /** XEP-0033: one copy per "to"/"cc" address. */
    private void multicast(Session s, XmlElement m, XmlElement addresses) {
        for (XmlElement ad : addresses.all("address")) {
            String jid = ad.attr("jid");
            if (jid == null) continue;
            XmlElement copy = m.copy();
            copy.children.remove(copy.get("addresses", "http://jabber.org/protocol/address"));
            XmlElement adc = addresses.copy();
            for (XmlElement x : adc.children) x.attr("delivered", "true");
            copy.add(adc);
            copy.attr("to", Jid.qualify(jid));
            Account b = svc.accountForJid(copy.attr("to"));
            if (b == null) {
                s.deliver(Stanzas.error(copy, "cancel", "item-not-found", 404, "No such user: " + jid));
            } else if (!b.blocked.contains(s.account.bareJid())) {
                route(copy.attr("to"), copy, copy.get("body") != null);
            }
        }
    }

    // ---------------------------------------------------------------- delivery

    /**
     * Delivers a stanza to a JID of the domain: a full JID to its session; otherwise to every
     * logged-in session of the user (available ones first). With keepOffline, a user with no session
     * gets it when next online. Returns false if it reached nobody and was not kept.
     */
    boolean route(String to, XmlElement st, boolean keepOffline) {
        Account b = svc.accountForJid(to);
        if (b == null) return false;
        String res = Jid.resource(to);
        List<Session> targets = svc.sessionsOf(b.username);
        if (res != null) {
            for (Session t : targets) {
                if (res.equals(t.resource)) {
                    t.deliver(st);
                    return true;
                }
            }
        }
        List<Session> avail = new ArrayList<Session>();
        for (Session t : targets) if (t.available) avail.add(t);
        if (!avail.isEmpty()) targets = avail;
        if (targets.isEmpty()) {
            if (keepOffline) {
                keep(b, st);
                return true;
            }
            return false;
        }
        for (Session t : targets) t.deliver(st);
        return true;
    }

    /** To a user's sessions (bare delivery); kept offline if asked and nobody is logged in. */
    void deliverToUser(Account b, XmlElement st, boolean keepOffline) {
        route(b.bareJid(), st, keepOffline);
    }

    private void keep(Account b, XmlElement st) {
        XmlElement c = st.copy();
        if (c.name.equals("message") && c.get("delay", "urn:xmpp:delay") == null) {
            long now = System.currentTimeMillis();
            c.child("delay", "urn:xmpp:delay").attr("from", ChatService.DOMAIN).attr("stamp", Stanzas.stamp(now));
            c.child("x", "jabber:x:delay").attr("from", ChatService.DOMAIN).attr("stamp", Stanzas.legacyStamp(now));
        }
        b.offline.add(c);
        svc.log("kept for " + b.username + ": " + c);
    }

    private void flushOffline(Account a, Session s) {
        List<XmlElement> kept = new ArrayList<XmlElement>(a.offline);
        a.offline.clear();
        for (XmlElement x : kept) s.deliver(x);
    }

    // ---------------------------------------------------------------- session end

    void sessionGone(Session s) {
        if (s.account == null) return;
        if (s.available) {
            XmlElement un = new XmlElement("presence").attr("type", "unavailable").attr("from", s.fullJid());
            s.available = false;
            toSubscribers(s, un);
        }
        svc.roomHandler.leaveAll(s, null);
    }
}
