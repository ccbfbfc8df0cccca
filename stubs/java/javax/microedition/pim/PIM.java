// Stand-in for the phone's address book (not the real JSR-75 PIM API implementation): only what the client calls.
package javax.microedition.pim;

/**
 * The address book is a plain text file, one contact a line (see ContactList); its path is the
 * system property pim.addressbook, by default stubs/addressbook.txt.
 */
public class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	public static final int READ_WRITE = 3;

	private static final PIM INSTANCE = new PIM();

	public static PIM getInstance() {
		return INSTANCE;
	}

	public PIMList openPIMList(int listType, int mode) throws PIMException {
		if (listType != CONTACT_LIST) {
			throw new PIMException("Only the contact list is available");
		}
		return new ContactList(System.getProperty("pim.addressbook", "stubs/addressbook.txt"), mode);
	}
}
