package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Streaming XML parser: reads characters one at a time and reports start tags, character data and
 * end tags to its {@link Transport} as soon as they are complete. It needs no closing root tag, so
 * it also serves the socket stream, whose stream:stream element stays open for the whole session;
 * {@link #parse(Reader)} returns at the end of the input.
 */
public class XmlParser {
    /**
     * Receives every event; one parser serves one transport for its lifetime.
     */
    private Transport transport;

    /** Matches the start of markup. */
    private CharMatcher markupStart;

    /** Matches the end of a tag name. */
    private CharMatcher nameEnd;

    /** One character of look-ahead, -2 when empty. */
    private int pushedBack = -2;

    private Reader reader;

    public XmlParser(Transport transport) {
        this.transport = transport;
        this.markupStart = new KeyCodeFilter(this);
        this.nameEnd = new DelimiterFilter(this);
    }

    /**
     * Parses until the reader ends; a truncated tag at the end is dropped.
     */
    public void parse(Reader in) throws IOException {
        reader = in;
        // Clears look-ahead left from an earlier reader so it is not served as this input's first
        // character.
        pushedBack = -2;
        StringBuffer text = new StringBuffer();
        int c;

        while ((c = read()) != -1) {
            if (!markupStart.matches(c)) {
                text.append((char) c);
                continue;
            }

            // Text before the markup is reported first, so events keep document order.
            flushText(text);
            c = read();

            if (c == -1) {
                break;
            } else if (c == '?') {
                skipPast("?>");
            } else if (c == '!') {
                readDeclaration(text);
            } else if (c == '/') {
                String name = readName(read());
                skipPast(">");

                // A nameless end tag such as "</>" is consumed but reports nothing.
                if (name.length() > 0) {
                    transport.onElementEnd(name);
                }
            } else {
                readStartTag(c);
            }
        }

        flushText(text);
    }

    /**
     * Serves the pushed-back character first; at most one character is ever held back.
     */
    private int read() throws IOException {
        if (pushedBack != -2) {
            int c = pushedBack;
            pushedBack = -2;
            return c;
        }

        return reader.read();
    }

    /**
     * Reports collected character data; runs of pure whitespace between elements are dropped.
     */
    private void flushText(StringBuffer text) {
        if (text.length() == 0) {
            return;
        }

        String s = text.toString();
        text.setLength(0);

        for (int i = 0; i < s.length(); i++) {
            if (!isSpace(s.charAt(i))) {
                // The whole run, surrounding whitespace included, is decoded and reported once a
                // single non-space character is found.
                transport.onCharacterData(decode(s));
                return;
            }
        }
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /**
     * Reads a name starting with the given character, up to a delimiter, which is left unread.
     */
    private String readName(int c) throws IOException {
        StringBuffer name = new StringBuffer();

        while (c != -1 && !nameEnd.matches(c) && c != '=') {
            name.append((char) c);
            c = read();
        }

        // The delimiter is pushed back even when it is -1, so the caller's next read sees the end
        // of input too.
        pushedBack = c;
        return name.toString();
    }

    private int skipSpace() throws IOException {
        int c = read();

        while (c != -1 && isSpace(c)) {
            c = read();
        }

        return c;
    }

    /**
     * Reads the rest of a start tag after its first character and reports it; an empty element is
     * reported as closed at once.
     */
    private void readStartTag(int first) throws IOException {
        String name = readName(first);
        Hashtable attrs = new Hashtable();

        while (true) {
            int c = skipSpace();

            // Input ending inside a start tag reports nothing: no element event, no attributes.
            if (c == -1) {
                return;
            }

            if (c == '>') {
                transport.onElement(name, attrs);
                return;
            }

            // Anything between "/" and ">" is skipped; the element gets both a start and an end
            // event.
            if (c == '/') {
                skipPast(">");
                transport.onElement(name, attrs);
                transport.onElementEnd(name);
                return;
            }

            String key = readName(c);
            c = skipSpace();

            if (c != '=') {
                // An attribute without a value: keep the character for the next round.
                pushedBack = c;
                attrs.put(key, "");
                continue;
            }

            c = skipSpace();

            // An unquoted value runs up to whitespace, "=" or another name delimiter, e.g. a=b>
            // gives "b".
            if (c != '"' && c != '\'') {
                pushedBack = c;
                attrs.put(key, decode(readName(read())));
                continue;
            }

            int quote = c;
            StringBuffer value = new StringBuffer();

            // A quoted value may hold ">" and spaces; input ending inside the quotes keeps what
            // was read, and the next round then sees the end.
            while ((c = read()) != -1 && c != quote) {
                value.append((char) c);
            }

            attrs.put(key, decode(value.toString()));
        }
    }

    /**
     * Handles "<!": a CDATA section is reported as text as it stands; comments and declarations
     * are skipped.
     */
    private void readDeclaration(StringBuffer text) throws IOException {
        int c = read();

        if (c == '-') {
            // Consumes the second "-" of "<!--" without checking it.
            read();
            skipPast("-->");
        } else if (c == '[') {
            // Skips the rest of the opening "[CDATA[".
            skipPast("[");
            StringBuffer data = new StringBuffer();

            while ((c = read()) != -1) {
                data.append((char) c);
                int len = data.length();

                // Stops at "]]>" and cuts it from the data; character references inside are left
                // undecoded.
                if (len >= 3 && data.charAt(len - 1) == '>' && data.charAt(len - 2) == ']' && data.charAt(len - 3) == ']') {
                    data.setLength(len - 3);
                    break;
                }
            }

            // An empty CDATA section reports nothing.
            if (data.length() > 0) {
                transport.onCharacterData(data.toString());
            }
        } else {
            // For other declarations, the character after "!" may itself be the closing ">".
            pushedBack = c;
            skipPast(">");
        }
    }

    /**
     * Reads up to and including the given terminator.
     */
    private void skipPast(String end) throws IOException {
        int matched = 0;
        int c;

        while (matched < end.length() && (c = read()) != -1) {
            if (c == end.charAt(matched)) {
                matched++;
            } else {
                // A mismatching character that equals the terminator's first character restarts
                // the match at 1, not 0.
                matched = (c == end.charAt(0)) ? 1 : 0;
            }
        }
    }

    /**
     * Replaces the predefined and numeric character references.
     */
    static String decode(String s) {
        // Text without "&" is returned unchanged, as the same string.
        int amp = s.indexOf('&');

        if (amp == -1) {
            return s;
        }

        // Every replacement is shorter than its reference, so the output never exceeds the input
        // length.
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;

        while (amp != -1) {
            sb.append(s.substring(i, amp));
            int semi = s.indexOf(';', amp);

            // With no ";" after an "&", the rest is copied verbatim, e.g. "a&b" stays "a&b".
            if (semi == -1) {
                i = amp;
                break;
            }

            String entity = s.substring(amp + 1, semi);
            String replacement = null;

            if (entity.equals("lt")) {
                replacement = "<";
            } else if (entity.equals("gt")) {
                replacement = ">";
            } else if (entity.equals("amp")) {
                replacement = "&";
            } else if (entity.equals("quot")) {
                replacement = "\"";
            } else if (entity.equals("apos")) {
                replacement = "'";
            } else if (entity.startsWith("#")) {
                try {
                    int code = entity.startsWith("#x") || entity.startsWith("#X")
                            ? Integer.parseInt(entity.substring(2), 16)
                            : Integer.parseInt(entity.substring(1));
                    replacement = String.valueOf((char) code);
                } catch (NumberFormatException e) {
                }
            }

            // An unknown reference keeps its "&", and scanning resumes right after it, so "&nbsp;"
            // stays "&nbsp;".
            if (replacement == null) {
                sb.append('&');
                i = amp + 1;
            } else {
                sb.append(replacement);
                i = semi + 1;
            }

            amp = s.indexOf('&', i);
        }

        sb.append(s.substring(i));
        return sb.toString();
    }
}
