package unnamed;

/**
 * A chat room the user visited. Only the name is stored; joined is set while the user is in the
 * room.
 */
public class Contact {
	public String name;

	public boolean joined;

	public Contact(String name) {
		// A null name becomes the empty string, so matches() can lower-case it without a null
		// check.
		this.name = name != null ? name : "";
	}

	/**
	 * Room names are compared ignoring case.
	 */
	public boolean matches(Contact other) {
		return other != null && name.toLowerCase().equals(other.name.toLowerCase());
	}
}
