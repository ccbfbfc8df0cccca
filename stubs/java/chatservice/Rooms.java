// Stand-in chat service (not the product): chat rooms and group chats (XEP-0045 style) at conference.talkwave.example.
package chatservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Called with the service lock held. */
public class Rooms {
    public static final String MUC = "http://jabber.org/protocol/muc";
    public static final String MUC_USER = MUC + "#user";
    public static final String MUC_OWNER = MUC + "#owner";
    public static final String MUC_ADMIN = MUC + "#admin";
    public static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    public static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
    public static final String RSM = "http://jabber.org/protocol/rsm";

    private final ChatService svc;

    Rooms(ChatService svc) {
        this.svc = svc;
    }

    Room room(String roomJidOrName) {
        if (roomJidOrName == null) return null;
        String n = roomJidOrName.indexOf('@') >= 0 ? Jid.node(roomJidOrName) : roomJidOrName.toLowerCase();
        return n == null ? null : svc.rooms.get(n);
    }

    // ---------------------------------------------------------------- presence: join, change, leave

    void presence(Session s, XmlElement p) {
        String to = p.attr("to");
        String type = p.attr("type");
        Room r = room(to);
        String nick = Jid.resource(to);
        if ("unavailable".equals(type)) {
            if (r != null) leave(r, s, p.childText("status"));
            return;
        }
        if (type != null && !type.equals("available")) return;
        if (Jid.node(to) == null || nick == null || nick.length() == 0) {
            s.deliver(Stanzas.error(p, "modify", "jid-malformed", 400, "A nickname is required."));
            return;
        }
        XmlElement x = p.get("x", MUC);
        String pass = x == null ? null : x.childText("password");
        join(s, Jid.node(to), nick, pass, p, false);
    }

    /**
     * Joins (creating the room if it doesn't exist). Returns the room, or null after sending the
     * error to the session.
     */
    Room join(Session s, String roomName, String nick, String pass, XmlElement request, boolean groupChat) {
        Room r = room(roomName);
        boolean created = false;
        if (r != null && r.nickOf(s) != null) {
            // Already inside: a presence change (or nick change) is broadcast.
            String old = r.nickOf(s);
            if (!old.equals(nick)) {
                if (r.occupants.containsKey(nick)) {
                    s.deliver(Stanzas.error(request, "cancel", "conflict", 409, "The nickname is in use."));
                    return null;
                }
                r.occupants.remove(old);
                r.occupants.put(nick, s);
            }
            broadcastPresence(r, s, nick, request, null);
            return r;
        }
        if (r == null) {
            r = new Room(roomName);
            r.owner = s.account.bareJid();
            r.password = pass;
            r.groupChat = groupChat;
            r.listed = !groupChat;
            r.persistent = !groupChat;
            svc.rooms.put(r.name, r);
            created = true;
        } else {
            if (r.isLocked() && !r.password.equals(pass)) {
                s.deliver(Stanzas.error(request, "auth", "not-authorized", 401, "A password is required to enter this room."));
                return null;
            }
            if (r.groupChat && !r.owner.equals(s.account.bareJid()) && !r.invited.contains(s.account.bareJid())) {
                s.deliver(Stanzas.error(request, "auth", "registration-required", 407, "This group chat is for invited members."));
                return null;
            }
            Session holder = r.occupants.get(nick);
            if (holder != null && holder.account != s.account) {
                s.deliver(Stanzas.error(request, "cancel", "conflict", 409, "The nickname is in use."));
                return null;
            }
            if (r.occupants.size() >= r.maxUsers) {
                s.deliver(Stanzas.error(request, "wait", "service-unavailable", 503, "The room is full."));
                return null;
            }
        }
        // Existing occupants to the newcomer, then the newcomer to everyone (itself with 110/201).
        for (Map.Entry<String, Session> e : r.occupants.entrySet()) {
            s.deliver(occupantPresence(r, e.getKey(), e.getValue(), e.getValue().presence, s, null));
        }
        r.occupants.put(nick, s);
        broadcastPresence(r, s, nick, request, created ? "201" : null);
        for (XmlElement h : r.history) s.deliver(Router.withTo(h, s.fullJid()));
        if (r.subject != null) {
            s.deliver(new XmlElement("message").attr("type", "groupchat").attr("from", r.jid()).attr("to", s.fullJid())
                    .textChild("subject", r.subject));
        }
        return r;
    }

