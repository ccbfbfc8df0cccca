/*
 * Keeps up to five Contact objects, newest first, in a Vector. push moves a matching contact to
 * the front and drops the oldest when full. replaceAll reloads the list from an array, and lookups
 * compare names without regard to case. getItems returns the Vector in use, so changes to it reach
 * this list.
 */
package unnamed;

import java.util.Vector;

public class RecentHistory extends ItemGroup {
	private Vector items;

	public RecentHistory(String name) {
		super(name);
		items = new Vector(5);
	}

	/**
	 * Only the first five array elements are kept, each inserted at the front, so the order is
	 * reversed: [a,b,c] becomes [c,b,a].
	 */
	public void replaceAll(Object[] items) {
		this.items.removeAllElements();
		int count = items.length;
		if (count > 5) {
			count = 5;
		}

		for(int i = 0; i < count; ++i) {
			this.items.insertElementAt(items[i], 0);
		}

	}

	public void push(Object item) {
		Contact contact = (Contact)item;
		int count = this.items.size();
		int i;
		if (count > 0) {
			// Only the first match is removed. Lowering count then skips the trim, so pushing a
			// known contact into a full list keeps five entries.
			for(i = 0; i < count; ++i) {
				Contact existing = (Contact)this.items.elementAt(i);
				if (existing.matches(contact)) {
					this.items.removeElement(existing);
					--count;
					break;
				}
			}
		}

		// keep at most five entries, newest first
		if (count == 5) {
			this.items.removeElementAt(4);
		}

		this.items.insertElementAt(contact, 0);
	}

	public void clear() {
		this.items.removeAllElements();
	}

	public Vector getItems() {
		return this.items;
	}

	public int size() {
		return this.items.size();
	}

	/**
	 * Compares lower-cased names and returns the first match, or null when none matches.
	 */
	public Contact findByName(String name) {
		Contact result = null;
		if (this.items != null) {
			int count = this.size();

			for(int i = 0; i < count; ++i) {
				Contact contact = (Contact)this.items.elementAt(i);
				if (contact.name.toLowerCase().equals(name.toLowerCase())) {
					return contact;
				}
			}
		}

		return result;
	}

	public Contact[] toArray() {
		Contact[] result = null;
		int count = this.size();
		// An empty list returns null rather than an empty array.
		if (count > 0) {
			result = new Contact[count];
			this.items.copyInto(result);
		}

		return result;
	}
}
