package unnamed;

import java.util.Hashtable;

/**
 * Receives the events of an {@link XmlParser}: each start tag, each run of character data and each
 * end tag, in document order.
 */
public interface Transport {
    /**
     * A start tag; attrs holds every attribute (xmlns included) by its qualified name.
     */
    void onElement(String name, Hashtable attrs);

    /**
     * Character data inside the current element, entities already decoded.
     */
    void onCharacterData(String text);

    /**
     * The end of the element with this name (also sent right after onElement for an empty
     * element).
     */
    void onElementEnd(String name);
}
