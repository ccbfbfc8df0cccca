// Stand-in chat service (not the product): the service's own requests (namespaces urn:talkwave.example:*), per the table in CallErrorCodes.
package chatservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Called with the service lock held. */
public class OwnRequests {
    private static final String NS = ServiceRequests.NS;

    /** Countries by continent code: "code:name". */
    private static final String[][] CONTINENTS = {
            { "AFR", "20:Egypt", "212:Morocco", "234:Nigeria", "254:Kenya", "27:South Africa" },
            { "ASI", "86:China", "91:India", "81:Japan", "82:South Korea", "65:Singapore", "971:United Arab Emirates" },
            { "EUR", "43:Austria", "32:Belgium", "45:Denmark", "358:Finland", "33:France", "49:Germany", "39:Italy",
                    "31:Netherlands", "47:Norway", "48:Poland", "34:Spain", "46:Sweden", "41:Switzerland", "44:United Kingdom" },
            { "NAM", "1:Canada", "52:Mexico", "1:United States" },
            { "OCE", "61:Australia", "64:New Zealand" },
            { "SAM", "54:Argentina", "55:Brazil", "56:Chile", "57:Colombia" } };

    /** Country codes with a local voice access point. */
    private static final String[] ACCESS_POINTS = { "1", "31", "32", "33", "34", "39", "41", "43", "44", "45", "46", "47",
            "49", "61" };

    private static final String[][] LANGUAGES = { { "en", "English" }, { "de", "Deutsch" }, { "nl", "Nederlands" },
            { "fr", "Francais" }, { "es", "Espanol" }, { "it", "Italiano" }, { "sv", "Svenska" }, { "pl", "Polski" } };

    private final ChatService svc;
    private final ServiceRequests parent;
    private int counter = 0;
    /** Buzz id -> {sender bare JID, recipient bare JID}. */
    private final Map<String, String[]> buzzes = new LinkedHashMap<String, String[]>();
    /** Incoming call requests being rung: ring id -> {caller full JID, id of the caller's set-up}. */
    private final Map<String, String[]> rings = new LinkedHashMap<String, String[]>();
    /** File offers waiting for their transfer: request id -> {from, to, name, size, description}. */
    private final Map<String, String[]> offers = new LinkedHashMap<String, String[]>();
    /** Transfers under way: request id -> the bytes received so far. */
    private final Map<String, java.io.ByteArrayOutputStream> uploads = new LinkedHashMap<String, java.io.ByteArrayOutputStream>();

    OwnRequests(ChatService svc, ServiceRequests parent) {
        this.svc = svc;
        this.parent = parent;
    }

    /** Attribute, or else the text of the child element, of that name. */
    static String v(XmlElement e, String name) {
        if (e == null) return null;
        String a = e.attr(name);
        return a != null ? a : e.childText(name);
    }

