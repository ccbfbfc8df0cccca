// Stand-in chat service (not the product): a tiny streaming XML reader for the open-ended XMPP stream and BOSH bodies.
package chatservice;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

public class XmlReader {

    /** Receives the stream header, each complete top-level element, and the stream end. */
    public interface Handler {
        void streamOpened(XmlElement header) throws IOException;

        void element(XmlElement element) throws IOException;

        void streamClosed() throws IOException;
    }

    private final Reader in;
    private int peeked = -2;

    public XmlReader(Reader in) {
        this.in = in;
    }

    /** Parses one whole document (a BOSH body) and returns its root element, or null if empty. */
    public static XmlElement parseDocument(String xml) throws IOException {
        final XmlElement[] root = new XmlElement[1];
        new XmlReader(new StringReader(xml)).run(new Handler() {
            public void streamOpened(XmlElement header) {
                root[0] = header;
            }

            public void element(XmlElement element) {
                if (root[0] == null) root[0] = element;
            }

            public void streamClosed() {
            }
        });
        return root[0];
    }

    private int read() throws IOException {
        if (peeked != -2) {
            int p = peeked;
            peeked = -2;
            return p;
        }
        return in.read();
    }

    private int peek() throws IOException {
        if (peeked == -2) peeked = in.read();
        return peeked;
    }

    /** Reads until the input ends; a "stream:stream" start tag is reported as the header and is never closed by its children. */
    public void run(Handler h) throws IOException {
        Deque<XmlElement> stack = new ArrayDeque<XmlElement>();
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = read()) != -1) {
            if (c != '<') {
                text.append((char) c);
                continue;
            }
            if (text.length() > 0) {
                if (!stack.isEmpty()) stack.peek().appendText(decode(text.toString()));
                text.setLength(0);
            }
            int n = peek();
            if (n == '?') {
                skipUntil("?>");
            } else if (n == '!') {
                read();
                String rest = readChars(2);
                if (rest.equals("--")) {
                    skipUntil("-->");
                } else if (rest.equals("[C")) {
                    skipUntil("[");
                    String cdata = readUntil("]]>");
                    if (!stack.isEmpty()) stack.peek().appendText(cdata);
                } else {
                    skipUntil(">");
                }
            } else if (n == '/') {
                read();
                String name = readUntil(">").trim();
                if (name.equals("stream:stream") || (stack.isEmpty() && name.endsWith(":stream"))) {
                    h.streamClosed();
                    return;
                }
                if (stack.isEmpty()) continue;
                XmlElement done = stack.pop();
                if (stack.isEmpty()) h.element(done);
                else stack.peek().add(done);
            } else {
                String tag = readTag();
                boolean selfClosed = tag.endsWith("/");
                if (selfClosed) tag = tag.substring(0, tag.length() - 1);
                XmlElement e = parseTag(tag);
                if (stack.isEmpty() && e.name.endsWith("stream") && e.name.indexOf(':') > 0 && !selfClosed) {
                    h.streamOpened(e);
                    continue;
                }
                if (selfClosed) {
                    if (stack.isEmpty()) h.element(e);
                    else stack.peek().add(e);
                } else {
                    stack.push(e);
                }
            }
        }
        h.streamClosed();
    }

    private String readChars(int n) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            int c = read();
            if (c == -1) break;
            sb.append((char) c);
        }
        return sb.toString();
    }

    private void skipUntil(String end) throws IOException {
        readUntil(end);
    }

    private String readUntil(String end) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = read()) != -1) {
            sb.append((char) c);
            if (sb.length() >= end.length() && sb.lastIndexOf(end) == sb.length() - end.length()) {
                sb.setLength(sb.length() - end.length());
                return sb.toString();
            }
        }
        throw new IOException("unexpected end of input");
    }

    /** Reads a start tag up to its closing '>', honouring quoted attribute values. */
    private String readTag() throws IOException {
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        int c;
        while ((c = read()) != -1) {
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = (char) c;
            } else if (c == '>') {
                return sb.toString().trim();
            }
            sb.append((char) c);
        }
        throw new IOException("unexpected end of input in a tag");
    }

    private static XmlElement parseTag(String tag) {
        int i = 0;
        int len = tag.length();
        while (i < len && !Character.isWhitespace(tag.charAt(i))) i++;
        XmlElement e = new XmlElement(tag.substring(0, i));
        while (i < len) {
            while (i < len && Character.isWhitespace(tag.charAt(i))) i++;
            int eq = tag.indexOf('=', i);
            if (eq < 0) break;
            String key = tag.substring(i, eq).trim();
            int q = eq + 1;
            while (q < len && Character.isWhitespace(tag.charAt(q))) q++;
            if (q >= len) break;
            char quote = tag.charAt(q);
            int endQ = tag.indexOf(quote, q + 1);
            if (endQ < 0) break;
            e.attrs.put(key, decode(tag.substring(q + 1, endQ)));
            i = endQ + 1;
        }
        return e;
    }

    public static String decode(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            String rep = null;
            if (ent.equals("lt")) rep = "<";
            else if (ent.equals("gt")) rep = ">";
            else if (ent.equals("amp")) rep = "&";
            else if (ent.equals("quot")) rep = "\"";
            else if (ent.equals("apos")) rep = "'";
            else if (ent.startsWith("#x") || ent.startsWith("#X")) {
                try {
                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                } catch (RuntimeException ex) {
                    rep = null;
                }
            } else if (ent.startsWith("#")) {
                try {
                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
                } catch (RuntimeException ex) {
                    rep = null;
                }
            }
            if (rep == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(rep);
                i = semi + 1;
            }
        }
        return sb.toString();
    }
}
