package unnamed;

import java.util.Vector;

/**
 * A message the server sends for display (e.g. a notice on a progress screen). Messages are
 * kept by label; a newer one (higher id, then higher kind) replaces an older one with the same
 * label.
 */
public class CustomContent {
	/**
	 * Message id; ids grow with every new message.
	 */
	public int id;

	/**
	 * Revision of the message with this id.
	 */
	public int kind;

	/**
	 * Key the message is shown under.
	 */
	public String label;

	public String text;

	/**
	 * Attached data (e.g. an image), or null.
	 */
	public byte[] data;

	public CustomContent(int id, int kind, String label, String text, byte[] data) {
		this.id = id;
		this.kind = kind;
		this.label = label;
		this.text = text;
		this.data = data;
	}

	/**
	 * The messages that carry a label, which the store needs to key them; null for a null
	 * list.
	 */
	public static Vector filterValid(Vector messages) {
		if (messages == null) {
			return null;
		}
		Vector valid = new Vector(messages.size());
		for (int i = 0; i < messages.size(); i++) {
			CustomContent c = (CustomContent) messages.elementAt(i);
			// Empty labels are dropped as well as null ones.
			if (c != null && c.label != null && c.label.length() > 0) {
				valid.addElement(c);
			}
		}
		return valid;
	}

	/**
	 * True when (id, kind) is newer than (otherId, otherKind).
	 */
	public static boolean isNewer(int id, int kind, int otherId, int otherKind) {
		// For example, (5, 1) is newer than both (4, 9) and (5, 0). Equal pairs are not newer.
		return id > otherId || (id == otherId && kind > otherKind);
	}

	/**
	 * Prepares a list with entries that lack a label for storing as a whole: the stored content
	 * of each of the first count valid messages is removed, as they are stored again, and the
	 * entries without a label are dropped from all, as they cannot be stored.
	 */
	public static void storeMissing(Vector all, Vector valid, int count) {
		// count is bounded by the valid list, so a count that is too high does no harm.
		for (int i = 0; i < count && i < valid.size(); i++) {
			LocalStore.deleteCustomContent(-1, ((CustomContent) valid.elementAt(i)).label);
		}
		// Going backwards keeps the indices that are not yet visited valid while elements are
		// removed.
		for (int i = all.size() - 1; i >= 0; i--) {
			// contains compares with equals, which CustomContent does not override, so the test is
			// whether it is the same object.
			if (!valid.contains(all.elementAt(i))) {
				all.removeElementAt(i);
			}
		}
	}
}
