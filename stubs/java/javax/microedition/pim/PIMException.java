// Stand-in for the phone's address book (not the real JSR-75 PIM API implementation): only what the client calls.
package javax.microedition.pim;

/**
 * Unlike JSR-75, carries no reason code.
 */
public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}
