package unnamed;

/**
 * Holds a name and a type; two entries are equal when both match.
 */
class ContactId {
	
	private final ColorPalette owner;
	public int id;
	public int type;
	public String name;
	
	public ContactId(ColorPalette owner, int type, String name) {
		this.owner = owner;
		this.type = type;
		this.name = name;
	}
	
	public boolean equals( Object o ) {
		if ( o instanceof ContactId) {
			
			ContactId contactId = (ContactId) o;
			
			// Throws when this entry's or the other entry's name is null. hashCode below
			// follows this equality, so hash-based collections do too.
			return (contactId.name.equals( name) && contactId.type==type);
			
		} else return false;
	}
	
	public int hashCode() {
		return ((name == null) ? 0 : name.hashCode()) * 31 + type;
	}
}
