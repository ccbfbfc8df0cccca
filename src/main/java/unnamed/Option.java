package unnamed;

import java.util.Vector;

/**
 * A contact of the phone's address book: first name (name), last name (title) and its phone
 * numbers with their types.
 */
public class Option {
	private String name;

	private String title;

	private Vector values = new Vector();

	private Vector ids = new Vector();

	public Option(String name, String title) {
		this.name = name != null ? name : "";
		this.title = title != null ? title : "";
	}

	/**
	 * First name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Last name.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * First and last name separated by a blank, or whichever of them is set.
	 */
	public String getDisplayName() {
		if (name.length() == 0) {
			return title;
		}
		if (title.length() == 0) {
			return name;
		}
		return name + " " + title;
	}

	/**
	 * Adds a phone number with its type.
	 */
	public void addValue(String value, int id) {
		values.addElement(value);
		ids.addElement(new Integer(id));
	}

	/**
	 * The phone numbers.
	 */
	public String[] getValues() {
		String[] result = new String[values.size()];
		values.copyInto(result);
		return result;
	}

	/**
	 * The number types, parallel to getValues.
	 */
	public int[] getIds() {
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) ids.elementAt(i)).intValue();
		}
		return result;
	}
}