    static boolean truth(String s) {
        return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equals("1") || s.trim().equalsIgnoreCase("yes"));
    }

    private String nextId(String prefix) {
        return prefix + (++counter);
    }

    boolean iq(Session s, XmlElement iq, XmlElement q, String kind, String type) {
        String el = q.name;
        boolean get = "get".equals(type);
        if (kind.equals("call")) {
            if (el.equals("dial")) dial(s, iq, q);
            else answerCall(s, iq, q);
        } else if (kind.equals("groupchat")) {
            groupChat(s, iq, q);
        } else if (kind.equals("rooms")) {
            rooms(s, iq, q);
        } else if (kind.equals("account")) {
            account(s, iq, q, get);
        } else if (kind.equals("client")) {
            client(s, iq, q);
        } else if (kind.equals("rosterver")) {
            s.deliver(Stanzas.result(iq, XmlElement.of("roster", NS + kind).attr("version", String.valueOf(s.account.rosterVersion))));
        } else if (kind.equals("status")) {
            // Status texts of several buddies (their profile's status field).
            XmlElement r = XmlElement.of("buddies", NS + kind);
            for (XmlElement b : q.all("buddy")) {
                Account other = svc.accountForJid(Jid.qualify(v(b, "name")));
                String st = other == null ? null : statusOf(other);
                r.add(new XmlElement("buddy").attr("name", v(b, "name")).setText(st == null ? "" : st));
            }
            s.deliver(Stanzas.result(iq, r));
        } else if (kind.equals("messages")) {
            s.deliver(Stanzas.result(iq, serverMessages(0)));
        } else if (kind.equals("requests")) {
            requests(s, iq, q, get);
        } else if (kind.equals("profile")) {
            profile(s, iq, q, get);
        } else if (kind.equals("search")) {
            contactSearch(s, iq, q);
        } else if (kind.equals("invite")) {
            invite(s, iq, q);
        } else if (kind.equals("backup")) {
            backup(s, iq, q, el);
        } else if (kind.equals("file")) {
            file(s, iq, q);
        } else {
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- calls (not rebuilt: answered from the registered numbers)

    /** A call request: a callback or a number to dial, worked out from the caller's registered number. */
    private void dial(Session s, XmlElement iq, XmlElement q) {
        Account a = s.account;
        List<XmlElement> parties = q.all("party");
        if (parties.isEmpty()) {
            s.deliver(Stanzas.error(iq, "modify", "bad-request", 400, "Nobody to call."));
            return;
        }
        if (a.phone == null || a.phone.length() == 0) {
            s.deliver(Stanzas.error(iq, "auth", "registration-required", 407, "Register your phone number to make calls."));
            return;
        }
        StringBuilder targets = new StringBuilder();
        String peer = null;
        Account callee = null;
        for (XmlElement p : parties) {
            String jid = p.attr("jid");
            String ptype = p.attr("type") == null ? "quabedor" : p.attr("type");
            if (jid == null || jid.length() == 0) continue;
            if (ptype.equals("tel")) {
                targets.append(targets.length() > 0 ? "," : "").append(jid);
            } else if (ptype.equals("voicemail")) {
                Account b = svc.accountForJid(Jid.qualify(jid));
                targets.append(targets.length() > 0 ? "," : "").append("voicemail:").append(b == null ? jid : b.username);
                // A voice message for another user: listed among their call responses (their voice messages).
                if (b != null && b != a) b.callResponses.add(new XmlElement("response").attr("id", nextId("voice")).attr("jid", a.bareJid())
                        .attr("time", Stanzas.stamp(System.currentTimeMillis())).attr("outdated", "false").setText(a.username + " left you a voice message."));
            } else {
                Account b = ptype.equals("quabedor") || Jid.domain(Jid.qualify(jid)).equals(ChatService.DOMAIN)
                        ? svc.accountForJid(Jid.qualify(jid)) : null;
                if (b == null && !ptype.equals("quabedor")) {
                    // A contact on another network: reached through the gateway the user registered.
                    String gw = gatewayFor(a, ptype);
                    if (gw == null) {
                        s.deliver(Stanzas.error(iq, "cancel", "not-allowed", 405, "You are not registered with " + ptype + "."));
                        return;
                    }
                    targets.append(targets.length() > 0 ? "," : "").append(ptype + ":" + jid);
                    continue;
                }
                if (b == null) {
                    s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "No such user: " + jid));
                    return;
                }
                peer = b.bareJid();
                callee = b;
                targets.append(targets.length() > 0 ? "," : "").append(b.phone.length() > 0 ? b.phone : b.username);
                ringUser(a, b, s.fullJid(), iq.attr("id"));
            }
        }
        String cc = countryOf(a.phone);
        boolean local = cc != null && contains(ACCESS_POINTS, cc);
        boolean callback = truth(a.settings.get("callback"));
        XmlElement r = XmlElement.of("dial", NS + "call");
        r.attr("action", "accept");
        r.attr("peer", peer == null ? targets.toString() : peer);
        r.attr("source", "quabedor");
        r.attr("user", a.bareJid());
        r.attr("module", "quabedor");
        // One user with a phone in the caller's country is called directly at that number (voice);
        // otherwise the caller dials the service's access point, which connects the call.
        boolean direct = parties.size() == 1 && callee != null && cc != null && cc.equals(countryOf(callee.phone));
        r.attr("voice", String.valueOf(direct));
        r.attr("callback", String.valueOf(callback));
        r.attr("noaccesspoint", String.valueOf(!direct && !local));
        if (!callback) r.attr("number", direct ? callee.phone : accessNumber(local ? cc : "44"));
        svc.calls.add(new String[] { a.bareJid(), targets.toString(), parties.get(0).attr("type"), callback ? "callback " + a.phone : "dial " + r.attr("number") });
        s.deliver(Stanzas.result(iq, r));
    }

    private static String gatewayFor(Account a, String protocol) {
        String p = protocol.toLowerCase();
        if (p.equals("google")) p = "gtalk";
        for (String gw : a.gateways.keySet()) if (gw.startsWith(p + ".")) return gw;
        return null;
    }

    /** Tells the callee about the call (an incoming call request), or keeps it for when they come back. */
    private void ringUser(Account caller, Account callee, String callerJid, String setupId) {
        String id = nextId("call");
        rings.put(id, new String[] { callerJid, setupId });
        List<Session> on = svc.sessionsOf(callee.username);
        if (on.isEmpty()) {
            callee.callRequests.add(new XmlElement("request").attr("id", id).attr("jid", caller.bareJid()).attr("type", "call")
                    .attr("time", Stanzas.stamp(System.currentTimeMillis())).setText(caller.username + " tried to call you."));
            return;
        }
        for (Session t : on) {
            XmlElement push = new XmlElement("iq").attr("type", "set").attr("id", id).attr("from", ChatService.DOMAIN).attr("to", t.fullJid());
            // No number: the callee is asked (accept / reject); the number to dial goes to the caller.
            push.child("call", NS + "call").attr("action", "request").attr("peer", callerJid).attr("source", "quabedor")
                    .attr("voice", "true").attr("callback", "false").attr("noaccesspoint", "false");
            t.deliver(push);
        }
    }

    /** The callee's (or caller's) answer: accept, reject or cancel; echoed, and passed on to the other side. */
    private void answerCall(Session s, XmlElement iq, XmlElement q) {
        String action = v(q, "action");
        String peer = v(q, "peer");
        s.deliver(Stanzas.result(iq));
        String[] ring = rings.remove(iq.attr("id"));
        if (ring != null) {
            // The callee's answer to a ringing call goes back as the answer to the caller's set-up.
            XmlElement d = XmlElement.of("dial", NS + "call").attr("action", action).attr("peer", s.account.bareJid())
                    .attr("source", "quabedor");
            svc.router.route(ring[0], new XmlElement("iq").attr("type", "result").attr("id", ring[1])
                    .attr("from", ChatService.DOMAIN).attr("to", ring[0]).add(d), false);
            svc.calls.add(new String[] { s.account.bareJid(), ring[0], "answer", action });
            Account b = s.account;
            if ("accept".equals(action) && b.phone != null && b.phone.length() > 0) {
                // The callee joins by phone too: a callback, or a number to dial, for the same peer.
                String cc = countryOf(b.phone);
                boolean local = cc != null && contains(ACCESS_POINTS, cc);
                boolean callback = truth(b.settings.get("callback"));
                XmlElement push = new XmlElement("iq").attr("type", "set").attr("id", nextId("join")).attr("from", ChatService.DOMAIN).attr("to", s.fullJid());
                XmlElement c = push.child("call", NS + "call").attr("action", "request").attr("peer", ring[0]).attr("source", "quabedor")
                        .attr("voice", "false").attr("callback", String.valueOf(callback)).attr("noaccesspoint", String.valueOf(!local));
                if (!callback) c.attr("number", accessNumber(local ? cc : "44"));
                s.deliver(push);
            }
            return;
        }
        // The caller's cancel (its id is the set-up's): the call no longer rings.
        rings.values().removeIf(r -> r[1] != null && r[1].equals(iq.attr("id")));
        if (peer == null) return;
        Account other = svc.accountForJid(peer);
        if (other == null) return;
        XmlElement c = XmlElement.of("call", NS + "call").attr("action", action).attr("peer", s.fullJid())
                .attr("source", v(q, "source") == null ? "quabedor" : v(q, "source"));
        XmlElement res = new XmlElement("iq").attr("type", "result").attr("id", iq.attr("id")).attr("from", ChatService.DOMAIN)
                .attr("to", peer).add(c);
        if (!svc.router.route(peer, res, false)) {
            other.callResponses.add(new XmlElement("response").attr("id", nextId("resp")).attr("jid", s.account.bareJid())
                    .attr("time", Stanzas.stamp(System.currentTimeMillis())).attr("outdated", "false").attr("action", action));
        }
        svc.calls.add(new String[] { s.account.bareJid(), peer, "answer", action });
    }

    static String countryOf(String phone) {
        String d = Phones.digits(phone);
        if (phone == null || !(phone.trim().startsWith("+") || phone.trim().startsWith("00"))) return null;
        for (int len = 1; len <= 3 && len <= d.length(); len++) {
            String cc = d.substring(0, len);
            for (String[] cont : CONTINENTS) {
                for (int i = 1; i < cont.length; i++) if (cont[i].startsWith(cc + ":")) return cc;
            }
        }
        return null;
    }

    private static String accessNumber(String cc) {
        return "+" + cc + "800555" + (100 + cc.length());
    }

    private static boolean contains(String[] list, String v) {
        for (String x : list) if (x.equals(v)) return true;
        return false;
    }

    // ---------------------------------------------------------------- group chats and room search

    /** Creates the private group chat (or joins it when it exists and the user was invited). */
    private void groupChat(Session s, XmlElement iq, XmlElement q) {
        String room = v(q, "room");
        String nick = v(q, "nick");
        if (room == null || room.length() == 0) room = s.account.username + "-" + (++counter);
        if (nick == null || nick.length() == 0) nick = s.account.username;
        Room r = svc.roomHandler.join(s, room.indexOf('@') >= 0 ? Jid.node(room) : room, nick, null, iq, true);
        if (r == null) return;
        XmlElement g = XmlElement.of("groupchat", NS + "groupchat").attr("room", r.name).attr("nick", nick).attr("jid", r.jid());
        s.deliver(Stanzas.result(iq, g));
    }

    /** Room search: listed rooms matching the text, a page of them, with the total. */
    private void rooms(Session s, XmlElement iq, XmlElement q) {
        String text = v(q, "search");
        int max = parse(v(q, "max"), 10);
        int offset = parse(v(q, "offset"), 0);
        List<Room> found = svc.roomHandler.search(text, truth(v(q, "hideprivate")));
        XmlElement r = XmlElement.of("rooms", NS + "rooms").attr("total", String.valueOf(found.size()));
        for (int i = Math.max(0, offset); i < found.size() && i < offset + max; i++) {
            Room room = found.get(i);
            r.add(new XmlElement("room").attr("name", room.name).attr("occupants", String.valueOf(room.occupants.size()))
                    .attr("capacity", String.valueOf(room.maxUsers)).attr("locked", String.valueOf(room.isLocked())));
        }
        s.deliver(Stanzas.result(iq, r));
    }

    /** The server messages with an id above {@code after} (the id is the position + 1). */
    private XmlElement serverMessages(int after) {
        XmlElement r = XmlElement.of("messages", NS + "messages");
        for (int i = Math.max(after, 0); i < svc.serverMessages.size(); i++) {
            String[] m = svc.serverMessages.get(i);
            r.add(new XmlElement("message").attr("id", String.valueOf(i + 1)).attr("revision", "1").attr("label", m[0]).setText(m[1]));
        }
        return r;
    }

    static int parse(String v, int dflt) {
        try {
            return v == null ? dflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---------------------------------------------------------------- account settings

    private void account(Session s, XmlElement iq, XmlElement q, boolean get) {
        Account a = s.account;
        String ns = NS + "account";
        String el = q.name;
        if (el.equals("settings")) {
            if (get) {
                XmlElement r = XmlElement.of("settings", ns);
                r.textChild("allowbuzz", a.allowBuzz ? "True" : "False");
                for (Map.Entry<String, String> e : a.settings.entrySet()) r.textChild(e.getKey(), e.getValue());
                s.deliver(Stanzas.result(iq, r));
            } else {
                for (XmlElement f : q.children) {
                    String val = f.getText().trim();
                    if (f.name.equalsIgnoreCase("allowbuzz")) a.allowBuzz = truth(val);
                    else a.settings.put(f.name, val);
                }
                // Also accepted as attributes: field="allowbuzz" value="True".
                if (q.attr("field") != null) {
                    if (q.attr("field").equalsIgnoreCase("allowbuzz")) a.allowBuzz = truth(q.attr("value"));
                    else a.settings.put(q.attr("field"), q.attr("value"));
                }
                s.deliver(Stanzas.result(iq));
            }
        } else if (el.equals("phone")) {
            if (!get) {
                String number = v(q, "number");
                if (number != null && number.trim().length() > 0) {
                    for (Account other : svc.accounts.values()) {
                        if (other != a && Phones.same(other.phone, number)) {
                            s.deliver(Stanzas.error(iq, "cancel", "conflict", 409, "This number is registered by another user."));
                            return;
                        }
                    }
                    a.phone = number.trim();
                } else if (number != null) {
                    a.phone = "";
                }
                if (v(q, "country") != null) a.country = v(q, "country");
            }
            s.deliver(Stanzas.result(iq, XmlElement.of("phone", ns).attr("number", a.phone).attr("country", a.country)));
        } else if (el.equals("countries")) {
            String cont = v(q, "continent");
            XmlElement r = XmlElement.of("countries", ns);
            for (String[] c : CONTINENTS) {
                if (cont == null || !c[0].equalsIgnoreCase(cont) && !(c[0].equals("OCE") && cont.equalsIgnoreCase("AUS"))) continue;
                for (int i = 1; i < c.length; i++) {
                    int colon = c[i].indexOf(':');
                    r.add(new XmlElement("country").attr("code", c[i].substring(0, colon)).attr("name", c[i].substring(colon + 1)));
                }
            }
            s.deliver(Stanzas.result(iq, r));
        } else if (el.equals("prefix")) {
            s.deliver(Stanzas.result(iq, XmlElement.of("prefix", ns).setText(international(v(q, "country"), v(q, "number")))));
        } else if (el.equals("email")) {
            if (!get) {
                String mail = q.getText().trim();
                if (mail.length() == 0 && v(q, "email") != null) mail = v(q, "email");
                if (mail.length() > 0 && (mail.indexOf('@') < 1 || mail.indexOf('.') < 0)) {
                    s.deliver(Stanzas.error(iq, "modify", "not-acceptable", 406, "That is not an e-mail address."));
                    return;
                }
                a.email = mail;
                s.deliver(Stanzas.result(iq));
            } else {
                s.deliver(Stanzas.result(iq, XmlElement.of("email", ns).setText(a.email)));
            }
        } else if (el.equals("credits")) {
            s.deliver(Stanzas.result(iq, XmlElement.of("credits", ns).setText(String.valueOf(a.credits))));
        } else {
            s.deliver(Stanzas.error(iq, "cancel", "feature-not-implemented", 501, null));
        }
    }

    /** A number in international form (+CC...), from the country code and a national or international number; "" if unknown. */
    static String international(String country, String number) {
        if (number == null) return "";
        String n = number.trim();
        String d = Phones.digits(n);
        if (d.length() == 0) return "";
        if (n.startsWith("+") || n.startsWith("00")) return "+" + d;
        String cc = country == null ? "" : Phones.digits(country);
        boolean known = false;
        for (String[] c : CONTINENTS) for (int i = 1; i < c.length; i++) if (c[i].startsWith(cc + ":")) known = true;
        if (!known) return "";
        while (d.startsWith("0")) d = d.substring(1);
        return "+" + cc + d;
    }

    // ---------------------------------------------------------------- client version, names probe, device report

    private void client(Session s, XmlElement iq, XmlElement q) {
        String ns = NS + "client";
        if (q.name.equals("names")) {
            s.deliver(Stanzas.result(iq, XmlElement.of("names", ns).attr("short", "false")));
        } else if (q.name.equals("report")) {
            s.account.reports.add(q.copy());
            // answered with the server messages newer than the highest id the phone stores
            s.deliver(Stanzas.result(iq, serverMessages(parse(q.attr("maxid"), 0))));
        } else {
            String version = v(q, "version");
            s.account.clientVersion = version;
            if (newer(svc.latestVersion, version)) {
                XmlElement c = XmlElement.of("client", ns);
                c.child("update").attr("version", svc.latestVersion).attr("url", svc.updateUrl);
                s.deliver(Stanzas.result(iq, c));
            } else {
                s.deliver(Stanzas.result(iq, XmlElement.of("client", ns)));
            }
        }
    }

    /** True if version a is later than b (dotted numbers). */
    static boolean newer(String a, String b) {
        String[] x = (a == null ? "0" : a).split("[^0-9]+");
        String[] y = (b == null ? "0" : b).split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i], 0) : 0;
            int r = i < y.length ? parse(y[i], 0) : 0;
            if (p != r) return p > r;
        }
        return false;
    }

    // ---------------------------------------------------------------- pending call requests / responses

    private void requests(Session s, XmlElement iq, XmlElement q, boolean get) {
        Account a = s.account;
        String ns = NS + "requests";
        if (q.name.equals("responses")) {
            XmlElement r = XmlElement.of("responses", ns);
            for (XmlElement x : a.callResponses) r.add(x.copy());
            for (XmlElement x : a.callResponses) x.attr("outdated", "true");
            s.deliver(Stanzas.result(iq, r));
        } else if (get) {
            XmlElement r = XmlElement.of("requests", ns);
            for (XmlElement x : a.callRequests) r.add(x.copy());
            s.deliver(Stanzas.result(iq, r));
        } else {
            // Acknowledged requests are forgotten.
            for (XmlElement ack : q.all("request")) {
                String id = v(ack, "id");
                for (Iterator<XmlElement> i = a.callRequests.iterator(); i.hasNext();) {
                    if (i.next().attr("id").equals(id)) i.remove();
                }
            }
            s.deliver(Stanzas.result(iq));
        }
    }

    // ---------------------------------------------------------------- profiles and contact search

    private void profile(Session s, XmlElement iq, XmlElement q, boolean get) {
        Account a = s.account;
        String ns = NS + "profile";
        if (get) {
            String jid = v(q, "jid");
            boolean own = jid == null || jid.length() == 0 || Jid.bare(Jid.qualify(jid)).equals(a.bareJid());
            Account b = own ? a : svc.accountForJid(Jid.qualify(jid));
            if (b == null) {
                s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "No such user."));
                return;
            }
            XmlElement r = XmlElement.of("profile", ns).attr("jid", b.bareJid());
            for (Map.Entry<String, String> e : b.profile.entrySet()) {
                if (own || ServiceRequests.isPublic(e.getKey())) r.textChild(e.getKey(), e.getValue());
            }
            s.deliver(Stanzas.result(iq, r));
            return;
        }
        String oldStatus = statusOf(a);
        for (XmlElement f : q.children) a.profile.put(f.name, f.getText().trim());
        s.deliver(Stanzas.result(iq));
        String status = statusOf(a);
        if (status != null && !status.equals(oldStatus)) {
            // The status text goes to everyone subscribed to the user.
            for (Account.RosterItem it : a.roster.values()) {
                if (!it.hasFrom()) continue;
                Account b = svc.accountForJid(it.jid);
                if (b == null) continue;
                XmlElement m = new XmlElement("message").attr("from", a.bareJid()).attr("to", b.bareJid());
                m.child("status", NS + "status").setText(status);
                svc.router.route(b.bareJid(), m, false);
            }
        }
    }

    private static String statusOf(Account a) {
        for (Map.Entry<String, String> e : a.profile.entrySet()) if (e.getKey().equalsIgnoreCase("status")) return e.getValue();
        return null;
    }

    private void contactSearch(Session s, XmlElement iq, XmlElement q) {
        String name = v(q, "name");
        List<Account> found = parent.findUsers(name, s.account);
        XmlElement set = q.get("set", Rooms.RSM);
        int max = set == null ? 10 : parse(set.childText("max"), 10);
        int from = 0;
        String after = set == null ? null : set.childText("after");
        if (after != null && after.length() > 0) {
            from = parse(after, -1) + 1;
            if (from == 0) {
                for (int i = 0; i < found.size(); i++) {
                    Account b = found.get(i);
                    if (b.bareJid().equals(Jid.bare(Jid.qualify(after))) || b.username.equalsIgnoreCase(after)) from = i + 1;
                }
            }
        }
        if (set != null && set.childText("index") != null) from = parse(set.childText("index"), 0);
        if (found.isEmpty()) {
            s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "No contacts found."));
            return;
        }
        XmlElement r = XmlElement.of("search", NS + "search");
        int end = Math.min(found.size(), from + max);
        for (int i = from; i < end; i++) {
            Account b = found.get(i);
            r.add(new XmlElement("item").attr("jid", b.bareJid()).attr("name",
                    ServiceRequests.nz(b.profile.get("NICKNAME"), ServiceRequests.nz(b.profile.get("nickname"), b.username))));
        }
        XmlElement rs = r.child("set", Rooms.RSM);
        rs.child("first").attr("index", String.valueOf(from)).setText(end > from ? found.get(from).bareJid() : "");
        if (end > from) rs.textChild("last", found.get(end - 1).bareJid());
        rs.textChild("count", String.valueOf(found.size()));
        s.deliver(Stanzas.result(iq, r));
    }

    // ---------------------------------------------------------------- SMS invites (not rebuilt: recorded)

    private void invite(Session s, XmlElement iq, XmlElement q) {
        String ns = NS + "invite";
        if (q.name.equals("languages")) {
            XmlElement r = XmlElement.of("languages", ns);
            boolean pl = iq.attr("id") != null && iq.attr("id").endsWith("_PL");
            for (int pass = 0; pass < 2; pass++) {
                for (String[] l : LANGUAGES) {
                    boolean isPl = l[0].equals("pl");
                    if (pl ? (pass == 0) == isPl : pass == 0) r.add(new XmlElement("language").attr("code", l[0]).setText(l[1]));
                }
            }
            s.deliver(Stanzas.result(iq, r));
            return;
        }
        List<XmlElement> phones = q.all("phone");
        String name = v(q, "name");
        if (phones.isEmpty()) {
            s.deliver(Stanzas.error(iq, "modify", "bad-request", 400, "No phone number given."));
            return;
        }
        String lang = v(q, "lang");
        for (XmlElement p : phones) {
            String number = p.getText().trim();
            if (number.length() == 0) number = p.attr("number");
            if (number == null || Phones.digits(number).length() < 5) {
                s.deliver(Stanzas.error(iq, "modify", "not-acceptable", 406, "Not a phone number: " + number));
                return;
            }
        }
        for (XmlElement p : phones) {
            String number = p.getText().trim().length() > 0 ? p.getText().trim() : p.attr("number");
            svc.smsSent.add(new String[] { number, inviteText(lang, name == null ? s.account.username : name, s.account.username) });
        }
        s.deliver(Stanzas.result(iq));
    }

    private static String inviteText(String lang, String name, String user) {
        String l = lang == null ? "en" : lang.toLowerCase();
        if (l.startsWith("de")) return name + " laedt dich zu " + ChatService.DOMAIN + " ein. Benutzer: " + user;
        if (l.startsWith("nl")) return name + " nodigt je uit voor " + ChatService.DOMAIN + ". Gebruiker: " + user;
        return name + " invites you to " + ChatService.DOMAIN + ". Add " + user + " as a contact.";
    }

    // ---------------------------------------------------------------- phone-book backup and restore

    private void backup(Session s, XmlElement iq, XmlElement q, String el) {
        Account a = s.account;
        String ns = NS + "backup";
        if (el.equals("restore")) {
            XmlElement r = XmlElement.of("restore", ns);
            if (a.phoneBookBackup != null) for (XmlElement c : a.phoneBookBackup) r.add(c.copy());
            s.deliver(Stanzas.result(iq, r));
            return;
        }
        List<XmlElement> contacts = q.all("contact");
        if (contacts.isEmpty()) {
            // Backup start: the client is told to send its phone book.
            s.deliver(Stanzas.result(iq));
            return;
        }
        List<XmlElement> saved = new ArrayList<XmlElement>();
        for (XmlElement c : contacts) {
            if (v(c, "name") == null && v(c, "first") == null && v(c, "last") == null && c.all("phone").isEmpty()) {
                s.deliver(Stanzas.error(iq, "modify", "bad-request", 400, "A contact without name or number."));
                return;
            }
            saved.add(c.copy());
        }
        a.phoneBookBackup = saved;
        s.deliver(Stanzas.result(iq, XmlElement.of("backup", ns).attr("count", String.valueOf(saved.size()))));
    }

    // ---------------------------------------------------------------- the file store

    private void file(Session s, XmlElement iq, XmlElement q) {
        Account a = s.account;
        String ns = NS + "file";
        if (q.name.equals("files")) {
            XmlElement r = XmlElement.of("files", ns);
            for (Account.StoredFile f : a.files.values()) {
                r.add(new XmlElement("file").attr("name", f.name).attr("size", String.valueOf(f.size))
                        .attr("time", Stanzas.stamp(f.time)).attr("sender", f.from).setText(f.description));
            }
            s.deliver(Stanzas.result(iq, r));
            return;
        }
        String action = v(q, "action");
        if ("offer".equals(action)) {
            String to = v(q, "to");
            Account b = to == null || to.length() == 0 ? a : svc.accountForJid(Jid.qualify(to));
            String name = v(q, "name");
            long size = parse(v(q, "size"), -1);
            if (b == null) {
                s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "No such user."));
                return;
            }
            if (name == null || name.length() == 0 || size < 0) {
                s.deliver(Stanzas.error(iq, "modify", "bad-request", 400, "A file name and size are required."));
                return;
            }
            if (size > Integer.getInteger("chatservice.maxFile", 5 * 1024 * 1024).intValue()) {
                s.deliver(Stanzas.error(iq, "modify", "not-acceptable", 406, "The file is too large."));
                return;
            }
            String req = v(q, "request");
            if (req == null || req.length() == 0) req = nextId("file");
            String desc = q.getText().trim();
            offers.put(req, new String[] { a.bareJid(), b.username, name, String.valueOf(size), desc });
            s.deliver(Stanzas.result(iq, XmlElement.of("file", ns).attr("request", req).attr("status", "accepted")));
        } else if ("transfer".equals(action)) {
            // The recipient takes the offer: the sender is asked for the bytes (status ready), which come in
            // "data" chunks; an empty file is complete at once.
            String req = v(q, "request");
            String[] offer = req == null ? null : offers.get(req);
            if (offer == null || !offer[0].equals(a.bareJid())) {
                s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "No such file offer."));
                return;
            }
            uploads.put(req, new java.io.ByteArrayOutputStream());
            if (Long.parseLong(offer[3]) == 0) {
                finishUpload(s, iq, req);
            } else {
                s.deliver(Stanzas.result(iq, XmlElement.of("file", ns).attr("request", req).attr("status", "ready")));
            }
        } else if ("data".equals(action)) {
            // One Base64 chunk of a started transfer, in order; "pending" asks for the next, "sent" ends it.
            String req = v(q, "request");
            String[] offer = req == null ? null : offers.get(req);
            java.io.ByteArrayOutputStream got = req == null ? null : uploads.get(req);
            if (offer == null || got == null || !offer[0].equals(a.bareJid())) {
                s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "No such file transfer."));
                return;
            }
            byte[] chunk;
            try {
                chunk = java.util.Base64.getMimeDecoder().decode(q.getText().trim());
            } catch (IllegalArgumentException e) {
                chunk = null;
            }
            long size = Long.parseLong(offer[3]);
            if (chunk == null || got.size() + chunk.length > size) {
                offers.remove(req);
                uploads.remove(req);
                s.deliver(Stanzas.error(iq, "modify", "bad-request", 400, "The file data is corrupt."));
                return;
            }
            got.write(chunk, 0, chunk.length);
            if (got.size() == size) {
                finishUpload(s, iq, req);
            } else {
                s.deliver(Stanzas.result(iq, XmlElement.of("file", ns).attr("request", req).attr("status", "pending")));
            }
        } else if ("download".equals(action)) {
            String name = v(q, "name");
            if (name == null || !a.files.containsKey(name)) {
                s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "No such file."));
                return;
            }
            s.deliver(Stanzas.result(iq, XmlElement.of("file", ns).attr("name", name).attr("url", fileUrl(a, name))));
            // The sender hears that the recipient has saved the file (once).
            Account.StoredFile f = a.files.get(name);
            Account sender = svc.accountForJid(f.from);
            if (!f.savedNoticeSent && sender != null && sender != a) {
                f.savedNoticeSent = true;
                notice(sender, "saved", f);
            }
        } else if ("delete".equals(action)) {
            String name = v(q, "name");
            if (name == null || a.files.remove(name) == null) {
                s.deliver(Stanzas.error(iq, "cancel", "item-not-found", 404, "No such file."));
                return;
            }
            s.deliver(Stanzas.result(iq));
        } else {
            s.deliver(Stanzas.error(iq, "modify", "bad-request", 400, "Unknown file action " + action));
        }
    }

    /** The whole file has come: it goes into the recipient's file store, who gets a notice; the sender hears "sent". */
    private void finishUpload(Session s, XmlElement iq, String req) {
        String[] offer = offers.remove(req);
        Account b = svc.account(offer[1]);
        Account.StoredFile f = new Account.StoredFile(offer[2], offer[0], Long.parseLong(offer[3]), offer[4],
                System.currentTimeMillis());
        f.data = uploads.remove(req).toByteArray();
        b.files.put(f.name, f);
        s.deliver(Stanzas.result(iq, XmlElement.of("file", NS + "file").attr("request", req).attr("status", "sent")));
        notice(b, "received", f);
    }

    private void notice(Account to, String action, Account.StoredFile f) {
        XmlElement m = new XmlElement("message").attr("from", ChatService.DOMAIN).attr("to", to.bareJid());
        m.child("file", NS + "file").attr("action", action).attr("name", f.name).attr("time", Stanzas.stamp(f.time))
                .attr("sender", f.from).setText(f.description);
        svc.router.route(to.bareJid(), m, true);
    }

    String fileUrl(Account a, String name) {
        String host = System.getProperty("chatservice.fileHost", "o." + ChatService.DOMAIN);
        try {
            return "http://" + host + ":" + svc.boshPort() + BoshServer.FILES + java.net.URLEncoder.encode(a.username, "UTF-8") + "/"
                    + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- messages to the service: read receipts; buzz bookkeeping

    boolean message(Session s, XmlElement m) {
        XmlElement read = m.get("read", NS + "receipt");
        String to = m.attr("to");
        boolean toService = to == null || to.equalsIgnoreCase(ChatService.DOMAIN);
        if (read != null && toService) {
            String[] buzz = buzzes.get(v(read, "id"));
            if (buzz != null && buzz[1].equals(s.account.bareJid())) {
                XmlElement out = new XmlElement("message").attr("from", ChatService.DOMAIN).attr("to", buzz[0]);
                out.child("read", NS + "receipt").attr("jid", s.account.bareJid()).attr("id", v(read, "id"));
                svc.router.route(buzz[0], out, true);
            }
            return true;
        }
        if (!toService && Router.isBuzz(m)) {
            // Buzzes get an id (if they have none) so the reader's receipt can be sent back.
            for (XmlElement x : m.children) {
                if (x.name.equals("x") && !"jabber:x:delay".equals(x.xmlns())) {
                    if (x.attr("id") == null) x.attr("id", nextId("buzz"));
                    buzzes.put(x.attr("id"), new String[] { s.account.bareJid(), Jid.bare(to) });
                    // A buzz to someone away is also listed among their pending call/chat requests.
                    Account b = svc.accountForJid(to);
                    if (b != null && b.allowBuzz && svc.sessionsOf(b.username).isEmpty() && !b.blocked.contains(s.account.bareJid())) {
                        String body = m.childText("body");
                        b.callRequests.add(new XmlElement("request").attr("id", x.attr("id")).attr("jid", s.account.bareJid())
                                .attr("type", x.attr("type") == null ? "chat" : x.attr("type"))
                                .attr("time", Stanzas.stamp(System.currentTimeMillis())).setText(body == null ? "" : body));
                    }
                    break;
                }
            }
        }
        return false;
    }
}
