// Stand-in chat service (not the product): a session on the direct XMPP socket stream (port 5222).
package chatservice;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.BufferedReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SocketSession extends Session implements Runnable, XmlReader.Handler {
    private final ChatService service;
    private final Socket socket;
    private final OutputStream out;

    public SocketSession(ChatService service, Socket socket) throws IOException {
        this.service = service;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    public String transport() {
        return "socket";
    }

    public void run() {
        try {
            Reader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            new XmlReader(r).run(this);
        } catch (IOException e) {
            // connection dropped
        } finally {
            close();
        }
    }

    public void streamOpened(XmlElement header) throws IOException {
        service.log("stream header from " + socket.getRemoteSocketAddress() + ": " + header.attrs);
        XmlElement reply = new XmlElement("stream:stream")
                .attr("xmlns", "jabber:client")
                .attr("xmlns:stream", "http://etherx.jabber.org/streams")
                .attr("id", id)
                .attr("from", ChatService.DOMAIN)
                .attr("version", "1.0")
                .attr("xml:lang", "en");
        StringBuilder sb = new StringBuilder();
        reply.writeOpen(sb);
        write(sb.toString());
        deliver(service.features());
    }

    public void element(XmlElement element) {
        service.handle(this, element);
    }

    public void streamClosed() throws IOException {
        write("</stream:stream>");
        throw new IOException("stream closed by client");
    }

    public void deliver(XmlElement stanza) {
        try {
            write(stanza.toString());
        } catch (IOException e) {
            close();
        }
    }

    private synchronized void write(String s) throws IOException {
        if (closed) throw new IOException("closed");
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already gone
        }
        service.sessionEnded(this);
    }
}
