// Stand-in chat service (not the product): the BOSH endpoint at /http-bind/ (one POST per body, answered at once).
package chatservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BoshServer implements HttpHandler {
    public static final String NS = "http://jabber.org/protocol/httpbind";
    /** Downloads (GET) and uploads (PUT/POST) of the file store: /files/USER/NAME. */
    public static final String FILES = "/files/";

    private final ChatService service;
    private final HttpServer server;
    private final Map<String, BoshSession> sessions = new ConcurrentHashMap<String, BoshSession>();
    private final ScheduledExecutorService reaper = Executors.newSingleThreadScheduledExecutor();
    /** Seconds between polls the client is told to keep, and seconds of silence that end a session. */
    private final int polling = Integer.getInteger("chatservice.bosh.polling", 1).intValue();
    private final int inactivity = Integer.getInteger("chatservice.bosh.inactivity", 60).intValue();

    public BoshServer(ChatService service, String host, int port) throws IOException {
        this.service = service;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/http-bind", this);
        server.createContext(FILES, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                files(ex);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        reaper.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                long limit = System.currentTimeMillis() - inactivity * 1000L;
                for (BoshSession s : sessions.values()) {
                    if (s.lastSeen < limit) {
                        service.log("BOSH session " + s.id + " timed out");
                        sessions.remove(s.id);
                        s.close();
                    }
                }
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        reaper.shutdownNow();
        server.stop(0);
        for (BoshSession s : sessions.values()) s.close();
        sessions.clear();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                reply(ex, 200, "text/plain", "BOSH endpoint of " + ChatService.DOMAIN + ": POST a body element.");
                return;
            }
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            XmlElement body;
            try {
                body = XmlReader.parseDocument(text);
            } catch (IOException e) {
                body = null;
            }
            if (body == null || !body.localName().equals("body")) {
                reply(ex, 400, "text/plain", "bad request");
                return;
            }
            service.log("BOSH <- " + text);
            String sid = body.attr("sid");
            XmlElement out = XmlElement.of("body", NS);
            if (sid == null) {
                BoshSession s = new BoshSession(service);
                sessions.put(s.id, s);
                s.lastRid = parseRid(body.attr("rid"));
                out.attr("xmlns:stream", "http://etherx.jabber.org/streams")
                        .attr("sid", s.id).attr("authid", s.id)
                        .attr("from", ChatService.DOMAIN)
                        .attr("polling", String.valueOf(polling))
                        .attr("inactivity", String.valueOf(inactivity))
                        .attr("wait", "0").attr("hold", "0").attr("requests", "2").attr("ver", "1.6");
                out.add(service.features());
                service.sessionStarted(s);
            } else {
                BoshSession s = sessions.get(sid);
                if (s == null || s.closed) {
                    reply(ex, 404, "text/plain", "unknown session");
                    return;
                }
                s.lastSeen = System.currentTimeMillis();
                s.lastRid = parseRid(body.attr("rid"));
                for (XmlElement stanza : body.children) service.handle(s, stanza);
                if ("terminate".equals(body.attr("type"))) {
                    sessions.remove(sid);
                    s.close();
                    out.attr("type", "terminate");
                } else {
                    for (XmlElement stanza : s.drain()) out.add(stanza);
                }
            }
            String xml = out.toString();
            service.log("BOSH -> " + xml);
            reply(ex, 200, "text/xml; charset=utf-8", xml);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void files(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(FILES.length());
        int slash = path.indexOf('/');
        if (slash < 0) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        String user = path.substring(0, slash);
        String name = path.substring(slash + 1);
        boolean upload = !"GET".equalsIgnoreCase(ex.getRequestMethod());
        byte[] data = upload ? readAll(ex.getRequestBody()) : null;
        byte[] out = null;
        synchronized (service) {
            Account a = service.account(user);
            Account.StoredFile f = a == null ? null : a.files.get(name);
            if (f != null) {
                if (upload) f.data = data;
                else out = f.data == null ? new byte[0] : f.data;
            }
            if (f == null) {
                reply(ex, 404, "text/plain", "not found");
                return;
            }
        }
        if (upload) {
            reply(ex, 200, "text/plain", "OK");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static long parseRid(String rid) {
        try {
            return rid == null ? 0 : Long.parseLong(rid);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
