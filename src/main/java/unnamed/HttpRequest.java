package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP GET for a {@link PasswordRecovery}, made on its own thread. The answer goes to the
 * recovery's ServerConnection: 200 accepted (with the response text), 404 not registered, any
 * other status or an I/O failure as a failed connection.
 */
public class HttpRequest implements Runnable {
    private PasswordRecovery owner;
    private String url;

    /**
     * The second argument is ignored.
     */
    public HttpRequest(PasswordRecovery owner, Object unused) {
        this.owner = owner;
    }

    public void send(String uri) {
        this.url = uri;
        // The request runs on a new thread so the caller does not block on the network.
        new Thread(this).start();
    }

    public void run() {
        // The client is looked up once; when it is null every outcome is dropped, but the
        // connection is still closed.
        ServerConnection client = PasswordRecovery.getClientOf(owner);
        HttpConnection conn = null;
        InputStream is = null;

        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.GET);
            int code = conn.getResponseCode();

            if (code == HttpConnection.HTTP_OK) {
                // Only a successful answer is read; the other statuses carry no text we use.
                StringBuffer sb = new StringBuffer();
                is = conn.openInputStream();
                int c;

                // Each byte becomes one char, so the body is taken as single-byte text.
                while ((c = is.read()) != -1) {
                    sb.append((char) c);
                }

                if (client != null) {
                    client.onPhoneAccepted(sb.toString().trim());
                }
            } else if (client != null) {
                if (code == HttpConnection.HTTP_NOT_FOUND) {
                    // A 404 reports the requested URL rather than the status.
                    client.showNotRegistered(url);
                } else {
                    client.showConnectionFailed("HTTP " + code);
                }
            }
        } catch (IOException e) {
            if (client != null) {
                client.showConnectionFailed(e.toString());
            }
        } finally {
            // Both stream and connection are closed on every path; failures while closing are
            // ignored.
            try {
                if (is != null) is.close();
                if (conn != null) conn.close();
            } catch (IOException e) {
            }
        }
    }
}
