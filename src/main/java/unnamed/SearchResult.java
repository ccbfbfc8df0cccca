package unnamed;

/**
 * One user found by a directory search.
 */
public class SearchResult {
	public String jid;

	public String name;

	public SearchResult(String jid, String name) {
		this.jid = jid;
		// A missing name falls back to the jid.
		this.name = name != null ? name : jid;
	}
}
