package unnamed;

import java.util.Hashtable;

/**
 * Receives what a transport (socket or BOSH) reads and the state of its connection.
 */
public interface ResultHandler {
    /**
     * The stream header or BOSH session attributes ("from" is the service domain).
     */
    void onResult(Hashtable attrs);

    /**
     * An established connection was lost; null when no exception caused it.
     */
    void onError(Exception e);

    /**
     * A complete top-level element (a stanza or e.g. stream:features).
     */
    void onPacket(Response packet);

    /**
     * Number of bytes received.
     */
    void onBytesReceived(int bytes);

    /**
     * Number of bytes sent.
     */
    void onBytesSent(int bytes);

    /**
     * The connection could not be opened.
     */
    void onFailure(Exception e);
}
