package unnamed;

import java.util.Vector;

/**
 * A group of contacts: a group of the contact list ("All" or a roster group), or the members of
 * a group chat or group message. The members are kept sorted by name, or by community and name.
 */
public class ChatGroup extends ItemGroup {
	/**
	 * True for the "All" group, which holds every contact.
	 */
	public boolean isDefault;

	/**
	 * Sort and display options of the contact list: offline contacts are hidden by the list, and
	 * contacts are sorted by community first.
	 */
	public boolean hideOffline;

	public boolean sortByCommunity;

	/**
	 * Id of the group-chat room on the server, or null.
	 */
	public String roomId;

	/**
	 * Jid of the user who started the group chat, or null.
	 */
	public String owner;

	/**
	 * Name of that user, or null.
	 */
	public String ownerName;

	/**
	 * Contact2 members, sorted.
	 */
	private Vector members = new Vector();

	public ChatGroup(String name) {
		super(name);
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public void setOwner(String ownerJid, String ownerName) {
		this.owner = ownerJid;
		this.ownerName = ownerName;
	}

	/**
	 * Sets the options and sorts the members again.
	 */
	public void setSortOptions(boolean hideOffline, boolean sortByCommunity) {
		this.hideOffline = hideOffline;
		// Only the community option changes the sort key, so hiding offline contacts never
		// triggers a resort.
		boolean resort = this.sortByCommunity != sortByCommunity;
		this.sortByCommunity = sortByCommunity;
		if (resort) {
			// insertSorted works on the members field, so the new order is built into a fresh
			// vector while the old one is read.
			Vector old = members;
			members = new Vector(old.size());
			for (int i = 0; i < old.size(); i++) {
				insertSorted((Contact2) old.elementAt(i));
			}
		}
	}

	public int size() {
		return members.size();
	}

	/**
	 * All members in sort order.
	 */
	public Vector getItems() {
		return members;
	}

	/**
	 * Adds a contact once; anything else is ignored.
	 */
	public void addItem(Object item) {
		// Duplicates are found with isSameContact, not equals.
		if (item instanceof Contact2 && findMember((Contact2) item) == -1) {
			insertSorted((Contact2) item);
		}
	}

	public void removeContact(Contact2 contact) {
		int index = findMember(contact);
		if (index != -1) {
			members.removeElementAt(index);
		}
	}

	/**
	 * Moves a member to its place after its name or presence changed. A contact that is not a
	 * member is left out.
	 */
	public void updateContact(Contact2 contact) {
		int index = findMember(contact);
		if (index != -1) {
			Contact2 member = (Contact2) members.elementAt(index);
			// The member is removed before reinsertion so its old position is not compared against
			// its new key.
			members.removeElementAt(index);
			insertSorted(member);
		}
	}

	private int findMember(Contact2 contact) {
		if (contact == null) {
			return -1;
		}
		for (int i = 0; i < members.size(); i++) {
			if (((Contact2) members.elementAt(i)).isSameContact(contact)) {
				return i;
			}
		}
		return -1;
	}

	private String sortKey(Contact2 contact) {
		String key = contact.name.toLowerCase();
		if (sortByCommunity) {
			// The tab sorts before any letter, so community "a" with name "x" gives "a\tx", which
			// comes before "ab\tx".
			key = contact.community.toLowerCase() + "\t" + key;
		}
		return key;
	}

	private void insertSorted(Contact2 contact) {
		String key = sortKey(contact);
		for (int i = 0; i < members.size(); i++) {
			// Strict less-than puts a new contact after existing ones with an equal key, so ties
			// keep their insertion order.
			if (key.compareTo(sortKey((Contact2) members.elementAt(i))) < 0) {
				members.insertElementAt(contact, i);
				return;
			}
		}
		members.addElement(contact);
	}

	/**
	 * A group call needs at least one member that can be called.
	 */
	public boolean canCall() {
		for (int i = 0; i < members.size(); i++) {
			if (((Contact2) members.elementAt(i)).canCall()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A group chat needs at least one online member on the own network.
	 */
	public boolean canChat() {
		for (int i = 0; i < members.size(); i++) {
			Contact2 c = (Contact2) members.elementAt(i);
			if (c.isOnline() && c.network.equals("quabedor")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A group message needs at least one member that can receive messages.
	 */
	public boolean canSendMessage() {
		for (int i = 0; i < members.size(); i++) {
			if (((Contact2) members.elementAt(i)).canSendMessage()) {
				return true;
			}
		}
		return false;
	}
}
