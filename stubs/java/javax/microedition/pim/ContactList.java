// Stand-in for the phone's address book (not the real JSR-75 PIM API implementation): only what the client calls.
package javax.microedition.pim;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The contacts of the address book file, one a line: {@code Last;First;number,type;number,type...}
 * with the types mobile, home, work, fax or other. Blank lines and lines starting with # are
 * skipped. A commit() writes the whole file again.
 */
public class ContactList extends PIMList {

	private final File file;

	private final int mode;

	private final Vector contacts = new Vector();

	ContactList(String path, int mode) throws PIMException {
		this.file = new File(path);
		this.mode = mode;
		try {
			if (file.exists()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (line.trim().length() > 0 && !line.startsWith("#")) {
						contacts.addElement(Contact.fromLine(this, line));
					}
				}
			}
		} catch (IOException e) {
			throw new PIMException("Cannot read " + path + ": " + e.getMessage());
		}
	}

	public Enumeration items() {
		return ((Vector) contacts.clone()).elements();
	}

	public Contact createContact() {
		return new Contact(this);
	}

	public boolean isSupportedField(int field) {
		return field == Contact.NAME || field == Contact.TEL;
	}

	/** NAME holds family, given, other, prefix and suffix name. */
	public int stringArraySize(int stringArrayField) {
		// Ignores its argument, unlike JSR-75, which rejects fields that are not string arrays.
		return 5;
	}

	/**
	 * Empty, unlike JSR-75, where a closed list rejects later calls.
	 */
	public void close() {
	}

	synchronized void commit(Contact contact) throws PIMException {
		if (mode == PIM.READ_ONLY) {
			throw new SecurityException("The address book is open read-only");
		}
		if (!contacts.contains(contact)) {
			contacts.addElement(contact);
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < contacts.size(); i++) {
			text.append(((Contact) contacts.elementAt(i)).toLine()).append('\n');
		}
		try {
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new PIMException("Cannot write " + file + ": " + e.getMessage());
		}
	}
}
