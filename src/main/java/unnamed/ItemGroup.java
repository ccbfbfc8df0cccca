package unnamed;

import java.util.Vector;

/**
 * A named group of entries in the contact list. The list view shows the group as a header row
 * that can be opened (expanded) to show its entries, or closed.
 */
public abstract class ItemGroup {
	/** The name shown in the header row. */
	public String name;
	/** The entries are shown below the header. */
	public boolean expanded;

	/**
	 * expanded starts false, so a new group is shown closed.
	 */
	public ItemGroup(String name) {
		this.name = name;
	}

	/**
	 * @return the number of entries
	 */
	public abstract int size();

	/**
	 * @return the entries, in display order (may be null while the group is empty)
	 */
	public abstract Vector getItems();
}
