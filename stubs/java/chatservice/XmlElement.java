// Stand-in chat service (not the product): a minimal XML element tree used for the stanzas it reads and writes.
package chatservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XmlElement {
    public final String name;
    public final Map<String, String> attrs = new LinkedHashMap<String, String>();
    public final List<XmlElement> children = new ArrayList<XmlElement>();
    private final StringBuilder text = new StringBuilder();

    public XmlElement(String name) {
        this.name = name;
    }

    public static XmlElement of(String name, String xmlns) {
        XmlElement e = new XmlElement(name);
        if (xmlns != null) e.attrs.put("xmlns", xmlns);
        return e;
    }

    // --- building ---

    public XmlElement attr(String key, String value) {
        if (value == null) attrs.remove(key); else attrs.put(key, value);
        return this;
    }

    public XmlElement add(XmlElement child) {
        if (child != null) children.add(child);
        return this;
    }

    /** Adds a new child and returns the child. */
    public XmlElement child(String name) {
        XmlElement c = new XmlElement(name);
        children.add(c);
        return c;
    }

    public XmlElement child(String name, String xmlns) {
        XmlElement c = of(name, xmlns);
        children.add(c);
        return c;
    }

    /** Adds a child holding only text and returns this element. */
    public XmlElement textChild(String name, String value) {
        child(name).setText(value == null ? "" : value);
        return this;
    }

    public XmlElement setText(String t) {
        text.setLength(0);
        if (t != null) text.append(t);
        return this;
    }

    public void appendText(String t) {
        text.append(t);
    }

    // --- reading ---

    public String attr(String key) {
        return attrs.get(key);
    }

    public String getText() {
        return text.toString();
    }

    public String xmlns() {
        return attrs.get("xmlns");
    }

    /** Local name without a prefix ("stream:features" -> "features"). */
    public String localName() {
        int i = name.indexOf(':');
        return i < 0 ? name : name.substring(i + 1);
    }

    /** First child with this local name (any namespace), or null. */
    public XmlElement get(String childName) {
        for (XmlElement c : children) {
            if (c.name.equals(childName) || c.localName().equals(childName)) return c;
        }
        return null;
    }

    /** First child with this local name and namespace, or null. */
    public XmlElement get(String childName, String xmlns) {
        for (XmlElement c : children) {
            if ((c.name.equals(childName) || c.localName().equals(childName)) && xmlns.equals(c.xmlns())) return c;
        }
        return null;
    }

    public List<XmlElement> all(String childName) {
        List<XmlElement> out = new ArrayList<XmlElement>();
        for (XmlElement c : children) {
            if (c.name.equals(childName) || c.localName().equals(childName)) out.add(c);
        }
        return out;
    }

    /** Text of the first child with this name, or null when there is no such child. */
    public String childText(String childName) {
        XmlElement c = get(childName);
        return c == null ? null : c.getText().trim();
    }

    /** First child carrying a namespace (the iq payload), or null. */
    public XmlElement payload() {
        for (XmlElement c : children) {
            if (c.xmlns() != null && !c.name.equals("error")) return c;
        }
        return children.isEmpty() ? null : children.get(0);
    }

    public XmlElement copy() {
        XmlElement e = new XmlElement(name);
        e.attrs.putAll(attrs);
        e.text.append(text);
        for (XmlElement c : children) e.children.add(c.copy());
        return e;
    }

    // --- writing ---

    /**
     * Serialises the element. Empty elements are written as an open and a close tag, never as
     * "<x/>", so a reader that ends a tag name only at '>' or a space still reads the name right.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    public void write(StringBuilder sb) {
        writeOpen(sb);
        sb.append(escape(text.toString()));
        for (XmlElement c : children) c.write(sb);
        sb.append("</").append(name).append('>');
    }

    /** The start tag alone (used for the stream header, which stays open). */
    public void writeOpen(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        sb.append('>');
    }

    public static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
