// Stand-in for the phone's address book (not the real JSR-75 PIM API implementation): only what the client calls.
package javax.microedition.pim;

import java.util.Vector;

/**
 * One address book entry: a NAME (family and given name) and its TEL numbers with their type
 * attributes. The constants have the values of JSR-75.
 */
public class Contact {

	public static final int ATTR_NONE = 0;
	public static final int ATTR_FAX = 4;
	public static final int ATTR_HOME = 8;
	public static final int ATTR_MOBILE = 16;
	public static final int ATTR_OTHER = 32;
	public static final int ATTR_WORK = 512;

	public static final int FORMATTED_NAME = 105;
	public static final int NAME = 106;
	public static final int TEL = 115;

	public static final int NAME_FAMILY = 0;
	public static final int NAME_GIVEN = 1;

	/** The number types of the address book file and their attributes. */
	private static final String[] TYPE_NAMES = {"mobile", "home", "work", "fax", "other"};
	private static final int[] TYPE_ATTRS = {ATTR_MOBILE, ATTR_HOME, ATTR_WORK, ATTR_FAX, ATTR_OTHER};

	private final ContactList list;

	private String[] name;

	private final Vector numbers = new Vector();

	private final Vector attributes = new Vector();

	Contact(ContactList list) {
		this.list = list;
	}

	public int countValues(int field) {
		if (field == NAME) {
			return name == null ? 0 : 1;
		}
		return field == TEL ? numbers.size() : 0;
	}

	public String[] getStringArray(int field, int index) {
		// Every mismatch throws IndexOutOfBoundsException here; JSR-75 throws
		// IllegalArgumentException when the field is not a string-array field.
		check(field == NAME && name != null && index == 0);
		return name;
	}

	public String getString(int field, int index) {
		check(field == TEL && index < numbers.size());
		return (String) numbers.elementAt(index);
	}

	public int getAttributes(int field, int index) {
		check(field == TEL && index < numbers.size());
		return ((Integer) attributes.elementAt(index)).intValue();
	}

	public void addString(int field, int attrs, String value) {
		// Only TEL is kept; any other field throws IllegalArgumentException, where JSR-75 accepts
		// every supported string field.
		if (field != TEL) {
			throw new IllegalArgumentException("Unsupported field " + field);
		}
		numbers.addElement(value);
		attributes.addElement(Integer.valueOf(attrs));
	}

	public void addStringArray(int field, int attrs, String[] value) {
		if (field != NAME) {
			throw new IllegalArgumentException("Unsupported field " + field);
		}
		name = value;
	}

	public void commit() throws PIMException {
		list.commit(this);
	}

	private static void check(boolean valid) {
		if (!valid) {
			throw new IndexOutOfBoundsException();
		}
	}

	/** "Last;First;number,type;..." */
	static Contact fromLine(ContactList list, String line) {
		String[] parts = line.split(";", -1);
		Contact contact = new Contact(list);
		contact.name = new String[5];
		contact.name[NAME_FAMILY] = parts[0].trim();
		contact.name[NAME_GIVEN] = parts.length > 1 ? parts[1].trim() : "";
		for (int i = 2; i < parts.length; i++) {
			String[] number = parts[i].split(",", 2);
			if (number[0].trim().length() > 0) {
				int attr = ATTR_OTHER;
				for (int t = 0; t < TYPE_NAMES.length; t++) {
					if (number.length > 1 && TYPE_NAMES[t].equalsIgnoreCase(number[1].trim())) {
						attr = TYPE_ATTRS[t];
					}
				}
				contact.addString(TEL, attr, number[0].trim());
			}
		}
		return contact;
	}

	String toLine() {
		StringBuilder line = new StringBuilder();
		line.append(part(name, NAME_FAMILY)).append(';').append(part(name, NAME_GIVEN));
		for (int i = 0; i < numbers.size(); i++) {
			int attr = ((Integer) attributes.elementAt(i)).intValue();
			String type = "other";
			for (int t = TYPE_NAMES.length - 1; t >= 0; t--) {
				if ((attr & TYPE_ATTRS[t]) != 0) {
					type = TYPE_NAMES[t];
				}
			}
			line.append(';').append(numbers.elementAt(i)).append(',').append(type);
		}
		return line.toString();
	}

	private static String part(String[] name, int index) {
		String value = name != null && index < name.length ? name[index] : null;
		return value == null ? "" : value.replace(';', ' ');
	}
}
