package unnamed;

/**
 * One online resource of a contact (e.g. "mobile" or "pc"), with its own presence and the
 * features it announced.
 */
public class ContactLocation {
	/**
	 * The resource part of the full jid.
	 */
	public String resource;

	/**
	 * Presence type of this resource: 2 available, 3 unavailable (PresenceStanza types).
	 */
	public int presenceType;

	/**
	 * Show value: 0 none, 1 free for chat, 2 away, 3 extended away, 4 do not disturb.
	 */
	public int show;

	/**
	 * Space separated feature list announced by this resource, or null.
	 */
	private String features;

	public ContactLocation(String resource, String features) {
		// The resource is never null, so hasResource can lower-case it without a check.
		this.resource = resource != null ? resource : "";
		this.features = features;
		this.presenceType = 2;
		this.show = 0;
	}

	/**
	 * Case-insensitive prefix test, so "mobile" matches the resource "Mobile-1234".
	 */
	public boolean hasResource(String name) {
		if (name == null) {
			return false;
		}
		return resource.toLowerCase().startsWith(name.toLowerCase());
	}

	/**
	 * True when the announced feature list holds the protocol as a whole token.
	 */
	public boolean supports(String protocol) {
		if (features == null || protocol == null || protocol.length() == 0) {
			return false;
		}
		// Blanks are added on both sides so the first and last tokens match too, and "ab" is not
		// found inside "abc".
		String list = " " + features + " ";
		return list.indexOf(" " + protocol + " ") != -1;
	}

	public void setFeatures(String features) {
		// A null list keeps the features announced before.
		if (features != null) {
			this.features = features;
		}
	}

	public boolean isAvailable() {
		// Types 2 and 7 both count as available.
		return presenceType == 2 || presenceType == 7;
	}
}
