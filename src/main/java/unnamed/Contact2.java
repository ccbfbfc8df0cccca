package unnamed;

import java.util.Vector;

/**
 * A roster contact. The network (own service, a gateway such as msn, or a plain XMPP domain) is
 * derived from the jid: own contacts are "id@serverDomain", gateway contacts
 * "id%host@network.serverDomain", and a jid without '@' is a gateway component itself.
 */
public class Contact2 {
	/**
	 * Bare jid.
	 */
	public String jid;

	/**
	 * The name shown in lists and dialogs: the roster name, or the contact id when there is none.
	 * Never null.
	 */
	public String name;

	/**
	 * The name used in chat lines; the full name the contact sent, otherwise the same as name.
	 */
	public String nickname;

	/**
	 * The id as the user typed it ("ann" on the own network, "ann@hotmail.com" for a gateway
	 * contact); empty for a gateway component.
	 */
	public String displayId = "";

	/**
	 * Network id: "quabedor", a gateway ("msn", "yahoo", "aim", "icq", "skype", "hyves", ...),
	 * "gtalk" or "jabber".
	 */
	public String network = "";

	/**
	 * The network's label, see getNetworkName.
	 */
	public String community = "";

	/**
	 * Voice protocol announced by the contact's resources, null when none.
	 */
	public String protocol;

	/**
	 * Roster groups, null for none.
	 */
	public String[] groups;

	/**
	 * True while the contact sends chat states.
	 */
	public boolean online;

	/**
	 * Presence type (PresenceStanza types): 0 unknown, 2 available, 3 unavailable, 8 unsubscribed.
	 */
	public int status;

	/**
	 * Roster subscription: 0 none, 1 to (you see the contact), 2 from, 3 both, 4 remove.
	 */
	public int subscription;

	/**
	 * Pending request: 0 none, 1 subscribe, 2 unsubscribe.
	 */
	public int ask;

	/**
	 * Free status text of the contact.
	 */
	private String statusText = "";

	/**
	 * True once the contact announced its own full name, which setName then keeps.
	 */
	private boolean hasFullName;

	/**
	 * Resource the next messages and calls go to, null for the bare jid.
	 */
	private String resource;

	/**
	 * ContactLocation per online resource.
	 */
	private Vector locations = new Vector();

	/**
	 * @param jid          the jid; a resource is cut off
	 * @param name         roster name, or null
	 * @param ask          roster "ask" attribute ("subscribe", "unsubscribe"), or null
	 * @param subscription roster "subscription" attribute ("none", "to", "from", "both",
	 *                     "remove"), or null for none
	 * @param status       initial presence type
	 * @param groups       roster groups, or null
	 */
	public Contact2(String jid, String name, String ask, String subscription, int status, String[] groups) {
		// toBareJid keeps null, and the empty string below lets parseJid and the match methods run
		// without null checks.
		this.jid = toBareJid(jid);
		if (this.jid == null) {
			this.jid = "";
		}
		// parseJid has to run before setName, because the fallback name is displayId, which
		// parseJid fills in.
		parseJid();

		setName(name);

		// Any other ask or subscription value leaves 0 (none).
		if ("subscribe".equals(ask)) {
			this.ask = 1;
		} else if ("unsubscribe".equals(ask)) {
			this.ask = 2;
		}

		if ("to".equals(subscription)) {
			this.subscription = 1;
		} else if ("from".equals(subscription)) {
			this.subscription = 2;
		} else if ("both".equals(subscription)) {
			this.subscription = 3;
		} else if ("remove".equals(subscription)) {
			this.subscription = 4;
		}

		this.status = status;
		// An empty groups array is stored as null, so null is the only "no groups" value.
		if (groups != null && groups.length > 0) {
			this.groups = groups;
		}
	}

