package unnamed;

/**
 * Call and buzz state of the logged-in account, as the server reports it during a session.
 */
public class Account {
	/**
	 * True once a phone number is registered, which calls and buzzes need.
	 */
	public boolean phoneRegistered;

	/**
	 * The registered phone number, or null.
	 */
	public String registeredPhone;

	/**
	 * Call credits left.
	 */
	public int count;

	/**
	 * Whether other users may buzz this account.
	 */
	public boolean allowBuzz;

	/**
	 * Most people in one group call, the caller included.
	 */
	public int maxCallParticipants = 5;

	/**
	 * Every field keeps its Java default, meaning no phone, no credits and no buzzing, except
	 * maxCallParticipants.
	 */
	public Account() {
	}
}
