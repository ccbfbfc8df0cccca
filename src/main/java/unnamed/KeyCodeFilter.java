/*
 * Character matcher built with an XmlParser; it accepts only the '<' code.
 */
package unnamed;

class KeyCodeFilter implements CharMatcher {

	private final XmlParser owner;
	
	KeyCodeFilter( XmlParser me ) {
		owner = me;
	}
	
	public boolean matches(int code) {
		// matches the '<' character
		return code == 60;
	}

}
