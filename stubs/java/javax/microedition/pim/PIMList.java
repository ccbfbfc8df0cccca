// Stand-in for the phone's address book (not the real JSR-75 PIM API implementation): only what the client calls.
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * An interface in JSR-75, an abstract class here.
 */
public abstract class PIMList {

	public abstract Enumeration items() throws PIMException;

	public abstract boolean isSupportedField(int field);

	public abstract int stringArraySize(int stringArrayField);

	public abstract void close() throws PIMException;
}
