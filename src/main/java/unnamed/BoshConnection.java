/*
 * Runs a client session for XMPP over HTTP (BOSH). Outgoing XML bodies are queued in the shared
 * outgoing Vector, and the constructor hands this object to a QueueWorker and starts it. postBody
 * POSTs one body to the binding URL and feeds the reply to an XmlParser, which calls back
 * onElement, onCharacterData and onElementEnd on this same object to rebuild stanzas. Every body
 * carries the next request id, and every body after the first also carries the session id taken
 * from the first reply. All queue access is synchronized on outgoing, and enqueue relies on its
 * caller holding that lock.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class BoshConnection implements Transport {
    private BoshListener errorHandler;
    private QueueWorker poller;
    /**
     * Bodies waiting to be posted; the vector is also the monitor for notify, so each change
     * happens inside a synchronized block on it.
     */
    Vector outgoing;
    /**
     * Always this object; it is handed to each XmlParser as the target of its callbacks.
     */
    private Transport transport;
    private ResultHandler trafficListener;
    private String url;
    private String to;
    /**
     * Innermost element still open in the reply being parsed; each Response links to its parent,
     * so this field works as the top of a stack.
     */
    private Response pendingStanza;

    /**
     * Each body builder pre-increments this, so the session request carries rid 1 and every later
     * body the next number.
     */
    private int rid = 0;
    String sid;
    boolean running;
    /**
     * Milliseconds, taken from the session reply's polling attribute; stays 0 if the reply has
     * none.
     */
    int pollInterval;
    /**
     * True from startSession until a body reply with authid arrives; while true, body replies are
     * read as session data and HTTP errors are reported as connection errors instead of lost
     * connections.
     */
    private boolean sessionPending;
    /**
     * Set once the session is created, so the first IOException after that is reported as a lost
     * connection; the catch in postBody clears it again.
     */
    private boolean terminating = false;

    /**
     * A non-null resultHandler is registered for traffic counts and also handed to the error
     * handler.
     */
    public BoshConnection(String to, String url, ResultHandler resultHandler) {
        this.to = to;
        this.url = url;

        this.outgoing = new Vector();
        this.errorHandler = new BoshListener();

        if (resultHandler != null)
            this.setTrafficListener(resultHandler);

        this.transport = this;
        this.running = true;
        this.poller = new QueueWorker(this);
        // The session request is queued before the worker starts, so it is the first body in the
        // queue.
        startSession();
        this.poller.start();
    }

    private void startSession() {
        // With sid null, poll() queues nothing until the session reply supplies an id.
        this.sid = null;
        this.sessionPending = true;

        synchronized (outgoing) {
            enqueue(buildSessionBody());
        }
    }

    /**
     * The session request has no sid; building it still uses up one request id.
     */
    private String buildSessionBody() {
        return new StringBuffer()
                .append("<body")
                .append(" content=\"text/xml; charset=utf-8\"")
                .append(" to=\"").append(to).append("\"")
                .append(" ")
                .append("xml:lang=\"en\"")
                .append(" wait=\"0\"")
                .append(" hold=\"0\"")
                .append(" ")
                .append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\"")
                .append(" ")
                .append("rid=\"").append(String.valueOf(++rid)).append("\"")
                .append(" ")
                .append("/>")
                .toString();
    }

    String buildPollBody() {
        return new StringBuffer()
                .append("<body")
                .append(" sid=\"").append(sid).append("\"")
                .append(" ")
                .append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\"")
                .append(" ")
                .append("rid=\"").append(String.valueOf(++rid)).append("\"")
                .append(" ")
                .append("/>")
                .toString();
    }

    /**
     * The stanza text goes into the body unchanged, so it must already be well-formed XML.
     */
    private String wrapStanza(String s) {
        return new StringBuffer()
                .append("<body rid=\"")
                .append(++rid)
                .append("\" ")
                .append("sid=\"")
                .append(sid)
                .append("\" ")
                .append("xmlns=\"")
                .append("http://jabber.org/protocol/httpbind")
                .append("\">")
                .append(s)
                .append("</body>")
                .toString();
    }

    private String buildTerminateBody() {
        return new StringBuffer()
                .append("<body rid=\"")
                .append(++rid)
                .append("\" ")
                .append("sid=\"")
                .append(sid)
                .append("\" ")
                .append("type=\"terminate\" ")
                .append("xmlns=\"")
                .append("http://jabber.org/protocol/httpbind")
                .append("\"")
                .append(">")
                .append("<presence type=\"unavailable\" xmlns=\"jabber:client\" />")
                .append("</body>")
                .toString();
    }

    /**
     * A plain substring test: any body whose text contains type="terminate" matches.
     */
    boolean isTerminateBody(String s) {
        return (s.indexOf("type=\"terminate\"") != -1);
    }

    public void stop() {
        this.running = false;

        // Wakes the QueueWorker if it waits on the queue, so it sees running cleared.
        synchronized (outgoing) {
            outgoing.notify();
        }
    }

    /**
     * Queues an empty poll body (a keep-alive that also fetches waiting stanzas) once the session
     * exists.
     */
    public void poll() {
        synchronized (outgoing) {
            if (running && sid != null) {
                enqueue(buildPollBody());
            }
        }
    }

    /**
     * Opens a new HTTP connection for each body and parses the reply on the calling thread, so all
     * parser callbacks finish before this method returns.
     */
    void postBody(String s) {
        try {
            HttpConnection conn = (HttpConnection) Connector.open(url);

            try {
                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("Connection", "close");
                OutputStream os = conn.openOutputStream();
                // getBytes uses the platform charset; sendXml builds its re-encoded string with
                // that same charset, so these bytes are the UTF-8 form.
                os.write(s.getBytes());
                os.flush();
                os.close();

                if (trafficListener != null)
                    trafficListener.onBytesSent(s.getBytes().length);

                switch (conn.getResponseCode()) {
                    // These three status codes stop the transport and report a lost connection
                    // with no exception, or a failed connection while the session is still being
                    // created; any other code has its body parsed.
                    case HttpConnection.HTTP_BAD_REQUEST:
                    case HttpConnection.HTTP_FORBIDDEN:
                    case HttpConnection.HTTP_NOT_FOUND:
                        this.stop();
                        if (sessionPending)
                            this.errorHandler.onConnectionError((Exception) null);
                        else
                            this.errorHandler.onConnectionLost((Exception) null);
                        break;

                    default:
                        InputStream is = conn.openInputStream();
                        // The binding answers in UTF-8 (the charset of the request content type).
                        InputStreamReader isr = new InputStreamReader(is, "UTF-8");

                        XmlParser parser = new XmlParser(transport);
                        // Closing the connection leaves its streams open, so the reader (and with it
                        // the stream) is closed here, also when parsing throws.
                        try {
                            parser.parse(isr);
                        } finally {
                            isr.close();
                        }
                        break;
                }
            } finally {
                conn.close();
                conn = null;
            }
        } catch (IOException e) {
            this.stop();

            // After the session exists, the first failure counts as a lost connection and clears
            // the flag; any other failure counts as a connection error.
            if (terminating) {
                terminating = false;
                errorHandler.onConnectionLost(e);
            } else {
                errorHandler.onConnectionError(e);
            }
        }
    }

    public void setTrafficListener(ResultHandler resultHandler) {
        this.trafficListener = resultHandler;
        this.errorHandler.setResultHandler(resultHandler);
    }

    /**
     * Text outside any open element is dropped.
     */
    public void onCharacterData(String s) {
        if (pendingStanza != null) {
            pendingStanza.appendText(s);
        }
    }

    public void onElement(String s, Hashtable hashtable) {
        if (s.equals("body") && hashtable != null) {
            if (sessionPending) {
                // Null when the reply has no sid attribute, and poll() then keeps queueing
                // nothing.
                sid = (String) hashtable.get("sid");
                // polling is in seconds and is stored in ms, so polling="5" gives 5000. A missing
                // attribute leaves the interval as it is.
                if (hashtable.get("polling") != null)
                    pollInterval = Integer.valueOf((String) hashtable.get("polling")).intValue() * 1000;

                // authid marks the session as ready; without it another poll body is queued, and
                // the next body reply is again read as session data.
                if ((String) hashtable.get("authid") != null) {
                    sessionPending = false;
                    terminating = true;
                    this.errorHandler.onSessionCreated(hashtable);
                    return;
                } else {
                    synchronized (outgoing) {
                        enqueue(buildPollBody());
                    }
                    return;
                }
            } else {
                // After setup, a body element that lacks the binding namespace, or any body with
                // no attributes, falls through and becomes an ordinary Response.
                String xmlns = (String) hashtable.get("xmlns");
                if (xmlns != null && xmlns.equals("http://jabber.org/protocol/httpbind")) {
                    // The BOSH wrapper itself carries no stanza.
                    return;
                }
            }
        }

        // Each element becomes a Response subtype chosen by its tag name and is linked to the
        // element that was open before it.
        if (s.equals("message"))
            pendingStanza = new Message(pendingStanza, hashtable);
        else if (s.equals("iq"))
            pendingStanza = new IqStanza(pendingStanza, hashtable);
        else if (s.equals("presence"))
            pendingStanza = new PresenceStanza(pendingStanza, hashtable);
        else
            pendingStanza = new Response(s, pendingStanza, hashtable);
    }

    /**
     * The tag name is not checked: each element end pops one level. Because the body wrapper
     * creates no Response, a stanza directly inside it has no parent and is delivered whole to the
     * error handler, while inner elements are attached to their parent.
     */
    public void onElementEnd(String s) {
        if (pendingStanza == null)
            return;

        Response parent = pendingStanza.getParent();
        if (parent == null)
            this.errorHandler.onStanza(pendingStanza);
        else
            parent.addChild(pendingStanza);

        pendingStanza = parent;
    }

    /**
     * Callers must hold the lock on outgoing, since notify throws IllegalMonitorStateException
     * otherwise; every call site here wraps it in a synchronized block.
     */
    private void enqueue(String s) {
        outgoing.addElement(s);
        outgoing.notify();
    }

    public void sendXml(String s) {
        String utf8String = null;
        // The conversion runs only when the controller reports UTF-8 support, and any failure
        // falls back to the original text.
        if (QuabedorController.isUtf8Supported()) {
            // Re-encode the text as UTF-8 bytes held in a platform-charset string.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStreamWriter osw = null;
            try {
                osw = new OutputStreamWriter(bos, "UTF-8");
                osw.write(s);
                osw.flush();
                // The UTF-8 bytes are read back with the platform charset, giving one char per
                // byte when that charset is single-byte.
                utf8String = bos.toString();
            } catch (Exception e) {
                // fall back to the original string below
            } finally {
                try {
                    if (osw != null) osw.close();
                    if (bos != null) bos.close();
                    osw = null;
                    bos = null;
                } catch (IOException e) {
                }
            }
        }


        if (utf8String == null) {
            // couldn't create utf8 string
            utf8String = s;
        }

        // Unlike poll(), a stanza is queued even when the transport is stopped or sid is still
        // null.
        synchronized (outgoing) {
            enqueue(wrapStanza(utf8String));
        }
    }

    public void send(Response response) {
        sendXml(response.toString());
    }

    /**
     * Only queues the terminate body; the transport keeps running until a reply or error stops it.
     */
    public void requestTerminate() {
        synchronized (outgoing) {
            enqueue(buildTerminateBody());
        }
    }
}