	/**
	 * Splits the jid into the id the user knows and the network it belongs to.
	 */
	private void parseJid() {
		String user = "";
		String domain = jid;
		int at = jid.indexOf('@');
		if (at != -1) {
			user = jid.substring(0, at);
			domain = jid.substring(at + 1);
		}

		String server = QuabedorController.getServerDomain();
		// The exact server domain is tested before the ".server" suffix, so the own service is
		// never taken for a gateway. With no server domain known, every jid ends up as gtalk or
		// jabber.
		if (server != null && server.length() > 0 && domain.equals(server)) {
			network = "quabedor";
			displayId = user;
		} else if (server != null && server.length() > 0 && domain.endsWith("." + server)) {
			// gateway: "ann%hotmail.com@msn.server" is "ann@hotmail.com" on msn
			network = domain.substring(0, domain.length() - server.length() - 1);
			displayId = user.replace('%', '@');
		} else if (domain.equals("gmail.com") || domain.equals("googlemail.com")) {
			network = "gtalk";
			displayId = jid;
		} else {
			network = "jabber";
			displayId = jid;
		}
		// An unknown gateway id is its own label.
		community = getNetworkName(network);
	}

	/**
	 * Label of a network id, e.g. "msn" gives "MSN". Unknown ids are returned unchanged.
	 */
	public static String getNetworkName(String network) {
		if (network == null) {
			return "";
		}
		if (network.equals("quabedor")) {
			return "Quabedor";
		} else if (network.equals("gtalk")) {
			return "Google Talk";
		} else if (network.equals("jabber") || network.equals("xmpp")) {
			return "Jabber";
		} else if (network.equals("msn")) {
			return "MSN";
		} else if (network.equals("live")) {
			return "Windows Live";
		} else if (network.equals("yahoo")) {
			return "Yahoo!";
		} else if (network.equals("aim")) {
			return "AIM";
		} else if (network.equals("icq")) {
			return "ICQ";
		} else if (network.equals("skype")) {
			return "Skype";
		} else if (network.equals("hyves")) {
			return "Hyves";
		}
		return network;
	}

	/**
	 * Cuts the resource off a full jid; null stays null.
	 */
	public static String toBareJid(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		if (slash != -1) {
			return jid.substring(0, slash);
		}
		return jid;
	}

	/**
	 * Bare jid, trimmed and in lower case, as the services compare it.
	 */
	public static String normalizeJid(String jid) {
		String bare = toBareJid(jid);
		if (bare == null) {
			return null;
		}
		return bare.trim().toLowerCase();
	}

	/**
	 * The user part of a jid, with a gateway's '%' turned back into '@'; null when there is none.
	 */
	public static String extractName(String from) {
		String bare = toBareJid(from);
		if (bare == null) {
			return null;
		}
		int at = bare.indexOf('@');
		// A jid starting with '@' has no user part either.
		if (at <= 0) {
			return null;
		}
		return bare.substring(0, at).replace('%', '@');
	}

	/**
	 * Escapes a value for an XML attribute (&amp; &lt; &gt; &quot; &apos;), or reverses that when
	 * decode is set. Null gives an empty string.
	 */
	public static String escapeField(String value, boolean decode) {
		if (value == null) {
			return "";
		}
		if (decode) {
			// Decoding turns &amp; back last (inside escapeValue), so "&amp;quot;" gives the text
			// "&quot;" and not a quote.
			value = replaceAll(value, "&quot;", "\"");
			value = replaceAll(value, "&apos;", "'");
			return escapeValue(value, true);
		}
		// Encoding escapes '&' first, so the '&' of the entities added for quotes is not escaped a
		// second time.
		value = escapeValue(value, false);
		value = replaceAll(value, "\"", "&quot;");
		return replaceAll(value, "'", "&apos;");
	}

	/**
	 * Escapes a value for XML text (&amp; &lt; &gt;), or reverses that when decode is set. Null
	 * gives an empty string.
	 */
	public static String escapeValue(String value, boolean decode) {
		if (value == null) {
			return "";
		}
		if (decode) {
			value = replaceAll(value, "&lt;", "<");
			value = replaceAll(value, "&gt;", ">");
			// &amp; is decoded last, so "&amp;lt;" gives "&lt;" and not "<".
			return replaceAll(value, "&amp;", "&");
		}
		// '&' goes first, otherwise the '&' of each &lt; and &gt; added would become &amp;.
		value = replaceAll(value, "&", "&amp;");
		value = replaceAll(value, "<", "&lt;");
		return replaceAll(value, ">", "&gt;");
	}

