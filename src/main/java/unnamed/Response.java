package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One XML element: a name, its attributes, its character data and its child elements. Incoming
 * stanzas are built as a tree of these by the transport's parser callbacks; outgoing ones are
 * built by the stanza builder and serialised with {@link #toString()}.
 * <p>
 * Text and attribute values are held unescaped; {@link #toString()} escapes them.
 */
public class Response {
    /** Element name, e.g. "iq", "query" or "stream:features". */
    protected String name;

    /** Attribute name to value, both Strings. */
    protected Hashtable attributes;

    /** Character data directly inside this element, null while there is none. */
    protected StringBuffer text;

    /** Child elements in document order. */
    protected Vector children;

    /** Enclosing element, null for a top-level element. */
    protected Response parent;

    public Response(String name) {
        this(name, null, null);
    }

    /**
     * The parent is only remembered here; the element becomes one of its children when
     * {@link #addChild(Response)} is called for it.
     */
    public Response(String name, Response parent, Hashtable attrs) {
        this.name = name;
        this.parent = parent;
        // The given table is used as it is, so later changes to it show in this element.
        this.attributes = (attrs != null) ? attrs : new Hashtable();
        this.children = new Vector();
    }

    public String getName() {
        return name;
    }

    public Response getParent() {
        return parent;
    }

    /**
     * The stanza type: the index of the "type" attribute among names (from 1), 0 when it is not
     * one of them, absent when there is no type attribute.
     */
    protected int typeIndex(String[] names, int absent) {
        String type = getAttribute("type");

        if (type == null) {
            return absent;
        }

        // Starts at 1 because 0 is the "not one of them" result; names[0] is never matched.
        for (int i = 1; i < names.length; i++) {
            if (type.equals(names[i])) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Writes a type code as the "type" attribute; a code without a name drops the attribute.
     */
    protected void setTypeIndex(String[] names, int type) {
        // A code of 0 or out of range removes the attribute, and typeIndex then returns its absent
        // value.
        setAttribute("type", (type > 0 && type < names.length) ? names[type] : null);
    }

    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /**
     * Returns the character data of this element, or null if it has none.
     */
    public String getText() {
        return (text == null) ? null : text.toString();
    }

    public void setText(String s) {
        // Replaces any earlier text; null clears it.
        text = (s == null) ? null : new StringBuffer(s);
    }

    public void appendText(String s) {
        if (s == null) {
            return;
        }

        if (text == null) {
            text = new StringBuffer();
        }

        text.append(s);
    }

    /**
     * Adds the element as the last child and makes this element its parent; returns the child.
     */
    public Response addChild(Response child) {
        if (child != null) {
            // The parent is overwritten. The child is not removed from the children of a previous
            // parent.
            child.parent = this;
            children.addElement(child);
        }

        return child;
    }

    public Vector getChildren() {
        return children;
    }

    /**
     * Returns the first child with the given name, or null.
     */
    public Response getChild(String childName) {
        for (int i = 0; i < children.size(); i++) {
            Response child = (Response) children.elementAt(i);

            if (child.name.equals(childName)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Returns the first child with the given name and xmlns attribute, or null.
     */
    public Response getChild(String childName, String xmlns) {
        for (int i = 0; i < children.size(); i++) {
            Response child = (Response) children.elementAt(i);

            // xmlns must not be null, since equals is called on it. A child without an xmlns
            // attribute never matches.
            if (child.name.equals(childName) && xmlns.equals(child.getAttribute("xmlns"))) {
                return child;
            }
        }

        return null;
    }

    /**
     * Returns the text of the first child with the given name, or null.
     */
    public String getChildText(String childName) {
        Response child = getChild(childName);
        return (child == null) ? null : child.getText();
    }

    public String getFrom() {
        return getAttribute("from");
    }

    public void setTo(String to) {
        setAttribute("to", to);
    }

    public String getId() {
        return getAttribute("id");
    }

    public void setId(String id) {
        setAttribute("id", id);
    }

    /**
     * Escapes the five XML special characters; null gives "".
     */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }

        // The buffer is made only at the first special character, so a string with none is
        // returned unchanged. For "a<b": "a" is copied, then "&lt;", then "b".
        StringBuffer sb = null;
        int len = s.length();

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            String entity = null;

            switch (c) {
                case '&':
                    entity = "&amp;";
                    break;
                case '<':
                    entity = "&lt;";
                    break;
                case '>':
                    entity = "&gt;";
                    break;
                case '"':
                    entity = "&quot;";
                    break;
                case '\'':
                    entity = "&apos;";
                    break;
                default:
                    break;
            }

            if (entity != null) {
                if (sb == null) {
                    // Room for the entities that follow.
                    sb = new StringBuffer(len + 16);
                    sb.append(s.substring(0, i));
                }

                sb.append(entity);
            } else if (sb != null) {
                sb.append(c);
            }
        }

        return (sb == null) ? s : sb.toString();
    }

    /**
     * Serialises the element and its children as XML.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuffer sb) {
        sb.append('<').append(name);

        // Attribute order is the Hashtable's enumeration order, not the order they were set in.
        for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            sb.append(' ').append(key).append("=\"").append(escape((String) attributes.get(key))).append('"');
        }

        // No children and no or empty text gives a self-closing tag, e.g. <presence/>. Empty text
        // serialises the same as none.
        if (children.size() == 0 && (text == null || text.length() == 0)) {
            sb.append("/>");
            return;
        }

        sb.append('>');

        if (text != null) {
            // All text is written before the children, so text that came between children is not
            // kept in its place.
            sb.append(escape(text.toString()));
        }

        for (int i = 0; i < children.size(); i++) {
            ((Response) children.elementAt(i)).write(sb);
        }

        sb.append("</").append(name).append('>');
    }
}
