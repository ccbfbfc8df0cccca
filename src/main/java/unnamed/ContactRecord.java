package unnamed;

/**
 * An entry of the application's own phone book: first and last name with numbers and their
 * types (parallel arrays).
 */
public class ContactRecord {
	/**
	 * Record id in the phone-list store, -1 while unsaved.
	 */
	public int recordId = -1;

	private String firstName;

	private String lastName;

	private String[] numbers;

	private int[] numberTypes;

	public ContactRecord(String firstName, String lastName, String[] numbers, int[] numberTypes) {
		this.firstName = firstName != null ? firstName : "";
		this.lastName = lastName != null ? lastName : "";
		this.numbers = numbers != null ? numbers : new String[0];
		// Without types, every number gets type 0, and there are as many types as numbers.
		this.numberTypes = numberTypes != null ? numberTypes : new int[this.numbers.length];
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
	 * First and last name separated by a blank, or whichever of them is set.
	 */
	public String getName() {
		// With both names empty the result is "".
		if (firstName.length() == 0) {
			return lastName;
		}
		if (lastName.length() == 0) {
			return firstName;
		}
		return firstName + " " + lastName;
	}

	public String[] getNumbers() {
		return numbers;
	}

	public int[] getNumberTypes() {
		return numberTypes;
	}

	/**
	 * Entries with the same name (ignoring case) are the same person.
	 */
	public boolean matches(ContactRecord other) {
		// Case is ignored. Two entries with no name at all match each other.
		return other != null && getName().toLowerCase().equals(other.getName().toLowerCase());
	}
}