	private static String replaceAll(String text, String from, String to) {
		int pos = text.indexOf(from);
		if (pos == -1) {
			return text;
		}
		StringBuffer sb = new StringBuffer(text.length() + 16);
		int start = 0;
		while (pos != -1) {
			sb.append(text.substring(start, pos)).append(to);
			// The search resumes after the replaced text, so a replacement that contains from, as
			// "&amp;" does for "&", is never scanned again.
			start = pos + from.length();
			pos = text.indexOf(from, start);
		}
		sb.append(text.substring(start));
		return sb.toString();
	}

	public String getName() {
		return name;
	}

	/**
	 * Sets the roster name; null or blank falls back to the contact id.
	 */
	public void setName(String newName) {
		if (newName != null && newName.trim().length() > 0) {
			name = newName;
		} else if (displayId.length() > 0) {
			name = displayId;
		} else {
			name = jid;
		}
		// Once a full name was announced, a roster rename changes only name, not nickname.
		if (!hasFullName) {
			nickname = name;
		}
	}

	/**
	 * The full name the contact announced; blank values and the plain name are ignored.
	 */
	public void setFullName(String fullName) {
		// A full name equal to name is ignored, so nickname keeps following later renames.
		if (fullName != null && fullName.trim().length() > 0 && !fullName.equals(name)) {
			nickname = fullName;
			hasFullName = true;
		}
	}

	public String getStatus() {
		return statusText;
	}

	public void setStatus(String text) {
		statusText = text != null ? text : "";
	}

	/**
	 * The selected resource ("jid/resource"), or the bare jid.
	 */
	public String getAddress() {
		if (resource != null && resource.length() > 0) {
			return jid + "/" + resource;
		}
		return jid;
	}

	/**
	 * Selects the resource messages and calls go to; null selects the bare jid.
	 */
	public void setResource(String res) {
		resource = res;
	}

	public Vector getLocations() {
		return locations;
	}

	private static String resourceOf(String from) {
		if (from == null) {
			return null;
		}
		int slash = from.indexOf('/');
		// A trailing slash ("ann@server/") counts as no resource.
		if (slash == -1 || slash == from.length() - 1) {
			return null;
		}
		return from.substring(slash + 1);
	}

	private ContactLocation findLocation(String res) {
		if (res == null) {
			return null;
		}
		for (int i = 0; i < locations.size(); i++) {
			ContactLocation loc = (ContactLocation) locations.elementAt(i);
			if (loc.resource.equals(res)) {
				return loc;
			}
		}
		return null;
	}

