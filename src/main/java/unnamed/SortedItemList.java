package unnamed;

import java.util.Vector;

/**
 * Titled list that keeps its contact records sorted by name.
 * 
 */
public class SortedItemList extends ItemGroup {
	
	/**
	 * Holds the records, sorted by name
	 */
	private Vector items;
	
	public SortedItemList(String name) {
		
		super(name);
	}
	
	/**
	 * Add a new item to the list; objects that are no contact records are
	 * ignored.
	 * 
	 * @param object
	 */
	public void add(Object object) {
		// Anything that is not a ContactRecord is ignored silently.
		if (!(object instanceof ContactRecord)) {
			return;
		}
		
		if (items == null) {
			items = new Vector(50);
		}
		
		insertSorted((ContactRecord) object);
	}
	
	/**
	 * Replaces the content of the list with the given records.
	 * 
	 * @param objects
	 */
	public void addAll(Object[] objects) {
		if (items != null) {
			items.removeAllElements();
		}
		// Previous items are dropped. A non-record element throws ClassCastException instead of
		// being skipped.
		items = new Vector(objects.length);
		for (int i = 0, il = objects.length; i < il; i++) {
			insertSorted((ContactRecord) objects[i]);
		}
	}
	
	/**
	 * Find one of the list elements
	 * 
	 * @param object
	 * @return the matching element, or null
	 */
	public ContactRecord find(ContactRecord object) {
		if (items == null) {
			return null;
		}
		
		ContactRecord current;
		
		for (int i = 0, il = items.size(); i < il; i++) {
			current = (ContactRecord) items.elementAt(i);
			if (current.matches(object)) {
				return current;
			}
		}
		
		return null;
	}
	
	/**
	 * 
	 * @param object
	 */
	public void remove(Object object) {
		if (items == null) {
			return;
		}
		
		items.removeElement(object);
	}
	
	/**
	 * Inserts an item in the list at the correct sorted index
	 * 
	 * @param value
	 */
	private void insertSorted(ContactRecord value) {
		
		boolean inserted = false;
		
		int size = items.size();
		if (size == 0) {
			// just add the first
			items.addElement(value);
			return;
		}
		
		// find the index where the value should be inserted
		for (int i = 0; i < size; i++) {
			// names are compared case-insensitively
			String contactName = ((ContactRecord) items.elementAt(i)).getName().toLowerCase();
			if (value.getName().toLowerCase()
					.compareTo(contactName) <= 0) {
				items.insertElementAt(value, i);
				inserted = true;
			}
			if (inserted) {
				break;
			}
		}
		
		// if not added, add to last position
		if (!inserted) {
			items.addElement(value);
		}
	}
	
	public int size() {
		if (items == null)
			return 0;
		else
			return items.size();
	}

	/**
	 * Returns the internal vector itself, or null before the first add.
	 */
	public Vector getItems() {
		return items;
	}
}
