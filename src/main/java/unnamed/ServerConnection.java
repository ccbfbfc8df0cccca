package unnamed;

/**
 * Receives the answer of the password recovery request.
 */
public interface ServerConnection {
    /**
     * The service accepted the phone number; the password is on its way by SMS.
     */
    void onPhoneAccepted(String message);

    /**
     * The phone number is not registered with the service.
     */
    void showNotRegistered(String message);

    /**
     * The request could not be made or failed on the server.
     */
    void showConnectionFailed(String message);
}
