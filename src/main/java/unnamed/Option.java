package unnamed;

import java.util.Vector;

/**
 * A contact of the phone's address book: first name, last name and its phone
 * numbers with their types.
 */
public class Option {
	private String firstName;

	private String lastName;

	private Vector numbers = new Vector();

	private Vector types = new Vector();

	public Option(String firstName, String lastName) {
		// Null names become "", so getDisplayName can test their lengths.
		this.firstName = firstName != null ? firstName : "";
		this.lastName = lastName != null ? lastName : "";
	}

	/**
	 * First name.
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Last name.
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * First and last name separated by a blank, or whichever of them is set.
	 */
	public String getDisplayName() {
		if (firstName.length() == 0) {
			return lastName;
		}
		if (lastName.length() == 0) {
			return firstName;
		}
		// "Ann" and "Lee" give "Ann Lee"; two empty names give "".
		return firstName + " " + lastName;
	}

	/**
	 * Adds a phone number with its type.
	 */
	public void addNumber(String number, int type) {
		// Both vectors grow together, so index i of a number and index i of its type match.
		numbers.addElement(number);
		types.addElement(new Integer(type));
	}

	/**
	 * The phone numbers.
	 */
	public String[] getNumbers() {
		// A new array on each call; changing it leaves the Option unchanged.
		String[] result = new String[numbers.size()];
		numbers.copyInto(result);
		return result;
	}

	/**
	 * The number types, parallel to getNumbers.
	 */
	public int[] getNumberTypes() {
		int[] result = new int[types.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) types.elementAt(i)).intValue();
		}
		return result;
	}
}