    private void broadcastPresence(Room r, Session who, String nick, XmlElement presence, String extraStatus) {
        for (Session t : r.occupants.values()) {
            t.deliver(occupantPresence(r, nick, who, presence, t, t == who ? extraStatus : null));
        }
    }

    private XmlElement occupantPresence(Room r, String nick, Session who, XmlElement presence, Session to, String extraStatus) {
        XmlElement p = new XmlElement("presence").attr("from", r.jid() + "/" + nick).attr("to", to.fullJid());
        if (presence != null) {
            for (XmlElement c : presence.children) {
                if (c.name.equals("show") || c.name.equals("status") || c.name.equals("priority")) p.add(c.copy());
            }
        }
        boolean owner = who.account.bareJid().equals(r.owner);
        XmlElement x = p.child("x", MUC_USER);
        x.child("item").attr("affiliation", owner ? "owner" : "member").attr("role", owner ? "moderator" : "participant")
                .attr("jid", who.fullJid()).attr("nick", nick);
        if (to == who) x.child("status").attr("code", "110");
        if (extraStatus != null) x.child("status").attr("code", extraStatus);
        return p;
    }

    void leave(Room r, Session s, String status) {
        String nick = r.nickOf(s);
        if (nick == null) return;
        for (Session t : r.occupants.values()) {
            XmlElement p = new XmlElement("presence").attr("type", "unavailable").attr("from", r.jid() + "/" + nick)
                    .attr("to", t.fullJid());
            if (status != null) p.textChild("status", status);
            XmlElement x = p.child("x", MUC_USER);
            x.child("item").attr("affiliation", "none").attr("role", "none");
            if (t == s) x.child("status").attr("code", "110");
            if (!t.closed) t.deliver(p);
        }
        r.occupants.remove(nick);
        if (r.occupants.isEmpty() && !r.persistent) svc.rooms.remove(r.name);
    }

    void leaveAll(Session s, String status) {
        for (Room r : new ArrayList<Room>(svc.rooms.values())) {
            if (r.nickOf(s) != null) leave(r, s, status);
        }
    }

    // ---------------------------------------------------------------- messages

    void message(Session s, XmlElement m) {
        Room r = room(m.attr("to"));
        if (r == null) {
            if (!"error".equals(m.attr("type"))) s.deliver(Stanzas.error(m, "cancel", "item-not-found", 404, "No such room."));
            return;
        }
        XmlElement ux = m.get("x", MUC_USER);
        if (ux != null && !ux.all("invite").isEmpty()) {
            for (XmlElement inv : ux.all("invite")) invite(s, r, inv.attr("to"), inv.childText("reason"));
            return;
        }
        String nick = r.nickOf(s);
        String toNick = Jid.resource(m.attr("to"));
        if (nick == null) {
            s.deliver(Stanzas.error(m, "modify", "not-acceptable", 406, "Join the room first."));
            return;
        }
        if (toNick != null) {
            // A private message to one occupant.
            Session t = r.occupants.get(toNick);
            if (t == null) {
                s.deliver(Stanzas.error(m, "cancel", "item-not-found", 404, "No such occupant."));
                return;
            }
            XmlElement c = m.copy();
            c.attr("from", r.jid() + "/" + nick).attr("to", t.fullJid());
            t.deliver(c);
            return;
        }
        if (!"groupchat".equals(m.attr("type"))) {
            s.deliver(Stanzas.error(m, "modify", "bad-request", 400, "Room messages are of type groupchat."));
            return;
        }
        String subject = m.childText("subject");
        if (subject != null) r.subject = subject;
        XmlElement base = m.copy();
        base.attr("from", r.jid() + "/" + nick);
        for (Session t : r.occupants.values()) t.deliver(Router.withTo(base, t.fullJid()));
        if (m.get("body") != null) {
            XmlElement h = base.copy();
            h.child("delay", "urn:xmpp:delay").attr("from", r.jid()).attr("stamp", Stanzas.stamp(System.currentTimeMillis()));
            r.history.add(h);
            while (r.history.size() > 20) r.history.remove(0);
        }
    }

