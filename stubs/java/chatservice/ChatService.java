// Stand-in for the client's chat service (not the product): XMPP socket + BOSH + password-recovery HTTP, state in memory.
package chatservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Start with {@code java -cp target/classes chatservice.ChatService}, or in-process with
 * {@link #start()} / {@link #stop()}. Ports come from the system properties chatservice.xmppPort
 * (5222), chatservice.boshPort (8080) and chatservice.httpPort (80, password recovery); the
 * address from chatservice.host (127.0.0.1). Port 0 picks a free port (see the port accessors).
 * chatservice.log=true prints every stanza.
 */
public class ChatService {
    public static final String DOMAIN = "talkwave.example";
    public static final String CONFERENCE = "conference." + DOMAIN;

    private static ChatService current;

    // --- state (all guarded by this) ---
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final List<Session> sessions = new ArrayList<Session>();
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    /** Chat messages the service got from clients (copies, with the sender's from set). */
    final List<XmlElement> messages = new ArrayList<XmlElement>();
    /** The last stanzas received, newest last. */
    final Deque<XmlElement> lastStanzas = new ArrayDeque<XmlElement>();
    /** Texts "sent" by SMS (invites, password recovery): {number, text}. */
    final List<String[]> smsSent = new ArrayList<String[]>();
    /** Call requests handled: {from, target, protocol, answer}. */
    final List<String[]> calls = new ArrayList<String[]>();
    /** Server messages shown to every user: {label, text}; the id is the position + 1. */
    final List<String[]> serverMessages = new ArrayList<String[]>();

    {
        String first = System.getProperty("chatservice.serverMessage");
        if (first != null) addServerMessage("COMMUNICATION", first);
    }
    /** Newest client version and where to get it (update check). */
    String latestVersion = System.getProperty("chatservice.latestVersion", "1.0.0");
    String updateUrl = System.getProperty("chatservice.updateUrl", "http://" + DOMAIN + "/download/");

    final Router router = new Router(this);
    final Rooms roomHandler = new Rooms(this);
    final ServiceRequests requests = new ServiceRequests(this);

    private final boolean verbose = Boolean.getBoolean("chatservice.log");
    private ServerSocket xmppSocket;
    private BoshServer bosh;
    private RecoveryServer recovery;
    private Thread acceptor;
    private volatile boolean running;

    // ---------------------------------------------------------------- lifecycle

    public static void main(String[] args) throws Exception {
        ChatService s = start();
        System.out.println("chat service stand-in for " + DOMAIN + ": xmpp " + s.xmppPort() + ", bosh " + s.boshPort()
                + "/http-bind/, http " + s.httpPort());
        Thread.currentThread().join();
    }

    /** Starts the service on the ports from the system properties (see the class comment). */
    public static synchronized ChatService start() throws IOException {
        return start(Integer.getInteger("chatservice.xmppPort", 5222).intValue(),
                Integer.getInteger("chatservice.boshPort", 8080).intValue(),
                Integer.getInteger("chatservice.httpPort", 80).intValue());
    }

    /** Starts the service on the given ports (0 = any free port; -1 = don't open that listener). */
    public static synchronized ChatService start(int xmppPort, int boshPort, int httpPort) throws IOException {
        if (current != null) current.shutdown();
        ChatService s = new ChatService();
        s.open(System.getProperty("chatservice.host", "127.0.0.1"), xmppPort, boshPort, httpPort);
        current = s;
        return s;
    }

    /** Stops the running instance, if any. */
    public static synchronized void stop() {
        if (current != null) {
            current.shutdown();
            current = null;
        }
    }

    public static synchronized ChatService instance() {
        return current;
    }

    private void open(String host, int xmppPort, int boshPort, int httpPort) throws IOException {
        running = true;
        try {
            if (xmppPort >= 0) {
                xmppSocket = new ServerSocket();
                xmppSocket.setReuseAddress(true);
                xmppSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName(host), xmppPort));
                acceptor = new Thread(new Runnable() {
                    public void run() {
                        acceptLoop();
                    }
                }, "chatservice-xmpp");
                acceptor.setDaemon(true);
                acceptor.start();
            }
            if (boshPort >= 0) bosh = new BoshServer(this, host, boshPort);
            if (httpPort >= 0) recovery = new RecoveryServer(this, host, httpPort);
        } catch (IOException e) {
            shutdown();
            throw e;
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = xmppSocket.accept();
                SocketSession session = new SocketSession(this, s);
                sessionStarted(session);
                Thread t = new Thread(session, "chatservice-session-" + session.id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void shutdown() {
        running = false;
        try {
            if (xmppSocket != null) xmppSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        if (bosh != null) bosh.stop();
        if (recovery != null) recovery.stop();
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<Session>(sessions);
        }
        for (Session s : all) s.close();
    }

    public int xmppPort() {
        return xmppSocket == null ? -1 : xmppSocket.getLocalPort();
    }

    public int boshPort() {
        return bosh == null ? -1 : bosh.port();
    }

    public int httpPort() {
        return recovery == null ? -1 : recovery.port();
    }

    // ---------------------------------------------------------------- plumbing

    synchronized void sessionStarted(Session s) {
        sessions.add(s);
        log("session " + s.id + " opened (" + s.transport() + ")");
    }

    synchronized void sessionEnded(Session s) {
        if (!sessions.remove(s)) return;
        log("session " + s.id + " closed (" + s.fullJid() + ")");
        router.sessionGone(s);
    }

    /** One stanza from a client. */
    synchronized void handle(Session s, XmlElement stanza) {
        if (s.closed) return;
        log("<- " + s.id + " " + stanza);
        s.received.add(stanza);
        lastStanzas.addLast(stanza);
        while (lastStanzas.size() > 200) lastStanzas.removeFirst();
        try {
            router.handle(s, stanza);
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (stanza.name.equals("iq") && !"error".equals(stanza.attr("type")) && !"result".equals(stanza.attr("type"))) {
                s.deliver(Stanzas.error(stanza, "wait", "internal-server-error", 500, String.valueOf(e)));
            }
        }
    }

    void log(String text) {
        if (verbose) System.out.println("[chatservice] " + text);
    }

    /** The stream features sent after the stream header and in the BOSH session reply. */
    XmlElement features() {
        XmlElement f = new XmlElement("stream:features");
        f.child("auth", "http://jabber.org/features/iq-auth");
        f.child("register", "http://jabber.org/features/iq-register");
        return f;
    }

    /** Sessions of a user that have logged in. */
    synchronized List<Session> sessionsOf(String username) {
        List<Session> out = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.account != null && s.account.username.equalsIgnoreCase(username) && !s.closed) out.add(s);
        }
        return out;
    }

    synchronized Account account(String username) {
        return username == null ? null : accounts.get(username.toLowerCase());
    }

    /** The account for a bare or full JID of this domain, or null. */
    synchronized Account accountForJid(String jid) {
        if (jid == null) return null;
        String bare = Jid.bare(jid);
        if (!Jid.domain(bare).equalsIgnoreCase(DOMAIN)) return null;
        return account(Jid.node(bare));
    }

    // ---------------------------------------------------------------- read-only accessors for tests

    public synchronized String password(String user) {
        Account a = account(user);
        return a == null ? null : a.password;
    }

    /** Roster of a user: jid -> "subscription[ ask][ |name][ |group,group]" summary. */
    public synchronized Map<String, String> roster(String user) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        Account a = account(user);
        if (a == null) return out;
        for (Account.RosterItem it : a.roster.values()) {
            StringBuilder sb = new StringBuilder(it.subscription);
            if (it.ask != null) sb.append(" ask=").append(it.ask);
            sb.append(" |").append(it.name == null ? "" : it.name).append(" |");
            for (int i = 0; i < it.groups.size(); i++) sb.append(i > 0 ? "," : "").append(it.groups.get(i));
            out.put(it.jid, sb.toString());
        }
        return out;
    }

    public synchronized int rosterVersion(String user) {
        Account a = account(user);
        return a == null ? -1 : a.rosterVersion;
    }

    /** Copies of every message stanza the service received from clients. */
    public synchronized List<XmlElement> messagesReceived() {
        return new ArrayList<XmlElement>(messages);
    }

    /** The last stanzas received (any kind), oldest first. */
    public synchronized List<XmlElement> lastStanzas() {
        return new ArrayList<XmlElement>(lastStanzas);
    }

    /** Full JIDs of the users logged in now. */
    public synchronized List<String> online() {
        List<String> out = new ArrayList<String>();
        for (Session s : sessions) if (s.account != null) out.add(s.fullJid());
        return out;
    }

    public synchronized boolean isAvailable(String user) {
        for (Session s : sessionsOf(user)) if (s.available) return true;
        return false;
    }

    public synchronized Map<String, String> profile(String user) {
        Account a = account(user);
        return a == null ? Collections.<String, String>emptyMap() : new LinkedHashMap<String, String>(a.profile);
    }

    /** {phone, email, allowBuzz} of a user. */
    public synchronized String[] settings(String user) {
        Account a = account(user);
        return a == null ? null : new String[] { a.phone, a.email, String.valueOf(a.allowBuzz) };
    }

    public synchronized Map<String, String[]> gateways(String user) {
        Account a = account(user);
        return a == null ? Collections.<String, String[]>emptyMap() : new LinkedHashMap<String, String[]>(a.gateways);
    }

    public synchronized List<String> files(String user) {
        Account a = account(user);
        return a == null ? Collections.<String>emptyList() : new ArrayList<String>(a.files.keySet());
    }

    /** The bytes of a file in a user's file store, null if there is no such file. */
    public synchronized byte[] fileData(String user, String name) {
        Account a = account(user);
        Account.StoredFile f = a == null ? null : a.files.get(name);
        return f == null ? null : f.data;
    }

    public synchronized List<XmlElement> phoneBookBackup(String user) {
        Account a = account(user);
        return a == null || a.phoneBookBackup == null ? null : new ArrayList<XmlElement>(a.phoneBookBackup);
    }

    /** Room names (bare room JIDs' node parts). */
    public synchronized List<String> rooms() {
        return new ArrayList<String>(rooms.keySet());
    }

    /** Nicknames in a room. */
    public synchronized List<String> occupants(String room) {
        Room r = rooms.get(room.toLowerCase());
        return r == null ? Collections.<String>emptyList() : new ArrayList<String>(r.occupants.keySet());
    }

    /** Texts sent by SMS: {number, text}. */
    public synchronized List<String[]> smsSent() {
        return new ArrayList<String[]>(smsSent);
    }

    /** Call requests: {from, target, protocol, answer}. */
    public synchronized List<String[]> calls() {
        return new ArrayList<String[]>(calls);
    }

    // ---------------------------------------------------------------- setup helpers for tests

    /** Registers a user directly (as jabber:iq:register would). Returns false if taken. */
    public synchronized boolean addUser(String user, String password) {
        if (account(user) != null) return false;
        accounts.put(user.toLowerCase(), new Account(user, password));
        return true;
    }

    /** Puts two registered users on each other's roster, subscribed both ways (as an accepted request would). */
    public synchronized void befriend(String user, String other) {
        Account a = account(user), b = account(other);
        if (a == null || b == null) return;
        a.item(b.bareJid(), true).subscription = "both";
        b.item(a.bareJid(), true).subscription = "both";
        a.item(b.bareJid(), false).name = b.username;
        b.item(a.bareJid(), false).name = a.username;
        a.rosterVersion++;
        b.rosterVersion++;
    }

    public synchronized void setPhone(String user, String phone) {
        Account a = account(user);
        if (a != null) a.phone = phone;
    }

    /** An account setting as the settings set request stores it (e.g. "callback" "true": calls are called back). */
    public synchronized void setSetting(String user, String field, String value) {
        Account a = account(user);
        if (a != null) a.settings.put(field, value);
    }

    public synchronized void addServerMessage(String label, String text) {
        serverMessages.add(new String[] { label, text });
    }

    public synchronized void setLatestVersion(String version, String url) {
        latestVersion = version;
        updateUrl = url;
    }
}
