/*
 * Holds a public label string next to the ContactRecord it was built for.
 */
package unnamed;

public class ItemLabel {
	public String label;
	private final ContactRecord host;

	public ItemLabel(ContactRecord host) {
		this.host = host;
	}
}