    /** Sends a room invitation (mediated, XEP-0045 7.8.2, plus jabber:x:conference). */
    void invite(Session s, Room r, String who, String reason) {
        if (who == null) return;
        String jid = Jid.bare(Jid.qualify(who));
        Account b = svc.accountForJid(jid);
        if (b == null) {
            s.deliver(new XmlElement("message").attr("type", "error").attr("from", r.jid()).attr("to", s.fullJid())
                    .add(new XmlElement("error").attr("code", "404").attr("type", "cancel")
                            .add(XmlElement.of("item-not-found", Stanzas.STANZA_NS))));
            return;
        }
        r.invited.add(jid);
        XmlElement m = new XmlElement("message").attr("from", r.jid()).attr("to", jid);
        XmlElement x = m.child("x", MUC_USER);
        XmlElement inv = x.child("invite").attr("from", s.account.bareJid());
        if (reason != null) inv.textChild("reason", reason);
        if (r.isLocked()) x.textChild("password", r.password);
        m.child("x", "jabber:x:conference").attr("jid", r.jid()).attr("reason", reason);
        svc.router.route(jid, m, true);
    }

    // ---------------------------------------------------------------- iq: lists, occupants, configuration

    void iq(Session s, XmlElement iq, XmlElement q) {
        String to = iq.attr("to");
        String ns = q == null ? "" : q.xmlns();
        String type = iq.attr("type");
        if (Jid.node(to) == null) {
            if (DISCO_ITEMS.equals(ns)) {
                XmlElement res = Stanzas.query(DISCO_ITEMS);
                List<Room> list = search(null, false);
                int[] page = page(q.get("set", RSM), list.size());
                for (int i = page[0]; i < page[1]; i++) {
                    Room r = list.get(i);
                    res.add(new XmlElement("item").attr("jid", r.jid()).attr("name", r.title + " (" + r.occupants.size() + ")"));
                }
                res.add(rsmSet(page, list.size()));
                s.deliver(Stanzas.result(iq, res));
            } else if (DISCO_INFO.equals(ns)) {
                XmlElement res = Stanzas.query(DISCO_INFO);
                res.child("identity").attr("category", "conference").attr("type", "text").attr("name", "Chat rooms");
                res.child("feature").attr("var", MUC);
                s.deliver(Stanzas.result(iq, res));
            } else if (!svc.requests.iq(s, iq, q)) {
                s.deliver(Stanzas.error(iq, "cancel", "feature-not-implemented", 501, null));
            }
            return;
        }
        Room r = room(to);
        if (r == null) {
            if (!svc.requests.iq(s, iq, q)) s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "No such room."));
            return;
        }
        boolean owner = s.account.bareJid().equals(r.owner);
        if (DISCO_ITEMS.equals(ns)) {
            XmlElement res = Stanzas.query(DISCO_ITEMS);
            for (String nick : r.occupants.keySet()) res.add(new XmlElement("item").attr("jid", r.jid() + "/" + nick).attr("name", nick));
            s.deliver(Stanzas.result(iq, res));
        } else if (DISCO_INFO.equals(ns)) {
            s.deliver(Stanzas.result(iq, info(r)));
        } else if (MUC_OWNER.equals(ns)) {
            if (!owner) {
                s.deliver(Stanzas.error(iq, "auth", "forbidden", 403, "Only the owner can configure the room."));
            } else if ("get".equals(type)) {
                s.deliver(Stanzas.result(iq, XmlElement.of("query", MUC_OWNER).add(configForm(r))));
            } else if (q.get("destroy") != null) {
                for (Session t : new ArrayList<Session>(r.occupants.values())) leave(r, t, "The room was closed.");
                svc.rooms.remove(r.name);
                s.deliver(Stanzas.result(iq));
            } else {
                XmlElement form = q.get("x", "jabber:x:data");
                if (form != null) applyConfig(r, form);
                s.deliver(Stanzas.result(iq));
            }
        } else if (MUC_ADMIN.equals(ns)) {
            XmlElement res = XmlElement.of("query", MUC_ADMIN);
            for (Map.Entry<String, Session> e : r.occupants.entrySet()) {
                boolean o = e.getValue().account.bareJid().equals(r.owner);
                res.add(new XmlElement("item").attr("nick", e.getKey()).attr("jid", e.getValue().account.bareJid())
                        .attr("affiliation", o ? "owner" : "member").attr("role", o ? "moderator" : "participant"));
            }
            s.deliver(Stanzas.result(iq, res));
        } else if (!svc.requests.iq(s, iq, q)) {
            s.deliver(Stanzas.error(iq, "cancel", "feature-not-implemented", 501, null));
        }
    }

    XmlElement info(Room r) {
        XmlElement res = Stanzas.query(DISCO_INFO);
        res.child("identity").attr("category", "conference").attr("type", "text").attr("name", r.title);
        res.child("feature").attr("var", MUC);
        res.child("feature").attr("var", r.isLocked() ? "muc_passwordprotected" : "muc_unsecured");
        res.child("feature").attr("var", r.listed ? "muc_public" : "muc_hidden");
        res.child("feature").attr("var", r.persistent ? "muc_persistent" : "muc_temporary");
        XmlElement x = res.child("x", "jabber:x:data").attr("type", "result");
        field(x, "FORM_TYPE", "http://jabber.org/protocol/muc#roominfo");
        field(x, "muc#roominfo_description", r.description);
        field(x, "muc#roominfo_occupants", String.valueOf(r.occupants.size()));
        field(x, "muc#roominfo_subject", r.subject == null ? "" : r.subject);
        return res;
    }

    private XmlElement configForm(Room r) {
        XmlElement x = XmlElement.of("x", "jabber:x:data").attr("type", "form");
        field(x, "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
        field(x, "muc#roomconfig_roomname", r.title);
        field(x, "muc#roomconfig_roomdesc", r.description);
        field(x, "muc#roomconfig_publicroom", r.listed ? "1" : "0");
        field(x, "muc#roomconfig_persistentroom", r.persistent ? "1" : "0");
        field(x, "muc#roomconfig_passwordprotectedroom", r.isLocked() ? "1" : "0");
        field(x, "muc#roomconfig_roomsecret", r.password == null ? "" : r.password);
        field(x, "muc#roomconfig_maxusers", String.valueOf(r.maxUsers));
        return x;
    }

    private static void field(XmlElement x, String var, String value) {
        x.child("field").attr("var", var).textChild("value", value);
    }

    void applyConfig(Room r, XmlElement form) {
        boolean protect = r.isLocked();
        String secret = r.password;
        for (XmlElement f : form.all("field")) {
            String var = f.attr("var");
            String v = f.childText("value");
            if (var == null || v == null) continue;
            boolean on = v.equals("1") || v.equalsIgnoreCase("true");
            if (var.endsWith("roomname")) r.title = v;
            else if (var.endsWith("roomdesc")) r.description = v;
            else if (var.endsWith("publicroom")) r.listed = on;
            else if (var.endsWith("persistentroom")) r.persistent = on;
            else if (var.endsWith("passwordprotectedroom")) protect = on;
            else if (var.endsWith("roomsecret")) secret = v;
            else if (var.endsWith("maxusers")) {
                try {
                    r.maxUsers = Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    // keep the old limit
                }
            }
        }
        r.password = protect && secret != null && secret.length() > 0 ? secret : null;
    }

    // ---------------------------------------------------------------- listing and search

    /** Listed rooms whose name or title contains the text (any when null), optionally only open ones. */
    List<Room> search(String text, boolean hidePrivate) {
        List<Room> out = new ArrayList<Room>();
        String t = text == null ? null : text.toLowerCase();
        for (Room r : svc.rooms.values()) {
            if (!r.listed) continue;
            if (hidePrivate && r.isLocked()) continue;
            if (t != null && t.length() > 0 && r.name.indexOf(t) < 0 && r.title.toLowerCase().indexOf(t) < 0) continue;
            out.add(r);
        }
        return out;
    }

    /** {from, to} indexes of the page asked for by an RSM set (max, index or after), default 10 items. */
    static int[] page(XmlElement set, int total) {
        int max = 10;
        int from = 0;
        if (set != null) {
            try {
                if (set.childText("max") != null) max = Integer.parseInt(set.childText("max"));
                if (set.childText("index") != null) from = Integer.parseInt(set.childText("index"));
                else if (set.childText("after") != null && set.childText("after").length() > 0)
                    from = Integer.parseInt(set.childText("after")) + 1;
            } catch (NumberFormatException e) {
                // defaults
            }
        }
        from = Math.max(0, Math.min(from, total));
        return new int[] { from, Math.min(total, from + Math.max(0, max)) };
    }

    static XmlElement rsmSet(int[] page, int total) {
        XmlElement set = XmlElement.of("set", RSM);
        if (page[1] > page[0]) {
            set.child("first").attr("index", String.valueOf(page[0])).setText(String.valueOf(page[0]));
            set.textChild("last", String.valueOf(page[1] - 1));
        }
        set.textChild("count", String.valueOf(total));
        return set;
    }
}
