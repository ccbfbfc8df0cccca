// Stand-in chat service (not the product): the password-recovery HTTP endpoint (texts the password to the registered number).
package chatservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.Executors;

/**
 * GET /services/dbrequests/retrievePasswordSMS.php?phonenumber=NUMBER. Answers 200 "OK" when the
 * number belongs to a user (the password text is recorded as an SMS to that number) and 404
 * "NOT_REGISTERED" otherwise; 400 "MISSING_NUMBER" without a number.
 */
public class RecoveryServer implements HttpHandler {
    public static final String PATH = "/services/dbrequests/retrievePasswordSMS.php";

    private final ChatService service;
    private final HttpServer server;

    public RecoveryServer(ChatService service, String host, int port) throws IOException {
        this.service = service;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(PATH, this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        String number = param(ex.getRequestURI().getRawQuery(), "phonenumber");
        service.log("password recovery for " + number);
        if (number == null || Phones.digits(number).length() == 0) {
            BoshServer.reply(ex, 400, "text/plain", "MISSING_NUMBER");
            return;
        }
        Account found = null;
        synchronized (service) {
            for (Account a : service.accounts.values()) {
                if (Phones.same(a.phone, number)) {
                    found = a;
                    break;
                }
            }
            if (found != null) {
                service.smsSent.add(new String[] { found.phone,
                        "Your " + ChatService.DOMAIN + " login: username " + found.username + ", password " + found.password });
            }
        }
        if (found == null) BoshServer.reply(ex, 404, "text/plain", "NOT_REGISTERED");
        else BoshServer.reply(ex, 200, "text/plain", "OK");
    }

    static String param(String query, String name) {
        if (query == null) return null;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            if (k.equals(name)) {
                try {
                    return eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return part.substring(eq + 1);
                }
            }
        }
        return null;
    }
}
