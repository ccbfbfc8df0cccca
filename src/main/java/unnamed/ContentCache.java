package unnamed;

import java.util.Vector;

/**
 * Read access to the server's custom content (the messages the server sends to be shown in
 * dialogs, e.g. under the key "COMMUNICATION"), as kept in the Quabedor_CustomContent store.
 * The store is read on every call, so content saved meanwhile is seen at once.
 */
public class ContentCache {

    private static ContentCache instance;

    private ContentCache() {
    }

    /**
     * Created on first use. synchronized so two threads get the same instance.
     */
    public static synchronized ContentCache getInstance() {
        if (instance == null) {
            instance = new ContentCache();
        }
        return instance;
    }

    /**
     * @return { the highest stored content id, the number of stored items }; { 0, 0 } when
     *         nothing is stored.
     */
    public int[] getIds() {
        // The whole store is loaded on every call.
        Vector content = LocalStore.loadCustomContent();
        int maxId = 0;
        int count = 0;
        if (content != null) {
            count = content.size();
            for (int i = 0; i < count; i++) {
                CustomContent item = (CustomContent) content.elementAt(i);
                // maxId starts at 0, so ids of 0 or below are never reported as the highest.
                if (item.id > maxId) {
                    maxId = item.id;
                }
            }
        }
        return new int[] { maxId, count };
    }

    /**
     * @param key the label the content is stored under
     * @return the stored items with this label, oldest first (empty when there are none)
     */
    public Vector getMessages(String key) {
        Vector result = new Vector();
        Vector content = LocalStore.loadCustomContent();
        if (content != null && key != null) {
            for (int i = 0; i < content.size(); i++) {
                CustomContent item = (CustomContent) content.elementAt(i);
                // Items without a label never match. A null key gives an empty result.
                if (key.equals(item.label)) {
                    result.addElement(item);
                }
            }
        }
        return result;
    }
}