	private boolean hasAvailableLocation() {
		for (int i = 0; i < locations.size(); i++) {
			if (((ContactLocation) locations.elementAt(i)).isAvailable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies a presence of one resource. Available (2) and unavailable (3) change the presence;
	 * the contact stays available while another resource is. The presence status of a resource
	 * lists the features it offers (space separated, e.g. the voice protocol).
	 */
	public void updatePresence(String from, int type, String features, int show) {
		String res = resourceOf(from);
		ContactLocation loc = findLocation(res);

		if (type == 2) {
			// after an offline phase the old resources are stale
			if (status == 3) {
				locations.removeAllElements();
				loc = null;
			}
			// A presence from the bare jid, without a resource, changes only status and adds no
			// location.
			if (loc == null && res != null) {
				loc = new ContactLocation(res, features);
				locations.addElement(loc);
			}
			if (loc != null) {
				loc.presenceType = 2;
				loc.show = show;
				loc.setFeatures(features);
			}
			status = 2;
		} else if (type == 3) {
			if (loc != null) {
				loc.presenceType = 3;
			}
			// The resource is kept but marked unavailable. The contact stays available (2) while
			// any other resource is.
			status = hasAvailableLocation() ? 2 : 3;
		}
		updateProtocol();
	}

	/**
	 * Makes sure the resource of from is listed as a location.
	 */
	public void addResource(String from, String resourceName) {
		// An explicit resourceName wins over the one in from.
		String res = resourceName != null ? resourceName : resourceOf(from);
		if (res == null) {
			return;
		}
		if (findLocation(res) == null) {
			locations.addElement(new ContactLocation(res, null));
		}
		updateProtocol();
	}

	/**
	 * The voice protocol the contact can be called with, or null.
	 */
	private void updateProtocol() {
		// When a resource offers both voice protocols, voiceRpProtocol is chosen.
		if (hasCapability(ChatManager.voiceRpProtocol)) {
			protocol = ChatManager.voiceRpProtocol;
		} else if (hasCapability(ChatManager.voiceProtocol)) {
			protocol = ChatManager.voiceProtocol;
		} else {
			protocol = null;
		}
	}

	public void removeResource(String from) {
		String res = resourceOf(from);
		ContactLocation loc = findLocation(res);
		if (loc != null) {
			locations.removeElement(loc);
		}
		// A removed resource cannot stay selected; messages go to the bare jid again.
		if (res != null && res.equals(resource)) {
			resource = null;
		}
		if (!hasAvailableLocation() && status == 2) {
			status = 3;
		}
		updateProtocol();
	}

	/**
	 * True when an available resource announced the feature.
	 */
	public boolean hasCapability(String feature) {
		for (int i = 0; i < locations.size(); i++) {
			ContactLocation loc = (ContactLocation) locations.elementAt(i);
			if (loc.isAvailable() && loc.supports(feature)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Overall presence: 0 unknown, 1 online, 2 away, 3 not available, 4 do not disturb, 5
	 * offline. With several resources the most available one counts.
	 */
	public int getPresenceType() {
		if (status == 3) {
			return 5;
		}
		int best = -1;
		for (int i = 0; i < locations.size(); i++) {
			ContactLocation loc = (ContactLocation) locations.elementAt(i);
			if (loc.isAvailable()) {
				int p = 1;
				// Show values 2 to 4 keep their value and anything else counts as online (1). The
				// lowest wins, so an away (2) and a do-not-disturb (4) resource give 2.
				if (loc.show == 2 || loc.show == 3 || loc.show == 4) {
					p = loc.show;
				}
				if (best == -1 || p < best) {
					best = p;
				}
			}
		}
		if (best != -1) {
			return best;
		}
		// Available with no available resource listed, as after a bare-jid presence, counts as
		// online.
		if (status == 2) {
			return 1;
		}
		return 0;
	}

	public boolean isOnline() {
		int p = getPresenceType();
		// Only 0 (unknown) and 5 (offline) count as not online.
		return p >= 1 && p <= 4;
	}

	/**
	 * A contact reached through a gateway (msn, yahoo, ...) or a gateway component.
	 */
	public boolean isTransport() {
		return !network.equals("quabedor") && !network.equals("gtalk") && !network.equals("jabber");
	}

	/**
	 * A gateway component (a jid without '@'), which is removed by unregistering, not deleted.
	 */
	public boolean isProtected() {
		return jid.indexOf('@') == -1;
	}

	public boolean canCall() {
		return status == 2 && (hasCapability(ChatManager.voiceProtocol) || hasCapability(ChatManager.voiceRpProtocol));
	}

	/**
	 * An open chat can always be continued; a new one needs an online contact, except on the own
	 * network, which keeps messages for offline users.
	 */
	public boolean canChat(boolean openChat) {
		return openChat || isOnline() || network.equals("quabedor");
	}

	/**
	 * Messages (and pictures) go through the own service.
	 */
	public boolean canSendMessage() {
		return network.equals("quabedor");
	}

	public boolean canBuzz() {
		return network.equals("quabedor");
	}

	public boolean hasProfile() {
		return network.equals("quabedor");
	}

	public boolean canReceiveFiles() {
		return network.equals("quabedor");
	}

	/**
	 * Same bare jid, ignoring case.
	 */
	public boolean matchesJid(String otherJid) {
		String other = normalizeJid(otherJid);
		// The stored jid is not normalised, so it is lower-cased here for the comparison.
		return other != null && other.equals(jid.toLowerCase());
	}

	/**
	 * Same jid, or the same id the user typed (e.g. one address added in two networks).
	 */
	public boolean matchesId(String id) {
		if (id == null) {
			return false;
		}
		if (matchesJid(id)) {
			return true;
		}
		Contact2 other = new Contact2(id, null, null, null, 0, null);
		// An empty displayId, as on a gateway component, never matches.
		return displayId.length() > 0 && displayId.toLowerCase().equals(other.displayId.toLowerCase());
	}

	public boolean isSameContact(Contact2 other) {
		return other != null && matchesJid(other.jid);
	}
}
