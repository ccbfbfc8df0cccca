package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * Tests which connection type works on this phone: first a socket to the XMPP server
 * (socket://host:5222), then, only when that fails, an HTTP request to the HTTP-bind URL. Each
 * result is reported to the listener as it becomes known (0 still running, 1 passed, 2 failed), so
 * the listener can show the progress and pick the connection type.
 */
public class ConnectionTester extends Thread {

    /** A test that has not answered after this long counts as failed. */
    private static final long TEST_TIMEOUT = 20000L;

    private TestResultListener listener;
    private String host;
    private String domain;
    private String bindUrl;

    /** The connection under test, closed by the watchdog when it hangs. */
    private Connection openConnection;

    public ConnectionTester(TestResultListener listener, ChatManager connection) {
        this.listener = listener;
        this.host = ChatManager.getHostOf(connection);
        this.domain = connection.getDomain();
        this.bindUrl = ChatManager.getBindUrlOf(connection);
    }

    public void run() {
        // The HTTP test runs only when the socket test did not pass.
        int socketResult = testSocket();
        if (socketResult == 1) {
            // A second value of 0 means the HTTP test did not run.
            listener.handleConnectionTestResult(1, 0);
            return;
        }
        // the socket failed: report it while the HTTP test runs
        listener.handleConnectionTestResult(2, 0);
        // The first value stays 2 (socket failed), and the second is the HTTP outcome.
        listener.handleConnectionTestResult(2, testHttp());
    }

    /**
     * Opens the socket, sends the stream header and waits for the first byte of the server's
     * answer.
     */
    private int testSocket() {
        SocketConnection socket = null;
        InputStream in = null;
        OutputStream out = null;
        // The watchdog starts before the open, but it can close only what has been stored in
        // openConnection.
        Timer watchdog = startWatchdog();
        try {
            socket = (SocketConnection) Connector.open("socket://" + host + ":5222");
            openConnection = socket;
            out = socket.openOutputStream();
            in = socket.openInputStream();
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<stream:stream to=\"" + domain + "\""
                    + " xmlns=\"jabber:client\""
                    + " xmlns:stream=\"http://etherx.jabber.org/streams\""
                    + " version=\"1.0\">").getBytes());
            out.flush();
            // Any byte from the server passes; an end of stream, or a read broken by the watchdog
            // closing the socket, fails.
            return in.read() != -1 ? 1 : 2;
        } catch (IOException e) {
            return 2;
        } catch (RuntimeException e) {
            // e.g. a SecurityException: the user refused the network access
            return 2;
        } finally {
            // The watchdog is cancelled first so a late run cannot close the connection of the
            // next test.
            watchdog.cancel();
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (socket != null) socket.close();
            } catch (IOException e) {
            }
            // Cleared so a watchdog still running finds nothing to close.
            openConnection = null;
        }
    }

    /**
     * Any HTTP answer from the HTTP-bind URL shows that the HTTP connection works.
     */
    private int testHttp() {
        HttpConnection conn = null;
        Timer watchdog = startWatchdog();
        try {
            conn = (HttpConnection) Connector.open(bindUrl);
            openConnection = conn;
            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("Connection", "close");
            // Any HTTP status, even an error status, shows the URL was reached.
            return conn.getResponseCode() > 0 ? 1 : 2;
        } catch (IOException e) {
            return 2;
        } catch (RuntimeException e) {
            return 2;
        } finally {
            watchdog.cancel();
            try {
                if (conn != null) conn.close();
            } catch (IOException e) {
            }
            openConnection = null;
        }
    }

    /**
     * Closes the connection under test when it has not answered in time, which makes the waiting
     * call fail.
     */
    private Timer startWatchdog() {
        // Each test gets its own timer, which the test's finally block cancels.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                Connection c = openConnection;
                if (c != null) {
                    try {
                        c.close();
                    } catch (IOException e) {
                    }
                }
            }
        }, TEST_TIMEOUT);
        return timer;
    }
}
